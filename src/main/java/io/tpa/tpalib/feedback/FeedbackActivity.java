/*
 * Shows a saved screenshot so the user can draw on it, add a comment and send it as an event.
 * onCreate loads the image named by the "screenshotPath" intent extra into a drawing view and
 * wires the toolbar. The color and comment buttons open popups whose callbacks update the pen
 * color and the stored comment. Sending deletes the screenshot file, encodes the drawing as PNG on
 * a new thread and closes the activity. Touching the drawing slides the top and bottom bars away,
 * and they slide back 1100 ms after the last touch.
 */
package io.tpa.tpalib.feedback;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.Toast;

import io.tpa.tpalib.core.ActivityUtils;
import io.tpa.tpalib.events.EventSender;
import io.tpa.tpalib.proto.Messages;
import io.tpa.tpalib.resources.ResourceIds;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.Timer;
import java.util.TimerTask;

public class FeedbackActivity extends Activity {

    private static String TAG = FeedbackActivity.class.getSimpleName();

    private View topBar;
    private View buttonBar;

    /**
     * Holds the state the bars are moving toward, not what is on screen; showBars and hideBars
     * flip it before posting their work, so repeated calls do nothing.
     */
    private boolean barsShown = false;
    private int bottomBarHeight;
    private int topBarHeight;

    private ImageDrawingView drawingView;
    private ImageButtonSelectColor colorButton;

    private Handler handler;

    /**
     * One timer thread runs every ShowBarsTask; those tasks call showBars off the main thread, and
     * showBars only posts the animation to handler.
     */
    private Timer timer = new Timer();
    private TimerTask hideTask;

    private String screenshotPath;

    /**
     * Starts empty, so the comment popup first opens blank and a send without a comment carries an
     * empty string.
     */
    private String comment = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActivityUtils.onActivityCreated(this);
        // Uses the main looper, so bar animations posted from the timer thread still run on the UI
        // thread.
        handler = new Handler(Looper.getMainLooper());
        if(ScreenshotHelper.isFullscreen()) {
            // Window features must be requested before setContentView, which is called further
            // down.
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        setTitle(ResourceIds.StringIds.feedback_title);
        setContentView(ResourceIds.LayoutIds.feedback_activity);
        drawingView = (ImageDrawingView) findViewById(ResourceIds.ViewIds.screenshot_view);
        drawingView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Returning false leaves the event to the drawing view, so each touch both hides
                // the bars at once and restarts the 1100 ms countdown to show them.
                hideBars(0);
                scheduleHide();
                return false;
            }
        });
        buttonBar = findViewById(ResourceIds.ViewIds.feedback_button_bar);
        topBar = findViewById(ResourceIds.ViewIds.feedback_top_bar);
        bottomBarHeight = getResources().getDimensionPixelSize(ResourceIds.DimenIds.ui_bottom_bar_height);
        topBarHeight = getResources().getDimensionPixelSize(ResourceIds.DimenIds.ui_top_bar_height);

        bindButtons();
        screenshotPath = getIntent().getStringExtra("screenshotPath");
        Bitmap screenshot = BitmapUtils.decodeFile(screenshotPath);
        if (screenshot != null) {
            // A decoded bitmap may not be mutable, and the copy lets the drawing view paint onto
            // it. A null decode leaves the view without an image.
            Bitmap mutableBitmap = screenshot.copy(BitmapUtils.bitmapConfig, true);
            drawingView.setImageBitmap(mutableBitmap);
        }
    }

    @Override
    public void finish() {
        // Both the back button and sendFeedback end here, so the screenshot helper is told that
        // feedback closed on either path.
        ScreenshotHelper.onFeedbackClosed();
        ActivityUtils.onActivityFinished(this);
        super.finish();
    }

    private View.OnClickListener toolbarClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            if(view.getId() == ResourceIds.ViewIds.feedback_button_back) {
                FeedbackActivity.this.finish();
            } else if(view.getId() == ResourceIds.ViewIds.feedback_button_undo) {
                drawingView.undo();
            } else if(view.getId() == ResourceIds.ViewIds.feedback_button_delete) {
                drawingView.clear();
            }
        }
    };

    /**
     * Listener for clicks on send button
     */
    private View.OnClickListener sendClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            Bitmap drawing = drawingView.getDrawingBitmap();
            if (drawing != null) {
                FeedbackActivity.this.sendFeedback(drawing);
            }
        }
    };

    private View.OnClickListener colorClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            ColorPickerPopup cpp = new ColorPickerPopup(FeedbackActivity.this, new ColorPickerPopup.OnColorSelectedListener() {
                @Override
                public void onColorSelected(int color) {
                    FeedbackActivity.this.applyDrawColor(color);
                }
            });
            cpp.show(v);
        }
    };

    private View.OnClickListener commentClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int statusBarHeight = ActivityUtils.getStatusBarHeight(FeedbackActivity.this);
            int actionBarHeight = getResources().getDimensionPixelSize(ResourceIds.DimenIds.ui_top_bar_height);

            // Leaves a 10 px gap below the status bar and top bar; for example 24 + 56 + 10 puts
            // the popup 90 px from the top.
            int yOffset = statusBarHeight + actionBarHeight + 10;

            new CommentPopup(FeedbackActivity.this, comment, yOffset, new CommentPopup.OnCommentSubmitListener() {
                @Override
                public void onCommentEntered(String commentText) {
                    // Only the last submitted text is kept; it fills in the next popup and is read
                    // by sendFeedback.
                    comment = commentText;
                }
            }).show(v);
        }
    };

    private void applyDrawColor(int color) {
        if(drawingView == null) return;
        drawingView.setDrawColor(color);
        colorButton.setColor(color);
    }

    /**
     * Bind all buttons to actions.
     */
    private void bindButtons() {
        findViewById(ResourceIds.ViewIds.feedback_button_back).setOnClickListener(toolbarClickListener);
        findViewById(ResourceIds.ViewIds.feedback_button_send).setOnClickListener(sendClickListener);
        findViewById(ResourceIds.ViewIds.feedback_button_comment).setOnClickListener(commentClickListener);
        findViewById(ResourceIds.ViewIds.feedback_button_undo).setOnClickListener(toolbarClickListener);
        findViewById(ResourceIds.ViewIds.feedback_button_delete).setOnClickListener(toolbarClickListener);
        colorButton = (ImageButtonSelectColor) findViewById(ResourceIds.ViewIds.feedback_button_color);
        colorButton.setOnClickListener(colorClickListener);
        // Runs after colorButton is assigned, because applyDrawColor also updates that button's
        // swatch; it sets the starting pen color.
        applyDrawColor(getResources().getColor(ResourceIds.ColorIds.ui_draw_color_1));

    }

    /**
     * Delete the screenshot file and send the drawing together with the comment.
     *
     * @param drawing the annotated screenshot
     */
    @SuppressLint("SimpleDateFormat")
    private void sendFeedback(final Bitmap drawing) {

        // The file can be deleted before the upload because the drawing bitmap already holds the
        // image.
        if (screenshotPath != null) {
            File screenshot = new File(screenshotPath);
            screenshot.delete();
        }
        Thread sendThread = new Thread(){
            public void run(){
                // The comment goes in the manufacturer field, the PNG bytes in signature and the
                // "image/png" type in appVersion of a DeviceInfo attached to the event.
                Messages.DeviceInfo feedback = new Messages.DeviceInfo();
                feedback.manufacturer = comment;
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                drawing.compress(Bitmap.CompressFormat.PNG, 100, out);
                feedback.signature = out.toByteArray();
                feedback.appVersion = "image/png";

                Messages.Event event = EventSender.createEvent();
                event.deviceInfo = feedback;
                EventSender.send(event, true);
            }
        };
        // The thread is started but not joined, so the toast and finish happen at once, before the
        // send completes.
        sendThread.start();
        Toast.makeText(FeedbackActivity.this, ResourceIds.StringIds.feedback_sent_toast, Toast.LENGTH_SHORT).show();
        FeedbackActivity.this.finish();
        // Called right after finish so the exit plays the send animation with no enter animation.
        FeedbackActivity.this.overridePendingTransition(0, ResourceIds.AnimIds.feedback_activity_send_animation);


    }
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Each focus change moves the bars off screen with margins and then schedules a slide-in
        // 800 ms later; showBars does nothing while barsShown is already true.
        hideBarsInstantly();
        showBars(800);
    }

    private void hideBarsInstantly() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            // Negative margins equal to each bar's height push both bars off screen; showBars then
            // translates them back by the same amount.
            setBarMargins(topBar, -topBarHeight, 0);
            setBarMargins(buttonBar, 0, -bottomBarHeight);
        }
    }

    private void showBars(int delay) {
        if(barsShown) return;
        barsShown = true;
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    // With a single value, the animator moves from the current translationY to
                    // topBarHeight, offsetting the negative margin, and the bar becomes visible
                    // when the animation starts.
                    ObjectAnimator animTop = ObjectAnimator.ofFloat(topBar, "translationY", topBarHeight);
                    animTop.setDuration(300);
                    animTop.addListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationStart(Animator animation) {
                            topBar.setVisibility(View.VISIBLE);
                        }
                    });
                    ObjectAnimator animBottom = ObjectAnimator.ofFloat(buttonBar, "translationY", -bottomBarHeight);
                    animBottom.setDuration(300);
                    animBottom.addListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationStart(Animator animation) {
                            buttonBar.setVisibility(View.VISIBLE);
                        }
                    });

                    animTop.start();
                    animBottom.start();

                } else {
                    topBar.setVisibility(View.VISIBLE);
                    buttonBar.setVisibility(View.VISIBLE);
                }
            }
        }, delay);
    }


    private void hideBars(int delay) {
        if(!barsShown) return;
        barsShown = false;
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    // Moving back to minus the height, together with the margin, leaves the bar
                    // fully off screen while its visibility stays unchanged.
                    ObjectAnimator animTop = ObjectAnimator.ofFloat(topBar, "translationY", -topBarHeight);
                    animTop.setDuration(300);

                    ObjectAnimator animBottom = ObjectAnimator.ofFloat(buttonBar, "translationY", bottomBarHeight);
                    animBottom.setDuration(300);

                    animTop.start();
                    animBottom.start();
                } else {
                    topBar.setVisibility(View.GONE);
                    buttonBar.setVisibility(View.GONE);
                }
            }
        }, delay);
    }

    private void setBarMargins(View view, int top, int bottom) {
        // Margins are set only on RelativeLayout params; other params are left untouched.
        if (view.getLayoutParams() instanceof RelativeLayout.LayoutParams) {
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) view.getLayoutParams();
            params.setMargins(0, top, 0, bottom);
            view.setLayoutParams(params);
        }
    }

    /**
     * Brings the bars back; scheduleHide queues one of these after each touch on the drawing.
     */
    private class ShowBarsTask extends TimerTask {
        @Override
        public void run() {
            showBars(0);
        }
    }

    private void scheduleHide() {
        // Cancelling the pending task keeps only the last touch's countdown, so the bars return
        // 1100 ms after the final touch.
        if(hideTask != null) {
            hideTask.cancel();
        }
        hideTask = new ShowBarsTask();
        timer.schedule(hideTask, 1100);
    }

}
