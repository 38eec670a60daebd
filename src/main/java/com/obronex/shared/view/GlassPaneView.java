/*
 * RelativeLayout with the same touch gate as GlassPaneFrameLayout: enabled, it takes every touch
 * from its children; disabled with lockAndAcceptClicks set, it fires its click listener instead;
 * otherwise touches pass through.
 */
package com.obronex.shared.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.RelativeLayout;

public class GlassPaneView extends RelativeLayout {

	private boolean lockAndAcceptClicks;

	public GlassPaneView(Context context, AttributeSet attrs) {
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

	public void setLockAndAcceptClicks(boolean lockAndAcceptClicks) {
		this.lockAndAcceptClicks = lockAndAcceptClicks;
	}

}
