/*
 * Inflates a numeric keypad whose buttons send key events to whichever view has focus in the
 * hosting Activity's window. initKeyboard wires digit keys from a table, an OK key that sends
 * Enter and a backspace key that sends Delete. Each button stores its key code as a tag, which the
 * shared click listener reads back.
 */
package com.obronex.shared.view;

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

import com.obronex.shared.R;

public class CustomKeyboardView extends RelativeLayout {

	/**
	 * Triples of button id, digit label and key code; initKeyboard walks it in steps of 3.
	 */
	private int[] keyCodes = new int[] {

	R.id.button0, 1, KeyEvent.KEYCODE_1, R.id.button1, 2,
			KeyEvent.KEYCODE_2, R.id.button2, 3, KeyEvent.KEYCODE_3,

			R.id.button3, 4, KeyEvent.KEYCODE_4, R.id.button4, 5,
			KeyEvent.KEYCODE_5, R.id.button5, 6, KeyEvent.KEYCODE_6,

			R.id.button6, 7, KeyEvent.KEYCODE_7, R.id.button7, 8,
			KeyEvent.KEYCODE_8, R.id.button8, 9, KeyEvent.KEYCODE_9,

			R.id.button10, 0, KeyEvent.KEYCODE_0 };

	private View keyboardRoot;

	public CustomKeyboardView(Context context, AttributeSet attrs) {
		super(context, attrs);

		initKeyboard(context);
	}

	public void initKeyboard(Context context) {
		LayoutInflater inflater = LayoutInflater.from(context);

		keyboardRoot = inflater.inflate(R.layout.customkeyboard, this);

		// Returns before the Activity cast below, so layout previews show only the inflated keys.
		if (isInEditMode()) {
			return;
		}

		KeyClickListener keyClickListener = new KeyClickListener(
				(Activity) context);

		for (int i = 0; i < keyCodes.length; i += 3) {
			TextView keyView = (TextView) keyboardRoot.findViewById(keyCodes[i]);
			configureKey(keyClickListener, keyView, "" + keyCodes[i + 1],
					keyCodes[i + 2]);
		}

		TextView keyView = (TextView) keyboardRoot.findViewById(R.id.button11);
		configureKey(keyClickListener, keyView, context.getString(R.string.ok),
				KeyEvent.KEYCODE_ENTER);

		// The backspace button keeps its layout content; only its listener and the Delete key code
		// are set.
		View backspaceKeyView = keyboardRoot.findViewById(R.id.button9);
		backspaceKeyView.setOnClickListener(keyClickListener);
		backspaceKeyView.setTag(KeyEvent.KEYCODE_DEL);

	}

	public void configureKey(OnClickListener clickListener, TextView keyView,
			String text, int keyCode) {

		keyView.setText(text);
		keyView.setOnClickListener(clickListener);
		keyView.setHapticFeedbackEnabled(true);
		keyView.setSoundEffectsEnabled(true);
		keyView.setTag(keyCode);

	}

	private static class KeyClickListener implements OnClickListener {

		private final Activity activity;

		public KeyClickListener(Activity activity) {
			this.activity = activity;
		}

		@Override
		public void onClick(View v) {

			// With no focused view the press is dropped.
			View focusedView = activity.getWindow().getCurrentFocus();

			if (focusedView != null) {
				int keyCode = (Integer) v.getTag();

				focusedView
						.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);

				// A down then up pair, as a physical key press would send.
				focusedView.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN,
						keyCode));
				focusedView.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP,
						keyCode));
			}
		}
	}

	/**
	 * Consumes every touch so none reaches views behind the keyboard.
	 */
	public boolean onTouchEvent(MotionEvent e) {
		return true;
	};

}
