package com.obronex.shared.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.TextView;

import com.obronex.shared.R;

import java.text.NumberFormat;

/**
 * Small helpers for text input and the texts shown next to it.
 */
public final class KeyboardUtils {

    private KeyboardUtils() {
    }

    /**
     * Shows a temperature with one decimal and the degree sign, e.g. 21.5°.
     */
    public static void setTemperature(TextView view, double temperature) {
        // Uses the default locale, so the separator follows it (21,5° in some locales). The value
        // is rounded to one decimal, so 21.46 shows as 21.5.
        NumberFormat formatter = NumberFormat.getNumberInstance();
        formatter.setMinimumFractionDigits(1);
        formatter.setMaximumFractionDigits(1);
        view.setText(formatter.format(temperature) + "\u00b0");
    }

    public static void hideKeyboard(Activity activity, View view) {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        // Closes the keyboard for the window that holds the given view.
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * Gives the buttons of a shown dialog the app's accent colour.
     */
    public static void styleDialog(AlertDialog dialog, Resources resources) {
        int color = resources.getColor(R.color.active_red);
        int[] buttons = {DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_NEUTRAL};
        for (int which : buttons) {
            // getButton returns null for a button the dialog lacks or before the dialog is
            // created. Call this after show().
            Button button = dialog.getButton(which);
            if (button != null) {
                button.setTextColor(color);
            }
        }
    }
}
