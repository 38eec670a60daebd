package com.obronex.cumulus.app;

import android.os.Bundle;

import com.obronex.cumulus.model.Marker;
import com.obronex.cumulus.view.RootNavigationView;
import com.obronex.cumulus.view.mainscreen.MainScreenController;
import com.obronex.dna.icon.R;

/**
 * The main screen: the house's circle, its rooms and the menu, side by side in a RootNavigationView
 * driven by a MainScreenController.
 */
public class MainActivity extends SpinnerActivity implements Marker {

    private RootNavigationView navigationView;
    private MainScreenController controller;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        navigationView = (RootNavigationView) findViewById(R.id.main_root_navigation_view);
        // The controller drives the navigation view, so the view is looked up first.
        controller = new MainScreenController(this, navigationView);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // super first on resume; on pause the controller stops before super, the reverse order.
        controller.onResume();
    }

    @Override
    protected void onPause() {
        controller.onPause();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // The controller is released before the activity is torn down.
        controller.release();
        super.onDestroy();
    }

    @Override
    protected void onConnectionChanged(boolean connectedState) {
        // The base class handles the change first, then the controller shows it.
        super.onConnectionChanged(connectedState);
        controller.setConnected(connectedState);
    }

    /**
     * Back from the menu or the rooms returns to the circle; on the circle it leaves the app.
     */
    @Override
    protected boolean consumeBackPress() {
        // true consumes the back press; false hands it to the base class, which leaves the app.
        if (navigationView.getActive() != RootNavigationView.Page.CIRCLE) {
            navigationView.navigateTo(RootNavigationView.Page.CIRCLE, true);
            return true;
        }
        return false;
    }
}
