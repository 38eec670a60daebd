/*
 * Contract for list rows that carry an editable display label.
 */
package com.obronex.cumulus.app.settings;

public interface SettingsItem {
    void setLabel(String label);
    String getLabel();
}
