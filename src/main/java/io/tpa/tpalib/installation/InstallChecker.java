package io.tpa.tpalib.installation;

import java.io.File;
import java.io.IOException;

/**
 * Tells whether the app is newly installed or updated since the last check, by the token and
 * version kept in a file in AppInfo.dir.
 */
public class InstallChecker {

    public enum Status {
        CREATED,
        UPDATED,
        UNCHANGED
    }

    public static class InstallCheckException extends Exception {
        public InstallCheckException(Throwable cause) {
            // The cause's message may be null, which then appears as "null".
            super("Install check failed: " + cause.getMessage(), cause);
        }
    }

    /**
     * CREATED when no version was kept yet, UPDATED when the kept one differs. Either way the
     * current one is kept for the next check.
     */
    public static Status getInstallStatus(String appToken) throws InstallCheckException {
        File record = new File(AppInfo.dir, "INSTALLED_VERSION");
        // Example: token "abc" and versionCode 12 give "abc:12". A change of token or versionCode
        // counts as an update; versionName does not.
        String current = appToken + ":" + AppInfo.versionCode;
        try {
            Status status = !record.exists() ? Status.CREATED
                    : InstallationId.readFile(record).equals(current) ? Status.UNCHANGED : Status.UPDATED;
            // Written only on a change, so an unchanged start does no write. If the write fails,
            // the status is lost and the next check reports it again.
            if (status != Status.UNCHANGED) {
                InstallationId.writeFile(record, current);
            }
            return status;
        } catch (IOException e) {
            throw new InstallCheckException(e);
        }
    }
}
