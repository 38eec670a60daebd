/*
 * Tracks connection state for one device: the current PeerConnection, the blocked, enabled and
 * pending flags, the last activity time and a retry backoff. Times come from
 * SystemClock.elapsedRealtime in milliseconds, so they keep counting through deep sleep and ignore
 * wall-clock changes. scheduleRetry grows the delay and sets the next allowed connect time, which
 * getRemainingDelay measures against now; resetDelay sets the delay back to zero.
 */
package com.obronex.cumulus.connect;

import android.os.SystemClock;
import android.util.Log;

import com.obronex.cumulus.model.DeviceConnection;

public class PeerConnectionState {

    private final DeviceConnection peer;
    private PeerConnection connection;

    private boolean blocked;
    private boolean enabled;
    private boolean pending;

    private final String tag = "PeerConnectDelayed";
    /**
     * Zero until the first setConnection or touchLastActivity, so getIdleTime before then gives
     * the time since boot.
     */
    private long lastActivity;

    private long nextConnectTime;

    private int delaySeconds = 0;

    public PeerConnectionState(DeviceConnection peer) {
        pending = false;
        this.peer = peer;
        delaySeconds = 0;
        // Starting at now lets a new peer connect at once.
        nextConnectTime = SystemClock.elapsedRealtime();
    }

    public long getRemainingDelay(){
        // Negative once the next connect time has passed.
        return nextConnectTime-SystemClock.elapsedRealtime();
    }

    public void scheduleRetry() {
        increaseDelay();

        Log.d(tag, "Delay for peer " + getPeerName()+ " set to "+delaySeconds+"s.");

        // Converts seconds to milliseconds: a 15-second delay puts the next connect time 15000 ms
        // ahead.
        nextConnectTime=SystemClock.elapsedRealtime()+delaySeconds*1000;
    }

    public String getPeerName() {
        return peer.getName();
    }

    public void setConnection(PeerConnection connection) {
        // A null connection is ignored. A non-null one replaces any existing connection, which is
        // not closed here, and resets the activity time.
        if (connection!=null) {
            if(this.connection==null) {
                this.connection = connection;
                Log.d(tag, "Connected peer " + getPeerName() + ".");
            }
            else {
                Log.d(tag, "Overwriting existing connection for peer " + getPeerName());
                this.connection = connection;
            }
            touchLastActivity();
        }
    }

    public void touchLastActivity() {
        lastActivity = SystemClock.elapsedRealtime();
    }

    public long getIdleTime(){
        return SystemClock.elapsedRealtime()-lastActivity;
    }

    public void disconnect() {
        if (connection!=null) {
            connection.close();
            connection = null;
            // The backoff is kept; adding the peer again resets it.
            Log.d(tag, "Disconnected peer " + getPeerName());
        }
        else {
            // Calling disconnect again only logs an error.
            Log.e(tag, "Peer " + getPeerName() +" was already disconnected.");
        }
    }

    public boolean isConnected() {
        // Needs a connection, a non-null peer id from it and no block, so a blocked peer counts as
        // disconnected even with a live connection.
        return (connection!=null && connection.getPeerId()!=null) && !blocked;
    }

    /**
     * Starting from 0, calls one to ten add 1 second each, reaching 10. Calls eleven to fourteen
     * add 5 each, giving 15, 20, 25 and 30. From call fifteen on the delay stays at 60.
     */
    private void increaseDelay() {
        if(delaySeconds<10) {
            delaySeconds++;
        }
        else if(delaySeconds<30) {
            delaySeconds = delaySeconds + 5;
        }
        else{
            delaySeconds = 60;
        }
    }

    public void resetDelay() {
        // Only the delay is cleared; nextConnectTime keeps its value until scheduleRetry runs
        // again.
        delaySeconds = 0;
    }

    public PeerConnection getConnection() {
        return connection;
    }

    public boolean hasPending() {
        // A blocked peer also reports as pending.
        return pending || blocked;
    }

    public void setPending(boolean pending) {

        Log.d(tag, pending ? "Peer has pending connection" : "Peer no longer has pending connection");
        this.pending = pending;
    }

    public void setBlocked(boolean block) {
        this.blocked = block;
    }

    public boolean isBlocked() {
        return blocked;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public DeviceConnection getPeer() {
        return peer;
    }
}
