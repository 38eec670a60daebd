/*
 * Welcome screen offering three routes: device setup, demo mode, or receiving a shared house.
 * Setup passes a gate in order. First, coarse location permission must be granted. Second, a
 * version and DeviceQuirks check may show a warning dialog whose OK still continues. Third, a
 * Bluetooth check either launches SetupActivity and finishes the host activity or asks the user to
 * turn Bluetooth on. After a permission grant, onRequestPermissionsResult re-enters the same gate.
 */
package com.obronex.cumulus.app.firstuse;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.obronex.cumulus.app.firstuse.setup.DeviceQuirks;
import com.obronex.cumulus.app.firstuse.setup.SetupActivity;
import com.obronex.cumulus.app.firstuse.setup.flow.ActivityTransition;
import com.obronex.cumulus.app.firstuse.setup.flow.DialogUtils;
import com.obronex.cumulus.app.sharepairings.receive.ReceivePairingsActivity;
import com.obronex.cumulus.connect.MdgProxy;
import com.obronex.cumulus.model.HouseManager;
import com.obronex.dna.icon.R;

public class WelcomeFragment extends Fragment implements View.OnClickListener {

    private TextView setupText;
    private TextView demoText;
    /**
     * Holds only the system-reject dialog, so that onDetach can dismiss it if it is still showing.
     */
    private android.support.v7.app.AlertDialog dialog;

    public static WelcomeFragment newInstance() {
        return new WelcomeFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_welcome, container, false);

        demoText = (TextView) view.findViewById(R.id.demo);
        demoText.setText(R.string.first_time_demo_mode);
        demoText.setOnClickListener(this);
        view.findViewById(R.id.receive_house).setOnClickListener(this);

        setupText = (TextView) view.findViewById(R.id.setup);
        setupText.setOnClickListener(this);

        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.setup:

                if (hasLocationPermission()) {
                    // SDK_INT above LOLLIPOP means API 22 or later. Older versions, and devices
                    // that DeviceQuirks reports as known, see the warning dialog before Bluetooth.
                    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP) {

                        if (!DeviceQuirks.isKnownDevice()) {
                            proceedWithBluetooth();
                        } else {
                            showSystemRejectDialog();
                        }

                    } else {

                        showSystemRejectDialog();

                    }
                } else {

                    // Nothing proceeds yet; onRequestPermissionsResult continues the flow once the
                    // user answers.
                    requestLocationPermission();

                }
                break;
            case R.id.demo:
                enterDemoMode();
                break;

            case R.id.receive_house: {
                Intent intent = new Intent(getActivity(), ReceivePairingsActivity.class);
                startActivity(intent);
                break;
            }
        }
    }

    /**
     * Only a warning: OK still continues with proceedWithBluetooth, while Cancel just closes the
     * dialog and leaves the user here.
     */
    private void showSystemRejectDialog() {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(getActivity());
        final View customView = getActivity().getLayoutInflater().inflate(R.layout.dialog_layout, null);
        builder.setView(customView);

        ImageView icon = (ImageView) customView.findViewById(R.id.icon);
        icon.setImageResource(R.drawable.icn_update_warning);

        TextView title = (TextView) customView.findViewById(R.id.title);
        title.setText(getActivity().getString(R.string.setup_default_system_reject_title));

        String body = getActivity().getString(R.string.setup_default_system_reject_body);
        TextView text = (TextView) customView.findViewById(R.id.textExplanation);
        text.setText(body);

        builder.setPositiveButton(getActivity().getString(R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                proceedWithBluetooth();
            }
        });

        builder.setNegativeButton(getActivity().getString(R.string.cancel), null);

        dialog = builder.show();
    }

    /**
     * If Bluetooth is off, this only offers to enable it. Setup starts on a later tap, once
     * isBluetoothEnabled returns true.
     */
    private void proceedWithBluetooth() {

        if (isBluetoothEnabled() == true) {
            startSetup();
        } else {
            enableBluetooth();
        }

    }

    /**
     * Shows nothing on a device without an adapter, so in that case setup cannot start from this
     * screen. OK calls BluetoothAdapter.enable(), which only requests the adapter be turned on and
     * returns before it is on.
     */
    private void enableBluetooth() {
        final BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (bluetoothAdapter != null && !bluetoothAdapter.isEnabled()) {
            new AlertDialog.Builder(getContext(), R.style.Theme_AppCompat_Light_Dialog_Alert)
                    .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            bluetoothAdapter.enable();
                        }
                    })
                    .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    })
                    .setMessage("Enable bluetooth")
                    .show();
        }
    }

    private boolean isBluetoothEnabled() {

        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (bluetoothAdapter == null) {
            // Device does not support Bluetooth.
            return false;
        } else if (!bluetoothAdapter.isEnabled()) {
            return false;
        }
        return true;
    }

    /**
     * Activates demo mode in MdgProxy and selects house -1 before handing over. A host that does
     * not implement FirstUseListener stays on this screen.
     */
    private void enterDemoMode() {
        MdgProxy.activateDemo();
        HouseManager.getInstance().selectHouse(-1);

        FragmentActivity activity = getActivity();
        if (activity instanceof FirstUseListener) {
            ((FirstUseListener) activity).proceedToMain();
        }
    }

    /**
     * Request code 1 links this request to the case handled in onRequestPermissionsResult. When a
     * rationale is due, the request waits until the explanation dialog is dismissed.
     */
    private void requestLocationPermission() {
        if (ContextCompat.checkSelfPermission(getActivity(), android.Manifest.permission.ACCESS_COARSE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {

            if (shouldShowRequestPermissionRationale(android.Manifest.permission.ACCESS_COARSE_LOCATION)) {

                String title = getString(R.string.setup_permission_request_title);
                String body = getString(R.string.setup_permission_request_body);
                DialogUtils.createDialogWithListener(getActivity(), R.drawable.icn_update_warning, title, body, new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        requestPermissions(new String[]{android.Manifest.permission.ACCESS_COARSE_LOCATION},
                                1);
                    }
                });

            } else {

                requestPermissions(new String[]{android.Manifest.permission.ACCESS_COARSE_LOCATION},
                        1);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {

            case 1: {

                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Applies the same version and DeviceQuirks gate as the setup click, so a
                    // grant resumes exactly where the click stopped.
                    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP && !DeviceQuirks.isKnownDevice()) {
                        proceedWithBluetooth();
                    } else {
                        showSystemRejectDialog();
                    }
                } else {
                    // A denial shows an explanation only; the user must tap setup again to be
                    // asked again.
                    String body = getString(R.string.setup_permission_denied_body);
                    String title = getString(R.string.setup_permission_denied_title);
                    DialogUtils.createDialog(getActivity(), R.drawable.icn_update_warning, title, body);
                }
                return;
            }
        }
    }

    /**
     * Finishing the host activity removes this screen from the back stack, so Back from
     * SetupActivity does not return here.
     */
    private void startSetup() {
        startActivity(new Intent(getActivity(), SetupActivity.class));
        ActivityTransition.applyTransition(getActivity());

        getActivity().finish();
    }

    private boolean hasLocationPermission() {
        return ContextCompat.checkSelfPermission(getActivity(), android.Manifest.permission.ACCESS_COARSE_LOCATION)
                == PackageManager.PERMISSION_GRANTED;
    }
}
