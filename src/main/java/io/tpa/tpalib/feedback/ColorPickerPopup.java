/*
 * Shows a small popup of color swatches beside a view and reports the color of the tapped swatch
 * to a listener. The constructor inflates the layout, wires each direct child that is not a view
 * group to one shared click handler, and then builds the popup around that layout. A click on a
 * Button with a ColorDrawable background passes that color on, and any Button click closes the
 * popup.
 */
package io.tpa.tpalib.feedback;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import io.tpa.tpalib.resources.ResourceIds;

public class ColorPickerPopup {

    private static String TAG = "a";

    protected Activity activity;
    protected PopupWindow popupWindow;
    protected LinearLayout contentView;

    private ColorPickerPopup.OnColorSelectedListener colorListener;


    public ColorPickerPopup(Activity activity, OnColorSelectedListener listener) {
        this.activity = activity;
        LayoutInflater inflater = LayoutInflater.from(activity);
        contentView = (LinearLayout) inflater.inflate(ResourceIds.LayoutIds.color_picker, null);
        this.colorListener = listener;
        // Must run after contentView is inflated, since it walks that view's children.
        bindColorItems();
        popupWindow = new PopupWindow(activity);
        popupWindow.setBackgroundDrawable(activity.getResources().getDrawable(ResourceIds.DrawableIds.popup_background_left));
        // The wrap-content layout mode decides the popup's size, so the 1×1 width and height set
        // next do not become its final size.
        popupWindow.setWindowLayoutMode(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        popupWindow.setWidth(1);
        popupWindow.setHeight(1);
        popupWindow.setTouchable(true);
        popupWindow.setFocusable(true);
        popupWindow.setOutsideTouchable(true);
        popupWindow.setAnimationStyle(ResourceIds.StyleIds.PopupAnimations);
        popupWindow.setContentView(contentView);
    }

    public void show(View relativeView) {
        if (!activity.isFinishing()) {
            // Anchored at the window's bottom-start corner. The x offset is half the anchor's
            // right edge minus 25 px, so a right edge of 200 gives 75, and the y offset is the
            // anchor's bottom edge.
            popupWindow.showAtLocation(relativeView, Gravity.START | Gravity.BOTTOM, relativeView.getRight() / 2 - 25, relativeView.getBottom());
        }
    }

    private void bindColorItems() {
        // Only direct children are bound; a nested group is skipped as a whole, so swatches inside
        // it get no listener.
        for(int i = 0; i < contentView.getChildCount(); i++) {
            View v = contentView.getChildAt(i);
            if(v instanceof ViewGroup) {
                continue;
            } else {
                v.setOnClickListener(colorClickListener);
            }
        }
    }

    private View.OnClickListener colorClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v instanceof Button) {
                if (v.getBackground() instanceof ColorDrawable) {
                    ColorDrawable coloredDrawable = (ColorDrawable) v.getBackground();
                    if(colorListener != null) {

                        // ColorDrawable.getColor exists only from Honeycomb on, so older systems
                        // read the color by rendering the drawable.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                            colorListener.onColorSelected(coloredDrawable.getColor());
                        } else {
                            colorListener.onColorSelected(colorOf(coloredDrawable));
                        }

                    }
                }
                popupWindow.dismiss();
            }

        }
    };
    /**
     * Draws the drawable onto a 1×1 bitmap and reads its single pixel, with each channel stored in
     * 4 bits. The bitmap is recycled before the value is returned.
     */
    private int colorOf(ColorDrawable drawable) {
        Bitmap bitmap = Bitmap.createBitmap(1,1, Bitmap.Config.ARGB_4444);
        Canvas canvas = new Canvas(bitmap);
        drawable.draw(canvas);
        int color = bitmap.getPixel(0,0);
        bitmap.recycle();
        return color;
    }

    public interface OnColorSelectedListener {
        public void onColorSelected(int colorId);
    }

}
