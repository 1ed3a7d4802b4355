package com.elvovel.component;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/**
 * A root layout that tells its listener when the soft keyboard shows or hides, seen as the layout
 * losing or regaining more than a fifth of its height.
 */
public class KeyboardDetectorRelativeLayout extends RelativeLayout
{
	public interface KeyboardListener
	{
		void onKeyboardShown();

		void onKeyboardHidden();
	}

	private KeyboardListener keyboardListener;

	public KeyboardDetectorRelativeLayout(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public void setKeyboardListener(KeyboardListener keyboardListener)
	{
		this.keyboardListener = keyboardListener;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh)
	{
		super.onSizeChanged(w, h, oldw, oldh);
		// The first layout (oldh 0) and a rotation (width change) are not keyboard changes.
		if (keyboardListener == null || oldh == 0 || w != oldw)
			return;
		// Example: a height going from 1000 to 700 drops by 300, which is over 1000 / 5 = 200, so
		// the keyboard is shown. Going from 700 back to 1000 rises by 300, which is over 1000 / 5
		// = 200, so it is hidden. The hide test uses the new height, and smaller changes report
		// nothing.
		if (oldh - h > oldh / 5)
			keyboardListener.onKeyboardShown();
		else if (h - oldh > h / 5)
			keyboardListener.onKeyboardHidden();
	}
}
