/*
 * Declares callbacks that pass on InstallationCode.SelectedSetupValues, one of them together with
 * a name for navigation.
 */
package com.obronex.cumulus.app.firstuse.setup;

import com.obronex.cumulus.app.firstuse.InstallationCode;

public interface FlowListener {

    void onNavigateWithName(String name, InstallationCode.SelectedSetupValues selectedValues);
    void onEvent(InstallationCode.SelectedSetupValues selectedValues);
}
