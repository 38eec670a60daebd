/*
 * Tests the welcome screen's demo and receive buttons under Robolectric. The demo button must
 * start MainActivity with MdgProxy's demo active. After that, the main screen's room rows must
 * match the selected house's thermostats as a set, with each expected entry built as description
 * plus one-decimal temperature. The receive button must start ReceivePairingsActivity.
 */
package com.obronex.cumulus.app.firstuse;

import android.content.Intent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.obronex.cumulus.app.DemoMain;
import com.obronex.cumulus.app.MainActivity;
import com.obronex.cumulus.app.sharepairings.receive.ReceivePairingsActivity;
import com.obronex.cumulus.connect.MdgProxy;
import com.obronex.cumulus.model.HouseManager;
import com.obronex.cumulus.model.Room;
import com.obronex.dna.icon.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WelcomeFragmentTest {

    @Test
    public void demoShowsTheMainScreenWithTheSimulatedRooms() {
        FirstUseActivity firstUse = Robolectric.buildActivity(FirstUseActivity.class).setup().get();
        firstUse.findViewById(R.id.demo).performClick();
        Intent next = shadowOf(firstUse).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(MdgProxy.isDemoActive());

        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, next).setup();
        // Lets pending demo work run before the list is read; the finally block stops the demo
        // even when an assertion fails.
        DemoMain.idle(5);
        try {
            List<String> shown = new ArrayList<>();
            ListView list = (ListView) main.get().findViewById(R.id.roomoverview_listview);
            ListAdapter adapter = list.getAdapter();
            // Position 0 is skipped. Every row is built by the adapter with no view to reuse, so
            // rows off screen are compared too.
            for (int i = 1; i < adapter.getCount(); i++) {
                View row = adapter.getView(i, null, list);
                if (row.getId() == R.id.roomoverview_room) {
                    shown.add(((TextView) row.findViewById(R.id.title)).getText() + " "
                            + ((TextView) row.findViewById(R.id.cur_temp)).getText());
                }
            }
            // Builds the expected text the way the row shows it: exactly one decimal in the
            // default locale, then a degree sign, so 21 becomes "21.0°" in an English locale.
            NumberFormat oneDecimal = NumberFormat.getNumberInstance();
            oneDecimal.setMinimumFractionDigits(1);
            oneDecimal.setMaximumFractionDigits(1);
            List<String> simulated = new ArrayList<>();
            for (Room room : (List<Room>) HouseManager.getInstance().getSelectedHouse().getThermostats()) {
                simulated.add(room.getDescription() + " " + oneDecimal.format(room.getRange()) + "\u00b0");
            }
            // Nine room rows are expected. Checking containsAll both ways ignores order, though it
            // does not compare how often an entry repeats.
            assertEquals(9, shown.size());
            assertTrue(shown + " vs " + simulated, shown.containsAll(simulated) && simulated.containsAll(shown));
            assertEquals("Demo", ((TextView) main.get().findViewById(R.id.main_screen_system_name)).getText().toString());
        } finally {
            // Stops the demo and the activity so nothing carries over to the next test.
            DemoMain.stop(main);
        }
    }

    /** The setup button is SetupWizardRealClientTest's start. */
    @Test
    public void receiveStartsItsFlow() {
        FirstUseActivity firstUse = Robolectric.buildActivity(FirstUseActivity.class).setup().get();

        firstUse.findViewById(R.id.receive_house).performClick();
        // Only the started Intent is checked; the receive activity itself is never built.
        assertEquals(ReceivePairingsActivity.class.getName(), shadowOf(firstUse).getNextStartedActivity().getComponent().getClassName());
    }
}
