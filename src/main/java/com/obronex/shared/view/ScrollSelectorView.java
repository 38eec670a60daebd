/*
 * ListView used as a picker: after a user scroll stops it snaps to the nearest whole row, and
 * after settleDelay it reports the row under its vertical center to a PositionSettledListener. It
 * is its own scroll and item-click listener. scrolling, pendingSmoothScroll and
 * pendingSettleRunnable carry state between the scroll callbacks, computeScroll and the posted
 * settle task. draw erases the top and bottom of the rendered list, as fades while enabled and
 * fully while disabled, and an optional StateController hears of user scrolling and can make the
 * list non-interactive.
 */
package com.obronex.shared.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;

/**
 * A ListView with a nice fading effect at the top and bottom.
 * <p>
 * Can also trigger a callback when the scrolling stops and the list item
 * "closest" to the selection line was changed.
 */
public class ScrollSelectorView extends ListView implements AbsListView.OnScrollListener,
		AdapterView.OnItemClickListener {

	private int gradientColor = Color.BLACK;
	public static final String TAG = ScrollSelectorView.class.getName();

	public interface PositionSettledListener {
		/**
		 * Called once the list has settled on a position.
		 * 
		 * @param position
		 */
		public void onPositionSettled(int position);
	}

	/**
	 * True from a touch scroll until the next idle state; scrolls the view starts itself leave it
	 * false.
	 */
	private boolean scrolling;
	/**
	 * Set on idle after a user scroll and consumed by the next computeScroll.
	 */
	private boolean pendingSmoothScroll;
	private int targetPosition;

	private StateController stateController;
	private PositionSettledListener positionListener;
	private long settleDelay;
	/**
	 * The latest settle task; a task fires its callback only while it is still the one stored
	 * here.
	 */
	private Runnable pendingSettleRunnable;
	private Paint topFadePaint;
	private Paint bottomFadePaint;

	private Paint disabledPaint = new Paint();;

	public ScrollSelectorView(Context context, AttributeSet attrs) {
		super(context, attrs);

		// Gives the view its own offscreen layer, so the DST_OUT rects in draw erase list pixels
		// rather than what lies behind the list.
		setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		// Goes to super because this class's setOnScrollListener ignores its argument.
		super.setOnScrollListener(this);
		setOnItemClickListener(this);
	}

	public void setGradientColor(int gradientColor) {
		this.gradientColor = gradientColor;
	}

	public void setStateController(StateController stateController) {
		this.stateController = stateController;
	}

	@Override
	public boolean isEnabled() {
		if (stateController != null) {
			return super.isEnabled() && stateController.isInteractive();
		}
		return super.isEnabled();
	}

	@Override
	public void draw(Canvas canvas) {
		super.draw(canvas);

		// The gradients are built once, from the height at the first draw.
		if (topFadePaint == null) {
			createFadePaints(canvas);
		}

		float top3rd = getHeight() / 3f;
		float bottom3rd = top3rd * 2f;

		// For a 300 px tall list, 0 to 50 is erased, 50 to 100 fades in, 200 to 250 fades out and
		// 250 to 300 is erased; disabled, the top and bottom 100 px are erased fully.
		if (isEnabled()) {
			canvas.drawRect(0, 0, getWidth(), top3rd, topFadePaint);
			canvas.drawRect(0, bottom3rd, getWidth(), getHeight(),
					bottomFadePaint);
		}

		else {
			canvas.drawRect(0, 0, getWidth(), top3rd, disabledPaint);
			canvas.drawRect(0, bottom3rd, getWidth(), getHeight(),
					disabledPaint);
		}
	}

	private void createFadePaints(Canvas canvas) {
		float startY = 0.5f * getHeight() / 3f;
		float endY = getHeight() / 3f;

		LinearGradient topGradient = new LinearGradient(0, startY, 0, endY,
				0xffffffff, 0x00ffffff, Shader.TileMode.CLAMP);

		topFadePaint = new Paint();
		topFadePaint.setAntiAlias(true);
		topFadePaint.setShader(topGradient);
		topFadePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));

		// -----

		startY = 2f * canvas.getHeight() / 3f;
		endY = 2.5f * canvas.getHeight() / 3f;

		LinearGradient bottomGradient = new LinearGradient(0, startY, 0, endY,
				0x00ffffff, 0xffffffff, Shader.TileMode.CLAMP);

		bottomFadePaint = new Paint();
		bottomFadePaint.setAntiAlias(true);
		bottomFadePaint.setShader(bottomGradient);

		bottomFadePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));

		disabledPaint.setColor(0xFFFFFFFF);
		disabledPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
	}

	@Override
	public void computeScroll() {
		super.computeScroll();

		// The snap scroll starts here on the next scroll computation after idle, not inside the
		// scroll-state callback.
		if (pendingSmoothScroll) {
			smoothScrollToPositionFromTop(targetPosition, 0, 300);
			pendingSmoothScroll = false;
		}

	}

	@Override
	public void onScrollStateChanged(final AbsListView view, int scrollState) {

		Log.d(TAG, "onScrollStateChanged: scrollState=" + scrollState);

		switch (scrollState) {
		case SCROLL_STATE_IDLE:

			// Only user scrolls snap, so the snap scroll reaching idle does not snap again.
			if (scrolling) {

				View child = view.getChildAt(0);
				if (child != null) {

					// Compares how much of the first row lies above the top edge with how much
					// lies below it: top -60 and bottom 40 snap to the next row.
					int topOfView = Math.abs(child.getTop());
					int bottomOfView = Math.abs(child.getBottom());

					if (topOfView >= bottomOfView) {
						// Top element is the first cut off by the edge
						targetPosition = view.getFirstVisiblePosition() + 1;
					}

					else {
						targetPosition = view.getFirstVisiblePosition();
					}
					pendingSmoothScroll = true;

				}
			}

			Log.d(TAG, "onScrollStateChanged: scrolling=" + scrolling
					+ ", notifying " + getSelectedPosition());

			// The selection is read now and delivered unchanged after the delay.
			final int position = getSelectedPosition();

			pendingSettleRunnable = new Runnable() {

				@Override
				public void run() {
					// A newer idle replaces the field and a touch clears it, so a stale task does
					// nothing.
					if (pendingSettleRunnable == this) {
						if (positionListener != null) {
							positionListener.onPositionSettled(position);
						}
						pendingSettleRunnable = null;
					}
				}
			};

			postDelayed(pendingSettleRunnable, settleDelay);

			scrolling = false;
			break;

		case SCROLL_STATE_TOUCH_SCROLL:
			Log.d(TAG, "onScrollStateChanged: touch");
			// A touch always starts a scroll and drops any pending settle callback;
			// the case then falls through to FLING.
			scrolling = true;
			if (scrolling) {
				pendingSettleRunnable = null;
			}
		case SCROLL_STATE_FLING:
			Log.i(TAG, "onScrollStateChanged: fling");
			break;
		}

	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {

		if (scrolling) {
			if (stateController != null) {
				// Called on every scroll callback while a user scroll is active, not once per
				// scroll.
				stateController.onScrollStarted();
			}
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Center the clicked item
		smoothScrollToPositionFromTop(position, (getHeight() / 2)
				- (view.getHeight() / 2), 100);
	}

	/**
	 * Returns the visible row whose top and bottom, measured from the list's top on screen,
	 * strictly straddle the vertical center; 0 when no row does, such as when the center falls
	 * exactly on a row boundary.
	 */
	public int getSelectedPosition() {
		int firstVisiblePosition = getFirstVisiblePosition();
		int lastVisiblePosition = getLastVisiblePosition();
		int listCenterY = getHeight() / 2;

		int[] locationOfSelf = new int[2];

		getLocationOnScreen(locationOfSelf);

		int listTopY = locationOfSelf[1];

		int selectedPosition = 0;

		for (int pos = firstVisiblePosition; pos <= lastVisiblePosition; pos++) {
			View child = getChildAt(pos - firstVisiblePosition);
			if (child != null) {

				int[] locationOfChild = new int[2];
				child.getLocationOnScreen(locationOfChild);

				int elementTop = locationOfChild[1];
				int elementBottom = elementTop + child.getHeight();

				Log.d(TAG, "getSelectedPosition: " + pos + ": middle="
						+ listCenterY + ", from/to="
						+ (elementTop - listTopY) + "/"
						+ (elementBottom - listTopY));

				if (elementTop - listTopY < listCenterY
						&& elementBottom - listTopY > listCenterY) {
					// Element is at centre
					selectedPosition = pos;
					break;

				}
			}

			else {
				Log.d(TAG, "getSelectedPosition: no child at " + pos);
			}

		}

		Log.d(TAG, "getSelectedPosition: returning " + selectedPosition);
		return selectedPosition;
	}

	public void setPositionSettledListener(
			PositionSettledListener positionSettledListener,
			long delay) {
		this.positionListener = positionSettledListener;
		this.settleDelay = delay;
	}

	public boolean isScrolling() {
		// Stays true after the scroll ends until the settle task has run.
		return scrolling || pendingSettleRunnable != null;
	}

	@Override
	public void setOnScrollListener(OnScrollListener l) {
		// The view listens to its own scroll events

	}

}
