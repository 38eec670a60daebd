/*
 * GlassPaneView forced to exactly the full screen width whatever its parent offers; the height
 * spec is passed through unchanged.
 */
package com.obronex.shared.view;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;

public class MainScreenGlassPaneView extends GlassPaneView {

	public MainScreenGlassPaneView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
	
		Resources resources = getContext().getResources();
		int screenWidth = resources.getDisplayMetrics().widthPixels;
		
		// Replaces the parent's width spec before the RelativeLayout measures its children.
		widthMeasureSpec = MeasureSpec.makeMeasureSpec(screenWidth,
				MeasureSpec.EXACTLY);

		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

}
