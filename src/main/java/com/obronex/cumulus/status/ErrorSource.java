/*
 * Contract for anything that reports an array of typed error entries along with a description and
 * an integer id. Each ErrorEntry pairs an ErrorType with a numeric code.
 */
package com.obronex.cumulus.status;

public interface ErrorSource {
    public static enum ErrorType {DISCONNECTED, SHORT_CIRCUITED, OVERHEAT, UNRECOVERABLE, LOW_BATTERY, UNKNOWN_ERROR, ROOM_T_COMM_LOST, RADIO_COMM_LOST, SLAVE_COMM_LOST, CM_COMM_LOST, REPEATER_COMM_LOST, EXPANSION_COMM_LOST, ACTUATOR_DEFECTIVE};

    ErrorEntry[] getErrors();

    String getDescription();

    int getId();

    public class ErrorEntry {
        private ErrorType type;
        private int code;

        public ErrorEntry(ErrorType type, int code) {
            this.type = type;
            this.code = code;
        }

        @Override
        public boolean equals(Object obj) {
            if (obj instanceof ErrorEntry) {
                ErrorEntry e = (ErrorEntry) obj;
                // Two entries are equal only when both code and type ordinal agree, so the same
                // type with different codes stays distinct.
                return e.code == code && e.type.ordinal() == type.ordinal();
            } else {
                return false;
            }
        }

        public ErrorType getType() {
            return type;
        }
    }

}
