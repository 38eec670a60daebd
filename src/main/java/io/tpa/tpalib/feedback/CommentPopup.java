/*
 * Shows a full-width popup with a text field for a comment, filled in with any earlier comment.
 * Clear empties the field and leaves the popup open. OK passes the current text to the listener
 * and closes it, and Cancel closes it without notifying anyone. show places it at top center,
 * yOffset pixels down, unless the activity is finishing.
 */
package io.tpa.tpalib.feedback;

import android.app.Activity;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.PopupWindow;

import io.tpa.tpalib.resources.ResourceIds;

public class CommentPopup {

    private static String TAG = "b";

    protected Activity activity;
    protected PopupWindow popupWindow;
    protected View contentView;

    private int yOffset;

    public CommentPopup(Activity activity, String previousComment, int yOffset, final OnCommentSubmitListener listener) {
        this.activity = activity;
        this.yOffset = yOffset;
        LayoutInflater inflater = LayoutInflater.from(activity);
        contentView = inflater.inflate(ResourceIds.LayoutIds.comment_popup, null);
        popupWindow = new PopupWindow(activity);
        popupWindow.setBackgroundDrawable(activity.getResources().getDrawable(ResourceIds.DrawableIds.popup_background));
        // Full width with wrapped height; this mode takes over from the 1×1 sizes set below.
        popupWindow.setWindowLayoutMode(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Lets the soft keyboard appear for the focused text field, which works together with
        // setFocusable(true) below so the field can take input.
        popupWindow.setInputMethodMode(PopupWindow.INPUT_METHOD_FROM_FOCUSABLE);
        popupWindow.setWidth(1);
        popupWindow.setHeight(1);
        popupWindow.setFocusable(true);
        popupWindow.setAnimationStyle(ResourceIds.StyleIds.PopupAnimations);
        popupWindow.setContentView(contentView);

        final EditText commentText = (EditText) contentView.findViewById(ResourceIds.ViewIds.feedback_comment_text);
        if(previousComment != null) {
            commentText.setText(previousComment);
            // Puts the cursor after the last character so typing continues the earlier comment.
            commentText.setSelection(previousComment.length());
        }

        contentView.findViewById(ResourceIds.ViewIds.feedback_button_clear).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                commentText.setText("");
            }
        });

        contentView.findViewById(ResourceIds.ViewIds.feedback_button_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A null listener is allowed; the popup still closes.
                if(listener != null) {
                    listener.onCommentEntered(commentText.getText().toString());
                }
                popupWindow.dismiss();
            }
        });

        contentView.findViewById(ResourceIds.ViewIds.feedback_button_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popupWindow.dismiss();
            }
        });

    }

    public void show(View relativeView) {
        if (!activity.isFinishing()) {
            popupWindow.showAtLocation(relativeView, Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, yOffset);
        }
    }

    public interface OnCommentSubmitListener {
        public void onCommentEntered(String comment);
    }


}
