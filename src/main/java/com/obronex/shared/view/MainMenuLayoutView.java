/*
 * LinearLayout forced to exactly half the screen width, rounded down to a multiple of 8; the
 * height spec is passed through.
 */
package com.obronex.shared.view;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class MainMenuLayoutView extends LinearLayout {

	public MainMenuLayoutView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
	
		Resources resources = getContext().getResources();
		int screenWidth = resources.getDisplayMetrics().widthPixels / 2;
		
		// A 1366 px screen gives 683, then 680.
		screenWidth = screenWidth & ~7;
		int spec = MeasureSpec.makeMeasureSpec(screenWidth,
				MeasureSpec.EXACTLY);

		super.onMeasure(spec, heightMeasureSpec);
	}

}
