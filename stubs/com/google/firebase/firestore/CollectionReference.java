// Stand-in for Cloud Firestore's CollectionReference: a collection of the in-process store.
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.Map;

public class CollectionReference extends Query {

    CollectionReference(FirebaseFirestore db, String collection) {
        super(db, collection);
    }

    public DocumentReference document(String documentPath) {
        return new DocumentReference(db, collection, documentPath);
    }

    /** Stores a map or an object's fields under a new generated id. */
    @SuppressWarnings("unchecked")
    public Task<DocumentReference> add(Object data) {
        Map<String, Object> fields = (Map<String, Object>) FirebaseFirestore.value(data);
        String id;
        synchronized (db) {
            id = db.autoId();
            db.documents(collection).put(id, fields);
        }
        return Tasks.forResult(document(id));
    }
}
