/*
 * Shows a rename dialog for any SettingsItem and reports the result to a RenameListener. A
 * single-line field is filled with the item's label and capped at 30 characters. OK hands the text
 * to item.setLabel and then calls onSaved, while Cancel calls onCancelled.
 */
package com.obronex.cumulus.app.settings;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.Editable;
import android.text.InputFilter;
import android.util.Log;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.obronex.dna.icon.R;
import com.obronex.shared.view.KeyboardUtils;

public class RenameDialog {
	public interface RenameListener {
		public void onCancelled();

		public void onSaved();
	}

	private final Context	context;

	private final RenameListener	listener;

	public static final String	TAG	= "f";

	public RenameDialog(Context context, RenameListener listener) {
		this.context = context;
		this.listener = listener;
	}

	public void showRenameDialog(final SettingsItem item) {
        android.view.inputmethod.InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
		AlertDialog.Builder dialog = new AlertDialog.Builder(context);

		dialog.setTitle(R.string.settings_edit_location_rename);
		
		final EditText editText = new EditText(dialog.getContext());
		editText.setSingleLine(true);
        // The length filter also limits pasted text, so a saved label has at most 30 characters.
        editText.setFilters(new InputFilter[] {new InputFilter.LengthFilter(30) });
		editText.setTextColor(context.getResources().getColor(R.color.text_black));
		editText.setText(item.getLabel());

		dialog.setView(editText);

		dialog.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				// Closing the dialog with back or an outside touch calls neither listener method,
				// since only the two buttons are wired to it.
				listener.onCancelled();
			}
		});

		dialog.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				saveName(item, editText.getText());
			}
		});

		// Selecting all the text lets the first keystroke replace the old label.
		editText.selectAll();
		editText.requestFocus();
		AlertDialog dialogWindow = dialog.create();
		// Asks for the soft keyboard to be shown as soon as the dialog window opens.
		dialogWindow.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
		dialogWindow.show();
		// Styling is applied after show so it acts on the dialog as displayed.
		KeyboardUtils.styleDialog(dialogWindow, context.getResources());
	}

	private void saveName(SettingsItem item, Editable string) {
		Log.d(TAG, "saveName: " + string);
		item.setLabel(string.toString());

		// onSaved is called even when setLabel ignores the text, as DeviceEntry and
		// ThermostatEntry do for null or empty input.
		listener.onSaved();
	}
}
