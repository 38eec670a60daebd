package com.obronex.cumulus.app.settings;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.Switch;

import android.support.v7.app.AppCompatActivity;

import com.obronex.cumulus.model.House2;
import com.obronex.cumulus.model.HouseManager;
import com.obronex.cumulus.model.Marker;
import com.obronex.cumulus.model.Room;
import com.obronex.cumulus.status.ThermostatStatus;
import com.obronex.cumulus.view.ViewUtils;
import com.obronex.dna.icon.R;

/**
 * Screen for the forecast and force-cooling switches of the selected house. Each toggle is sent to
 * every thermostat of the house through its settings.
 */
public class HouseAdvancedSettingsActivity extends AppCompatActivity implements Marker {

    /**
     * The selected house, read in onCreate and again in each onResume; the listener uses the latest.
     */
    private House2<? extends Room> settings;

    private Switch forecastSwitch;
    private Switch forceCoolingSwitch;

    /**
     * False while the switches are being set from stored values, so those programmatic changes are
     * not sent back as commands.
     */
    private boolean listening;

    private void applySwitchTheme(Switch swtch) {
        Resources res = getResources();
        Drawable forecastThumb = res.getDrawable(R.drawable.danfosstheme_switch_inner_holo_light);
        ViewUtils.tintWithColorStateList(forecastThumb, R.color.switch_tint_list);
        Drawable forecastTrack = res.getDrawable(R.drawable.danfosstheme_switch_track_holo_light);
        ViewUtils.tintWithColorStateList(forecastTrack, R.color.switch_tint_list);
        swtch.setThumbDrawable(forecastThumb);
        swtch.setTrackDrawable(forecastTrack);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_house_advanced_settings);
        setTitle(R.string.settings_advanced_settings);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        settings = HouseManager.getInstance().getSelectedHouse();

        // The containers are hidden when the house lacks the feature. The switches are still
        // themed and get the listener either way. No thermostat of this line offers force cooling.
        findViewById(R.id.preheating_container).setVisibility(settings != null && hasPreheating(settings) ? View.VISIBLE : View.GONE);
        forecastSwitch = findViewById(R.id.forecast_switch);
        applySwitchTheme(forecastSwitch);
        findViewById(R.id.force_cooling_container).setVisibility(View.GONE);
        forceCoolingSwitch = findViewById(R.id.switch_force_cooling);
        applySwitchTheme(forceCoolingSwitch);

        // One listener serves both switches and tells them apart by view id. Any other id is
        // ignored.
        CompoundButton.OnCheckedChangeListener listener = new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean state) {
                // Skips callbacks caused by setChecked in onResume, and any change made while the
                // screen is paused.
                if (!listening) {
                    return;
                }
                Log.d(HouseAdvancedSettingsActivity.class.getSimpleName(), "Forecast switch (" + compoundButton.getId() + ") changed to " + state);
                if (compoundButton.getId() == R.id.forecast_switch) {
                    sendForecast(settings, state);
                }
            }
        };
        forecastSwitch.setOnCheckedChangeListener(listener);
        forceCoolingSwitch.setOnCheckedChangeListener(listener);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean res;

        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                res = true;
                break;
            default:
                res = super.onOptionsItemSelected(item);
        }

        return res;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stop forwarding switch changes before the screen is restored again.
        listening = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        settings = HouseManager.getInstance().getSelectedHouse();
        // With no selected house there is nothing to show, so the screen closes. Returning early
        // leaves listening false.
        if (settings == null) {
            finish();
            return;
        }
        // The switches are set before listening is turned on, so refreshing them sends nothing to
        // the thermostats.
        forecastSwitch.setChecked(isForecastEnabled(settings));
        listening = true;
    }

    /**
     * Forecast (preheating) is a thermostat setting; a house has it when one of its rooms reports it.
     */
    private static boolean hasPreheating(House2<? extends Room> house) {
        for (Room room : house.getThermostats()) {
            if (room instanceof ThermostatStatus) {
                return true;
            }
        }
        return false;
    }

    private static boolean isForecastEnabled(House2<? extends Room> house) {
        for (Room room : house.getThermostats()) {
            if (room instanceof ThermostatStatus) {
                return ((ThermostatStatus) room).isHeating();
            }
        }
        return false;
    }

    private static void sendForecast(House2<? extends Room> house, boolean enabled) {
        for (Room room : house.getThermostats()) {
            room.getSettings().setEnabled(enabled);
        }
    }
}
