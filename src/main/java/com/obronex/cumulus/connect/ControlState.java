/*
 * Mirrors the library's four control states, each with a fixed id. fromId maps ids 0 to 3 back to
 * a constant and throws for any other id. MdgLibClient passes it the library enum's ordinal, so
 * both declaration orders must match.
 */
package com.obronex.cumulus.connect;

public enum ControlState {

    control_not_desired(0),
    control_connecting(1),
    control_connected(2),
    control_failed(3);

    int id;

    ControlState(int id) {
        this.id = id;
    }

    public static ControlState fromId(int id){
        switch(id) {
            case 0: return control_not_desired;
            case 1: return control_connecting;
            case 2: return control_connected;
            case 3: return control_failed;
        }
        throw new IllegalArgumentException("No enum value for id=" + id);
    }
}
