/*
 * FrameLayout that, while enabled, intercepts every touch so its children get none; while disabled
 * it either passes touches on or, with lockAndAcceptClicks set, turns an intercepted touch into a
 * click.
 */
package com.obronex.shared.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

public class GlassPaneFrameLayout extends FrameLayout {

	private boolean lockAndAcceptClicks;

	public GlassPaneFrameLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (isEnabled()) {
			return true;
		}

		if (isLockAndAcceptClicks()) {
			callOnClick();
			return true;
		}
		return super.onInterceptTouchEvent(ev);
	}

	public boolean isLockAndAcceptClicks() {
		return lockAndAcceptClicks;
	}

	public void setLockAndAcceptClicks(boolean lockandAcceptClicks) {
		this.lockAndAcceptClicks = lockandAcceptClicks;
	}

}
