/*
 * Draws one day of a mode schedule as a 24-hour clock ring and lets the user edit its intervals by
 * touch. Intervals are held in modeSchedules as minutes 0..1440 and laid out clockwise from the
 * top through precomputed sin/cos tables indexed by ring point. During each draw, drawTicks
 * computes the radius first, and ArcRenderer, the hit tests and the labels all read that radius.
 * ScheduleTouchListener grabs the nearest handle on down, rewrites the held interval at
 * activeIndex on each move, deletes it when it is pulled away from the ring, and merges overlaps
 * on up. A tap on the ring adds or splits an interval while fewer than maxIntervals exist.
 * savedSchedules holds the saved state for isModified, revertSchedules and the shrink/grow
 * animation, and IntervalLabels mirrors the sorted intervals into text views found three parents
 * up.
 */
package com.obronex.cumulus.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.TextView;

import com.obronex.cumulus.app.CumulusApplication;
import com.obronex.cumulus.model.ModeSchedule;
import com.obronex.cumulus.model.RawMode;
import com.obronex.dna.icon.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

/**
 * Allows user to edit a day of a mode schedule.
 */
public class EditScheduleView extends View {

    // tick points per hour on the circle
    private static final int segmentsPerHalfDay = CumulusApplication.isSupported() ? 2 : 4;
    /**
     * Ring points per day: 48 when segmentsPerHalfDay is 2 and 96 when it is 4. The regular trig
     * table indices run 0..pointCount-1.
     */
    private static final int pointCount = segmentsPerHalfDay * 24;
    /**
     * Two extra table slots follow the regular points. endIndex (pointCount) sits just
     * counter-clockwise of the top and midnightIndex (pointCount + 1) just clockwise, so a 00:00
     * start and a 24:00 end get separate handle positions.
     */
    private static final int midnightIndex = pointCount + 1;
    private static final int endIndex = pointCount;
    /**
     * Minutes covered by one ring point: 1440 / 48 = 30, or 1440 / 96 = 15.
     */
    private static final int minutesPerPoint = 24 * 60 / pointCount;
    /**
     * Snap step for dragged and displayed times: 60 / 2 = 30 or 60 / 4 = 15, so it always equals
     * minutesPerPoint.
     */
    private static final int snapMinutes = 60 / segmentsPerHalfDay;
    /**
     * Upper bound on the interval count; touchAddInterval does nothing once modeSchedules reaches
     * it.
     */
    private static final int maxIntervals = CumulusApplication.isUnsupported()? 2 : 5;
    private static int minutesPerTick = 24 * 60 / pointCount;

    //precomputed
    private static float[] sinTable = new float[pointCount + 2];
    /**
     * Both tables hold pointCount + 2 entries, leaving room for endIndex and midnightIndex.
     */
    private static float[] cosTable = new float[pointCount + 2];

    /**
     * Working list edited by touch; each entry's start and end are minutes of the day in 0..1440.
     */
    private List<ModeSchedule> modeSchedules;
    /**
     * Last saved state. isModified compares against it, and the schedule animation shrinks it
     * away.
     */
    private List<ModeSchedule> savedSchedules;

    static {
        // This block runs after the array fields above are assigned, because static initializers
        // execute in source order. Placed above them, it would write into arrays not yet created.
        initTrigTables();
    }

    // length of the midnight marker line
    private float midnightLineLength;

    /**
     * Shared by every arc, so drawArc resets its color and stroke width before drawing each path.
     */
    private Paint activeLinePaint;
    private Paint passiveLinePaint;
    private Paint handlePaint;

    // width of line segments
    private float activeLineWidth;
    private float passiveLineWidth;

    /**
     * Radius of the filled dots drawn at interval ends.
     */
    private float handleRadius;

    // when we hit-test and touch is past this distance from ticks, consider it a miss.
    private int touchDistance;

    /**
     * Square around the ring. drawTicks rebuilds it on each draw, and drawArc passes it to
     * Path.addArc.
     */
    private RectF arcBounds;

    // radius to draw the points
    private int radius;

    // rendered text size of the hour anchors
    private float hourTextSize;

    // offset of hour text from the arc
    private float hourTextOffset;

    // text size of the time marker
    private float dragTimeTextSize;

    // offset of the touch from the grabbed handle
    private Point dragOffset;

    // set while a handle is dragged away from the circle
    private MotionEvent dragEvent;

    // when dragging the item pull away this far, delete the interval
    private int deleteDistance;

    // true while the time marker fade animation runs
    private boolean dragAnimating;

    /**
     * Interval whose handle is held. hitTestHandles sets it, each move replaces it with a new
     * object, and release clears it.
     */
    private ModeSchedule activeInterval;
    /**
     * Which end of activeInterval is held. It decides how a move rewrites the interval and whether
     * the marker formats its time as an end time.
     */
    private boolean activeIsStart;
    /**
     * Position of activeInterval in modeSchedules. It is valid only within one gesture, because
     * mergeOverlapping on release builds a new list.
     */
    private int activeIndex;
    /**
     * Minute shown by the centre time marker. It comes from the touch angle and is then clamped or
     * snapped during moves.
     */
    private int dragMinute;

    private Paint circlePaint;
    private Paint weekDayPaint;
    private Paint dragTimePaint;
    /**
     * Copy of weekDayPaint in the active red, used while copyFrom is set.
     */
    private Paint copyWeekDayPaint;

    // middle of this drawing
    private int centerX, centerY;

    // if we're in small mode (smaller, lower fidelity rendering that is less accurate)
    private boolean smallMode = true;

    // 0 <= x < 0.5: saved schedules shrink away
    // 0.5 <= x: mode schedules grow in
    private float scheduleAnimationFactor = 0f;

    /**
     * Centred text paint for the 24/6/12/18 labels; dragTimePaint is created as a copy of it.
     */
    private Paint hourTextPaint;

    private TimeTextPainter timeText = new TimeTextPainter();

    /**
     * Day index 0..6, with Monday first as getWeekDayString maps it; any other value shows "na".
     */
    private int weekDay;
    private boolean copyFrom;
    // show the select/deselect copy destination state
    private boolean copyDestUnselected;

    // the schedules are being animated
    private boolean modeSchedulesShown;

    // used to move the time marker
    // how see-through it is - only used during drag or interval render
    // 1 - fully visible, 0 - invisible
    private float timeMarkerAlpha = 1f;

    /**
     * Created in initResources, but its views are looked up only later, once the view has parents.
     */
    private IntervalLabels labels;

    /**
     * savedSchedules keeps the caller's list itself, while modeSchedules gets new ModeSchedule
     * objects. Touch edits therefore change only the copy, and revertSchedules and isModified read
     * the untouched saved list.
     */
    public EditScheduleView(Context context, int weekDay, List<ModeSchedule> schedules) {
        super(context);
        initResources(getContext());
        this.weekDay = weekDay;
        this.savedSchedules = schedules;
        this.modeSchedules = copySchedules(schedules);
    }

    /**
     * Values 0..1 drive ArcRenderer.drawAnimating, and only while modeSchedulesShown is set.
     */
    public void setScheduleAnimationFactor(float scheduleAnimationFactor) {
        this.scheduleAnimationFactor = scheduleAnimationFactor;
        invalidate();
    }

    /**
     * Target of the ObjectAnimator in ScheduleTouchListener, which finds it through the property
     * name "timeMarkerAlpha"; renaming this setter stops the fade.
     */
    public void setTimeMarkerAlpha(float a) {
        timeMarkerAlpha = a;
        invalidate();
    }

    /**
     * Discards edits by copying the saved state again, so the saved list stays unaffected by later
     * edits.
     */
    public void revertSchedules() {
        modeSchedules = copySchedules(savedSchedules);
        invalidate();
    }

    public boolean isCopyDestUnselected() {
        return copyDestUnselected;
    }

    /**
     * While set, onDraw renders into an offscreen bitmap and shows it in grey.
     */
    public void setCopyDestUnselectedState(boolean copyDestUnselectedState) {
        this.copyDestUnselected = copyDestUnselectedState;
        invalidate();
    }

    /**
     * Replaces the working list and switches ArcRenderer to the shrink/grow animation, with
     * savedSchedules as the shrinking set. No invalidate happens here; the next
     * setScheduleAnimationFactor call redraws.
     */
    public void setModeSchedulesForAnimation(List<ModeSchedule> modeSchedules) {
        this.modeSchedulesShown = true;
        this.modeSchedules = copySchedules(modeSchedules);
    }

    /**
     * Also used as the fade animator's end callback. Clearing dragAnimating stops onDraw from
     * drawing the marker unless a handle is still held on the ring.
     */
    public void resetTimeMarker() {
        timeMarkerAlpha = 1f;
        dragAnimating = false;
        invalidate();
    }

    /**
     * Returns ArcRenderer to drawing modeSchedules with their handles.
     */
    public void endScheduleAnimation() {
        this.modeSchedulesShown = false;
        scheduleAnimationFactor = 0f;
        invalidate();
    }

    public boolean isCopyFrom() {
        return copyFrom;
    }

    public void setCopyFromState(boolean copyFromState) {
        this.copyFrom = copyFromState;
    }

    public int getWeekDay() {
        return weekDay;
    }

    /**
     * Builds each entry anew from its mode, start and end, so the two lists share no ModeSchedule
     * objects.
     */
    private List<ModeSchedule> copySchedules(List<ModeSchedule> schedules) {
        List<ModeSchedule> copy = new ArrayList<ModeSchedule>();
        for (ModeSchedule sch : schedules) {
            copy.add(new ModeSchedule(sch.getMode(), sch.getStart(), sch.getEnd()));
        }
        return copy;
    }

    /**
     * Reads sizes and colors once; touchDistance and deleteDistance are truncated to whole pixels.
     */
    private void initResources(Context context) {
        Resources res = context.getResources();

        touchDistance      = (int) res.getDimension(R.dimen.edit_schedule_handle_max_touch_distance);
        passiveLineWidth   = res.getDimension(R.dimen.mainscreen_circle_passive_line_width);
        midnightLineLength = res.getDimension(R.dimen.mainscreen_circle_midnightline_length);
        activeLineWidth    = res.getDimension(R.dimen.mainscreen_circle_active_line_width);
        hourTextOffset     = res.getDimension(R.dimen.edit_schedule_hour_text_offset);
        handleRadius       = res.getDimension(R.dimen.edit_schedule_handle_radius);
        hourTextSize       = res.getDimension(R.dimen.edit_schedule_hour_text_size);
        dragTimeTextSize   = res.getDimension(R.dimen.edit_schedule_drag_time_text_size);
        deleteDistance     = (int) res.getDimension(R.dimen.edit_schedule_distance_from_cicle_for_delete);

        circlePaint = new Paint();
        circlePaint.setColor(res.getColor(R.color.text_black));
        circlePaint.setAntiAlias(true);
        circlePaint.setStyle(Paint.Style.FILL);

        weekDayPaint = new Paint();
        weekDayPaint.setTextSize(res.getDimension(R.dimen.edit_schedule_weekday_text_size));
        weekDayPaint.setColor(getResources().getColor(R.color.text_black));
        weekDayPaint.setTextAlign(Paint.Align.CENTER);
        weekDayPaint.setAntiAlias(true);
        // The copy constructor keeps size, alignment and antialiasing; only the color changes.
        copyWeekDayPaint = new Paint(weekDayPaint);
        copyWeekDayPaint.setColor(getResources().getColor(R.color.active_red));

        passiveLinePaint = new Paint();
        passiveLinePaint.setAntiAlias(true);
        passiveLinePaint.setStyle(Paint.Style.FILL_AND_STROKE);
        passiveLinePaint.setColor(res.getColor(R.color.passive_grey));
        passiveLinePaint.setStrokeWidth(passiveLineWidth);
        passiveLinePaint.setStrokeCap(Paint.Cap.ROUND);

        hourTextPaint = new Paint();
        hourTextPaint.setAntiAlias(true);
        hourTextPaint.setColor(res.getColor(R.color.text_black));
        hourTextPaint.setTextSize(hourTextSize);
        hourTextPaint.setTextAlign(Paint.Align.CENTER);

        // Inherits the centre alignment and color of hourTextPaint; drawTime rewrites its alpha on
        // every call.
        dragTimePaint = new Paint(hourTextPaint);
        dragTimePaint.setTextSize(dragTimeTextSize);

        activeLinePaint = new Paint();
        activeLinePaint.setColor(res.getColor(R.color.active_red));
        activeLinePaint.setStyle(Paint.Style.STROKE);
        activeLinePaint.setStrokeWidth(activeLineWidth);
        activeLinePaint.setAntiAlias(true);
        activeLinePaint.setStrokeCap(Paint.Cap.ROUND);

        // Same red, width and round cap as the arc, but filled so the handles are solid dots.
        handlePaint = new Paint(activeLinePaint);
        handlePaint.setStyle(Paint.Style.FILL_AND_STROKE);

        labels = new IntervalLabels();
    }

    /**
     * Draw order matters. drawTicks sets the radius and arcBounds that arcs, handles and hit tests
     * read, and the greyscale copy comes last so it picks up everything drawn into the bitmap.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        Bitmap bm = null;
        Canvas bmCanvas = null;

        if (copyDestUnselected) {
            // Offscreen ARGB bitmap the size of the canvas. Everything is drawn here first, then
            // copied once through the grey filter.
            bm = Bitmap.createBitmap(canvas.getWidth(), canvas.getHeight(), Bitmap.Config.ARGB_8888);
            bmCanvas = new Canvas(bm);
        }

        if (!copyDestUnselected) {
            // bypass!
            bm = null;
            // Outside the greyscale state, all drawing goes straight to the screen canvas.
            bmCanvas = canvas;
        }

        DisplayMetrics dm = getResources().getDisplayMetrics();
        // Small mode applies when the view is scaled down or narrower than half the screen width,
        // e.g. 500 px wide on a 1080 px screen. It skips the labels and midnight marker and thins
        // the ticks and arcs.
        smallMode = getScaleX() < 1.0f || getWidth() < dm.widthPixels / 2;

        drawTicks(bmCanvas);

        drawWeekDay(bmCanvas);

        if (!smallMode) {
            drawMidnightMarker(bmCanvas);
            drawHourLabels(bmCanvas);
        }
        // The marker shows while a handle is held on the ring (not pulled away), or while its
        // fade-out runs after release.
        if ((dragEvent == null && activeInterval != null)
                || dragAnimating) {
            // For a held end handle, 00:00 is shown as 24:00.
            timeText.drawTime(bmCanvas, dragMinute, !activeIsStart);
        }

        // Labels are refreshed on every draw, so they follow each drag step. All day views share
        // the labels, so only the full-size day being edited writes them.
        if (!smallMode) {
            labels.updateLabels();
        }
        // Drawn after the ticks so arcs and handles lie on top of them.
        arcs.draw(bmCanvas);

        if (copyDestUnselected) {
            drawGreyscale(canvas, bm);
        }
    }

    /**
     * Each of R, G and B becomes 0.213 R + 0.715 G + 0.072 B plus half the alpha, and alpha is
     * kept. An opaque black pixel therefore turns into about 128 grey, white saturates at 255, and
     * transparent pixels stay transparent.
     */
    private void drawGreyscale(Canvas canvas, Bitmap bm) {
        //before writing to on-screen canvas, paint in greyscale
        Paint grayPaint = new Paint();
        grayPaint.setAntiAlias(true);
        ColorMatrix cm = new ColorMatrix();

        float redFactor = 0.213f;
        float greenFactor = 0.715f;
        float blueFactor = 0.072f;
        float lightness = 0.5f;

        // More routing r, g, b to gray
        cm.set(new float[]{
                redFactor, greenFactor, blueFactor, lightness, 0,
                redFactor, greenFactor, blueFactor, lightness, 0,
                redFactor, greenFactor, blueFactor, lightness, 0,
                0, 0, 0, 1, 0
        });

        ColorMatrixColorFilter f = new ColorMatrixColorFilter(cm);
        grayPaint.setColorFilter(f);
        canvas.drawBitmap(bm, 0, 0, grayPaint);
    }

    /**
     * Enables/disables editing functionality by enabling/disabling touch events.
     */
    public void setEditState(boolean isEditState) {
        OnTouchListener l = new ScheduleTouchListener();
        // Passing false removes the listener, so touches get only the view's default handling and
        // nothing is edited.
        setOnTouchListener(isEditState ? l : null);
    }

    /**
     * Adds an interval to the scheduler if possible
     */
    private void touchAddInterval(int tick) {
        // Only the tick the tap was matched to reaches here. When several intervals contain its
        // minute, the first one in list order is used.
        ModeSchedule interval = findIntervalAt(tick);

        // don't add more than the max
        if (modeSchedules.size() < maxIntervals) {
            // A split turns one interval into two, so it also needs room below maxIntervals.
            if (interval != null) {
                splitInterval(interval, tick);
            }
            else {
                addNewInterval(tick);
            }
        }
    }

    /**
     * A tap on an empty tick adds a one-hour interval starting there, cut off at 24:00. With
     * 30-minute points, tick 47 gives 1410..1470, which becomes 1410..1440. Merging then fuses it
     * with any interval it overlaps or touches.
     */
    private void addNewInterval(int tick) {
        int start = tick * minutesPerPoint;
        int end = start + 60;

        // for intervals close to midnight
        if (end > 24 * 60) {
            end = 24 * 60;
        }

        // new intervals always use the at home mode
        ModeSchedule newInterval = new ModeSchedule(RawMode.AtHome, start, end);
        modeSchedules.add(newInterval);
        modeSchedules = mergeOverlapping(modeSchedules);
    }

    /**
     * With 30-minute points, interval 480..720 tapped at tick 20 splits at 600 into 480..600 and
     * 630..720. A tap exactly on the start gives a zero-length first part, which mergeOverlapping
     * drops.
     */
    private void splitInterval(ModeSchedule sch, int tick) {
        // split the touched interval in two, leaving a gap of one snap step
        int split = tick * minutesPerPoint;
        int start1 = sch.getStart();
        int end1 = sch.getEnd();

        // the second part may wrap around midnight
        ModeSchedule first = new ModeSchedule(RawMode.AtHome, start1, split);
        // The modulo keeps a split at the last step of the day from starting the second part at
        // 1440.
        ModeSchedule second = new ModeSchedule(RawMode.AtHome, (split + snapMinutes)
                % (24 * 60), end1);
        modeSchedules.add(first);
        modeSchedules.add(second);
        modeSchedules.remove(sch);

        modeSchedules = mergeOverlapping(modeSchedules);
        invalidate();
    }

    /**
     * Returns the first interval in list order that contains the tick's minute, or null.
     */
    private ModeSchedule findIntervalAt(int tick) {
        int minute = tick * minutesPerPoint;

        for (ModeSchedule sch : modeSchedules) {
            if (containsMinute(sch, minute)) {
                return sch;
            }
        }
        return null;
    }

    /**
     * The start counts as inside, the end does not: a tap on an interval's end extends it rather
     * than splitting it into an end before its start. A wrapping interval, where start is later
     * than end, covers start up to 24:00 and 00:00 up to end.
     */
    private boolean containsMinute(ModeSchedule sch, int minute) {
        int start = sch.getStart();
        int end = sch.getEnd();

        // Example: 22:00 - 05:00 is start 1320, end 300. Minute 1380 matches the first wrap branch
        // and 120 the second, while 600 matches neither.
        if ((start < end && minute >= start && minute < end)
                // wraps around midnight, like 22:00 - 05:00
                || (start > end
                && ((minute >= start && minute <= 24 * 60)
                || (minute < end)))){
            return true;
        }
        return false;
    }

    /**
     * Merge overlapping schedule regardless of mode.
     *
     * @param schedules schedules to merge
     * @return list of merged schedules
     */
    public static List<ModeSchedule> mergeOverlapping(List<ModeSchedule> schedules) {
        // With start <= end, entries already in merged never overlap each other. Absorbing one
        // overlapping entry widens sch only across a range with no gap, so no earlier entry that
        // was skipped can overlap the widened interval.
        List<ModeSchedule> merged = new ArrayList<ModeSchedule>();

        for (ModeSchedule sch : schedules) {
            Iterator<ModeSchedule> iter = merged.iterator();

            while (iter.hasNext()) {
                ModeSchedule sch2 = iter.next();

                // Touching counts as overlapping: 60..120 and 120..180 become 60..180.
                if (overlaps(sch2, sch)) {
                    iter.remove();
                    sch = mergeIntervals(sch, sch2);
                }
            }

            // This check runs after absorbing neighbours. A zero-length interval lying inside
            // another merges into it, while one standing alone is dropped.
            if (hasDuration(sch)) {
                merged.add(sch);
            }
        }

        return merged;
    }

    private static boolean hasDuration(ModeSchedule sch) {
        return sch.getStart() != sch.getEnd();
    }

    /**
     * Takes the smaller start and the larger end, e.g. 60..120 with 90..200 gives 60..200. The
     * result has mode AtHome, while entries that mergeOverlapping leaves unmerged keep their mode.
     */
    public static ModeSchedule mergeIntervals(ModeSchedule a, ModeSchedule b) {
        int aa = a.getStart(), ab = a.getEnd();
        int ba = b.getStart(), bb = b.getEnd();

        int newStart = ba < aa ? ba : aa;
        int newEnd = ab < bb ? bb : ab;

        // merged intervals always use the at home mode
        return new ModeSchedule(RawMode.AtHome, newStart, newEnd);
    }

    /**
     * Orders the two by start and checks whether the later start lies at or before the earlier
     * interval's end. Minutes are compared as plain numbers, with no handling of midnight wrap.
     */
    public static boolean overlaps(ModeSchedule a, ModeSchedule b) {
        if (a.getStart() <= b.getStart()) {
            if (b.getStart() <= a.getEnd()) {
                return true;
            }
        }
        else {
            if (a.getStart() <= b.getEnd()) {
                return true;
            }
        }

        return false;
    }

    /**
     * Maps a minute to a trig table index. 0 goes to midnightIndex and 1440 to endIndex, so a
     * 00:00..24:00 interval has two distinct handles; other minutes floor to their point, e.g. 615
     * / 30 = 20.
     */
    private int minuteToPoint(int normalizedMinute) {
        int point;

        if (normalizedMinute == 0) {
            point = midnightIndex;
        }
        else if (normalizedMinute == 24 * 60) {
            point = endIndex;
        }
        else {
            point = (normalizedMinute / minutesPerPoint) % pointCount;
        }

        return point;
    }

    /**
     * Tests all interval handles for a hit
     */
    private boolean hitTestHandles(MotionEvent ev) {
        ModeSchedule closest = null;
        boolean isStart = false;
        int closestDistance = Integer.MAX_VALUE;
        Point offset = null;
        boolean hit = false;
        // Reset on every test, so after a miss it is 0 while activeInterval stays unchanged.
        activeIndex = 0;

        // find the closest handle of all intervals
        int i = 0;
        for (ModeSchedule sch : modeSchedules) {
            int pointStart = minuteToPoint(sch.getStart());
            int pointEnd = minuteToPoint(sch.getEnd());

            float x = centerX + sinTable[pointStart] * radius;
            float y = centerY - cosTable[pointStart] * radius;
            int d = distance(x, y, ev.getX(), ev.getY());
            closestDistance = Math.min(closestDistance, d);
            // Ties go to the later handle: an end beats a start at the same spot, and a later
            // interval beats an earlier one.
            if (closestDistance == d) {
                activeIndex = i;
                // Offset of the finger from the handle centre, stored in dragOffset on a hit.
                offset = new Point((int) (ev.getX() - x), (int) (ev.getY() - y));
                closest = sch;
                isStart = true;
            }

            x = centerX + sinTable[pointEnd] * radius;
            y = centerY - cosTable[pointEnd] * radius;
            d = distance(x, y, ev.getX(), ev.getY());
            closestDistance = Math.min(closestDistance, d);
            if (closestDistance == d) {
                activeIndex = i;
                offset = new Point((int) (ev.getX() - x), (int) (ev.getY() - y));
                closest = sch;
                isStart = false;
            }

            i++;
        }

        // With no intervals, closestDistance stays at Integer.MAX_VALUE and nothing is grabbed.
        if (closestDistance < touchDistance) {
            activeInterval = closest;
            activeIsStart = isStart;
            dragMinute = angleToMinute(ev);
            dragOffset = offset;
            hit = true;
        }

        return hit;
    }

    /**
     * Rounds to the nearest multiple of snapMinutes, with halves going up: with 30, 44 gives 30
     * and 45 gives 60.
     */
    private int snapMinute(int minute) {
        return (int) (snapMinutes * Math.round(minute / (float) snapMinutes));
    }

    /**
     * Euclidean distance truncated to whole pixels.
     */
    private int distance(float x1, float y1, float x2, float y2) {
        return (int) Math.sqrt(Math.pow(x1 - x2, 2) + Math.pow(y1 - y2, 2));
    }

    private void drawMidnightMarker(Canvas canvas) {
        float startX = centerX;
        // The line straddles the top of the ring, half outside it and half inside.
        float startY = centerY - radius - midnightLineLength / 2.0f;
        float stopX = startX;
        float stopY = centerY - radius + midnightLineLength / 2.0f;

        canvas.drawLine(startX, startY, stopX, stopY, passiveLinePaint);
    }

    private void drawHourLabels(Canvas canvas) {
        // Labels sit beyond the outer half of the midnight marker plus hourTextOffset, so they
        // clear the marker.
        float offset = radius + midnightLineLength / 2.0f + hourTextOffset;

        int x = centerX;
        int y = centerY;

        // top
        String text = "24";
        Rect r = new Rect();
        hourTextPaint.getTextBounds(text, 0, text.length(), r);
        // Adding half the text height to the baseline centres the digits vertically on the label
        // point.
        canvas.drawText(text, centerX, y - offset + r.height() / 2, hourTextPaint);

        // right
        text = "6";
        r = new Rect();
        hourTextPaint.getTextBounds(text, 0, text.length(), r);
        // Hours run clockwise from the top (6 right, 12 bottom, 18 left), matching angleToMinute
        // and the trig tables.
        canvas.drawText(text, x + offset, centerY + r.height() / 2, hourTextPaint);

        // bottom
        text = "12";
        r = new Rect();
        hourTextPaint.getTextBounds(text, 0, text.length(), r);
        canvas.drawText(text, centerX, y + offset + r.height() / 2, hourTextPaint);

        // left
        text = "18";
        r = new Rect();
        hourTextPaint.getTextBounds(text, 0, text.length(), r);
        canvas.drawText(text, x - offset, centerY + r.height() / 2, hourTextPaint);
    }

    private void drawWeekDay(Canvas canvas) {
        String text = getWeekDayString();
        Rect r = new Rect();
        Paint usePaint = copyFrom ? copyWeekDayPaint : weekDayPaint;
        usePaint.getTextBounds(text, 0, text.length(), r);
        // Centred on the ring's middle, where the drag time marker is also drawn.
        canvas.drawText(text, centerX, centerY + r.height() / 2, usePaint);
    }

    private String getWeekDayString() {
        String text = "na";
        if (weekDay == 0) {
            text = getResources().getString(R.string.schedule_monday_abbreviated);
        }
        else if (weekDay == 1) {
            text = getResources().getString(R.string.schedule_tuesday_abbreviated);
        }
        else if (weekDay == 2) {
            text = getResources().getString(R.string.schedule_wednesday_abbreviated);
        }
        else if (weekDay == 3) {
            text = getResources().getString(R.string.schedule_thursday_abbreviated);
        }
        else if (weekDay == 4) {
            text = getResources().getString(R.string.schedule_friday_abbreviated);
        }
        else if (weekDay == 5) {
            text = getResources().getString(R.string.schedule_saturday_abbreviated);
        }
        else if (weekDay == 6) {
            text = getResources().getString(R.string.schedule_sunday_abbreviated);
        }
        return text;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The centre is fixed here, while drawTicks takes the radius from the canvas width on each
        // draw.
        centerX = w / 2;
        centerY = h / 2;
    }

    private RectF boundsForRadius(float radius) {
        return new RectF(centerX - radius, centerY - radius,
                centerX + radius, centerY + radius);
    }

    /**
     * Prepare trigonometry tables!
     */
    private static void initTrigTables() {
        // Angle step between points is 2π / pointCount. Index i sits i × minutesPerPoint minutes
        // clockwise from the top, since positions are computed as x = cx + sin·r and y = cy −
        // cos·r.
        double itemSize = (2.0 / pointCount) * Math.PI;

        for (int i = 0; i < pointCount; i++) {
            double r = i * itemSize;
            sinTable[i] = (float) Math.sin(r);
            cosTable[i] = (float) Math.cos(r);
        }

        // special case, slightly clock-wise of midnight
        sinTable[midnightIndex] = (float) Math.sin(0.1 * itemSize);
        cosTable[midnightIndex] = (float) Math.cos(0.1 * itemSize);
        // and this is for the counter clock-wise intersection
        sinTable[endIndex] = (float) Math.sin((pointCount - 0.1) * itemSize);
        cosTable[endIndex] = (float) Math.cos((pointCount - 0.1) * itemSize);
    }

    private void drawTicks(Canvas canvas) {
        int w = canvas.getWidth();

        // The ring diameter is 80% of the canvas width. Touch handling also reads this radius, so
        // a touch before the first draw sees 0.
        radius = (int) (0.8 * w / 2);
        arcBounds = boundsForRadius(radius);

        // Small mode draws every second tick with smaller dots.
        float size = smallMode ? passiveLineWidth / 3.0f : passiveLineWidth / 2.0f;
        int p = 1;

        if (smallMode) {
            p = 2;
        }

        for (int i = 0; i < pointCount; i += p) {
            float x = centerX + sinTable[i] * radius;
            float y = centerY - cosTable[i] * radius;
            canvas.drawCircle(x, y, size, circlePaint);
        }
    }

    /**
     * Mode schedule list
     *
     * @return mode schedule list
     */
    public List<ModeSchedule> getModeScheduleList() {
        // Returns the live working list, not a copy.
        return modeSchedules;
    }

    /**
     * Compares sorted copies of the saved and working lists with List.equals, which relies on
     * ModeSchedule.equals.
     */
    public boolean isModified() {
        return !sameSchedules(savedSchedules, modeSchedules);
    }

    /**
     * Stores the edited schedules as the saved state.
     */
    public void saveSchedules() {
        // Stores a copy, so later edits to modeSchedules leave the saved state as it is.
        savedSchedules = copySchedules(modeSchedules);
    }

    private boolean sameSchedules(List<ModeSchedule> schedulesA, List<ModeSchedule> schedulesB) {
        Comparator<ModeSchedule> comparator = new Comparator<ModeSchedule>() {

            @Override
            public int compare(ModeSchedule object1, ModeSchedule object2) {
                return new Integer(object1.getStart()).compareTo(object2.getStart());
            }
        };

        // Sorted copies, so the edited list keeps the order activeIndex refers to.
        schedulesA = new ArrayList<ModeSchedule>(schedulesA);
        schedulesB = new ArrayList<ModeSchedule>(schedulesB);
        Collections.sort(schedulesA, comparator);
        Collections.sort(schedulesB, comparator);

        return schedulesA.equals(schedulesB);
    }

    /**
     * The button is found three parents up, so this needs the view attached to its layout. The
     * listener runs action on finger-down and consumes the whole gesture.
     */
    public void setButtonAction(final Runnable action) {
        labels.ensureLabels();
        labels.button.setOnTouchListener(new OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    action.run();
                }
                return true;
            }

        });

    }

    public void toggleCopyDest() {
        this.copyDestUnselected = !copyDestUnselected;
        invalidate();
    }

    // minute of the day (0..1440) from the touch angle around the center
    private int angleToMinute(MotionEvent ev) {
        int x = (int) (ev.getX() - centerX);
        int y = (int) (ev.getY() - centerY);
        // Screen y grows downward, so it is negated to get a standard math angle.
        y = -y;

        float theta;

        if (x == 0) {
            if (y > 0) {
                theta = (float) (Math.PI / 2);
            }
            else {
                theta = (float) (3 * Math.PI / 2);
            }
        }
        else {
            // atan2 gives a counter-clockwise angle from the positive x axis.
            theta = (float) Math.atan2(y, x);
        }

        // π/2 − θ turns that into a clockwise angle from the top, which is how the ring lays out
        // the day.
        theta = (float) (-theta + Math.PI / 2);

        if (theta < 0) {
            theta += 2 * Math.PI;
        }

        // A touch straight right gives θ = 0, then π/2, so 1440 × (π/2) / 2π = 360 (06:00).
        // Straight down gives 3π/2, then −π, wrapped to π, so 720 (12:00).
        int minute = (int) (theta * (24 * 60) / (2 * Math.PI));

        return minute;
    }

    public Paint getWeekDayTextPaint() {
        return weekDayPaint;
    }

    /**
     * Grey marks an interval dragged off the ring; red marks any other.
     */
    private int getStateColor(boolean dragging) {
        int c;
        Resources r = getResources();
        if (dragging) {
            c = r.getColor(R.color.timestamp_grey);
        }
        else  {
            c = r.getColor(R.color.active_red);
        }
        return c;
    }

    /**
     * A single renderer reused across draws; it keeps the current canvas in a field for its
     * helpers.
     */
    private final ArcRenderer arcs = new ArcRenderer();

    private class ArcRenderer {
        private Canvas canvas;
        private final Path arcPath = new Path();

        public void draw(Canvas canvas) {

            this.canvas = canvas;
            if (modeSchedulesShown) {
                drawAnimating();
            }
            else {
                Point offset = null;
                // the outer ring
                for (ModeSchedule sch : modeSchedules) {
                    // Only the interval pulled away from the ring is moved and drawn grey.
                    boolean isActive = dragEvent != null && sch == activeInterval;

                    if (isActive) {
                        offset = computeDragOffset();
                        // The translation applies to this one interval only and is undone right
                        // after, so the others stay in place.
                        canvas.translate(offset.x, offset.y);
                    }

                    drawInterval(sch.getStart(), sch.getEnd(), true, isActive);

                    if (offset != null) {
                        canvas.translate(-offset.x, -offset.y);
                        offset = null;
                    }
                }
            }
        }

        /**
         * In the first half, savedSchedules collapse toward their midpoints; in the second,
         * modeSchedules grow out of theirs. For saved 480..720 (half-length 120) at factor 0.25,
         * the local factor is 0.5 and 540..660 is drawn; at 0.5 it is 600..600.
         */
        private void drawAnimating() {
            if (scheduleAnimationFactor < 0.5f) {
                //shrinking the saved schedules
                final float factor = scheduleAnimationFactor * 2.0f;

                for (ModeSchedule sch : savedSchedules) {
                    final int length = (sch.getEnd() - sch.getStart()) / 2;
                    final int newStart = (int) (sch.getStart() + length * factor);
                    final int newEnd = (int) (sch.getEnd() - length * factor);
                    drawInterval(newStart, newEnd, false, false);
                }
            }
            else {
                //growing the mode schedules
                float factor = (scheduleAnimationFactor - 0.5f) * 2.0f;

                for (ModeSchedule sch : modeSchedules) {
                    final int length = (sch.getEnd() - sch.getStart()) / 2;
                    final int newStart = (int) (sch.getStart() + length - length * factor);
                    final int newEnd = (int) (sch.getEnd() - length + length * factor);
                    drawInterval(newStart, newEnd, false, false);
                }
            }
        }

        /**
         * Places the held handle one radius above the finger: the offset is the touch minus the
         * handle position, minus radius in y.
         */
        private Point computeDragOffset() {
            Point offset = new Point();

            // An end at 1440 gives tick pointCount, which the modulo maps back to the top.
            int tick = (activeIsStart ? activeInterval.getStart() : activeInterval.getEnd()) / minutesPerPoint;
            float x = centerX + sinTable[tick % pointCount] * radius;
            float y = centerY - cosTable[tick % pointCount] * radius;

            offset.x = (int) (dragEvent.getX() - x);
            offset.y = (int) (dragEvent.getY() - y) - radius;
            return offset;
        }

        /**
         * The handles flag only decides snapping; drawArc draws handles whenever the view is not
         * in small mode.
         */
        private void drawInterval(int start, int stop, boolean handles, boolean isActive) {
            if (handles) {
                start = snapMinute(start);
                stop = snapMinute(stop);
            }

            drawArc(start, stop, !smallMode,  isActive);
        }

        private void drawArc(int startMinute, int endMinute, boolean handles, boolean isActive) {
            try {

                // Android arc angles start at 3 o'clock and run clockwise, so 90° is subtracted to
                // put minute 0 at the top. For example, 1320..1440 starts at 330 − 90 = 240° and
                // sweeps 30°.
                float start = (startMinute % (24 * 60)) * 360.0f / (24 * 60);
                start -= 90;
                int length = endMinute - startMinute;
                float sweep = (length % (24 * 60)) * 360.0f / (24 * 60);

                // the seemingly wrap-around intervals 00:00 - 00:00 is really a 24h interval.
                if (length == 24 * 60) {
                    // Without this, the modulo would turn a full day into a sweep of 0.
                    sweep = (float) (24 * 360.0 / 24.0);
                }

                arcPath.reset();
                arcPath.addArc(arcBounds, start, sweep);

                activeLinePaint.setColor(getStateColor(isActive));
                // Small mode draws arcs at three quarters of the full width.
                float f = smallMode ? activeLineWidth * 3.0f / 4.0f : activeLineWidth;
                activeLinePaint.setStrokeWidth(f);
                canvas.drawPath(arcPath, activeLinePaint);

                if (handles) {
                    handlePaint.setColor(getStateColor(isActive));
                    // Handles use the plain floor index rather than minuteToPoint, so 00:00 and
                    // 24:00 handles both draw at the top.
                    drawHandle((startMinute / minutesPerPoint) % pointCount);
                    drawHandle((endMinute / minutesPerPoint) % pointCount);
                }
            } catch (Exception e) {
                // A drawing exception is logged and skips the rest of that arc, not the rest of
                // the frame.
                Log.e("EditScheduleView", "hmm", e);
            }
        }

        private void drawHandle(int i) {
            float x = centerX + sinTable[i] * radius;
            float y = centerY - cosTable[i] * radius;
            canvas.drawCircle(x, y, handleRadius, handlePaint);
        }
    }

    /**
     * Installed by setEditState. On down it grabs a handle or handles a tap; on move it rewrites
     * or lifts the held interval; on up it deletes, merges and redraws.
     */
    private class ScheduleTouchListener implements OnTouchListener {

        /**
         * The running fade of the time marker, if any; each new touch cancels it.
         */
        private ObjectAnimator timeMarkerAnimator;

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            boolean consumed = false;
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                // Animator.cancel also delivers onAnimationEnd, so resetTimeMarker makes the
                // marker opaque again before a new grab.
                cancelAnimation();
                consumed = hitTestHandles(event);
                // A miss near the ring becomes a tap that adds or splits an interval, and the
                // event is then reported as not consumed.
                if (!consumed) {
                    int tick = nearestPoint(event);
                    if (tick != -1) {
                        touchAddInterval(tick);
                        invalidate();
                    }
                }
            }
            else if (event.getAction() == MotionEvent.ACTION_UP) {
                consumed = activeInterval != null;

                // restore to non-drag mode
                if (activeInterval != null) {
                    // Releasing while pulled away deletes the held interval at its list position.
                    if (isDraggingFar(event)) {
                        modeSchedules.remove(activeIndex);
                    }

                    // Released on the ring, the marker fades out now. If the handle was pulled
                    // away, the fade already started when it left the ring.
                    if (dragEvent == null) {
                        startTimeMarkerAnimation();
                    }
                }

                activeInterval = null;
                // Merging waits until release so activeIndex stays valid during the drag; it also
                // drops zero-length results.
                modeSchedules = mergeOverlapping(modeSchedules);
                invalidate();
                dragEvent = null;
            }
            else if (event.getAction() == MotionEvent.ACTION_MOVE) {
                consumed = activeInterval != null;

                if (activeInterval != null) {
                    if (isDraggingFar(event)) {
                        // The fade starts only on the first move that leaves the ring.
                        if (dragEvent == null) {
                            startTimeMarkerAnimation();
                        }
                        // Kept so ArcRenderer can draw the interval under the finger.
                        dragEvent = event;
                    }
                    else {
                        dragEvent = null;
                        dragMinute = angleToMinute(event);

                        ModeSchedule newInterval;

                        if (activeIsStart) {
                            int otherEnd = activeInterval.getEnd();

                            // The start passed the end. If the start was within the first half
                            // hour, the finger crossed midnight counter-clockwise and the start
                            // pins to 00:00: e.g. start 00:30, end 08:00, and a finger just left
                            // of the top reads about 1430 > 480, giving 0. Otherwise the interval
                            // collapses to zero length, which the merge on release removes.
                            if (dragMinute > otherEnd) {
                                if (activeInterval.getStart() <= 0.5 * 60) {
                                    dragMinute = 0;
                                }
                                else {
                                    dragMinute = otherEnd;
                                }
                            }
                            else {
                                dragMinute = snapMinute(dragMinute);
                            }

                            newInterval = new ModeSchedule(RawMode.AtHome, dragMinute, otherEnd);
                        }
                        else {
                            // Mirror case: an end within the last half hour dragged past the top
                            // reads a small minute and pins to 24:00; otherwise the end falls onto
                            // the start.
                            if (dragMinute < activeInterval.getStart()) {
                                if (activeInterval.getEnd() >= 24 * 60 - 0.5 * 60) {
                                    dragMinute = 24 * 60;
                                }
                                else {
                                    dragMinute = activeInterval.getStart();
                                }
                            }
                            else {
                                dragMinute = snapMinute(dragMinute);
                            }
                            newInterval = new ModeSchedule(RawMode.AtHome, activeInterval.getStart(), dragMinute);
                        }

                        // The list slot and activeInterval get the same new AtHome object, so the
                        // identity checks in ArcRenderer and IntervalLabels still find the held
                        // interval.
                        activeInterval = newInterval;
                        modeSchedules.set(activeIndex, newInterval);
                    }
                    invalidate();
                }
            }

            return consumed;
        }

        private void cancelAnimation() {
            if (timeMarkerAnimator != null) {
                timeMarkerAnimator.cancel();
                timeMarkerAnimator = null;
            }
        }

        private void startTimeMarkerAnimation() {
            // ObjectAnimator finds setTimeMarkerAlpha by the property name and fades the marker
            // from 1 to 0 over 1000 ms.
            timeMarkerAnimator = new ObjectAnimator();
            timeMarkerAnimator.setPropertyName("timeMarkerAlpha");
            timeMarkerAnimator.setTarget(EditScheduleView.this);
            timeMarkerAnimator.setFloatValues(1f, 0f); // opaque to transparent
            timeMarkerAnimator.setDuration(1000);

            timeMarkerAnimator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationStart(Animator animation) {
                    // dragAnimating keeps onDraw drawing the marker after activeInterval is
                    // cleared on release.
                    dragAnimating = true;
                    invalidate();
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    resetTimeMarker();
                }
            });

            timeMarkerAnimator.start();
        }

        private boolean isDraggingFar(MotionEvent ev) {
            // Far means more than deleteDistance off the ring, inside or outside, since
            // distanceFromRadius takes the absolute value.
            return distanceFromRadius(ev) > deleteDistance;
        }

        private int distanceFromRadius(MotionEvent ev) {
            int distance = distance(ev.getX(), ev.getY(), centerX, centerY);
            return Math.abs((radius - distance));
        }

        /**
         * Returns the ring point nearest the touch, or -1 when the touch is not within
         * touchDistance of the ring; ties go to the higher index.
         */
        private int nearestPoint(MotionEvent ev) {

            int tick = -1;

            if (distanceFromRadius(ev) < touchDistance) {
                int closestTouchDistance = Integer.MAX_VALUE;

                for (int i = 0; i < pointCount; i++) {

                    // Skips points whose minute is not a multiple of snapMinutes, so taps land on
                    // snap steps.
                    if ((i * minutesPerTick) % snapMinutes != 0) {
                        continue;
                    }

                    float x = centerX + sinTable[i % pointCount] * radius;
                    float y = centerY - cosTable[i % pointCount] * radius;

                    int d = distance(x, y, ev.getX(), ev.getY());
                    closestTouchDistance = Math.min(closestTouchDistance, d);

                    if (closestTouchDistance == d) {
                        tick = i;
                    }
                }
            }

            return tick;
        }

    }

    /**
     * Mirrors the working intervals into text views and holds the action button; both live in the
     * layout outside this view.
     */
    class IntervalLabels {

        TextView[] intervalLabels;
        View button;

        void ensureLabels() {
            // The lookup runs only while the array is still null.
            if (intervalLabels == null) {
                // three levels up holds the interval labels and the button
                ViewParent p = getParent().getParent().getParent();

                if (p instanceof ViewGroup) {
                    ViewGroup vg = (ViewGroup) p;
                    // Five slots, matching the largest value maxIntervals can take.
                    intervalLabels = new TextView[5];
                    intervalLabels[0] = (TextView) vg.findViewById(R.id.interval1Tv);
                    intervalLabels[1] = (TextView) vg.findViewById(R.id.interval2Tv);
                    intervalLabels[2] = (TextView) vg.findViewById(R.id.interval3Tv);
                    intervalLabels[3] = (TextView) vg.findViewById(R.id.interval4Tv);
                    intervalLabels[4] = (TextView) vg.findViewById(R.id.interval5Tv);

                    button = vg.findViewById(R.id.button);
                }
            }
        }

        void updateLabels() {
            ensureLabels();
            // A sorted copy, so the labels read in time order without reordering modeSchedules and
            // breaking activeIndex.
            ArrayList<ModeSchedule> l = new ArrayList<ModeSchedule>(modeSchedules);

            Collections.sort(l, new Comparator<ModeSchedule>() {

                @Override
                public int compare(ModeSchedule object1, ModeSchedule object2) {
                    return compareStart(object1, object2);
                }

                public int compareStart(ModeSchedule object1, ModeSchedule object2) {
                    // Subtraction cannot overflow for minutes in 0..1440.
                    return object1.getStart() - object2.getStart();
                }
            });

            // Intervals beyond the fifth get no label; unused labels are set to GONE so they take
            // no space.
            for (int i = 0; i < intervalLabels.length; i++) {
                if (i < l.size()) {
                    intervalLabels[i].setVisibility(View.VISIBLE);
                    ModeSchedule sch = l.get(i);
                    intervalLabels[i].setText(formatInterval(sch));
                    boolean active = dragEvent != null && sch == activeInterval;
                    intervalLabels[i].setTextColor(getStateColor(active));
                }
                else {
                    intervalLabels[i].setVisibility(View.GONE);
                }
            }

        }

        private String formatInterval(ModeSchedule sch) {
            String interval = timeText.formatTime(sch.getStart(), false) + " - ";
            // The end is formatted as an end time, so an end at 24:00 doesn't read 00:00.
            interval += timeText.formatTime(sch.getEnd(), true);
            return interval;
        }
    }

    /**
     * Formats minutes as HH:MM, both for the centre time marker and for the interval labels.
     */
    private class TimeTextPainter {

        /**
         * Reused across calls and cleared after each one, so every result starts empty.
         */
        private StringBuilder builder = new StringBuilder();

        public void drawTime(Canvas canvas, int minute, boolean fromEnd) {
            String interval = formatTime(minute, fromEnd);
            Rect r = new Rect();
            dragTimePaint.getTextBounds(interval, 0, interval.length(), r);
            // timeMarkerAlpha 0..1 scales to paint alpha 0..255.
            int alpha = (int) (255 * timeMarkerAlpha);
            dragTimePaint.setAlpha(alpha);
            canvas.drawText(interval, centerX, centerY + r.height() / 2, dragTimePaint);
        }

        /**
         * With 30-minute snaps, 545 becomes 540 and reads "09:00". 1425 becomes 1440, then 0, and
         * reads "24:00" when fromEnd is set and "00:00" otherwise.
         */
        private String formatTime(int minute, boolean fromEnd) {
            minute = snapMinute(minute);

            minute = minute % (24 * 60);

            if (fromEnd && minute == 0) {
                minute = 24 * 60;
            }

            int hours = minute / 60;
            int mins = minute - hours * 60;

            if (hours < 10) {
                builder.append("0");
            }
            builder.append(hours);
            builder.append(":");

            if (mins < 10) {
                builder.append("0");
            }
            builder.append(mins);

            String ret = builder.toString();
            builder.setLength(0);
            return ret;
        }
    }
}
