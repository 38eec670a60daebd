/*
 * Horizontally scrolling container with three snap points, menu, circle and rooms, that settles on
 * one page after every swipe or button tap. Page offsets are measured once from the glass pane and
 * rooms list at layout time; until then circle and rooms both map to scroll 0. navigateTo records
 * the page and target offset and sets snapping, which makes this view intercept touches until
 * onScrollChanged sees the target reached. The glass pane's lock flag is set whenever the active
 * page is not the circle. A finger lift moves to the neighbouring page once the drag exceeds an
 * eighth of the circle width.
 */
package com.obronex.cumulus.view;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.HorizontalScrollView;

import com.obronex.cumulus.model.HomeState;
import com.obronex.dna.icon.R;
import com.obronex.shared.view.GlassPaneView;

public class RootNavigationView extends HorizontalScrollView {

    public static enum Page {MENU, CIRCLE, ROOMS}

    /**
     * Starts on CIRCLE; onLayout sets it again once the offsets are known.
     */
    private Page active = Page.CIRCLE;
    /**
     * Set by navigateTo when a scroll is issued and cleared by onScrollChanged on reaching
     * targetScroll.
     */
    private boolean snapping = false;
    private GlassPaneView glassPane;
    private Runnable scrollListener;

    private int circlePosition;
    private int roomsPosition;
    private int circleWidth;
    private int targetScroll;

    public RootNavigationView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Jumps without animation to the circle when the menu is open or HomeState is unavailable; on
     * ROOMS with state available it does nothing.
     */
    public void resetToCircle() {
        if (active == Page.MENU || !HomeState.getInstance().isAvailable()) {
            navigateTo(Page.CIRCLE, false);
        }
    }

    public Page getActive() {
        return active;
    }

    public Runnable getOnScrollChangeListener() {
        return scrollListener;
    }

    public void setOnScrollChangeListener(Runnable listener) {
        this.scrollListener = listener;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.setHorizontalScrollBarEnabled(false);

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        // circlePosition at 0 means not yet initialised; setup retries on each layout until the
        // glass pane has a positive left edge.
        if (circlePosition == 0) {
            Log.d("RootNavigationView", "onLayout, initialising instance " + System.identityHashCode(this));
            View roomsListView = findViewById(R.id.roomoverview_listview);
            glassPane = (GlassPaneView) findViewById(R.id.glassPane);
            if (roomsListView != null && glassPane != null && glassPane.getLeft() > 0) {
                Log.d("RootNavigationView", "onLayout, initialising part 2");

                glassPane.setLockAndAcceptClicks(false);

                // The circle page starts at the glass pane's left edge and the rooms page one
                // rooms-list width further. Example: pane left 300 and list width 720 give circle
                // 300 and rooms 1020.
                circlePosition = glassPane.getLeft();
                circleWidth = roomsListView.getWidth();
                roomsPosition = circlePosition + circleWidth;

                // set click listeners
                bindButtons();

                Log.d("RootNavigationView", "Scroll to initial position");
                active = Page.CIRCLE;
                targetScroll = getScrollPositionFor(active);
                scrollTo(targetScroll, 0);
            }
        }
    }

    private void bindButtons() {
        findViewById(R.id.main_rooms_button).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                navigateTo(Page.ROOMS, true);
            }
        });
        findViewById(R.id.main_menu_button).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                navigateTo(Page.MENU, true);
            }
        });
        glassPane.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                navigateTo(Page.CIRCLE, true);
            }
        });
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // While snapping, every touch is intercepted, so children receive none until the scroll
        // reaches its target.
        if (snapping) {
            Log.d("RootNavigationView", "onInterceptTouchEvent, snapping = true");
            return true;
        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (isEnabled()) {
            boolean b = super.onTouchEvent(event);
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_UP:
                    // A lift during snapping restarts the scroll towards the page already chosen
                    // instead of choosing a new one.
                    if (snapping) {
                        // scroll to the expected target page again
                        navigateTo(active, true);
                    } else {
                        // delta is positive when the view sits left of the target, that is,
                        // dragged towards the menu at offset 0.
                        int delta = targetScroll - getScrollX();
                        snapToNearest(delta);
                    }
                    break;
            }
            return b;
        } else {
            return false;
        }
    }

    private void snapToNearest(int delta) {
        // The threshold is an eighth of circleWidth: with width 720 the margin is 90, so a 60 px
        // drag snaps back and a 120 px drag changes page.
        int margin = circleWidth / 8;
        if (Math.abs(delta) < margin) {
            Log.d("RootNavigationView", "Slight swipe, snapping back.");
            // slight swipe -> snap back
            smoothScrollTo(targetScroll, 0);
        } else {
            Log.d("RootNavigationView", "Real swipe, snapping to new position.");
            // real swipe -> follow finger
            if (delta > 0) {
                // scrolled towards the menu
                if (active == Page.CIRCLE) {
                    navigateTo(Page.MENU, true);
                } else {
                    navigateTo(Page.CIRCLE, true);
                }
            } else {
                // scrolled towards the rooms
                if (active == Page.MENU) {
                    navigateTo(Page.CIRCLE, true);
                } else {
                    navigateTo(Page.ROOMS, true);
                }
            }
        }
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        // Callbacks arrive throughout a smooth scroll; snapping clears only on an exact match with
        // targetScroll.
        if (targetScroll == getScrollX()) {
            Log.d("RootNavigationView", "snap completed");
            snapping = false;
        }
        if (scrollListener != null) {
            scrollListener.run();
        }
    }

    public void navigateTo(Page page, boolean smoothScroll) {
        this.active = page;

        targetScroll = getScrollPositionFor(page);
        // When already at the target no scroll is issued and snapping keeps its previous value.
        if (getScrollX() != targetScroll) {
            snapping = true;
            if (smoothScroll) {
                smoothScrollTo(targetScroll, 0);
            } else {
                scrollTo(targetScroll, 0);
            }
        }

        if (glassPane != null) {
            // Passes true on MENU and ROOMS and false on CIRCLE; the pane's click listener from
            // bindButtons navigates back to CIRCLE.
            glassPane.setLockAndAcceptClicks(this.active != Page.CIRCLE);
        }
    }

    /**
     * MENU is always 0; CIRCLE and ROOMS stay 0 until onLayout has measured them.
     */
    public int getScrollPositionFor(Page page) {
        switch (page) {
            case MENU:
                return 0;
            case CIRCLE:
                return circlePosition;
            case ROOMS:
                return roomsPosition;
        }
        return 0;
    }

    @Override
    protected boolean onRequestFocusInDescendants(int direction, Rect previouslyFocusedRect) {
        // don't let descendants to receive focus in order to prevent automatic scroll,
        // when list items are selected
        return true;
    }

    @Override
    public void requestChildFocus(View child, View focused) {
        // no focus for children
    }
}
