/*
 * Shows one help page: a text from the arguments and, for image ids 1 to 3, a looping
 * frame-by-frame animation in an ImageView. onResume builds a fresh FrameAnimator and starts it,
 * unless no sequence matches or animations are turned off, in which case the image is hidden.
 * onPause stops the animator and drops it, so each resume starts again from the first frame. The
 * animator runs a Runnable on the main looper that reposts itself with the next frame's delay. It
 * decodes each frame into one reused bitmap, so a long sequence does not allocate a bitmap per
 * frame.
 */
package com.obronex.cumulus.app.firstuse.setup.flow;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.obronex.cumulus.app.CumulusApplication;
import com.obronex.dna.icon.R;

import java.lang.ref.SoftReference;

public class HelpFragment extends Fragment {

    private ImageView helpImage;
    private FrameAnimator animator;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final Bundle args = getArguments();
        final View view = inflater.inflate(R.layout.fragment_generic_help, container, false);
        final TextView textView = (TextView) view.findViewById(R.id.help_text);
        // HelpText must be a string resource id; getInt returns 0 if the key is missing.
        textView.setText(args.getInt("HelpText"));
        // Kept for createAnimation, which runs later, in onResume.
        helpImage = (ImageView) view.findViewById(R.id.help_image);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // A new animator is built each time, since onPause throws the old one away.
        animator = createAnimation();
        if (animator != null && !CumulusApplication.areAnimationsDisabled()) {
            animator.start();
        } else {
            // Covers both an unknown image id and animations turned off. In the second case the
            // constructor has already set the first frame, but the view is hidden anyway.
            helpImage.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stopping lets the posted task end on its next run instead of posting again.
        if (animator != null) {
            animator.stop();
            animator = null;
        }
    }

    private FrameAnimator createAnimation() {
        final Bundle args = getArguments();
        // A missing HelpImage reads as 0 and falls to default, which gives no animation.
        switch (args.getInt("HelpImage")) {
            case 1: {
                //dominion_step_1
                final int[] frames = new int[]{R.drawable.dominion_step_1_00024, R.drawable.dominion_step_1_00025, R.drawable.dominion_step_1_00026, R.drawable.dominion_step_1_00027, R.drawable.dominion_step_1_00028, R.drawable.dominion_step_1_00029, R.drawable.dominion_step_1_00030, R.drawable.dominion_step_1_00031, R.drawable.dominion_step_1_00032, R.drawable.dominion_step_1_00033, R.drawable.dominion_step_1_00034, R.drawable.dominion_step_1_00035, R.drawable.dominion_step_1_00036, R.drawable.dominion_step_1_00037, R.drawable.dominion_step_1_00038, R.drawable.dominion_step_1_00039, R.drawable.dominion_step_1_00040, R.drawable.dominion_step_1_00041, R.drawable.dominion_step_1_00042, R.drawable.dominion_step_1_00043, R.drawable.dominion_step_1_00044, R.drawable.dominion_step_1_00045, R.drawable.dominion_step_1_00046, R.drawable.dominion_step_1_00047, R.drawable.dominion_step_1_00048, R.drawable.dominion_step_1_00049, R.drawable.dominion_step_1_00050, R.drawable.dominion_step_1_00051, R.drawable.dominion_step_1_00052, R.drawable.dominion_step_1_00053, R.drawable.dominion_step_1_00054, R.drawable.dominion_step_1_00055, R.drawable.dominion_step_1_00056, R.drawable.dominion_step_1_00057, R.drawable.dominion_step_1_00058, R.drawable.dominion_step_1_00059, R.drawable.dominion_step_1_00060, R.drawable.dominion_step_1_00061, R.drawable.dominion_step_1_00062, R.drawable.dominion_step_1_00063, R.drawable.dominion_step_1_00064};
                // One delay per frame, in milliseconds: the first and last frames hold 900 and the
                // rest 33, so the loop pauses at both ends.
                final int[] delays = new int[]{900, 33, 33, 33, 33, 33, 33, 33, 33, 33, 33, 33, 33, 33, 33, 33, 33, 33, 33, 33, 33, 33, 33, 33, 33, 33, 33, 33, 33, 33, 33, 33, 33, 33, 33, 33, 33, 33, 33, 33, 900};
                return new FrameAnimator(helpImage, frames, delays);
            }
            case 2: {
                //dominion_step_2
                final int[] frames = new int[]{R.drawable.dominion_step_2_00078, R.drawable.dominion_step_2_00079, R.drawable.dominion_step_2_00080, R.drawable.dominion_step_2_00081, R.drawable.dominion_step_2_00082, R.drawable.dominion_step_2_00083, R.drawable.dominion_step_2_00084, R.drawable.dominion_step_2_00085, R.drawable.dominion_step_2_00086, R.drawable.dominion_step_2_00087, R.drawable.dominion_step_2_00088, R.drawable.dominion_step_2_00089, R.drawable.dominion_step_2_00090, R.drawable.dominion_step_2_00091, R.drawable.dominion_step_2_00092, R.drawable.dominion_step_2_00093, R.drawable.dominion_step_2_00094, R.drawable.dominion_step_2_00095, R.drawable.dominion_step_2_00096, R.drawable.dominion_step_2_00097, R.drawable.dominion_step_2_00098, R.drawable.dominion_step_2_00099, R.drawable.dominion_step_2_00100, R.drawable.dominion_step_2_00101, R.drawable.dominion_step_2_00102, R.drawable.dominion_step_2_00103, R.drawable.dominion_step_2_00104, R.drawable.dominion_step_2_00105, R.drawable.dominion_step_2_00106, R.drawable.dominion_step_2_00107, R.drawable.dominion_step_2_00108, R.drawable.dominion_step_2_00109, R.drawable.dominion_step_2_00110, R.drawable.dominion_step_2_00111, R.drawable.dominion_step_2_00112, R.drawable.dominion_step_2_00113, R.drawable.dominion_step_2_00114};
                // Evenly paced at 100 ms per frame.
                final int[] delays = new int[]{100, 100, 100, 100, 100, 100, 100, 100, 100, 100, 100, 100, 100, 100, 100, 100, 100, 100, 100, 100, 100, 100, 100, 100, 100, 100, 100, 100, 100, 100, 100, 100, 100, 100, 100, 100, 100};
                return new FrameAnimator(helpImage, frames, delays);
            }
            case 3: {
                //dominion_step_3
                final int[] frames = new int[]{R.drawable.dominion_step_3_00078, R.drawable.dominion_step_3_00079, R.drawable.dominion_step_3_00080, R.drawable.dominion_step_3_00081, R.drawable.dominion_step_3_00082, R.drawable.dominion_step_3_00083, R.drawable.dominion_step_3_00084, R.drawable.dominion_step_3_00085, R.drawable.dominion_step_3_00086, R.drawable.dominion_step_3_00087, R.drawable.dominion_step_3_00088, R.drawable.dominion_step_3_00089, R.drawable.dominion_step_3_00090, R.drawable.dominion_step_3_00091, R.drawable.dominion_step_3_00092, R.drawable.dominion_step_3_00093, R.drawable.dominion_step_3_00094, R.drawable.dominion_step_3_00095, R.drawable.dominion_step_3_00096, R.drawable.dominion_step_3_00097, R.drawable.dominion_step_3_00098, R.drawable.dominion_step_3_00099, R.drawable.dominion_step_3_00100, R.drawable.dominion_step_3_00101, R.drawable.dominion_step_3_00102, R.drawable.dominion_step_3_00103, R.drawable.dominion_step_3_00104, R.drawable.dominion_step_3_00105, R.drawable.dominion_step_3_00106, R.drawable.dominion_step_3_00107, R.drawable.dominion_step_3_00108, R.drawable.dominion_step_3_00109, R.drawable.dominion_step_3_00110, R.drawable.dominion_step_3_00111, R.drawable.dominion_step_3_00112, R.drawable.dominion_step_3_00113, R.drawable.dominion_step_3_00114, R.drawable.dominion_step_3_00115, R.drawable.dominion_step_3_00116, R.drawable.dominion_step_3_00117, R.drawable.dominion_step_3_00118, R.drawable.dominion_step_3_00119, R.drawable.dominion_step_3_00120, R.drawable.dominion_step_3_00121, R.drawable.dominion_step_3_00122, R.drawable.dominion_step_3_00123, R.drawable.dominion_step_3_00124, R.drawable.dominion_step_3_00125, R.drawable.dominion_step_3_00126, R.drawable.dominion_step_3_00127, R.drawable.dominion_step_3_00128, R.drawable.dominion_step_3_00129, R.drawable.dominion_step_3_00130, R.drawable.dominion_step_3_00131, R.drawable.dominion_step_3_00132, R.drawable.dominion_step_3_00133, R.drawable.dominion_step_3_00134, R.drawable.dominion_step_3_00135, R.drawable.dominion_step_3_00136, R.drawable.dominion_step_3_00137, R.drawable.dominion_step_3_00138, R.drawable.dominion_step_3_00139, R.drawable.dominion_step_3_00140, R.drawable.dominion_step_3_00141, R.drawable.dominion_step_3_00142, R.drawable.dominion_step_3_00143, R.drawable.dominion_step_3_00144, R.drawable.dominion_step_3_00145, R.drawable.dominion_step_3_00146, R.drawable.dominion_step_3_00147, R.drawable.dominion_step_3_00148, R.drawable.dominion_step_3_00149, R.drawable.dominion_step_3_00150, R.drawable.dominion_step_3_00151, R.drawable.dominion_step_3_00152, R.drawable.dominion_step_3_00153, R.drawable.dominion_step_3_00154, R.drawable.dominion_step_3_00155, R.drawable.dominion_step_3_00156};
                // The first frame holds 100 ms and every other frame 33.
                final int[] delays = new int[]{100, 33, 33, 33, 33, 33, 33, 33, 33, 33, 33, 33, 33, 33, 33, 33, 33, 33, 33, 33, 33, 33, 33, 33, 33, 33, 33, 33, 33, 33, 33, 33, 33, 33, 33, 33, 33, 33, 33, 33, 33, 33, 33, 33, 33, 33, 33, 33, 33, 33, 33, 33, 33, 33, 33, 33, 33, 33, 33, 33, 33, 33, 33, 33, 33, 33, 33, 33, 33, 33, 33, 33, 33, 33, 33, 33, 33, 33, 33};
                return new FrameAnimator(helpImage, frames, delays);
            }
            default:
                // Callers treat null as no animation and hide the image.
                return null;
        }
    }

    /**
     * Cycles drawable resources through an ImageView, showing each frame for its own delay, until
     * stopped or until the view is gone.
     */
    private class FrameAnimator {

        private int[] frames;
        private int[] frameDurations;
        /**
         * Index of the frame last shown; -1 before the first frame.
         */
        private int frameIndex;
        /**
         * Shared decode target, reused for every frame.
         */
        private Bitmap bitmap = null;
        private BitmapFactory.Options decodeOptions;
        private Handler handler;
        /**
         * A soft reference, so the animator does not keep the view alive; a cleared reference ends
         * the loop.
         */
        private SoftReference<ImageView> imageViewRef;

        /**
         * running asks the loop to continue. scheduled records that a frame task is posted, so
         * start does not post a second one.
         */
        private boolean running;
        private boolean scheduled;

        public FrameAnimator(ImageView imageView, int[] frames, int[] frameDurations) {
            this.frameDurations = frameDurations;
            this.handler = new Handler(Looper.getMainLooper());
            this.frames = frames;
            this.frameIndex = -1;
            this.imageViewRef = new SoftReference<>(imageView);
            this.running = false;
            this.scheduled = false;
            // Loads the first frame the normal way to learn the frame size; the cast assumes the
            // drawable is a BitmapDrawable.
            imageView.setImageResource(this.frames[0]);
            Bitmap bitmap = ((BitmapDrawable) imageView.getDrawable()).getBitmap();
            // A blank mutable bitmap of that size becomes inBitmap, so decodeResource writes later
            // frames into it instead of allocating new ones. A frame that cannot be decoded into
            // it makes the decode throw, which the frame task catches.
            this.bitmap = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
            this.decodeOptions = new BitmapFactory.Options();
            this.decodeOptions.inBitmap = this.bitmap;
            this.decodeOptions.inMutable = true;
            // Decodes at full size, with no downsampling.
            this.decodeOptions.inSampleSize = 1;
        }

        /**
         * Advances and wraps: with 37 frames, index 36 moves to 0, so the sequence loops. Starting
         * from -1, the first call gives frames[0].
         */
        private int nextFrame() {
            frameIndex++;
            if (frameIndex >= frames.length) {
                frameIndex = 0;
            }
            return frames[frameIndex];
        }

        /**
         * Looks one index ahead, to the frame about to be shown, and wraps to 0 the same way
         * nextFrame does.
         */
        private int nextDelay() {
            final int end = frameIndex + 1 >= frameDurations.length ? 0 : frameIndex + 1;
            return frameDurations[end];
        }

        /**
         * If a task is still scheduled after stop, setting running again lets that same loop carry
         * on rather than starting a parallel one.
         */
        public synchronized void start() {
            running = true;
            if (scheduled) {
                return;
            }
            final Runnable frameTask = new Runnable() {
                @Override
                public void run() {
                    // Each run checks the flag and the view first; returning without reposting is
                    // how the loop ends.
                    final ImageView imageView = imageViewRef.get();
                    if (!running || imageView == null) {
                        scheduled = false;
                        return;
                    }

                    scheduled = true;
                    // Reposts before advancing, so nextDelay still sees the previous index and
                    // returns the delay of the frame drawn below. On the first run frameIndex is
                    // -1, so the delay index is 0 and frames[0] is held 900 ms in sequence 1.
                    handler.postDelayed(this, nextDelay());
                    // While the view is not on screen the timer keeps running, but the frames do
                    // not advance.
                    if (imageView.isShown()) {
                        int nextFrame = nextFrame();
                        try {
                            //decodeResource tries to reuse this.bitmap bitmap
                            imageView.setImageBitmap(BitmapFactory.decodeResource(imageView.getResources(), nextFrame, decodeOptions));
                        } catch (Exception e) {
                            // On any failure, shows the middle frame as a still image (index 20 of
                            // 41, for example) and stops the loop.
                            imageView.setImageResource(frames[frames.length / 2]);
                            stop();
                        }
                    }
                }
            };

            // The first frame is drawn right away on the main thread.
            handler.post(frameTask);
        }

        /**
         * Only clears the flag; the posted task sees it on its next run and stops.
         */
        public synchronized void stop() {
            running = false;
        }
    }

}
