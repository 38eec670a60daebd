/*
 * Checks that the status screen lists an alarm set on one of the demo house's thermostats. The row
 * shows the alarm header, and the thermostat's description joined to the alarm text. The alarm is
 * set before the status screen is created. The finally block clears it and stops both screens.
 */
package com.obronex.cumulus.app;

import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.obronex.cumulus.model.HouseManager;
import com.obronex.cumulus.model.ThermostatDevice;
import com.obronex.cumulus.status.ErrorSource;
import com.obronex.dna.icon.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

@RunWith(RobolectricTestRunner.class)
public class StatusActivityTest {

    @Test
    public void listsTheHousesAlarmsWithTheirTexts() {
        ActivityController<MainActivity> main = DemoMain.start();
        // Index 1 is the second thermostat of the selected demo house, so the house must have at
        // least two.
        ThermostatDevice kitchen = (ThermostatDevice) HouseManager.getInstance().getSelectedHouse().getThermostats().get(1);
        // One overheat error is the only alarm in the house, so the list must have exactly one
        // row.
        kitchen.setErrors(new ErrorSource.ErrorEntry[]{new ErrorSource.ErrorEntry(ErrorSource.ErrorType.OVERHEAT, 3)});
        ActivityController<StatusActivity> status = Robolectric.buildActivity(StatusActivity.class).setup();
        DemoMain.idle(1);
        try {
            StatusActivity activity = status.get();
            ListView list = (ListView) activity.findViewById(R.id.status_list);
            ListAdapter adapter = list.getAdapter();
            assertEquals(1, adapter.getCount());
            // A null convertView makes the adapter build the row from scratch.
            View row = adapter.getView(0, null, list);
            assertEquals(activity.getString(R.string.system_status_alarm_overheat_header),
                    ((TextView) row.findViewById(android.R.id.text1)).getText().toString());
            assertEquals(kitchen.getDescription() + ": " + activity.getString(R.string.system_status_alarm_overheat_description),
                    ((TextView) row.findViewById(android.R.id.text2)).getText().toString());
            // With a row present, the view for an empty list must not be shown.
            assertFalse(activity.findViewById(R.id.status_empty).isShown());
        } finally {
            // Cleared in finally, so a failed assertion still leaves the thermostat without
            // errors.
            kitchen.setErrors(null);
            status.pause().stop().destroy();
            DemoMain.stop(main);
        }
    }
}
