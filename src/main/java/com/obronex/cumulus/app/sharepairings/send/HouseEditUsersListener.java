/*
 * Callback for the user's choice on letting the receiver edit users.
 */
package com.obronex.cumulus.app.sharepairings.send;

public interface HouseEditUsersListener {
    void setHouseEditUsers(boolean on);
}
