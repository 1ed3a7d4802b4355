/*
 * Turns a down/up touch pair into one SwipeListener callback. The down position is saved, and on
 * up the displacement decides the outcome: horizontal is checked first, then vertical, and
 * anything within 100 px on both axes counts as a tap.
 */
package com.elvovel.util;

import android.view.MotionEvent;
import android.view.View;

public class SwipeTouchListener implements View.OnTouchListener {

	private SwipeListener listener;
	private float downX;
	private float downY;
	private float upX;
	private float upY;

	public SwipeTouchListener(SwipeListener listener) {
		this.listener = listener;
	}

	public void dispatchRightToLeft(View v) {
		listener.right2left(v);
	}

	public void dispatchLeftToRight(View v) {
		listener.left2right(v);
	}

	public void dispatchTopToBottom(View v) {
		listener.top2bottom(v);
	}

	public void dispatchBottomToTop(View v) {
		listener.bottom2top(v);
	}
	
	public void dispatchTap(View v) {
		listener.onTouch(v);
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			downX = event.getX();
			downY = event.getY();
			// Returning true on down makes the view keep delivering this gesture, including the up
			// event.
			return true;
		case MotionEvent.ACTION_UP:
			upX = event.getX();
			upY = event.getY();

			// The delta is down minus up, so a positive deltaX means the finger moved left. For
			// example, down at x 300 and up at x 150 gives 150 and calls right2left.
			float deltaX = downX - upX;
			float deltaY = downY - upY;

			// swipe horizontal?
			if (Math.abs(deltaX) > 100) {
				// left or right
				if (deltaX < 0) {
					// Horizontal movement over 100 px wins even when the vertical movement is
					// larger.
					dispatchLeftToRight(v);
					return true;
				}
				if (deltaX > 0) {
					dispatchRightToLeft(v);
					return true;
				}
			} else {
				//swipe vertical?
				if (Math.abs(deltaY) > 100) {
					// top or down
					if (deltaY < 0) {
						// Vertical movement is considered only when horizontal movement is 100 px
						// or less; a negative deltaY means the finger moved down.
						dispatchTopToBottom(v);
						return true;
					}
					if (deltaY > 0) {
						dispatchBottomToTop(v);
						return true;
					}
				}else{
					//tap event
					v.performClick();
					// A tap runs performClick before the listener's onTouch, and the method still
					// returns false.
					dispatchTap(v);
				}
			}
			return false;
		}

		// Move and other actions fall through to false.
		return false;
	}
}
