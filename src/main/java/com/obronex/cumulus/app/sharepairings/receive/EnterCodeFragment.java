/*
 * Shows a code entry field with a bottom bar and checks the entered code when the bar's right
 * button is pressed. The hosting context acts as both listeners. A seven-character code is passed
 * to the host through setOtp, and then the host's own onRightClick advances the flow. The left
 * button hides the keyboard and forwards the back step to the host.
 */
package com.obronex.cumulus.app.sharepairings.receive;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import com.obronex.cumulus.app.firstuse.setup.BottomBar;
import com.obronex.cumulus.app.firstuse.setup.BottomBarListener;
import com.obronex.dna.icon.R;
import com.obronex.shared.view.KeyboardUtils;

public class EnterCodeFragment extends Fragment implements BottomBarListener {

    private EditText codeInput;
    private OtpListener otpListener;
    private BottomBarListener navigationListener;

    /**
     * The host context must implement both BottomBarListener and OtpListener. If either cast
     * fails, onAttach throws a ClassCastException before any view exists.
     */
    @Override
    public void onAttach(final Context context) {
        super.onAttach(context);
        try {
            navigationListener = (BottomBarListener) context;
            otpListener = (OtpListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException("must implement NavigationListener");
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        final View root = inflater.inflate(R.layout.sharepairings_entercode, container, false);
        codeInput = (EditText)root.findViewById(R.id.enterCodeEditText);
        codeInput.requestFocus();
        new BottomBar(root, this);
        return root;
    }

    @Override
    public void onRightClick() {
        final String code = codeInput.getText().toString();
        // The check is on length only, so exactly seven characters of any kind pass. Anything
        // shorter or longer, including empty input, only shows a toast and stays on this screen.
        if (code.length() != 7) {
            Toast.makeText(getActivity(), R.string.share_house_receive_otp_length_error, Toast.LENGTH_SHORT).show();
        } else {
            KeyboardUtils.hideKeyboard(getActivity(), codeInput);
            // setOtp must come before the host's onRightClick, because the host reads the stored
            // code when it moves on to pairing.
            otpListener.setOtp(code);
            navigationListener.onRightClick();
        }
    }

    @Override
    public void onLeftClick() {
        KeyboardUtils.hideKeyboard(getActivity(), codeInput);
        navigationListener.onLeftClick();
    }
}
