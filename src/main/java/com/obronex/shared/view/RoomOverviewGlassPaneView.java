/*
 * GlassPaneView fixed at the screen width minus 32 dp, rounded down to a multiple of 8.
 */
package com.obronex.shared.view;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;

public class RoomOverviewGlassPaneView extends GlassPaneView {

	public RoomOverviewGlassPaneView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
	
		Resources resources = getContext().getResources();
		int screenWidth = resources.getDisplayMetrics().widthPixels;
		// 32 dp in pixels: 420 dpi gives 84, so a 1080 px screen leaves 996, rounded down to 992.
		screenWidth -= 32 * resources.getDisplayMetrics().densityDpi / 160;
		
		screenWidth = screenWidth & ~7;
		int spec = MeasureSpec.makeMeasureSpec(screenWidth,
				MeasureSpec.EXACTLY);

		super.onMeasure(spec, heightMeasureSpec);
	}

}
