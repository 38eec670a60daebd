/*
 * Drives the side menu: a list of fixed entries (status, schedule, settings, help) and, when more
 * than one house exists, a tappable house title that expands a second list for switching houses.
 * It listens to HomeState events: a no-connection event disables the status and schedule entries,
 * and a SystemInfo event enables them. Each such refresh also copies HomeState's item count into
 * the status badge and updates the title. Choosing a house tells HouseManager to select it,
 * refreshes the title, runs the collapse callback and folds the list away. Menu clicks reach the
 * listener set through setOnHouseClickListener only for enabled entries.
 */
package com.obronex.cumulus.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.obronex.cumulus.model.House2;
import com.obronex.cumulus.model.HouseManager;
import com.obronex.cumulus.model.HomeState;
import com.obronex.cumulus.model.HomeState.HomeStateListener;
import com.obronex.cumulus.model.HomeState.HomeStateListener.Event;
import com.obronex.dna.icon.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

public class MainMenuController implements HomeStateListener {
    /**
     * Menu entries are static objects, so the badge and enabled changes made by updateVisibility
     * are shared by every controller instance and outlive any one of them.
     */
    public static final MenuItem2 STATUS_ITEM = new MenuItem2(R.drawable.ic_menu_status, R.string.mainmenu_status);
    public static final MenuItem2 SCHEDULE_ITEM = new MenuItem2(R.drawable.ic_menu_schedule, R.string.mainmenu_schedule);
    public static final MenuItem2 SETTINGS_ITEM = new MenuItem2(R.drawable.ic_menu_settings, R.string.mainmenu_settings);
    public static final MenuItem2 ON_OFF_DEVICES_ITEM = new MenuItem2(R.drawable.ic_menu_devices, R.string.mainmenu_on_off_devices);
    public static final MenuItem2 NEWS_ITEM = new MenuItem2(R.drawable.ic_menu_news, R.string.mainmenu_news);
    public static final MenuItem2 HELP_ITEM = new MenuItem2(R.drawable.ic_menu_news, R.string.mainmenu_help);

    private final ListView menuList;
    private final MenuAdapter menuAdapter;
    private final LayoutInflater inflater;
    private final LinearLayout container;

    private OnItemClickListener itemClickListener;
    private Runnable collapseListener;

    private int animDuration;
    private String logTag = "MainMenuController";
    /**
     * Tracks whether houseList is currently attached to container; toggleHouseList flips it after
     * each add or remove, so the two must stay in step.
     */
    private boolean expanded = false;
    private ListView houseList;
    /**
     * Backing list of HouseAdapter; it is refilled on each expansion, sorted by description and
     * stripped of the selected house, so list positions index this copy, not HouseManager's order.
     */
    private List<House2> houses = new ArrayList<>();
    private HouseManager houseModel = HouseManager.getInstance();
    private final TextView houseTitle;
    private final View divider;

    /**
     * Menu entry with fixed icon and label resources plus a mutable badge count and enabled flag,
     * both read each time the row is bound.
     */
    public static class MenuItem2 {
        public MenuItem2(int iconRes, int labelRes) {
            this.iconRes = iconRes;
            this.labelRes = labelRes;
        }

        public final int iconRes;
        public final int labelRes;
        public int badgeCount = 0;
        public boolean enabled = true;
    }

    /**
     * Finds the child views inside container, builds the house list and both adapters, and
     * registers with HomeState. It ends with updateVisibility(false), so status and schedule start
     * disabled until a SystemInfo event arrives.
     */
    public MainMenuController(LinearLayout container) {
        this.container = container;
        menuList = (ListView) container.findViewById(R.id.main_menu_listview);
        animDuration = container.getResources().getInteger(android.R.integer.config_shortAnimTime);

        // houseList is built in code and not attached yet; toggleHouseList inserts it into
        // container only while expanded.
        houseList = new ListView(container.getContext(), null);
        houseList.setPadding(0, 0, 0, (int) container.getResources().getDimension(R.dimen.main_menu_house_element_padding_tb));
        houseList.setAdapter(new HouseAdapter());
        houseList.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The list is expanded while it can be clicked, so the toggle that follows removes
                // it after the selection is applied.
                selectHouse(position);
                toggleHouseList(true);
            }
        });

        divider = container.findViewById(R.id.main_menu_house_divider);
        houseTitle = (TextView) container.findViewById(R.id.main_menu_house_title);
        houseTitle.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleHouseList(true);
            }
        });

        menuAdapter = new MenuAdapter(createMenuItems());
        inflater = (LayoutInflater) menuList.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Registers with the HomeState singleton; MainScreenController.release removes it.
        HomeState.getInstance().addListener(this);

        menuList.setAdapter(menuAdapter);
        menuList.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Disabled entries swallow the click: no listener call and no activated highlight.
                boolean enabled = menuAdapter.getMenuItem(position).enabled;
                if (enabled) {
                    if (itemClickListener != null) {
                        itemClickListener.onItemClick(parent, view, position, id);
                    }
                    view.setActivated(true);
                }
            }
        });

        updateVisibility(false);
    }

    /**
     * position indexes the filtered, sorted houses list shown in houseList, not HouseManager's own
     * order.
     */
    private void selectHouse(int position) {
        // Houses are identified by getId(), the same key used to filter the selected house
        // out in reloadHouses.
        houseModel.selectHouse(houses.get(position).getId());
        updateTitle();
        if (collapseListener != null) {
            collapseListener.run();
        }
    }

    /**
     * Rebuilds houses from HouseManager: copy, sort by description ignoring case, then drop every
     * entry whose id matches the selected house. Example: descriptions "b", "A", "c" with "c"
     * selected leave the list A, b, so the current house never appears as a choice.
     */
    private void reloadHouses() {
        houses.clear();
        houses.addAll(houseModel.getHouses());
        Collections.sort(houses, new Comparator() {
            @Override
            public int compare(Object lhs, Object rhs) {
                return compareNames((House2) lhs, (House2) rhs);
            }

            public int compareNames(House2 lhs, House2 rhs) {
                String n1 = lhs.getDescription();
                String n2 = rhs.getDescription();
                // A null description on either side returns +1, placing the left house after the
                // right one.
                if ((n1 == null) || (n2 == null)) {
                    return +1;
                } else {
                    return n1.compareToIgnoreCase(n2);
                }
            }
        });
        House2 selectedHouse = houseModel.getSelectedHouse();
        if (selectedHouse != null) {
            Iterator<House2> it = houses.iterator();
            while (it.hasNext()) {
                House2 h = it.next();
                if (h.getId() == selectedHouse.getId()) {
                    it.remove();
                }
            }
        }
    }

    /**
     * With no selected house the previous title text stays as it was.
     */
    private void updateTitle() {
        House2 h = houseModel.getSelectedHouse();
        if (h != null) {
            houseTitle.setText(h.getDescription());
        }
    }

    @Override
    public void onEvent(Event event) {
        // Only NO_CONNECTION and SystemInfo change menu state; every other event is ignored.
        if (event == Event.NO_CONNECTION) {
            updateVisibility(false);
        } else if (event == Event.SystemInfo) {
            updateVisibility(true);
        }
    }

    public void setOnHouseClickListener(OnItemClickListener listener) {
        itemClickListener = listener;
    }

    public void setOnCollapseListener(Runnable r) {
        this.collapseListener = r;
    }

    /**
     * Passes animated false, so the list is removed but the caret drawable on houseTitle is not
     * swapped back.
     */
    public void collapseIfExpanded() {
        if (expanded) {
            toggleHouseList(false);
        }
    }

    /**
     * Expanding refills houses and inserts houseList at child index 1 of container, directly after
     * its first child; collapsing removes it. When animated, the caret icon on houseTitle is
     * swapped after the platform's short animation time. expanded is flipped last, after the view
     * change.
     */
    private void toggleHouseList(boolean animated) {
        if (expanded) {
            container.removeView(houseList);
            if (animated) {
                houseTitle.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        houseTitle.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_caret_down_expand, 0);
                    }
                }, animDuration);
            }
        } else {
            reloadHouses();
            container.addView(houseList, 1);
            if (animated) {
                houseTitle.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        houseTitle.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_caret_down_collapse, 0);
                    }
                }, animDuration);
            }
        }
        expanded = !expanded;
    }

    /**
     * Refreshes menu state from the singletons: the status badge takes HomeState's item count, the
     * house title and divider are shown only when HouseManager holds more than one house, and the
     * status, schedule and on/off-devices flags take the given value. Rows and title are then
     * redrawn. Example: 3 items and one house give a badge of 3 with the title hidden.
     */
    public void updateVisibility(boolean available) {
        int itemCount = HomeState.getInstance().getItemCount();
        STATUS_ITEM.badgeCount = itemCount;
        boolean useHouseList = HouseManager.getInstance().getHouses().size() > 1;
        if (useHouseList) {
            houseTitle.setVisibility(View.VISIBLE);
            divider.setVisibility(View.VISIBLE);
        } else {
            houseTitle.setVisibility(View.GONE);
            divider.setVisibility(View.GONE);
        }
        STATUS_ITEM.enabled = available;
        SCHEDULE_ITEM.enabled = available;
        ON_OFF_DEVICES_ITEM.enabled = available;
        menuAdapter.notifyDataSetChanged();
        updateTitle();
    }

    /**
     * List order fixes the positions passed to itemClickListener: status 0, schedule 1, settings
     * 2, help 3.
     */
    private List<MenuItem2> createMenuItems() {
        List<MenuItem2> items = new ArrayList<MenuItem2>();
        items.add(STATUS_ITEM);
        items.add(SCHEDULE_ITEM);
        items.add(SETTINGS_ITEM);
        items.add(HELP_ITEM);
        return items;
    }

    /**
     * Reuses the recycled row when given, otherwise inflates one. On every bind it re-tints the
     * red alert background and the icon, and sets the label and icon.
     */
    private View bindMenuItem(MenuItem2 item, View view, ViewGroup parent) {
        if (view == null) {
            view = inflater.inflate(R.layout.main_menu_item, parent, false);
        }
        TextView label = (TextView) view.findViewById(R.id.mainmenu_text);
        ImageView icon = (ImageView) view.findViewById(R.id.mainmenu_icon);
        TextView alert = (TextView) view.findViewById(R.id.mainmenu_alert);
        Drawable b = view.getResources().getDrawable(R.drawable.ic_notification);
        ViewUtils.tintWithColorRes(b, R.color.active_red);
        alert.setBackground(b);
        label.setText(item.labelRes);
        icon.setImageResource(item.iconRes);
        Drawable d = icon.getDrawable();
        ViewUtils.tintWithColorStateList(d, R.color.tint_list);

        // The badge shows only for counts above zero; a count of 0 hides the alert view entirely.
        if (item.badgeCount > 0) {
            alert.setText("" + item.badgeCount);
            alert.setVisibility(View.VISIBLE);
        } else {
            alert.setVisibility(View.GONE);
        }
        // Activated is cleared on each bind, so the highlight set in the click handler lasts only
        // until the row is rebound, for example after notifyDataSetChanged.
        view.setActivated(false);
        label.setEnabled(item.enabled);
        icon.setEnabled(item.enabled);
        return view;
    }

    /**
     * Reads the outer houses list directly; ids are positions and not stable, because reloadHouses
     * reorders and filters that list.
     */
    private class HouseAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return houses.size();
        }

        @Override
        public Object getItem(int position) {
            return houses.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public boolean hasStableIds() {
            return false;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.main_menu_house_item, parent, false);
            }

            House2 house = houses.get(position);
            String title = house.getDescription();

            TextView text = (TextView) convertView.findViewById(R.id.house_text);
            text.setText(title);

            return convertView;
        }
    }

    /**
     * Every item id is 0; entries are identified by position through getMenuItem.
     */
    private class MenuAdapter extends BaseAdapter {
        private List<MenuItem2> items;

        public MenuAdapter(List<MenuItem2> items) {
            this.items = items;
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return getMenuItem(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public boolean hasStableIds() {
            return false;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            MenuItem2 item = getMenuItem(position);
            return bindMenuItem(item, convertView, parent);
        }

        public MenuItem2 getMenuItem(int position) {
            return items.get(position);
        }
    }
}
