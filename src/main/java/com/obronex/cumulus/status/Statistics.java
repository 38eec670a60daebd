/*
 * Contract for summary figures over a series of values, overall and per HouseMode; getOffset
 * returns a boxed Double, so implementations can return null.
 */
package com.obronex.cumulus.status;

import com.obronex.cumulus.model.HouseMode;

public interface Statistics {
    public double getMinFor(HouseMode mode);

    public double getMaxFor(HouseMode mode);

    public double getAverageFor(HouseMode mode);

    public double getMin();

    public double getMax();

    public double getAverage();

    public double getMedian();

    public double getLast();

    public Double getOffset();

    public double getSpan();

    public double getRange();
}
