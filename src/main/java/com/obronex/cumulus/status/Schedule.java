/*
 * Target temperature over a date range, plus whether it is active.
 */
package com.obronex.cumulus.status;

import java.util.Date;

public interface Schedule {
    public double getTargetTemperature();

    public Date getStartDate();

    public Date getEndDate();

    public boolean isActive();
}
