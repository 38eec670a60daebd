/*
 * Wires up the main screen. It finds the views in the root navigation view, attaches touch, click,
 * menu and scroll listeners, and reacts to HomeState events as a registered listener. Each event
 * goes to MainScreenAnimation first; this class then updates the alert badge, system name, menu
 * visibility and vacation icon. A lost connection is polled once per second on a main-looper
 * Handler until MdgProxy reports the control link again. The owner is expected to forward onResume
 * and onPause, and to call release to unregister the listeners and stop the polling.
 */
package com.obronex.cumulus.view.mainscreen;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obronex.cumulus.app.HelpActivity;
import com.obronex.cumulus.app.MainActivity;
import com.obronex.cumulus.app.StatusActivity;
import com.obronex.cumulus.app.TroubleShootActivity;
import com.obronex.cumulus.app.schedule.ScheduleActivity;
import com.obronex.cumulus.app.settings.SettingsActivity;
import com.obronex.cumulus.connect.MdgProxy;
import com.obronex.cumulus.model.HomeState;
import com.obronex.cumulus.model.House2;
import com.obronex.cumulus.model.HouseManager;
import com.obronex.cumulus.home.storage.HomeManager;
import com.obronex.cumulus.view.MainMenuController;
import com.obronex.cumulus.view.RootNavigationView;
import com.obronex.cumulus.view.RoomOverviewController;
import com.obronex.cumulus.view.ViewUtils;
import com.obronex.dna.icon.R;
import com.obronex.shared.view.mainscreencircle.ScheduleCircleView;

public class MainScreenController implements HomeState.HomeStateListener {

	private final MainActivity activity;

	private final MainMenuController menuAdapter;
	private final RoomOverviewController navigationHelper;
	private final RootNavigationView navigationView;

	private final View connectionLostBanner;
	private final TextView alertBadge;
	private final View glassPane;

	private final TextView systemNameText;

	/**
	 * Drives the circle, the mode buttons and the mode overlays. Every HomeState event reaches it
	 * before this class updates its own views.
	 */
	private final MainScreenAnimation modeController;

	private final ImageButton vacationButton;

	/**
	 * Bound to the main looper, so connectionCheckTask runs on the UI thread and can touch views
	 * directly.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());

    public MainScreenController(final MainActivity activity, final RootNavigationView rootNavigationView) {
		this.activity = activity;
		this.navigationView = rootNavigationView;

		// Notification/alert badge
		alertBadge = (TextView)rootNavigationView.findViewById(R.id.main_menu_button_alert);
		// The red tint is applied once here. updateAlertBadge later changes only the text and
		// visibility.
		Drawable badgeBackground = rootNavigationView.getResources().getDrawable(R.drawable.ic_notification);
		ViewUtils.tintWithColorRes(badgeBackground, R.color.active_red);
		alertBadge.setBackground(badgeBackground);

		// System name
		systemNameText = (TextView)rootNavigationView.findViewById(R.id.main_screen_system_name);

		// Menu
		menuAdapter = new MainMenuController((LinearLayout) rootNavigationView.findViewById(R.id.main_menu));

		// Rooms
		navigationHelper = new RoomOverviewController(activity, rootNavigationView);

		// Connection lost
		connectionLostBanner = activity.findViewById(R.id.connection_lost_banner);

		// Navigation
		glassPane = rootNavigationView.findViewById(R.id.glassPane);
		final View rooms_button = rootNavigationView.findViewById(R.id.main_rooms_button);
		final View menu_button = rootNavigationView.findViewById(R.id.main_menu_button);
		// One listener serves both the main glass pane and the room list glass pane, so the same
		// three hit tests apply on both pages.
		final View.OnTouchListener listener = new View.OnTouchListener() {
			/**
			 * {@inheritDoc}
			 *
			 * @param selectedView the view that receiving the touch event
			 * @param motionEvent  the motion event, which contains the
			 *                     type, the raw coordinates etc. etc.
			 * @return {@code true} if the event is consumed by this
			 * handler, the event is not handed down the hierarchy any
			 * further. {@code false} if the event is passed down to all
			 * sub-views further consideration for this event.
			 */
			@Override
			public boolean onTouch(View selectedView, MotionEvent motionEvent) {
				// check for banner first
				if (isTouchInside(connectionLostBanner, motionEvent)) {
					// The banner is tested first, so a touch where it overlaps a button opens
					// troubleshooting instead of navigating.
					Log.d("MainScreenController", "onTouch: inside conn-lost " + motionEvent.toString());
					final Intent intent = new Intent(activity, TroubleShootActivity.class);
					activity.startActivity(intent);
					return true;
				}
				else if (isTouchInside(rooms_button, motionEvent)  && rootNavigationView.getActive() != RootNavigationView.Page.ROOMS) {
					// Navigation happens only when the target page is not already active. A touch
					// on the current page's button falls through to false.
					rootNavigationView.navigateTo(RootNavigationView.Page.ROOMS, true);
					return true;
				}
				else if (isTouchInside(menu_button, motionEvent)  && rootNavigationView.getActive() != RootNavigationView.Page.MENU) {
					rootNavigationView.navigateTo(RootNavigationView.Page.MENU, true);
					return true;
				}
				// Returning false leaves every other touch, and every non-down event, to the views
				// under the glass pane.
				return false;
			}

			// simple helper to determine if a touch event happened inside a view.
			private boolean isTouchInside(View view, MotionEvent event) {
				// Only ACTION_DOWN can count as a hit, so the move and up events of the same
				// gesture are never consumed here.
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					float x = event.getRawX();
					float y = event.getRawY();
					int[] location = new int[2];
					view.getLocationOnScreen(location);
					// Raw screen coordinates are compared with the view's on-screen origin, and
					// the left and top edges are exclusive. Example: a view at (100, 200), 50 wide
					// and 40 high, takes x=120, y=230, but not x=100 or x=150.
					if (x > location[0] && x - location[0] < view.getWidth() &&
							y > location[1] && y - location[1] < view.getHeight()) {
						return true;
					}
				}
				return false;
			}

		};
		glassPane.setOnTouchListener(listener);

		// also support touch blocking in rooms page
		View glass = rootNavigationView.findViewById(R.id.roomoverview_listview_glasspane);
		glass.setOnTouchListener(listener);

		// check for model updates
		HomeState.getInstance().addListener(this);
		modeController = new MainScreenAnimation(rootNavigationView, activity);
		// The animation starts in the no-connection state until a real event or onResume says
		// otherwise.
		modeController.onModelUpdated(Event.NO_CONNECTION);

		// Mode pause
		rootNavigationView.findViewById(R.id.btn_mode_pause).setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) { modeController.showPauseOverlay(activity); }
		});

		// Mode at home
		rootNavigationView.findViewById(R.id.btn_mode_home).setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) { modeController.showAtHomeOverlay(activity); }
		});

		// Mode vacation
		vacationButton = (ImageButton) rootNavigationView.findViewById(R.id.btn_mode_vacation);
		vacationButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				modeController.showVacationOverlay(activity);
			}
		});

		// Schedule
		ScheduleCircleView scheduleView = (ScheduleCircleView) rootNavigationView.findViewById(
				R.id.schedule_view);
		scheduleView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onScheduleCircleClicked();
			}
		});

		// status frame click handler
		View alertFrame = rootNavigationView.findViewById(R.id.mainscreen_alert_banner_frame);
		alertFrame.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) { openStatus(activity); }
		});
		alertFrame.setVisibility(View.INVISIBLE);

		menuAdapter.setOnHouseClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
				// Status and Schedule open only when MdgProxy.isSupported() is true. Otherwise
				// they drop to the last branch and return to the circle page, as any unlisted item
				// does.
				final boolean connected = MdgProxy.isSupported();
				if(connected && parent.getItemAtPosition(position).equals(MainMenuController.STATUS_ITEM)) {
					openStatus(activity);
				} else if(parent.getItemAtPosition(position).equals(MainMenuController.SETTINGS_ITEM)) {
					final Intent intent = new Intent(activity, SettingsActivity.class);
					activity.startActivity(intent);
				} else if(connected && parent.getItemAtPosition(position).equals(MainMenuController.SCHEDULE_ITEM)) {
					openSchedule(activity);
				} else if(parent.getItemAtPosition(position).equals(MainMenuController.HELP_ITEM)) {
					final Intent intent = new Intent(activity, HelpActivity.class);
					activity.startActivity(intent);
				} else {
					rootNavigationView.navigateTo(RootNavigationView.Page.CIRCLE, true);
				}
			}
		});

		// Collapsing the menu returns to the circle page, asks the activity to reset its
		// connection and reloads the room overview.
		menuAdapter.setOnCollapseListener(new Runnable() {
			@Override public void run() {
				rootNavigationView.navigateTo(RootNavigationView.Page.CIRCLE, true);
				activity.resetConnection();
				navigationHelper.refresh();
			}
    	});

		// Hides the banner and shows the menu items at start. refresh then fills in the badge and
		// the system name.
		setConnected(true);
		refresh();
		rootNavigationView.setOnScrollChangeListener(new Runnable() {
			@Override public void run() {
				final int scrollX = rootNavigationView.getScrollX();
				final int circleX = rootNavigationView.getScrollPositionFor(RootNavigationView.Page.CIRCLE);

				// commit room edits once scrolled back to the circle page
				if (scrollX <= circleX) {
					// This runs on every scroll step at or left of the circle page, so commitEdits
					// can fire many times during one swipe.
					navigationHelper.commitEdits();
				}

				// Sync position of connection lost text with the first page
				if (scrollX < circleX) {
				    // Keeps the banner pinned to the circle page as it slides off. Example: with
				    // the circle page at 1000 and scrollX at 700 the shift is 300; at or past the
				    // circle page the shift is 0.
				    int diff = circleX - scrollX;
					connectionLostBanner.setTranslationX(diff);
				} else {
					connectionLostBanner.setTranslationX(0);
				}

				// Animate the alert text so it only shows on the main screen
				if(alertBadge.getVisibility() != View.GONE) {
					final float circleSwipeThreshold = 1.5f;
					// Alpha rises linearly from 0 at 60% of the circle position to 1 at the circle
					// position. Example with circleX 1000: scrollX 600 gives 0, 800 gives 0.5, and
					// 1000 or more gives 1 after clamping.
					float alpha = (scrollX * 2.5f - circleSwipeThreshold*circleX) / (circleX);
					if (alpha < 0) {
						alpha = 0f;
					}
					if (alpha > 1) {
						alpha = 1f;
					}
					alertBadge.setAlpha(alpha);
				}
			}
		});
	}

	private void openSchedule(MainActivity activity) {
		final Intent intent = new Intent(activity, ScheduleActivity.class);
		activity.startActivity(intent);
	}

	private void onScheduleCircleClicked() {
		openSchedule(activity);
	}

	/**
	 * Removes this controller and the menu adapter as HomeState listeners, unregisters the room
	 * overview and drops any pending check, which ends the polling chain.
	 */
	public void release() {
		HomeState.getInstance().removeListener(this);
		HomeState.getInstance().removeListener(menuAdapter);
		navigationHelper.unregister();
		handler.removeCallbacks(connectionCheckTask);
	}

	private void openStatus(MainActivity activity) {
		final Intent intent = new Intent(activity, StatusActivity.class);
		activity.startActivity(intent);
	}

    @Override
    public void onEvent(Event event) {
		modeController.onModelUpdated(event);

		// NO_CONNECTION hides the menu items and then falls through to refresh, as Notifications
		// does. OverrideModes only swaps the vacation icon. Other events reach only the animation.
		switch(event) {
			case NO_CONNECTION:
				menuAdapter.updateVisibility(false);
			case Notifications:
			    refresh();
				break;
			case OverrideModes:
				updateVacationIcon();
				break;
			default: break;
		}
    }

	private void updateVacationIcon() {
		// Uses the planned-vacation icon when HomeState.hasTemperatureSensor() is true, otherwise
		// the plain vacation icon.
		boolean planned = HomeState.getInstance().hasTemperatureSensor();
		vacationButton.setImageDrawable(activity.getResources().getDrawable(
				planned ? R.drawable.btn_mode_vacation_plan : R.drawable.btn_mode_vacation
		));
	}

	public void refresh() {
		// The alert count and the pairings are read fresh from the model each time, so refresh can
		// be called at any point to bring the badge and name up to date.
		updateAlertBadge(HomeState.getInstance().getItemCount());
		placeholder();

		updateSystemName();
	}

	private void placeholder() {
	}
	
	private void updateSystemName() {
		final int pairingCount = HomeManager.getRepository().countPairings();
		// The name shows when there is at least one pairing or demo mode is on. INVISIBLE rather
		// than GONE keeps its layout space.
		if(pairingCount > 0 || MdgProxy.isDemoActive()) {
			systemNameText.setVisibility(View.VISIBLE);
			systemNameText.setText(getSystemName());
		} else {
			systemNameText.setVisibility(View.INVISIBLE);
		}
	}
	
	private void updateAlertBadge(int numAlerts) {
		// Example: 3 alerts show "3". Zero or a negative count hides the badge with GONE, which
		// also makes the scroll listener skip its alpha.
		if(numAlerts > 0) {
			alertBadge.setVisibility(View.VISIBLE);
			alertBadge.setText(numAlerts+"");
		} else {
			alertBadge.setVisibility(View.GONE);
		}
	}

	private final Runnable connectionCheckTask = new Runnable() {
		@Override public void run() {
			// While the control link is down, the banner shows the current system name, the menu
			// items are hidden and the check reposts itself one second later. Once connected, the
			// banner is hidden and no repost follows.
			if (!MdgProxy.isControlConnected()) {
				connectionLostBanner.setVisibility(View.VISIBLE);
                TextView systemName = (TextView) connectionLostBanner.findViewById(R.id.connection_lost_name_of_system);
                systemName.setText(getSystemName());
				menuAdapter.updateVisibility(false);
				scheduleConnectionCheck();
			} else {
				hideConnectionBanner();
			}
		}
	};

    public void setConnected(boolean connected) {
		if (connected) {
			hideConnectionBanner();
		} else {
			// The circle, mode buttons and menu show the lost connection at once; the banner
			// follows once the check confirms it.
			onEvent(Event.NO_CONNECTION);
			scheduleConnectionCheck();
		}
    }

    private void scheduleConnectionCheck() {
		final int delay = 1000;
		// One polling chain at a time: a pending check is replaced, not doubled.
		handler.removeCallbacks(connectionCheckTask);
		handler.postDelayed(connectionCheckTask, delay);
    }

    private void hideConnectionBanner() {
		connectionLostBanner.setVisibility(View.GONE);
    	menuAdapter.updateVisibility(true);
    }

    private String getSystemName() {
    	final House2 selectedHouse = HouseManager.getInstance().getSelectedHouse();
    	// Returns an empty string when no house is selected.
    	return selectedHouse != null ? selectedHouse.getDescription() : "";
    }

	public void onResume() {
		modeController.resume();
		refresh();

		// If connected, the menu is shown and HomeState is asked to reload. If not connected and
		// the state is unavailable, this is treated as a lost connection. If not connected but the
		// state is available, the menu is shown and SystemSchedule is replayed so the animation
		// updates from the state already held.
		if(MdgProxy.isControlConnected()) {
			menuAdapter.updateVisibility(true);
			HomeState.getInstance().refresh();
		} else if(!HomeState.getInstance().isAvailable()) {
			onEvent(Event.NO_CONNECTION);
		} else {
			menuAdapter.updateVisibility(true);
			onEvent(Event.SystemSchedule);
		}
	}

	public void onPause() {
		modeController.pause();
		menuAdapter.collapseIfExpanded();
	}

}
