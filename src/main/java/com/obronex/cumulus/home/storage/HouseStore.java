/*
 * Declares house storage addressed either by numeric id or by peer id. In SqliteStore the int
 * results are a row id (or -1) for adds, and a changed-row count for renames, deletes and
 * notification updates.
 */
package com.obronex.cumulus.home.storage;

import com.obronex.cumulus.model.House2;
import com.obronex.cumulus.model.Room;

import java.util.List;
import java.util.Set;

public interface HouseStore {
  int addHouse(String peerId);

  int addHouseWithNotifications(String peerId, int notifications);

  int renameHouseByPeer(String peerId, String name);

  int addHouseWithoutPeer(String peerId, String name, int notifications);

  House2 createHouse(String id, String name, byte notifications, boolean editUsers);

  List<String> getPeerIds();

  List<Room> getRooms(int peerId);

  int addRoom(Room thermostat);

  int deleteHouse(int id);

  int deleteHouseByPeerId(String peerId);

  int renameHouse(int id, String name);

  Set<House2> getHouses();

  int setNotifications(int id, int notifications);
}
