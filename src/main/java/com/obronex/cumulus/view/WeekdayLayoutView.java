/*
 * Lays out seven weekday schedule views in a three-column grid sized from the screen width, and
 * exposes a viewSize animation property that resizes a child through its parent. addWeekdays
 * computes the static itemSize and itemPadding, then positions each day by its index; days missing
 * from the map get an empty schedule list.
 */
package com.obronex.cumulus.view;

import android.content.Context;
import android.content.res.Resources;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Property;
import android.view.View;
import android.widget.FrameLayout;

import com.obronex.cumulus.model.ModeSchedule;
import com.obronex.dna.icon.R;

import java.util.Collections;
import java.util.List;
import java.util.Map;

public class WeekdayLayoutView extends FrameLayout {
    /**
     * Animator property: set gives the child square layout params of the given size through its
     * parent, and get reads the current width. The parent must be a WeekdayLayoutView or the cast
     * throws.
     */
    public static final Property<View, Integer> viewSizeProperty = new Property<View, Integer>(Integer.class, "viewSize") {
        @Override
        public void set(View o, Integer value) {
            setSize(o, value);

        }

        public void setSize(View o, Integer value) {
            ((WeekdayLayoutView) o.getParent()).setViewSize(o, value);
        }

        @Override
        public Integer get(View o) {
            return getSize(o);
        }

        public Integer getSize(View o) {
            return o.getLayoutParams().width;
        }

    };

    /**
     * Static, so the values from the most recent addWeekdays call are shared by every instance.
     */
    public static int itemSize = 300;
    public static int itemPadding = 50;

    public WeekdayLayoutView(Context context) {
        super(context);
    }

    public void addWeekdays(Map<Integer, List<ModeSchedule>> weekdays) {
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        int width = metrics.widthPixels;
        Resources res = getContext().getResources();
        float borderWidth = res.getDimension(R.dimen.mainscreen_circle_passive_line_width);
        float radius = res.getDimension(R.dimen.edit_schedule_handle_radius);
        // Example: a 1080 px wide screen gives itemSize 324 and padding (1080 - 972) / 6 = 18 with
        // integer division.
        itemSize = (int) (width * 0.3);
        itemPadding = (int) (float) ((width - (3 * itemSize)) / 6);
        Log.d("EditScheduleLayoutView", "addWeekdays: size=" + itemSize + ", padding=" + itemPadding + ", widthPixels=" + width);
        for (int i = 0; i < 7; i++) {
            List<ModeSchedule> schedules = weekdays.get(i);
            if (schedules == null) {
                schedules = Collections.emptyList();
            }
            View v = createWeekdayView(i, schedules);
            addView(v, itemSize, itemSize);
        }
    }

    public void setViewSize(View view, int size) {
        LayoutParams lp = generateDefaultLayoutParams();
        lp.width = size;
        lp.height = size;
        updateViewLayout(view, lp);
    }


    private View createWeekdayView(int dayIndex, List<ModeSchedule> daySchedules) {
        EditScheduleView v = new EditScheduleView(getContext(), dayIndex, daySchedules);
        v.setX(getColumnX(dayIndex));
        v.setY(getRowY(dayIndex));
        return v;
    }

    public float getRowY(int dayIndex) {
        // Row is dayIndex / 3; with the numbers above, day 4 is in row 1 at 324 + 18 = 342 px.
        return (dayIndex / 3) * (itemSize + itemPadding);
    }

    public float getColumnX(int dayIndex) {
        // Columns start two paddings in; day 4 is column 1, so x = 36 + 342 = 378.
        return 2 * itemPadding + (dayIndex % 3) * (itemSize + itemPadding);
    }
}
