/*
 * A row of the schedule lists. Each constructor sets one of three fields: a zone name for a
 * header, a single room, or a list of rooms for the grouped living row. Which field is set decides
 * the row's view in both adapters and its place in ITEM_ORDER.
 */
package com.obronex.cumulus.app.schedule;

import com.obronex.cumulus.model.Room;

import java.util.Comparator;
import java.util.List;

class ScheduleItem {

    /**
     * Order: the "Living" header, then the grouped row and the living rooms, then by room type
     * with each header before its rooms, and rooms of one type by floor. Types B and A give:
     * Living, group, living rooms, A header, A rooms, B header, B rooms.
     */
    public static final Comparator<ScheduleItem> ITEM_ORDER = new Comparator<ScheduleItem>() {
        @Override
        public int compare(ScheduleItem lhs, ScheduleItem rhs) {

            // Clauses are tried in order and the first match wins; e.g. a Living header against
            // the grouped row returns -1 from the first clause.
            int result = 1;
            if (lhs.zoneName != null && "Living".equals(lhs.zoneName)) {
                result = -1;
            } else if (rhs.zoneName != null && "Living".equals(rhs.zoneName)) {
                result = 1;
            } else if (lhs.rooms != null) { // living room
                result = -1;
            } else if (rhs.rooms != null) {
                result = 1;
            } else if (isLivingRoom(lhs) && !isLivingRoom(rhs)) {
                result = -1;
            } else if (isLivingRoom(rhs) && !isLivingRoom(lhs)) {
                result = 1;
            } else if (lhs.zoneName != null && rhs.zoneName == null) {
                // Equal types put the header before its rooms; otherwise header A against a room
                // of type B gives a negative result.
                result = lhs.zoneName.compareTo(rhs.room.getRoomType());
                if (result == 0) {
                    result = -1;
                }
            } else if (lhs.zoneName == null && rhs.zoneName != null) {
                result = lhs.room.getRoomType().compareTo(rhs.zoneName);
                if (result == 0) {
                    result = 1;
                }
            } else if (rhs.zoneName != null && lhs.zoneName != null) {
                result = lhs.zoneName.compareTo(rhs.zoneName);
            } else {
                result = lhs.room.getRoomType().compareTo(rhs.room.getRoomType());
                if (result == 0) {
                    // Floor holds the priority ScheduleActivity saves, so rooms of one type keep
                    // their saved order.
                    result = lhs.room.getFloor() - rhs.room.getFloor();
                }
            }

            return result;
        }
    };
    String zoneName;
    Room room;
    List<Room> rooms;

    @Override
    public String toString() {
        return "Item{" +
                "zone='" + zoneName + '\'' +
                ", room=" + room +
                ", rooms=" + rooms +
                '}';
    }

    private static boolean isLivingRoom(ScheduleItem item) {
        // Checks the room's type string, not isLiving(), so a room counts here only when its zone
        // is Living.
        return item.room != null && "Living".equals(item.room.getRoomType());
    }

    public ScheduleItem(Room room) {
        this.room = room;
    }

    public ScheduleItem(List<Room> rooms) {
        this.rooms = rooms;
    }

    public ScheduleItem(String zoneName) {
        this.zoneName = zoneName;
    }
}
