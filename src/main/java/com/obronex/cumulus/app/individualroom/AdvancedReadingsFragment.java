/*
 * Fragment that fills the shared readings layout with three floor rows for the activity's current
 * room each time it resumes, and closes the activity when that room does not implement
 * Measurements.
 */
package com.obronex.cumulus.app.individualroom;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.obronex.cumulus.model.Room;
import com.obronex.cumulus.status.Measurements;
import com.obronex.dna.icon.R;

/**
 * The floor readings of a zone: its floor temperature and its floor limits.
 */
public class AdvancedReadingsFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_room_readings, container, false);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The room is fetched again on every resume, so the rows follow its latest state rather
        // than the state when the fragment was created.
        Room room = ((IndividualRoomActivity) getActivity()).initAnimations();
        if (!(room instanceof Measurements)) {
            getActivity().finish();
            return;
        }
        getActivity().setTitle(R.string.individual_room_consumption);
        Measurements measurements = (Measurements) room;
        ViewGroup readings = (ViewGroup) getView().findViewById(R.id.readings);
        // Cleared first so a second resume rebuilds the three rows instead of adding more.
        readings.removeAllViews();
        ConsumptionFragment.addReading(readings, R.string.readings_floor_temperature, getString(R.string.temperature_format, measurements.getTemperature()));
        // All three values go through the same temperature format string.
        ConsumptionFragment.addReading(readings, R.string.readings_min_floor, getString(R.string.temperature_format, measurements.getEnergy()));
        ConsumptionFragment.addReading(readings, R.string.readings_max_floor, getString(R.string.temperature_format, measurements.getPower()));
    }
}
