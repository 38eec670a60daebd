/*
 * Opens the main screen through DemoMain and clicks every row of the main menu list in order,
 * collecting the class of the activity each click starts. The collected list must be exactly
 * status, schedule, settings and help, in that order. DemoMain.stop runs in finally, so the demo
 * is torn down even when an assertion fails.
 */
package com.obronex.cumulus.view;

import android.content.Intent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.obronex.cumulus.app.DemoMain;
import com.obronex.cumulus.app.HelpActivity;
import com.obronex.cumulus.app.MainActivity;
import com.obronex.cumulus.app.StatusActivity;
import com.obronex.cumulus.app.schedule.ScheduleActivity;
import com.obronex.cumulus.app.settings.SettingsActivity;
import com.obronex.dna.icon.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainMenuControllerTest {

    @Test
    public void eachMenuEntryOpensItsScreen() {
        ActivityController<MainActivity> main = DemoMain.start();
        try {
            ListView menu = (ListView) main.get().findViewById(R.id.main_menu_listview);
            ListAdapter adapter = menu.getAdapter();
            List<String> opened = new ArrayList<>();
            for (int i = 0; i < adapter.getCount(); i++) {
                // Rows come straight from the adapter rather than from the laid-out list, so every
                // position gets a view whether or not it is on screen.
                View row = adapter.getView(i, null, menu);
                menu.performItemClick(row, i, adapter.getItemId(i));
                // Each click must start one activity; getNextStartedActivity takes it off the
                // shadow's queue, so each loop pass sees only its own.
                Intent next = shadowOf(main.get()).getNextStartedActivity();
                opened.add(next.getComponent().getClassName());
            }
            // Order matters: adapter positions 0 to 3 must map to these screens, and any extra or
            // missing entry fails the equality.
            assertEquals(Arrays.asList(StatusActivity.class.getName(), ScheduleActivity.class.getName(),
                    SettingsActivity.class.getName(), HelpActivity.class.getName()), opened);
        } finally {
            DemoMain.stop(main);
        }
    }
}
