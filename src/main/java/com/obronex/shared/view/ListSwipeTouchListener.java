/*
 * Tracks one touch gesture at a time on the list. ACTION_DOWN picks the row under the finger and
 * starts a VelocityTracker if the callbacks allow a swipe. ACTION_MOVE turns the gesture into a
 * swipe once it is mostly horizontal, then moves and fades the row. ACTION_UP either slides the
 * row out and reports it, or animates it back. reset() clears the gesture state after UP and
 * CANCEL. The caller must also register getScrollListener() on the list for pausing to work.
 */
package com.obronex.shared.view;

import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AbsListView;
import android.widget.ListView;

/**
 * Swipe-to-dismiss for the rows of a ListView: a row dragged sideways past half its width, or
 * flung, slides out and is reported to the callbacks. Swiping pauses while the list scrolls.
 */
public class ListSwipeTouchListener implements View.OnTouchListener {

    public interface SwipeCallbacks {
        /** Positions of the swiped rows, largest first. */
        void onSwipe(ListView listView, int[] reverseSortedPositions);

        boolean canSwipe(int position);
    }

    private final ListView listView;
    private final SwipeCallbacks callbacks;
    private final int slop;
    private final int minFlingVelocity;
    private final int maxFlingVelocity;
    private final long animationTime;

    private float downX;
    private float downY;
    private boolean swiping;
    private int downPosition = AbsListView.INVALID_POSITION;
    private View downView;
    private VelocityTracker velocityTracker;
    /**
     * Set only by the listener from getScrollListener(), and true while the user drags the list.
     */
    private boolean paused;

    public ListSwipeTouchListener(ListView listView, SwipeCallbacks callbacks) {
        this.listView = listView;
        this.callbacks = callbacks;
        ViewConfiguration vc = ViewConfiguration.get(listView.getContext());
        slop = vc.getScaledTouchSlop();
        // A fling must reach 16 times the platform's minimum velocity to dismiss a row.
        minFlingVelocity = vc.getScaledMinimumFlingVelocity() * 16;
        maxFlingVelocity = vc.getScaledMaximumFlingVelocity();
        animationTime = listView.getResources().getInteger(android.R.integer.config_shortAnimTime);
    }

    public AbsListView.OnScrollListener getScrollListener() {
        return new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                paused = scrollState == SCROLL_STATE_TOUCH_SCROLL;
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            }
        };
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                if (paused) {
                    return false;
                }
                // event.getX and getY are relative to the touched view, so the hit rects of the
                // list's children only match when this listener is set on the list itself.
                downView = findChildAt((int) event.getX(), (int) event.getY());
                if (downView != null) {
                    downX = event.getRawX();
                    downY = event.getRawY();
                    downPosition = listView.getPositionForView(downView);
                    if (callbacks.canSwipe(downPosition)) {
                        velocityTracker = VelocityTracker.obtain();
                        velocityTracker.addMovement(event);
                    } else {
                        // With no tracker, the later MOVE and UP events of this gesture are
                        // ignored.
                        downView = null;
                    }
                }
                // Not consumed, so the list still handles the press and any scroll.
                return false;

            case MotionEvent.ACTION_MOVE:
                if (velocityTracker == null || paused) {
                    break;
                }
                velocityTracker.addMovement(event);
                float deltaX = event.getRawX() - downX;
                // Example: with a slop of 8 px, a deltaX of 30 px needs a vertical drift under 15
                // px. Once set, swiping stays true until reset().
                if (Math.abs(deltaX) > slop && Math.abs(event.getRawY() - downY) < Math.abs(deltaX) / 2) {
                    swiping = true;
                    listView.requestDisallowInterceptTouchEvent(true);
                    // The cancel copy stops the list's own press and scroll handling for this
                    // gesture. requestDisallowInterceptTouchEvent keeps parent views from taking
                    // the gesture.
                    MotionEvent cancel = MotionEvent.obtain(event);
                    cancel.setAction(MotionEvent.ACTION_CANCEL);
                    listView.onTouchEvent(cancel);
                    cancel.recycle();
                }
                if (swiping) {
                    downView.setTranslationX(deltaX);
                    // Alpha falls linearly with distance. On a 1000 px list, 250 px gives 0.5, and
                    // 500 px or more gives 0.
                    downView.setAlpha(Math.max(0f, Math.min(1f, 1f - 2f * Math.abs(deltaX) / listView.getWidth())));
                    return true;
                }
                break;

            case MotionEvent.ACTION_UP:
                if (velocityTracker == null) {
                    break;
                }
                float dx = event.getRawX() - downX;
                velocityTracker.addMovement(event);
                // Velocity is in pixels per second, capped at maxFlingVelocity.
                velocityTracker.computeCurrentVelocity(1000, maxFlingVelocity);
                float velocityX = velocityTracker.getXVelocity();
                // A dismiss needs either a swipe past half the width or a fast enough fling in the
                // direction of the drag. dx -100 with velocityX -3000 dismisses if 3000 reaches
                // minFlingVelocity; dx -100 with velocityX +3000 does not.
                boolean dismiss = swiping && (Math.abs(dx) > listView.getWidth() / 2
                        || (Math.abs(velocityX) >= minFlingVelocity && (velocityX < 0) == (dx < 0)));
                if (dismiss) {
                    dismiss(downView, downPosition, dx < 0);
                } else if (swiping) {
                    downView.animate().translationX(0).alpha(1).setDuration(animationTime).setListener(null);
                }
                reset();
                break;

            case MotionEvent.ACTION_CANCEL:
                // Only a swiped row has moved, so only that row is animated back.
                if (velocityTracker != null && downView != null && swiping) {
                    downView.animate().translationX(0).alpha(1).setDuration(animationTime).setListener(null);
                }
                reset();
                break;
        }
        return false;
    }

    private void dismiss(final View view, final int position, boolean toLeft) {
        // The row slides a full list width toward the swipe side while it fades out.
        view.animate().translationX(toLeft ? -listView.getWidth() : listView.getWidth()).alpha(0)
                .setDuration(animationTime).withEndAction(new Runnable() {
                    @Override
                    public void run() {
                        // The row view is recycled by the list, so it is put back before the item goes.
                        view.setTranslationX(0);
                        view.setAlpha(1);
                        // Rows are dismissed one at a time, so the array always has a single
                        // element.
                        callbacks.onSwipe(listView, new int[]{position});
                    }
                });
    }

    private void reset() {
        if (velocityTracker != null) {
            velocityTracker.recycle();
        }
        // Nulled after recycling so that a recycled tracker is never used again, and so the next
        // gesture needs a fresh ACTION_DOWN.
        velocityTracker = null;
        downView = null;
        downPosition = AbsListView.INVALID_POSITION;
        swiping = false;
    }

    /**
     * Returns the first child whose hit rect contains the point, or null for a touch that falls
     * between or below the rows.
     */
    private View findChildAt(int x, int y) {
        Rect rect = new Rect();
        for (int i = 0; i < listView.getChildCount(); i++) {
            View child = listView.getChildAt(i);
            child.getHitRect(rect);
            if (rect.contains(x, y)) {
                return child;
            }
        }
        return null;
    }
}
