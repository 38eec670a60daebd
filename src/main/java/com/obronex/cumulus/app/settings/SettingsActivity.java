/*
 * Activity that links each settings row to an intent built once in onCreate and reused on every
 * tap. It also keeps one switch in step with the selected house's notification mask. onResume
 * reloads the switch from the house each time the screen comes back. Only changes made by the
 * user, not that reload, write a new mask through setNotifications.
 */
package com.obronex.cumulus.app.settings;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.Switch;

import com.obronex.cumulus.app.CumulusApplication;
import com.obronex.cumulus.app.sharepairings.send.SendPairingsActivity;
import com.obronex.cumulus.model.House2;
import com.obronex.cumulus.model.HouseManager;
import com.obronex.cumulus.model.Marker;
import com.obronex.dna.icon.R;

/**
 * The settings list of the selected house: each entry opens its settings screen, and the switch
 * turns the house's push notifications on or off.
 */
public class SettingsActivity extends AppCompatActivity implements Marker {
    private Switch notificationsSwitch;
    /**
     * False while the switch is set from the house, so that does not write the mask back.
     */
    private boolean listening;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings_main);
        setTitle(R.string.settings_title);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Both rows open the same locations editor and differ only in the EDIT_TYPE extra.
        openOnClick(R.id.settings_rooms, editLocations(SettingsEditLocationsActivity.EDIT_ROOMS));
        openOnClick(R.id.settings_houses, editLocations(SettingsEditLocationsActivity.EDIT_THERMOSTATS));
        openOnClick(R.id.settings_vacation, new Intent(this, SettingsEditTemperatureActivity.class));
        openOnClick(R.id.settings_pairings, new Intent(this, SettingsShowPairingsActivity.class));
        openOnClick(R.id.settings_advanced, new Intent(this, HouseAdvancedSettingsActivity.class));
        openOnClick(R.id.settings_share, new Intent(this, SendPairingsActivity.class));

        notificationsSwitch = (Switch) findViewById(R.id.switch_notifications);
        notificationsSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The flag starts false, so no change before the first onResume writes anything.
                if (listening) {
                    // The switch knows only on and off, so it writes 1 or 0: a house with mask 3
                    // shows as on, and turning the switch off and on again stores 1, not 3.
                    setNotifications(isChecked ? 1 : 0);
                }
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        House2 house = HouseManager.getInstance().getSelectedHouse();
        // Every entry edits the selected house, so without one there is nothing to set.
        if (house == null) {
            finish();
            return;
        }
        listening = false;
        // setChecked calls the listener when the state changes, which is why listening is set to
        // false around it.
        notificationsSwitch.setChecked(house.getNotificationMask() != 0);
        listening = true;
    }

    private Intent editLocations(int editType) {
        Intent intent = new Intent(this, SettingsEditLocationsActivity.class);
        intent.putExtra(SettingsEditLocationsActivity.EDIT_TYPE, editType);
        return intent;
    }

    private void openOnClick(int viewId, final Intent intent) {
        findViewById(viewId).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(intent);
            }
        });
    }

    /**
     * Stores the house's mask; the "pushSubscriptions" preference makes ConnectManager send the new
     * subscriptions to the thermostats.
     */
    private void setNotifications(int mask) {
        House2 house = HouseManager.getInstance().getSelectedHouse();
        // The house is looked up again when the mask is written, rather than kept from onResume.
        HouseManager.getInstance().setNotificationMask(house.getId(), mask);
        CumulusApplication.getPrefs().edit().putInt("pushSubscriptions", mask).apply();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
