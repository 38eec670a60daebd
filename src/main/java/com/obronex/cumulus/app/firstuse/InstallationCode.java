/*
 * Converts installer setup choices (timer, room, flooring, floor sensor, control mode and heater
 * output) between enums, string-resource labels, int arrays, byte records and hex installation
 * codes. encode packs the choices into a 32-bit word and returns 8 hex digits. decode accepts 8 or
 * 16 digits and pads an 8-digit code into the high half of a long. It then checks the nibble
 * checksum and the preamble, and reads each field with extractBits, where bit 0 is the most
 * significant bit. Enum ordinals serve directly as label-table indices, code fields and int-array
 * entries, so each enum's declaration order is part of every one of these formats.
 */
package com.obronex.cumulus.app.firstuse;

import android.content.Context;

import com.obronex.cumulus.model.device.FormatUtils;
import com.obronex.dna.icon.R;

import java.nio.ByteBuffer;

public class InstallationCode {

    /**
     * Indexed by FlooringType ordinal, so entries must follow the enum's declaration order; the
     * same holds for each label table below.
     */
    private static final int[] flooringTypeLabels = new int[] {
            R.string.setup_installation_flooring_type_tiles,
            R.string.setup_installation_flooring_type_hardwood,
            R.string.setup_installation_flooring_type_laminate,
            R.string.setup_installation_flooring_type_carpet
    };

    private static final int[] roomTypeLabels = new int[] {
            R.string.setup_installation_room_type_bathroom,
            R.string.setup_installation_room_type_kitchen,
            R.string.setup_installation_room_type_living_room,
            R.string.setup_installation_room_type_bedroom
    };

    private static final int[] sensorTypeLabels = new int[] {
            R.string.setup_installation_floor_sensor_aube_10k,
            R.string.setup_installation_floor_sensor_devi_15k,
            R.string.setup_installation_floor_sensor_eberle_33k,
            R.string.setup_installation_floor_sensor_ensto_47k,
            R.string.setup_installation_floor_sensor_fenix_10k,
            R.string.setup_installation_floor_sensor_oj_12k,
            R.string.setup_installation_floor_sensor_raychem_10k,
            R.string.setup_installation_floor_sensor_teplolux_6k8,
            R.string.setup_installation_floor_sensor_warmup_12k
    };

    private static final int[] controlModeLabels = new int[] {
            R.string.setup_installation_control_mode_room,
            R.string.setup_installation_control_mode_floor,
            R.string.setup_installation_control_mode_floor_room
    };

    private static final int[] timerLabels = new int[] {
            R.string.setup_installation_timer_off,
            R.string.setup_installation_timer_on
    };

    public static int getFlooringTypeLabel(FlooringType flooringType) {
        return flooringTypeLabels[flooringType.ordinal()];
    }

    public static int getRoomTypeLabel(RoomType roomType) {
        return roomTypeLabels[roomType.ordinal()];
    }

    public static int getSensorTypeLabel(SensorType sensorType) {
        return sensorTypeLabels[sensorType.ordinal()];
    }

    public static int getControlModeLabel(ControlMode controlMode) {
        return controlModeLabels[controlMode.ordinal()];
    }

    /**
     * Inverse of getControlModeLabel. Any resource id not listed throws IllegalArgumentException;
     * there is no default mode.
     */
    public static ControlMode controlModeFromLabel(int label) {
        switch (label) {
            case R.string.setup_installation_control_mode_room:
                return ControlMode.ROOM;
            case R.string.setup_installation_control_mode_floor:
                return ControlMode.FLOOR;
            case R.string.setup_installation_control_mode_floor_room:
                return ControlMode.ROOM_AND_FLOOR;
            default:
                throw new IllegalArgumentException ("No such control mode: " + label);
        }
    }

    public static int getTimerLabel(SetupTimer setupTimer) {
        return timerLabels[setupTimer.ordinal()];
    }

    public static SetupTimer timerFromLabel(int label) {
        switch (label) {
            case R.string.setup_installation_timer_off:
                return SetupTimer.OFF;
            case R.string.setup_installation_timer_on:
                return SetupTimer.ON;
            default:
                throw new IllegalArgumentException ("No such timer: " + label);
        }
    }

    public static SensorType sensorTypeFromLabel(int label) {
        switch (label) {
            case R.string.setup_installation_floor_sensor_aube_10k:
                return SensorType.AUBE_10K;
            case R.string.setup_installation_floor_sensor_devi_15k:
                return SensorType.DEVI_15K;
            case R.string.setup_installation_floor_sensor_eberle_33k:
                return SensorType.EBERLE_33K;
            case R.string.setup_installation_floor_sensor_ensto_47k:
                return SensorType.ENSTO_47K;
            case R.string.setup_installation_floor_sensor_fenix_10k:
                return SensorType.FENIX_10K;
            case R.string.setup_installation_floor_sensor_oj_12k:
                return SensorType.OJ_12K;
            case R.string.setup_installation_floor_sensor_raychem_10k:
                return SensorType.RAYCHEM_10K;
            case R.string.setup_installation_floor_sensor_teplolux_6k8:
                return SensorType.TEPLOLUX_6K8;
            case R.string.setup_installation_floor_sensor_warmup_12k:
                return SensorType.WARMUP_12K;
            default:
                throw new IllegalArgumentException ("No such sensor type: " + label);
        }
    }

    public static FlooringType flooringTypeFromLabel(int label) {
        switch (label) {
            case R.string.setup_installation_flooring_type_tiles:
                return FlooringType.TILES;
            case R.string.setup_installation_flooring_type_hardwood:
                return FlooringType.HARDWOOD;
            case R.string.setup_installation_flooring_type_laminate:
                return FlooringType.LAMINATE;
            case R.string.setup_installation_flooring_type_carpet:
                return FlooringType.CARPET;
            default:
                throw new IllegalArgumentException ("No such floor type: " + label);
        }
    }

    public static RoomType roomTypeFromLabel(int label) {
        switch (label) {
            case R.string.setup_installation_room_type_bathroom:
                return RoomType.BATHROOM;
            case R.string.setup_installation_room_type_kitchen:
                return RoomType.KITCHEN;
            case R.string.setup_installation_room_type_living_room:
                return RoomType.LIVINGROOM;
            case R.string.setup_installation_room_type_bedroom:
                return RoomType.BEDROOM;
            default:
                throw new IllegalArgumentException ("No such room type: " + label);
        }
    }

    /**
     * Handles the two sentinel wattages that encode and decode also use: 0 means unknown output
     * and 6375 means external. Any other value, such as 1500, becomes "1500 W". Unboxing makes a
     * null outputWatts throw NullPointerException.
     */
    public static String formatOutputWatts(Context context, Integer outputWatts) {
        if (outputWatts == 0) {
            return context.getString(R.string.setup_installation_output_unknown);
        }

        if (outputWatts == 6375) {
            return context.getString(R.string.setup_installation_output_external);
        }

        return outputWatts + " W";
    }

    /**
     * Produces only the 8-digit short form: the extended floor and temperature fields of values
     * are never written, so bit 27 stays clear, as decode requires for 8-digit codes. Returns null
     * for outputs from 1 to 99 W and for negative outputs.
     */
    public static String encode(SelectedSetupValues values,
                                boolean larger) {

        if (values.outputWatts < 100 && values.outputWatts != 0) {
            return null;
        }

        // Fields are ORed into a zeroed word and insertBits never clears bits, so each position
        // must be written exactly once.
        long code = 0;

        // Positions count from the top bit of the low 32 bits. The preamble 1 in bits 0–3 becomes
        // 0x10000000, so every encoded code starts with the hex digit 1.
        code = insertBits(code, 1, 0, 4); // Preamble.

        code = insertBits(code, 0, 4, 2); // InstallationCodeType: 0

        code = insertBits(code, values.timer.ordinal(), 6, 1);

        // Bit 7 is the same bit that decode reads as extendedDisplay and isBreakoutCode reads as
        // selectionType.
        code = insertBits(code, larger ? 1 : 0, 7, 1);

        code = insertBits(code, values.roomType.ordinal(), 8, 2);

        code = insertBits(code, values.flooringType.ordinal(), 10, 2);

        // Four bits can hold ordinals 0–15; SensorType uses 0–8.
        code = insertBits(code, values.sensorType.ordinal(), 12, 4);

        // Output is stored in 25 W steps above 100 W. For example, 1500 W gives (1500 - 100) / 25
        // = 56 (0x38). Integer division truncates, so 1510 W also encodes as 56 and decodes as
        // 1500 W.
        int codedOutputW = (values.outputWatts - 100) / 25; // Output

        // The sentinels override the step value: 0 W becomes 0xFF and 6375 W becomes 0xFE, which
        // are the raw values decode maps back.
        if (values.outputWatts == 0) {
            codedOutputW = 0xFF;
        } else if (values.outputWatts == 6375) {
            codedOutputW = 0xFE;
        }
        // insertBits keeps only the low 8 bits, so a step value above 255 wraps around.
        code = insertBits(code, codedOutputW, 16, 8);

        // Bits 26 and 27 are left zero; a set bit 27 would make decode reject the 8-digit code.
        code = insertBits(code, values.controlMode.ordinal(), 24, 2);
        // The last nibble makes the sum of all eight nibbles a multiple of 16. If the other
        // nibbles sum to 43, checksum gives 11 and 16 - 11 = 5 is written, for a total of 48. A
        // checksum of 0 gives 16, which insertBits masks to 0.
        code = insertBits(code, 16 - checksum(code), 28, 4);

        // The code sits in the low 32 bits, so only the last 8 hex digits are kept.
        String s = FormatUtils.toHex(longToBytes(code));
        s = new String(s.toCharArray(), 8, 8);

        return s;
    }

    /**
     * ByteBuffer writes big-endian by default, so the low 32 bits of x become the last four bytes
     * and therefore the last 8 hex digits.
     */
    public static byte[] longToBytes(long x) {
        ByteBuffer buffer = ByteBuffer.allocate(8);
        buffer.putLong(x);
        return buffer.array();
    }

    /**
     * A code counts as breakout when it decodes fully and bit 7 is set. parseHexCode runs a second
     * time here to read that bit.
     */
    public static boolean isBreakoutCode(String code) {
        return decodeOrNull(code) != null && selectionType(parseHexCode(code)) == 1;
    }

    /**
     * Any failure in decode yields null. This includes NumberFormatException from non-hex text,
     * ArrayIndexOutOfBoundsException from an out-of-range enum field, and NullPointerException
     * from a null code.
     */
    public static SelectedSetupValues decodeOrNull(String code) {
        SelectedSetupValues result = null;
        try {
            result = InstallationCode.decode(code);
        } catch (Exception ignored) {
        }
        return result;
    }

    public static SelectedSetupValues decode(String code) {
        // Length selects the form: 8 digits is the short form and 16 is the extended form. Any
        // other length is rejected in parseHexCode.
        boolean smaller = code.length() == 8;
        long codeLong = parseHexCode(code);

        int installationCodeType = installationCodeType(codeLong);

        // Only type 0 is understood, and encode always writes 0.
        if (installationCodeType != 0) {
            throw new IllegalArgumentException("installationCodeType=" + installationCodeType + " unsupported");
        }

        // Fields index values() directly, so a field beyond its enum throws
        // ArrayIndexOutOfBoundsException rather than IllegalArgumentException. Examples are
        // control mode 3 and sensor values 9–15.
        SetupTimer timer = SetupTimer.values ()[timerSetting(codeLong)];
        boolean extendedDisplay = extendedDisplay(codeLong);
        RoomType roomType = RoomType.values()[roomType(codeLong)];
        FlooringType flooringType = FlooringType.values()[flooringType(codeLong)];
        SensorType sensorType = SensorType.values()[floorSensorType(codeLong)];

        int outputRaw = outputW(codeLong);
        int outputWatts;

        // Raw values 255 and 254 are the sentinels that encode writes for 0 W and 6375 W.
        if (outputRaw == 255) {
            outputWatts = 0;
        } else if (outputRaw == 254) {
            outputWatts = 6375;
        } else {
            // Raw 56 gives 100 + 25 * 56 = 1500 W. Raw 144 gives 3700 W, so raw values 144 to 253
            // are all rejected.
            outputWatts = 100 + 25 * outputRaw;

            if (outputWatts >= 3700) {
                throw new IllegalArgumentException("output=" + outputWatts + " unsupported");
            }
        }

        ControlMode controlMode = ControlMode.values()[controlMode(codeLong)];
        int experimentalTwo = experimental2(codeLong);

        // 8-digit codes must have this bit cleared, 16-digit codes set.
        if (experimentalTwo != (smaller ? 0 : 1)) {
            throw new IllegalArgumentException("tempSection=" + experimentalTwo + " unsupported");
        }

        // Short codes end here, so extended is false and the five temperature fields are zero.
        if (smaller) {
            return new SelectedSetupValues(timer, flooringType, roomType, sensorType, controlMode, outputWatts);
        }

        // Six bits plus the base of 10 give 10 to 73, and anything above 70 is rejected.
        int minFloorRaw = 10 + minFloor(codeLong), minFloor = minFloorRaw; // TODO: This can be higher than maxFloor.

        if (minFloor > 70) {
            throw new IllegalArgumentException("minFloor=" + minFloor + " unsupported");
        }

        // Thirty plus six bits gives 30 to 93. The limit is 2 * 45 = 90 when bit 7 is set and 2 *
        // 35 = 70 otherwise.
        int maxFloorRaw = 30 + maxFloor(codeLong), maxFloor = maxFloorRaw;

        if (maxFloor > 2 * (extendedDisplay ? 45 : 35)) {
            throw new IllegalArgumentException("maxFloor=" + maxFloor + " unsupported");
        }

        // Eight plus four bits gives 8 to 23, so 19 to 23 are rejected. Bit 44, between this field
        // and comfort, is not read.
        int frostProtectionRaw = 8 + frostProtection(codeLong), frostProtection = frostProtectionRaw;

        if (frostProtection > 18) {
            throw new IllegalArgumentException("frostProtection=" + frostProtection + " unsupported");
        }

        // Ten plus seven bits gives 10 to 137. The limit is 90 only when bit 7 is set and the
        // control mode is FLOOR; otherwise it is 70. Bit 52 is not read.
        int comfortRaw = 10 + comfort(codeLong), comfort = comfortRaw;

        if (comfort > 2 * ((extendedDisplay && controlMode == ControlMode.FLOOR) ? 45 : 35)) {
            throw new IllegalArgumentException("comfort=" + comfort + " unsupported");
        }

        // Uses the same range and limit rule as comfort. Bits 60–63 count only toward the
        // checksum.
        int ecoRaw = 10 + eco(codeLong), eco = ecoRaw;

        if (eco > 2 * ((extendedDisplay && controlMode == ControlMode.FLOOR) ? 45 : 35)) {
            throw new IllegalArgumentException("eco=" + eco + " unsupported");
        }

        return new SelectedSetupValues(timer, flooringType, roomType, sensorType, controlMode, outputWatts, minFloor, maxFloor, frostProtection, comfort, eco);
    }

    /**
     * Pads an 8-digit code on the right, so its digits fill the high 32 bits and line up with the
     * positions encode wrote. The zero padding adds nothing to the nibble sum, so the checksum
     * still holds. Checks run in order: length, hex parse (NumberFormatException on non-hex
     * digits), checksum, then preamble.
     */
    private static long parseHexCode(String code) {
        if (code.length() == 8) {
            code = code + "00000000";
        }

        if (code.length() != 16) {
            throw new IllegalArgumentException("Wrong length for hex code: " + code.length());
        }

        long codeLong = Long.parseLong(code, 16);

        if (!isChecksumValid(codeLong)) {
            throw new IllegalArgumentException("checksum is invalid.");
        }

        int preamble = preamble(codeLong);

        if (preamble != 1) {
            throw new IllegalArgumentException("preamble=" + preamble + " unsupported");
        }
        return codeLong;
    }

    /**
     * Reads five consecutive bytes starting at offset: the sensor, control mode, flooring and room
     * ordinals, then output in plain 25 W units. For example, byte 60 gives 1500 W, with no 100 W
     * base as in the hex code. The timer is always ON and the result is the short form. An ordinal
     * byte outside its enum, negative ones included, throws ArrayIndexOutOfBoundsException.
     */
    public static SelectedSetupValues fromBytes(byte[] bytes, int offset) {
        final byte floorSensorTypeByte = bytes[offset + 0];
        SensorType sensorType = SensorType.values()[floorSensorTypeByte];
        final byte controlModeByte = bytes[offset + 1];
        ControlMode controlMode = ControlMode.values()[controlModeByte];
        final byte flooringTypeByte = bytes[offset + 2];
        FlooringType flooringType = FlooringType.values()[flooringTypeByte];
        final byte roomTypeByte = bytes[offset + 3];
        RoomType roomType = RoomType.values()[roomTypeByte];
        final int outputRaw = 25 * (bytes[offset + 4] & 0xFF);

        return new InstallationCode.SelectedSetupValues(SetupTimer.ON, flooringType, roomType, sensorType, controlMode, outputRaw);
    }

    /**
     * Each pair of characters becomes one byte, high digit first, so "3C" gives 0x3C. An odd
     * length throws StringIndexOutOfBoundsException on the final unpaired character.
     */
    public static byte[] hexToBytes(String s) {
        int len = s.length();
        byte[] data = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {
            data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4)
                    + Character.digit(s.charAt(i+1), 16));
        }
        return data;
    }

    /**
     * The readers below name fields by position from the most significant bit of the 64-bit value;
     * the short form occupies bits 0–31.
     */
    private static int installationCodeType(long code) {
        return extractBits(code, 4, 2);
    }

    private static int timerSetting(long code) {
        return extractBits(code, 6, 1);
    }

    private static boolean extendedDisplay(long code) {
        return extractBits(code, 7, 1) == 1;
    }

    private static int roomType(long code) {
        return extractBits(code, 8, 2);
    }

    private static int flooringType(long code) {
        return extractBits(code, 10, 2);
    }

    private static int floorSensorType(long code) {
        return extractBits(code, 12, 4);
    }

    private static int outputW(long code) {
        return extractBits(code, 16, 8);
    }

    private static int controlMode(long code) {
        return extractBits(code, 24, 2);
    }

    private static int experimental2(long code) {
        return extractBits(code, 27, 1);
    }

    private static int minFloor(long code) {
        return extractBits(code, 28, 6);
    }

    private static int maxFloor(long code) {
        return extractBits(code, 34, 6);
    }

    private static int frostProtection(long code) {
        return extractBits(code, 40, 4);
    }

    private static int comfort(long code) {
        return extractBits(code, 45, 7);
    }

    private static int eco(long code) {
        return extractBits(code, 53, 7);
    }

    /**
     * Sums all sixteen nibbles and accepts the code when the sum is a multiple of 16. The unsigned
     * shift lets the loop end even when the sign bit is set.
     */
    private static boolean isChecksumValid(long code) {
        int expected = 0;

        long remainder = code;

        while (remainder != 0) {
            expected += remainder & 0x0F;
            remainder = remainder >>> 4;
        }
        return (expected & 0x0F) == 0;
    }

    private static int preamble(long code) {
        return extractBits(code, 0, 4);
    }

    /**
     * Reads bit 7, the same bit that extendedDisplay reads.
     */
    private static int selectionType(long code) {
        return extractBits(code, 7, 1);
    }

    /**
     * Shifts the field down to the low bits, then masks it. Sign bits brought in by the arithmetic
     * shift are removed by the mask. Because the mask derives from 0xFF, bitCount must be 1 to 8.
     * For example, outputW uses start 16 and count 8, so offset is 64 - 24 = 40.
     */
    public static int extractBits(long value, int startBit, int bitCount) {
        long maxLength = 64;
        int offset = (int) (maxLength - (startBit + bitCount));
        value = (value >> offset);
        int bitMask = 0xFF >> (8 - bitCount);
        return (int) (value & bitMask);
    }

    /**
     * Positions count from bit 31 of the low word, so startPosition + bitCount must not exceed 32.
     * For example, control mode 2 at start 24 with count 2 shifts left by 6 to give 0x80.
     */
    private static long insertBits(long value, int newValue, int startPosition, int bitCount) {
        long mask = 0xFF >> (8 - bitCount);
        newValue = newValue & ((int) mask);
        newValue = newValue << (32 - (startPosition + bitCount));
        value = value | newValue;

        return value;
    }

    /**
     * Returns the low nibble of the sum of all nibbles. encode calls it while the checksum nibble
     * is still zero, so that nibble adds nothing to the sum.
     */
    private static int checksum(long code) {
        int expected = 0;

        long remainder = code;

        while (remainder != 0) {
            expected += remainder & 0x0F;
            remainder = remainder >>> 4;
        }
        expected = expected & 0x0F;

        return expected;
    }

    /**
     * Holds one set of choices. extended records which constructor ran: true means the five
     * temperature fields were supplied, false means they are zero.
     */
    public static class SelectedSetupValues {

        public final SetupTimer timer;
        public final FlooringType flooringType;
        public final RoomType roomType;
        public final SensorType sensorType;
        public final ControlMode controlMode;
        public final int outputWatts;

        public final int minFloor;
        public final int maxFloor;
        public final int frostProtection;
        public final int comfort;
        public final int eco;
        public final boolean extended;

        public SelectedSetupValues(SetupTimer timer,
                                   FlooringType flooringType,
                                   RoomType roomType,
                                   SensorType sensorType,
                                   ControlMode controlMode,
                                   int outputWatts) {
            this.timer = timer;
            this.flooringType = flooringType;
            this.roomType = roomType;
            this.sensorType = sensorType;
            this.controlMode = controlMode;
            this.outputWatts = outputWatts;

            this.minFloor = 0;
            this.maxFloor = 0;
            this.frostProtection = 0;
            this.comfort = 0;
            this.eco = 0;

            this.extended = false;
        }


        public SelectedSetupValues(SetupTimer timer,
                                   FlooringType flooringType,
                                   RoomType roomType,
                                   SensorType sensorType,
                                   ControlMode controlMode,
                                   int outputWatts,
                                   int minFloor,
                                   int maxFloor,
                                   int frostProtection,
                                   int comfort,
                                   int eco) {

            this.timer = timer;
            this.flooringType = flooringType;
            this.roomType = roomType;
            this.sensorType = sensorType;
            this.controlMode = controlMode;
            this.outputWatts = outputWatts;

            this.minFloor = minFloor;
            this.maxFloor = maxFloor;
            this.frostProtection = frostProtection;
            this.comfort = comfort;
            this.eco = eco;

            this.extended = true;
        }

        /**
         * The entry order defines the format fromIntArray reads: sensor, control mode, flooring
         * and room ordinals, then watts and the timer ordinal. The extended form then adds min
         * floor, max floor, frost protection, comfort and eco.
         */
        public int[] toIntArray () {
            if (this.extended) {
                return new int[]{
                        this.sensorType.ordinal(),
                        this.controlMode.ordinal(),
                        this.flooringType.ordinal(),
                        this.roomType.ordinal(),
                        this.outputWatts,
                        this.timer.ordinal(),

                        this.minFloor,
                        this.maxFloor,
                        this.frostProtection,
                        this.comfort,
                        this.eco};
            } else {
                return new int[]{
                        this.sensorType.ordinal(),
                        this.controlMode.ordinal(),
                        this.flooringType.ordinal(),
                        this.roomType.ordinal(),
                        this.outputWatts,
                        this.timer.ordinal()};
            }
        }

        /**
         * Accepts exactly 6 or 11 entries in the order toIntArray writes. A null array, any other
         * length, or an ordinal outside its enum gives null.
         */
        public static SelectedSetupValues fromIntArray (int[] value) {
            try {
                if (value != null && value.length == 6) {
                    return new SelectedSetupValues(
                            SetupTimer.values()[value[5]],
                            FlooringType.values()[value[2]],
                            RoomType.values()[value[3]],
                            SensorType.values()[value[0]],
                            ControlMode.values()[value[1]],
                            value[4]);
                } else if (value != null && value.length == 11) {
                    return new SelectedSetupValues(
                            SetupTimer.values()[value[5]],
                            FlooringType.values()[value[2]],
                            RoomType.values()[value[3]],
                            SensorType.values()[value[0]],
                            ControlMode.values()[value[1]],
                            value[4],
                            value[6],
                            value[7],
                            value[8],
                            value[9],
                            value [10]);
                }
            } catch (ArrayIndexOutOfBoundsException ignored) {
            }
            return null;
        }

        /**
         * Includes only the six basic choices; the temperature fields and the extended flag are
         * omitted.
         */
        @Override
        public String toString() {
            return "SelectedSetupValues{" +
                    "sensorType=" + sensorType +
                    ", controlMode=" + controlMode +
                    ", outputWatts=" + outputWatts +
                    ", flooringType=" + flooringType +
                    ", roomType=" + roomType +
                    ", timer=" + timer +
                    '}';
        }
    }

    /**
     * The ordinals of this and the following enums are stored in codes, int arrays and byte
     * records and index the label tables, so reordering constants changes the meaning of stored
     * values.
     */
    public enum SetupTimer { OFF, ON }


    public enum ControlMode { ROOM, FLOOR, ROOM_AND_FLOOR }

    public enum SensorType { AUBE_10K, DEVI_15K, EBERLE_33K, ENSTO_47K, FENIX_10K, OJ_12K, RAYCHEM_10K, TEPLOLUX_6K8, WARMUP_12K }

    public enum RoomType { BATHROOM, KITCHEN, LIVINGROOM, BEDROOM }

    public enum FlooringType { TILES, HARDWOOD, LAMINATE, CARPET }
}
