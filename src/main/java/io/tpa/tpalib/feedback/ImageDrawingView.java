/*
 * Lets the user draw freehand strokes over an image shown in an ImageView. Each touch is mapped
 * through the inverted image matrix into bitmap pixels and added to a path. Each path has its own
 * paint, kept at the same index in a second list. onDraw maps the paths back onto the screen, and
 * getDrawingBitmap paints them at full resolution onto a copy of the bitmap.
 */
package io.tpa.tpalib.feedback;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

import io.tpa.tpalib.resources.ResourceIds;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows the screenshot and lets the finger draw lines on it. Lines are kept in the bitmap's own
 * coordinates, so they land on the same pixels in the picture that is sent.
 */
public class ImageDrawingView extends ImageView {

    /**
     * Parallel lists: paints.get(i) styles paths.get(i), so every add or remove must touch both
     * lists.
     */
    private final List<Path> paths = new ArrayList<>();
    private final List<Paint> paints = new ArrayList<>();
    /**
     * Read once from a dimension resource; strokes are drawn through the image matrix, so this
     * width scales with the image on screen.
     */
    private final float paintWidth;
    /**
     * Stays 0, a fully transparent color, until setDrawColor is called; only strokes started
     * afterwards use a new color.
     */
    private int drawColor;
    /**
     * The stroke being drawn; null between an ACTION_UP and the next ACTION_DOWN.
     */
    private Path currentPath;

    public ImageDrawingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paintWidth = getResources().getDimension(ResourceIds.DimenIds.ui_draw_paint_width);
    }

    public void setDrawColor(int color) {
        drawColor = color;
    }

    public void undo() {
        if (!paths.isEmpty()) {
            paths.remove(paths.size() - 1);
            paints.remove(paints.size() - 1);
            invalidate();
        }
    }

    public void clear() {
        paths.clear();
        paints.clear();
        invalidate();
    }

    /**
     * A copy of the screenshot with the lines drawn on it, or null when no screenshot is shown.
     */
    public Bitmap getDrawingBitmap() {
        Drawable drawable = getDrawable();
        if (!(drawable instanceof BitmapDrawable)) return null;
        // The copy is mutable (second argument true), which drawing on it through a Canvas needs;
        // the displayed bitmap gets no strokes.
        Bitmap drawing = ((BitmapDrawable) drawable).getBitmap().copy(BitmapUtils.bitmapConfig, true);
        // The paths are already in bitmap coordinates, so they are drawn with no transform.
        drawPaths(new Canvas(drawing));
        return drawing;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Without an image there is nothing to map into, so the touch is not consumed.
        if (getDrawable() == null) return false;
        Matrix toBitmap = new Matrix();
        // The image matrix maps bitmap pixels to view content, so its inverse maps a touch back.
        // Padding is removed first because onDraw adds it before the matrix. Example: a matrix
        // that scales by 2 and left padding 10 map a touch at x 110 to bitmap x 50.
        getImageMatrix().invert(toBitmap);
        float[] point = {event.getX() - getPaddingLeft(), event.getY() - getPaddingTop()};
        toBitmap.mapPoints(point);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Each down starts a new stroke with a new paint, so a later color change leaves
                // earlier strokes as they were.
                currentPath = new Path();
                currentPath.moveTo(point[0], point[1]);
                Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
                paint.setColor(drawColor);
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(paintWidth);
                paint.setStrokeCap(Paint.Cap.ROUND);
                paint.setStrokeJoin(Paint.Join.ROUND);
                paths.add(currentPath);
                paints.add(paint);
                break;
            case MotionEvent.ACTION_MOVE:
            case MotionEvent.ACTION_UP:
                // The null check covers a move or up that arrives with no down before it.
                if (currentPath != null) currentPath.lineTo(point[0], point[1]);
                // An up adds the last point and ends the stroke; moves after it are ignored until
                // the next down.
                if (event.getActionMasked() == MotionEvent.ACTION_UP) currentPath = null;
                break;
            default:
                // Other actions, such as cancel or a second pointer, are not consumed and cause no
                // redraw.
                return false;
        }
        invalidate();
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Saved and restored so that the padding and matrix transform do not stay on the canvas
        // after this view draws.
        canvas.save();
        canvas.translate(getPaddingLeft(), getPaddingTop());
        // Padding, then the image matrix: this places the bitmap-coordinate paths on the matching
        // pixels of the shown image.
        canvas.concat(getImageMatrix());
        drawPaths(canvas);
        canvas.restore();
    }

    private void drawPaths(Canvas canvas) {
        for (int i = 0; i < paths.size(); i++) {
            canvas.drawPath(paths.get(i), paints.get(i));
        }
    }
}
