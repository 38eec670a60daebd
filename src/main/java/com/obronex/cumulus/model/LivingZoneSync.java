/*
 * Checks in the background whether the living-zone thermostats of the selected house agree on
 * schedule, time zone, vacation and operating state, and publishes the schedule, vacation and
 * state differences to HomeState. schedule() is the entry point: it clears the published flags and
 * posts SyncRunnable on the main looper with a two-second delay, so calls that come in a burst
 * collapse into one run. The runnable starts a fresh SyncTask on the thread pool. A newer
 * schedule() invalidates and cancels the previous task, and only the task held by the runnable may
 * publish. When time zones differ, the task also sends a time offset table to the house's
 * thermostats.
 */
package com.obronex.cumulus.model;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.obronex.cumulus.app.CumulusApplication;
import com.obronex.cumulus.app.firstuse.setup.screens.SettingsHelper;
import com.obronex.cumulus.connect.ConnectManager;
import com.obronex.cumulus.connect.MdgProxy;
import com.obronex.cumulus.connect.MessageBuilder;
import com.obronex.cumulus.mapping.DominionProtocol;
import com.obronex.cumulus.status.Schedule;

import java.util.Date;
import java.util.List;

public class LivingZoneSync {
    /**
     * The single runnable also remembers the latest task, which lets schedule() cancel it and
     * onPostExecute tell whether a result is current.
     */
    private static final SyncRunnable SYNC_RUNNABLE = new SyncRunnable();
    /**
     * Uses the main looper, so the runnable assigns its task on the same thread where
     * onPostExecute reads it.
     */
    private static final Handler HANDLER = new Handler(Looper.getMainLooper());

    /**
     * Clears the known differences and restarts the living zone check after a short delay.
     */
    public static void schedule() {
        // The flags are cleared right away, even when sync is disabled, so stale difference
        // warnings disappear while a new check is pending.
        HomeState.getInstance().setConnections(false, false, false);
        if (CumulusApplication.isSyncEnabled()) {
            if (SYNC_RUNNABLE.task != null) {
                // invalidate makes the room loop stop at its next iteration, and cancel(false)
                // does not interrupt a running thread.
                SYNC_RUNNABLE.task.invalidate();
                SYNC_RUNNABLE.task.cancel(false);
            }
            // Removing the pending post before re-posting restarts the 2000 ms delay, so only one
            // run is queued.
            HANDLER.removeCallbacks(SYNC_RUNNABLE);
            HANDLER.postDelayed(SYNC_RUNNABLE, 2000L);
        }
    }

    private static class SyncTask extends AsyncTask<Void, Void, Void> {
        private boolean invalidated = false;
        /**
         * Each flag turns true when a later living room disagrees with the value recorded from
         * earlier rooms. All start false, so an early return publishes no differences.
         */
        private boolean scheduleDiffers = false;
        private boolean timeZoneDiffers = false;
        private boolean vacationDiffers = false;
        private boolean pauseDiffers = false;
        private boolean overrideDiffers = false;
        private boolean manualDiffers = false;
        /**
         * Built only when time zones differ; onPostExecute sends it on the main thread.
         */
        private MessageBuilder timeZoneRequest = null;

        @Override
        protected Void doInBackground(Void... params) {
            Log.d("LivingZoneSync", "Starting check of living zone");
            // These early returns leave every flag false, and onPostExecute then publishes exactly
            // that.
            if (MdgProxy.isDemoActive()) {
                Log.d("LivingZoneSync", "Not checking living zone in demo mode");
                return null;
            }
            if (!MdgProxy.isControlConnected()) {
                Log.d("LivingZoneSync", "Not doing any work as we are not connected to MDG");
                return null;
            }
            House2 house = HouseManager.getInstance().getSelectedHouse();
            if (house != null && !house.getThermostats().isEmpty()) {
                // A null here, or -1 for the offset, means no living room has supplied a reference
                // yet; the first room sets it and later rooms are compared against it.
                List schedule = null;
                Boolean vacationActive = null;
                Long vacationStart = null;
                Long vacationEnd = null;
                Boolean paused = null;
                Boolean overridden = null;
                Boolean manual = null;
                int timeZoneOffset = -1;
                for (Room room : (List<Room>) house.getThermostats()) {
                    if (invalidated) {
                        Log.d("LivingZoneSync", "Synchronization has been invalidated, stopping");
                        return null;
                    }
                    // Only rooms that are living and that the house contains take part.
                    if (room.isLiving() && house.containsThermostat(room)) {
                        List roomSchedule = room.getSchedules();
                        // With rooms A and B whose schedules differ, B sets the flag and
                        // roomSchedule is reset to A's, so the reference stays the earlier
                        // schedule. A null schedule is never compared.
                        if (schedule != null && roomSchedule != null && !schedule.equals(roomSchedule)) {
                            scheduleDiffers = true;
                            roomSchedule = schedule;
                        }
                        // The offset is read from the house's time zone, not from the room.
                        int rawOffset = house.getTimeZone().getRawOffset();
                        if (timeZoneOffset != -1 && rawOffset != timeZoneOffset) {
                            timeZoneDiffers = true;
                            rawOffset = timeZoneOffset;
                        }
                        // Only rooms that implement Schedule join the vacation comparison. A
                        // missing start or end counts as -1, so two missing dates compare equal.
                        if (room instanceof Schedule) {
                            Schedule vacationSource = (Schedule) room;
                            boolean active = vacationSource.isActive();
                            Date start = vacationSource.getStartDate();
                            Date end = vacationSource.getEndDate();
                            // Once the active state differs for a room, its dates are not
                            // compared.
                            if (vacationActive != null && vacationActive.booleanValue() != active) {
                                vacationDiffers = true;
                            } else {
                                vacationActive = active;
                                if (active) {
                                    long endMillis = -1L;
                                    long startMillis;
                                    if (start == null) {
                                        startMillis = -1L;
                                    } else {
                                        startMillis = start.getTime();
                                    }
                                    if (vacationStart != null && vacationStart.longValue() != startMillis) {
                                        vacationDiffers = true;
                                    } else {
                                        vacationStart = startMillis;
                                    }
                                    if (end != null) {
                                        endMillis = end.getTime();
                                    }
                                    if (vacationEnd != null && vacationEnd.longValue() != endMillis) {
                                        vacationDiffers = true;
                                    } else {
                                        vacationEnd = endMillis;
                                    }
                                }
                            }
                        }
                        RawMode mode = room.getMode();
                        // Rooms in any other mode, such as vacation, still update the reference
                        // schedule and offset but are left out of the pause, override and manual
                        // comparison.
                        if (mode != RawMode.Manual && mode != RawMode.AtHome && mode != RawMode.Away
                                && mode != RawMode.Pause && mode != RawMode.AtHomeOverride) {
                            timeZoneOffset = rawOffset;
                            schedule = roomSchedule;
                            continue;
                        }
                        boolean isPause = mode == RawMode.Pause;
                        if (paused != null && paused.booleanValue() != isPause) {
                            pauseDiffers = true;
                        } else {
                            paused = isPause;
                        }
                        boolean isOverride = mode == RawMode.AtHomeOverride;
                        if (overridden != null && overridden.booleanValue() != isOverride) {
                            overrideDiffers = true;
                        } else {
                            overridden = isOverride;
                        }
                        boolean isManual = mode == RawMode.Manual;
                        // On a manual mismatch the recorded manual value keeps its earlier state.
                        if (manual != null && manual.booleanValue() != isManual) {
                            manualDiffers = true;
                            timeZoneOffset = rawOffset;
                            schedule = roomSchedule;
                            continue;
                        }
                        manual = isManual;
                        timeZoneOffset = rawOffset;
                        schedule = roomSchedule;
                    }
                }
                if (timeZoneDiffers) {
                    // The offset table from SettingsHelper is passed through unchanged as the
                    // payload.
                    byte[] table = SettingsHelper.getOffsetTable();
                    timeZoneRequest = new MessageBuilder();
                    timeZoneRequest.addPayload(DominionProtocol.DeviceGroup.DOMINION_SYSTEM.id,
                            DominionProtocol.PairingMessageType.SYSTEM_TIME_OFFSET_TABLE.id, table);
                }
                return null;
            }
            Log.d("LivingZoneSync", "No house or empty house selected.");
            return null;
        }

        public void invalidate() {
            invalidated = true;
        }

        @Override
        protected void onPostExecute(Void result) {
            // A task replaced by a newer run publishes nothing, so late results cannot overwrite
            // newer ones.
            if (LivingZoneSync.SYNC_RUNNABLE.task == this) {
                if (timeZoneRequest != null) {
                    House2 house = HouseManager.getInstance().getSelectedHouse();
                    // The message goes only when the selected house is a House, to each thermostat
                    // it contains, addressed by serial number.
                    if (house instanceof House) {
                        Log.d("LivingZoneSync", "Updating timezone for all living zone thermostats");
                        for (ThermostatDevice device : ((House) house).getThermostats()) {
                            if (house.containsThermostat(device)) {
                                ConnectManager.getInstance().sendToPeer(device.getSerialNumber(), timeZoneRequest);
                            }
                        }
                    }
                }
                // The pause, override and manual flags are merged into one state flag for
                // HomeState.
                boolean stateDiffers = pauseDiffers || overrideDiffers || manualDiffers;
                Log.d("LivingZoneSync",
                        "Setting living zone differences: schedule=" + scheduleDiffers + " vacation=" + vacationDiffers + " state=" + stateDiffers);
                HomeState.getInstance().setConnections(scheduleDiffers, vacationDiffers, stateDiffers);
            }
        }
    }

    private static class SyncRunnable implements Runnable {
        SyncTask task;

        @Override
        public void run() {
            task = new SyncTask();
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }
}
