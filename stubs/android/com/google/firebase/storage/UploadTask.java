// Stand-in for Firebase's com.google.firebase.storage.UploadTask (part of the stand-in that talks
// to the replacement server in stubs/server: PUT <base>/firebase/storage/<path> with the bytes).
package com.google.firebase.storage;

import android.net.Uri;

import java.io.IOException;
import java.io.InputStream;

/** Uploads one file; runs as soon as it is made. */
public class UploadTask extends StorageTask<UploadTask.TaskSnapshot> {
    private final StorageReference reference;

    /** State of the upload at one moment. */
    public class TaskSnapshot {
        private final long transferred;
        private final long total;

        TaskSnapshot(long transferred, long total) {
            this.transferred = transferred;
            this.total = total;
        }

        public long getBytesTransferred() {
            return transferred;
        }

        /** Size of the file, or -1 while it is unknown. */
        public long getTotalByteCount() {
            return total;
        }

    }

    UploadTask(StorageReference reference, final Uri file) {
        this.reference = reference;
        StorageReference.IO.execute(() -> run(file));
    }

    private void run(Uri file) {
        byte[] bytes;
        try (InputStream in = StorageReference.open(file)) {
            bytes = StorageReference.readAll(in);
        } catch (IOException | RuntimeException e) {
            finish(null, new StorageException(StorageException.ERROR_UNKNOWN, 0,
                    "Could not read the file to upload: " + file, e));
            return;
        }
        final long total = bytes.length;
        progress(new TaskSnapshot(0, total));
        try {
            reference.upload(bytes, sent -> progress(new TaskSnapshot(sent, total)));
        } catch (StorageException e) {
            finish(null, e);
            return;
        }
        finish(new TaskSnapshot(total, total), null);
    }
}
