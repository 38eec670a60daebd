package com.obronex.cumulus.view;

import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.view.View;

import com.obronex.cumulus.app.CumulusApplication;

public class ViewUtils {

    /**
     * A function which sets the tint of the drawable as a resource id
     * @param drawable The drawable to tint
     * @param colorRes The resource id of the color to make the tint
     */
    public static void tintWithColorRes(Drawable drawable, int colorRes)
    {
        int color = CumulusApplication.getAppContext().getResources().getColor(colorRes);
        tint(drawable, color);
    }

    /**
     * A function which sets the tint of the drawable as a color
     * @param drawable The drawable to tint
     * @param color The color to make the tint
     */
    public static void tint(Drawable drawable, int color)
    {
        // The drawable is mutated so the tint does not spread to other users of the
        // same drawable state.
        drawable.mutate().setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }

    /**
     * A function which sets the tintlist of the drawable as a resource id
     * @param drawable The drawable to tint
     * @param colorRes The resource id of the tintlist to make the tint
     * example:
            <selector xmlns:android="http://schemas.android.com/apk/res/android">
                <item android:state_enabled="false" android:color="@color/grey300" />
                <item android:color="@color/grey50" />
            </selector>
     */
    public static void tintWithColorStateList(Drawable drawable, int colorRes)
    {
        // The drawable is wrapped and mutated, so the tint list applies only to this
        // instance and follows its enabled state.
        DrawableCompat.setTintList(DrawableCompat.wrap(drawable).mutate(), CumulusApplication.getAppContext().getResources().getColorStateList(colorRes));
    }

    /**
     * Can be used to set the enabled color and functionality for a view object
     */
    public static void setEnabledAppearance(View theView, boolean enabled)
    {
        if (theView == null)
        {
            return; // If nothing just return
        }

        theView.setEnabled(enabled);
        // A disabled view is drawn at 30% opacity. Enabling it sets full opacity again.
        theView.setAlpha(enabled ? 1.0f : 0.3f);
    }
}
