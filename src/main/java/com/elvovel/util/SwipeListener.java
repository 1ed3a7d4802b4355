/*
 * Callbacks for the four swipe directions and a tap, each receiving the touched view from
 * SwipeTouchListener.
 */
package com.elvovel.util;

import android.view.View;

public interface SwipeListener{
	public void right2left(View v);
	public void left2right(View v);
	public void top2bottom(View v);
	public void bottom2top(View v);
	public void onTouch(View v);
}
