package com.obronex.cumulus.status;

/**
 * A room whose device answers a local confirm request, pressed on the device itself.
 */
public interface ConfirmableRoom {
    /**
     * Byte values as the device sends them; fromByte returns null for any other value.
     */
    enum ConfirmResult {
        IN_PROGRESS,
        CONFIRMED,
        TIMED_OUT;

        /**
         * The ordinal is the byte value: 0 in progress, 1 confirmed, 2 timed out. Negative bytes
         * and values of 3 or more give null. Reordering the constants changes this mapping.
         */
        public static ConfirmResult fromByte(byte value) {
            if (value >= 0 && value < values().length) {
                return values()[value];
            }
            return null;
        }
    }

    ConfirmResult getConfirmResult();

    long getLastChangeTime();
}
