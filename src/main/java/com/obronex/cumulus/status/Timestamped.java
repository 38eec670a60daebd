/*
 * Contract for objects carrying a boxed timestamp, which may be null.
 */
package com.obronex.cumulus.status;

public interface Timestamped {
    public Long getTimestamp();
}
