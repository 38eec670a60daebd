/*
 * Lists the house's notification items in two-line rows and keeps the list current through the
 * shared HomeState. The activity registers as a HomeState listener in onCreate and unregisters in
 * onDestroy. Each onResume asks HomeState to refresh, and a Notifications event then rebuilds the
 * rows through showItems.
 */
package com.obronex.cumulus.app;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.obronex.cumulus.model.HomeState;
import com.obronex.cumulus.model.Marker;
import com.obronex.cumulus.model.NotificationItem;
import com.obronex.dna.icon.R;

import java.util.Collections;
import java.util.List;

/**
 * The house's status: one row per notification item of HomeState, its alarm and the room it comes from.
 */
public class StatusActivity extends CumulusBaseActivity implements Marker, HomeState.HomeStateListener {

    private ArrayAdapter<NotificationItem> adapter;
    private TextView emptyText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_status);
        setTitle(R.string.status_title);
        emptyText = (TextView) findViewById(R.id.status_empty);

        // The stock two-line layout is used with text1 as the adapter's text view, so
        // super.getView first fills text1 with the item's toString. The override then writes both
        // lines: the header string, and "house description: description text".
        adapter = new ArrayAdapter<NotificationItem>(this, android.R.layout.simple_list_item_2, android.R.id.text1) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = super.getView(position, convertView, parent);
                NotificationItem item = getItem(position);
                ((TextView) view.findViewById(android.R.id.text1)).setText(item.getHeaderRes());
                ((TextView) view.findViewById(android.R.id.text2)).setText(
                        item.getHouse().getDescription() + ": " + getString(item.getDescriptionRes()));
                return view;
            }
        };
        ((ListView) findViewById(R.id.status_list)).setAdapter(adapter);
        // The listener is added here and removed in onDestroy, so HomeState holds this activity
        // only while it exists; the first showItems fills the list before any event arrives.
        HomeState.getInstance().addListener(this);
        showItems();
    }

    @Override
    protected void onResume() {
        super.onResume();
        HomeState.getInstance().refresh();
    }

    @Override
    protected void onDestroy() {
        HomeState.getInstance().removeListener(this);
        super.onDestroy();
    }

    @Override
    public void onEvent(Event event) {
        // Only Notifications changes this list; every other HomeState event is ignored.
        if (event == Event.Notifications) {
            showItems();
        }
    }

    /**
     * Sorts by NotificationItem.NAME_ORDER, replaces the whole adapter content and shows the empty
     * text only when nothing is left. For example, 0 items gives a visible empty text over an
     * empty list, and 3 items give 3 rows with the text gone.
     */
    private void showItems() {
        List<NotificationItem> items = HomeState.getInstance().getItems();
        Collections.sort(items, NotificationItem.NAME_ORDER);
        adapter.clear();
        adapter.addAll(items);
        emptyText.setVisibility(items.isEmpty() ? View.VISIBLE : View.GONE);
    }
}
