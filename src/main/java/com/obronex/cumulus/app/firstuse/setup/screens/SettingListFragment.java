/*
 * Shows one setup setting as a single-choice list and sends an updated SelectedSetupValues to its
 * parent when the next button is tapped. newInstance packs the current values as an int array, the
 * setting kind as an ordinal, and two flags into the arguments. onCreate unpacks them and binds
 * the listeners to the parent fragment or to the activity. onCreateView builds the adapter for the
 * chosen setting, checks the row that matches the current value, and fills in the header, the
 * description and a help overlay. onRightClick reads the checked row back, turns it into a setting
 * value, and rebuilds the values object with only that field changed.
 */
package com.obronex.cumulus.app.firstuse.setup.screens;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obronex.cumulus.app.firstuse.InstallationCode;
import com.obronex.cumulus.app.firstuse.InstallationCode.ControlMode;
import com.obronex.cumulus.app.firstuse.InstallationCode.FlooringType;
import com.obronex.cumulus.app.firstuse.InstallationCode.RoomType;
import com.obronex.cumulus.app.firstuse.InstallationCode.SelectedSetupValues;
import com.obronex.cumulus.app.firstuse.InstallationCode.SensorType;
import com.obronex.cumulus.app.firstuse.InstallationCode.SetupTimer;
import com.obronex.cumulus.app.firstuse.setup.BottomBar;
import com.obronex.cumulus.app.firstuse.setup.BottomBarListener;
import com.obronex.cumulus.app.firstuse.setup.FlowListener;
import com.obronex.cumulus.app.firstuse.setup.flow.DialogUtils;
import com.obronex.dna.icon.R;

import java.util.ArrayList;
import java.util.List;

/**
 * List of choices for a specific kind of settings
 */
public class SettingListFragment extends android.support.v4.app.Fragment implements BottomBarListener {
    /**
     * Values received through the arguments; collectSettings builds a new object from them and
     * does not change this one.
     */
    private SelectedSetupValues settings;
    /**
     * Selects the branch in every switch below: the adapter, the texts, and which field
     * collectSettings replaces.
     */
    private SettingSelector.SettingType setting;
    private BottomBarListener navigationListener;
    private FlowListener settingsListener;
    private ListView settingsList;
    private RelativeLayout infoOverlay;
    /**
     * When true, the control-mode list gets a third, room-only entry.
     */
    private boolean breakout;

    /**
     * Registering this listener on the overlay makes the overlay clickable, so taps on it are
     * absorbed instead of reaching the list underneath; only the close button hides it.
     */
    private final View.OnClickListener overlayClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.close_button) {
                infoOverlay.setVisibility(View.GONE);
            } else if (v.getId() == R.id.info_overlay) {
                // Ignore click on overlay.
            }
        }
    };

    /**
     * Handed to the bottom bar as its help action, so the help button shows the overlay that
     * onCreateView filled in.
     */
    private final Runnable showOverlayTask = new Runnable() {
        @Override
        public void run() {
            infoOverlay.setVisibility(View.VISIBLE);
        }
    };

    /**
     * nestedFragment decides whether bindParent talks to the parent fragment or to the activity;
     * breakout is passed on to controlModeAdapter.
     */
    public static SettingListFragment newInstance(SelectedSetupValues settings, SettingSelector.SettingType setting, boolean nestedFragment, boolean breakout) {

        Bundle args = new Bundle();
        args.putIntArray("Settings", settings.toIntArray());
        args.putInt("SETTING", setting.ordinal());
        args.putBoolean("nestedFragment", nestedFragment);
        args.putBoolean("isBreakout", breakout);

        SettingListFragment fragment = new SettingListFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final Bundle args = getArguments();

        settings = SelectedSetupValues.fromIntArray(args.getIntArray("Settings"));
        // The ordinal saved by newInstance is turned back into an enum constant, so both sides
        // depend on the same constant order in SettingType.
        setting = SettingSelector.SettingType.values()[args.getInt("SETTING")];
        breakout = args.getBoolean("isBreakout", false);


        // Defaults to the activity when the flag is missing from the arguments.
        bindParent(args.getBoolean("nestedFragment", false));
    }

    /**
     * Binds the listeners to the parent fragment when nested, otherwise to the activity.
     */
    private void bindParent(boolean nestedFragment) {
        // In the nested case this is the hosting fragment, such as SettingOverviewFragment, which
        // then receives both the settings event and the navigation clicks.
        Object parentToUseAsNavigator = nestedFragment ? getParentFragment() : getActivity();
        try {
            navigationListener = (BottomBarListener) parentToUseAsNavigator;
            // One object must implement both interfaces; if either cast fails, the same exception
            // is thrown.
            settingsListener = (FlowListener) parentToUseAsNavigator;
        } catch (ClassCastException e) {
            throw new ClassCastException(parentToUseAsNavigator +
                    " must implement TechnicianListener");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_setting_list, container, false);

        /**
         * Bottom bar.
         */
        new BottomBar(view, this).setHelpAction(showOverlayTask);

        RelativeLayout settingsView = (RelativeLayout) view.findViewById(R.id.settings_view);

        settingsList = (ListView) view.findViewById(R.id.settings_list);

        infoOverlay = (RelativeLayout) view.findViewById(R.id.info_overlay);
        TextView infoHeader = (TextView) view.findViewById(R.id.info_subheader);
        TextView infoDescription = (TextView) view.findViewById(R.id.info_description);
        View closeButton = view.findViewById(R.id.close_button);

        closeButton.setOnClickListener(overlayClickListener);
        infoOverlay.setOnClickListener(overlayClickListener);

        // The help overlay reuses the header string and adds the longer help text for this
        // setting.
        infoHeader.setText(headerText());
        infoDescription.setText(helpText());


        // Must come after settingsList is looked up above, because populateList sets its adapter
        // and checked row.
        populateList();

        TextView headerText = (TextView) view.findViewById(R.id.header_text);
        headerText.setText(headerText());

        TextView descriptionText = (TextView) view.findViewById(R.id.description_text);
        descriptionText.setText(descriptionText());

        return view;
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }


    /**
     * Each adapter holds Integers: string resource ids for the labelled settings, and plain watt
     * values for OUTPUT. selectedItem must be of the same kind so that getPosition can find it by
     * equality. For example, with outputWatts 150 the list starts 0, 100, 125, 150, so row 3 is
     * checked. With 110, which is not in the list, the first row (0) is checked.
     */
    @SuppressWarnings("unchecked")
    private void populateList() {
        ArrayAdapter adapter;

        Integer selectedItem;

        switch (setting) {
            case SENSOR:
                adapter = sensorAdapter();
                selectedItem = InstallationCode.getSensorTypeLabel(settings.sensorType);
                break;
            case ROOM:
                adapter = roomAdapter();
                selectedItem = InstallationCode.getRoomTypeLabel(settings.roomType);
                break;
            case FLOOR:
                adapter = flooringAdapter();
                selectedItem = InstallationCode.getFlooringTypeLabel(settings.flooringType);
                break;
            case OUTPUT:
                adapter = outputAdapter();
                selectedItem = settings.outputWatts;
                break;
            case CONTROL_MODE:
                adapter = controlModeAdapter();
                selectedItem = InstallationCode.getControlModeLabel(settings.controlMode);
                break;
            case TIMER:
                adapter = timerAdapter();
                selectedItem = InstallationCode.getTimerLabel(settings.timer);
                break;
            // None of the six current constants reach this; a new SettingType without a case here
            // fails when the list is built.
            default:
                throw new IllegalArgumentException("Unsuported settings supplied: " + setting);
        }

        settingsList.setAdapter(adapter);
        // getPosition returns -1 when the value is absent, and the range check sends that case to
        // row 0.
        int index = adapter.getPosition(selectedItem);
        if (index > -1 && index < adapter.getCount()) {
            settingsList.setItemChecked(index, true);
        } else {
            settingsList.setItemChecked(0, true);
        }

    }

    /**
     * The order in which entries are added is the order of the rows on screen.
     */
    private ResourceAdapter roomAdapter() {
        List<Integer> options = new ArrayList<>();
        options.add(R.string.setup_installation_room_type_bathroom);
        options.add(R.string.setup_installation_room_type_bedroom);
        options.add(R.string.setup_installation_room_type_living_room);
        options.add(R.string.setup_installation_room_type_kitchen);

        return new ResourceAdapter(getActivity(), android.R.layout.simple_list_item_single_choice, options);
    }

    private ResourceAdapter flooringAdapter() {
        List<Integer> options = new ArrayList<>();
        options.add(R.string.setup_installation_flooring_type_tiles);
        options.add(R.string.setup_installation_flooring_type_hardwood);
        options.add(R.string.setup_installation_flooring_type_laminate);
        options.add(R.string.setup_installation_flooring_type_carpet);

        return new ResourceAdapter(getActivity(), android.R.layout.simple_list_item_single_choice, options);
    }

    /**
     * Produces 0, then 144 steps from 100 to 3675 in 25 W increments, then 6375: 146 entries in
     * total.
     */
    private FormattedAdapter outputAdapter() {
        List<Integer> options = new ArrayList<>();
        options.add(0);
        for (int i = 100; i <= 3675; i += 25) {
            options.add(i);
        }
        options.add(6375);

        return new FormattedAdapter(getActivity(), android.R.layout.simple_list_item_single_choice, options);
    }

    /**
     * Without breakout there are only two entries; a current value whose label is not in the list
     * falls back to row 0 in populateList.
     */
    private ResourceAdapter controlModeAdapter() {
        List<Integer> options = new ArrayList<>();
        options.add(R.string.setup_installation_control_mode_floor);
        options.add(R.string.setup_installation_control_mode_floor_room);
        if (breakout) {
            options.add(R.string.setup_installation_control_mode_room);
        }

        return new ResourceAdapter(getActivity(), android.R.layout.simple_list_item_single_choice, options);
    }


    /**
     * The entries are resource ids, shown through ResourceAdapter and converted back with
     * sensorTypeFromLabel.
     */
    private ResourceAdapter sensorAdapter() {
        List<Integer> options = new ArrayList<>();
        options.add(R.string.setup_installation_floor_sensor_aube_10k);
        options.add(R.string.setup_installation_floor_sensor_devi_15k);
        options.add(R.string.setup_installation_floor_sensor_eberle_33k);
        options.add(R.string.setup_installation_floor_sensor_ensto_47k);
        options.add(R.string.setup_installation_floor_sensor_fenix_10k);
        options.add(R.string.setup_installation_floor_sensor_oj_12k);
        options.add(R.string.setup_installation_floor_sensor_raychem_10k);
        options.add(R.string.setup_installation_floor_sensor_teplolux_6k8);
        options.add(R.string.setup_installation_floor_sensor_warmup_12k);

        return new ResourceAdapter(getActivity(), android.R.layout.simple_list_item_single_choice, options);
    }

    private ResourceAdapter timerAdapter() {
        List<Integer> options = new ArrayList<>();
        options.add(R.string.setup_installation_timer_on);
        options.add(R.string.setup_installation_timer_off);

        return new ResourceAdapter(getActivity(), android.R.layout.simple_list_item_single_choice, options);
    }

    /**
     * Stores string resource ids; getView replaces the text that the base adapter sets from the
     * Integer with the resolved string. The cast needs the row layout's root to be a TextView,
     * which holds for the single-choice layout used here.
     */
    private static class ResourceAdapter extends ArrayAdapter<Integer> {

        public ResourceAdapter(Context context, int LayoutId, List<Integer> options) {
            super(context, LayoutId, options);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final TextView item = (TextView) super.getView(position, convertView, parent);
            item.setText(item.getResources().getString(getItem(position)));
            return item;
        }
    }

    /**
     * Stores watt values and shows each one as InstallationCode.formatOutputWatts renders it,
     * while the Integer itself is what collectSettings reads back.
     */
    private static class FormattedAdapter extends ArrayAdapter<Integer> {
        public FormattedAdapter(Context context, int LayoutId, List<Integer> options) {
            super(context, LayoutId, options);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final TextView item = (TextView) super.getView(position, convertView, parent);
            final Integer outputVal = getItem(position);
            item.setText(InstallationCode.formatOutputWatts(getContext(), outputVal));
            return item;
        }
    }

    /**
     * Strings for headers of current setting
     */
    private String headerText() {

        int ressourceId;
        // headerText, descriptionText and helpText map the same six settings; a new SettingType
        // needs a case in each of them, or its text comes out empty.
        switch (setting) {
            case SENSOR:
                ressourceId = R.string.setup_input_sensor_header;
                break;
            case ROOM:
                ressourceId = R.string.setup_input_roomtype_header;
                break;
            case FLOOR:
                ressourceId = R.string.setup_input_flooring_header;
                break;
            case OUTPUT:
                ressourceId = R.string.setup_input_output_header;
                break;
            case CONTROL_MODE:
                ressourceId = R.string.setup_input_regulation_header;
                break;
            case TIMER:
                ressourceId = R.string.setup_input_timer_header;
                break;
            default:
                return "";
        }

        return getResources().getString(ressourceId);

    }

    /**
     * Strings for description of current setting
     */
    private String descriptionText() {

        int ressourceId;

        switch (setting) {
            case SENSOR:
                ressourceId = R.string.setup_input_sensor_description;
                break;
            case ROOM:
                ressourceId = R.string.setup_input_roomtype_description;
                break;
            case FLOOR:
                ressourceId = R.string.setup_input_flooring_description;
                break;
            case OUTPUT:
                ressourceId = R.string.setup_input_output_description;
                break;
            case CONTROL_MODE:
                ressourceId = R.string.setup_input_regulation_description;
                break;
            case TIMER:
                ressourceId = R.string.setup_input_timer_description;
                break;
            default:
                return "";
        }

        return getResources().getString(ressourceId);

    }

    /**
     * Strings for help of current setting
     */
    private String helpText() {

        int ressourceId;

        switch (setting) {
            case SENSOR:
                ressourceId = R.string.setup_technician_help_sensor;
                break;
            case ROOM:
                ressourceId = R.string.setup_technician_help_room;
                break;
            case FLOOR:
                ressourceId = R.string.setup_technician_help_flooring;
                break;
            case OUTPUT:
                ressourceId = R.string.setup_technician_help_output;
                break;
            case CONTROL_MODE:
                ressourceId = R.string.setup_technician_help_control;
                break;
            case TIMER:
                ressourceId = R.string.setup_technician_help_timer;
                break;
            default:
                return "";
        }

        return getResources().getString(ressourceId);

    }


    /**
     * When help is clicked
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Shows the same header and help text as the overlay, but in a dialog from the options
        // menu.
        if (item.getItemId() == R.id.action_help) {
            DialogUtils.createDialog(getActivity(), R.drawable.ic_action_install, headerText(), helpText());
            return true;
        }
        return super.onOptionsItemSelected(item);
    }


    /**
     * On next button
     */
    @Override
    public void onRightClick() {
        // The values are sent before navigating, so a nested host already holds the new selection
        // when it handles the click.
        settingsListener.onEvent(collectSettings());
        navigationListener.onRightClick();
    }

    /**
     * Starts from every field of the incoming values and overwrites just the one that belongs to
     * the current setting.
     */
    private SelectedSetupValues collectSettings() {
        FlooringType flooringType =  settings.flooringType;
        RoomType roomType = settings.roomType;
        SensorType sensorType = settings.sensorType;
        ControlMode controlMode = settings.controlMode;
        SetupTimer timer = settings.timer;
        int outputWatts = settings.outputWatts;

        //noinspection SuspiciousMethodCalls
        Integer selected = (Integer) settingsList.getAdapter().getItem(settingsList.getCheckedItemPosition());

        switch (setting) {
            case SENSOR:
                sensorType = InstallationCode.sensorTypeFromLabel(selected);
                break;
            case ROOM:
                roomType = InstallationCode.roomTypeFromLabel(selected);
                break;
            case FLOOR:
                flooringType = InstallationCode.flooringTypeFromLabel(selected);
                break;
            case OUTPUT:
                // Unboxed directly, because the output list holds watt values rather than resource
                // ids.
                outputWatts = selected;
                break;
            case CONTROL_MODE:
                controlMode = InstallationCode.controlModeFromLabel(selected);
                break;
            case TIMER:
                timer = InstallationCode.timerFromLabel(selected);
                break;
        }

        // Every field but the current setting keeps the value passed in, the extended ones too.
        if (settings.extended) {
            return new SelectedSetupValues(timer, flooringType, roomType, sensorType, controlMode, outputWatts,
                    settings.minFloor, settings.maxFloor, settings.frostProtection, settings.comfort, settings.eco);
        }
        // Non-extended values go through the six-argument constructor, so the extended fields are
        // not passed on.
        return new SelectedSetupValues(timer, flooringType, roomType, sensorType, controlMode, outputWatts);
    }


    /**
     * On previous button
     */
    @Override
    public void onLeftClick() {
        // Nothing is collected here, so going back discards any change made in the list.
        navigationListener.onLeftClick();
    }
}
