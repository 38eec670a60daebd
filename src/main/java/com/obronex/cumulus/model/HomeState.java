/*
 * A lazily created singleton that derives home-level status from the house selected in
 * HouseManager. It computes the heating mode from the house's raw mode, notification items from
 * thermostat, slot and house errors, schedule intervals, target temperature text and connection
 * flags. Listener events are posted to a main-looper Handler, so onEvent always runs on the main
 * thread. refresh posts a rebuild of the items and four other events; the rebuild posts its own
 * Notifications event when it runs, so that event arrives after the other four. setConnections
 * calls refresh only when a connection flag changes.
 */
package com.obronex.cumulus.model;

import android.os.Handler;
import android.os.Looper;

import com.obronex.cumulus.status.ErrorSource;
import com.obronex.cumulus.status.Schedule;
import com.obronex.cumulus.connect.ConnectManager;
import com.obronex.cumulus.connect.MdgProxy;
import com.obronex.shared.model.Dimensions;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class HomeState {
    private static HomeState instance;
    /**
     * A cached size, set only at the end of a rebuild or by clearItems, so it can lag behind
     * changes made through other paths.
     */
    private int itemCount;

    // access only from main thread
    private List<NotificationItem> items = new ArrayList<>();
    private List<HomeStateListener> listeners = new ArrayList<>();
    /**
     * Bound to the main looper, so the item rebuild and all listener callbacks run there whichever
     * thread calls refresh.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    private HeatingMode mode = HeatingMode.UNKNOWN;

    private boolean connectedLocal;
    private boolean connectedRemote;
    private boolean connectedBluetooth;

    private HomeState() {
    }

    public static boolean isManual(Room room) {
        return room.getMode() == RawMode.Manual;
    }

    public boolean hasManualRoom() {
        for (Room room : HouseManager.getInstance().getSelectedHouse().getThermostats()) {
            // Only living rooms count; a non-living room in Manual mode is ignored.
            if (room.isLiving() && isManual(room)) {
                return true;
            }
        }
        return false;
    }

    public boolean allManual() {
        List<? extends Room> rooms = HouseManager.getInstance().getSelectedHouse().getThermostats();
        // An empty thermostat list gives false; otherwise the result is true unless some living
        // room is not Manual, so a house with only non-living rooms gives true.
        boolean allManual = !rooms.isEmpty();
        for (Room room : rooms) {
            if (room.isLiving() && !isManual(room)) {
                allManual = false;
                break;
            }
        }
        return allManual;
    }

    public static HomeState getInstance() {
        if (instance == null) {
            instance = new HomeState();
        }
        return instance;
    }

    public int getItemCount() {
        return itemCount;
    }

    private void updateItemCount() {
        itemCount = getItems().size();
    }

    public HeatingMode getMode() {
        return mode;
    }

    public void clearItems() {
        items = new ArrayList<>();
        itemCount = 0;
    }

    public List<NotificationItem> getItems() {
        // Returns a new list, so callers cannot change the internal one and the rebuild does not
        // disturb lists already handed out.
        return items == null ? Collections.<NotificationItem>emptyList() : new ArrayList<>(items);
    }

    public void updateMode() {
        RawMode userMode = getCurrentStatus();
        // AtHome, Asleep and Away all map to AUTO; Fatal, Off and Configuring map to UNKNOWN; a
        // RawMode with no case here leaves the previous mode unchanged.
        switch (userMode) {
            case Fatal:
                mode = HeatingMode.UNKNOWN;
                break;
            case AtHome:
            case Asleep:
            case Away:
                mode = HeatingMode.AUTO;
                break;
            case AtHomeOverride:
                mode = HeatingMode.AT_HOME_OVERRIDE;
                break;
            case Vacation:
                mode = HeatingMode.VACATION;
                break;
            case Manual:
                mode = HeatingMode.MANUAL;
                break;
            case Off:
            case Configuring:
                mode = HeatingMode.UNKNOWN;
                break;
            case Pause:
                mode = HeatingMode.PAUSE;
                break;
        }
    }

    public Room getDevice(int roomIndex) {
        return HouseManager.getInstance().getSelectedHouse().getThermostat(roomIndex);
    }

    public void addListener(HomeStateListener listener) {
        listeners.add(listener);
    }

    public void removeListener(HomeStateListener listener) {
        listeners.remove(listener);
    }

    private void notifyListeners(final HomeStateListener.Event event) {
        // Delivery happens later on the main looper; the index loop reads listeners.size() on
        // every pass.
        handler.post(new Runnable() {
            @Override
            public void run() {
                for (int i = 0; i < listeners.size(); i++) {
                    listeners.get(i).onEvent(event);
                }
            }
        });
    }

    public RawMode getRoomStatus(int roomIndex) {
        return HouseManager.getInstance().getSelectedHouse().getModeAt(roomIndex);
    }

    public List<Dimensions> getAtHomeIntervals(List<ModeSchedule> schedule) {
        List<Dimensions> result = new ArrayList<>();
        for (int i = 0; i < schedule.size(); i++) {
            ModeSchedule item = schedule.get(i);
            if (item.getMode() == RawMode.AtHome) {
                // Dimensions takes a start and a length, so an AtHome entry from 360 to 480
                // becomes (360, 120).
                Dimensions interval = new Dimensions(item.getStart(), item.getEnd() - item.getStart());
                result.add(interval);
            }
        }
        return result;
    }

    private final Runnable refreshRunnable = new Runnable() {
        @Override
        public void run() {
            // The list is cleared in place; this is safe for earlier callers because getItems
            // always hands out copies.
            items.clear();

            // add rooms and system items
            House2<? extends Room> house = HouseManager.getInstance().getSelectedHouse();
            for (Room room : house.getThermostats()) {
                if (room instanceof ThermostatDevice) {
                    ThermostatDevice device = (ThermostatDevice) room;
                    if (room instanceof ErrorSource) {
                        ErrorSource thermostat = (ErrorSource) room;
                        // A thermostat in the house adds one item per error; one not in the house
                        // adds a single error-less item, but only when its serial number is an
                        // active peer.
                        if (house.containsThermostat(room)) {
                            if (thermostat.getErrors() != null) {
                                for (ErrorSource.ErrorEntry error : thermostat.getErrors()) {
                                    items.add(new NotificationItem(thermostat, error));
                                }
                            }
                        } else if (ConnectManager.getInstance().isPeerActive(device.getSerialNumber())) {
                            items.add(new NotificationItem(thermostat));
                        }
                    }
                }
                if (room instanceof Slot) {
                    if (room instanceof ErrorSource) {
                        ErrorSource slot = (ErrorSource) room;
                        if (slot.getErrors() != null) {
                            for (ErrorSource.ErrorEntry error : slot.getErrors()) {
                                items.add(new NotificationItem(slot, error));
                            }

                        }
                    }
                }
            }
            // The house itself may be a Thermostat: if it is not current it adds one item,
            // otherwise one item per error.
            if (house instanceof Thermostat) {
                Thermostat base = (Thermostat) house;
                if (!base.isCurrent()) {
                    items.add(new NotificationItem(base));
                } else {
                    if (base.getErrors() != null) {
                        for (ErrorSource.ErrorEntry error : base.getErrors()) {
                            items.add(new NotificationItem(base, error));
                        }
                    }
                }
            }
            updateItemCount();
            notifyListeners(HomeStateListener.Event.Notifications);
        }
    };

    public void refresh() {
        // Removing the pending rebuild first means that several refresh calls made before the
        // looper runs produce a single rebuild.
        handler.removeCallbacks(refreshRunnable);
        handler.post(refreshRunnable);

        // These four run before Notifications, because the rebuild posts Notifications only when
        // it runs.
        notifyListeners(HomeStateListener.Event.OverrideModes);
        notifyListeners(HomeStateListener.Event.SystemInfo);
        notifyListeners(HomeStateListener.Event.SystemSchedule);
        notifyListeners(HomeStateListener.Event.Rooms);
    }

    public boolean isAtHome(int roomIndex) {
        // Todo: Breakfast or Away override?
        if (getMode() == HeatingMode.AT_HOME_OVERRIDE) {
            return true;
        }
        return getRoomStatus(roomIndex) == RawMode.AtHome;
    }

    public RawMode getCurrentStatus() {
        return HouseManager.getInstance().getSelectedHouse().getMode();
    }

    /**
     * Walks the house schedule alongside getSchedule() by index. A missing second entry ends the
     * search at once: it returns the item if the item is AtHome, otherwise null. A second entry
     * starting where an AtHome item ends returns the item. When both start together, the item is
     * AtHome and the second entry is not, it returns the second entry's span. If the second entry
     * is AtHome instead, the span runs to the start of the next AtHome entry, or to 24 * 60. For
     * example, a start of 360 with no later AtHome entry gives (360, 1080).
     */
    public Dimensions getNextAtHomeInterval() {
        List<ModeSchedule> schedule = HouseManager.getInstance().getSelectedHouse().getSchedules();
        List<ModeSchedule> breakfastSchedule = null;
        for (int i = 0; i < schedule.size(); i++) {
            ModeSchedule item = schedule.get(i);
            // Fetched again on every pass from the selected house.
            breakfastSchedule = getSchedule();
            ModeSchedule breakfastItem = null;
            if (i < breakfastSchedule.size()) {
                breakfastItem = breakfastSchedule.get(i);
            }
            if (breakfastItem == null) {
                if (item.getMode() == RawMode.AtHome) {
                    return new Dimensions(item.getStart(), item.getEnd() - item.getStart());

                } else {
                    return null;
                }
            } else if (breakfastItem.getStart() == item.getEnd() && item.getMode() == RawMode.AtHome) {
                return new Dimensions(item.getStart(), item.getEnd() - item.getStart());
            } else if (breakfastItem.getStart() == item.getStart() && item.getEnd() >= breakfastItem.getEnd() &&
                    item.getMode() == RawMode.AtHome && breakfastItem.getMode() != RawMode.AtHome) { //profile = at home mode /breakfast = other mode (end at the same time or profile ends later)
                return new Dimensions(breakfastItem.getStart(), breakfastItem.getEnd() - breakfastItem.getStart());
            } else if (breakfastItem.getStart() == item.getStart() && item.getEnd() > breakfastItem.getEnd() &&
                    item.getMode() == RawMode.AtHome) {
                int start = breakfastItem.getStart();
                int end = 24 * 60;
                // Advances the shared index past the current entry; the return right after the
                // loop stops the outer loop.
                while (++i < breakfastSchedule.size()) {
                    breakfastItem = breakfastSchedule.get(i);
                    if (breakfastItem.getMode() != RawMode.AtHome) {
                        continue;
                    }
                    end = breakfastItem.getStart();
                    break;
                }
                return new Dimensions(start, end - start);
            }
        }
        return null;
    }

    public List<ModeSchedule> getSchedule() {
        return HouseManager.getInstance().getSelectedHouse().getSchedules();
    }

    public boolean hasTemperatureSensor() {
        return findTemperatureSensor() != null;
    }

    public String getTemperatureText() {
        Schedule sensor = null;

        House2<? extends Room> house = HouseManager.getInstance().getSelectedHouse();
        // A house that is itself a Schedule takes precedence; otherwise the first living room in
        // the house that is a Schedule is used.
        if (house instanceof Schedule) {
            sensor = (Schedule) house;
        } else {
            for (Room room : house.getThermostats()) {
                if (room instanceof Schedule) {
                    if (house.containsThermostat(room) && room.isLiving()) {
                        sensor = (Schedule) room;
                        break;
                    }
                }
            }
        }

        // The value is -1 when there is no sensor, and any value of 0 or below shows "?". With at
        // most one fraction digit, 21.46 formats as 21.5, using the locale's decimal separator.
        double temperature = sensor != null ? sensor.getTargetTemperature() : -1;
        if (temperature > 0) {
            NumberFormat formatter = DecimalFormat.getNumberInstance();
            formatter.setMaximumFractionDigits(1);

            return formatter.format(temperature) + " \u00baC";
        } else {
            return "? \u00baC";
        }
    }

    public Schedule findTemperatureSensor() {
        House2<? extends Room> house = HouseManager.getInstance().getSelectedHouse();
        // A Schedule qualifies only when it is active and has both a start and an end date. The
        // house is checked before the rooms, and unlike getTemperatureText, rooms need not be
        // living or in the house.
        if (house instanceof Schedule) {
            Schedule scheduleSystem = (Schedule) house;
            if (scheduleSystem.isActive() && scheduleSystem.getStartDate() != null && scheduleSystem.getEndDate() != null) {
                return scheduleSystem;
            }
        }

        for (Room room : house.getThermostats()) {
            if (room instanceof Schedule) {
                Schedule devi = (Schedule) room;
                if (devi.isActive() && devi.getStartDate() != null && devi.getEndDate() != null) {
                    return devi;
                }
            }
        }

        return null;
    }

    public void setConnections(boolean isConnected, boolean isRemote, boolean isBluetooth) {
        // Calling this twice with (true, false, false) refreshes only the first time.
        boolean needsRefresh = !(connectedLocal == isConnected && connectedRemote == isRemote && connectedBluetooth == isBluetooth);
        connectedLocal = isConnected;
        connectedRemote = isRemote;
        connectedBluetooth = isBluetooth;
        if (needsRefresh) {
            refresh();
        }
    }

    public boolean hasAnyConnection() {
        return connectedLocal || connectedRemote || connectedBluetooth;
    }

    public boolean isLocalConnected() {
        return connectedLocal;
    }

    public boolean isRemoteConnected() {
        return connectedRemote;
    }

    public boolean isBluetoothConnected() {
        return connectedBluetooth;
    }

    public boolean hasActiveOverride() {
        boolean result;
        // The result is false without a control connection. Otherwise it is true when a contained
        // room's living flag equals !isReady(): a house that is not ready looks for a living room,
        // and a ready house looks for a non-living one.
        if (MdgProxy.isControlConnected()) {
            House2<? extends Room> selectedHouse = HouseManager.getInstance().getSelectedHouse();
            boolean requestedLiving = !selectedHouse.isReady();


            result = false;
            for (Room room : selectedHouse.getThermostats()) {
                if (room.isLiving() == requestedLiving && selectedHouse.containsThermostat(room)) {
                    result = true;
                    break;
                }
            }
        } else {
            result = false;
        }
        return result;
    }

    public boolean isAvailable() {
        return true;
    }

    public interface HomeStateListener {
        enum Event {
            Notifications,
            OverrideModes,
            Rooms,
            SystemInfo,
            NO_CONNECTION,
            SystemSchedule
        }

        void onEvent(Event event);
    }
}
