/*
 * Maps raw device data onto a single ThermostatDevice. Each entry is a group code, a type code and
 * a payload. The constructor keeps only the device id; apply then finds the device in the
 * currently selected house and passes each entry from model.forEachKnown to the first matching
 * reader in MAPPINGS. It ORs the readers' boolean results, and if any is true it asks HomeState to
 * recompute its mode and refresh, then clears the model. Some readers also call
 * LivingZoneSync.schedule or store the device through the HomeManager repository, and the two
 * static helpers at the end decode the packed weekly schedule.
 */
package com.obronex.cumulus.mapping;

import static com.obronex.cumulus.mapping.DominionProtocol.DeviceGroup.*;
import static com.obronex.cumulus.mapping.DominionProtocol.PairingMessageType.*;

import android.util.Log;

import com.obronex.cumulus.app.firstuse.InstallationCode;
import com.obronex.cumulus.mapping.DominionProtocol.DeviceGroup;
import com.obronex.cumulus.mapping.DominionProtocol.PairingMessageType;
import com.obronex.cumulus.model.DeviceDataModel;
import com.obronex.cumulus.model.DeviceDataModel.DeviceDataVisitor;
import com.obronex.cumulus.model.HomeState;
import com.obronex.cumulus.model.House2;
import com.obronex.cumulus.model.HouseManager;
import com.obronex.cumulus.model.LivingZoneSync;
import com.obronex.cumulus.model.ModeSchedule;
import com.obronex.cumulus.model.RawMode;
import com.obronex.cumulus.model.Room;
import com.obronex.cumulus.model.ThermostatDevice;
import com.obronex.cumulus.status.ConfirmableRoom.ConfirmResult;
import com.obronex.cumulus.status.ErrorSource.ErrorEntry;
import com.obronex.cumulus.status.ErrorSource.ErrorType;
import com.obronex.cumulus.home.storage.HomeManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds only the id, not the device, so every apply call looks the device up again in whichever
 * house is selected at that moment.
 */
public class RoomDataMapper extends PayloadCodec  {

	private static final String TAG = RoomDataMapper.class.getSimpleName();

	/**
	 * Taken from the device given to the constructor and matched against house.getThermostat in
	 * apply.
	 */
	private final int roomId;

	/**
	 * Pairs a group and a type with the reader that handles them; apply compares incoming ints
	 * with the code fields of both enums.
	 */
	private static class MappingEntry {
		final DeviceGroup system;
		final PairingMessageType parameter;
		final PayloadReader<ThermostatDevice> parser;

		public MappingEntry(DeviceGroup system, PairingMessageType parameter, PayloadReader<ThermostatDevice> parser) {
			this.system = system;
			this.parameter = parameter;
			this.parser = parser;
		}
	}

	/**
	 * Lookup table from a (group, type) pair to the reader that applies that payload to a
	 * ThermostatDevice. apply uses the first entry whose codes match, so duplicate pairs
	 * after the first are never reached. Each reader returns true only when it changed the
	 * device's state.
	 */
	private static final MappingEntry[] MAPPINGS = new MappingEntry[] {

		new MappingEntry(DOMINION_HEATING, HEATING_TEMPERATURE_ROOM, new PayloadReader<ThermostatDevice>() {
			// Each temperature reader follows the same pattern: when decodeTemperature returns
			// null the device is left untouched and the reader returns false, otherwise it calls
			// one setter and returns true.
			@Override
			public boolean accept(ThermostatDevice target, int group, byte[] payload) {
				Double temp = decodeTemperature(payload);
				if (temp != null) {
					target.setAirTemperature(temp);
					return true;
				}
				return false;
			}
		}),

		new MappingEntry(DOMINION_HEATING, HEATING_TEMPERATURE_FLOOR, new PayloadReader<ThermostatDevice>() {
			@Override
			public boolean accept(ThermostatDevice target, int group, byte[] payload) {
				Double temp = decodeTemperature(payload);
				if (temp != null) {
					target.setFloorTemperature(temp);
					return true;
				}
				return false;
			}
		}),
		
		new MappingEntry(DOMINION_HEATING, HEATING_LOW_TEMPERATURE_WARNING, new PayloadReader<ThermostatDevice>() {
			@Override
			public boolean accept(ThermostatDevice target, int group, byte[] payload) {
				Double temp = decodeTemperature(payload);
				if (temp != null) {
					target.setWarningTemperature(temp);
					return true;
				}
				return false;
			}
		}),

		new MappingEntry(DOMINION_SYSTEM, SYSTEM_HEATING_INFO, new PayloadReader<ThermostatDevice>() {
			@Override
			public boolean accept(ThermostatDevice target, int group, byte[] payload) {
				// Flag readers accept only a payload of exactly one byte; a byte of 1 means true
				// and any other value, including 2 or -1, means false.
				if (payload == null || payload.length != 1) {
					return false;
				}
				target.setHeatingDemand(payload[0] == 1);
				return true;
			}
		}),

		new MappingEntry(DOMINION_SYSTEM, SYSTEM_INFO_BREAKOUT, new PayloadReader<ThermostatDevice>() {
			@Override
			public boolean accept(ThermostatDevice target, int group, byte[] payload) {
				if (payload == null || payload.length != 1) {
					return false;
				}
				target.setExtendedRange(payload[0] == 1);
				return true;
			}
		}),

		new MappingEntry(DOMINION_SYSTEM, SYSTEM_WIZARD_INFO, new PayloadReader<ThermostatDevice>() {
			@Override
			public boolean accept(ThermostatDevice target, int group, byte[] payload) {
				// Only a seven-byte payload is accepted, and InstallationCode.fromBytes is handed
				// offset 1, so byte 0 is not passed to it.
				if (payload == null || payload.length != 7) {
					return false;
				}
				target.setSetupValues(InstallationCode.fromBytes(payload, 1));
				return true;
			}
		}),

		new MappingEntry(DOMINION_SCHEDULER, SCHEDULER_SETPOINT_ECONOMY, new PayloadReader<ThermostatDevice>() {
			@Override
			public boolean accept(ThermostatDevice target, int group, byte[] payload) {
				Double temp = decodeTemperature(payload);
				if (temp != null) {
					target.setAwayTemperature(temp);
					return true;
				}
				return false;
			}
		}),

		new MappingEntry(DOMINION_SCHEDULER, SCHEDULER_SETPOINT_COMFORT, new PayloadReader<ThermostatDevice>() {
			@Override
			public boolean accept(ThermostatDevice target, int group, byte[] payload) {
				Double temp = decodeTemperature(payload);
				if (temp != null) {
					target.setAtHomeTemperature(temp);
					return true;
				}
				return false;
			}
		}),

		new MappingEntry(DOMINION_SCHEDULER, SCHEDULER_SETPOINT_MANUAL, new PayloadReader<ThermostatDevice>() {
			@Override
			public boolean accept(ThermostatDevice target, int group, byte[] payload) {
				Double temp = decodeTemperature(payload);
				if (temp != null) {
					target.setManualTemperature(temp);
					return true;
				}
				return false;
			}
		}),

		new MappingEntry(DOMINION_SCHEDULER, SCHEDULER_SETPOINT_AWAY, new PayloadReader<ThermostatDevice>() {
			@Override
			public boolean accept(ThermostatDevice target, int group, byte[] payload) {
				Double temp = decodeTemperature(payload);
				if (temp != null) {
					target.setVacationTemperature(temp);
					return true;
				}
				return false;
			}
		}),

		new MappingEntry(DOMINION_SCHEDULER, SCHEDULER_SETPOINT_FROST_PROTECTION, new PayloadReader<ThermostatDevice>() {
			@Override
			public boolean accept(ThermostatDevice target, int group, byte[] payload) {
				Double temp = decodeTemperature(payload);
				if (temp != null) {
					target.setPauseTemperature(temp);
					return true;
				}
				return false;
			}
		}),
		
		new MappingEntry(DOMINION_SCHEDULER, SCHEDULER_SETPOINT_TEMPORARY, new PayloadReader<ThermostatDevice>() {
			@Override
			public boolean accept(ThermostatDevice target, int group, byte[] payload) {
				Double temp = decodeTemperature(payload);
				if (temp != null) {
					target.setTemporaryTemperature(temp);
					return true;
				}
				return false;
			}
		}),

		new MappingEntry(DOMINION_SCHEDULER, SCHEDULER_SETPOINT_FLOOR_COMFORT, new PayloadReader<ThermostatDevice>() {
			@Override
			public boolean accept(ThermostatDevice target, int group, byte[] payload) {
				Double temp = decodeTemperature(payload);
				if (temp != null) {
					target.setMinFloorTemperature(temp);
					return true;
				}
				return false;
			}
		}),

		new MappingEntry(DOMINION_SCHEDULER, SCHEDULER_SETPOINT_MAX_FLOOR, new PayloadReader<ThermostatDevice>() {
			@Override
			public boolean accept(ThermostatDevice target, int group, byte[] payload) {
				Double temp = decodeTemperature(payload);
				if (temp != null) {
					target.setMaxFloorTemperature(temp);
					return true;
				}
				return false;
			}
		}),
		
		new MappingEntry(DOMINION_SCHEDULER, SCHEDULER_SETPOINT_FLOOR_COMFORT_ENABLED, new PayloadReader<ThermostatDevice>() {
			@Override
			public boolean accept(ThermostatDevice target, int group, byte[] payload) {
				if (payload == null || payload.length != 1) {
					return false;
				}
				target.setMinFloorEnabled(payload[0] == 1);
				return true;
			}
		}),

		new MappingEntry(DOMINION_SCHEDULER, SCHEDULER_WEEK, new PayloadReader<ThermostatDevice>() {
			@Override
			public boolean accept(ThermostatDevice target, int group, byte[] payload) {
				// Besides replacing the schedules this reader schedules a LivingZoneSync, as do
				// the readers for mode, vacation period, vacation flag, time offset and zone name.
				List<List<ModeSchedule>> temp = decodeTemperatureValue(payload);
				if (temp != null) {
					target.setSchedules(temp);
					LivingZoneSync.schedule();
					return true;
				}
				return false;
			}
		}),

		new MappingEntry(DOMINION_SYSTEM, SYSTEM_UI_BRIGTHNESS, new PayloadReader<ThermostatDevice>() {
			@Override
			public boolean accept(ThermostatDevice target, int group, byte[] payload) {
				// The single decoded byte is stored unchanged through setStatusCode.
				Integer value = decodeByte(payload);
				if (value != null) {
					target.setStatusCode(value);
					return true;
				}
				return false;
			}
		}),

		new MappingEntry(DOMINION_SCHEDULER, SCHEDULER_CONTROL_INFO, new PayloadReader<ThermostatDevice>() {
			@Override
			public boolean accept(ThermostatDevice target, int group, byte[] payload) {
				Integer mode = decodeByte(payload);
				if (mode != null) {
					// Only values 0 to 8 select a RawMode; for any other value, such as 9, the
					// mode is not changed, but the sync is still scheduled and true is returned.
					switch (mode) {
					case 0: target.setMode(RawMode.Configuring); break;
					case 1: target.setMode(RawMode.Manual); break;
					case 2: target.setMode(RawMode.AtHome); break;
					case 3: target.setMode(RawMode.Away); break;
					case 4: target.setMode(RawMode.Vacation); break;
					case 5: target.setMode(RawMode.Fatal); break;
					case 6: target.setMode(RawMode.Pause); break;
					case 7: target.setMode(RawMode.Off); break;
					case 8: target.setMode(RawMode.AtHomeOverride); break;
					}
					LivingZoneSync.schedule();
					return true;
				}
				return false;
			}
		}),

		new MappingEntry(DOMINION_SCHEDULER, SCHEDULER_AWAY, new PayloadReader<ThermostatDevice>() {
			@Override
			public boolean accept(ThermostatDevice target, int group, byte[] payload) {
				// Requires exactly 15 bytes. Byte 1 marks whether a start date is present at
				// offset 2 and byte 8 whether an end date is present at offset 9; a zero marker
				// passes null for that end of the period.
				if (payload == null || payload.length != 15) {
					return false;
				}
				target.setVacationPeriod(payload[1] == 0 ? null : decodeDate(payload, 2),
						payload[8] == 0 ? null : decodeDate(payload, 9));
				LivingZoneSync.schedule();
				return true;
			}
		}),

		new MappingEntry(DOMINION_SCHEDULER, SCHEDULER_AWAY_ISPLANNED, new PayloadReader<ThermostatDevice>() {
			@Override
			public boolean accept(ThermostatDevice target, int group, byte[] payload) {
				if (payload == null || payload.length != 1) {
					return false;
				}
				target.setVacationEnabled(payload[0] == 1);
				LivingZoneSync.schedule();
				return true;
			}
		}),

		new MappingEntry(DOMINION_SYSTEM, SYSTEM_INFO_WINDOW_OPEN_DETECTION, new PayloadReader<ThermostatDevice>() {
			@Override
			public boolean accept(ThermostatDevice target, int group, byte[] payload) {
				if (payload == null || payload.length != 1) {
					return false;
				}
				target.setOptimumStart(payload[0] == 1);
				return true;
			}
		}),

		new MappingEntry(DOMINION_SYSTEM, SYSTEM_WINDOW_OPEN, new PayloadReader<ThermostatDevice>() {
			@Override
			public boolean accept(ThermostatDevice target, int group, byte[] payload) {
				if (payload == null || payload.length != 1) {
					return false;
				}
				target.setWindowOpen(payload[0] == 1);
				return true;
			}
		}),

		new MappingEntry(DOMINION_SYSTEM, SYSTEM_INFO_FORECAST_ENABLED, new PayloadReader<ThermostatDevice>() {
			@Override
			public boolean accept(ThermostatDevice target, int group, byte[] payload) {
				if (payload == null || payload.length != 1) {
					return false;
				}
				target.setPendingWrite(payload[0] == 1);
				return true;
			}
		}),

		new MappingEntry(DOMINION_SYSTEM, SYSTEM_UI_SAFETY_LOCK, new PayloadReader<ThermostatDevice>() {
			@Override
			public boolean accept(ThermostatDevice target, int group, byte[] payload) {
				if (payload == null || payload.length != 1) {
					return false;
				}
				target.setLocked(payload[0] == 1);
				return true;
			}
		}),

		new MappingEntry(DOMINION_SYSTEM, SYSTEM_TIME, new PayloadReader<ThermostatDevice>() {
			@Override
			public boolean accept(ThermostatDevice target, int group, byte[] payload) {
				// The six bytes are decoded as a date starting at offset 0.
				if (payload == null || payload.length != 6) {
					return false;
				}
				target.setDeviceTime(decodeDate(payload, 0));
				// Returns false even after setting the time, so a time update alone never triggers
				// the HomeState refresh in apply.
				return false;
			}
		}),

		new MappingEntry(DOMINION_SYSTEM, SYSTEM_TIME_OFFSET, new PayloadReader<ThermostatDevice>() {
			@Override
			public boolean accept(ThermostatDevice target, int group, byte[] payload) {
				if (payload == null || payload.length != 2) {
					return false;
				}

				// Payload come unsigned while the timezone offset is signed so a
				// conversion is needed
				int unSigned = decodeUInt16(payload);
				// For example, an unsigned value of 65476 exceeds 32767 and becomes 65476 - 65536
				// = -60, while 120 stays 120.
				int signed = unSigned > Short.MAX_VALUE ? unSigned - 65536 : unSigned;
				target.setTimeZoneOffset(signed);
				LivingZoneSync.schedule();
				return true;
			}
		}),

		new MappingEntry(DEVICEGLOBAL, GLOBAL_REVISION, new PayloadReader<ThermostatDevice>() {
			@Override
			public boolean accept(ThermostatDevice target, int group, byte[] payload) {
				if (payload == null || payload.length != 4) {
					return false;
				}
				// Masking with 0xFF keeps bytes above 127 positive, for example (byte) 0xC8
				// becomes 200. The payload {3, 1, 7, 2} gives label "1.3" and description "2.7",
				// the higher byte of each pair coming first.
				target.setLabel((payload[1] & 0xFF) + "." + (payload[0] & 0xFF));
				target.setDescription((payload[3] & 0xFF) + "." + (payload[2] & 0xFF));
				return true;
			}
		}),

		new MappingEntry(DEVICEGLOBAL, GLOBAL_SOFTWAREBUILDREVISION, new PayloadReader<ThermostatDevice>() {

			@Override
			public boolean accept(ThermostatDevice target, int group, byte[] payload) {
				if (payload == null || payload.length != 2) {
					return false;
				}
				// The unsigned 16-bit value, 0 to 65535, is boxed as an Integer.
				target.setSensorOffset(Integer.valueOf(decodeUInt16(payload)));
				return true;
			}
		}),

		new MappingEntry(DEVICEGLOBAL, GLOBAL_SERIALNUMBER, new PayloadReader<ThermostatDevice>() {
			@Override
			public boolean accept(ThermostatDevice target, int group, byte[] payload) {
				if (payload == null || payload.length != 4) {
					return false;
				}
				// Each of the four-byte readers decodes an unsigned 32-bit value into a long, so
				// values above Integer.MAX_VALUE keep their sign.
				target.setLastSeen(decodeUInt32(payload));
				return true;
			}
		}),

		new MappingEntry(DOMINION_LOGS, LOG_ENERGY_CONSUMPTION_7DAYS, new PayloadReader<ThermostatDevice>() {
			@Override
			public boolean accept(ThermostatDevice target, int group, byte[] payload) {
				if (payload == null || payload.length != 4) {
					return false;
				}
				target.setLastSyncTime(decodeUInt32(payload));
				return true;
			}
		}),

		new MappingEntry(DOMINION_LOGS, LOG_ENERGY_CONSUMPTION_30DAYS, new PayloadReader<ThermostatDevice>() {
			@Override
			public boolean accept(ThermostatDevice target, int group, byte[] payload) {
				if (payload == null || payload.length != 4) {
					return false;
				}
				target.setLastRequestTime(decodeUInt32(payload));
				return true;
			}
		}),

		new MappingEntry(DOMINION_SYSTEM, SYSTEM_RUNTIME_INFO_RELAY_COUNT, new PayloadReader<ThermostatDevice>() {
			@Override
			public boolean accept(ThermostatDevice target, int group, byte[] payload) {
				if (payload == null || payload.length != 4) {
					return false;
				}
				target.setLastDemandTime(decodeUInt32(payload));
				return true;
			}
		}),

		new MappingEntry(DOMINION_SYSTEM, SYSTEM_RUNTIME_INFO_RELAY_ON_TIME, new PayloadReader<ThermostatDevice>() {
			@Override
			public boolean accept(ThermostatDevice target, int group, byte[] payload) {
				if (payload == null || payload.length != 4) {
					return false;
				}
				long time = decodeUInt32(payload);
				// The same decoded value goes to both setters.
				target.setLastChangeTime(time);
				target.setLastUpdateTime(time);
				return true;
			}
		}),

		new MappingEntry(DOMINION_SYSTEM, SYSTEM_RUNTIME_INFO_SYSTEM_RUNTIME, new PayloadReader<ThermostatDevice>() {
			@Override
			public boolean accept(ThermostatDevice target, int group, byte[] payload) {
				if (payload == null || payload.length != 4) {
					return false;
				}
				target.setErrorDetectedTime(decodeUInt32(payload));
				return true;
			}
		}),

		new MappingEntry(DOMINION_SYSTEM, SYSTEM_ALARM_INFO, new PayloadReader<ThermostatDevice>() {
			@Override
			public boolean accept(ThermostatDevice target, int group, byte[] payload) {
				if (payload == null || payload.length != 1) {
					return false;
				}
				// Bit n of the byte produces an ErrorEntry for the ErrorType whose ordinal is n,
				// tagged with the group code. For example, 0x05 sets the errors with ordinals 0
				// and 2. An ErrorType with ordinal 8 or above shifts the byte to zero and is never
				// reported, and a zero byte replaces the errors with an empty array.
				if(payload[0] != 0){
					long bitField = payload[0] & 0xFF;
					List<ErrorEntry> errors = new ArrayList<>();
					for (ErrorType record : ErrorType.values()) {
						long value = (bitField >> record.ordinal()) & 1;
						if (value == 1) {
							errors.add(new ErrorEntry(record, group));
						}
					}
					// The array is sized to the list, so toArray fills this array in place rather
					// than allocating another.
					ErrorEntry[] errorArray = new ErrorEntry[errors.size()];
					errorArray = errors.toArray(errorArray);
					target.setErrors(errorArray);
				}else{
					target.setErrors(new ErrorEntry[0]);
				}
				return true;
			}
		}),

		new MappingEntry(DOMINION_SYSTEM, SYSTEM_LOCAL_CONFIRM_RESPONSE, new PayloadReader<ThermostatDevice>() {
			@Override
			public boolean accept(ThermostatDevice target, int group, byte[] payload) {
				// Only a single-byte payload is read; when ConfirmResult.fromByte gives null,
				// nothing is set and false is returned.
				if (payload.length == 1) {
					ConfirmResult r = ConfirmResult.fromByte(payload[0]);
					if (r != null) {
						target.setConfirmResult(r);
						return true;
					}
				}
				return false;
			}
		}),

		new MappingEntry(DOMINION_SYSTEM, SYSTEM_ZONE_NAME, new PayloadReader<ThermostatDevice>() {
			@Override
			public boolean accept(ThermostatDevice target, int group, byte[] payload) {
				String zone = decodeString(payload);
				// Only "Living" or "None", in any letter case, is stored and written through
				// updatePairing; other names are ignored, yet the sync is still scheduled and true
				// is still returned.
				if("Living".equalsIgnoreCase(zone) || "None".equalsIgnoreCase(zone)) {
					target.setRoomType(zone);
					HomeManager.getRepository().updatePairing(target);
				}
				LivingZoneSync.schedule();
				return true;
			}
		}),

		new MappingEntry(DOMINION_SYSTEM, SYSTEM_ROOM_NAME, new PayloadReader<ThermostatDevice>() {
			@Override
			public boolean accept(ThermostatDevice target, int group, byte[] payload) {
				String name = decodeString(payload);
				// A null or empty name, or one equal to the device's current description, changes
				// nothing and returns false; otherwise the name is set and the device is written
				// through updatePairing.
				if(name != null && !name.isEmpty() && !name.equals(target.getDescription())) {
					target.setName(name);
					HomeManager.getRepository().updatePairing(target);
				} else {
					return false;
				}
				return true;
			}
		})

	};

	/**
	 * Only the id is copied, so later changes to this device object are not read through the
	 * mapper.
	 */
	public RoomDataMapper(ThermostatDevice room) {
		roomId = room.getId();
	}

	@Override
	public void apply(final DeviceDataModel model) {
		
		// The early returns here and below skip model.clear, so the model keeps its entries when
		// no house is selected or the device is missing.
		final House2 house = HouseManager.getInstance().getSelectedHouse();
		if(house == null){
			Log.d(TAG, "Ignoring mapping call since no house is selected");
			return;
		}
		
		final Room room = house.getThermostat(roomId);
		// The instanceof check guards the cast to ThermostatDevice that each reader call below
		// relies on.
		if (room == null || !(room instanceof ThermostatDevice)) {
			Log.d(TAG, "Ignoring mapping call since room wasn't found, roomId=" + roomId);
			return;
		}

		// A one-element array is used because the anonymous visitor can only capture effectively
		// final locals, but it must still set the flag.
		final boolean[] stateChanged = new boolean[1];

		model.forEachKnown(new DeviceDataVisitor() {
			@Override
			public void visit(int group, int type, byte[] payload) {
				for (MappingEntry me : MAPPINGS) {
					// The first entry whose group and type both match wins and the loop stops;
					// pairs with no entry are skipped without any effect.
					if (group == me.system.code && type == me.parameter.code) {
						// With |=, one true result keeps the flag set while later entries are
						// still applied.
						stateChanged[0] |= me.parser.accept((ThermostatDevice) room, group, payload);
						break;
					}
				}
			}
		});

		// HomeState is refreshed once per call, and only when at least one reader returned true.
		if (stateChanged[0]) {
			HomeState home = HomeState.getInstance();
			home.updateMode();
			home.refresh();
		}

		// Clearing happens after the visit and the refresh, once every known entry has been
		// applied.
		model.clear();

	}

	/**
	 * Always returns seven lists, one per day, in order. Byte 0 is skipped and day i reads bytes
	 * 4i+1 to 4i+4: start and end of a first period, then of a second. A day is decoded only when
	 * index + 3 < payload.length, so all seven days need at least 29 bytes (day 6 starts at 25 and
	 * ends at 28), and shorter payloads leave the missing days empty.
	 */
	public static List<List<ModeSchedule>> decodeTemperatureValue(byte[] payload) {
		List<List<ModeSchedule>> l = new ArrayList<List<ModeSchedule>>(7);
		for (int i = 0; i < 7; i++) {
			// Four bytes per day after the leading byte: start and end of two periods
			int index = i * 4 + 1;
			List<ModeSchedule> xx = new ArrayList<ModeSchedule>();
			if ((index + 3) < payload.length) {
				int startTime = toMinutes(payload[index]);
				int endTime = toMinutes(payload[index + 1]);

				int secondStartTime = toMinutes(payload[index + 2]);
				int secondEndTime = toMinutes(payload[index + 3]);

				// An end of 0 means the day has no period. The first period is kept only when its
				// start is before its end. The second is considered only after the first is kept,
				// and only when its start is non-zero and before its end, so a second period
				// starting at minute 0 is dropped.
				if (endTime != 0) {
					if (startTime < endTime) {
						ModeSchedule s1 = new ModeSchedule(RawMode.AtHome, startTime, endTime);
						xx.add(s1);

						// Second period of the day
						if (secondStartTime != 0) {
							if (secondStartTime < secondEndTime) {
								ModeSchedule s2 = new ModeSchedule(RawMode.AtHome, secondStartTime, secondEndTime);
								xx.add(s2);
							}
						}
					}
				}
			}
			// Inserting at index i while i counts up is the same as appending, so day order is
			// kept.
			l.add(i, xx);
		}
		return l;
	}

	/**
	 * Bit 7 marks a valid time, bits 0 to 4 give the hour and bits 5 and 6 the quarter hour. For
	 * example, 0xA7 has bit 7 set, quarters 1 and hour 7, giving 7 * 60 + 15 = 435 minutes. A byte
	 * without bit 7 yields 0, the same value as midnight.
	 */
	private static int toMinutes(byte b) {
		// Because the byte is signed, b >> 7 is -1 for bytes at or above 0x80, and masking with 1
		// turns that into 1.
		boolean x = (b >> 7 & 1) == 1;
		if (x) {
			int hours = b & 0x1F;
			int quarters = (b >> 5) & 0x03;
			return hours * 60 + quarters * 15;
		}
		return 0;
	}

}
