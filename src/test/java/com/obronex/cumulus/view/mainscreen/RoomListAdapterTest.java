/*
 * Checks that a recycled row of RoomListAdapter is bound to its new room. The view made for
 * position 1 is passed back as the convertView for position 2, and clicking its checkbox must
 * check room 2 alone. onSelectionChanged is stubbed to do nothing, since only the checked list is
 * asserted.
 */
package com.obronex.cumulus.view.mainscreen;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import com.obronex.cumulus.app.DemoMain;
import com.obronex.cumulus.app.MainActivity;
import com.obronex.cumulus.model.Room;
import com.obronex.dna.icon.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.Collections;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class RoomListAdapterTest {

    @Test
    public void aRecycledRowsCheckboxChecksItsOwnRoom() {
        // DemoMain supplies the house data behind the adapter and a context to inflate rows with.
        ActivityController<MainActivity> main = DemoMain.start();
        try {
            RoomListAdapter adapter = new RoomListAdapter(LayoutInflater.from(main.get())) {
                @Override
                protected void onSelectionChanged(boolean canShowButton) {
                }
            };
            FrameLayout parent = new FrameLayout(main.get());
            View row = adapter.getView(1, null, parent);
            // Passing the row back as convertView is how a scrolling ListView reuses views.
            row = adapter.getView(2, row, parent);

            row.findViewById(R.id.item_checked).performClick();

            // Only the room at the row's current position, 2, may end up checked.
            assertEquals(Collections.singletonList((Room) adapter.getItem(2)), adapter.getCheckedRooms());
        } finally {
            DemoMain.stop(main);
        }
    }
}
