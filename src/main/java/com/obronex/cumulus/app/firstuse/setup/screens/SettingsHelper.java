/*
 * Builds the pairing message sent to a thermostat when setup finishes. It adds the six-byte
 * encoded settings, the current time and a daylight-saving offset table, and with breakout also
 * the scheduler setpoints, a default week schedule and, when the timer is on, the weekly schedule
 * mode. The offset table is computed once from the device's default time zone and cached in a
 * static field. prefetchOffsetTable can build it early on a background thread.
 */
package com.obronex.cumulus.app.firstuse.setup.screens;

import android.util.Log;

import com.obronex.cumulus.app.firstuse.InstallationCode.SelectedSetupValues;
import com.obronex.cumulus.app.firstuse.InstallationCode.SetupTimer;
import com.obronex.cumulus.connect.MessageBuilder;
import com.obronex.cumulus.mapping.DominionProtocol;
import com.obronex.cumulus.mapping.DominionRequest;
import com.obronex.cumulus.model.device.FormatUtils;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class SettingsHelper {

	/**
	 * Stays null until createOffsetTable first finishes, and is then reused for the life of the
	 * process.
	 */
	private static byte[] offsetTable = null;

	public static MessageBuilder buildPayload(SelectedSetupValues settings, boolean breakout) {
		// Sends the settings as system wizard info in the system group.
		return buildPayload(settings, breakout, DominionProtocol.PairingMessageType.SYSTEM_WIZARD_INFO, DominionProtocol.DeviceGroup.DOMINION_SYSTEM);
	}

	public static MessageBuilder buildPayload(SelectedSetupValues settings,
	                                          final boolean breakout,
	                                          DominionProtocol.PairingMessageType settingsType,
	                                          DominionProtocol.DeviceGroup group) {
		MessageBuilder messageBuilder = new MessageBuilder();
		byte[] payload = encodeSettings(settings);
		messageBuilder.addPayload(group.id, settingsType.id, payload);
		messageBuilder.addDateTime(DominionProtocol.DeviceGroup.DOMINION_SYSTEM.id, DominionProtocol.PairingMessageType.SYSTEM_TIME.id, new Date());
		// getOffsetTable blocks here to build the table if no earlier call or prefetch has cached
		// it.
		messageBuilder.addPayload(DominionProtocol.DeviceGroup.DOMINION_SYSTEM.id, DominionProtocol.PairingMessageType.SYSTEM_TIME_OFFSET_TABLE.id, getOffsetTable());
		// Setpoints and the schedule are sent only for breakout. Without it the message carries
		// just settings, time and the offset table.
		if (breakout) {
			fillSetpoints(messageBuilder, settings);

			messageBuilder.addPayload(DominionProtocol.DeviceGroup.DOMINION_SCHEDULER.id, DominionProtocol.PairingMessageType.SCHEDULER_WEEK.id, buildWeekSchedule());
			if (settings.timer == SetupTimer.ON) {
				messageBuilder.addByte(DominionProtocol.DeviceGroup.DOMINION_SCHEDULER.id, DominionProtocol.PairingMessageType.SCHEDULER_CONTROL_MODE.id, DominionRequest.ScheduleState.WEEKLY_SCHEDULE_ON.ordinal());
			}
		}

		return messageBuilder;
	}

	public static byte[] buildWeekSchedule() {
		// Seven days of four one-byte entries, 28 bytes in all. The first five days get four
		// switch points each.
		byte[] weekSchedule = new byte[28];
		for (int i = 0; i < 5; i++) {
			int dayOffset = i * 4;
			weekSchedule[dayOffset + 0] = encodeEntry(6, 0);
			weekSchedule[dayOffset + 1] = encodeEntry(8, 0);
			weekSchedule[dayOffset + 2] = encodeEntry(16, 0);
			weekSchedule[dayOffset + 3] = encodeEntry(22, 30);
		}

		// The last two days fill only two entries each. Their other two bytes stay 0, so the
		// active bit is clear.
		for (int i = 5; i < 7; i++) {
			int dayOffset = i * 4;
			weekSchedule[dayOffset + 0] = encodeEntry(7, 0);
			weekSchedule[dayOffset + 1] = encodeEntry(22, 45);
		}

		return weekSchedule;
	}

	/**
	 * Packs the hour into bits 0 to 4, the quarter hour into bits 5 and 6, and sets the active
	 * flag in bit 7. For example 22:30 gives 22 | (2 << 5) | 0x80 = 0xD6.
	 */
	private static byte encodeEntry(int hour, int minute) {
		byte entryControlByte = 0;
		entryControlByte |= hour;
		entryControlByte |= (minute / 15) << 5;
		entryControlByte |= 0x80; //SCHEDULER_DATA_ACTIVE_BIT

		return entryControlByte;
	}


	/**
	 * Synchronized together with the null check, so concurrent first callers build the table only
	 * once and later callers get the cached array.
	 */
	private static synchronized byte[] createOffsetTable() {
		if (offsetTable == null) {
			Log.d("SettingsHelper", "Creating offset table for use with thermostat");
			final int MAX_ENTRIES = 32;

			int year, month, day, hour, quarter;
			Calendar time = Calendar.getInstance();
			// Starts the scan at the top of the current hour so each 15-minute step lands on a
			// quarter boundary.
			time.set(Calendar.MINUTE, 0);
			time.set(Calendar.SECOND, 1);
			Calendar timeUTC = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
			int localoffset = time.get(Calendar.ZONE_OFFSET);
			// Scanning stops after 32 entries or once the local year reaches 15 years past the
			// start year.
			int endYear = time.get(Calendar.YEAR) + 15;
			int currentOffset = time.get(Calendar.DST_OFFSET);
			int lastOffset = currentOffset;
			ArrayList<byte[]> table = new ArrayList<>();
			// Offsets are stored in quarter hours. A zone offset of 1 h plus a DST offset of 1 h
			// gives 7200000 / 1000 / 60 / 15 = 8.
			table.add(new byte[]{10, 1, 1, 0, (byte) ((localoffset + currentOffset) / 1000 / 60 / 15)}); // Initial entry with a fixed early timestamp and the current offset

			// One entry per offset change, scanning in 15 minute steps
			while ((table.size() < MAX_ENTRIES) && (time.get(Calendar.YEAR) < endYear)) {
				currentOffset = time.get(Calendar.DST_OFFSET);
				if (lastOffset != currentOffset) {
					// Change times are recorded in UTC, so the thermostat gets an absolute instant
					// rather than a local wall time.
					timeUTC.setTimeInMillis(time.getTimeInMillis());
					year = timeUTC.get(Calendar.YEAR) - 2000;
					month = timeUTC.get(Calendar.MONTH) + 1;
					day = timeUTC.get(Calendar.DATE);
					hour = timeUTC.get(Calendar.HOUR_OF_DAY);
					quarter = (timeUTC.get(Calendar.MINUTE) / 15) & 0x03;

					byte[] tableElement = new byte[5];
					tableElement[0] = (byte) (year);
					tableElement[1] = (byte) month;
					tableElement[2] = (byte) day;
					// Byte 3 holds the hour shifted left by two, with the quarter in the low two
					// bits. 03:45 UTC becomes (3 << 2) | 3 = 15.
					tableElement[3] = (byte) (quarter | (hour << 2));
					tableElement[4] = (byte) ((localoffset + currentOffset) / 1000 / 60 / 15);
					table.add(tableElement);
					lastOffset = currentOffset;
				}
				time.add(Calendar.MINUTE, 15);
			}

			ByteArrayOutputStream table_concat = new ByteArrayOutputStream(MAX_ENTRIES * 5);
			// Entries are written newest first, so the fixed initial entry ends up as the last 5
			// bytes.
			for (int i = table.size() - 1; i >= 0; i--) {
				byte[] tbl = table.get(i);
				table_concat.write(tbl, 0, 5);
			}

			offsetTable = table_concat.toByteArray();
			Log.d("SettingsHelper", "Offset table successfully created.");
			Log.d("SettingsHelper", "OffsetTable: " + FormatUtils.toHex(offsetTable));
		}
		return offsetTable;
	}

	/**
	 * Builds the table on a new thread so that a later buildPayload finds it already cached.
	 */
	public static void prefetchOffsetTable() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				getOffsetTable();
			}
		}).start();
	}

	public static byte[] getOffsetTable() {
		// This read is not locked. A caller that sees null goes through the synchronized method,
		// which checks the field again.
		return offsetTable != null ? offsetTable : createOffsetTable();
	}

	private static void fillSetpoints(MessageBuilder messageBuilder, SelectedSetupValues settings) {
		final int SETPOINT_MINIMAL = 500;

		int comfort, economy, floorComfort, maxFloor, away;
		int overrideTemp;
		int frostProtection;

		if (settings.extended) {
			// Extended values are in half degrees and are turned into hundredths of a degree. For
			// example 42 becomes 100 * 42 / 2 = 2100, which is 21 °C.
			floorComfort = 100 * settings.minFloor / 2;
			maxFloor = 100 * settings.maxFloor / 2;

			comfort = 100 * settings.comfort / 2;
			economy = 100 * settings.eco / 2;
			frostProtection = 100 * settings.frostProtection / 2;
			overrideTemp = comfort;
		} else {
			comfort = comfortSetpoint(settings);
			economy = economySetpoint(settings);
			overrideTemp = 2000; // 20°C
			floorComfort = floorComfortSetpoint(settings);
			maxFloor = maxFloorSetpoint(settings);
			frostProtection = SETPOINT_MINIMAL;
		}
		// The away setpoint is 15 °C in both branches.
		away = 1500;

		int Group = DominionProtocol.DeviceGroup.DOMINION_SCHEDULER.id;
		messageBuilder.addShort(Group, DominionProtocol.PairingMessageType.SCHEDULER_SETPOINT_COMFORT.id, comfort);
		messageBuilder.addShort(Group, DominionProtocol.PairingMessageType.SCHEDULER_SETPOINT_ECONOMY.id, economy);
		messageBuilder.addShort(Group, DominionProtocol.PairingMessageType.SCHEDULER_SETPOINT_MANUAL.id, overrideTemp);
		messageBuilder.addShort(Group, DominionProtocol.PairingMessageType.SCHEDULER_SETPOINT_FROST_PROTECTION.id, frostProtection);
		messageBuilder.addShort(Group, DominionProtocol.PairingMessageType.SCHEDULER_SETPOINT_AWAY.id, away);
		messageBuilder.addShort(Group, DominionProtocol.PairingMessageType.SCHEDULER_SETPOINT_FLOOR_COMFORT.id, floorComfort);
		// The temporary setpoint reuses the comfort value.
		messageBuilder.addShort(Group, DominionProtocol.PairingMessageType.SCHEDULER_SETPOINT_TEMPORARY.id, comfort);
		messageBuilder.addShort(Group, DominionProtocol.PairingMessageType.SCHEDULER_SETPOINT_MAX_FLOOR.id, maxFloor);

	}

	private static int comfortSetpoint(SelectedSetupValues settings) {
		// In floor mode comfort depends on the flooring type, and in the room modes on the room
		// type. Any unmatched mode or type falls through to 2100.
		switch (settings.controlMode) {
			case FLOOR:
				switch (settings.flooringType) {
					case CARPET:
						return 2300;
					case LAMINATE:
						return 2400;
					case HARDWOOD:
						return 2500;
					case TILES:
						return 2700;
				}
				break;
			case ROOM:
			case ROOM_AND_FLOOR:
				switch (settings.roomType) {
					case BEDROOM:
						return 1900;
					case KITCHEN:
						return 2000;
					case LIVINGROOM:
						return 2100;
					case BATHROOM:
						return 2300;
				}
				break;
		}
		return 2100;
	}

	private static int economySetpoint(SelectedSetupValues settings) {
		switch (settings.controlMode) {
			case FLOOR:
				return 2000;
			case ROOM:
			case ROOM_AND_FLOOR:
				return 1700;
		}
		return 1700;

	}

	private static int floorComfortSetpoint(SelectedSetupValues settings) {
		// Floor mode always gets 23 °C. The room modes follow the flooring type, and an unmatched
		// type reaches the final 2100.
		switch (settings.controlMode) {
			case FLOOR:
				return 2300;
			case ROOM:
			case ROOM_AND_FLOOR:
				switch (settings.flooringType) {
					case CARPET:
						return 2000;
					case LAMINATE:
						return 2100;
					case HARDWOOD:
						return 2200;
					case TILES:
						return 2300;
				}
		}
		return 2100;
	}

	private static int maxFloorSetpoint(SelectedSetupValues settings) {
		// Carpet and tiles allow 35 °C, and every other flooring type gets 33 °C.
		switch (settings.flooringType) {
			case CARPET:
			case TILES:
				return 3500;
			case LAMINATE:
			case HARDWOOD:
				return 3300;
		}
		return 3300;
	}

	public static byte[] encodeSettings(SelectedSetupValues values) {
		byte[] setup = new byte[6];
		// Output is sent in 25 W steps, so 1500 W becomes 60. The cast keeps only the low 8 bits
		// of the quotient.
		byte outputWatts = (byte) (values.outputWatts / 25);
		// These bytes are enum ordinals, so reordering any of these enums changes what is sent to
		// the device.
		setup[0] = (byte) values.sensorType.ordinal();
		setup[1] = (byte) values.controlMode.ordinal();
		setup[2] = (byte) values.flooringType.ordinal();
		setup[3] = (byte) values.roomType.ordinal();
		setup[4] = outputWatts;
		setup[5] = (byte) (1);

		return setup;
	}
}
