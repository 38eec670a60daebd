/*
 * Draws a day as a ring of 96 fifteen-minute segments, with dots, red arcs for scheduled
 * intervals, a midnight tick, time labels and a marker for the current segment. Callers pass a
 * ScheduleState to setNextState, and onDraw copies it into currentState. onDraw then fills
 * segmentStates through updateSegments, and only after that do the drawing helpers and the two
 * inner painters read that array and the shared paints. Sizes come from resources at construction,
 * while the centre, segment positions and bounds are computed in onSizeChanged, which must run
 * before any drawing. The alpha and stretch setters invalidate the view when their value changes.
 */
package com.obronex.shared.view.mainscreencircle;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.obronex.shared.R;
import com.obronex.shared.model.Dimensions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * View which displays the daily schedule together with the current time.
 * The rendering can be influenced by {@link #setNextState(ScheduleState)}.
 */
public class ScheduleCircleView extends View {

	/**
	 * Full display width in pixels; ring and text radii are per-mille fractions of it, not of the
	 * view size.
	 */
	private int screenWidth;
	private int ringRadius;
	private int textRadius;
    /**
     * Set on every touch event and read by performClick, so a click counts only if the last touch
     * landed inside the ring.
     */
    private boolean inCircle;

	/**
	 * Square bounds around the centre used by addArc, for the ring and for the label path; both
	 * are rebuilt in onSizeChanged.
	 */
	private RectF ringBounds;
	private RectF textBounds;
	private float centerX, centerY;
	private Paint timePaint;
	private Paint activeDotPaint;
    private Paint previousActiveDotPaint;
    private Paint passiveDotPaint;
    private Paint previousPassiveDotPaint;
	private Paint activeDotAlphaPaint;
	private Paint passiveDotAlphaPaint;
	private Paint midnightLinePaint;
	private Paint passiveArcPaint;
	private Paint activeArcPaint;
    private Paint previousActiveArcPaint;

	/**
	 * Starts as an UNKNOWN state so the first draw shows an empty ring; setNextState only replaces
	 * nextState and does not invalidate, so a new state shows at the next redraw.
	 */
	private ScheduleState nextState = createUnknownState();
    private ScheduleState currentState = nextState;

	/** Abstraction to draw arc segments so that they do not overlap each other. */
	private final ArcPainter arcPainter = new ArcPainter();

	/** Draws the time labels around the ring. */
	private final TimeLabelPainter timeLabelPainter = new TimeLabelPainter();

	/**
	 * 96 segments of 15 minutes cover 1440 minutes; minutes map to a segment by dividing by 15.
	 */
	private static int segmentsInCircle = 96;
	/** Store state for each segment, a byte makes 4-state fit easily. */
	private final byte[] segmentStates = new byte[96];

	/**
	 * Segment states: 0 draws nothing, 1 is a past dot, 2 a future dot, 3 the current segment
	 * (drawn only by the marker), 4 inside an active interval.
	 */
	private static final byte PREVIOUS_SEGMENT = 1, SAVE_SEGMENT = 2, CURRENT_SEGMENT = 3, PERIOD_SEGMENT = 4;

	/**
	 * Offsets from the centre with y pointing up, so drawing uses centerX + x and centerY - y;
	 * segment 0 is at the top and indices run clockwise.
	 */
	private final float[] segmentX = new float[96];
	private final float[] segmentY = new float[96];

	/**
	 * Shared fade level 0..255 for arcs, arc dots and labels; below 150 the period dots are drawn
	 * instead.
	 */
	private int activePeriodsAlpha = 255;
	private float passiveLineWidth;
	private int circleWidthPerMille;

    /** Diameter of the clock text circle in pr1000 of screen width. */
	private int clockTextPerMille;

	/**
	 * When above zero in AT_HOME mode, this fraction of atHomeModeInterval's length is drawn as an
	 * extra arc by ArcPainter.
	 */
	private float atHomeModeStretch = 0;
    private Dimensions atHomeModeInterval;

    private float activeDotDiameter;
    private float midnightLineLength;
    private float activeLineWidth;

    public ScheduleCircleView(Context context, AttributeSet attributeSet) {
		super(context, attributeSet);
		loadResources(context);
	}

	private ScheduleState createUnknownState() {
		ScheduleState unknownState = new ScheduleState();
		unknownState.setMode(ScheduleMode.UNKNOWN);
		return unknownState;
	}

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        // Squared distance from the centre is compared with the squared ring radius, which avoids
        // a square root.
        inCircle = isPointInside(e.getX(), e.getY());
        return super.onTouchEvent(e);
    }

    @Override
    public boolean performClick() {
        if (inCircle) return super.performClick();
        return false;
    }

    private boolean isPointInside(float x, float y) {
        double xDiff = centerX - x;
        double yDiff = centerY - y;
        // Strictly inside only; a point exactly on the ring counts as outside.
        return xDiff*xDiff + yDiff*yDiff < ringRadius*ringRadius;
    }

	private void loadResources(Context context) {
		final Resources resources = context.getResources();
		screenWidth = resources.getDisplayMetrics().widthPixels;
		circleWidthPerMille = resources.getInteger(R.integer.mainscreen_circle_width_pr1000);
		clockTextPerMille = resources.getInteger(R.integer.mainscreen_circle_clock_text_at_pr1000);

		activeDotDiameter = resources.getDimension(R.dimen.mainscreen_circle_active_dot_diam);
		passiveLineWidth = resources.getDimension(R.dimen.mainscreen_circle_passive_line_width);
		midnightLineLength = resources.getDimension(R.dimen.mainscreen_circle_midnightline_length);
		activeLineWidth = resources.getDimension(R.dimen.mainscreen_circle_active_line_width);

		// Integer math in this order: width 1080 with 700 per mille gives 756, then a radius of
		// 378.
		ringRadius = (screenWidth * circleWidthPerMille / 1000) / 2;
		textRadius = (screenWidth * clockTextPerMille / 1000) / 2;

		timePaint = new Paint();
		timePaint.setTextSize(resources.getDimension(R.dimen.mainscreen_time_textsize));
		timePaint.setColor(resources.getColor(R.color.timestamp_grey));
		timePaint.setTextAlign(Paint.Align.CENTER);

		activeArcPaint = new Paint();
		activeArcPaint.setColor(resources.getColor(R.color.active_red));
		activeArcPaint.setStyle(Paint.Style.STROKE);
		activeArcPaint.setStrokeWidth(activeLineWidth);
		activeArcPaint.setAntiAlias(true);
		// The copy constructor carries over stroke style, width and anti-aliasing, so only the
		// colour changes.
		passiveArcPaint = new Paint(activeArcPaint);
		passiveArcPaint.setColor(resources.getColor(R.color.passive_grey));

        previousActiveArcPaint = new Paint(activeArcPaint);
        previousActiveArcPaint.setColor(resources.getColor(R.color.previous_active_lt_red));

        previousActiveDotPaint = new Paint();
        previousActiveDotPaint.setColor(resources.getColor(R.color.previous_active_lt_red));
        previousActiveDotPaint.setAntiAlias(true);
		previousActiveDotPaint.setStyle(Paint.Style.FILL);

		activeDotPaint = new Paint(previousActiveDotPaint);
        activeDotPaint.setColor(resources.getColor(R.color.active_red));

        passiveDotPaint = new Paint(previousActiveDotPaint);
		passiveDotPaint.setColor(resources.getColor(R.color.passive_grey));

        // Separate copies so the marker's alpha can change without touching the dot paints used
        // for arcs.
        activeDotAlphaPaint = new Paint(activeDotPaint);
		passiveDotAlphaPaint = new Paint(passiveDotPaint);

        previousPassiveDotPaint = new Paint(previousActiveDotPaint);
        previousPassiveDotPaint.setColor(resources.getColor(R.color.previous_passive_lt_grey));

		midnightLinePaint = new Paint();
		midnightLinePaint.setAntiAlias(true);
		midnightLinePaint.setStyle(Paint.Style.FILL_AND_STROKE);
		midnightLinePaint.setColor(resources.getColor(R.color.passive_grey));
		midnightLinePaint.setStrokeWidth(passiveLineWidth);
		midnightLinePaint.setStrokeCap(Paint.Cap.ROUND);
	}


	private void computeSegmentPositions() {
		for (int i = 0; i < segmentsInCircle; i++) {
            // One segment is 360/96 = 3.75 degrees; segment 24 gives sin 1 and cos 0, a point at
            // three o'clock.
            final double angle = ((2*Math.PI)/segmentsInCircle)*i;
			segmentX[i] = (float) (ringRadius*Math.sin(angle));
			segmentY[i] = (float) (ringRadius*Math.cos(angle));
		}
	}

    @Override
	protected void onMeasure(int widthSpec, int heightSpec) {
		// Force view to be a square of 80% of the screen width, ignoring the given specs.
		int viewSize = (getResources().getDisplayMetrics().widthPixels * 80 / 100) & 0xfff8; // multiple of 8
		widthSpec = MeasureSpec.makeMeasureSpec(viewSize, MeasureSpec.EXACTLY);
		heightSpec = MeasureSpec.makeMeasureSpec(viewSize, MeasureSpec.EXACTLY);
		setMeasuredDimension(widthSpec, heightSpec);
	}

    @Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w,h,oldw,oldh);
		// Integer division, so an odd size puts the centre half a pixel left or up.
		centerX = w / 2;
		centerY = h / 2;
		computeSegmentPositions();
		ringBounds = createBounds(ringRadius);
		textBounds = createBounds(textRadius);
	}

    /**
     * Only AT_HOME, ASLEEP and AWAY draw intervals; every other mode gets an empty list, which
     * leaves no period segments and no arcs.
     */
    private List<Dimensions> getIntervalsForMode(ScheduleMode mode) {
        if (mode != ScheduleMode.AT_HOME && mode != ScheduleMode.ASLEEP && mode != ScheduleMode.AWAY) {
            return Collections.emptyList();
        }
        return currentState.getIntervals();
    }

    /**
     * Returns the minutes of day to label, dropping any label within 90 minutes of one already
     * kept. With at most one interval, midnight is seeded as a first end label. The first start
     * before 01:30 removes it, so a single interval (60, 60) yields only [60], and an empty list
     * yields [0].
     */
    private List<Integer> collectBoundaryMinutes(List<Dimensions> intervals) {
        List<Integer> outList = new ArrayList<Integer>();
        int lastEnd = -9999;
        int lastStart = -9999;
        if (intervals.size() <= 1) { // At most 1 interval.
            outList.add(0);
            lastEnd = 0;
        }
        for (Dimensions interval : intervals) {
            // Also removes the seeded midnight label; with lastEnd at -9999 this never fires.
            if (interval.width - lastEnd < 90) { // Drop the previous end label when it is within 90 minutes.
                outList.remove(Integer.valueOf(lastEnd));
                lastEnd = -9999;
            }
            // lastStart moves only when a label is added, so a run of close starts is compared
            // with the last kept start.
            if (interval.width - lastStart >= 90) {
                lastStart = interval.width;
                outList.add(lastStart);
            }
            // Intervals shorter than 90 minutes get no end label.
            if (interval.height >= 90) {
                lastEnd = interval.width + interval.height;
                outList.add(lastEnd);
            }
        }
        if (outList.size() > 1) {
            // The first and last labels meet across midnight: [0, 1380] gives |-1380 % 1440| =
            // 1380, above 1350, so 1380 is dropped.
            int minutesToWrapAround = Math.abs((outList.get(0) - outList.get(outList.size()-1)) % 1440);
            if (minutesToWrapAround < 90 || minutesToWrapAround > 1440 - 90) {
                outList.remove(outList.size()-1);
            }
        }
        return outList;
    }

	@Override
	protected void onDraw(Canvas canvas) {
        // Takes the pending state once per frame so every step below sees the same state.
        currentState = nextState;

		// Timing reads, results are not used.
		SystemClock.elapsedRealtime();

		if (currentState.getMode() != ScheduleMode.UNKNOWN && !currentState.isHidden()) {

            int currentSegment = currentState.getCurrentSegment();

            List<Dimensions> activeIntervals = getIntervalsForMode(currentState.getMode());

			// Update internal datasets before calling draw methods.
			updateSegments(currentSegment, activeIntervals);

			drawMidnightLine(canvas);

            if (currentState.getMode() == ScheduleMode.MANUAL) {
                // Manual mode shows only a plain grey ring and the marker, with no dots, labels or
                // arcs.
                arcPainter.drawBaseRing(canvas, currentSegment);
            } else {
                drawSegments(canvas, currentSegment);

                timeLabelPainter.drawTimeLabels(canvas, collectBoundaryMinutes(activeIntervals));

                arcPainter.drawActivePeriods(canvas, currentSegment, activeIntervals);
                Log.d("ScheduleCircleView", "Drew arcs!");
            }

			drawCurrentMarker(canvas, currentSegment);
		} else {
			// Unknown - draw an empty schedule.
			resetSegments();
			drawSegments(canvas, 0);
		}

		SystemClock.elapsedRealtime();
	}

	private void drawCurrentMarker(Canvas canvas, int currentSegment) {
		float x = centerX + segmentX[currentSegment];
		float y = centerY - segmentY[currentSegment];
		float dotRadius = activeDotDiameter/2;
		// The red marker fades with the arcs; once alpha falls below 128 the grey marker is drawn
		// instead.
		if (segmentStates[currentSegment] == PERIOD_SEGMENT || isAtHomeModeActive()) {
			// Fall back to the passive marker when active periods are mostly faded out.
			if (activePeriodsAlpha >= 128) {
				activeDotAlphaPaint.setAlpha(activePeriodsAlpha);
				canvas.drawCircle(x, y, dotRadius, activeDotAlphaPaint);
			} else {
				canvas.drawCircle(x, y, dotRadius, passiveDotAlphaPaint);
			}
		} else if (segmentStates[currentSegment] == CURRENT_SEGMENT) {
			canvas.drawCircle(x, y, dotRadius, passiveDotAlphaPaint);
		}
	}

    /**
     * The int parameter is the current segment; this.currentState is the view's state.
     */
    private void updateSegments(int currentState, List<Dimensions> activeIntervals) {
        if (this.currentState.getMode() == ScheduleMode.MANUAL) {
            // Only this entry changes; the others keep whatever an earlier frame set, and in
            // manual mode only the marker reads the array.
            segmentStates[currentState] = CURRENT_SEGMENT;
        } else {
            // Order matters: intervals overwrite the past/future marks, and the current mark must
            // not override a period.
            markPastSegments(currentState);
            markIntervals(activeIntervals);
            markCurrentSegment(currentState);
        }
    }

	private void markCurrentSegment(int currentTimeSegment) {
		if (segmentStates[currentTimeSegment] != PERIOD_SEGMENT)
			segmentStates[currentTimeSegment] = CURRENT_SEGMENT;
		// Clear segment 0, where the midnight line is drawn.
		if (currentTimeSegment != 0)
			segmentStates[0] = 0;
	}

    /**
     * Each entry's width is a start minute and height a length in minutes: (480, 120) marks
     * segments 32 through 40, with both ends included.
     */
    private void markIntervals(List<Dimensions> activeIntervals) {
        for (Dimensions interval : activeIntervals) {
            int segmentStart = interval.width / 15;
            int segmentEnd = segmentStart + interval.height/15;
            // Clamped at the last segment, so an interval past midnight does not wrap here.
            if (segmentEnd >= segmentsInCircle) {
                segmentEnd = segmentsInCircle - 1;
            }
            // Mark inner between (including) start and end.
            for (int i = segmentStart; i <= segmentEnd; i++) {
                segmentStates[i] = PERIOD_SEGMENT;
            }
        }
	}

	private void markPastSegments(int currentSegment) {
		// Mark old segments.
		int i = 0;
		// The current segment is counted as past; markCurrentSegment restates it later.
		for (; i <= currentSegment; i++) {
			segmentStates[i] = PREVIOUS_SEGMENT;
		}
		for (; i < segmentsInCircle; i++) {
			segmentStates[i] = SAVE_SEGMENT;
		}
	}

	private void resetSegments() {
		for (int i = 0; i < segmentsInCircle; i++) {
			segmentStates[i] = PREVIOUS_SEGMENT;
		}
	}

	private void drawSegments(Canvas canvas, int currentSegment) {
		// Use line width / 2 for radius.
		final float radius = passiveLineWidth / 2;
		for (int i = 0; i < segmentsInCircle; i++) {
			byte segmentState = segmentStates[i];
			if (segmentState > 0) {
				float x = centerX + segmentX[i];
				float y = centerY - segmentY[i];
				switch (segmentState) {
					case PERIOD_SEGMENT:
                        // Period dots show only while the red arcs are largely faded, in lighter
                        // grey before the current segment.
                        if (activePeriodsAlpha < 150) {
                            if (i < currentSegment) {
                                canvas.drawCircle(x, y, radius, previousPassiveDotPaint);
                            } else {
                                canvas.drawCircle(x, y, radius, passiveDotPaint);
                            }
                        }
                        break;
					case SAVE_SEGMENT:
                        canvas.drawCircle(x, y, radius, passiveDotPaint);
                        break;
					case PREVIOUS_SEGMENT:
						canvas.drawCircle(x, y, radius, previousPassiveDotPaint);
						break;
				}
			}
		}
	}

	private void drawMidnightLine(Canvas canvas) {
		float x0 = centerX;
		// The ring's top point, where segment 0 sits.
		float y0 = centerY - ringRadius;
		float fullMarkerLength = midnightLineLength;
        float length = y0;
        float y = length - fullMarkerLength / 2;
        float length1 = y0 + fullMarkerLength / 2;
        // A vertical tick centred on the ring's top point, half its length on each side.
        canvas.drawLine(x0, y, x0, length1, midnightLinePaint);
	}

	/** Will return a value between 0 and 1. */
	public float getActivePeriodsAlpha() {
		return ((float) activePeriodsAlpha) / 255.0f;
	}

	/**
	 * Sets the alpha value for active periods, will trigger redraw if changed.
	 * @param alpha - a value between 0 and 1.
	 */
	public void setActivePeriodsAlpha(float alpha) {
		// Rounded to the nearest step: 0.5 gives 127.5, stored as 128.
		int newAlpha = Math.round(alpha * 255.0f);
		if (activePeriodsAlpha != newAlpha)
			invalidate();
		activePeriodsAlpha = newAlpha;
	}

	/** Stretch value for 'at home' mode. */
	public float getAtHomeModeStretch() {
		return atHomeModeStretch;
	}

    public void setAtHomeModeStretch(float stretch) {
		if (atHomeModeStretch != stretch)
			invalidate();
		atHomeModeStretch = stretch;
	}

	public Dimensions getAtHomeModeInterval() {
		return atHomeModeInterval;
	}

	public void setAtHomeModeInterval(Dimensions atHomeModeInterval) {
		this.atHomeModeInterval = atHomeModeInterval;
	}

    public boolean isAtHomeModeActive() {
        // Needs AT_HOME mode, an interval and a positive stretch; ArcPainter and the marker both
        // depend on it.
        return (currentState.getMode() == ScheduleMode.AT_HOME) && (atHomeModeInterval != null && atHomeModeStretch > 0.0f);
    }

    private RectF createBounds(float radius) {
		return new RectF(centerX-radius, centerY-radius, centerX+radius, centerY+radius);
	}

    public void setNextState(ScheduleState nextState) {
        this.nextState = nextState;
    }

    /**
     * Draws the active periods as arcs, split at the current time segment.
     */
    private class ArcPainter {

        /**
         * One path, reset before each arc, shared by all arcs drawn in a frame.
         */
        private final Path arcPath = new Path();
        private float dotRadius;
        private Canvas targetCanvas;

        /**
         * Draws the active periods, possibly split into different segments. If current time segment
         * is inside a period, then the arc will be split into two, and the dots at the split point
         * are not drawn.
         */
        public void drawActivePeriods(Canvas canvas, int currentSegment, List<Dimensions> intervals) {

            targetCanvas = canvas;
            // Arc end dots have the passive line's radius, not the active dot diameter.
            dotRadius = passiveLineWidth / 2;

            for (Dimensions interval : intervals) {
                // The end segment is not clamped here; drawArcSegment wraps indices with % 96.
                drawPeriodRange(currentSegment, interval.width/15, (interval.width + interval.height)/15);
            }

            if (isAtHomeModeActive()) {
                // A stretch interval that starts after now grows forward from its start: (480,
                // 120) at 0.5 gives 60 minutes, segments 32 to 36.
                if (atHomeModeInterval.width/15 > currentSegment) {
                    int heightOffset = (int) (((float) atHomeModeInterval.height) * atHomeModeStretch);
                    int startSegment = atHomeModeInterval.width/15;
                    int endSegment = (atHomeModeInterval.width + heightOffset)/15;
                    // A range shorter than one segment is skipped.
                    if (startSegment < endSegment) {
                        drawPeriodRange(currentSegment, startSegment, endSegment);
                    }
                } else {
                    // Otherwise it shrinks back from its end: the same interval at 0.5 runs from
                    // 40 back to 36.
                    int startSegment = (atHomeModeInterval.width + atHomeModeInterval.height)/15;
                    int endSegment = startSegment - Math.round(((float) atHomeModeInterval.height) * atHomeModeStretch)/15;
                    if (endSegment < startSegment) {
                        drawPeriodRange(currentSegment, endSegment, startSegment);
                    }
                }
            }
        }

        /**
         * Takes in a start and an end segment which possibly straddles the current time segment. If
         * the current segment is inside the given range, then two arcs will be drawn; one before the
         * current time segment and one after. The part before the current segment uses the
         * previous-period paints.
         */
        private void drawPeriodRange(int currentSegment, int startSegment, int endSegment) {
            // With now at 40 and a range 32..48, 32..40 gets the past paint and a start dot, and
            // 40..48 the active paint and an end dot, so no dot sits at the split.
            if ((startSegment < currentSegment) && (currentSegment < endSegment)) {
                drawArcSegment(startSegment, currentSegment, false, true, false);
                drawArcSegment(currentSegment, endSegment, true, false, true);
            } else if (endSegment <= currentSegment) {
                drawArcSegment(startSegment, endSegment, false, true, true);
            } else { /* (currentSegment <= startSegment) */
                // The whole range is now or later: active paint with both dots.
                drawArcSegment(startSegment, endSegment, true, true, true);
            }
        }

        /** Draws the passive grey ring, leaving a gap at midnight. */
        public void drawBaseRing(Canvas canvas, int currentTimeSegment) {
            Paint paint = passiveArcPaint;
            arcPath.reset();
            // One segment is 3.75 degrees; starting half a segment after the top (-90 + 1.875) and
            // sweeping 356.25 leaves a one-segment gap centred on midnight.
            arcPath.addArc(ringBounds, -88.125f, 356.25f);
            canvas.drawPath(arcPath, paint);
        }

        /**
         * Draws the arc between startSegment and endSegment, with optional dots at its ends.
         * The arc and dot paints get the same alpha value.
         */
        private void drawArcSegment(int startSegment, int endSegment, boolean activeArea,
                                    boolean drawStartDot, boolean drawEndDot) {
            try { // Errors while drawing are logged.
                // Paints are shared with other arcs, so alpha is set again on every call.
                Paint arcPaint = activeArea ? activeArcPaint : previousActiveArcPaint;
                arcPaint.setAlpha(activePeriodsAlpha);
                // Canvas angles start at three o'clock, so subtracting 90 puts segment 0 at the
                // top; segment 32 starts at 30 degrees.
                float startAngle = ((float)(startSegment % 96 * 360.0 / 96.0)) - 90;
                // Range 32..40 sweeps 8 * 3.75 = 30 degrees.
                float sweepAngle = (float)(((endSegment - startSegment) % 96) * 360.0 / 96.0);
                arcPath.reset();

                arcPath.addArc(ringBounds, startAngle, sweepAngle);
                targetCanvas.drawPath(arcPath, arcPaint);  // draw the arc.

                Paint paint = activeArea ? activeDotPaint : previousActiveDotPaint;
                paint.setAlpha(activePeriodsAlpha);
                if (drawStartDot) {
                    // Same dot positions as the segment dots, so arc ends line up with them.
                    float startDotX = centerX + segmentX[startSegment % 96];
                    float startDotY = centerY - segmentY[startSegment % 96];
                    targetCanvas.drawCircle(startDotX, startDotY, dotRadius, paint); // start dot.
                }
                if (drawEndDot) {
                    float endDotX = centerX + segmentX[endSegment % 96];
                    float endDotY = centerY - segmentY[endSegment % 96];
                    targetCanvas.drawCircle(endDotX, endDotY, dotRadius, paint); // end dot.
                }
            } catch (Exception e) {
                Log.e("ScheduleCircleView", "hmm", e);
            }
        }
    }

    private class TimeLabelPainter {

		private StringBuilder labelBuilder = new StringBuilder();
		private Path labelPath = new Path();

		/** Draws time labels at intervalStarts and intervalEnds. */
		public void drawTimeLabels(Canvas canvas, List<Integer> boundaries) {

			timePaint.setAlpha(activePeriodsAlpha);
			for (int boundary : boundaries) {
                // Midnight shows as 24:00, and values past a day wrap: 1500 becomes 01:00.
                if (boundary == 0) boundary = 1440;
                if (boundary > 1440) boundary %= 1440;
				int hours = boundary / 60;
				int mins = boundary - (hours * 60);
                if (hours < 10) labelBuilder.append("0");
                labelBuilder.append(hours);
                labelBuilder.append(":");
                if (mins < 10) labelBuilder.append("0");
                labelBuilder.append(mins);
				final String label = labelBuilder.toString();
				// The path spans 40 degrees centred on the boundary's angle, and centred text then
				// sits on it: 360 minutes gives -20..20, at three o'clock.
				labelPath.addArc(textBounds, (float) ((360.0 * ((double)boundary) / 1440.0) - 20 - 90), 40);
				canvas.drawTextOnPath(label, labelPath, 0, 0, timePaint);
				// Builder and path are reused across labels, so both are cleared after each draw.
				labelBuilder.setLength(0);
				labelPath.reset();
			}
		}

	}

}
