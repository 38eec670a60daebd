/*
 * On-screen hex keypad that types into whichever view has focus in the hosting activity's window.
 * The layout is inflated into this view, and each button is tagged with an Android key code. One
 * shared click listener turns a click into a key-down and key-up pair for that code and sends both
 * to the focused view. The view must be created with an Activity context, and
 * setPositiveOnClickListener can swap the OK button's handling.
 */
package com.obronex.cumulus.app.firstuse;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.HapticFeedbackConstants;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obronex.dna.icon.R;

public class CustomHexKeyboardView extends RelativeLayout {

    /**
     * Inflating with a parent attaches the layout and returns that parent, so this holds this view
     * itself.
     */
    private View keypad;

    public CustomHexKeyboardView(Context context, AttributeSet attrs) {
        super(context, attrs);

        initKeypad(context);
    }

    public void initKeypad(Context context) {
        keypad = LayoutInflater.from(context).inflate(R.layout.hex_keypad_layout, this);
        // The layout preview stops here, before the Activity cast and click wiring that a
        // design-time context may not support.
        if (isInEditMode()) { // for visual editing preview
            return;
        }
        // Throws ClassCastException if the view is created from a context that is not an Activity.
        KeyClickListener keyClickListener = new KeyClickListener((Activity) context);

        bindKey(keyClickListener, (TextView) keypad.findViewById(R.id.button0), "0", KeyEvent.KEYCODE_0);
        bindKey(keyClickListener, (TextView) keypad.findViewById(R.id.button1), "1", KeyEvent.KEYCODE_1);
        bindKey(keyClickListener, (TextView) keypad.findViewById(R.id.button2), "2", KeyEvent.KEYCODE_2);
        bindKey(keyClickListener, (TextView) keypad.findViewById(R.id.button3), "3", KeyEvent.KEYCODE_3);
        bindKey(keyClickListener, (TextView) keypad.findViewById(R.id.button4), "4", KeyEvent.KEYCODE_4);
        bindKey(keyClickListener, (TextView) keypad.findViewById(R.id.button5), "5", KeyEvent.KEYCODE_5);
        bindKey(keyClickListener, (TextView) keypad.findViewById(R.id.button6), "6", KeyEvent.KEYCODE_6);
        bindKey(keyClickListener, (TextView) keypad.findViewById(R.id.button7), "7", KeyEvent.KEYCODE_7);
        bindKey(keyClickListener, (TextView) keypad.findViewById(R.id.button8), "8", KeyEvent.KEYCODE_8);
        bindKey(keyClickListener, (TextView) keypad.findViewById(R.id.button9), "9", KeyEvent.KEYCODE_9);

        bindKey(keyClickListener, (TextView) keypad.findViewById(R.id.buttonA), "A", KeyEvent.KEYCODE_A);
        bindKey(keyClickListener, (TextView) keypad.findViewById(R.id.buttonB), "B", KeyEvent.KEYCODE_B);
        bindKey(keyClickListener, (TextView) keypad.findViewById(R.id.buttonC), "C", KeyEvent.KEYCODE_C);
        bindKey(keyClickListener, (TextView) keypad.findViewById(R.id.buttonD), "D", KeyEvent.KEYCODE_D);
        bindKey(keyClickListener, (TextView) keypad.findViewById(R.id.buttonE), "E", KeyEvent.KEYCODE_E);
        bindKey(keyClickListener, (TextView) keypad.findViewById(R.id.buttonF), "F", KeyEvent.KEYCODE_F);

        bindKey(keyClickListener, (TextView) keypad.findViewById(R.id.buttonOK), context.getString(R.string.ok), KeyEvent.KEYCODE_ENTER);

        View backButton = keypad.findViewById(R.id.buttonBack);
        backButton.setOnClickListener(keyClickListener);
        // Back gets only the listener and the delete key code tag; its text and feedback flags
        // come from the layout.
        backButton.setTag(KeyEvent.KEYCODE_DEL);
    }

    /**
     * The key code is stored boxed as an Integer tag, which KeyClickListener reads back on click.
     */
    public void bindKey(OnClickListener listener, TextView button, String text, int keyCode) {
        button.setText(text);
        button.setOnClickListener(listener);
        button.setHapticFeedbackEnabled(true);
        button.setSoundEffectsEnabled(true);
        button.setTag(keyCode);
    }

    /**
     * The OK button keeps its ENTER tag but its click goes to the given listener, so no ENTER key
     * event is sent.
     */
    public void setPositiveOnClickListener(OnClickListener listener) {
        bindKey(listener, (TextView) keypad.findViewById(R.id.buttonOK), getContext().getString(R.string.ok), KeyEvent.KEYCODE_ENTER);
    }


    /**
     * Touches that land on the keypad background stop here instead of reaching views beneath it.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // consume touch events so they do not propagate
        return true;

    }

    private static class KeyClickListener implements OnClickListener {
        private final Activity activity;

        public KeyClickListener(Activity activity) {
            this.activity = activity;
        }

        @Override
        public void onClick(View v) {
            // With no focused view there is no target, so the click is ignored.
            View currentFocus = activity.getWindow().getCurrentFocus();
            if (currentFocus == null) {
                return;
            }
            // Every bound button and the back button carry an Integer tag set during initKeypad.
            int keyCode = (Integer) v.getTag();
            currentFocus.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
            // Sends down then up, like a hardware key press; for example, tapping A delivers
            // KEYCODE_A down and up to the focused view.
            currentFocus.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
            currentFocus.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
        }
    }
}
