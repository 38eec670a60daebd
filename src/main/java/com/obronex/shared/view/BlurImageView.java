/*
 * Shows a shrunken copy of a bitmap that blurs in over 700 ms behind a background-colored wash and
 * fades out over 250 ms. showBitmap downscales the input, makes background-colored pixels
 * transparent and starts an animator that drives blurryness; each onDraw then updates the picture
 * for the current value. From API 17 a RenderScript blur writes into workingCopy; on older
 * versions updateWorkingCopyLegacy stacks jittered, rescaled, translucent copies onto workingCopy
 * a few at a time. hideBlur clears sourceBitmap so the picture stops changing, and workingCopy is
 * dropped when that fade ends.
 */
package com.obronex.shared.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.os.SystemClock;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicBlur;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.animation.DecelerateInterpolator;

import com.obronex.shared.R;

import java.util.Random;

/**
 * Super ghetto version of "blur".
 */
public class BlurImageView extends View {

	private RenderScriptBlur renderScriptBlur = null;

	/**
	 * Owns the RenderScript context, the input and output allocations sized to sourceBitmap, and
	 * the intrinsic blur; as an inner class it reads blurryness and writes workingCopy of the
	 * outer view.
	 */
	@TargetApi(17)
	private class RenderScriptBlur {

		private final RenderScript renderScript;
		private final Allocation inputAllocation;
		private final Allocation outputAllocation;
		private final ScriptIntrinsicBlur blurScript;
		private float appliedRadius;

		/**
		 * Sizes both allocations from the current sourceBitmap, so sourceBitmap must be set before
		 * construction.
		 */
		private RenderScriptBlur() {
			renderScript = RenderScript.create(getContext());
			inputAllocation = Allocation.createFromBitmap(renderScript,
					sourceBitmap, Allocation.MipmapControl.MIPMAP_NONE,
					Allocation.USAGE_SCRIPT);
			outputAllocation = Allocation.createTyped(renderScript,
					inputAllocation.getType());
			blurScript = ScriptIntrinsicBlur.create(renderScript,
					Element.U8_4(renderScript));
			appliedRadius = 0;

		}

		public void setSource(Bitmap bitmap) {
			inputAllocation.copyFrom(bitmap);
		}

		private void applyBlur() {
			// At a blurryness of 1 the radius is 8 pixels; at 0.5 it is 4.
			float radius = blurryness * 8;
			float delta = Math.abs(radius - appliedRadius);
			// Skips radius 0, which the intrinsic blur does not accept, and any change of 0.2
			// pixels or less, so nearby animation frames reuse the result already in workingCopy.
			if (radius > 0 && delta > 0.2f) {
				appliedRadius = radius;
				blurScript.setRadius(radius);
				blurScript.setInput(inputAllocation);
				blurScript.forEach(outputAllocation);
				outputAllocation.copyTo(workingCopy);
			}
		}

	}

	private int jitterRange;
	/**
	 * Legacy passes already drawn into workingCopy for the current bitmap; kept across frames so
	 * each frame only adds the missing ones.
	 */
	private int iterationsCompleted;
	private Bitmap sourceBitmap;
	private Paint paint;
	private Random random;

	private float blurryness = 0;
	private Bitmap workingCopy;
	private ObjectAnimator animator;
	private int backgroundColor;
	private int bitmapWidth;
	private int bitmapHeight;

	public BlurImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		DisplayMetrics metrics = getResources().getDisplayMetrics();
		// Eighty percent of the screen width with the low three bits cleared: a 1366 px wide
		// screen gives 1092, then 1088. The incoming specs are ignored and the view is square.
		int size = metrics.widthPixels * 8 / 10 & 0xFFF8;
		size = MeasureSpec.makeMeasureSpec(size, MeasureSpec.EXACTLY);

		setMeasuredDimension(size, size);
	}

	public float getBlurryness() {
		return blurryness;
	}

	public void setBlurryness(float f) {
		this.blurryness = f;
		invalidate();
	}

	public void showBitmap(Bitmap bitmap) {
		bitmapWidth = bitmap.getWidth();
		bitmapHeight = bitmap.getHeight();

		float density = getResources().getDisplayMetrics().density;
		float minTargetDensity = density * 2;

		int width = bitmapWidth;
		int height = bitmapHeight;

		float d = 1;
		// Halves the size until the halving factor reaches twice the density: density 1 halves
		// once, density 3 halves three times to an eighth. Each step rescales the previous result,
		// and & 0xFFFC rounds down to a multiple of 4.
		while (d < minTargetDensity) {
			width /= 2;
			height /= 2;
			d *= 2;
			bitmap = Bitmap.createScaledBitmap(bitmap, width & 0xFFFC,
					height & 0xFFFC, true);
		}

		sourceBitmap = stripBackground(bitmap);

		paint = new Paint();
		paint.setFilterBitmap(true);
		paint.setAntiAlias(false);

		// SRC_ATOP keeps the alpha of workingCopy, so copies drawn onto it land only on pixels
		// that are not transparent and never fill the stripped background.
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_ATOP));
		workingCopy = sourceBitmap.copy(Config.ARGB_8888, true);
		iterationsCompleted = 0;
		// A fixed seed gives the same jitter sequence for every bitmap shown.
		random = new Random(1);

		jitterRange = sourceBitmap.getWidth() / 20;

		if (supportsRenderScript()) {
			try {
				// Reused across bitmaps of the same size; another size needs allocations of its own.
				if (renderScriptBlur == null || renderScriptBlur.inputAllocation.getType().getX() != sourceBitmap.getWidth()
						|| renderScriptBlur.inputAllocation.getType().getY() != sourceBitmap.getHeight()) {
					if (renderScriptBlur != null)
						renderScriptBlur.renderScript.destroy();
					renderScriptBlur = new RenderScriptBlur();
				}
				renderScriptBlur.setSource(sourceBitmap);
			} catch (RuntimeException | LinkageError e) {
				// Without RenderScript the overlay still opens, showing the capture unblurred.
				Log.w("BlurImageView", "RenderScript not available: " + e);
				renderScriptBlur = null;
			}
		}

		if (animator != null) {
			animator.cancel();
		}
		animator = ObjectAnimator.ofFloat(this, "blurryness", 0f, 1.00f);
		animator.setDuration(700);
		animator.setInterpolator(new DecelerateInterpolator(1.5f));
		animator.start();
	}

	private boolean supportsRenderScript() {
		return android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1;
	}

	public boolean hasBitmap() {
		return sourceBitmap != null;
	}

	public void hideBlur() {
		if (hasBitmap()) {

			if (animator != null) {
				animator.cancel();
			}
			animator = ObjectAnimator.ofFloat(this, "blurryness", blurryness, 0f);
			animator.setDuration(250);
			animator.setInterpolator(new DecelerateInterpolator(2f / 3));
			animator.start();
			animator.addListener(new AnimatorListenerAdapter() {
				@Override
				public void onAnimationEnd(final Animator animation) {
					// If showBitmap ran again during the fade, sourceBitmap is set and the new
					// working copy is kept.
					if (sourceBitmap == null) {
						workingCopy = null;
					}
				}
			});

			// With sourceBitmap null, onDraw stops updating workingCopy and drawLegacy switches to
			// its fade-out alpha.
			sourceBitmap = null;
		}
	}

	/**
	 * A bit of an ugly hack to strip any background of the bitmap. Since we
	 * alpha blend several bitmaps on top of each other we don't want their
	 * "background" to "accumulate".
	 * 
	 * This method sets all pixels that are exactly "backgrund colored" to
	 * transparent.
	 */
	private Bitmap stripBackground(Bitmap bitmap) {

		Bitmap resultBitmap = bitmap.copy(Config.ARGB_8888, true);

		backgroundColor = getResources().getColor(R.color.background_color);
		final int transparent = 0;

		int w = resultBitmap.getWidth();
		int[] px = new int[w];

		for (int y = 0; y < resultBitmap.getHeight(); y++) {
			resultBitmap.getPixels(px, 0, w, 0, y, w, 1);

			for (int x = 0; x < w; x++) {
				if (px[x] == backgroundColor) {
					px[x] = transparent;
				}
			}

			resultBitmap.setPixels(px, 0, w, 0, y, w, 1);
		}

		return resultBitmap;
	}

	@Override
	protected void onDraw(Canvas canvas) {

		// Nothing is drawn before the first showBitmap or after a hide fade has finished.
		if (workingCopy == null)
			return;

		SystemClock.uptimeMillis();
		if (supportsRenderScript()) {
			drawRenderScript(canvas);
		} else {
			drawLegacy(canvas);
		}
	}

	private void drawLegacy(Canvas canvas) {
		if (sourceBitmap != null) {
			updateWorkingCopyLegacy();
		}

		// The wash becomes opaque at blurryness 0.5: 0.25 gives 127, 0.5 gives 255, and higher
		// values are clamped.
		int alpha = (int) (255 * blurryness * 2);
		// Shift and mask bind tighter than |, so this is the alpha byte over the background RGB.
		canvas.drawColor((alpha > 255 ? 255 : alpha) << 24
				| backgroundColor & 0xFFFFFF);

		// While shown, the image goes from 204 at blurryness 0 to 40 at 1; while hiding, from 40
		// at 1 to 0, so both meet at full blur.
		int alpha2 = sourceBitmap != null ? (int) (204 * (1 - blurryness * .8f))
				: (int) (204 * .2 * blurryness);
		paint.setAlpha(alpha2);
		Rect src = new Rect(0, 0, workingCopy.getWidth(), workingCopy.getHeight());
		Rect dst = new Rect(0, 0, bitmapWidth, bitmapHeight);
		canvas.drawBitmap(workingCopy, src, dst, paint);
	}

	private void drawRenderScript(Canvas canvas) {
		if (sourceBitmap != null && renderScriptBlur != null) {
			renderScriptBlur.applyBlur();
		}

		int alpha = (int) (255 * blurryness * 2);

		canvas.drawColor((alpha > 255 ? 255 : alpha) << 24
				| backgroundColor & 0xFFFFFF);

		Rect src = new Rect(0, 0, workingCopy.getWidth(), workingCopy.getHeight());
		Rect dst = new Rect(0, 0, bitmapWidth, bitmapHeight);
		canvas.drawBitmap(workingCopy, src, dst, paint);
	}

	protected void updateWorkingCopyLegacy() {
		boolean drawn = false;

		long t0 = SystemClock.uptimeMillis();
		Canvas canvas = new Canvas(workingCopy);

		// More blurryness allows more passes, 5 at 0 up to 55 at 1; passes already counted in
		// iterationsCompleted are not redrawn.
		int maxIterations = 5 + (int) (50 * blurryness);
		while (iterationsCompleted < maxIterations) {

			iterationsCompleted++;

			// Each pass scales the source to a smaller fraction, 0.298 at pass 1 down to 0.2 at
			// pass 50, and stretching it back with filtering softens it.
			float f = 0.30f - iterationsCompleted * .1f / 50;
			int width = (int) (sourceBitmap.getWidth() * f);
			int height = (int) (sourceBitmap.getHeight() * f);

			Bitmap bitmap = Bitmap.createScaledBitmap(sourceBitmap, width,
					height, true);

			Rect src = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());

			float ratio = iterationsCompleted / 50f;
			// Later passes are fainter: alpha 93 at pass 1, 14 at pass 50.
			paint.setAlpha((int) (95 * (1 - ratio * .85)));

			if (ratio < .1f)
				ratio = .1f;

			int count = 1;
			for (int i = 0; i < count; i++) {

				Rect dst = new Rect(jitter(ratio), jitter(ratio),
						workingCopy.getWidth() - jitter(ratio),
						workingCopy.getHeight() - jitter(ratio));

				Log.d("BlurImageView", "blurryness=" + blurryness + ", iterationsCompleted="
						+ iterationsCompleted + ", ratio=" + ratio + ", src=" + src + ", dst="
						+ dst);
				canvas.drawBitmap(bitmap, src, dst, paint);

			}
			drawn = true;
		}

		if (drawn) {
			Log.d("BlurImageView", "updateWorkingCopyLegacy took=" + (SystemClock.uptimeMillis() - t0));
		}
	}

	private int jitter(float ratio) {
		// Random.nextInt needs a positive bound, so the source must be at least 20 px wide; a
		// range of 10 gives -5 to 4 before scaling by ratio.
		return (int) ((random.nextInt(jitterRange) - jitterRange / 2) * ratio);
	}

}
