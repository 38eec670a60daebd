/*
 * Declares the callback through which a summary row asks to edit its value.
 */
package com.obronex.cumulus.app.firstuse.setup;

public interface OverviewListener {


    enum EditTarget {
        ROOM_NAME,
        HOUSE_NAME,
        WIFI
    }

    void onEvent(EditTarget targetId);

}
