/*
 * Lets the user pick a vacation range on a calendar, plus a leave hour and a return hour, and
 * stores it in the selected house's settings. The calendar's selected days set the day part of
 * leaveDate and returnDate through updateSelection. Two scroll selectors over one shared 24-entry
 * hour list set the hour through withHour, and updateLabels mirrors both into the text views after
 * each change. The selectors start detached from the layout and are toggled back in, at most one
 * at a time. Pressing OK validates the range and then either stores it and calls the callback or
 * shows a toast.
 */
package com.obronex.cumulus.view.mainscreen;

import android.app.Activity;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.obronex.cumulus.app.MainActivity;
import com.obronex.cumulus.model.device.FormatUtils;
import com.obronex.cumulus.model.HomeState;
import com.obronex.cumulus.model.House2;
import com.obronex.cumulus.model.HouseManager;
import com.obronex.cumulus.model.Room;
import com.obronex.cumulus.status.Schedule;
import com.obronex.dna.icon.R;
import com.obronex.shared.view.InfiniteListAdapter;
import com.obronex.shared.view.ScrollSelectorView;
import com.squareup.timessquare.CalendarPickerView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public class PlannedVacationController {

    public interface Callback {
        void onDone();
    }

    private Activity activity;
    private final String tag = PlannedVacationController.class.getSimpleName();

    private View leavingPlaceholder;
    private View leavingDetails;
    private TextView leaveDateText;
    private TextView leaveTimeText;

    private View returningPlaceholder;
    private View returningDetails;
    private TextView returnDateText;
    private TextView returnTimeText;

    private LinearLayout dateTimeSection;
    private ScrollSelectorView leaveSelector;
    private ScrollSelectorView returnSelector;

    /**
     * The current leave and return moments. They are null until a range is loaded from an existing
     * schedule or picked; the day comes from the calendar and the hour from the selectors.
     */
    private Date leaveDate;
    private Date returnDate;

    /**
     * Whether each hour selector is attached to dateTimeSection. The toggle methods keep at most
     * one of them true.
     */
    private boolean leaveExpanded = false;
    private boolean returnExpanded = false;

	public PlannedVacationController(final MainActivity activity, final View container, final Callback callback) {
		this.activity = activity;

		final CalendarPickerView calendarView = (CalendarPickerView) container.findViewById(R.id.overlay_calendar_view);
        leavingPlaceholder = container.findViewById(R.id.calendar_leaving_placeholder_text);
        leavingDetails = container.findViewById(R.id.calendar_leaving_details);
        leaveDateText = (TextView) container.findViewById(R.id.calendar_leave_date_text);
        leaveTimeText = (TextView) container.findViewById(R.id.calendar_leave_time_text);

        returningPlaceholder = container.findViewById(R.id.calendar_returning_placeholder_text);
        returningDetails = container.findViewById(R.id.calendar_returning_details);
        returnDateText = (TextView) container.findViewById(R.id.calendar_return_date_text);
        returnTimeText = (TextView) container.findViewById(R.id.calendar_return_time_text);

        // The selectors are built before the calendar because setupCalendar calls updateSelection,
        // which sets their positions.
        setupTimeSelectors(container);
		setupCalendar(calendarView);

		calendarView.setOnInvalidDateSelectedListener(null);
		calendarView.setOnDateSelectedListener(new CalendarPickerView.OnDateSelectedListener() {
			@Override
			public void onDateSelected(Date date) {
                // Closes an open return-hour selector before the day range changes.
                if(returnExpanded) {
                    toggleReturnSelector();
                }
				updateSelection(calendarView.getSelectedDates());
			}

			@Override
			public void onDateUnselected(Date date) {
				// Don't care: ignore
			}
		});

		final View okButton = container.findViewById(R.id.main_overlay_ok);
		okButton.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				// The range is accepted only with both dates set, leave strictly before return,
				// and return after the house's last update time. Example: leave and return both on
				// the same day at 12:00 fail because the times are equal.
				final boolean validDatesSelected = leaveDate != null && returnDate != null;
				final House2<? extends Room> house2 = HouseManager.getInstance().getSelectedHouse();

                final Date currentDate = new Date(house2.getLastUpdate());
				if (validDatesSelected && leaveDate.before(returnDate) && returnDate.after(currentDate)) {
					okButton.setActivated(true);
					// On success, OK is marked activated, the range is handed to the house
					// settings with true, and the callback closes the overlay.
					house2.getSettings().onRangeChanged(true, leaveDate, returnDate);
					callback.onDone();

				} else {
					Toast.makeText(container.getContext(), R.string.vacation_activate_plan_vacation_need_two_dates, Toast.LENGTH_SHORT).show();
				}

			}
		});
	}


    private void setupTimeSelectors(View container) {
        // A single adapter of 24 labels, where index i is hour i, backs both selectors through
        // InfiniteListAdapter.
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(activity, R.layout.time_selector_item);
        adapter.addAll(buildHourLabels());
        dateTimeSection = (LinearLayout) container.findViewById(R.id.date_time_section);

        leaveSelector = (ScrollSelectorView)container.findViewById(R.id.leave_selector);
        leaveSelector.setGradientColor(container.getResources().getColor(R.color.background_color));
        leaveSelector.setAdapter(new InfiniteListAdapter(adapter));
        leaveSelector.setPositionSettledListener(new ScrollSelectorView.PositionSettledListener() {
            @Override
            public void onPositionSettled(int position) {
                // Scrolling before a day is picked changes nothing, because there is no date to
                // carry the hour.
                if(leaveDate == null) {
                    return;
                }
                // position%24 turns the endless list position into an hour from 0 to 23 and keeps
                // the selected day.
                leaveDate = withHour(leaveDate, position%24);
                updateLabels();
            }
        }, 500);

        returnSelector = (ScrollSelectorView)container.findViewById(R.id.return_selector);
        returnSelector.setGradientColor(container.getResources().getColor(R.color.background_color));
        returnSelector.setAdapter(new InfiniteListAdapter(adapter));
        returnSelector.setPositionSettledListener(new ScrollSelectorView.PositionSettledListener() {
            @Override public void onPositionSettled(int position) {
                if(returnDate == null) {
                    return;
                }
                returnDate = withHour(returnDate, position%24);
                updateLabels();
            }
        }, 500);

        // Both selectors start detached. toggleLeaveSelector and toggleReturnSelector insert them
        // on demand.
        dateTimeSection.removeView(leaveSelector);
        dateTimeSection.removeView(returnSelector);

        container.findViewById(R.id.calendar_leave_time_text_wrapper).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                toggleLeaveSelector();
            }
        });

        container.findViewById(R.id.calendar_return_time_text_wrapper).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                toggleReturnSelector();
            }
        });
    }

    private void toggleLeaveSelector() {
        // Opening or closing one selector first closes the other, so the insert index counts only
        // the section's own children.
        if(returnExpanded) {
            toggleReturnSelector();
        }

        if(!leaveExpanded) {
            // Index 1 puts the leave selector right after the section's first child.
            dateTimeSection.addView(leaveSelector, 1);
        } else {
            dateTimeSection.removeView(leaveSelector);
        }
        leaveExpanded = !leaveExpanded;
    }

    private void toggleReturnSelector() {
        if(leaveExpanded) {
            toggleLeaveSelector();
        }
        if (!returnExpanded) {
            // Index 2 puts the return selector after the section's first two children.
            dateTimeSection.addView(returnSelector, 2);
        } else {
            dateTimeSection.removeView(returnSelector);
        }
        returnExpanded = !returnExpanded;
    }

    private void setupCalendar(CalendarPickerView calendarView) {
		HomeState state = HomeState.getInstance();
		Schedule sensor = state.findTemperatureSensor();
        List<Date> dates;

        // With an existing schedule, its start and end preload the range and both hours. Otherwise
        // the calendar opens with nothing selected.
        if (sensor != null) {
            leaveDate = sensor.getStartDate();
            returnDate = sensor.getEndDate();

            dates = new ArrayList<Date>(2);
            dates.add(leaveDate);
            dates.add(returnDate);

			// The selectable days run up to one year after now.
			final Calendar calendar = Calendar.getInstance();
			calendar.add(Calendar.YEAR, 1);

			Date start = new Date();
			if (leaveDate.before(start)) {
				// ensure the first select start date is shown.
				start = leaveDate;
			}
            calendarView
                    .init(start, calendar.getTime())
                    .inMode(CalendarPickerView.SelectionMode.RANGE)
                    .withSelectedDates(dates);

            updateSelection(dates);
            updateLabels();

        } else {
			final Calendar calendar = Calendar.getInstance();
			calendar.add(Calendar.YEAR, 1);

			final House2<? extends Room> house2 = HouseManager.getInstance().getSelectedHouse();
			final Date start = new Date();
			house2.getTimeZone();
			calendarView
					.init(start, calendar.getTime())
                    .inMode(CalendarPickerView.SelectionMode.RANGE);

            dates = Collections.emptyList();
            updateSelection(dates);
            updateLabels();
        }
	}

    private void updateSelection(List<Date> dates) {
        // With no days selected, the leaving placeholder shows and the returning placeholder is
        // INVISIBLE so it keeps its space. leaveDate and returnDate keep their previous values.
        if(dates.size() == 0) {
            leavingPlaceholder.setVisibility(View.VISIBLE);
            leavingDetails.setVisibility(View.GONE);

            returningPlaceholder.setVisibility(View.INVISIBLE);
            returningDetails.setVisibility(View.GONE);
        } else {
            leavingPlaceholder.setVisibility(View.GONE);
            returningPlaceholder.setVisibility(View.GONE);

            leavingDetails.setVisibility(View.VISIBLE);
            returningDetails.setVisibility(View.VISIBLE);

            // In RANGE mode the first and last selected days are the ends of the range. With one
            // day picked, both dates fall on that day.
            final Date firstDate = dates.get(0);
            final Date lastDate = dates.get(dates.size() - 1);

            // keep the previously chosen hours for the newly selected days
            leaveDate = withHour(firstDate, leaveDate != null ? getHour(leaveDate) : 12);
            // offset into the middle of the infinite list
            leaveSelector.setSelection(getHour(leaveDate) + 1073741807);

            // Example: a previous return hour of 18 moves to the new last day at 18:00. With no
            // earlier return date the hour becomes 12:00.
            returnDate = withHour(lastDate, returnDate != null ? getHour(returnDate) : 12);
            returnSelector.setSelection(getHour(returnDate) + 1073741807);
        }

        updateLabels();
    }

    private void updateLabels() {
        // Each label pair is written only when its date exists, so an unset side keeps its old
        // text.
        if (leaveDate != null) {
            leaveDateText.setText(FormatUtils.formatDate(leaveDate, activity));
            leaveTimeText.setText(formatTime(leaveDate));
        }
        if (returnDate != null) {
            returnDateText.setText(FormatUtils.formatDate(returnDate, activity));
            returnTimeText.setText(formatTime(returnDate));
        }
    }

    private String formatTime(Date leaveDate) {
        return FormatUtils.getTimeFormat(activity).format(leaveDate);
    }

    private int getHour(Date date) {
        // The hour is read in the default time zone, the same one withHour writes in, so the two
        // round-trip.
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        return cal.get(Calendar.HOUR_OF_DAY);
    }

    /**
     * Only the hour of day changes; minutes, seconds and milliseconds of the given date are kept.
     */
    private Date withHour(Date date, int hour) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        cal.set(Calendar.HOUR_OF_DAY, hour);
        return cal.getTime();
    }

    private List<String> buildHourLabels() {
        List<String> labels = new ArrayList<String>();
        Calendar cal = Calendar.getInstance();
        // Hour 24 rolls the lenient calendar to midnight of the next day, so label 0 is midnight
        // and each later label is one hour on, with minute 0, matching index i to hour i.
        cal.set(Calendar.HOUR_OF_DAY, 24);
        cal.set(Calendar.MINUTE, 0);
        for(int i=0; i<24; ++i) {
            Date date = cal.getTime();
            labels.add(formatTime(date));
            cal.add(Calendar.HOUR, 1);
        }

        return labels;
    }
}
