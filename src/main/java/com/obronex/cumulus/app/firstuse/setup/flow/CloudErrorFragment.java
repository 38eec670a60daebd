/*
 * Error screen whose header and body text come from string resource ids passed to newInstance,
 * with a bottom bar offering retry, an optional back button, and a help action to continue anyway.
 * Bottom-bar clicks arrive here first. Retry and proceed become ErrorListener events, while back
 * is forwarded to the host's BottomBarListener only when it is enabled. The host activity must
 * implement both interfaces, which onAttach checks.
 */
package com.obronex.cumulus.app.firstuse.setup.flow;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obronex.cumulus.app.firstuse.setup.BottomBar;
import com.obronex.cumulus.app.firstuse.setup.BottomBarListener;
import com.obronex.cumulus.app.firstuse.setup.ErrorListener;
import com.obronex.cumulus.app.firstuse.setup.ErrorListener.ErrorType;
import com.obronex.dna.icon.R;

public class CloudErrorFragment extends Fragment implements BottomBarListener {
    private ErrorListener navigationListener;
    private BottomBarListener setupListener;
    private boolean showBack;

    /**
     * headerId and bodyId are string resource ids; they go to TextView.setText(int), which
     * resolves them as resources.
     */
    public static CloudErrorFragment newInstance(int headerId, int bodyId, boolean showBack) {
        Bundle arguments = new Bundle();
        arguments.putInt("header", headerId);
        arguments.putInt("body", bodyId);
        arguments.putBoolean("showBack", showBack);
        CloudErrorFragment fragment = new CloudErrorFragment();
        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_cloud_error_no_mdg, container, false);
        Bundle arguments = getArguments();

        ((TextView) root.findViewById(R.id.header)).setText(arguments.getInt("header"));
        ((TextView) root.findViewById(R.id.body)).setText(arguments.getInt("body"));
        // Kept in a field so onLeftClick can check it; it stays false until the view has been
        // created.
        showBack = arguments.getBoolean("showBack");

        new BottomBar(root, this)
                .setLeftVisible(showBack)
                .setHelpText(R.string.setup_error_proceed_anyways)
                .setRightText(R.string.setup_error_retry_connect)
                .setHelpAction(new Runnable() {
                    @Override
                    public void run() {
                        navigationListener.onEvent(ErrorType.PROCEED_TO_APP);
                    }
                });
        return root;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            setupListener = (BottomBarListener) context;
            navigationListener = (ErrorListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement NavigationListener");
        }
    }

    @Override
    public void onRightClick() {
        navigationListener.onEvent(ErrorType.RETRY_CLOUD_CONNECT);
    }

    @Override
    public void onLeftClick() {
        // This guard drops back clicks when back was configured as hidden.
        if (showBack) {
            setupListener.onLeftClick();
        }
    }
}
