/*
 * Adds to FlowListener callbacks for choosing a new or existing house and for a
 * restart-or-continue choice.
 */
package com.obronex.cumulus.app.firstuse.setup;

public interface HouseChoiceListener extends FlowListener {

    enum RestartChoice {
        RESTART,
        CONTINUE
    }

    enum HouseType {
        NEW,
        EXISTING
    }

    void onHouseTypeChosen(HouseType type);

    void onEvent(RestartChoice type);
}
