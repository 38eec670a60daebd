/*
 * Shows and edits one room's heating settings. There are four temperature selectors, one per house
 * mode, plus switches for manual mode, window, forecast and screen lock, and links to the
 * schedule, consumption and advanced screens. onResume fetches the room from
 * IndividualRoomActivity, registers with HomeState, sets up the selectors and hides rows the
 * room's capability interfaces don't support, then calls run() to copy model state into the views.
 * Each user edit goes from the switch or selector listeners into the room's settings and pushes
 * updateDeadline 2.5 seconds ahead. On a HomeState Rooms event, the room is fetched again and
 * run() is posted on the main-thread handler no earlier than that deadline, so a rebind waits
 * until recent edits have had time to settle.
 */
package com.obronex.cumulus.app.individualroom;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import com.obronex.cumulus.animation.ViewAnimations;
import com.obronex.cumulus.app.schedule.EditScheduleActivity;
import com.obronex.cumulus.app.settings.RenameDialog;
import com.obronex.cumulus.app.settings.SettingsItem;
import com.obronex.cumulus.home.storage.HomeManager;
import com.obronex.cumulus.model.HomeState;
import com.obronex.cumulus.model.HouseMode;
import com.obronex.cumulus.model.RawMode;
import com.obronex.cumulus.model.Room;
import com.obronex.cumulus.model.Slot;
import com.obronex.cumulus.model.ThermostatDevice;
import com.obronex.cumulus.status.ConsumptionCapable;
import com.obronex.cumulus.status.SleepModeCapable;
import com.obronex.cumulus.status.Statistics;
import com.obronex.cumulus.status.ThermostatStatus;
import com.obronex.cumulus.view.TemperatureSpinnerAdapter2;
import com.obronex.cumulus.view.ViewUtils;
import com.obronex.dna.icon.R;
import com.obronex.shared.view.ScrollSelectorView;

/**
 * Implements Runnable so the fragment itself can be posted to and removed from the handler as the
 * deferred rebind task.
 */
public class IndividualRoomFragment extends Fragment implements RenameDialog.RenameListener, Runnable {
    private static final String TAG = "IndividualRoomFragment";
    /**
     * Registered with HomeState in onResume and removed in onPause, so model events reach the
     * fragment only while it is resumed.
     */
    private final RoomsListener roomsListener = new RoomsListener();
    private TextView scheduleLink;
    private TextView advancedLink;
    /**
     * Fetched again from the parent activity in onResume and on every Rooms event, so it can
     * change or become null while the fragment lives.
     */
    private Room room;
    private ScrollSelectorView athomeSelector;
    private ScrollSelectorView awaySelector;
    private ScrollSelectorView asleepSelector;
    private ScrollSelectorView manualSelector;
    private Switch manualSwitch, windowSwitch, forecastSwitch, screenLockSwitch;
    /**
     * Records which of upperLayout and manualLayout is showing, so updateManualVisibility only
     * animates on a real change.
     */
    private boolean manualMode = false;
    private View upperLayout, manualLayout;
    // view update deferred until time
    private long updateDeadline = 0;
    // set to true when updating switches so onCheckedChanged won't respond.
    private boolean updating = false;
    /**
     * Stays false until onResume has finished, so switch callbacks fired before that point are
     * ignored.
     */
    private boolean resumed = false;
    /**
     * Bound to the main looper, so run() always executes on the UI thread when posted from here.
     */
    private Handler handler = new Handler(Looper.getMainLooper());

    private MenuItem editMenuItem;

    private TextView consumptionLink;

    /**
     * Enables the action bar's up arrow, handled in onOptionsItemSelected by finishing the
     * activity, and asks for the options menu that carries the rename action.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ((AppCompatActivity) getActivity()).getSupportActionBar().setHomeButtonEnabled(true);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setHasOptionsMenu(true);

    }

    /**
     * Only finds and styles views here; selectors get adapters in setupSelector during onResume,
     * once the room is known.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.individual_room, container, false);

        ImageView athomeIcon = (ImageView) view.findViewById(R.id.athome);
        Drawable athome = getResources().getDrawable(R.drawable.ic_roomsettings_home);
        ViewUtils.tintWithColorRes(athome, R.color.active_red);
        athomeIcon.setImageDrawable(athome);

        // styleSwitch also attaches checkedListener, so all four switches share one listener that
        // dispatches on the view id.
        manualSwitch = (Switch) view.findViewById(R.id.switch_manual);
        styleSwitch(manualSwitch);
        windowSwitch = (Switch) view.findViewById(R.id.switch_window);
        styleSwitch(windowSwitch);
        forecastSwitch = (Switch) view.findViewById(R.id.switch_forecast);
        styleSwitch(forecastSwitch);
        screenLockSwitch = (Switch) view.findViewById(R.id.switch_screen_lock);
        styleSwitch(screenLockSwitch);

        upperLayout = view.findViewById(R.id.upperLayout);
        manualLayout = view.findViewById(R.id.manual);

        scheduleLink = (TextView) view.findViewById(R.id.goto_schedule);
        consumptionLink = (TextView) view.findViewById(R.id.goto_consumption);
        advancedLink = (TextView) view.findViewById(R.id.goto_advanced);

        scheduleLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openSchedule();
            }
        });
        advancedLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openAdvanced();
            }
        });
        // A ThermostatDevice opens ConsumptionFragment and a Slot opens AdvancedReadingsFragment;
        // any other room type makes the link do nothing.
        consumptionLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (room instanceof ThermostatDevice) {
                    openConsumption();
                } else if (room instanceof Slot) {
                    openZoneConsumption();
                }
            }
        });


        athomeSelector = (ScrollSelectorView) view.findViewById(R.id.adjustable_temp_athome);
        awaySelector = (ScrollSelectorView) view.findViewById(R.id.adjustable_temp_away);
        asleepSelector = (ScrollSelectorView) view.findViewById(R.id.adjustable_temp_asleep);
        manualSelector = (ScrollSelectorView) view.findViewById(R.id.adjustable_temp_man);
        return view;
    }

    private void openConsumption() {
        IndividualRoomActivity parent = (IndividualRoomActivity) getActivity();
        parent.showFragment(new ConsumptionFragment(), true);
    }

    private void openZoneConsumption() {
        IndividualRoomActivity parent = (IndividualRoomActivity) getActivity();
        parent.showFragment(new AdvancedReadingsFragment(), true);
    }

    private void openAdvanced() {
        IndividualRoomActivity parent = (IndividualRoomActivity) getActivity();
        parent.showFragment(new IndividualRoomAdvancedFragment(), true);
    }


    /**
     * Each switch gets newly loaded thumb and track drawables tinted with the same colour state
     * list.
     */
    private void styleSwitch(Switch sw) {
        Drawable thumbDrawable = getResources().
                getDrawable(R.drawable.danfosstheme_switch_inner_holo_light);
        ViewUtils.tintWithColorStateList(thumbDrawable, R.color.switch_tint_list);

        Drawable trackDrawable = getResources().
                getDrawable(R.drawable.danfosstheme_switch_track_holo_light);
        ViewUtils.tintWithColorStateList(trackDrawable, R.color.switch_tint_list);
        sw.setThumbDrawable(thumbDrawable);
        sw.setTrackDrawable(trackDrawable);
        sw.setOnCheckedChangeListener(checkedListener);
    }

    /**
     * Turns a user's switch toggle into a settings write. Toggles before resume, toggles caused by
     * run() calling setChecked while updating is true, and toggles with no room are all dropped,
     * so model refreshes never echo back as edits.
     */
    private final CompoundButton.OnCheckedChangeListener checkedListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

            if (!resumed) {
                return;
            }
            Log.d(TAG, "onCheckedChanged " + buttonView.getId() + ": isChecked=" + isChecked);
            if (updating) {
                Log.d(TAG, "Ignoring view update for switch");
                return;
            }
            if (room == null) {
                Log.d(TAG, "Ignoring update as room is null");
                return;
            }

            switch (buttonView.getId()) {
                case R.id.switch_manual:
                    setManual(isChecked);
                    break;
                case R.id.switch_forecast:
                    setForecast(isChecked);
                    break;
                case R.id.switch_screen_lock:
                    setScreenLock(isChecked);
                    break;
                case R.id.switch_window:
                    setWindowOpen(isChecked);
                    break;
            }
        }
    };

    /**
     * The listener is added before the room is fetched, so a Rooms event arriving during setup is
     * not lost.
     */
    @Override
    public void onResume() {
        super.onResume();
        HomeState.getInstance().addListener(roomsListener);
        IndividualRoomActivity parent = (IndividualRoomActivity) getActivity();
        room = parent.initAnimations();

        // With HomeState unavailable or no room to show there is nothing to edit, so the activity
        // is finished instead.
        if (HomeState.getInstance().isAvailable() && room != null) {
            getActivity().setTitle(room.getDescription());
            scheduleLink.setText(getTitleRes(room));

            setupSelector(room, athomeSelector, R.color.active_red, HouseMode.AT_HOME);
            setupSelector(room, awaySelector, R.color.text_black, HouseMode.AWAY);
            setupSelector(room, asleepSelector, R.color.text_black, HouseMode.ASLEEP);
            setupSelector(room, manualSelector, R.color.text_black, HouseMode.MANUAL);

            // manualMode is set directly here, without animation; the run() call below then finds
            // no change in updateManualVisibility and so does not fade layouts on first display.
            boolean manual = room.getMode() == RawMode.Manual;
            manualMode = manual;
            upperLayout.setVisibility(manualMode ? View.INVISIBLE : View.VISIBLE);
            manualLayout.setVisibility(manualMode ? View.VISIBLE : View.INVISIBLE);

            View view = getView();
            if (view != null) {
                // Rows are hidden by capability: the forecast, window and screen-lock rows need
                // ThermostatStatus, the consumption link needs ConsumptionCapable, and the asleep
                // selector needs SleepModeCapable.
                if (!(room instanceof ThermostatStatus)) {
                    view.findViewById(R.id.forecast_container).setVisibility(View.GONE);
                    view.findViewById(R.id.forecast_divider).setVisibility(View.GONE);
                    view.findViewById(R.id.window_container).setVisibility(View.GONE);
                    view.findViewById(R.id.window_divider).setVisibility(View.GONE);
                    view.findViewById(R.id.screen_container).setVisibility(View.GONE);
                    view.findViewById(R.id.screen_divider).setVisibility(View.GONE);
                }
                if (!(room instanceof ConsumptionCapable)) {
                    view.findViewById(R.id.goto_consumption).setVisibility(View.GONE);
                    view.findViewById(R.id.goto_consumption_line).setVisibility(View.GONE);
                }
                if (!(room instanceof SleepModeCapable)) {
                    view.findViewById(R.id.asleep_wrapper).setVisibility(View.GONE);
                }
            }

            run();
        } else {
            getActivity().finish();
        }

        // Set last so that the switch changes made by run() above cannot reach the settings.
        resumed = true;
    }

    private void setScreenLock(final boolean locked) {
        postponeUpdate();
        room.getSettings().setLocked(locked);
    }

    /**
     * Cancels any pending rebind and moves the deadline 2500 ms ahead. For example, an edit at
     * uptime 10000 gives a deadline of 12500, so a Rooms event at 11000 posts run() with a 1500 ms
     * delay.
     */
    private void postponeUpdate() {
        handler.removeCallbacks(this);
        updateDeadline = SystemClock.uptimeMillis() + 2500L;
    }

    private void setWindowOpen(final boolean openWindow) {
        postponeUpdate();

        room.getSettings().setVisible(openWindow);
    }

    private void setForecast(final boolean forecast) {
        postponeUpdate();

        room.getSettings().setEnabled(forecast);
    }

    /**
     * A living room routes manual mode through the house-level settings; any other room writes its
     * own settings. The layouts are switched at once instead of waiting for the model to report
     * back.
     */
    private void setManual(final boolean manual) {
        postponeUpdate();

        if (room.isLiving()) {
            room.getHouse().getSettings().onRecordingChanged(manual);
        } else {
            room.getSettings().setHighlighted(manual);
        }

        updateManualVisibility(manual);
    }

    /**
     * Does nothing while no room is loaded.
     */
    private void openSchedule() {
        if (room != null) {

            // getId() is passed as the room id to EditScheduleActivity.
            int roomId = room.getId();

            Intent intent = new Intent(getActivity(), EditScheduleActivity.class);
            EditScheduleActivity.putRoomId(intent, roomId);
            startActivity(intent);
        }
    }

    private int getTitleRes(Room room) {

        if (room.isLiving()) {
            return R.string.schedule_edit_living_zone;
        } else {
            return R.string.schedule_edit_individual_room;
        }

    }

    @Override
    public void onPause() {
        resumed = false;
        super.onPause();
        handler.removeCallbacks(this);
        HomeState.getInstance().removeListener(roomsListener);
    }

    /**
     * Fades only on a transition between modes; a call with the current value just reassigns
     * manualMode.
     */
    private void updateManualVisibility(final boolean manual) {
        if (manual && !manualMode) {
            // show manual, hide everything else
            ViewAnimations.fadeIn(manualLayout);
            ViewAnimations.fadeOut(upperLayout);
        } else if (!manual && manualMode) {
            // show everything else, hide manual
            ViewAnimations.fadeIn(upperLayout);
            ViewAnimations.fadeOut(manualLayout);
        }
        manualMode = manual;
    }

    /**
     * Colours the selector's gradient with the room background and gives it a temperature adapter
     * in the given text colour. A settled position is written to the room for this mode.
     */
    private void setupSelector(final Room room, final ScrollSelectorView selector, int colorId, final HouseMode mode) {
        int color = getResources().getColor(R.color.individual_room_background);
        selector.setGradientColor(color);

        selector.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Stops parent views from taking over the drag, so scrolling the selector doesn't
                // scroll the page; returning false leaves the event for the selector itself.
                v.getParent().
                        requestDisallowInterceptTouchEvent(true);
                return false;
            }
        });

        final TemperatureSpinnerAdapter2 adapter = new TemperatureSpinnerAdapter2();
        adapter.setTextColorRes(colorId);
        selector.setAdapter(adapter);
        selector.setPositionSettledListener(new ScrollSelectorView.PositionSettledListener() {
            @Override
            public void onPositionSettled(int position) {
                // A position outside the adapter or a null item is ignored, so only a real
                // temperature is written.
                if (position >= 0 && position < adapter.getCount()) {
                    Double temperature = (Double) adapter.getItem(position);
                    if (temperature != null) {
                        setTemperature(mode, temperature.floatValue(), room);
                    }
                }
            }
        }, 500L);
    }

    /**
     * Leaves a selector alone while the user is scrolling it, so a rebind can't pull the wheel
     * from under their finger. Otherwise it narrows the adapter to the mode's min and max and
     * selects the index of the mode's average temperature.
     */
    private void bindSelector(final Statistics stats, final ScrollSelectorView selector, final HouseMode mode) {
        if (selector.isScrolling()) return;

        final TemperatureSpinnerAdapter2 adapter = (TemperatureSpinnerAdapter2) selector.getAdapter();

        adapter.setRange(
                stats.getMinFor(mode),
                stats.getMaxFor(mode)
        );

        double temperature = readTemperature(mode, stats);
        int index = adapter.indexOf(temperature);
        selector.setSelection(index);
    }

    /**
     * Postpones the rebind first, so a model refresh arriving soon after cannot reset the selector
     * to the old value.
     */
    private void setTemperature(HouseMode mode, float temperature, Room room) {
        postponeUpdate();
        room.getSettings().setParameter(mode, temperature);
    }

    private double readTemperature(HouseMode mode, Statistics statistics) {
        return statistics.getAverageFor(mode);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // editMenuItem is only set in onCreateOptionsMenu, which must run before a menu item can
        // be selected.
        if (item.getItemId() == android.R.id.home) {
            getActivity().finish();
            return true;
        } else if (item.getItemId() == editMenuItem.getItemId()) {
            showRenameDialog();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    private void showRenameDialog() {
        SettingsItem settingsItem = new SettingsItem() {
            @Override
            public String getLabel() {
                return room.getDescription();
            }

            @Override
            public void setLabel(String description) {
                // A null or empty name is ignored and the room keeps its current name.
                if (description == null || description.isEmpty()) {
                    return;
                }
                // The name is set on the room, sent to the thermostat and stored, then HomeState
                // is refreshed so listeners see the change.
                room.setName(description);
                room.getSettings().setName(description);
                HomeManager.getRepository().updatePairing(room);
                HomeState.getInstance().refresh();
            }
        };

        new RenameDialog(getContext(), this).showRenameDialog(settingsItem);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        // The shared menu resource also contains an OK action, which this screen hides so only
        // edit is offered.
        inflater.inflate(R.menu.menu_edit_action, menu);
        editMenuItem = menu.findItem(R.id.action_edit);
        MenuItem okMenuItem = menu.findItem(R.id.action_ok);
        okMenuItem.setVisible(false);
    }

    /**
     * Called by RenameDialog after a save, to show the new name in the title.
     */
    @Override
    public void onSaved() {
        getActivity().setTitle(room.getDescription());
    }

    @Override
    public void onCancelled() {
    }

    /**
     * Copies model state into the views. While updating is true, setChecked calls cannot write to
     * the settings. A null room means the room is gone, so the activity is finished.
     */
    @Override
    public void run() {
        if (room == null) {
            getActivity().finish();
            return;
        }

        updating = true;

        // Selectors are only rebound when the room supplies Statistics; otherwise they keep their
        // positions from earlier binds.
        if (room instanceof Statistics) {
            bindSelector((Statistics) room, athomeSelector, HouseMode.AT_HOME);
            bindSelector((Statistics) room, awaySelector, HouseMode.AWAY);
            bindSelector((Statistics) room, asleepSelector, HouseMode.ASLEEP);
            bindSelector((Statistics) room, manualSelector, HouseMode.MANUAL);
        }

        boolean manual = room.getMode() == RawMode.Manual;
        Log.d(TAG, "modelUpdated: setting manual switch to " + manual + ", sw is " + manualSwitch.isChecked());

        // These switches exist only for ThermostatStatus rooms; for others their rows were hidden
        // in onResume.
        if (room instanceof ThermostatStatus) {
            ThermostatStatus ts = (ThermostatStatus) room;
            windowSwitch.setChecked(ts.isConnected());
            forecastSwitch.setChecked(ts.isHeating());
            screenLockSwitch.setChecked(ts.isLocked());
        }

        manualSwitch.setChecked(manual);
        updateManualVisibility(manual);

        updating = false;
    }

    /**
     * Posts run() at updateDeadline. If the deadline has already passed, for example at uptime
     * 13000 with a deadline of 12500, the delay is -500, which Handler treats as zero, so run()
     * goes out at once.
     */
    private void scheduleDeferredUpdate() {
        long now = SystemClock.uptimeMillis();
        handler.removeCallbacks(this);
        handler.postDelayed(this, updateDeadline - now);
    }

    /**
     * Reacts only to Rooms events, and fetches the room again before scheduling a rebind, so run()
     * reads the current room.
     */
    class RoomsListener implements HomeState.HomeStateListener {
        @Override
        public void onEvent(HomeState.HomeStateListener.Event event) {
            // rooms updated - rebind all model-data
            if (event == HomeState.HomeStateListener.Event.Rooms) {
                IndividualRoomActivity parent = (IndividualRoomActivity) getActivity();
                room = parent.initAnimations();

                if (room == null) {
                    getActivity().finish();
                    return;
                }
                scheduleDeferredUpdate();
            }
        }
    }
}
