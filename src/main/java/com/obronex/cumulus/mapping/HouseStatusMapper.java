/*
 * Decodes device attribute payloads, each a group number, an attribute code and raw bytes, into
 * the selected Thermostat and its Slots, then works out each room's effective mode. Static
 * SparseArray tables, keyed by attribute code, hold one PayloadReader per attribute, with one
 * table per group family. apply visits every known value, picks the table from the group's range
 * and ORs each handler's result into a changed flag; room slots are created only once their
 * binding peer value qualifies. After the visit, vacation, pause or per-room overrides set the
 * room modes, the model is cleared, and HomeState is refreshed if anything changed. Static helpers
 * also convert day schedules between packed two-bit-per-half-hour bytes and ModeSchedule lists.
 */
package com.obronex.cumulus.mapping;

import android.util.Log;
import android.util.SparseArray;

import com.obronex.cumulus.app.CumulusApplication;
import com.obronex.cumulus.model.DeviceDataModel;
import com.obronex.cumulus.model.HomeState;
import com.obronex.cumulus.model.HouseManager;
import com.obronex.cumulus.model.LivingZoneSync;
import com.obronex.cumulus.model.ModeSchedule;
import com.obronex.cumulus.model.RawMode;
import com.obronex.cumulus.model.Slot;
import com.obronex.cumulus.model.Thermostat;
import com.obronex.cumulus.status.ErrorSource;
import com.obronex.dna.icon.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import static com.obronex.cumulus.mapping.DnaSchema.Attribute.*;
import static com.obronex.cumulus.mapping.DnaSchema.ConfigGroup.*;

/**
 * Object of this class can update the status of a
 * specified House.
 */
public class HouseStatusMapper extends PayloadCodec {

    /**
     * Tag for the warning that apply logs when it is called for a house other than the selected
     * one.
     */
    private static final String LOG_TAG = "f";

    /**
     * Room schedule attributes in day order. The array index, 0 for Monday through 6 for Sunday,
     * is passed to Slot.setDaySchedule. This field must stay declared above roomHandlers: static
     * fields initialize in textual order and createRoomHandlers reads this array, so if it were
     * moved below, the array would still be null at that point.
     */
    public static final DnaSchema.Attribute[] SCHEDULE_DAYS = new DnaSchema.Attribute[] {
            ROOM_SCHEDULEMONDAY,
            ROOM_SCHEDULETUESDAY,
            ROOM_SCHEDULEWEDNESDAY,
            ROOM_SCHEDULETHURSDAY,
            ROOM_SCHEDULEFRIDAY,
            ROOM_SCHEDULESATURDAY,
            ROOM_SCHEDULESUNDAY
    };

    /**
     * Builds the fallback name from the localized default string plus a one-based number. The
     * argument is the group number that apply passes as houseId, so for group ROOM_FIRST.value + 2
     * the suffix is 3.
     */
    private static String defaultRoomName(int roomId) {
        return CumulusApplication.getAppContext().getString(R.string.roomname_default) +
                        " " +
                        (roomId - DnaSchema.ConfigGroup.ROOM_FIRST.value + 1);
    }

    /**
     * Handler tables are built once at class load. apply chooses a table by group, and
     * SparseArray.get returns null for a code with no handler, which apply then skips.
     */
    private static final SparseArray<PayloadReader<Thermostat>> deviceGlobalHandlers = createDeviceGlobalHandlers();
    private static final SparseArray<PayloadReader<Thermostat>> systemHandlers = createSystemHandlers();
    private static final SparseArray<PayloadReader<Slot>> roomHandlers = createRoomHandlers();
    private static final SparseArray<PayloadReader<Thermostat>> allRoomsHandlers = createZoneHandlers();
    private static final SparseArray<PayloadReader<Thermostat>> outputHandlers = createOutputHandlers();
    private static final SparseArray<PayloadReader<Thermostat>> railHandlers = createRailHandlers();
    private static final SparseArray<PayloadReader<Thermostat>> repeaterHandlers = createRepeaterHandlers();

    /**
     * Maps the single-byte room mode attribute: 0, 1 and 2 become AtHome, Away and Asleep, and any
     * other value becomes Fatal. These differ from the two-bit schedule codes in toRawMode, where
     * Away is 2 and 1 is Fatal.
     */
    private static RawMode toRoomMode(byte v) {
        switch(v) {
            case 0:
                return RawMode.AtHome;
            case 1:
                return RawMode.Away;
            case 2:
                return RawMode.Asleep;
        }
        return RawMode.Fatal;
    }

    /**
     * Each room handler receives the Slot and the group number as houseId, and returns true when
     * it accepted the payload; apply ORs that into its changed flag.
     */
    private static SparseArray<PayloadReader<Slot>> createRoomHandlers() {
        SparseArray<PayloadReader<Slot>> sparseArray = new SparseArray<PayloadReader<Slot>>();
        sparseArray.put(ROOM_ROOMCONTROL.code, new PayloadReader<Slot>() {
            @Override
            public boolean accept(Slot someSlot, int houseId, byte[] data) {
                // A payload of the wrong length is rejected without touching the slot. A zero byte
                // marks the room as manual, and any other value clears the flag.
                if (data.length != 1)
                    return false;
                someSlot.state.manual = data[0] == 0;
                return true;
            }
        });
        sparseArray.put(ROOM_ROOMMODE.code, new PayloadReader<Slot>() {
            @Override
            public boolean accept(Slot someSlot, int houseId, byte[] data) {
                if (data.length != 1)
                    return false;
                someSlot.state.mode = toRoomMode(data[0]);
                return true;
            }
        });
        sparseArray.put(ROOMNAME.code, new PayloadReader<Slot>() {
            @Override
            public boolean accept(Slot someSlot, int houseId, byte[] data) {
                // A missing or empty name falls back to the default numbered name. The handler
                // reports a change only when the resulting name differs from getDescription, so
                // receiving the same name again returns false.
                String name = decodeString(data);
                if(name == null || name.isEmpty()) {
                    name = defaultRoomName(houseId);
                }
                if(name != null && !name.isEmpty() && !name.equals(someSlot.getDescription())) {
                    someSlot.setName(name);
                    return true;
                }
                return false;
            }
        });
        sparseArray.put(ROOM_ROOMTEMPERATURE.code, new PayloadReader<Slot>() {
            @Override
            public boolean accept(Slot someSlot, int houseId, byte[] data) {
                // Each temperature handler returns false and leaves the slot unchanged when
                // decodeTemperature yields null.
                Double temp = decodeTemperature(data);
                if (temp != null) {
                    someSlot.setCurrentTemp(temp);
                    return true;
                }
                return false;
            }
        });
        sparseArray.put(ROOM_FLOORTEMPERATURE.code, new PayloadReader<Slot>() {
            @Override
            public boolean accept(Slot someSlot, int houseId, byte[] data) {
                Double temp = decodeTemperature(data);
                if (temp != null) {
                    someSlot.setOverrideTemp(temp);
                    return true;
                }
                return false;
            }
        });
        sparseArray.put(ROOM_SETPOINTATHOME.code, new PayloadReader<Slot>() {
            @Override
            public boolean accept(Slot someSlot, int houseId, byte[] data) {
                Double temp = decodeTemperature(data);
                if (temp != null) {
                    someSlot.setAtHomeTemp(temp);
                    // After a setpoint is stored, the thermostat's setpoint is recomputed from the
                    // slot's average so that it takes the new value into account; the Away and
                    // Asleep handlers below do the same.
                    someSlot.getThermostat().updateSetpoint(someSlot.getAverage());
                    return true;
                }
                return false;
            }
        });
        sparseArray.put(ROOM_SETPOINTAWAY.code, new PayloadReader<Slot>() {
            @Override
            public boolean accept(Slot someSlot, int houseId, byte[] data) {
                Double temp = decodeTemperature(data);
                if (temp != null) {
                    someSlot.setAwayTemp(temp);
                    someSlot.getThermostat().updateSetpoint(someSlot.getAverage());
                    return true;
                }
                return false;
            }
        });
        sparseArray.put(ROOM_SETPOINTASLEEP.code, new PayloadReader<Slot>() {
            @Override
            public boolean accept(Slot someSlot, int houseId, byte[] data) {
                Double temp = decodeTemperature(data);
                if (temp != null) {
                    someSlot.setAsleepTemp(temp);
                    someSlot.getThermostat().updateSetpoint(someSlot.getAverage());
                    return true;
                }
                return false;
            }
        });
        sparseArray.put(ROOM_FLOORTEMPERATUREMINIMUM.code, new PayloadReader<Slot>() {
            @Override
            public boolean accept(Slot someSlot, int houseId, byte[] data) {
                Double temp = decodeTemperature(data);
                if (temp != null) {
                    someSlot.setMinFloor(temp);
                    return true;
                }
                return false;
            }
        });
        sparseArray.put(ROOM_FLOORTEMPERATUREMAXIMUM.code, new PayloadReader<Slot>() {
            @Override
            public boolean accept(Slot someSlot, int houseId, byte[] data) {
                Double temp = decodeTemperature(data);
                if (temp != null) {
                    someSlot.setMaxFloor(temp);
                    return true;
                }
                return false;
            }
        });
        sparseArray.put(ROOM_SETPOINTMINIMUM.code, new PayloadReader<Slot>() {
            @Override
            public boolean accept(Slot someSlot, int houseId, byte[] data) {
                Double temp = decodeTemperature(data);
                if (temp != null) {
                    someSlot.setBoostTemp(temp);
                    return true;
                }
                return false;
            }
        });
        sparseArray.put(ROOM_SETPOINTMAXIMUM.code, new PayloadReader<Slot>() {
            @Override
            public boolean accept(Slot someSlot, int houseId, byte[] data) {
                Double temp = decodeTemperature(data);
                if (temp != null) {
                    someSlot.setSetbackTemp(temp);
                    return true;
                }
                return false;
            }
        });
        for (int i = 0; i < SCHEDULE_DAYS.length; ++i) {
            // The index is copied to a final local so each anonymous handler captures its own day
            // rather than the loop variable.
            final int day = i;
            sparseArray.put(SCHEDULE_DAYS[i].code, new PayloadReader<Slot>() {
                @Override
                public boolean accept(Slot someSlot, int houseId, byte[] data) {
                    // Thirteen bytes are required because decodeTemperatureValue skips byte 0 and
                    // reads the twelve bytes after it, which hold 48 half-hour slots.
                    if (data.length != 13)
                        return false;
                    List<ModeSchedule> schedule = decodeTemperatureValue(data);
                    if (schedule != null) {
                        someSlot.setDaySchedule(day, schedule);
                        // Runs after the slot holds the new day schedule.
                        LivingZoneSync.schedule();
                        return true;
                    }
                    return false;
                }
            });
        }
        sparseArray.put(ROOM_HEATINGCOOLINGSTATE.code, new PayloadReader<Slot>() {
            @Override
            public boolean accept(Slot someSlot, int houseId, byte[] data) {
                if(data == null || data.length != 1)
                    return false;
                // A value of 1 means active and 2 means pending; 0 or any other value clears both
                // flags.
                someSlot.setActive(data[0] == 1);
                someSlot.setPending(data[0] == 2);
                return true;
            }
        });
        sparseArray.put(ROOM_OPERATIONMODE.code, new PayloadReader<Slot>() {
            @Override
            public boolean accept(Slot someSlot, int houseId, byte[] data) {
                if(data == null || data.length != 1)
                    return false;
                someSlot.setKind(data[0]);
                return true;
            }
        });
        sparseArray.put(BINDINGPEER.code, new PayloadReader<Slot>() {
            @Override
            public boolean accept(Slot someSlot, int houseId, byte[] data) {

                // The seventh byte, which hasBindingPeer checks before a slot is created, is not
                // read here.
                if (data == null || data.length != 7)
                    return false;

                // binding type is stored big-endian in bytes 4 and 5
                int bindingType =
                        ((data[4] & 0xff) << 8) | (data[5] & 0xff);
                // The slot is selected only for the four listed binding types. For example, bytes
                // 4 and 5 of 0x80 and 0x21 give 0x8021, which selects the slot; 0x80 and 0x22 give
                // 0x8022, which deselects it.
                someSlot.
                        setSelected(
                                (bindingType == 0x8021) ||
                                        (bindingType == 0x8023) ||
                                        (bindingType == 0x8031) ||
                                        (bindingType == 0x8033));
                return true;
            }
        });
        sparseArray.put(ROOM_ERRORCODE.code, new PayloadReader<Slot>() {
            @Override
            public boolean accept(Slot someSlot, int houseId, byte[] data) {
                if (data == null || data.length != 2)
                    return false;

                // The error list belongs to the slot. The helpers return new arrays, so the result
                // must be written back through setPeriods.
                ErrorSource.ErrorEntry[] errors = someSlot.getErrors();

                // The pair 0/0 clears ROOM_T_COMM_LOST and 1/1 sets it. Any other pair leaves the
                // list as it was, yet setPeriods is still called and the handler still returns
                // true.
                if (data[1] == 0 && data[0] == 0) {
                    errors = removeErrorEntry(errors,
                            houseId,
                            ErrorSource.ErrorType.ROOM_T_COMM_LOST);
                } else if (data[1] == 1 && data[0] == 1) {
                    errors = addErrorEntry(errors,
                            houseId,
                            ErrorSource.ErrorType.ROOM_T_COMM_LOST);
                }
                someSlot.setPeriods(errors);

                return true;
            }
        });
        sparseArray.put(ROOM_BATTERYINDICATIONPERCENT.code, new PayloadReader<Slot>() {
            @Override
            public boolean accept(Slot someSlot, int houseId, byte[] data) {
                if (data == null || data.length != 1)
                    return false;

                // The byte is signed, so a raw value above 127 reads as negative and also counts
                // as below 50 in the test that follows.
                byte batteryPct = data[0];
                someSlot.setStartIndex(batteryPct);

                ErrorSource.ErrorEntry[] errors = someSlot.getErrors();

                // Because both helpers check for an equal entry first, repeated reports neither
                // duplicate nor fail: 49 adds LOW_BATTERY once, and 50 or more removes it.
                errors = (batteryPct < 50) ?
                        addErrorEntry(errors, houseId, ErrorSource.ErrorType.LOW_BATTERY) :
                        removeErrorEntry(errors, houseId, ErrorSource.ErrorType.LOW_BATTERY);

                someSlot.setPeriods(errors);
                return true;
            }
        });

        return sparseArray;
    }

    /**
     * Skips the first byte, decodes the next twelve (24 hours) and merges equal neighbours. The
     * result is wrapped as unmodifiable, so callers cannot alter a schedule stored in a slot.
     */
    public static List<ModeSchedule> decodeTemperatureValue(byte[] data) {
        return Collections.unmodifiableList(mergeAdjacentSlots(decodeSchedule(data, 1, 12)));
    }

    /**
     * Collapses runs of consecutive entries with the same mode into one entry running from the
     * first start to the last end. For example, AtHome 0–30, AtHome 30–60 and Away 60–90 become
     * AtHome 0–60 and Away 60–90.
     */
    public static List<ModeSchedule> mergeAdjacentSlots(List<ModeSchedule> modeSchedules) {
        // A list of zero or one entries is returned as given, not copied. Merging relies on the
        // entries being ordered and contiguous, because the merged end is taken from the later
        // entry.
        if (modeSchedules.size() <= 1) {
            return modeSchedules;
        }
        ArrayList<ModeSchedule> res = new ArrayList<ModeSchedule>();
        ModeSchedule cur = modeSchedules.get(0);
        for (int i = 1; i < modeSchedules.size(); ++i) {
            ModeSchedule next = modeSchedules.get(i);
            if (next.getMode() == cur.getMode()) {
                cur = new ModeSchedule(cur.getMode(), cur.getStart(), next.getEnd());
            } else {
                res.add(cur);
                cur = next;
            }
        }
        res.add(cur);
        return res;
    }

    /**
     * Copies the current entries into a new list, treating a null array as empty. List.remove then
     * drops the first element equal to a new entry built from the type and id, and the method
     * returns a fresh array; an absent entry leaves the contents unchanged.
     */
    private static ErrorSource.ErrorEntry[] removeErrorEntry(ErrorSource.ErrorEntry[] errors,
                                                             int houseId,
                                                             ErrorSource.ErrorType errorType) {
        List<ErrorSource.ErrorEntry> newErrors = new ArrayList<>();
        ErrorSource.ErrorEntry errorToRemove =
                new ErrorSource.ErrorEntry(errorType, houseId);

        if(errors != null)
            Collections.addAll(newErrors, errors);

        newErrors.remove(errorToRemove);

        return newErrors.toArray(new ErrorSource.ErrorEntry[newErrors.size()]);
    }

    /**
     * Copies the current entries (null counts as empty) and appends the new entry only when no
     * equal entry is present. Repeated fault reports therefore keep a single entry.
     */
    private static ErrorSource.ErrorEntry[] addErrorEntry(ErrorSource.ErrorEntry[] errors,
                                                          int houseId,
                                                          ErrorSource.ErrorType errorType) {

        List<ErrorSource.ErrorEntry> newErrors = new ArrayList<>();
        ErrorSource.ErrorEntry errorToAdd =
                new ErrorSource.ErrorEntry(errorType, houseId);

        if(errors != null)
            Collections.addAll(newErrors, errors);

        if(! newErrors.contains(errorToAdd))
            newErrors.add(errorToAdd);

        return newErrors.toArray(new ErrorSource.ErrorEntry[newErrors.size()]);
    }

    /**
     * Whole-house handlers for the ALL_ROOMS group. Room bitmaps and plans are written across
     * slots or onto the Thermostat itself.
     */
    private static SparseArray<PayloadReader<Thermostat>> createZoneHandlers() {
        SparseArray<PayloadReader<Thermostat>> sparseArray = new SparseArray<PayloadReader<Thermostat>>();
        sparseArray.put(LIVINGZONE.code, new PayloadReader<Thermostat>() {
            @Override
            public boolean accept(Thermostat aHouse, int houseId, byte[] data) {
                // Byte 0 is skipped, and byte i+1 holds the flags for slots 8i through 8i+7, least
                // significant bit first. For example, data {n, 0x05} marks slots 0 and 2 as Living
                // and slots 1 and 3–7 as None. Missing slots are skipped, and the handler returns
                // true even when it changed no slot.
                int len = data.length;

                if (len > 0) {
                    for (int i = 0; i + 1 < len; i++) {
                        // The byte is sign-extended into an int, but isBitSet only reads bits 0–7,
                        // which sign extension leaves intact.
                        int byte_id = data[i + 1];
                        for (int bit_id = 0; bit_id < 8; bit_id++) {
                            Slot r = aHouse.getSlot(8 * i + bit_id);
                            if (r != null) {
                                r.setRoomType(isBitSet(byte_id, bit_id) ?
                                        "Living" :
                                        "None");
                            }
                        }
                    }
                }

                return true;
            }
        });
        // Uses the same bitmap layout as LIVINGZONE but sets each slot's atHomeOverride flag,
        // which applyOverrides gives priority over every other room mode.
        sparseArray.put(EXTENDEDATHOME.code, new PayloadReader<Thermostat>() {
            @Override
            public boolean accept(Thermostat aHouse, int houseId, byte[] data) {
                int len = data.length;
                if (len > 0) {
                    for (int i = 0; i + 1 < len; i++) {
                        int byte_id = data[i + 1];
                        for (int bit_id = 0; bit_id < 8; bit_id++) {
                            Slot r = aHouse.getSlot(8 * i + bit_id);
                            if (r != null) {
                                r.state.atHomeOverride = isBitSet(byte_id, bit_id);
                            }
                        }
                    }
                }
                return true;
            }

        });

        sparseArray.put(PAUSE_PLAN.code, new PayloadReader<Thermostat>() {
            @Override
            public boolean accept(Thermostat thermostat, int houseId, byte[] data) {
                if(data == null || data.length != 15)
                    return false;
                // The plan is fifteen bytes. data[0] must reach 7 before the start date, read from
                // byte 2, is used, and must reach 14 before the end date, read from byte 9, is
                // used; a zero in byte 1 or byte 8 also leaves that date null. A null date is
                // treated as an open end by isInWindow.
                Date start = data[0] >= 7 && data[1] != 0 ? decodeDate(data, 2) : null;
                Date end = data[0] >= 14 && data[8] != 0 ? decodeDate(data, 9) : null;
                thermostat.setPeriod(start, end);
                return true;
            }
        });
        sparseArray.put(VACATION_PLAN.code, new PayloadReader<Thermostat>() {
            @Override
            public boolean accept(Thermostat thermostat, int houseId, byte[] data) {
                if(data == null || data.length != 15)
                    return false;
                // Same fifteen-byte layout as the pause plan, stored through setVacation.
                Date start = data[0] >= 7 && data[1] != 0 ? decodeDate(data, 2) : null;
                Date end = data[0] >= 14 && data[8] != 0 ? decodeDate(data, 9) : null;
                thermostat.setVacation(start, end);
                return true;
            }
        });
        sparseArray.put(PAUSE_SETPOINT.code, new PayloadReader<Thermostat>() {
            @Override
            public boolean accept(Thermostat thermostat, int houseId, byte[] data) {
                Double temp = decodeTemperature(data);
                if(temp != null) {
                    thermostat.setEcoTemp(temp);
                    return true;
                }
                return false;
            }
        });
        sparseArray.put(VACATION_SETPOINT.code, new PayloadReader<Thermostat>() {
            @Override
            public boolean accept(Thermostat thermostat, int houseId, byte[] data) {
                Double temp = decodeTemperature(data);
                if(temp != null) {
                    thermostat.setComfortTemp(temp);
                    return true;
                }
                return false;
            }
        });
        return sparseArray;
    }

    /**
     * This table also serves the CLOUDIO_DEVICEGLOBAL group, and its WIFI_CONNECTED_STRENGTH entry
     * serves the WIFI group.
     */
    private static SparseArray<PayloadReader<Thermostat>> createSystemHandlers() {
        SparseArray<PayloadReader<Thermostat>> sparseArray = new SparseArray<PayloadReader<Thermostat>>();
        sparseArray.put(SYSTEM_TIME.code, new PayloadReader<Thermostat>() {
            @Override
            public boolean accept(Thermostat aHouse, int houseId, byte[] data) {
                // Exactly six bytes are required, decoded as a date from offset 0; any other
                // length is rejected.
                if (data.length != 6)
                    return false;
                aHouse.setTime(decodeDate(data, 0));
                return true;
            }
        });
        sparseArray.put(SYSTEM_TIME_OFFSET.code, new PayloadReader<Thermostat>() {
            @Override
            public boolean accept(Thermostat aHouse, int houseId, byte[] data) {
                if (data.length != 2)
                    return false;
                int u = decodeUInt16(data);
                // Reinterprets the unsigned 16-bit value as two's complement: values above 32767
                // have 65536 subtracted. For example, 65476 becomes -60, while 120 stays 120.
                int s = u > ((1 << 15) - 1) ? (u - (1 << 16)) : u;
                aHouse.setTimezoneOffset(s);
                // Runs after the new offset is stored on the house.
                LivingZoneSync.schedule();
                return true;
            }
        });
        sparseArray.put(GLOBAL_REVISION.code, new PayloadReader<Thermostat>() {
            @Override
            public boolean accept(Thermostat aHouse, int houseId, byte[] data) {
                if(data == null || data.length != 4)
                    return false;
                // Bytes 1 then 0 form the first dotted pair and bytes 3 then 2 the second. The &
                // 0xff stops a byte above 127 from printing as negative. For example, {3, 1, 0, 2}
                // gives a title of "1.3" and a subtitle of "2.0".
                aHouse.setTitle((data[1] & 0xff) + "." + (data[0] & 0xff));
                aHouse.setSubtitle((data[3] & 0xff) + "." + (data[2] & 0xff));
                return true;
            }
        });
        sparseArray.put(GLOBAL_SOFTWAREBUILDREVISION.code, new PayloadReader<Thermostat>() {
            @Override
            public boolean accept(Thermostat aHouse, int houseId, byte[] data) {
                if (data == null || data.length != 2)
                    return false;
                aHouse.setRevision(decodeUInt16(data));
                return true;
            }
        });

        sparseArray.put(GLOBAL_SERIALNUMBER.code, new PayloadReader<Thermostat>() {
            @Override
            public boolean accept(Thermostat aHouse, int houseId, byte[] data) {
                if(data == null || data.length != 4)
                    return false;
                // The four bytes are decoded as an unsigned 32-bit value and stored with
                // setTimestamp.
                aHouse.setTimestamp(decodeUInt32(data));
                return true;
            }
        });
        sparseArray.put(WIFI_CONNECTED_STRENGTH.code, new PayloadReader<Thermostat>() {
            @Override
            public boolean accept(Thermostat aHouse, int houseId, byte[] data) {
                if (data.length != 2)
                    return false;
                int u = decodeUInt16(data);
                // Uses the same signed conversion as SYSTEM_TIME_OFFSET. For example, 65461
                // becomes 65461 - 65536 = -75.
                int s = u > ((1 << 15) - 1) ? (u - (1 << 16)) : u;
                aHouse.setPriority(s);
                return true;
            }
        });
        return sparseArray;
    }

    /**
     * Holds only GLOBAL_REVISION, written to tag and note instead of title and subtitle. Values in
     * the DEVICEGLOBAL group go here, while SYSTEM and CLOUDIO_DEVICEGLOBAL use the systemHandlers
     * entry.
     */
    private static SparseArray<PayloadReader<Thermostat>> createDeviceGlobalHandlers() {
        SparseArray<PayloadReader<Thermostat>> sparseArray = new SparseArray<PayloadReader<Thermostat>>();

        sparseArray.put(GLOBAL_REVISION.code, new PayloadReader<Thermostat>() {
            @Override
            public boolean accept(Thermostat aDevice, int houseId, byte[] data) {
                if(data == null || data.length != 4)
                    return false;
                aDevice.setTag((data[1] & 0xff) + "." + (data[0] & 0xff));
                aDevice.setNote((data[3] & 0xff) + "." + (data[2] & 0xff));
                return true;
            }
        });

        return sparseArray;
    }

    private static SparseArray<PayloadReader<Thermostat>> createOutputHandlers() {
        SparseArray<PayloadReader<Thermostat>> sparseArray = new SparseArray<PayloadReader<Thermostat>>();

        sparseArray.put(OUTPUT_ERRORCODE.code, new PayloadReader<Thermostat>() {
            @Override
            public boolean accept(Thermostat thermostat, int houseId, byte[] data) {
                if (data == null || data.length != 2)
                    return false;

                ErrorSource.ErrorEntry[] errors = thermostat.getErrors();

                // data[0]/data[1] pairs: 0/0 clears ACTUATOR_DEFECTIVE, while 1/1 and 1/2 both set
                // it. Other pairs leave the list unchanged but still return true. Entries are
                // keyed by the output's group number, passed in as houseId.
                if (data[1] == 0 && data[0] == 0) {
                    errors = removeErrorEntry(errors,
                            houseId,
                            ErrorSource.ErrorType.ACTUATOR_DEFECTIVE);
                } else if (data[1] == 1 && data[0] == 1) {
                    errors = addErrorEntry(errors,
                            houseId,
                            ErrorSource.ErrorType.ACTUATOR_DEFECTIVE);
                } else if (data[1] == 2 && data[0] == 1) {
                errors = addErrorEntry(errors,
                        houseId,
                        ErrorSource.ErrorType.ACTUATOR_DEFECTIVE);
                }
                thermostat.setPeriods(errors);

                return true;
            }
        });

        return sparseArray;
    }

    private static SparseArray<PayloadReader<Thermostat>> createRailHandlers() {
        SparseArray<PayloadReader<Thermostat>> sparseArray = new SparseArray<PayloadReader<Thermostat>>();
        sparseArray.put(RAIL_ERRORCODE.code, new PayloadReader<Thermostat>() {
            @Override
            public boolean accept(Thermostat thermostat, int houseId, byte[] data) {
                if(data == null || data.length != 2)
                    return false;

                ErrorSource.ErrorEntry[] errors = thermostat.getErrors();

                // The pair 0/0 clears all four communication errors at once. Each listed pair with
                // data[0] == 1 adds one type, and data[1] values 16 and 17 both add
                // SLAVE_COMM_LOST. Unlisted pairs leave the list unchanged.
                if(data[1] == 0 && data[0] == 0) {
                    errors = removeErrorEntry(errors,
                            houseId,
                            ErrorSource.ErrorType.RADIO_COMM_LOST);
                    errors = removeErrorEntry(errors,
                            houseId,
                            ErrorSource.ErrorType.SLAVE_COMM_LOST);
                    errors = removeErrorEntry(errors,
                            houseId,
                            ErrorSource.ErrorType.CM_COMM_LOST);
                    errors = removeErrorEntry(errors,
                            houseId,
                            ErrorSource.ErrorType.EXPANSION_COMM_LOST);
                } else if(data[1] == 4 && data[0] == 1) {
                    errors = addErrorEntry(errors,
                            houseId,
                            ErrorSource.ErrorType.RADIO_COMM_LOST);
                } else if(data[1] == 16 && data[0] == 1) {
                    errors = addErrorEntry(errors,
                            houseId,
                            ErrorSource.ErrorType.SLAVE_COMM_LOST);
                } else if (data[1] == 17 && data[0] == 1) {
                    errors = addErrorEntry(errors,
                            houseId,
                            ErrorSource.ErrorType.SLAVE_COMM_LOST);
                } else if (data[1] == 8 && data[0] == 1) {
                    errors = addErrorEntry(errors,
                            houseId,
                            ErrorSource.ErrorType.CM_COMM_LOST);
                } else if (data[1] == 2 && data[0] == 1) {
                    errors = addErrorEntry(errors,
                            houseId,
                            ErrorSource.ErrorType.EXPANSION_COMM_LOST);
                }

                thermostat.setPeriods(errors);

                return true;
            }
        });
        return sparseArray;
    }

    private static SparseArray<PayloadReader<Thermostat>> createRepeaterHandlers() {
        SparseArray<PayloadReader<Thermostat>> sparseArray = new SparseArray<PayloadReader<Thermostat>>();
        sparseArray.put(REPEATER_ERRORCODE.code, new PayloadReader<Thermostat>() {
            @Override
            public boolean accept(Thermostat thermostat, int houseId, byte[] data) {
                if(data == null || data.length != 2)
                    return false;

                ErrorSource.ErrorEntry[] errors = thermostat.getErrors();

                // The pair 0/0 clears REPEATER_COMM_LOST and 1/1 sets it, keyed by the repeater's
                // group number; other pairs change nothing but still return true.
                if(data[1] == 0 && data[0] == 0) {
                    errors = removeErrorEntry(errors,
                            houseId,
                            ErrorSource.ErrorType.REPEATER_COMM_LOST);
                } else if(data[1] == 1 && data[0] == 1) {
                    errors = addErrorEntry(errors,
                            houseId,
                            ErrorSource.ErrorType.REPEATER_COMM_LOST);
                }

                thermostat.setPeriods(errors);

                return true;
            }
        });

        return sparseArray;
    }

    /**
     * The house this mapper is bound to. apply only acts while this exact object is HouseManager's
     * selected house.
     */
    private final Thermostat house;

    /**
     * Decodes an encoded schedule into a list of {@link ModeSchedule}.
     *
     * @param data the encoded schedule data
     * @param offset start of the data to parse
     * @param days number of bytes to parse, each covering two hours
     * @return a list of mode schedules
     */
    public static List<ModeSchedule> decodeSchedule(byte[] data, int offset, int days) {
        // Each byte packs four two-bit mode codes, lowest bits first, for four consecutive
        // 30-minute slots, so one byte spans two hours. For example, a first byte of 0x0E yields
        // Away for 0–30, Asleep for 30–60, then AtHome for 60–90 and for 90–120. Times are minutes
        // counted from offset's byte, and data must hold offset + days bytes.
        ArrayList<ModeSchedule> scheds = new ArrayList<ModeSchedule>();
        for (int i = 0; i < days; ++i) {
            // The byte is signed and >> sign-extends it, but the & 0x03 below keeps only the two
            // bits of the current slot.
            byte minute = data[offset+i];
            for (int j = 0; j < 4; ++j) {
                // For example, byte i = 3 and field j = 2 give a start of 3*120 + 60 = 420
                // minutes.
                int slotStart = ((i*2) * 60) + (j*30);
                int code = (minute >> (j*2)) & 0x03;
                scheds.add(new ModeSchedule(
                        toRawMode(code),
                        slotStart,
                        slotStart + 30
                ));
            }
        }
        return scheds;
    }

    /**
     * Decodes the two-bit schedule codes: code 1 maps to Fatal. The default branch is unreachable
     * from decodeSchedule, which masks codes to 0–3.
     */
    private static RawMode toRawMode(int code) {
        RawMode mod;
        switch(code) {
            case 0:
                mod = RawMode.AtHome;
                break;
            case 1:
                mod = RawMode.Fatal;
                break;
            case 2:
                mod = RawMode.Away;
                break;
            case 3:
                mod = RawMode.Asleep;
                break;
            default:
                mod = RawMode.Fatal;
        }
        return mod;
    }

    /**
     * Encode a list of schedules into byte array.
     *
     * @param list the list to encode
     * @return the encoded list of schedules
     */
    public static byte[] encodeSchedule(List<ModeSchedule> list) {
        // Each mask clears one two-bit field: m[h] keeps every bit except bits 2h and 2h+1.
        int[] m = new int[] { 0xfc, 0xf3, 0xcf, 0x3f };
        // 0xaa sets every two-bit field to 2, the Away code, so half-hours that no entry covers
        // encode as Away.
        byte[] r = new byte[12];
        for(int i = 0; i < r.length; ++i)
            r[i] = (byte) 0xaa;
        for(ModeSchedule sched : list) {
            int code = modeCode(sched.getMode());
            // Walks the entry in 30-minute steps. s is the byte (120 minutes each) and h is the
            // field within it. Times must lie between 0 and 1440 minutes, since any step at 1440
            // or beyond would index past the twelve bytes.
            for(int i = sched.getStart(); i < sched.getEnd(); i += 30) {
                int s = i / 120,
                    h = (i / 30) & 0x03;
                // Clears the field, then writes the code. For example, Asleep from 30 to 90: at
                // 30, r[0] = 0x0c | (0xaa & 0xf3) = 0xae; at 60, r[0] = 0x30 | (0xae & 0xcf) =
                // 0xbe.
                r[s] = (byte) ((code << (2*h)) | (r[s] & m[h]));
            }
        }
        return r;
    }

    /**
     * Inverse of toRawMode for AtHome, Away and Asleep. Any other mode encodes as 0x02, so
     * decoding it back yields Away.
     */
    private static int modeCode(RawMode mod) {
        switch(mod) {
            case AtHome:
                return 0x00;
            case Away:
                return 0x02;
            case Asleep:
                return 0x03;
        }
        return 0x02;
    }

    /**
     * Unsigned shift, then a test of the lowest bit; bit 0 is the least significant.
     */
    private static boolean isBitSet(int b, int bit) {
        return ((b >>> bit) & 1) == 1;
    }


    public HouseStatusMapper(Thermostat house) {
        this.house = house;
    }

    @Override
    public void apply(DeviceDataModel deviceDataModel) {
        HouseManager manager = HouseManager.getInstance();
        final Thermostat selectedHouse = (Thermostat) manager.getSelectedHouse();
        // The comparison is by object identity. A call for a non-selected house returns before
        // visiting, so that model is not cleared.
        if (selectedHouse != this.house) {
            Log.w(LOG_TAG, "Ignoring mapping call for different house.");
            return;
        }

        // set when any handler reports a change
        final boolean[] changed = new boolean[] { false };

        // The group blocks below are independent ifs, so each block whose group test matches runs.
        // Each handler receives the group number as its houseId argument.
        DeviceDataModel.DeviceDataVisitor ddv = new DeviceDataModel.DeviceDataVisitor() {

            @Override
            public void visit(int group, int attribute, byte[] data) {
                if (group == ALL_ROOMS.value) {
                    PayloadCodec.PayloadReader<Thermostat> handler = allRoomsHandlers.get(attribute);
                    if (handler != null)
                        changed[0] |= handler.accept(selectedHouse, group, data);
                }

                // SYSTEM and CLOUDIO_DEVICEGLOBAL share systemHandlers; GLOBAL_REVISION from
                // DEVICEGLOBAL goes to the separate table below.
                if (group == SYSTEM.value || group == CLOUDIO_DEVICEGLOBAL.value) {
                    PayloadCodec.PayloadReader<Thermostat> handler = systemHandlers.get(attribute);
                    if (handler != null)
                        changed[0] |= handler.accept(selectedHouse, group, data);
                }

                if (group == DEVICEGLOBAL.value) {
                    PayloadCodec.PayloadReader<Thermostat> deviceGlobal = deviceGlobalHandlers.get(attribute);
                    if (deviceGlobal != null)
                        changed[0] |= deviceGlobal.accept(selectedHouse, group, data);
                }

                // From the WIFI group, only the signal strength is routed, using the
                // systemHandlers entry.
                if (group == WIFI.value) {
                    if (attribute == WIFI_CONNECTED_STRENGTH.code) {
                        PayloadCodec.PayloadReader<Thermostat> handler = systemHandlers.get(attribute);
                        if (handler != null)
                            changed[0] |= handler.accept(selectedHouse, group, data);
                    }
                }

                boolean isRoom = group >= ROOM_FIRST.value && group <= ROOM_LAST.value;
                if (isRoom) {
                    // The slot index is the group's offset from ROOM_FIRST; for example, group
                    // ROOM_FIRST.value + 4 maps to slot 4.
                    Slot room = selectedHouse.getSlot(group - ROOM_FIRST.value);
                    if (room == null) {
                        // create the room only once it has a binding peer
                        final int id = group - ROOM_FIRST.value;
                        // The new slot starts with an empty name, which the ROOMNAME handler can
                        // fill when that value is visited. Creating the slot does not by itself
                        // set the changed flag.
                        if(hasBindingPeer(deviceDataModel, id)) {
                            room = new Slot(id, "", selectedHouse);
                            selectedHouse.addThermostat(room);
                        }
                    }

                    if(room != null) {
                        PayloadCodec.PayloadReader<Slot> handler = roomHandlers.get(attribute);
                        if (handler != null) {
                            changed[0] |= handler.accept(room, group, data);
                        }
                    }
                }

                // Output, rail and repeater handlers all write error entries on the house itself
                // rather than on a slot.
                boolean isOutput = group >= OUTPUT_FIRST.value && group <= OUTPUT_LAST.value;
                if (isOutput) {
                    PayloadCodec.PayloadReader<Thermostat> handler = outputHandlers.get(attribute);
                    if (handler != null) {
                        changed[0] |= handler.accept(selectedHouse, group, data);
                    }
                }

                boolean isRail = group >= RAIL_FIRST.value && group <= RAIL_LAST.value;
                if (isRail) {
                    PayloadCodec.PayloadReader<Thermostat> handler = railHandlers.get(attribute);
                    if (handler != null) {
                        changed[0] |= handler.accept(selectedHouse, group, data);
                    }
                }

                boolean isRepeater = group >= REPEATER_FIRST.value && group <= REPEATER_LAST.value;
                if(isRepeater) {
                    PayloadCodec.PayloadReader<Thermostat> handler = repeaterHandlers.get(attribute);
                    if (handler != null) {
                        changed[0] |= handler.accept(selectedHouse, group, data);
                    }
                }
            } };

        deviceDataModel.forEachKnown(ddv);
        // Modes are resolved only once a device time is known. The short-circuit gives vacation
        // priority over pause, and pause over per-room overrides: applyPause runs only when
        // applyVacation returns false, and applyOverrides only when both return false.
        if(selectedHouse.getTimeValue() != null) {
            if (!applyVacation(selectedHouse) && !applyPause(selectedHouse))
                applyOverrides(deviceDataModel, selectedHouse);
        }
        // The model is cleared after mapping, whether or not any handler reported a change.
        deviceDataModel.clear();

        // Mode changes made by applyVacation, applyPause and applyOverrides do not set this flag;
        // HomeState updates only when some handler returned true.
        if(changed[0]) {
            HomeState state = HomeState.getInstance();
            state.updateMode();
            state.refresh();
        }
    }

    /**
     * The bounds are exclusive and a null bound is open. For example, start 10:00, no end and time
     * 11:00 gives true, while a time equal to start gives false. With both bounds null the result
     * is false.
     */
    private boolean isInWindow(Date start, Date end, Date time) {
        if(start != null) {
            return start.before(time) && (end == null || end.after(time));
        } else
            if(end != null) {
                return end.after(time);
            }
        return false;
    }

    /**
     * Reads the vacation window from the house, and when the current device time falls inside it,
     * sets Vacation on every existing slot among indices 0 to 44.
     */
    private boolean applyVacation(Thermostat house) {
        Date startDate = house.getStartDate();
        Date endDate = house.getEndDate();
        Date now = house.getTimeValue();
        boolean inWindow = isInWindow(startDate, endDate, now);

        if(inWindow) {
            for (int i = 0; i < 45; ++i) {
                Slot room = house.getSlot(i);
                if (room != null)
                    room.setMode(RawMode.Vacation);
            }
        }
        return inWindow;
    }

    /**
     * Same as applyVacation but uses the pause period and sets Pause.
     */
    private boolean applyPause(Thermostat house) {
        Date startDate = house.getPeriodStart();
        Date endDate = house.getPeriodEnd();
        Date now = house.getTimeValue();
        boolean inWindow = isInWindow(startDate, endDate, now);

        if(inWindow) {
            for (int i = 0; i < 45; ++i) {
                Slot room = house.getSlot(i);
                if (room != null) {
                    room.setMode(RawMode.Pause);
                }
            }
        }
        return inWindow;
    }

    /**
     * The per-room priority is atHomeOverride, then manual, then the mode last received through
     * ROOM_ROOMMODE. Slots missing among indices 0 to 44 are skipped.
     */
    private void applyOverrides(DeviceDataModel deviceDataModel, Thermostat selectedHouse) {
        for (int i = 0; i < 45; ++i) {
            Slot room = selectedHouse.getSlot(i);
            if(room != null) {
                if (room.state.atHomeOverride) {
                    room.setMode(RawMode.AtHomeOverride);
                } else {
                    if (room.state.manual)
                        room.setMode(RawMode.Manual);
                    else
                        room.setMode(room.state.mode);
                }
            }
        }
    }

    /**
     * Here houseId is the slot index apply passes, so the value read belongs to group
     * ROOM_FIRST.value plus that index. The result is true only when that BINDINGPEER value is
     * present, is seven bytes long and has a zero last byte.
     */
    private boolean hasBindingPeer(DeviceDataModel aModel, int houseId) {
        byte[] data = aModel.getValue(ROOM_FIRST.value + houseId,
                DnaSchema.Attribute.BINDINGPEER.code);

        return (data != null) && (data.length == 7) && ((data[6] & 0xff) == 0);
    }
}
