/*
 * Gives each installation a persistent id. The first getInstance call writes a random UUID to a
 * file under AppInfo.dir if that file is absent, then reads the file back and caches the record.
 * Later calls return the cached record, and the method is synchronized so that threads share one
 * record.
 */
package io.tpa.tpalib.installation;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.UUID;

/**
 * Helps creating an ID for the installation
 */
public class InstallationId {

    /**
     * Cached record, null until the first successful getInstance call; after that it is never
     * replaced.
     */
    private static InstallationRecord instance;

    public synchronized static InstallationRecord getInstance() {

        if (instance != null) {
            return instance;
        } else {
            File installation = new File(AppInfo.dir, "INSTALLATION_FILE_NAME");
            boolean created = false;
            try {
                // created is true only when this call wrote a fresh UUID; if the file already
                // existed, isCreated reports false.
                if (! installation.exists()) {
                    created = true;
                    writeFile(installation, UUID.randomUUID().toString());
                }
                String id = readFile(installation);
                return instance = new InstallationRecord(id, created);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
    }

    static String readFile(File file) throws IOException {
        RandomAccessFile f = new RandomAccessFile(file, "r");
        // Reads the whole file in one go; the bytes decode with the platform default charset, the
        // same one writeFile encodes with.
        byte[] bytes = new byte[(int)f.length()];
        f.readFully(bytes);
        f.close();
        return new String(bytes);
    }

    static void writeFile(File file, String id) throws IOException {
        FileOutputStream out = new FileOutputStream(file);
        out.write(id.getBytes());
        out.close();
    }

    public static class InstallationRecord {
        private final String id;
        private final boolean created;

        public InstallationRecord(String id, boolean created) {
            this.id = id;
            this.created = created;
        }

        public String getId() {
            return id;
        }

        public boolean isCreated() {
            return created;
        }
    }
}
