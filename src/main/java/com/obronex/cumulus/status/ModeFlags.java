/*
 * Contract reporting whether cooling and ventilating modes are set.
 */
package com.obronex.cumulus.status;

public interface ModeFlags {
    public boolean isCooling();

    public boolean isVentilating();
}
