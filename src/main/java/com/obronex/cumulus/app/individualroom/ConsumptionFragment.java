/*
 * Fragment that, on each resume, rebuilds four rows from the activity's current ThermostatDevice
 * room and closes the activity for any other room type. Its static addReading builds every row,
 * both here and in AdvancedReadingsFragment.
 */
package com.obronex.cumulus.app.individualroom;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obronex.cumulus.model.Room;
import com.obronex.cumulus.model.ThermostatDevice;
import com.obronex.dna.icon.R;

/**
 * The energy logs of a thermostat room: consumption of the last 7 and 30 days (Wh) and how often
 * and how long (seconds) its heating relay was on.
 */
public class ConsumptionFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_room_readings, container, false);
    }

    @Override
    public void onResume() {
        super.onResume();
        Room room = ((IndividualRoomActivity) getActivity()).initAnimations();
        if (!(room instanceof ThermostatDevice)) {
            getActivity().finish();
            return;
        }
        getActivity().setTitle(R.string.individual_room_consumption);
        ThermostatDevice thermostat = (ThermostatDevice) room;
        ViewGroup readings = (ViewGroup) getView().findViewById(R.id.readings);
        readings.removeAllViews();
        // Raw values are divided by 1000.0 for the kWh format, so 12500 shows as 12.5.
        addReading(readings, R.string.consumption_last_7_days, getString(R.string.consumption_kwh, thermostat.getLastSyncTime() / 1000.0));
        addReading(readings, R.string.consumption_last_30_days, getString(R.string.consumption_kwh, thermostat.getLastRequestTime() / 1000.0));
        addReading(readings, R.string.consumption_relay_count, String.valueOf(thermostat.getNextUpdate()));
        // Seconds become hours by dividing by 3600.0, so 5400 gives 1.5; the relay count above is
        // shown as a plain integer.
        addReading(readings, R.string.consumption_relay_on_time, getString(R.string.consumption_hours, thermostat.getLastChangeTime() / 3600.0));
    }

    /**
     * Adds one label and value row; AdvancedReadingsFragment shares it.
     */
    static void addReading(ViewGroup readings, int labelRes, String value) {
        // Inflated against readings with attachToRoot false, so the row gets that parent's layout
        // parameters but is attached only once, by addView.
        View row = LayoutInflater.from(readings.getContext()).inflate(R.layout.reading_row, readings, false);
        ((TextView) row.findViewById(R.id.reading_label)).setText(labelRes);
        ((TextView) row.findViewById(R.id.reading_value)).setText(value);
        readings.addView(row);
    }
}
