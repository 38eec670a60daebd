/*
 * Drives the main screen's schedule circle, its center icon, title and timer views, and the three
 * mode buttons, so that they follow the heating mode and room status held in HomeState.
 * onModelUpdated is the entry point. It either parks the circle in a shrunken idle state, reruns
 * the launch animation when the circle mode is UNKNOWN or its hidden flag changed, or picks one
 * transition method. A transition fades the old icons out and, in the fade-out's end listener,
 * switches circleState's mode and fades the new ones in. circleState is shared with the
 * ScheduleCircleView through setNextState and invalidate, and a grace deadline set by every
 * transition and overlay holds model updates back until the animation is done. While a modal
 * overlay is open, updates are skipped until its dismiss clears the overlay field.
 */
package com.obronex.cumulus.view.mainscreen;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.obronex.cumulus.animation.AnimationEndListener;
import com.obronex.cumulus.animation.ViewAnimations;
import com.obronex.cumulus.app.MainActivity;
import com.obronex.cumulus.mapping.DominionRequest;
import com.obronex.cumulus.model.HeatingMode;
import com.obronex.cumulus.model.HomeState;
import com.obronex.cumulus.model.HomeState.HomeStateListener;
import com.obronex.cumulus.model.House;
import com.obronex.cumulus.model.House2;
import com.obronex.cumulus.model.HouseManager;
import com.obronex.cumulus.model.LivingZoneSync;
import com.obronex.cumulus.model.ModeSchedule;
import com.obronex.cumulus.model.RawMode;
import com.obronex.cumulus.model.Room;
import com.obronex.cumulus.model.device.FormatUtils;
import com.obronex.cumulus.status.Schedule;
import com.obronex.cumulus.view.RootNavigationView;
import com.obronex.cumulus.view.ViewUtils;
import com.obronex.dna.icon.R;
import com.obronex.shared.model.Dimensions;
import com.obronex.shared.view.BlurImageView;
import com.obronex.shared.view.mainscreencircle.ScheduleCircleView;
import com.obronex.shared.view.mainscreencircle.ScheduleMode;
import com.obronex.shared.view.mainscreencircle.ScheduleState;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

public class MainScreenAnimation {
    /**
     * Reused by currentQuarterHour, which overwrites both its time and its time zone on each call,
     * so no state from an earlier call carries over.
     */
    private final Calendar calendar = Calendar.getInstance();
    /**
     * Main-thread handler for the delayed enterAtHomeMode call and for re-posting
     * systemScheduleUpdater once a grace period ends, so those runnables touch views on the UI
     * thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Kept for creating the LivingZoneOverlay from onModelUpdated and manualModeUpdater; the
     * show*Overlay methods take their own activity argument instead.
     */
    private MainActivity activity;
    /**
     * Root of every view looked up by id here; it must contain the schedule view, the center frame
     * views, the overlay frame and the three mode buttons.
     */
    private final RootNavigationView navigationView;
    private final ScheduleCircleView scheduleView;
    /**
     * Controller mode the screen was last brought to. onModelUpdated compares it with HomeState's
     * mode to decide whether a transition is due, and updateModeButtons sets the buttons from it;
     * null counts as nothing shown, so the next comparison always sees a change.
     */
    private HeatingMode displayedMode;

    /**
     * Single state object the circle view draws from, handed over by setNextState. Its mode,
     * current quarter-hour segment, intervals and hidden flag are changed in place here, often
     * inside animation end listeners, and show up on the next invalidate.
     */
    private ScheduleState circleState = new ScheduleState();
    /**
     * The open modal overlay, or null. While it is set, onModelUpdated skips updates and the
     * show*Overlay methods close it instead of opening another; each dismiss sets it back to null.
     */
    private Overlay overlay;
    /**
     * Set by resume and cleared by pause; when false, onModelUpdated drops updates that would
     * animate the circle, though its idle branch for a lost override still runs.
     */
    private boolean resumed;

    // Time instant when animation may continue.
    private long graceEndTime = 0;

    /**
     * Keeps the navigation view and activity and looks up the circle view once; nothing is
     * animated until onModelUpdated or runInitialLaunchAnimation is called.
     */
    MainScreenAnimation(final RootNavigationView navigationView, MainActivity activity) {
        this.navigationView = navigationView;
        this.activity = activity;

        // Initialize schedule view object
        scheduleView = (ScheduleCircleView) navigationView.findViewById(R.id.schedule_view);
    }

    /**
     * Shows the circle for the current mode from scratch. It computes the circle mode, pushes it
     * to the view, and restores the full size and opacity that the idle branch of onModelUpdated
     * reduced. It then shows either the second center frame for the hidden state or the first one
     * with the intro animation for that mode.
     */
    void runInitialLaunchAnimation() {
        Log.d("MainScreenAnimation", "runInitialLaunchAnimation: ");

        // Besides mapping the mode, currentCircleState stores HomeState's mode in displayedMode
        // and, for the at-home override, posts enterAtHomeMode.
        final ScheduleMode newState = currentCircleState();
        //Grace period
        startGracePeriod(1900);

        circleState.setMode(newState);
        scheduleView.setNextState(circleState);

        // Instant reset of the circle view's scale and alpha
        scheduleView.setScaleX(1);
        scheduleView.setScaleY(1);
        scheduleView.setAlpha(1);

        // In the hidden state no mode icons are shown: every center view is hidden and only the
        // second center frame is made visible.
        if (circleState.isHidden()) {
            resetCenterFrame();

            hideViewById(R.id.schedule_centerframe1);
            navigationView.findViewById(R.id.schedule_centerframe2).setVisibility(View.VISIBLE);
        } else {
            hideViewById(R.id.schedule_centerframe2);
            navigationView.findViewById(R.id.schedule_centerframe1).setVisibility(View.VISIBLE);

            // Each start method hides the center views, sets the icons and title for its mode, and
            // fades them in only after the circle's scale-in animation ends.
            switch (newState) {
                case PAUSE:
                    startPause(navigationView, scheduleView, circleState);
                    break;
                case MANUAL:
                    startManualMode(navigationView, scheduleView, circleState);
                    break;
                case AT_HOME:
                    startAtHome(navigationView, scheduleView, circleState);
                    break;
                case AWAY:
                    startAway(navigationView, scheduleView, circleState);
                    break;
                case ASLEEP:
                    startAsleep(navigationView, scheduleView, circleState);
                    break;
                case VACATION:
                    startVacation(navigationView, scheduleView, circleState);
                    break;
                case UNKNOWN:
                    // UNKNOWN gets no intro; the center frame is only reset to blank.
                    resetCircleFrame(navigationView, scheduleView, circleState);
                    break;
            }
        }
        // Runs while the grace period just started, so its transition branch is skipped and it
        // only refreshes the segment and intervals before pushing the state again.
        updateCircleData();
    }

    /**
     * Returns the center area to a blank first frame: frame 1 visible, the overlay frame taken out
     * of layout with GONE, and the second frame, icons, tag, timer and title hidden with their
     * animations cleared.
     */
    private void resetCenterFrame() {
        navigationView.findViewById(R.id.schedule_centerframe1).setVisibility(View.VISIBLE);
        navigationView.findViewById(R.id.main_overlay_frame).setVisibility(View.GONE);

        hideViewById(R.id.schedule_centerframe2);
        hideViewById(R.id.schedule_centerframe_house);
        hideViewById(R.id.schedule_centerframe_man);
        hideViewById(R.id.schedule_centerframe_tag);
        hideViewById(R.id.schedule_centerframe1_timer);
        hideViewById(R.id.schedule_centerframe_title);
    }

    private void hideViewById(int id) {
        hideView(navigationView.findViewById(id));
    }

    /**
     * Stops the view's running animation first, so that the INVISIBLE state is what stays on
     * screen; INVISIBLE, unlike GONE, keeps the view's layout space so the center frame does not
     * shift.
     */
    private void hideView(View view) {
        view.clearAnimation();
        view.setVisibility(View.INVISIBLE);
    }

    /**
     * Used for the UNKNOWN mode; its arguments are not read and it only resets the center frame.
     */
    private void resetCircleFrame(ViewGroup root, ScheduleCircleView scheduleView, ScheduleState state) {
        resetCenterFrame();
    }

    /**
     * Maps HomeState's controller mode to the circle mode. It also stores that controller mode in
     * displayedMode, so callers get the buttons' reference mode updated as a side effect.
     */
    private ScheduleMode currentCircleState() {
        HomeState ctx = HomeState.getInstance();

        displayedMode = ctx.getMode();
        switch (displayedMode) {
            case PAUSE:
                return ScheduleMode.PAUSE;
            case MANUAL:
                return ScheduleMode.MANUAL;
            case AT_HOME_OVERRIDE:
                // The at-home override also runs enterAtHomeMode one second later on the main
                // handler, after the intro has started; each call in this mode posts its own
                // runnable.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        enterAtHomeMode();
                    }
                }, 1000);
                return ScheduleMode.AT_HOME;
            // In AUTO the circle mode follows the current room status. Any status other than
            // AtHome, Away or Asleep shows as UNKNOWN here.
            case AUTO:
                switch (ctx.getCurrentStatus()) {
                    case AtHome:
                        return ScheduleMode.AT_HOME;
                    case Away:
                        return ScheduleMode.AWAY;
                    case Asleep:
                        return ScheduleMode.ASLEEP;
                    default:
                        return ScheduleMode.UNKNOWN;
                }
            case VACATION:
                return ScheduleMode.VACATION;
            default:
                // Any controller mode not listed above draws as UNKNOWN.
                return ScheduleMode.UNKNOWN;
        }
    }

    /**
     * Refreshes what the circle draws for the current moment: the quarter-hour segment from the
     * house's last update time, and the house's alerts as intervals. Only when no grace period is
     * running does it also react to status changes within PAUSE and AUTO. The state is pushed to
     * the view in every case.
     */
    private void updateCircleData() {
        final HomeState ctx = HomeState.getInstance();
        final HeatingMode newMode = ctx.getMode();

        final int quarterHour = currentQuarterHour(); // Quarter hour ranging 0 to 95
        circleState.setCurrentSegment(quarterHour);

        House2<? extends Room> h = HouseManager.getInstance().getSelectedHouse();
        // The selected house's alerts become the intervals the circle draws; this overwrites the
        // intervals finishAtHomeStretch may have set.
        List<Dimensions> rectList = h.getAlerts();
        circleState.setIntervals(rectList);

        // If grace period is over, animate controller mode (e.g. 'pause') into state/mode
        if (isGraceOver()) {
            Log.d("MainScreenAnimation", "updateCircleData: animating controllerMode=" + newMode +
                    ", state.getActiveState()=" + circleState.getMode() + ", active=" + (ctx.getCurrentStatus() == RawMode.AtHome));

            switch (newMode) {
                case PAUSE:
                    // In PAUSE only the timer is faded out, and only if it is still visible.
                    TextView timerView = ((TextView) navigationView.findViewById(R.id.schedule_centerframe1_timer));
                    hideTextView(timerView);
                    break;
                case AUTO:
                    // In AUTO the room status decides. AtHome switches an AWAY or ASLEEP circle to
                    // at home. Any other status targets ASLEEP when it is Asleep and AWAY
                    // otherwise.
                    boolean active = ctx.getCurrentStatus() == RawMode.AtHome;
                    if (active && (circleState.getMode() == ScheduleMode.AWAY || circleState.getMode() == ScheduleMode.ASLEEP)) {
                        transitionAwayToAtHome();
                    }
                    if (!active) {
                        active = ctx.getCurrentStatus() == RawMode.Asleep;
                        ScheduleMode newState = active ? ScheduleMode.ASLEEP : ScheduleMode.AWAY;
                        if (circleState.getMode() != newState) {
                            // A circle still at UNKNOWN is left alone; only a mode already shown
                            // is animated. Example: status Asleep with the circle at AT_HOME gives
                            // newState ASLEEP, which differs and is not UNKNOWN, so
                            // transitionAtHomeToAway(true) runs.
                            if (circleState.getMode() != ScheduleMode.UNKNOWN) {
                                transitionAtHomeToAway(active);
                            }
                        }
                    }
                    break;
                default:
                    Log.d("MainScreenAnimation", "No updates on updateCircleData in ControllerMode: " + newMode);
                    break;
            }
        } else {
            Log.d("MainScreenAnimation", "updateCircleData: grace limit, not drawing " + newMode);
        }
        Log.d("MainScreenAnimation", "updateCircleData: setNextState(" + circleState.getMode() + ")");
        // Pushed even during a grace period, so segment and interval changes still reach the view.
        scheduleView.setNextState(circleState);
        scheduleView.invalidate();
    }

    /**
     * Turns the house's last update time into a quarter-hour index in the house's own time zone
     * rather than the device clock. Example: 14:37 local gives 14*60+37 = 877 minutes, and 877 /
     * 15 = 58.
     */
    private int currentQuarterHour() {
        final House2<? extends Room> house = HouseManager.getInstance().getSelectedHouse();
        calendar.setTimeInMillis(house.getLastUpdate());
        // Calendar recomputes its fields for the new zone before the get calls below, so setting
        // the zone after the time still yields the house's local hour.
        calendar.setTimeZone(house.getTimeZone());

        int now = calendar.get(Calendar.HOUR_OF_DAY) * 60 + calendar.get(Calendar.MINUTE);

        // Minutes from hour and minute never exceed 1439, so the index stays within 0..95; 23:59
        // gives 1439 / 15 = 95.
        now %= 1440;
        now /= 15;
        return now;
    }

    /**
     * Intro for MANUAL: the circle scales in and, when that ends, the title and the manual-mode
     * house icon fade in; the person icon stays hidden.
     */
    private void startManualMode(View v, final ScheduleCircleView scheduleView, ScheduleState activeState) {
        final Context context = v.getContext();
        Log.d("MainScreenAnimation", "startManual");
        final ImageView houseView = (ImageView) v.findViewById(R.id.schedule_centerframe_house);
        final ImageView manView = (ImageView) v.findViewById(R.id.schedule_centerframe_man);
        final TextView textView = (TextView) v.findViewById(R.id.schedule_centerframe_title);

        houseView.setImageResource(R.drawable.ic_mode_manual);
        hideView(houseView);
        hideView(manView);
        hideView(textView);

        textView.setTextColor(context.getResources().getColor(R.color.text_black));
        textView.setText(R.string.mode_manual);

        final Animation scaling = AnimationUtils.loadAnimation(context, R.anim.fadein_scaling_500_delay_500);
        scaling.setAnimationListener(new AnimationEndListener() {
            @Override
            public void onAnimationEnd(Animation animation) {
                ViewAnimations.fadeIn(textView, R.anim.fadein_1000_delay_0);
                ViewAnimations.fadeIn(houseView, R.anim.fadein_scaling_x85_400_manualmode);
            }
        });
        // Starting the scale animation on the circle view is what drives the chain; the end
        // listener that reveals the icons runs only when this animation ends.
        scheduleView.startAnimation(scaling);
    }

    /**
     * Animated change to MANUAL from any shown mode. The timer is hidden at once, the tag fades
     * out if visible, and the person, title and house fade out together. The house fade-out's end
     * listener switches displayedMode, the buttons and the circle mode; the title's end listener
     * swaps in the manual title.
     */
    private void transitionToManualMode() {
        hideViewById(R.id.schedule_centerframe1_timer);

        final Context context = navigationView.getContext();
        Log.d("MainScreenAnimation", "leaveModeEnterManualMode");
        final ImageView houseView = (ImageView) navigationView.findViewById(R.id.schedule_centerframe_house);
        final ImageView manView = (ImageView) navigationView.findViewById(R.id.schedule_centerframe_man);
        final TextView textView = (TextView) navigationView.findViewById(R.id.schedule_centerframe_title);

        //Grace period
        startGracePeriod(1900);

        ViewAnimations.fadeOutIfVisible(navigationView.findViewById(R.id.schedule_centerframe_tag));

        Animation fadeoutMan = ViewAnimations.fadeOutAnimation(manView);
        Animation fadeoutTitle = ViewAnimations.fadeOutAnimation(textView);
        Animation fadeoutHouse = ViewAnimations.fadeOutAnimation(houseView);

        // Mode and buttons change only once the house has faded out, so until then circleState
        // still holds the previous mode; the grace period keeps onModelUpdated from acting in
        // between.
        fadeoutHouse.setAnimationListener(new AnimationEndListener() {
            @Override
            public void onAnimationEnd(Animation animation) {
                displayedMode = HeatingMode.MANUAL;
                updateModeButtons();

                // Update schedule view
                circleState.setMode(ScheduleMode.MANUAL);
                scheduleView.invalidate();

                houseView.setImageResource(R.drawable.ic_mode_manual);
                ViewAnimations.fadeIn(houseView, R.anim.fadein_scaling_x85_400_manualmode);
            }
        });

        fadeoutTitle.setAnimationListener(new AnimationEndListener() {
            @Override
            public void onAnimationEnd(Animation animation) {
                // Sets INVISIBLE explicitly before swapping text and color, so the new title
                // appears only through the fade-in that follows.
                hideView(textView);

                textView.setTextColor(context.getResources().getColor(R.color.text_black));
                textView.setText(R.string.mode_manual);

                ViewAnimations.fadeIn(textView, R.anim.fadein_250_delay_500);
            }
        });
    }

    /**
     * Intro for ASLEEP: after the circle scales in, the title fades in, and only when that fade
     * ends does the moon icon fade in; the person icon stays hidden.
     */
    private void startAsleep(View v, final ScheduleCircleView scheduleView, final ScheduleState activeState) {
        final Context context = v.getContext();
        Log.d("MainScreenAnimation", "startAsleep");
        final ImageView houseView = (ImageView) v.findViewById(R.id.schedule_centerframe_house);
        final ImageView manView = (ImageView) v.findViewById(R.id.schedule_centerframe_man);
        final TextView textView = (TextView) v.findViewById(R.id.schedule_centerframe_title);

        hideView(houseView);
        hideView(manView);
        hideView(textView);

        houseView.setImageResource(R.drawable.ic_mode_sleep);

        textView.setTextColor(context.getResources().getColor(R.color.text_black));
        textView.setText(R.string.mode_asleep);

        final Animation scaling = AnimationUtils.loadAnimation(context, R.anim.fadein_scaling_500_delay_500);
        scaling.setAnimationListener(new AnimationEndListener() {
            @Override
            public void onAnimationEnd(Animation animation1) {
                // Chaining on the Animation that fadeIn returns makes the moon wait for the
                // title's fade-in to end.
                ViewAnimations.fadeIn(textView, R.anim.fadein_1000_delay_0).setAnimationListener(new AnimationEndListener() {
                    @Override
                    public void onAnimationEnd(Animation animation2) {
                        ViewAnimations.fadeIn(houseView, R.anim.fadein_asleep_moon);
                    }
                });
            }
        });
        scheduleView.startAnimation(scaling);
    }

    /**
     * Intro for PAUSE: all four center views, including the timer, are hidden, and after the
     * circle scales in showPauseState sets and fades in the pause content.
     */
    private void startPause(View v, ScheduleCircleView scheduleView, final ScheduleState activeState) {
        final Context context = v.getContext();
        Log.d("MainScreenAnimation", "startPause");
        final ImageView manView = (ImageView) v.findViewById(R.id.schedule_centerframe_man);
        final ImageView houseView = (ImageView) v.findViewById(R.id.schedule_centerframe_house);
        final TextView textView = (TextView) v.findViewById(R.id.schedule_centerframe_title);
        final TextView timerView = (TextView) v.findViewById(R.id.schedule_centerframe1_timer);

        hideView(timerView);
        hideView(manView);
        hideView(houseView);
        hideView(textView);

        final Animation scaling = AnimationUtils.loadAnimation(context, R.anim.fadein_scaling_500_delay_500);
        scaling.setAnimationListener(new AnimationEndListener() {
            @Override
            public void onAnimationEnd(Animation animation1) {
                showPauseState(textView, houseView, timerView);
            }
        });
        scheduleView.startAnimation(scaling);
    }

    /**
     * Shared by the PAUSE intro and transitionAutoToPause. It sets the pause icon and a black
     * title and fades both in; once the house icon's fade-in ends, it fades the timer out if it is
     * still visible.
     */
    private void showPauseState(TextView textView, ImageView houseView, final TextView timerView) {
        final Context context = houseView.getContext();

        houseView.setImageResource(R.drawable.ic_mode_pause);
        textView.setTextColor(context.getResources().getColor(R.color.text_black));
        textView.setText(R.string.mode_pause);
        ViewAnimations.fadeIn(textView, R.anim.fadein_1000_delay_0);
        ViewAnimations.fadeIn(houseView, R.anim.fadein_scaling_height_1000_delay_0).setAnimationListener(new AnimationEndListener() {
            @Override
            public void onAnimationEnd(Animation animation1) {
                hideTextView(timerView);
            }
        });

    }

    /**
     * Fades the given view out only when it is visible; used for the timer here and in
     * updateCircleData.
     */
    private void hideTextView(final TextView timerView) {
        ViewAnimations.fadeOutIfVisible(timerView);
    }

    /**
     * Intro for AWAY: hides house, person and title and, after the circle scales in, lets
     * showAwayState reveal them.
     */
    private void startAway(View v, ScheduleCircleView scheduleView, final ScheduleState activeState) {
        final Context context = v.getContext();
        Log.d("MainScreenAnimation", "startAway");

        final ImageView houseView = (ImageView) v.findViewById(R.id.schedule_centerframe_house);
        final ImageView manView = (ImageView) v.findViewById(R.id.schedule_centerframe_man);
        final TextView textView = (TextView) v.findViewById(R.id.schedule_centerframe_title);

        hideView(houseView);
        hideView(manView);
        hideView(textView);

        final Animation scaling = AnimationUtils.loadAnimation(context, R.anim.fadein_scaling_500_delay_500);
        scaling.setAnimationListener(new AnimationEndListener() {
            @Override
            public void onAnimationEnd(Animation animation1) {
                showAwayState(houseView, manView, textView);
            }
        });
        scheduleView.startAnimation(scaling);
    }

    /**
     * Sets the away house and person icons and a black title. The title and house fade in
     * together, and the person fades in only after the house's fade-in ends.
     */
    private void showAwayState(final ImageView houseView, final ImageView manView, final TextView textView) {
        final Context context = houseView.getContext();

        houseView.setImageResource(R.drawable.ic_mode_away_house);
        manView.setImageResource(R.drawable.ic_mode_away_man);

        textView.setTextColor(context.getResources().getColor(R.color.text_black));
        textView.setText(R.string.mode_away);

        ViewAnimations.fadeIn(textView, R.anim.fadein_1000_delay_0);
        ViewAnimations.fadeIn(houseView, R.anim.fadein_1000_delay_0).setAnimationListener(new AnimationEndListener() {
            @Override
            public void onAnimationEnd(Animation animation1) {
                ViewAnimations.fadeIn(manView, R.anim.fadein_1000_delay_250);
            }
        });
    }

    /**
     * Intro for VACATION: the suitcase icon, the tag and the title fade in after the circle scales
     * in. The tag starts rotated by -55 degrees and, when its fade-in ends, is reset to 0 and runs
     * the rotate animation.
     */
    private void startVacation(View v, final ScheduleCircleView scheduleView, final ScheduleState activeState) {
        final Context context = v.getContext();
        Log.d("MainScreenAnimation", "startVacation");
        final ImageView houseView = (ImageView) v.findViewById(R.id.schedule_centerframe_house);
        final ImageView manView = (ImageView) v.findViewById(R.id.schedule_centerframe_man);
        final ImageView tag = (ImageView) v.findViewById(R.id.schedule_centerframe_tag);
        final TextView textTitle = (TextView) v.findViewById(R.id.schedule_centerframe_title);

        hideView(manView);
        hideView(houseView);
        hideView(tag);
        hideView(textTitle);

        houseView.setImageResource(R.drawable.ic_mode_vacation_case);

        tag.setImageResource(R.drawable.ic_mode_vacation_tag);

        textTitle.setTextColor(context.getResources().getColor(R.color.text_black));
        textTitle.setText(R.string.mode_vacation);

        // Runs after the title text is set, so an active vacation replaces the mode name with its
        // date range; without one the mode name stays.
        showVacationDates();

        final Animation scaling = AnimationUtils.loadAnimation(context, R.anim.fadein_scaling_500_delay_500);
        scaling.setAnimationListener(new AnimationEndListener() {
            @Override
            public void onAnimationEnd(Animation animation1) {
                // Rotation is set on the view before the fade-in, so the tag appears already
                // turned.
                tag.setRotation(-55);
                ViewAnimations.fadeIn(textTitle, R.anim.fadein_1000_delay_0);
                ViewAnimations.fadeIn(houseView, R.anim.fadein_1000_delay_0);
                ViewAnimations.fadeIn(tag, R.anim.fadein_1000_delay_0).setAnimationListener(new AnimationEndListener() {
                    @Override
                    public void onAnimationEnd(Animation animation4) {
                        // The view's own rotation goes back to 0 before the rotate animation
                        // starts, so the two rotations do not add up.
                        tag.setRotation(0);

                        Animation flowing = AnimationUtils.loadAnimation(context, R.anim.rotate_55_for_1000_delay_250);
                        tag.startAnimation(flowing);
                    }
                });
            }
        });
        scheduleView.startAnimation(scaling);
    }


    /**
     * Replaces the title with the schedule's start and end dates, one per line, in the format
     * FormatUtils gives; when HomeState finds no schedule, the title is left as it is.
     */
    private void showVacationDates() {
        Schedule vacation = HomeState.getInstance().findTemperatureSensor();
        if (vacation != null) {
            DateFormat dateFormat = FormatUtils.getDateFormat(navigationView.getContext());
            String text = dateFormat.format(vacation.getStartDate()) + "\n" + dateFormat.format(vacation.getEndDate());
            ((TextView) navigationView.findViewById(R.id.schedule_centerframe_title)).setText(text);
        }
    }

    /**
     * Intro for AT_HOME: the house and person drawables are tinted with the active red and the
     * title turns red. After the circle scales in, the title and house fade in, followed by the
     * person once the house's fade-in ends.
     */
    private void startAtHome(View v, final ScheduleCircleView scheduleView, final ScheduleState activeState) {
        final Context context = v.getContext();
        Log.d("MainScreenAnimation", "startAtHome");

        final ImageView houseView = (ImageView) v.findViewById(R.id.schedule_centerframe_house);
        final ImageView manView = (ImageView) v.findViewById(R.id.schedule_centerframe_man);
        final TextView textView = (TextView) v.findViewById(R.id.schedule_centerframe_title);

        hideView(houseView);
        hideView(manView);
        hideView(textView);

        Drawable d = v.getResources().getDrawable(R.drawable.ic_mode_home_house);
        ViewUtils.tintWithColorRes(d, R.color.active_red);
        houseView.setImageDrawable(d);

        d = v.getResources().getDrawable(R.drawable.ic_mode_home_man);
        ViewUtils.tintWithColorRes(d, R.color.active_red);
        manView.setImageDrawable(d);

        textView.setTextColor(context.getResources().getColor(R.color.text_red));
        textView.setText(R.string.mode_at_home);

        final Animation scaling = AnimationUtils.loadAnimation(context, R.anim.fadein_scaling_500_delay_500);
        scaling.setAnimationListener(new AnimationEndListener() {
            @Override
            public void onAnimationEnd(Animation animation1) {
                ViewAnimations.fadeIn(textView, R.anim.fadein_1000_delay_0);
                ViewAnimations.fadeIn(houseView, R.anim.fadein_1000_delay_0).setAnimationListener(new AnimationEndListener() {
                    @Override
                    public void onAnimationEnd(Animation animation3) {
                        ViewAnimations.fadeIn(manView, R.anim.fadein_1000_delay_250);
                    }
                });
            }
        });
        scheduleView.startAnimation(scaling);
    }

    /**
     * Animated change from another mode to AWAY, or to ASLEEP when the current segment's room
     * status is Asleep. The person and timer fade out. The house and title use the delayed
     * fade-out resource when the circle view reports its at-home mode active, and the plain
     * fade-out otherwise.
     */
    private void transitionOverrideToAway() {
        //Grace period
        startGracePeriod(1900);

        final Context context = navigationView.getContext();
        Log.d("MainScreenAnimation", "leaveOverrideEnterAwayAuto");
        final ImageView houseView = (ImageView) navigationView.findViewById(R.id.schedule_centerframe_house);
        final ImageView manView = (ImageView) navigationView.findViewById(R.id.schedule_centerframe_man);
        final TextView timerView = (TextView) navigationView.findViewById(R.id.schedule_centerframe1_timer);
        final TextView textView = (TextView) navigationView.findViewById(R.id.schedule_centerframe_title);

        ViewAnimations.fadeOutAnimation(manView);
        ViewAnimations.fadeOutAnimation(timerView);
        Animation fadeoutHouse;
        Animation fadeoutTitle;
        if (scheduleView.isAtHomeModeActive()) {
            fadeoutHouse = ViewAnimations.fadeOut(houseView, R.anim.fadeout_500_delay_250);
            fadeoutTitle = ViewAnimations.fadeOut(textView, R.anim.fadeout_500_delay_250);
        } else {
            fadeoutHouse = ViewAnimations.fadeOutAnimation(houseView);
            fadeoutTitle = ViewAnimations.fadeOutAnimation(textView);
        }

        // Read once here, so both end listeners below make the same choice.
        final boolean asleep = HomeState.getInstance().getRoomStatus(circleState.getCurrentSegment()) == RawMode.Asleep;

        final ScheduleMode ms = circleState.getMode();
        // week is true when the circle shows none of ASLEEP, AWAY or AT_HOME, for example after
        // PAUSE, MANUAL or VACATION. The view's active periods are then blanked now and faded back
        // from 0 to 1 over 250 ms, 500 ms after the house fade-out ends.
        final boolean week;
        if (ms == ScheduleMode.ASLEEP || ms == ScheduleMode.AWAY || ms == ScheduleMode.AT_HOME) {
            week = false;
        } else {
            week = true;
        }

        if (week) {
            scheduleView.setActivePeriodsAlpha(0);
        }

        fadeoutHouse.setAnimationListener(new AnimationEndListener() {
            @Override
            public void onAnimationEnd(Animation animation) {
                // The circle mode switches only now, so the view redraws in the new mode just as
                // the old icons are gone.
                circleState.setMode(asleep ? ScheduleMode.ASLEEP : ScheduleMode.AWAY);
                scheduleView.invalidate();

                // Asleep shows only the moon icon; the person icon faded out above is not brought
                // back.
                if (asleep) {
                    houseView.setImageResource(R.drawable.ic_mode_sleep);
                    textView.setTextColor(context.getResources().getColor(R.color.text_black));

                    ViewAnimations.fadeIn(houseView, R.anim.fadein_asleep_moon);
                } else {
                    houseView.setImageResource(R.drawable.ic_mode_away_house);
                    manView.setImageResource(R.drawable.ic_mode_away_man);

                    ViewAnimations.fadeIn(houseView, R.anim.fadein_250_delay_500);
                    ViewAnimations.fadeIn(manView, R.anim.fadein_250_delay_500);
                }

                if (week) {
                    ObjectAnimator periodsAlpha = ObjectAnimator.ofFloat(scheduleView,
                            "activePeriodsAlpha", 0, 1);
                    periodsAlpha.setDuration(250);
                    periodsAlpha.setStartDelay(500);
                    periodsAlpha.start();
                }
            }
        });


        fadeoutTitle.setAnimationListener(new AnimationEndListener() {
            @Override
            public void onAnimationEnd(Animation animation) {
                // The title is set INVISIBLE before the new text and color are applied, so they
                // show only through the fade-in.
                hideView(textView);

                textView.setTextColor(context.getResources().getColor(R.color.text_black));
                textView.setText(asleep ? R.string.mode_asleep : R.string.mode_away);

                ViewAnimations.fadeIn(textView, R.anim.fadein_250_delay_500);
            }
        });
    }

    /**
     * Animated change to PAUSE. The active periods fade from 1 to 0 over 250 ms at once, the home
     * and vacation buttons and the tag fade out, and person, title and house fade out. When the
     * house fade-out ends, displayedMode and circle mode become PAUSE, updateModeButtons leaves
     * only pause enabled, and showPauseState fades in the pause content.
     */
    private void transitionAutoToPause() {
        startGracePeriod(1900);

        // The periods stay at 0 after this. The transitions that check week see PAUSE as none of
        // ASLEEP, AWAY or AT_HOME and fade them back to 1.
        ObjectAnimator animator = ObjectAnimator.ofFloat(scheduleView, "activePeriodsAlpha", 1, 0);
        animator.setDuration(250);
        animator.setStartDelay(0);
        animator.start();

        ViewAnimations.fadeOutAnimation(navigationView.findViewById(R.id.btn_mode_home));
        ViewAnimations.fadeOutAnimation(navigationView.findViewById(R.id.btn_mode_vacation));

        final Context context = navigationView.getContext();
        Log.d("MainScreenAnimation", "leaveAutoEnterPause");

        ViewAnimations.fadeOutIfVisible(navigationView.findViewById(R.id.schedule_centerframe_tag));

        final ImageView houseView = (ImageView) navigationView.findViewById(R.id.schedule_centerframe_house);
        final ImageView manView = (ImageView) navigationView.findViewById(R.id.schedule_centerframe_man);
        final TextView timerView = (TextView) navigationView.findViewById(R.id.schedule_centerframe1_timer);
        final TextView textView = (TextView) navigationView.findViewById(R.id.schedule_centerframe_title);

        ViewAnimations.fadeOutAnimation(manView);
        ViewAnimations.fadeOutAnimation(textView);
        Animation animation1 = ViewAnimations.fadeOutAnimation(houseView);

        animation1.setAnimationListener(new AnimationEndListener() {
            @Override
            public void onAnimationEnd(Animation animation) {
                displayedMode = HeatingMode.PAUSE;
                updateModeButtons();
                circleState.setMode(ScheduleMode.PAUSE);
                scheduleView.invalidate();

                showPauseState(textView, houseView, timerView);

            }
        });
    }

    // Entering "Home" (at home override)
    private void transitionOverrideToAtHome() {
        // Fades person, timer, house and title out. When the house fade-out ends, the circle
        // switches to AT_HOME and the red-tinted house and person fade in; when the title fade-out
        // ends, the red at-home title fades in. The 1900 ms grace holds model updates back until
        // then.
        startGracePeriod(1900);

        Log.d("MainScreenAnimation", "leaveOverrideEnterAtHomeAuto");

        final ImageView houseView = (ImageView) navigationView.findViewById(R.id.schedule_centerframe_house);
        final ImageView manView = (ImageView) navigationView.findViewById(R.id.schedule_centerframe_man);
        final TextView timerView = (TextView) navigationView.findViewById(R.id.schedule_centerframe1_timer);
        final TextView textView = (TextView) navigationView.findViewById(R.id.schedule_centerframe_title);

        ViewAnimations.fadeOutAnimation(manView);
        ViewAnimations.fadeOutAnimation(timerView);
        Animation fadeoutHouse = ViewAnimations.fadeOutAnimation(houseView);
        Animation fadeoutTitle = ViewAnimations.fadeOutAnimation(textView);

        // Same week rule as in transitionOverrideToAway, except that here the periods fade back in
        // with no start delay.
        final ScheduleMode ms = circleState.getMode();
        final boolean week;
        if (ms == ScheduleMode.ASLEEP || ms == ScheduleMode.AWAY || ms == ScheduleMode.AT_HOME) {
            week = false;
        } else {
            week = true;
        }

        if (week) {
            scheduleView.setActivePeriodsAlpha(0);
        }

        fadeoutHouse.setAnimationListener(new AnimationEndListener() {
            @Override
            public void onAnimationEnd(Animation animation) {
                circleState.setMode(ScheduleMode.AT_HOME);
                scheduleView.invalidate();

                Drawable d = navigationView.getResources().getDrawable(R.drawable.ic_mode_home_house);
                ViewUtils.tintWithColorRes(d, R.color.active_red);
                houseView.setImageDrawable(d);

                d = navigationView.getResources().getDrawable(R.drawable.ic_mode_home_man);
                ViewUtils.tintWithColorRes(d, R.color.active_red);
                manView.setImageDrawable(d);

                ViewAnimations.fadeIn(houseView, R.anim.fadein_250_delay_500);
                ViewAnimations.fadeIn(manView, R.anim.fadein_250_delay_500);

                if (week) {
                    ObjectAnimator periodsAlpha = ObjectAnimator.ofFloat(scheduleView,
                            "activePeriodsAlpha", 0, 1);
                    periodsAlpha.setDuration(250);
                    periodsAlpha.setStartDelay(0);
                    periodsAlpha.start();
                }
            }
        });

        fadeoutTitle.setAnimationListener(new AnimationEndListener() {
            @Override
            public void onAnimationEnd(Animation animation) {
                textView.setTextColor(textView.getResources().getColor(R.color.text_red));
                textView.setText(R.string.mode_at_home);

                ViewAnimations.fadeIn(textView, R.anim.fadein_250_delay_500);
            }
        });
    }

    /**
     * Sets the title from HomeState's current status for Manual, Away and AtHome only; any other
     * status leaves the title's text and color unchanged. Called by refreshModeButtons when
     * hasTemperatureSensor is false, and after a vacation is cancelled from the vacation overlay.
     */
    private void updateTitleForMode() {
        final TextView textView = (TextView) navigationView.findViewById(R.id.schedule_centerframe_title);

        switch (HomeState.getInstance().getCurrentStatus()) {
            case Manual:
                textView.setTextColor(textView.getResources().getColor(R.color.text_black));
                textView.setText(R.string.mode_manual);
                break;
            case Away:
                textView.setTextColor(textView.getResources().getColor(R.color.text_black));
                textView.setText(R.string.mode_away);
                break;
            case AtHome:
                textView.setTextColor(textView.getResources().getColor(R.color.text_red));
                textView.setText(R.string.mode_at_home);
                break;
        }
    }

    /**
     * Shows the at-home override. If the circle is not yet AT_HOME, it swaps to the red icons and
     * title and fades the active periods in. In every case it then animates the at-home stretch
     * from now across the coming interval. Called from the delayed runnable posted by
     * currentCircleState and after rooms are confirmed in the at-home overlay.
     */
    private void enterAtHomeMode() {
        // circleState changes right away here, before the fade-out, so a second call during the
        // fades skips this block.
        if (circleState.getMode() != ScheduleMode.AT_HOME) {
            // Set circle state
            circleState.setMode(ScheduleMode.AT_HOME);

            final ImageView houseView = (ImageView) navigationView.findViewById(R.id.schedule_centerframe_house);
            final ImageView manView = (ImageView) navigationView.findViewById(R.id.schedule_centerframe_man);
            final TextView timerView = (TextView) navigationView.findViewById(R.id.schedule_centerframe1_timer);
            final TextView textView = (TextView) navigationView.findViewById(R.id.schedule_centerframe_title);

            ViewAnimations.fadeOutAnimation(manView);
            ViewAnimations.fadeOutAnimation(timerView);
            Animation fadeoutHouse = ViewAnimations.fadeOutAnimation(houseView);
            Animation fadeoutTitle = ViewAnimations.fadeOutAnimation(textView);

            fadeoutHouse.setAnimationListener(new AnimationEndListener() {
                @Override
                public void onAnimationEnd(Animation animation) {
                    Drawable houseDraw = navigationView.getResources().getDrawable(R.drawable.ic_mode_home_house);
                    ViewUtils.tintWithColorRes(houseDraw, R.color.active_red);
                    houseView.setImageDrawable(houseDraw);

                    Drawable manDraw = navigationView.getResources().getDrawable(R.drawable.ic_mode_home_man);
                    ViewUtils.tintWithColorRes(manDraw, R.color.active_red);
                    manView.setImageDrawable(manDraw);

                    ViewAnimations.fadeIn(houseView, R.anim.fadein_250_delay_500);
                    ViewAnimations.fadeIn(manView, R.anim.fadein_250_delay_500);

                    ObjectAnimator periodsAlpha = ObjectAnimator.ofFloat(scheduleView, "activePeriodsAlpha", 0, 1);
                    periodsAlpha.setDuration(250);
                    periodsAlpha.setStartDelay(0);
                    periodsAlpha.start();
                }
            });

            fadeoutTitle.setAnimationListener(new AnimationEndListener() {
                @Override
                public void onAnimationEnd(Animation animation) {
                    textView.setTextColor(textView.getResources().getColor(R.color.text_red));
                    textView.setText(R.string.mode_at_home);

                    ViewAnimations.fadeIn(textView, R.anim.fadein_250_delay_500);
                }
            });
        }

        // Minutes since local midnight at the start of the current segment. Segment 58 gives 870,
        // and since segments run 0..95 the value is at most 1425.
        final int now = this.circleState.getCurrentSegment() * 15;

        // Intervals hold their start minute in width and their length in height, which is how
        // findIntervalAt reads them.
        final Dimensions rect = findIntervalAt(now);
        if (rect != null) {
            // Example: now 870 and an interval starting at 1020 animate the stretch over
            // 870..1020.
            if (rect.width > now) {
                // Next interval starts after now: animate from now to its start
                animateAtHomeInterval(now, rect.width);
            } else {
                // Example: an interval at 840 with length 120 covers now 870, so atHomeEnd is 960.
                // A next interval at 1080 gives a stretch over 960..1080, and no later interval
                // gives 960..1440.
                final int atHomeEnd = rect.width + rect.height;

                final int nextAway = findIntervalEnd(atHomeEnd);
                // No stretch is drawn when the next interval begins exactly where this one ends.
                if (nextAway > atHomeEnd) {
                    // Now lies inside an interval: animate from its end to the next interval's start
                    animateAtHomeInterval(atHomeEnd, nextAway);
                }
            }
        } else if (now < 1440) {
            // With no interval at or after now, the stretch runs to the end of the day; the bound
            // holds for every segment in 0..95.
            animateAtHomeInterval(now, 1440);
        }
        scheduleView.invalidate();
    }

    /**
     * Start minute of the first interval that begins at or after the given minute or covers it;
     * 1440, the end of the day, when there is none.
     */
    private int findIntervalEnd(int now) {
        final Dimensions rect = findIntervalAt(now);
        if (rect != null) {
            return rect.width;
        } else {
            return 24 * 60;
        }
    }

    /**
     * Converts a start and end minute into a length and a rectangle. startMinutes is reused as the
     * length, so end minus it gives back the original start: start 870 and end 1020 give length
     * 150 and Dimensions(870, 150).
     */
    private void animateAtHomeInterval(int startMinutes, int endMinutes) {
        startMinutes = endMinutes - startMinutes;
        animateAtHomeStretch(startMinutes, new Dimensions(endMinutes - startMinutes, startMinutes));
    }

    /**
     * Returns the first interval in list order that starts at or after the given minute or spans
     * it, or null, which includes an empty list. Because the first match wins, the result is the
     * earliest such interval only when the list is ordered by start.
     */
    private Dimensions findIntervalAt(int currentSegment) {
        final List<Dimensions> intervals = circleState.getIntervals();

        for (Dimensions rect : intervals) {
            final int x0 = rect.width;
            if (x0 >= currentSegment) {
                return rect; // Interval starts at or after the given time
            } else {
                // Ends are exclusive: an interval at 840 with length 120 does not cover minute
                // 960.
                final int x1 = rect.width + rect.height;
                if (x1 > currentSegment) {
                    // Found overlapping current time
                    return rect;
                }
            }

        }
        return null;
    }

    /**
     * Animates the circle's at-home stretch from 0 to 1 over the given interval. The length in
     * minutes is clamped to 100..1500, tripled and capped at 500 ms, so durations run from 300 to
     * 500 ms. Examples: 150 minutes give 450 ms, 90 minutes give 300 ms, and 400 minutes give 500
     * ms.
     */
    private void animateAtHomeStretch(int minutesStretch, Dimensions rect) {
        if (minutesStretch < 100) {
            minutesStretch = 100;
        } else if (minutesStretch > 1500) {
            minutesStretch = 1500;
        }

        scheduleView.setAtHomeModeInterval(rect);

        // The animator drives the view's atHomeModeStretch property by name, so the view needs the
        // matching setter used in finishAtHomeStretch.
        ObjectAnimator stretch = ObjectAnimator.ofFloat(scheduleView, "atHomeModeStretch", 0, 1);
        minutesStretch *= 3;
        if (minutesStretch > 500) {
            minutesStretch = 500;
        }
        stretch.setDuration(minutesStretch);
        stretch.setStartDelay(200);
        stretch.start();

        // The grace period covers the animation's duration but not its 200 ms start delay. It
        // replaces whatever grace was running, which can shorten it.
        startGracePeriod(minutesStretch);
    }

    /**
     * Retracts the at-home stretch. The circle's intervals are replaced by HomeState's at-home
     * intervals for its schedule, the stretch is set to 1 and animated to 0 over 500 ms after a
     * 200 ms delay, and the animation's end clears the view's interval. The next updateCircleData
     * sets the intervals back to the house's alerts.
     */
    private void finishAtHomeStretch(Dimensions rect) {

        //Grace period
        startGracePeriod(1500);

        final HomeState c = HomeState.getInstance();
        final List<Dimensions> atHome = c.getAtHomeIntervals(c.getSchedule());
        circleState.setIntervals(atHome);

        scheduleView.setAtHomeModeInterval(rect);

        // Sets the stretch to 1 directly, so the view shows it full from now on, including during
        // the start delay.
        scheduleView.setAtHomeModeStretch(1);
        ObjectAnimator stretch = ObjectAnimator.ofFloat(scheduleView, "atHomeModeStretch", 1, 0);
        stretch.setDuration(500);
        stretch.setStartDelay(200);
        stretch.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // Clearing the interval once the stretch reaches 0 leaves the view with no at-home
                // interval to draw.
                scheduleView.setAtHomeModeInterval(null);
            }
        });
        stretch.start();
    }

    /**
     * Animated change to AT_HOME from AWAY or ASLEEP. Tag, person, title and house fade out. When
     * the house fade-out ends, the circle switches to AT_HOME and the red house, person and title
     * fade in together. The active periods are not touched.
     */
    private void transitionAwayToAtHome() {
        startGracePeriod(1900);
        final Context context = navigationView.getContext();
        Log.d("MainScreenAnimation", "leaveAwayAutoEnterAtHomeAuto");
        ViewAnimations.fadeOutIfVisible(navigationView.findViewById(R.id.schedule_centerframe_tag));

        final ImageView houseView = (ImageView) navigationView.findViewById(R.id.schedule_centerframe_house);
        final ImageView manView = (ImageView) navigationView.findViewById(R.id.schedule_centerframe_man);
        final TextView textView = (TextView) navigationView.findViewById(R.id.schedule_centerframe_title);

        ViewAnimations.fadeOutAnimation(manView);
        ViewAnimations.fadeOutAnimation(textView);
        ViewAnimations.fadeOutAnimation(houseView).setAnimationListener(new AnimationEndListener() {
            @Override
            public void onAnimationEnd(Animation animation) {
                circleState.setMode(ScheduleMode.AT_HOME);
                scheduleView.invalidate();

                Drawable d = navigationView.getResources().getDrawable(R.drawable.ic_mode_home_house);
                ViewUtils.tintWithColorRes(d, R.color.active_red);
                houseView.setImageDrawable(d);

                d = navigationView.getResources().getDrawable(R.drawable.ic_mode_home_man);
                ViewUtils.tintWithColorRes(d, R.color.active_red);
                manView.setImageDrawable(d);

                textView.setTextColor(context.getResources().getColor(R.color.text_red));
                textView.setText(R.string.mode_at_home);

                ViewAnimations.fadeIn(houseView, R.anim.fadein_250_delay_500);
                ViewAnimations.fadeIn(manView, R.anim.fadein_250_delay_500);
                ViewAnimations.fadeIn(textView, R.anim.fadein_250_delay_500);
            }
        });
    }

    /**
     * Animated change from AT_HOME to AWAY, or to ASLEEP when asleep is true; the timer is left as
     * it is. It uses the same week rule as transitionOverrideToAway and brings the person icon
     * back only for AWAY.
     */
    private void transitionAtHomeToAway(final boolean asleep) {
        startGracePeriod(1900);
        final Context context = navigationView.getContext();
        Log.d("MainScreenAnimation", "leaveAtHomeAutoEnterAwayAuto");

        final ImageView houseView = (ImageView) navigationView.findViewById(R.id.schedule_centerframe_house);
        final ImageView manView = (ImageView) navigationView.findViewById(R.id.schedule_centerframe_man);
        final TextView textView = (TextView) navigationView.findViewById(R.id.schedule_centerframe_title);

        ViewAnimations.fadeOutAnimation(manView);
        Animation fadeoutTitle = ViewAnimations.fadeOutAnimation(textView);
        Animation fadeoutHouse = ViewAnimations.fadeOutAnimation(houseView);

        final ScheduleMode ms = circleState.getMode();
        final boolean week;
        if (ms == ScheduleMode.ASLEEP || ms == ScheduleMode.AWAY || ms == ScheduleMode.AT_HOME) {
            week = false;
        } else {
            week = true;
        }

        if (week) {
            scheduleView.setActivePeriodsAlpha(0);
        }

        fadeoutHouse.setAnimationListener(new AnimationEndListener() {
            @Override
            public void onAnimationEnd(Animation animation) {
                circleState.setMode(asleep ? ScheduleMode.ASLEEP : ScheduleMode.AWAY);
                scheduleView.invalidate();

                if (asleep) {
                    houseView.setImageResource(R.drawable.ic_mode_sleep);
                    textView.setTextColor(context.getResources().getColor(R.color.text_black));

                    ViewAnimations.fadeIn(houseView, R.anim.fadein_asleep_moon);
                } else {
                    houseView.setImageResource(R.drawable.ic_mode_away_house);
                    manView.setImageResource(R.drawable.ic_mode_away_man);

                    ViewAnimations.fadeIn(houseView, R.anim.fadein_250_delay_500);
                    ViewAnimations.fadeIn(manView, R.anim.fadein_250_delay_500);
                }

                if (week) {
                    ObjectAnimator periodsAlpha = ObjectAnimator.ofFloat(scheduleView,
                            "activePeriodsAlpha", 0, 1);
                    periodsAlpha.setDuration(250);
                    periodsAlpha.setStartDelay(500);
                    periodsAlpha.start();
                }
            }
        });

        fadeoutTitle.setAnimationListener(new AnimationEndListener() {
            @Override
            public void onAnimationEnd(Animation animation) {
                textView.setTextColor(context.getResources().getColor(R.color.text_black));
                textView.setText(asleep ? R.string.mode_asleep : R.string.mode_away);
                ViewAnimations.fadeIn(textView, R.anim.fadein_250_delay_500);
            }
        });
    }

    /**
     * Animated change to VACATION. The timer is hidden at once, and person, title and house fade
     * out. When the house fade-out ends, displayedMode and circle mode become VACATION and
     * updateModeButtons enables only the vacation button; then the suitcase and tag fade in,
     * followed by the tag's rotate animation.
     */
    private void transitionAutoToVacation() {
        //Grace period
        startGracePeriod(1900);

        final Context context = navigationView.getContext();
        Log.d("MainScreenAnimation", "leaveAutoEnterVacationMode");
        final ImageView houseView = (ImageView) navigationView.findViewById(R.id.schedule_centerframe_house);
        final ImageView manView = (ImageView) navigationView.findViewById(R.id.schedule_centerframe_man);
        final TextView textView = (TextView) navigationView.findViewById(R.id.schedule_centerframe_title);
        final ImageView tagView = (ImageView) navigationView.findViewById(R.id.schedule_centerframe_tag);

        hideViewById(R.id.schedule_centerframe1_timer);

        ViewAnimations.fadeOutAnimation(manView);
        Animation fadeoutTitle = ViewAnimations.fadeOutAnimation(textView);
        ViewAnimations.fadeOutAnimation(houseView).setAnimationListener(new AnimationEndListener() {
            @Override
            public void onAnimationEnd(Animation animation) {
                displayedMode = HeatingMode.VACATION;
                updateModeButtons();
                circleState.setMode(ScheduleMode.VACATION);

                scheduleView.invalidate();

                houseView.setImageResource(R.drawable.ic_mode_vacation_case);

                ViewAnimations.fadeIn(houseView, R.anim.fadein_250_delay_500);
                ViewAnimations.fadeIn(tagView, R.anim.fadein_250_delay_500).setAnimationListener(new AnimationEndListener() {
                    // Rotation is set as the fade-in starts, so the tag appears turned; it goes
                    // back to 0 before the rotate animation so the two rotations do not add up.
                    @Override
                    public void onAnimationStart(Animation animation) {
                        tagView.setRotation(-55);
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        tagView.setRotation(0);
                        Animation flowing = AnimationUtils.loadAnimation(context, R.anim.rotate_55_for_1000_delay_250);
                        tagView.startAnimation(flowing);
                    }
                });
            }
        });

        fadeoutTitle.setAnimationListener(new AnimationEndListener() {
            @Override
            public void onAnimationEnd(Animation animation) {
                textView.setTextColor(context.getResources().getColor(R.color.text_black));
                textView.setText(R.string.mode_vacation);
                // Called after the mode name is set, so an active vacation's dates replace it
                // before the title fades in.
                showVacationDates();
                ViewAnimations.fadeIn(textView, R.anim.fadein_250_delay_500);
            }
        });
    }

    /**
     * Returns the screen to AUTO. The tag fades out and a pending at-home stretch is retracted or
     * cleared. Then either the manual transition runs, when HomeState has a manual room, or the
     * current segment's room status picks the away or at-home transition; other statuses start no
     * transition. The mode buttons are refreshed from HomeState at the end.
     */
    private void transitionToAuto() {
        ViewAnimations.fadeOutIfVisible(navigationView.findViewById(R.id.schedule_centerframe_tag));
        final HomeState ctx = HomeState.getInstance();
        final Dimensions atHome = ctx.getNextAtHomeInterval();
        // A next at-home interval is shrunk away by animation; without one the stretch is set to 0
        // at once.
        if (atHome != null) {
            finishAtHomeStretch(atHome);
        } else {
            scheduleView.setAtHomeModeStretch(0);
        }

        if (ctx.hasManualRoom()) {
            transitionToManualMode();
        } else {
            final ScheduleMode currentMode = circleState.getMode();
            switch (ctx.getRoomStatus(circleState.getCurrentSegment())) {
                case Away:
                    // A circle already showing AWAY or ASLEEP counts as away, so the animation is
                    // not repeated.
                    if (currentMode != ScheduleMode.AWAY && currentMode != ScheduleMode.ASLEEP) {
                        transitionOverrideToAway();
                    }
                    break;
                case AtHome:
                    if (currentMode != ScheduleMode.AT_HOME) {
                        transitionOverrideToAtHome();
                    }
                    break;
                default:
                    break;
            }
        }
        refreshModeButtons();
    }

    /**
     * Restores the mode buttons and dismisses the open overlay, and does nothing when none is
     * open. In AUTO or MANUAL the buttons are rebuilt from HomeState through refreshModeButtons;
     * otherwise they are rebuilt from displayedMode through updateModeButtons.
     */
    public void closeOverlay() {
        if (overlay != null) {
            final HomeState c = HomeState.getInstance();
            final HeatingMode ctrlMode = c.getMode();
            if (ctrlMode == HeatingMode.AUTO || ctrlMode == HeatingMode.MANUAL) {
                refreshModeButtons();
            } else {
                updateModeButtons();
            }

            // dismiss sets overlay back to null, which unblocks onModelUpdated and lets the
            // show*Overlay methods open a new one.
            overlay.dismiss();
        }
    }

    /**
     * Clears activation and disables all three mode buttons; hideButtons then fades any hidden
     * button back in, so the disabled buttons stay visible.
     */
    protected void disableAllModeButtons() {
        final View homeButton = navigationView.findViewById(R.id.btn_mode_home);
        final View vacationButton = navigationView.findViewById(R.id.btn_mode_vacation);
        final View pauseButton = navigationView.findViewById(R.id.btn_mode_pause);

        homeButton.setActivated(false);
        vacationButton.setActivated(false);
        pauseButton.setActivated(false);

        homeButton.setEnabled(false);
        vacationButton.setEnabled(false);
        pauseButton.setEnabled(false);
        hideButtons(homeButton, vacationButton, pauseButton);
    }

    /**
     * Calls fadeInIfHidden on each button, bringing back buttons faded out by an overlay or by
     * transitionAutoToPause. Every button-state method here ends with it.
     */
    private void hideButtons(View homeButton, View vacationButton, View pauseButton) {
        ViewAnimations.fadeInIfHidden(homeButton);
        ViewAnimations.fadeInIfHidden(vacationButton);
        ViewAnimations.fadeInIfHidden(pauseButton);
    }

    /**
     * Sets buttons and title from HomeState rather than from displayedMode. When
     * hasTemperatureSensor is true, only the vacation button is enabled and the title shows the
     * vacation dates; otherwise all three are enabled and the title follows the current status.
     */
    protected void refreshModeButtons() {
        final HomeState ctx = HomeState.getInstance();
        if (ctx.hasTemperatureSensor()) {
            enableVacationOnly();

            showVacationDates();
        } else {
            enableModeButtons();

            updateTitleForMode();
        }
    }

    /**
     * All three buttons enabled and none activated.
     */
    protected void enableModeButtons() {
        final View homeButton = navigationView.findViewById(R.id.btn_mode_home);
        final View vacationButton = navigationView.findViewById(R.id.btn_mode_vacation);
        final View pauseButton = navigationView.findViewById(R.id.btn_mode_pause);

        homeButton.setActivated(false);
        vacationButton.setActivated(false);
        pauseButton.setActivated(false);

        homeButton.setEnabled(true);
        vacationButton.setEnabled(true);
        pauseButton.setEnabled(true);

        hideButtons(homeButton, vacationButton, pauseButton);
    }

    /**
     * Only the vacation button is enabled and none is activated; used while HomeState reports
     * hasTemperatureSensor.
     */
    protected void enableVacationOnly() {
        final View homeButton = navigationView.findViewById(R.id.btn_mode_home);
        final View vacationButton = navigationView.findViewById(R.id.btn_mode_vacation);
        final View pauseButton = navigationView.findViewById(R.id.btn_mode_pause);

        homeButton.setActivated(false);
        vacationButton.setActivated(false);
        pauseButton.setActivated(false);

        homeButton.setEnabled(false);
        vacationButton.setEnabled(true);
        pauseButton.setEnabled(false);

        hideButtons(homeButton, vacationButton, pauseButton);
    }

    /**
     * Vacation activated and the only enabled button; chosen by updateModeButtons for VACATION.
     */
    protected void setVacationActivated() {
        final View homeButton = navigationView.findViewById(R.id.btn_mode_home);
        final View vacationButton = navigationView.findViewById(R.id.btn_mode_vacation);
        final View pauseButton = navigationView.findViewById(R.id.btn_mode_pause);

        homeButton.setActivated(false);
        vacationButton.setActivated(true);
        pauseButton.setActivated(false);

        // Only vacation stays enabled
        homeButton.setEnabled(false);
        vacationButton.setEnabled(true);
        pauseButton.setEnabled(false);

        hideButtons(homeButton, vacationButton, pauseButton);
    }

    /**
     * Home activated and the only enabled button; chosen by updateModeButtons for
     * AT_HOME_OVERRIDE.
     */
    protected void setHomeActivated() {
        final View homeButton = navigationView.findViewById(R.id.btn_mode_home);
        final View vacationButton = navigationView.findViewById(R.id.btn_mode_vacation);
        final View pauseButton = navigationView.findViewById(R.id.btn_mode_pause);

        homeButton.setActivated(true);
        vacationButton.setActivated(false);
        pauseButton.setActivated(false);

        // Only home stays enabled
        homeButton.setEnabled(true);
        vacationButton.setEnabled(false);
        pauseButton.setEnabled(false);

        hideButtons(homeButton, vacationButton, pauseButton);
    }

    /**
     * Pause activated and the only enabled button; chosen by updateModeButtons for PAUSE.
     */
    protected void setPauseActivated() {
        final View homeButton = navigationView.findViewById(R.id.btn_mode_home);
        final View vacationButton = navigationView.findViewById(R.id.btn_mode_vacation);
        final View pauseButton = navigationView.findViewById(R.id.btn_mode_pause);

        homeButton.setActivated(false);
        vacationButton.setActivated(false);
        pauseButton.setActivated(true);

        // Only pause stays enabled
        homeButton.setEnabled(false);
        vacationButton.setEnabled(false);
        pauseButton.setEnabled(true);

        hideButtons(homeButton, vacationButton, pauseButton);
    }

    public boolean hasOverlay() {
        return overlay!=null;
    }

    /**
     * resumed is set before the update, because onModelUpdated drops updates while it is false.
     * The overlay is closed first, because an open overlay also makes onModelUpdated return early.
     * The SystemSchedule event then redraws from the current model.
     */
    public void resume() {
        resumed = true;
        if (hasOverlay()) {
            closeOverlay();
        }
        onModelUpdated(HomeStateListener.Event.SystemSchedule);
    }

    /**
     * Clearing the grace deadline means the first update after resume is not deferred by an
     * animation deadline set before the pause.
     */
    public void pause() {
        resumed = false;
        if (hasOverlay()) {
            closeOverlay();
        }
        clearGrace();
    }

    /**
     * Common handle for the open modal, so closeOverlay can dismiss whichever kind is held in the
     * overlay field.
     */
    private interface Overlay {
        void dismiss();
    }

    /**
     * Confirmation overlay shared by the vacation, pause and at-home buttons. It fills the overlay
     * frame with the common layout, blurs a capture of the circle behind it, fades out the other
     * mode buttons, the alert banner and the circle, and shows either activate or deactivate text.
     * Subclasses supply the texts, the buttons to hide and what the two buttons do.
     */
    private abstract class BaseOverlay implements Overlay {
        final MainActivity activity;
        final ScheduleCircleView scheduleView;
        final ViewGroup container;
        final Context context;
        final Resources resources;
        final LayoutInflater inflater;
        final ViewGroup overlayFrame;
        final BlurImageView blurredView;
        final TextView heading;
        final TextView summary;
        final ViewGroup buttonsFrame;
        final Button leftButton;
        final Button rightButton;
        /**
         * True when confirming ends the current state rather than starting one; fixed when the
         * overlay opens.
         */
        final boolean deactivating;

        protected BaseOverlay(MainActivity activity, ScheduleCircleView scheduleView, ViewGroup container) {
            this.activity = activity;
            this.scheduleView = scheduleView;
            this.container = container;

            this.context = container.getContext();
            this.resources = context.getResources();

            this.inflater = LayoutInflater.from(context);

            this.overlayFrame = (ViewGroup) container.findViewById(R.id.main_overlay_frame);
            // Removes whatever an earlier overlay left in the frame before inflating the common
            // layout into it.
            overlayFrame.removeAllViews();
            inflater.inflate(R.layout.fragment_main_overlay, overlayFrame, true);

            this.blurredView = (BlurImageView) container.findViewById(R.id.blurred_schedule_view);
            this.heading = (TextView)container.findViewById(R.id.main_overlay_heading);
            this.summary = (TextView)container.findViewById(R.id.main_overlay_summary);
            this.buttonsFrame = (ViewGroup) container.findViewById(R.id.main_overlay_buttons_frame);
            this.leftButton = (Button)buttonsFrame.findViewById(R.id.main_overlay_left_btn);
            // The left button gets the tinted run icon above its text; the right button's icon is
            // set by subclasses.
            Drawable d = container.getResources().getDrawable(R.drawable.ic_dialog_run);
            ViewUtils.tintWithColorStateList(d, R.color.button_tint_list);
            leftButton.setCompoundDrawablesWithIntrinsicBounds(null, d, null, null);

            this.rightButton = (Button)buttonsFrame.findViewById(R.id.main_overlay_right_btn);
            container.findViewById(R.id.main_overlay_close).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    closeOverlay();
                }
            });
            leftButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onPrimaryClick();
                }
            });
            rightButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onSecondaryClick();
                }
            });

            // The circle is captured before it is faded out, so the blurred copy shows it as it
            // was; the bitmap is recycled right after showBitmap returns.
            Bitmap bitmap = ViewAnimations.captureWindowBitmap(activity, scheduleView);
            this.blurredView.showBitmap(bitmap);
            bitmap.recycle();

            // hideSecondaryButtons, showDeactivateContent and showBaseContent are overridden by
            // subclasses and run from this constructor, before any subclass constructor body; the
            // subclasses here declare no fields of their own for them to read.
            hideSecondaryButtons();
            ViewAnimations.fadeOutAnimation(container.findViewById(R.id.mainscreen_alert_banner_frame));
            ViewAnimations.fadeOutAnimation(scheduleView);

            final HomeState c = HomeState.getInstance();
            HeatingMode ctrlMode = c.getMode();
            // deactivating is true when the status is AtHomeOverride or the mode is neither AUTO
            // nor MANUAL. Example: mode PAUSE gives true, so the pause overlay asks to end the
            // pause; mode AUTO with status AtHome gives false.
            this.deactivating = !(c.getCurrentStatus() != RawMode.AtHomeOverride && (ctrlMode == HeatingMode.AUTO || ctrlMode == HeatingMode.MANUAL));
            if (deactivating) {
                showDeactivateContent();
            } else {
                showBaseContent();
            }

            ViewAnimations.fadeIn(overlayFrame, R.anim.fadein_1000_delay_0);
            // Navigation is disabled while the overlay is open and the back key closes it; dismiss
            // undoes both.
            disableNavigation();

            activity.setBackPressAction(new Runnable() {
                @Override
                public void run() {
                    closeOverlay();
                }
            });
            // The 700 ms grace makes the show*Overlay toggles ignore a quick second tap, so the
            // overlay is not closed again right after opening.
            startGracePeriod(700);
        }

        /**
         * Makes the summary and both buttons visible and clears the left button's activated state;
         * subclass overrides call it first and then set their texts.
         */
        protected void showBaseContent() {
            summary.setVisibility(View.VISIBLE);

            buttonsFrame.setVisibility(View.VISIBLE);
            leftButton.setVisibility(View.VISIBLE);
            rightButton.setVisibility(View.VISIBLE);
            leftButton.setActivated(false);
        }

        protected abstract void hideSecondaryButtons();

        protected abstract void showDeactivateContent();

        protected abstract void onPrimaryClick();

        public abstract void onSecondaryClick();

        /**
         * Closes the overlay: starts a 600 ms grace, removes the blur, fades the frame out and the
         * circle back in, re-enables navigation, clears the overlay field and removes the back
         * action. Called through closeOverlay, or directly by a subclass before it applies a
         * choice.
         */
        @Override
        public void dismiss() {
            //Grace period
            startGracePeriod(600);

            blurredView.hideBlur();
            ViewAnimations.fadeOut(overlayFrame, R.anim.fadeout_500_delay_0);
            ViewAnimations.fadeInAnimation(scheduleView);
            HomeState.getInstance().getItemCount();
            enableNavigation();

            // Clearing the field here is what lets onModelUpdated resume and makes closeOverlay's
            // null check skip repeat dismissals.
            overlay = null;
            activity.setBackPressAction(null);
        }
    }

    /**
     * Overlay for the vacation button: starts or ends vacation mode, or opens the planner.
     */
    private class VacationOverlay extends BaseOverlay {

        protected VacationOverlay(MainActivity activity, ScheduleCircleView scheduleView, ViewGroup container) {
            super(activity, scheduleView, container);
        }

        @Override
        protected void hideSecondaryButtons() {
            // Fades out the home and pause buttons, leaving vacation visible.
            ViewAnimations.fadeOutAnimation(container.findViewById(R.id.btn_mode_home));
            ViewAnimations.fadeOutAnimation(container.findViewById(R.id.btn_mode_pause));
        }

        @Override
        protected void showBaseContent() {
            super.showBaseContent();
            // When hasTemperatureSensor is true, the texts offer to cancel the planned vacation;
            // otherwise they offer to start one now, with a description built around HomeState's
            // temperature text.
            if (HomeState.getInstance().hasTemperatureSensor()) {
                heading.setText(R.string.vacation_deactivate_vacation);
                summary.setText(R.string.vacation_deactivate_planned_confirmation_tagline);
                leftButton.setText(R.string.yes);
            } else {
                heading.setText(R.string.vacation_activate_vacation);
                summary.setText(buildActivateDescription());
                leftButton.setText(R.string.yes);
            }

            rightButton.setText(R.string.vacation_activate_plan_vacation);
            Drawable d = container.getResources().getDrawable(R.drawable.ic_dialog_planner);
            ViewUtils.tintWithColorStateList(d, R.color.button_tint_list);
            rightButton.setCompoundDrawablesWithIntrinsicBounds(null, d, null, null);

            container.findViewById(R.id.btn_mode_vacation).setActivated(true);
        }

        /**
         * Joins the first description, a space, HomeState's temperature text, a line break and the
         * second description.
         */
        private String buildActivateDescription() {
            String p1 = resources.getString(R.string.vacation_activate_confirmation_description);
            String p2 = resources.getString(R.string.vacation_activate_confirmation_description2);

            return p1 + " " + HomeState.getInstance().getTemperatureText() + "\n" + p2;
        }

        @Override
        protected void showDeactivateContent() {
            heading.setText(R.string.vacation_deactivate_vacation);
            summary.setText(R.string.vacation_deactivate_confirmation_tagline);
            leftButton.setText(R.string.yes);
        }

        @Override
        public void onPrimaryClick() {
            // Dismisses first, then applies the choice through the house settings. With
            // hasTemperatureSensor the vacation range is switched off and only the title is
            // updated. Otherwise vacation is switched on unless deactivating, followed by the
            // matching animation to AUTO or VACATION.
            dismiss();
            final HomeState c = HomeState.getInstance();
            if (c.hasTemperatureSensor()) {
                HouseManager.getInstance().getSelectedHouse().getSettings().onRangeChanged(false, null, null);

                updateTitleForMode();
            } else {
                HouseManager.getInstance().getSelectedHouse().getSettings().onRangeChanged(!deactivating, null, null);

                if (deactivating) {
                    transitionToAuto();
                } else {
                    transitionAutoToVacation();
                }
            }
        }

        @Override
        public void onSecondaryClick() {
            showPlannedVacation();
        }

        /**
         * Swaps the overlay content for the planned-vacation layout, driven by
         * PlannedVacationController, whose onDone closes the overlay like the cancel button does.
         * The close button in this layout gets a listener that does nothing.
         */
        private void showPlannedVacation() {
            overlayFrame.removeAllViews();
            View root = inflater.inflate(R.layout.fragment_main_overlay_planned_vacation, overlayFrame, true /* attachToRoot */);
            new PlannedVacationController(activity, root, new PlannedVacationController.Callback() {
                @Override
                public void onDone() {
                    closeOverlay();
                }
            });
            overlayFrame.findViewById(R.id.main_overlay_cancel).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    closeOverlay();
                }
            });
            overlayFrame.findViewById(R.id.main_overlay_close).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                }
            });
        }

    }

    /**
     * Overlay for the pause button: starts or ends pause.
     */
    private class PauseOverlay extends BaseOverlay {

        protected PauseOverlay(MainActivity activity, ScheduleCircleView scheduleView, ViewGroup container) {
            super(activity, scheduleView, container);
        }

        @Override
        protected void hideSecondaryButtons() {
            // Fades out the vacation and home buttons, leaving pause visible.
            ViewAnimations.fadeOutAnimation(container.findViewById(R.id.btn_mode_vacation));
            ViewAnimations.fadeOutAnimation(container.findViewById(R.id.btn_mode_home));
        }

        @Override
        protected void showBaseContent() {
            super.showBaseContent();

            heading.setText(R.string.pause_activate_pause);
            summary.setText(R.string.pause_activate_confirmation_description);
            leftButton.setText(R.string.yes);
            leftButton.setVisibility(View.VISIBLE);

            // The right button is hidden, though its text and icon are still set; only the left
            // button confirms.
            rightButton.setVisibility(View.GONE);
            rightButton.setText(R.string.pause_activate_1hour_button);

            Drawable d = container.getResources().getDrawable(R.drawable.ic_dialog_boost);
            ViewUtils.tintWithColorStateList(d, R.color.button_tint_list);
            rightButton.setCompoundDrawablesWithIntrinsicBounds(null, d, null, null);

            container.findViewById(R.id.btn_mode_pause).setActivated(true);
        }

        @Override
        protected void showDeactivateContent() {
            heading.setText(R.string.pause_deactivate_pause);
            summary.setText(R.string.pause_deactivate_confirmation_tagline);
            leftButton.setText(R.string.yes);
            rightButton.setVisibility(View.GONE);
        }

        @Override
        public void onPrimaryClick() {
            applyPauseChange();
        }

        @Override
        public void onSecondaryClick() {
        }

        /**
         * Dismisses, records pause on or off through the settings together with the house's last
         * update time, then animates to PAUSE or back to AUTO.
         */
        private void applyPauseChange() {
            dismiss();
            final House2<? extends Room> house = HouseManager.getInstance().getSelectedHouse();
            house.getSettings().onDurationChanged(!deactivating, house.getLastUpdate());

            if (!deactivating) {
                transitionAutoToPause();
            } else {
                transitionToAuto();
            }
        }
    }

    /**
     * Overlay for the home button: starts or extends the at-home override through a room list, or
     * ends it.
     */
    private class AtHomeOverlay extends BaseOverlay {

        protected AtHomeOverlay(MainActivity activity, ScheduleCircleView scheduleView, ViewGroup container) {
            super(activity, scheduleView, container);
        }

        @Override
        protected void hideSecondaryButtons() {
            ViewAnimations.fadeOutAnimation(container.findViewById(R.id.btn_mode_vacation));
            ViewAnimations.fadeOutAnimation(container.findViewById(R.id.btn_mode_pause));
        }

        @Override
        protected void showBaseContent() {
            super.showBaseContent();
            heading.setText(R.string.at_home_activate_at_home);
            final HomeState c = HomeState.getInstance();
            // The summary depends on whether the current segment is already at home: the prolong
            // text if so, the begin-now text if not.
            final boolean inside = c.isAtHome(circleState.getCurrentSegment());
            int txtResource = inside ? R.string.at_home_activate_confirmation_title_prolong : R.string.at_home_activate_confirmation_title_begin_now;
            summary.setText(txtResource);

            leftButton.setText(R.string.yes);
            rightButton.setVisibility(View.GONE);
            container.findViewById(R.id.btn_mode_home).setActivated(true);
        }

        @Override
        protected void showDeactivateContent() {
            heading.setText(R.string.at_home_deactivate_at_home);
            summary.setText(R.string.at_home_deactivate_confirmation_tagline);
            leftButton.setText(R.string.yes);
            rightButton.setVisibility(View.GONE);
        }

        @Override
        public void onPrimaryClick() {
            // Starting does not dismiss yet; it replaces the content with the room list. Ending
            // runs transitionToAuto, turns the override off and stops it through the settings, and
            // dismisses last.
            if (!deactivating) showRoomsList();
            else {
                transitionToAuto();
                HouseManager.getInstance().getSelectedHouse().getSettings().onEnabledChanged(false);
                HouseManager.getInstance().getSelectedHouse().getSettings().onStopped();

                dismiss();
            }
        }

        @Override
        public void onSecondaryClick() {
        }

        /**
         * Replaces the content with a list of rooms; the adapter's selection callback enables the
         * OK button only while the selection allows it.
         */
        private void showRoomsList() {
            overlayFrame.removeAllViews();
            inflater.inflate(R.layout.fragment_main_overlay_rooms, overlayFrame, true /* attachToRoot */);

            final View okButton = overlayFrame.findViewById(R.id.main_overlay_ok);
            final ListView listView = (ListView)overlayFrame.findViewById(R.id.overlay_rooms_list);
            final RoomListAdapter adapter = new RoomListAdapter(inflater) {
                @Override
                protected void onSelectionChanged(boolean enabled) {
                    okButton.setEnabled(enabled);
                }
            };
            listView.setAdapter(adapter);
            okButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    okButton.setActivated(true);
                    // Whether the living zone is checked is read before dismiss. Each checked room
                    // is then set compact, the override is enabled and enterAtHomeMode animated
                    // only if the living zone was checked, and onStopped is called in every case.
                    boolean atHome = adapter.isLivingZoneChecked();

                    dismiss();

                    for (Room room : adapter.getCheckedRooms()) {
                        room.getSettings().setCompact(true);
                    }
                    if(atHome) {
                        HouseManager.getInstance().getSelectedHouse().getSettings().onEnabledChanged(true);
                        enterAtHomeMode();
                    }
                    HouseManager.getInstance().getSelectedHouse().getSettings().onStopped();
                }
            });
            overlayFrame.findViewById(R.id.main_overlay_cancel).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    closeOverlay();
                }
            });

            // The close button of the room layout gets a listener that does nothing; cancel is the
            // way out.
            overlayFrame.findViewById(R.id.main_overlay_close).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                }
            });
        }
    }

    /**
     * Overlay for the living zone, opened by onModelUpdated on the circle page whenever HomeState
     * has any connection. Unlike BaseOverlay, it fades out all three mode buttons and lists option
     * rows whose kind depends on the connection. Local connection gives schedules, Bluetooth gives
     * four fixed schedule states, and remote gives vacation ranges.
     */
    private class LivingZoneOverlay implements Overlay {
        final MainActivity activity;
        final ScheduleCircleView scheduleView;
        final ViewGroup container;
        final Context context;
        final Resources resources;
        final LayoutInflater inflater;
        final ViewGroup overlayFrame;
        final BlurImageView blurredView;
        final TextView header;
        final TextView summary;
        /**
         * Rows are appended here by addOptionRow in the order they are added.
         */
        private final LinearLayout contentFrame;

        protected LivingZoneOverlay(MainActivity activity, ScheduleCircleView scheduleView, ViewGroup container) {
            this.activity = activity;
            this.scheduleView = scheduleView;
            this.container = container;

            this.context = container.getContext();
            this.resources = context.getResources();

            this.inflater = LayoutInflater.from(context);

            overlayFrame = (ViewGroup) container.findViewById(R.id.main_overlay_frame);
            overlayFrame.removeAllViews();
            inflater.inflate(R.layout.fragment_living_overlay, overlayFrame, true);

            this.blurredView = (BlurImageView) container.findViewById(R.id.blurred_schedule_view);
            this.header = (TextView) container.findViewById(R.id.living_overlay_header);
            this.summary = (TextView) container.findViewById(R.id.living_overlay_summary);
            this.contentFrame = (LinearLayout)container.findViewById(R.id.living_overlay_content_frame);
            container.findViewById(R.id.living_overlay_close).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    closeOverlay();
                }
            });

            Bitmap bitmap = ViewAnimations.captureWindowBitmap(activity, scheduleView);
            blurredView.showBitmap(bitmap);
            bitmap.recycle();

            ViewAnimations.fadeOutAnimation(container.findViewById(R.id.btn_mode_home));
            ViewAnimations.fadeOutAnimation(container.findViewById(R.id.btn_mode_vacation));
            ViewAnimations.fadeOutAnimation(container.findViewById(R.id.btn_mode_pause));
            ViewAnimations.fadeOutAnimation(container.findViewById(R.id.mainscreen_alert_banner_frame));
            ViewAnimations.fadeOutAnimation(scheduleView);

            ViewAnimations.fadeIn(overlayFrame, R.anim.fadein_1000_delay_0);
            disableNavigation();

            activity.setBackPressAction(new Runnable() {
                @Override
                public void run() {
                    closeOverlay();
                }
            });

            //Grace period
            startGracePeriod(700);

            final House2<? extends Room> house = HouseManager.getInstance().getSelectedHouse();
            // For other house types, or with none of the three connections, no rows or summary
            // text are set here.
            if(house instanceof House) {
                final HomeState c = HomeState.getInstance();
                if (c.isLocalConnected()) {
                    summary.setText(R.string.livingzone_overlay_schedule_description);
                    // Groups living thermostats by their schedule list. The HashMap keys on the
                    // list's contents through List.equals and hashCode, so rooms with equal
                    // schedules share one row that lists their descriptions one per line. Example:
                    // rooms A and B with equal schedules give a single row reading A, a line
                    // break, then B.
                    final HashMap<List<List<ModeSchedule>>, String> names = new HashMap<List<List<ModeSchedule>>, String>();
                    for (Room r : ((House)house).getThermostats()) {
                        if (house.containsThermostat(r) && r.isLiving()) {
                            String n = names.get(r.getSchedules());
                            n = n == null ? "" : n + "\n";
                            names.put(r.getSchedules(), n + r.getDescription());
                        }
                    }
                    // HashMap iteration order is unspecified, so the row order need not match the
                    // thermostat order.
                    for(Map.Entry<List<List<ModeSchedule>>, String> e : names.entrySet()) {
                        addOptionRow(e.getValue(), buildScheduleListener(e.getKey()));
                    }
                } else if (c.isBluetoothConnected()) {
                    summary.setText(R.string.livingzone_overlay_state_description);
                    // Four fixed rows, each sending one schedule state through DominionRequest.
                    addOptionRow(context.getString(R.string.livingzone_overlay_state_manual), buildStateListener(DominionRequest.ScheduleState.WEEKLY_SCHEDULE_OFF));
                    addOptionRow(context.getString(R.string.livingzone_overlay_state_scheduled), buildStateListener(DominionRequest.ScheduleState.WEEKLY_SCHEDULE_ON));
                    addOptionRow(context.getString(R.string.livingzone_overlay_state_temporary), buildStateListener(DominionRequest.ScheduleState.TEMPORARY_HOME_ON));
                    addOptionRow(context.getString(R.string.livingzone_overlay_state_pause), buildStateListener(DominionRequest.ScheduleState.FROST_PROTECTION_ON));
                } else if (c.isRemoteConnected()) {
                    summary.setText(R.string.livingzone_overlay_vacation_description);
                    // A set of ranges holding at most the one active vacation found, each shown as
                    // a row, followed by a row that switches vacation off.
                    HashSet<Pair<Date, Date>> dates = new HashSet<Pair<Date, Date>>();
                    Schedule s = c.findTemperatureSensor();
                    // findTemperatureSensor returns null for a vacation without both dates.
                    if (s != null && s.isActive()) {
                        dates.add(new Pair<Date, Date>(s.getStartDate(), s.getEndDate()));
                    }
                    DateFormat dateFormat = FormatUtils.getDateFormat(context);
                    DateFormat timeFormat = FormatUtils.getTimeFormat(context);
                    for (Pair<Date, Date> d : dates) {
                        addOptionRow(formatVacationRange(d, dateFormat, timeFormat), buildVacationListener(d));
                    }
                    addOptionRow(context.getString(R.string.livingzone_overlay_vacation_disabled), buildVacationListener(null));
                }
            }
        }

        /**
         * Formats a range as date and time on each side joined by " - ", leaving a missing side
         * empty; with both sides missing, the vacation mode name is used.
         */
        private String formatVacationRange(Pair<Date, Date> data, DateFormat dateFormat, DateFormat timeFormat) {
            if (data.first == null && data.second == null) {
                return context.getString(R.string.mode_vacation);
            }
            return (data.first != null ? dateFormat.format(data.first) + " " + timeFormat.format(data.first) : "") +
                    " - " +
                    (data.second != null ? dateFormat.format(data.second) + " " + timeFormat.format(data.second) : "");
        }

        /**
         * Same teardown as BaseOverlay.dismiss. The mode buttons faded out on opening come back
         * through the button refresh in closeOverlay, which every row and the close button call.
         */
        @Override
        public void dismiss() {
            //Grace period
            startGracePeriod(600);

            blurredView.hideBlur();
            ViewAnimations.fadeOut(overlayFrame, R.anim.fadeout_500_delay_0);
            ViewAnimations.fadeInAnimation(scheduleView);
            HomeState.getInstance().getItemCount();
            enableNavigation();

            overlay = null;
            activity.setBackPressAction(null);
        }

        /**
         * Each option listener applies its choice through the house settings or DominionRequest,
         * closes the overlay and then calls LivingZoneSync.schedule.
         */
        private View.OnClickListener buildScheduleListener(final List<List<ModeSchedule>> schedules) {
            return new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    HouseManager.getInstance().getSelectedHouse().getSettings().onSeriesLoaded(schedules);
                    closeOverlay();
                    LivingZoneSync.schedule();
                }
            };
        }

        /**
         * A null range, used by the disable row, switches vacation off; otherwise vacation is
         * switched on with the range's start and end.
         */
        private View.OnClickListener buildVacationListener(final Pair<Date, Date> data) {
            return new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (data == null) {
                        HouseManager.getInstance().getSelectedHouse().getSettings().onRangeChanged(false, null, null);
                    } else {
                        HouseManager.getInstance().getSelectedHouse().getSettings().onRangeChanged(true, data.first, data.second);
                    }
                    closeOverlay();
                    LivingZoneSync.schedule();
                }
            };
        }

        /**
         * inflate with a parent and no attach flag attaches the new row to contentFrame and
         * returns contentFrame itself, so the row is taken as its last child.
         */
        private void addOptionRow(String text, View.OnClickListener listener) {
            inflater.inflate(R.layout.living_overlay_item, contentFrame);
            final View view = contentFrame.getChildAt(contentFrame.getChildCount() - 1);
            ((TextView)view.findViewById(R.id.textView)).setText(text);
            view.setOnClickListener(listener);
        }

        private View.OnClickListener buildStateListener(final DominionRequest.ScheduleState state) {
            return new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    DominionRequest.addNetworkProcessorPowerOff(state);
                    closeOverlay();
                    LivingZoneSync.schedule();
                }
            };
        }
    }

    /**
     * Toggle for the home button. It is ignored during a grace period and closes an open overlay
     * of any kind; otherwise it opens the at-home overlay and records it in the overlay field.
     */
    public void showAtHomeOverlay(MainActivity activity) {
        //Grace period
        if (isGraceOver()) {
            if (overlay != null) {
                closeOverlay();
            } else {
                overlay = new AtHomeOverlay(activity, scheduleView, navigationView);
            }
        }
    }

    /**
     * Same toggle as showAtHomeOverlay, opening the vacation overlay.
     */
    public void showVacationOverlay(MainActivity activity) {
        //Grace period
        if (isGraceOver()) {
            if (overlay != null) {
                closeOverlay();
            } else {
                overlay = new VacationOverlay(activity, scheduleView, navigationView);
            }
        }
    }

    /**
     * Same toggle as showAtHomeOverlay, opening the pause overlay.
     */
    public void showPauseOverlay(MainActivity activity) {
        //Grace period
        if (isGraceOver()) {
            if (overlay != null) {
                closeOverlay();
            } else {
                overlay = new PauseOverlay(activity, scheduleView, navigationView);
            }
        }
    }

    /**
     * Disables the root navigation view while an overlay is open; enableNavigation, called from
     * dismiss, undoes it.
     */
    private void disableNavigation() {
        navigationView.findViewById(R.id.main_root_navigation_view).setEnabled(false);
    }

    private void enableNavigation() {
        navigationView.findViewById(R.id.main_root_navigation_view).setEnabled(true);
    }

    /**
     * Sets the deadline to now plus duration, capped at 2000 ms, and replaces any earlier deadline
     * even if that one was later. Example: 1900 ends the grace 1900 ms from now, and 3000 is cut
     * to 2000.
     */
    public void startGracePeriod(long duration) {
        if (duration > 2000) {
            duration = 2000;
        }
        graceEndTime = SystemClock.elapsedRealtime() + duration;
    }

    /**
     * True strictly after the deadline; with graceEndTime 0 it holds at once, since
     * elapsedRealtime counts from boot.
     */
    public boolean isGraceOver() {
        return SystemClock.elapsedRealtime() > graceEndTime;
    }

    public void clearGrace() {
        graceEndTime = 0;
    }

    /**
     * One shared instance, so scheduleUpdateAfterGrace can remove a pending post before adding a
     * new one and keep at most one queued.
     */
    private final Runnable systemScheduleUpdater = new Runnable() {
        @Override
        public void run() {
            onModelUpdated(HomeStateListener.Event.SystemSchedule);
        }
    };

    /**
     * Entry point for model changes. With NO_CONNECTION or without an active override, it parks
     * the circle idle at once. Otherwise it returns early when paused, when HomeState is not
     * available, while an overlay is open, or during a grace period, re-posting in that last case.
     * It then either reruns the launch animation or starts one transition for a changed controller
     * mode, updates buttons and circle data, and may open the living-zone overlay.
     */
    public void onModelUpdated(HomeStateListener.Event eventType) {
        Log.d("MainScreenAnimation", "modelUpdated, eventType=" + eventType);
        // The idle branch does not check resumed or grace, so it applies even while the screen is
        // paused or an animation is running.
        boolean showCircle = eventType != HomeStateListener.Event.NO_CONNECTION && HomeState.getInstance().hasActiveOverride();
        if (!showCircle) {
            startGracePeriod(1000);
            resetCenterFrame();
            // Null displayedMode makes the next update see every mode as changed.
            displayedMode = null;
            disableAllModeButtons();
            circleState.setMode(ScheduleMode.UNKNOWN);

            // Shrinks the circle to 75% at half opacity; runInitialLaunchAnimation restores both
            // to 1, and the UNKNOWN mode set here makes the next shown update go through it.
            scheduleView.setScaleX(0.75f);
            scheduleView.setScaleY(0.75f);
            scheduleView.setAlpha(.5f);
            scheduleView.setNextState(circleState);
            scheduleView.invalidate();
            return;
        } else {
            if (!resumed) {
                Log.d("MainScreenAnimation", "modelUpdated ignored due to backgrounded, eventType=" + eventType);
                return;
            }
            if (!HomeState.getInstance().isAvailable()) {
                // Not ready to animate
                return;
            }
            if (overlay != null) {
                // Do not update model while modal input is active
                return;
            }

            // Check if safe to animate
            //Grace period
            if (!isGraceOver()) {
                Log.d("MainScreenAnimation", "Ignoring due to grace period update of type " + eventType);
                scheduleUpdateAfterGrace();
                return;
            }

            // hidden takes the house's isReady() value; a change in it against circleState also
            // forces the launch animation.
            final boolean hidden = HouseManager.getInstance().getSelectedHouse().isReady();

            // Example: after the idle branch the mode is UNKNOWN, so the next update with an
            // active override runs the full launch animation instead of a transition.
            if (circleState.getMode() == ScheduleMode.UNKNOWN || hidden != circleState.isHidden()) {
                circleState.setHidden(hidden);
                runInitialLaunchAnimation();
                updateModeButtons();
                return;
            }

            Log.d("MainScreenAnimation", "Reacting to model update of type " + eventType);
            final HomeState c = HomeState.getInstance();
            final HeatingMode ctrlMode = c.getMode();
            final ScheduleMode aMode = circleState.getMode();
            Log.d("MainScreenAnimation", "modelUpdated: ctrlMode=" + ctrlMode + ", circleState=" + aMode + ", displayedControllerMode=" + displayedMode);
            // displayedMode was set by currentCircleState during the launch, so right after a
            // launch no transition runs for the same mode.
            if (ctrlMode != displayedMode) {
                Log.d("MainScreenAnimation", "modelUpdated: animating ctrlMode=" + ctrlMode + ", state.getActiveState()=" + circleState.getMode());
                switch (ctrlMode) {
                    case PAUSE:
                        if (aMode != ScheduleMode.PAUSE) {
                            transitionAutoToPause();
                        }
                        break;
                    case MANUAL:
                        if (aMode != ScheduleMode.MANUAL) {
                            // MANUAL is deferred by 1000 ms to manualModeUpdater and returns
                            // before displayedMode, buttons and circle data are updated, so those
                            // wait for the runnable's re-check.
                            new Handler(Looper.myLooper()).postDelayed(manualModeUpdater, 1000);
                            return;
                        }
                        break;
                    case VACATION:
                        if (aMode != ScheduleMode.VACATION) {
                            transitionAutoToVacation();
                        }
                        break;
                    case AUTO:
                        // AUTO runs transitionToAuto without checking the circle mode, since that
                        // method picks its target from the room status itself.
                        transitionToAuto();
                        break;
                    case AT_HOME_OVERRIDE:
                        if (circleState.getMode() != ScheduleMode.AT_HOME) {
                            transitionAwayToAtHome();
                        }
                        break;
                    default:
                        Log.e("MainScreenAnimation", "No handling of switch to mode " + ctrlMode);
                        break;
                }
            }

            // Recorded after the transition has started, so the next update sees no change for
            // this mode. When a transition started a grace period, updateCircleData runs inside it
            // and only refreshes segment and intervals.
            displayedMode = ctrlMode;
            updateModeButtons();
            updateCircleData();

            // The living-zone overlay opens by itself after an update when there is any connection
            // and the circle page is active; from then on updates are skipped until it is closed.
            if (overlay == null && c.hasAnyConnection() &&
                    navigationView.getActive() == RootNavigationView.Page.CIRCLE) {
                overlay = new LivingZoneOverlay(activity, scheduleView, navigationView);
            }
        }
    }

    /**
     * Re-reads the mode after the 1000 ms delay from onModelUpdated. If it is still MANUAL, the
     * runnable runs the manual transition and then the same follow-up steps as onModelUpdated,
     * including the living-zone check.
     */
    private final Runnable manualModeUpdater = new Runnable() {
        @Override
        public void run() {
            final HomeState c = HomeState.getInstance();
            HeatingMode newControllerMode = c.getMode();
            if(newControllerMode == HeatingMode.MANUAL) {
                transitionToManualMode();
                displayedMode = newControllerMode;
                updateModeButtons();
                updateCircleData();

                if(overlay == null && HomeState.getInstance().hasAnyConnection() &&
                        navigationView.getActive() == RootNavigationView.Page.CIRCLE) {
                    overlay = new LivingZoneOverlay(activity, scheduleView, navigationView);
                }
            } else {
                // Mode changed meanwhile: handle as a regular rooms update
                onModelUpdated(HomeStateListener.Event.Rooms);
            }
        }
    };

    /**
     * Sets the buttons from displayedMode, not from the model. With no displayed mode they stay
     * disabled, as on the idle circle.
     */
    private void updateModeButtons() {
        if (displayedMode == null) {
            disableAllModeButtons();
            return;
        }
        switch (displayedMode) {
            case AUTO:
                refreshModeButtons();
                break;
            case MANUAL:
                disableAllModeButtons();
                break;
            case VACATION:
                setVacationActivated();
                break;
            case PAUSE:
                setPauseActivated();
                break;
            case AT_HOME_OVERRIDE:
                setHomeActivated();
                break;
            default:
                // Other modes, including any not listed, fall back to buttons derived from
                // HomeState.
                refreshModeButtons();
                break;
        }
    }

    /**
     * Posts systemScheduleUpdater for when the grace deadline passes, waiting at least 5 ms. A
     * deadline 1200 ms ahead waits 1200 ms, and one already passed waits 5 ms. onModelUpdated
     * checks grace again when it runs, so a grace started in the meantime defers it once more.
     */
    private void scheduleUpdateAfterGrace() {
        long now = SystemClock.elapsedRealtime();
        long watForMe = Math.max(graceEndTime - now, 5);
        Log.d("MainScreenAnimation", "Scheduling update after grace period is over. Waiting: " + watForMe + " milisec");
        if (watForMe >= 0) {
            // Any earlier pending update is dropped first, so a burst of deferred events collapses
            // into one.
            handler.removeCallbacks(systemScheduleUpdater);
            handler.postDelayed(systemScheduleUpdater, watForMe);
        }
    }

}
