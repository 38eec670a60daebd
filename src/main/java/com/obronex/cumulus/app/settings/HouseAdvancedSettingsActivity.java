package com.obronex.cumulus.app.settings;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.Switch;

import androidx.appcompat.app.AppCompatActivity;

import core.data.house.control.HouseSettings;
import core.data.house.control.SessionManager;
import core.data.house.control.SettingsView;

import com.obronex.cumulus.view.ThemeTintHelper;
import com.obronex.dna.icon.R;

/**
 * Screen for the forecast and force-cooling switches of the current house. Each toggle is stored
 * in the settings and sent through the controller.
 */
public class HouseAdvancedSettingsActivity extends AppCompatActivity implements SettingsView {

    private final SessionManager sessionManager = SessionManager.getInstance();
    /**
     * Taken once when the activity is built and used by the listener. onResume reads the session
     * again, so the two can refer to different objects.
     */
    private final HouseSettings settings = (HouseSettings) sessionManager.getCurrentSettings();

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
        ThemeTintHelper.tint(forecastThumb, R.color.switch_tint_list);
        Drawable forecastTrack = res.getDrawable(R.drawable.danfosstheme_switch_track_holo_light);
        ThemeTintHelper.tint(forecastTrack, R.color.switch_tint_list);
        swtch.setThumbDrawable(forecastThumb);
        swtch.setTrackDrawable(forecastTrack);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_house_advanced_settings);
        setTitle(R.string.settings_advanced_settings);
        T().t(true);
        T().s(true);

        // The containers are hidden when the house lacks the feature. The switches are still
        // themed and get the listener either way.
        findViewById(R.id.preheating_container).setVisibility(settings.hasPreheating() ? View.VISIBLE : View.GONE);
        forecastSwitch = findViewById(R.id.forecast_switch);
        applySwitchTheme(forecastSwitch);
        findViewById(R.id.force_cooling_container).setVisibility(settings.hasForceCooling() ? View.VISIBLE : View.GONE);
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
                    settings.setForecastEnabled(state);
                    settings.getController().sendForecast(state);
                } else if (compoundButton.getId() == R.id.switch_force_cooling) {
                    settings.setForceCoolingEnabled(state);
                    settings.getController().sendForceCooling(state);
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
        HouseSettings houseSettings = (HouseSettings) SessionManager.getInstance().getCurrentSettings();
        // With no current settings there is nothing to show, so the screen closes. Returning early
        // leaves listening false.
        if (houseSettings == null) {
            finish();
            return;
        }
        // The switches are set before listening is turned on, so refreshing them sends nothing to
        // the controller.
        forecastSwitch.setChecked(houseSettings.isForecastEnabled());
        forceCoolingSwitch.setChecked(houseSettings.isForceCoolingEnabled());
        listening = true;
    }
}
