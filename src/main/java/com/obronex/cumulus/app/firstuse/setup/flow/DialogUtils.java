/*
 * Static helpers that build AlertDialogs for setup screens and show them at once. showAlert uses
 * the builder's own title and message, while the other paths inflate dialog_layout with icon,
 * title and explanation views. createDialog and showDialog are thin wrappers that pass null for
 * their extra listener or button arguments.
 */
package com.obronex.cumulus.app.firstuse.setup.flow;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.obronex.dna.icon.R;

/**
 * Builds and shows setup dialogs on the support AlertDialog.
 */
public class DialogUtils
{
    /**
     * The OK button has no click listener, so pressing it only dismisses the dialog. The dismiss
     * listener, if given, runs for that dismissal and for any other.
     */
    public static void showAlert(Context context, String title, String message, DialogInterface.OnDismissListener listener)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setPositiveButton(context.getString(R.string.ok), null);
        if (listener != null)
        {
            builder.setOnDismissListener(listener);
        }

        builder.show();
    }

    public static AlertDialog createDialog(Activity activity, int iconResourceId, String title, String explanation)
    {
        // Same as createDialogWithListener with no dismiss listener.
        return  createDialogWithListener(activity, iconResourceId, title, explanation, null);
    }

    /**
     * Inflates dialog_layout as the dialog's content, shows the dialog and returns it to the
     * caller. A null title hides the title view.
     */
    public static AlertDialog createDialogWithListener(Activity activity, int iconResourceId, String title, String explanation, DialogInterface.OnDismissListener listener)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);

        LayoutInflater inflater = activity.getLayoutInflater();
        // Inflated with no parent, so the layout root's layout parameters are not applied; setView
        // supplies the dialog as its container.
        View view = inflater.inflate(R.layout.dialog_layout, null);

        builder.setView(view);

        ImageView icon = (ImageView) view.findViewById(R.id.icon);
        // The icon id is applied as given here; the -1 "no icon" convention of
        // showDialogWithCancel is not checked.
        icon.setImageResource(iconResourceId);

        TextView titleView = (TextView) view.findViewById(R.id.title);
        if (title != null)
        {
            titleView.setText(title);
        }
        else
        {
            titleView.setVisibility(View.GONE);
        }

        TextView textExplanation = (TextView) view.findViewById(R.id.textExplanation);
        textExplanation.setText(explanation);

        builder.setPositiveButton(activity.getString(R.string.ok), null);
        if (listener != null)
        {
            builder.setOnDismissListener(listener);
        }

        return builder.show();
    }

    /**
     * The result has the given positive button and a Cancel button in the negative slot.
     */
    public static void showDialog(Activity activity, int iconResourceId, String title, String explanation, String positiveButtonText, DialogInterface.OnClickListener listener)
    {
        showDialogWithCancel(activity, iconResourceId, title, explanation, positiveButtonText, listener, null, null);
    }

    public static void showDialogWithCancel(Activity activity, int iconResourceId, String title, String explanation, String positiveButtonText, DialogInterface.OnClickListener listener, String neegativeButtonText, DialogInterface.OnClickListener neegativeButtonListener)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);

        LayoutInflater inflater = activity.getLayoutInflater();
        View view = inflater.inflate(R.layout.dialog_layout, null);

        builder.setView(view);

        // An icon id of -1 means no icon is shown.
        ImageView icon = (ImageView) view.findViewById(R.id.icon);
        if (iconResourceId == -1)
        {
            icon.setVisibility(View.GONE);
        }
        else
        {
            icon.setImageResource(iconResourceId);
        }

        TextView titleView = (TextView) view.findViewById(R.id.title);
        if (title != null)
        {
            titleView.setText(title);
        }
        else
        {
            titleView.setVisibility(View.GONE);
        }

        TextView textExplanation = (TextView) view.findViewById(R.id.textExplanation);
        textExplanation.setText(explanation);

        // A null listener makes the positive button only dismiss the dialog.
        builder.setPositiveButton(positiveButtonText, listener);

        // With a negative label, the dialog has three buttons: positive, the caller's negative,
        // and Cancel moved to the neutral slot. Without one, Cancel takes the negative slot. In
        // both cases Cancel only dismisses.
        if (neegativeButtonText != null)
        {
            builder.setNegativeButton(neegativeButtonText, neegativeButtonListener);
            builder.setNeutralButton(activity.getString(R.string.cancel), null);
        }
        else
        {
            builder.setNegativeButton(activity.getString(R.string.cancel), null);

        }
        // Unlike createDialogWithListener, the shown dialog is not returned, so callers cannot
        // dismiss it themselves.
        builder.show();
    }
}
