/*
 * Supplies offline sample data: house 1 and nine fixed rooms built once in the constructor. Reads
 * for house 1 hand out fresh copies of the rooms, so callers cannot change the shared list;
 * everything else falls back to EmptyHouseStore.
 */
package com.obronex.cumulus.home.storage;

import com.obronex.cumulus.model.House;
import com.obronex.cumulus.model.House2;
import com.obronex.cumulus.model.Room;
import com.obronex.cumulus.model.ThermostatDevice;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class SampleStore extends EmptyHouseStore{

  private final List<ThermostatDevice> rooms;

  public List<Room> copyRooms() {
    ArrayList<Room> rv = new ArrayList<>(rooms.size());

    for (ThermostatDevice room: rooms) {
      // Copies only id, serial number, description and room type; floor and mode are not carried
      // over.
      ThermostatDevice duplicated = new ThermostatDevice(room.getId(),
              room.getSerialNumber(), room.getDescription());
      duplicated.setRoomType(room.getRoomType());

      rv.add(duplicated);
    }

    return rv;
  }

  public SampleStore() {
    rooms = buildSampleRooms();
  }

  private ArrayList<ThermostatDevice> buildSampleRooms() {
    ArrayList<ThermostatDevice> rv = new ArrayList<>();

    rv.add(sampleRoom(1, "Living room", "Living"));
    rv.add(sampleRoom(2, "Kitchen", "Living"));
    rv.add(sampleRoom(3, "Dining room", "Living"));
    // Only rooms 1 to 3 are "Living", so isLiving is true for them alone.
    rv.add(sampleRoom(4, "Conservatory", "None"));
    rv.add(sampleRoom(5, "Master bedroom", "None"));
    rv.add(sampleRoom(6, "Marys room", "None"));
    rv.add(sampleRoom(7, "Peters room", "None"));
    rv.add(sampleRoom(8, "Bath", "None"));
    rv.add(sampleRoom(9, "Garage", "None"));

    return rv;
  }

  private ThermostatDevice sampleRoom(int id, String desc, String type) {
      // For id 3 this gives "PEER_ID_3" as the serial number and floor 3.
      String peerId = "PEER_ID_" + id;
      ThermostatDevice rv = new ThermostatDevice(id, peerId, "");
      rv.setName(desc);
      rv.setRoomType(type);
      rv.setFloor(id);

      return rv;
  }

  @Override
  public Set<House2> getHouses() {
    Set<House2> rv = new HashSet<>();
    rv.add(new House(1, "Demo", 1, true));

    return rv;
  }

  @Override
  public List<Room> getPairingsByHouse(int house) {
    ArrayList<Room> rv = new ArrayList<>();

    // Any other house id, such as 2, gets an empty list.
    if (house == 1) {
      return copyRooms();
    }

    return rv;
  }

}
