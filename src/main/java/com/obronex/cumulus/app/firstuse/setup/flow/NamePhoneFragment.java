/*
 * Lets the user enter a name for the phone, prefilled from the arguments, on a screen with a clear
 * button and a bottom bar. The bar's clicks come to this fragment first. Forward moves on only
 * when the name is valid, while back passes on a valid name silently and always goes back. Valid
 * names reach the activity as a TextListener, and navigation reaches it as a BottomBarListener.
 */
package com.obronex.cumulus.app.firstuse.setup.flow;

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
import com.obronex.cumulus.app.firstuse.setup.TextListener;
import com.obronex.dna.icon.R;
import com.obronex.shared.view.KeyboardUtils;

public class NamePhoneFragment extends Fragment implements View.OnClickListener, BottomBarListener {

    private TextListener createGroupListener;

    private BottomBarListener navigationListener;

    private EditText nameField;

    public NamePhoneFragment() {
        super();
    }

    @Override
    public void onAttach(final Context context) {
        super.onAttach(context);

        try {
            navigationListener = (BottomBarListener) context;
            // Both casts must succeed; either failure is rethrown with the context's name.
            createGroupListener = (TextListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString()
                    + " must implement CreateGroupListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        navigationListener = null;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        final View inflate = inflater.inflate(R.layout.fragment_phase_one_name_phone, container, false);

        // Bar clicks go to this fragment rather than straight to the activity, so the name can be
        // checked first.
        final BottomBar setupHelper = new BottomBar(inflate, this);
        final Bundle args = getArguments();
        final String name = args == null ? null : args.getString("phoneName");


        nameField = (EditText) inflate.findViewById(R.id.phone_name_field);
        inflate.findViewById(R.id.edit_btn).setOnClickListener(this);

        // Missing arguments, a missing name or an empty one all leave the field empty.
        if (name == null || name.equals("")) {
            nameField.setText("");
        } else {
            nameField.setText(name);
        }

        return inflate;
    }


    /**
     * Passes a valid name to the listener.
     *
     * @param showErrors Whether to show toasts describing named validation errors.
     * @return If the name is valid.
     */
    private boolean validateName(final boolean showErrors) {
        final String name = nameField.getText().toString();
        // Accepts 1 to 32 characters. An empty field gives the must-be-supplied message, a
        // 40-character name gives the max-length one, and neither reaches the listener.
        final boolean noName = name.length() == 0;
        final boolean nameTooLong = name.length() > 32;
        final boolean invalid = noName || nameTooLong;

        if (!invalid) {
            createGroupListener.onStringEntered(name);
        } else if (showErrors) {
            final int message = noName ? R.string.setup_name_must_be_supplied : R.string.setup_name_max_length;
            Toast.makeText(getActivity(), getResources().getString(message), Toast.LENGTH_SHORT).show();
        }
        return !invalid;
    }

    @Override
    public void onRightClick() {
        // The keyboard is hidden whether or not the name passes.
        KeyboardUtils.hideKeyboard(getActivity(), nameField);
        if (validateName(true)) {
            navigationListener.onRightClick();
        }
    }

    /**
     * Builds the fragment with the name stored under the key that onCreateView reads.
     */
    public static Fragment newInstance(final String name) {
        final Bundle bundle = new Bundle();
        bundle.putString("phoneName", name);
        final NamePhoneFragment nameHomeFrament = new NamePhoneFragment();
        nameHomeFrament.setArguments(bundle);
        return nameHomeFrament;
    }

    @Override
    public void onLeftClick() {
        KeyboardUtils.hideKeyboard(getActivity(), nameField);
        // The result is ignored: back is never blocked, but a valid name is still passed on.
        validateName(false);
        navigationListener.onLeftClick();
    }

    @Override
    public void onClick(final View v) {
        // Only clears the field; the cleared name is not reported until the next bar click.
        if (v.getId() == R.id.edit_btn) {
            nameField.setText("");
        }
    }
}
