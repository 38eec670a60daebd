/*
 * Shows a one-time password, taken from the fragment arguments and regrouped with dashes, above a
 * bottom bar whose right button is hidden. The host activity must implement BottomBarListener, and
 * the bar's clicks go to it. SendPairingsActivity.setOtp creates this fragment and sets the "otp"
 * argument.
 */
package com.obronex.cumulus.app.sharepairings.send;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obronex.cumulus.app.firstuse.setup.BottomBar;
import com.obronex.cumulus.app.firstuse.setup.BottomBarListener;
import com.obronex.dna.icon.R;

public class OtpFragment extends Fragment {
    private BottomBarListener navigationListener;
    private String otp;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // The host activity handles the bottom bar's buttons, so attaching to any other
            // context fails here.
            navigationListener = (BottomBarListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException("must implement NavigationListener");
        }

        Bundle args = getArguments();
        // Arguments must be set before attach and must hold an "otp" string; setOtp in
        // SendPairingsActivity puts it under this key.
        otp = args.getString("otp");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle bundle) {
        View layout = inflater.inflate(R.layout.sharepairings_show_otp, container, false);
        TextView otpError = (TextView) layout.findViewById(R.id.otp_text);
        otpError.setText(formatOtp(otp));

        // Instantiate and add the BottomBar to the current view
        BottomBar bottomBar = new BottomBar(layout,  navigationListener);
        bottomBar.setRightVisible(false);
        return layout;
    }

    // Drops existing dashes and groups the characters by three, with at most three dashes
    private String formatOtp(String otp) {
        // Counts every group of three kept characters but writes a dash only after the first two
        // groups: "AB-CDEFGHIJ" gives "ABC-DEF-GHIJ", and an input of exactly six characters ends
        // with a dash, "ABC-DEF-".
        StringBuilder sb = new StringBuilder();
        int dashes = 0;
        int chars = 0;

        for (int i = 0; i < otp.length(); i++) {
            char c = otp.charAt(i);
            if (c != '-') {
                sb.append(c);
                chars++;
                if (chars == 3) {
                    chars = 0;
                    dashes++;
                    if (dashes < 3) {
                        sb.append("-");
                    }
                }
            }
        }

        return sb.toString();
    }
}
