/*
 * Checks that tapping each room row in the room overview opens the room screen for that room. It
 * walks the adapter from position 1 and skips rows whose view id is not the room row id. It clicks
 * the rest, and compares the started activity's "id" extra with the id of the selected house's
 * room whose description matches the row title. Exactly nine room rows must be found.
 */
package com.obronex.cumulus.view;

import android.content.Intent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.obronex.cumulus.app.DemoMain;
import com.obronex.cumulus.app.MainActivity;
import com.obronex.cumulus.app.individualroom.IndividualRoomActivity;
import com.obronex.cumulus.model.HouseManager;
import com.obronex.cumulus.model.Room;
import com.obronex.dna.icon.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RoomOverviewControllerTest {

    @Test
    public void tappingARoomOpensItsRoomScreen() {
        ActivityController<MainActivity> main = DemoMain.start();
        try {
            ListView list = (ListView) main.get().findViewById(R.id.roomoverview_listview);
            ListAdapter adapter = list.getAdapter();
            int checked = 0;
            // Starts at position 1, so position 0 is never looked at.
            for (int i = 1; i < adapter.getCount(); i++) {
                View row = adapter.getView(i, null, list);
                // Rows with another view id are skipped and not counted.
                if (row.getId() != R.id.roomoverview_room) {
                    continue;
                }
                row.performClick();
                Intent next = shadowOf(main.get()).getNextStartedActivity();
                assertEquals(IndividualRoomActivity.class.getName(), next.getComponent().getClassName());
                String title = ((TextView) row.findViewById(R.id.title)).getText().toString();
                // The row title is the failure message, so a mismatch names the room; -1 is
                // returned if the extra is missing.
                assertEquals(title, roomNamed(title).getId(), next.getIntExtra("id", -1));
                checked++;
            }
            // Ties the test to a house with exactly nine room rows.
            assertEquals(9, checked);
        } finally {
            DemoMain.stop(main);
        }
    }

    /**
     * Linear search by description: the first match wins if two rooms share a name, and no match
     * fails with the name as the message.
     */
    private static Room roomNamed(String name) {
        for (Room room : (List<Room>) HouseManager.getInstance().getSelectedHouse().getThermostats()) {
            if (room.getDescription().equals(name)) {
                return room;
            }
        }
        throw new AssertionError(name);
    }
}
