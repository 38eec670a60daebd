/*
 * Contract for a house whose rooms are of type R. It covers room membership, per-mode temperature
 * limits and setpoints, schedules and mode, the notification mask, alerts, and readiness and
 * online state.
 */
package com.obronex.cumulus.model;

import com.obronex.cumulus.connect.ConnectManager;
import com.obronex.cumulus.model.device.MeasurementListener;
import com.obronex.shared.model.Dimensions;

import java.util.List;
import java.util.TimeZone;

public interface House2<R extends Room> {
    double getMinTemperature(HouseMode type);

    List<R> getThermostats();

    void syncWith(ConnectManager manager);

    void removeThermostat(Room room);

    void setName(String name);

    double getMaxTemperature(HouseMode type);

    RawMode getModeAt(int slot);

    void addThermostat(Room room);

    double getSetpointFor(HouseMode type);

    List<ModeSchedule> getSchedules();

    void setNotificationMask(int mask);

    List<Dimensions> getAlerts();

    boolean containsThermostat(Room room);

    boolean hasThermostat(Room room);

    boolean isReady();

    RawMode getMode();

    /**
     * Returns a plain Room rather than R, unlike getThermostats.
     */
    Room getThermostat(int id);

    String getDescription();

    int getId();

    long getLastUpdate();

    TimeZone getTimeZone();

    int getNotificationMask();

    boolean isOnline();

    /**
     * The listener through which house-wide changes are written to the house's devices.
     */
    MeasurementListener getSettings();
}
