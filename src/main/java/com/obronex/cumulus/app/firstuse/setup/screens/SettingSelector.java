/*
 * Adds showSetting to FlowListener, letting a host open the list for one SettingType.
 */
package com.obronex.cumulus.app.firstuse.setup.screens;

import com.obronex.cumulus.app.firstuse.setup.FlowListener;

/**
 * Api for preference selection screen
 */
public interface SettingSelector extends FlowListener {

    void showSetting(SettingType setting);

    /**
     * Ordinals of these constants are passed through fragment arguments.
     */
    enum SettingType {
        SENSOR,
        ROOM,
        FLOOR,
        CONTROL_MODE,
        OUTPUT,
        TIMER
    }
}
