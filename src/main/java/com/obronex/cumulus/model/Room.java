/*
 * Base for a room in a house: holds id, name, room type, floor, raw mode and per-mode schedules,
 * and leaves settings and owning house to subclasses. Identity rests on the id alone.
 */
package com.obronex.cumulus.model;

import com.obronex.cumulus.model.device.SettingsListener;
import com.obronex.cumulus.status.Statistics;

import java.util.List;

public abstract class Room implements Statistics {
  protected final int id;
  protected String name;
  protected String roomType;
  protected int floor;
  protected RawMode mode;

  protected List<List<ModeSchedule>> schedules;

  /**
   * A new room starts as a "Living" room on floor 1 in Off mode.
   */
  public Room(int id, String description) {
    this.id = id;
    name = description;
    roomType = "Living";
    floor = 1;
    mode = RawMode.Off;
  }

  public int getId() {
    return id;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    // The getClass comparison means rooms of different subclasses never compare equal, even with
    // the same id.
    if (o == null || getClass() != o.getClass()) return false;

    Room other = (Room) o;

    return id == other.id;
  }

  @Override
  public int hashCode() {
    return id;
  }

  public void setName(String description) {
    name = description;
  }

  public String getDescription() {
    return name;
  }

  public void setRoomType(String roomType) {
    this.roomType = roomType;
  }

  public String getRoomType() {
    return roomType;
  }

  public void setFloor(int floor) {
    this.floor = floor;
  }

  public int getFloor() {
    return floor;
  }

  public void setMode(RawMode newMode) {
    // Null maps to Off, so this setter never stores null.
    mode = newMode == null ? RawMode.Off : newMode;
  }

  public RawMode getMode() {
    // Fatal appears only if a subclass writes null to the protected field directly.
    return mode == null ? RawMode.Fatal : mode;
  }

  public boolean isLiving() {
    return "Living".equals(getRoomType());
  }

  public abstract SettingsListener getSettings();

  public abstract House2 getHouse();

  public void setSchedules(List<List<ModeSchedule>> schedules) {
    this.schedules = schedules;
  }

  public List<List<ModeSchedule>> getSchedules() {
    return schedules;
  }
}
