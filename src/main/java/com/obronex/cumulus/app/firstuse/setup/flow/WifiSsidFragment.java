package com.obronex.cumulus.app.firstuse.setup.flow;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.obronex.cumulus.app.firstuse.BaseConnectManager;
import com.obronex.cumulus.app.firstuse.setup.BottomBar;
import com.obronex.cumulus.app.firstuse.setup.BottomBarListener;
import com.obronex.cumulus.app.firstuse.setup.SetupCallbacks;
import com.obronex.dna.icon.R;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

/**
 * Page where the user picks the home Wi-Fi network from the networks the thermostat and the phone
 * see; the choice reaches the host as SSID bytes through onWifiSsidChanged. Another network can be
 * typed in (MANUAL_WIFI) or, outside the overview, Wi-Fi can be skipped (SKIP_WIFI).
 */
public class WifiSsidFragment extends Fragment implements View.OnClickListener, BottomBarListener {
    private BottomBarListener setupListener;
    private SetupCallbacks createGroupListener;
    private ListView wifiList;
    private List<byte[]> networks;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // As in CustomSsidFragment, "nested" chooses parent fragment or activity as host.
        resolveListeners(getArguments().getBoolean("nested", false));
    }

    /**
     * Works the same as in WifiPasswordFragment: the host must implement both interfaces or
     * onCreate throws.
     */
    private void resolveListeners(boolean fromParentFragment) {
        Object component = fromParentFragment ? getParentFragment() : getActivity();
        try {
            setupListener = (BottomBarListener) component;
            createGroupListener = (SetupCallbacks) component;
        } catch (ClassCastException e) {
            throw new ClassCastException(component + " must implement CreateGroupListener");
        }
    }

    /**
     * The ssid is the decoded name of the earlier choice. It is only used to check that row again;
     * null checks nothing.
     */
    public static WifiSsidFragment newInstance(String ssid, boolean fromParentFragment) {
        Bundle arguments = new Bundle();
        arguments.putString("ssid", ssid);
        arguments.putBoolean("nested", fromParentFragment);
        WifiSsidFragment fragment = new WifiSsidFragment();
        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_wifi_ssid, container, false);

        new BottomBar(root, this);

        // networks keeps the raw SSID bytes and names holds their UTF-8 text in the same order. A
        // list position therefore picks the same network in both lists.
        networks = BaseConnectManager.getInstance().getPayloads();
        List<String> names = new ArrayList<>();
        for (byte[] network : networks) {
            names.add(new String(network, Charset.forName("UTF-8")));
        }
        wifiList = (ListView) root.findViewById(R.id.wifi_list);
        // Names are decoded for display only. The bytes in networks are what reach the host,
        // unchanged even if they are not valid UTF-8.
        wifiList.setAdapter(new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_single_choice, names));
        // The network chosen before is checked again when it is still in the list.
        int selected = names.indexOf(getArguments().getString("ssid"));
        // indexOf finds the first equal name, so of two networks with the same name only the first
        // is checked.
        if (selected != -1) {
            wifiList.setItemChecked(selected, true);
        }

        root.findViewById(R.id.manual_wifi).setOnClickListener(this);
        View skip = root.findViewById(R.id.skip_wifi);
        skip.setOnClickListener(this);
        // The overview has no way to save without Wi-Fi, so skipping is offered only in the flow.
        skip.setVisibility(getArguments().getBoolean("nested", false) ? View.GONE : View.VISIBLE);

        return root;
    }

    @Override
    public void onRightClick() {
        // With nothing checked, the user gets a toast and the page stays; the host is not called.
        int position = wifiList.getCheckedItemPosition();
        if (position == ListView.INVALID_POSITION) {
            Toast.makeText(getActivity(), getResources().getString(R.string.setup_ssid_must_be_supplied),
                    Toast.LENGTH_SHORT).show();
            return;
        }
        // Sends the stored bytes, not the shown name.
        createGroupListener.onWifiSsidChanged(networks.get(position));
        setupListener.onRightClick();
    }

    @Override
    public void onLeftClick() {
        setupListener.onLeftClick();
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.manual_wifi) {
            // Neither event passes an SSID; the host decides where the flow goes next.
            createGroupListener.onEvent(SetupCallbacks.HouseAction.MANUAL_WIFI);
        } else if (view.getId() == R.id.skip_wifi) {
            createGroupListener.onEvent(SetupCallbacks.HouseAction.SKIP_WIFI);
        }
    }
}
