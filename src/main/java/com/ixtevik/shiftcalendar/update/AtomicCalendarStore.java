/*
 * Replaces a file on disk with a new byte array and keeps a copy of the old file until an
 * activation step confirms the new one. The bytes are validated first, written and synced to a
 * temporary file in the destination's directory, then renamed over the destination. If activation
 * throws, the previous contents are restored, or the new file is deleted when there was none.
 */
package com.ixtevik.shiftcalendar.update;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

final class AtomicCalendarStore {

    interface Validator {
        void validate(byte[] bytes) throws Exception;
    }

    interface Activation {
        void activate() throws Exception;
    }

    private AtomicCalendarStore() {}

    static synchronized void replace(File destination, byte[] replacement, Validator validator)
            throws Exception {
        // Uses an activation that does nothing, so success depends only on validation, the write
        // and the rename.
        replace(destination, replacement, validator, () -> {});
    }

    /**
     * Static synchronized, so replacements from different threads in this process run one at a
     * time.
     */
    static synchronized void replace(File destination, byte[] replacement,
                                     Validator validator, Activation activation)
            throws Exception {
        // Validation runs before anything touches the disk, so rejected bytes never reach the
        // destination.
        validator.validate(replacement);
        File parent = destination.getParentFile();
        if (parent == null || (!parent.isDirectory() && !parent.mkdirs()))
            throw new IOException("Cannot create bank directory");
        // The temporary file is created in the destination's own directory, so the rename below
        // stays on one filesystem.
        File temporary = File.createTempFile(
                "event-bank-", ".download", parent);
        File backup = null;
        // Set when rollback fails, so the backup stays on disk as a recovery copy.
        boolean keepBackup = false;
        try {
            try (FileOutputStream output = new FileOutputStream(temporary)) {
                output.write(replacement);
                output.flush();
                output.getFD().sync();
            }
            if (destination.exists()) {
                // The old file is copied rather than moved, so the destination keeps a complete
                // file until the rename replaces it.
                backup = File.createTempFile(
                        "event-bank-", ".previous", parent);
                try (FileInputStream input = new FileInputStream(destination);
                     FileOutputStream output = new FileOutputStream(backup)) {
                    byte[] buffer = new byte[32 * 1024];
                    int read;
                    while ((read = input.read(buffer)) != -1) {
                        output.write(buffer, 0, read);
                    }
                    output.flush();
                    output.getFD().sync();
                }
            }
            if (!temporary.renameTo(destination))
                throw new IOException("Atomic bank replacement failed");
            try {
                activation.activate();
            } catch (Exception failure) {
                // Rollback moves the backup back into place; with no backup it deletes the new
                // file. A successful rollback rethrows the original activation failure.
                boolean rolledBack = backup != null
                        ? backup.renameTo(destination)
                        : destination.delete();
                if (!rolledBack) {
                    keepBackup = true;
                    throw new IOException(
                            "Rollback failed; preserved recovery copy: "
                                    + backup, failure);
                }
                throw failure;
            }
        } finally {
            // After a successful rename this finds nothing to delete; it only cleans up when a
            // write or the rename fails.
            temporary.delete();
            if (backup != null && !keepBackup) backup.delete();
        }
    }

}
