package com.obronex.cumulus.animation;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

/**
 * Fades views in and out with view animations. A fade-in makes the view visible at once, a fade-out
 * hides it at once; the running animation keeps it drawn until it ends, so a listener the caller
 * sets on the returned animation replaces nothing the view needs.
 */
public final class ViewAnimations {

    /**
     * Only static helpers; never instantiated.
     */
    private ViewAnimations() {
    }

    public static Animation fadeIn(View view, int anim) {
        Animation animation = AnimationUtils.loadAnimation(view.getContext(), anim);
        // Made visible before starting, so the first frame of the fade is drawn.
        view.setVisibility(View.VISIBLE);
        view.startAnimation(animation);
        return animation;
    }

    public static Animation fadeOut(View view, int anim) {
        Animation animation = AnimationUtils.loadAnimation(view.getContext(), anim);
        view.startAnimation(animation);
        // Hidden right after the start; the running animation keeps the view drawn until it ends,
        // so no end listener is needed to hide it.
        view.setVisibility(View.INVISIBLE);
        return animation;
    }

    public static Animation fadeInAnimation(View view) {
        return fadeIn(view, android.R.anim.fade_in);
    }

    public static Animation fadeOutAnimation(View view) {
        return fadeOut(view, android.R.anim.fade_out);
    }

    public static void fadeIn(View view) {
        fadeInAnimation(view);
    }

    public static void fadeOut(View view) {
        fadeOutAnimation(view);
    }

    public static void fadeInIfHidden(View view) {
        // A view already visible is left alone, so repeated calls do not restart the fade.
        if (view.getVisibility() != View.VISIBLE) {
            fadeInAnimation(view);
        }
    }

    public static void fadeOutIfVisible(View view) {
        // Only a visible view fades out; a hidden one is not flashed back.
        if (view.getVisibility() == View.VISIBLE) {
            fadeOutAnimation(view);
        }
    }

    /**
     * Draws the view as the window shows it into a new bitmap; the caller recycles it.
     */
    public static Bitmap captureWindowBitmap(Activity activity, View view) {
        // Bitmap.createBitmap throws on a width or height of 0, so a view not yet laid out gives a
        // 1x1 bitmap.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(view.getWidth(), 1), Math.max(view.getHeight(), 1),
                Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }
}
