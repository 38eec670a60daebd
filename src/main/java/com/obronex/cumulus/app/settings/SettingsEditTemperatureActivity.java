/*
 * Lets the user pick the selected house's vacation-mode temperature on a scroll selector. onResume
 * builds the selector from the house's range and setpoint and registers a home-state listener,
 * which onPause removes. A settled scroll position writes the chosen value into the house
 * settings. After such a write, each incoming Rooms event delays the next redraw from house data
 * until 2.5 seconds after that write, so the selector is not reset while the user is still
 * choosing.
 */
package com.obronex.cumulus.app.settings;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.app.ActionBar;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;

import com.obronex.cumulus.app.SpinnerActivity;
import com.obronex.cumulus.model.House2;
import com.obronex.cumulus.model.HomeState;
import com.obronex.cumulus.model.HouseManager;
import com.obronex.cumulus.model.HouseMode;
import com.obronex.cumulus.model.Marker;
import com.obronex.cumulus.view.TemperatureSpinnerAdapter2;
import com.obronex.dna.icon.R;
import com.obronex.shared.view.ScrollSelectorView;

public class SettingsEditTemperatureActivity extends SpinnerActivity implements Marker, Runnable {
    /**
     * Main-thread handler; the activity itself is the Runnable posted to it, and its run redraws
     * the selector.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    private ScrollSelectorView selector;
    private House2 state;
    private String temperatureExtra;
    private boolean updating;
    private SettingsEditTemperatureActivity.ModeChangeListener roomsListener;
    /**
     * Uptime in milliseconds before which a refresh from house data is held back. It is 0 until
     * the first applied temperature, so any refresh scheduled before that runs at once.
     */
    private long hideAt = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.settings_temperature);

        setTitle(R.string.settings_vacation_temperature);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setHomeButtonEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);

        selector = (ScrollSelectorView) findViewById(R.id.adjustable_temp_settings);
        selector.setGradientColor(getResources().getColor(R.color.individual_room_background));

        roomsListener = new ModeChangeListener();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Matches the addListener in onResume, so every resume registers the listener exactly once.
        HomeState.getInstance().removeListener(roomsListener);
    }

    @Override
    protected void onResume() {
        super.onResume();
        HomeState.getInstance().addListener(roomsListener);

        state = HouseManager.getInstance().getSelectedHouse();
        // Without a selected house there is nothing to edit, so the screen closes.
        if (state != null) {


            temperatureExtra = getIntent().getStringExtra("temperature");
            setupSelector(state, selector, R.color.text_black, HouseMode.VACATION);

            // Fills the freshly built selector with the current range and setpoint.
            run();
        } else {
            finish();
        }
        
    }

    private void initAnimations() {
        // Cancels any pending refresh and moves the hold-back deadline to 2500 ms past now.
        // Example: a value applied at uptime 10000 sets hideAt to 12500.
        handler.removeCallbacks(this);
        hideAt = SystemClock.uptimeMillis() + 2500;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int i = item.getItemId();
        if (i == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void setupSelector(final House2 state, ScrollSelectorView selector, int color, final HouseMode mode) {
        selector.setGradientColor(getResources().getColor(R.color.individual_room_background));
        selector.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Stops parent views from intercepting the drag. Returning false still lets the
                // selector handle the event itself.
                v.getParent().requestDisallowInterceptTouchEvent(true);
                return false;
            }
        });

        TemperatureSpinnerAdapter2 adapter = new TemperatureSpinnerAdapter2();
        adapter.setTextColorRes(color);
        selector.setAdapter(adapter);

        final TemperatureSpinnerAdapter2 finalAdapter = adapter;
        selector.setPositionSettledListener(new ScrollSelectorView.PositionSettledListener() {
            @Override
            public void onPositionSettled(int position) {
                // Settled positions outside the adapter are ignored, and a null item is skipped;
                // an in-range Double is written for the given mode.
                if (position < 0 || position >= finalAdapter.getCount()) {
                    return;
                }
                Double item = (Double) finalAdapter.getItem(position);
                if (item != null) {
                    applyTemperature(mode, item.floatValue(), state);
                }
            }
        }, 500);
    }

    private void refreshSelector(House2 state, ScrollSelectorView selector, HouseMode mode) {
        // Skipped while the user is scrolling, so the selector is not moved under the finger; a
        // later run redraws it.
        if (selector.isScrolling()) {
            return;
        }

        TemperatureSpinnerAdapter2 adapter = (TemperatureSpinnerAdapter2) selector.getAdapter();
        // The range is set first, and the setpoint's index is then taken from the adapter holding
        // that range.
        adapter.setRange(state.getMinTemperature(mode), state.getMaxTemperature(mode));

        selector.setSelection(adapter.indexOf(readTemperature(mode, state)));
    }

    private void applyTemperature(HouseMode mode, float value, House2 state) {
        initAnimations();
        state.getSettings().onValueChanged(mode, value);
    }
    
    private double readTemperature(HouseMode mode, House2 state) {
        return state.getSetpointFor(mode);
    }

    @Override
    public void run() {

        updating = true;
        if(state instanceof House2){
            refreshSelector(state, selector, HouseMode.VACATION);
        }
        updating = false;
    }

    private void scheduleHide() {
        long now = SystemClock.uptimeMillis();
        handler.removeCallbacks(this);
        // Example: with hideAt at 12500, a Rooms event at uptime 11000 posts run for 1500 ms
        // later. Any run already posted is cancelled first, so only the latest wait counts, and a
        // deadline already past gives a delay of zero or less.
        handler.postDelayed(this, hideAt - now);
    }

    class ModeChangeListener implements HomeState.HomeStateListener {
        @Override
        public void onEvent(HomeState.HomeStateListener.Event event) {
            // Only Rooms events are handled here; with no house the screen closes instead.
            if (event == HomeState.HomeStateListener.Event.Rooms) {
                if (state == null) {
                	finish();
                    return;
                }
                scheduleHide();
            }
        }
    }
}
