// Stand-in for Firebase Storage's StorageTask: the listener calls of a real play-services Task.
package com.google.firebase.storage;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;

/**
 * Unlike Firebase's StorageTask, this is not a Task and has no pause, cancel or progress calls.
 */
public class StorageTask<TResult> {
    private final Task<TResult> task;

    StorageTask(Task<TResult> task) {
        this.task = task;
    }

    public StorageTask<TResult> addOnSuccessListener(OnSuccessListener<? super TResult> listener) {
        task.addOnSuccessListener(listener);
        return this;
    }

    public StorageTask<TResult> addOnFailureListener(OnFailureListener listener) {
        task.addOnFailureListener(listener);
        return this;
    }
}
