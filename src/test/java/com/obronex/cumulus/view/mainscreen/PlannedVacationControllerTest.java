/*
 * Tests the vacation planner overlay, reached by tapping the vacation mode button and then the
 * overlay's right button. Days are picked by scrolling the CalendarPickerView to a date and
 * clicking the matching cell, found by walking the view tree, as a finger would. One test plans a
 * vacation from two to five days ahead, reads it back from HomeState and cancels it. The other
 * taps yesterday, then a single day, and expects a toast and no stored vacation.
 */
package com.obronex.cumulus.view.mainscreen;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obronex.cumulus.app.DemoMain;
import com.obronex.cumulus.app.MainActivity;
import com.obronex.cumulus.model.HomeState;
import com.obronex.cumulus.status.Schedule;
import com.obronex.dna.icon.R;
import com.squareup.timessquare.CalendarCellView;
import com.squareup.timessquare.CalendarPickerView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.Calendar;
import java.util.Date;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class PlannedVacationControllerTest {

    private ActivityController<MainActivity> main;

    @Before
    public void openThePlanner() {
        // Every test begins on the calendar: the vacation button opens its overlay, and the right
        // button opens the planner.
        main = DemoMain.start();
        click(R.id.btn_mode_vacation);
        click(R.id.main_overlay_right_btn);
    }

    @After
    public void stopDemo() {
        DemoMain.stop(main);
    }

    private void click(int id) {
        main.get().findViewById(id).performClick();
        DemoMain.idle(5);
    }

    /**
     * The current date and time moved by the given number of days; a negative count goes back, and
     * Calendar rolls month and year over, so day(-1) on the 1st of a month is the last day of the
     * month before.
     */
    private static Calendar day(int fromToday) {
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DAY_OF_MONTH, fromToday);
        return day;
    }

    /** Taps the calendar's cell of the given day, as a finger would. */
    private void tapDay(Calendar day) {
        tapDay(day, true);
    }

    /**
     * inMonth false also accepts a cell shown for a neighbouring month's day, or no cell at all.
     */
    private void tapDay(Calendar day, boolean inMonth) {
        CalendarPickerView calendar = (CalendarPickerView) main.get().findViewById(R.id.overlay_calendar_view);
        // Scrolling first brings the day's month on screen, so that its cells exist to be found.
        calendar.scrollToDate(day.getTime());
        DemoMain.idle(1);
        CalendarCellView cell = findCell(calendar, day, inMonth);
        // A day outside the calendar's months has no cell to tap at all.
        assertTrue("no cell for " + day.getTime(), cell != null || !inMonth);
        if (cell != null) {
            cell.performClick();
        }
        DemoMain.idle(1);
    }

    /**
     * Depth-first search for the first CalendarCellView whose tag describes the wanted day, with
     * the tag's getDate and isCurrentMonth called by reflection. A cell matches on year and day of
     * year, and must belong to the shown month unless inMonth is false. Returns null if nothing
     * matches.
     */
    private static CalendarCellView findCell(View view, Calendar day, boolean inMonth) {
        // Cell views without a tag hold no day to compare.
        if (view instanceof CalendarCellView && view.getTag() != null) {
            Calendar cellDay = Calendar.getInstance();
            cellDay.setTime((Date) ReflectionHelpers.callInstanceMethod(view.getTag(), "getDate"));
            boolean cellInMonth = ReflectionHelpers.callInstanceMethod(view.getTag(), "isCurrentMonth");
            // Comparing year and day of year ignores the time of day that day() carries over from
            // now.
            if ((cellInMonth || !inMonth) && cellDay.get(Calendar.YEAR) == day.get(Calendar.YEAR)
                    && cellDay.get(Calendar.DAY_OF_YEAR) == day.get(Calendar.DAY_OF_YEAR)) {
                return (CalendarCellView) view;
            }
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                CalendarCellView found = findCell(((ViewGroup) view).getChildAt(i), day, inMonth);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Only day of year is compared, so the same date in another year would also pass.
     */
    private static void assertSameDay(Calendar expected, Date actual) {
        Calendar day = Calendar.getInstance();
        day.setTime(actual);
        assertEquals(expected.get(Calendar.DAY_OF_YEAR), day.get(Calendar.DAY_OF_YEAR));
    }

    @Test
    public void planAVacationThenCancelIt() {
        // The first tap sets the leaving day and the second the returning day, after which the
        // returning details must be shown.
        tapDay(day(2));
        tapDay(day(5));
        assertTrue(main.get().findViewById(R.id.calendar_returning_details).isShown());
        click(R.id.main_overlay_ok);

        // The planned vacation is read back through findTemperatureSensor, which the test later
        // expects to return null once the plan is cancelled.
        Schedule planned = HomeState.getInstance().findTemperatureSensor();
        assertNotNull(planned);
        assertSameDay(day(2), planned.getStartDate());
        assertSameDay(day(5), planned.getEndDate());
        assertFalse(main.get().findViewById(R.id.main_overlay_frame).isShown());

        click(R.id.btn_mode_vacation);
        // With a vacation planned, the vacation button asks to cancel the plan, and the left
        // button confirms.
        assertEquals(main.get().getString(R.string.vacation_deactivate_planned_confirmation_tagline),
                ((TextView) main.get().findViewById(R.id.main_overlay_summary)).getText().toString());
        click(R.id.main_overlay_left_btn);

        assertNull(HomeState.getInstance().findTemperatureSensor());
    }

    @Test
    public void aDayBeforeTodayAndASingleDayAreRefused() {
        // Yesterday is tapped with inMonth false because it may lie in the previous month; the tap
        // must leave the leaving day unset, so its placeholder still shows.
        tapDay(day(-1), false);
        assertTrue(main.get().findViewById(R.id.calendar_leaving_placeholder_text).isShown());

        // Only one day is then chosen, so OK is refused with a toast, nothing is stored, and the
        // calendar stays open.
        tapDay(day(3));
        click(R.id.main_overlay_ok);

        assertEquals(main.get().getString(R.string.vacation_activate_plan_vacation_need_two_dates), ShadowToast.getTextOfLatestToast());
        assertNull(HomeState.getInstance().findTemperatureSensor());
        assertTrue(main.get().findViewById(R.id.overlay_calendar_view).isShown());
    }
}
