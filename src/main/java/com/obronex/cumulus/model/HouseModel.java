package com.obronex.cumulus.model;

import com.obronex.cumulus.comm.HouseController;
import com.obronex.cumulus.comm.client.ConnectionManager;
import com.obronex.shared.model.SharedEntry;

import java.util.List;
import java.util.TimeZone;

/**
 * Model of one house and its rooms; R is the room type it holds.
 */
public interface HouseModel<R extends Room> {
    double getMinTemperature(SetpointType type);

    List<R> getRooms();

    void setConnectionManager(ConnectionManager manager);

    void removeRoom(Room room);

    void setName(String name);

    double getMaxTemperature(SetpointType type);

    /**
     * Slot is a 15-minute index into the current day, as in the thermostat implementation.
     */
    RoomMode getScheduledMode(int slot);

    void addRoom(Room room);

    double getTemperature(SetpointType type);

    List<ModeSchedule> getModeSchedules();

    void setNotificationMask(int mask);

    boolean isLivingZoneRoom(Room room);

    List<SharedEntry> getSharedEntries();

    boolean containsRoom(Room room);

    boolean isReady();

    RoomMode getMode();

    Room getRoom(int id);

    String getName();

    int getId();

    long getUpdateTime();

    TimeZone getTimeZone();

    int getNotificationMask();

    boolean isActive();

    HouseController getController();
}
