/*
 * Draws an image button that shows a border icon whose masked area is tinted with the selected
 * color. setColor rebuilds the tint layer by keeping only the parts of the border that the mask
 * marks, then sets a multiply filter with the color. draw paints the border and that tinted layer
 * centered over the normal button drawing.
 */
package io.tpa.tpalib.feedback;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.PorterDuffXfermode;
import android.util.AttributeSet;
import android.widget.ImageButton;

import io.tpa.tpalib.resources.ResourceIds;

public class ImageButtonSelectColor extends ImageButton {

    private static final String TAG = ImageButtonSelectColor.class.getSimpleName();

    private Bitmap borderBitmap;
    private Bitmap maskBitmap;
    private Bitmap colorBitmap;

    private Paint colorPaint;

    public ImageButtonSelectColor(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ImageButtonSelectColor(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        borderBitmap = BitmapFactory.decodeResource(getResources(), ResourceIds.DrawableIds.ic_border_color_white_24dp);
        maskBitmap = BitmapFactory.decodeResource(getResources(), ResourceIds.DrawableIds.ic_border_mask);
        colorBitmap = Bitmap.createBitmap(borderBitmap.getWidth(), borderBitmap.getHeight(), Bitmap.Config.ARGB_8888);
        colorPaint = new Paint();
    }

    public void setColor(int color) {

        // Turns each mask pixel white with alpha R+G+B−A, clamped to 0..255; opaque white gives
        // 765−255 = 510, clamped to 255, and opaque black gives 0.
        ColorMatrix alphaChannelMatrix = new ColorMatrix( new float[] {
                0,0,0,0,255,
                0,0,0,0,255,
                0,0,0,0,255,
                1,1,1,-1,0 }
        );
        ColorMatrixColorFilter bwFilter = new ColorMatrixColorFilter(alphaChannelMatrix);

        Paint maskPaint = new Paint();
        maskPaint.setColorFilter(bwFilter);
        // DST_IN keeps the border already on the canvas only where the filtered mask has alpha.
        maskPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));

        Canvas canvas = new Canvas(colorBitmap);

        canvas.drawBitmap(borderBitmap, 0, 0, null);
        canvas.drawBitmap(maskBitmap, 0,0, maskPaint);

        // Multiply tints the kept white pixels to the chosen color, and invalidate redraws the
        // button with it.
        colorPaint.setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.MULTIPLY));

        invalidate();
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        // Half the leftover space centers the icon; a 48 px button with a 24 px icon gives an
        // offset of 12.
        int xOffset = (this.getWidth() - borderBitmap.getWidth()) >> 1;
        int yOffset = (this.getHeight() - borderBitmap.getHeight()) >> 1;
        canvas.save();
        canvas.drawBitmap(borderBitmap, xOffset, yOffset, null);
        canvas.drawBitmap(colorBitmap, xOffset, yOffset, colorPaint);
        canvas.restore();

    }
}
