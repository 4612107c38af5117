// Stand-in for Firebase Storage's UploadTask: a finished copy into the local store.
package com.google.firebase.storage;

import android.net.Uri;

import com.google.android.gms.tasks.Task;

public class UploadTask extends StorageTask<UploadTask.TaskSnapshot> {

    UploadTask(Task<TaskSnapshot> task) {
        super(task);
    }

    public static class TaskSnapshot {
        private final StorageReference storage;
        private final Uri stored;

        TaskSnapshot(StorageReference storage, Uri stored) {
            this.storage = storage;
            this.stored = stored;
        }

        public StorageReference getStorage() {
            return storage;
        }

        /** The file the bytes went to; there is no upload session here. */
        public Uri getUploadSessionUri() {
            return stored;
        }
    }
}
