// Stand-in for Cloud Firestore's DocumentReference: one document of the in-process store.
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.Map;

public class DocumentReference {
    private final FirebaseFirestore db;
    private final String collection;
    private final String id;

    DocumentReference(FirebaseFirestore db, String collection, String id) {
        this.db = db;
        this.collection = collection;
        this.id = id;
    }

    public String getId() {
        return id;
    }

    public Task<DocumentSnapshot> get() {
        synchronized (db) {
            return Tasks.forResult(new DocumentSnapshot(id, stored()));
        }
    }

    /** Replaces the whole document with a map or an object's fields. */
    @SuppressWarnings("unchecked")
    public Task<Void> set(Object data) {
        Map<String, Object> fields = (Map<String, Object>) FirebaseFirestore.value(data);
        synchronized (db) {
            db.documents(collection).put(id, fields);
        }
        return Tasks.forResult(null);
    }

    /** Fails with NOT_FOUND when the document does not exist. */
    public Task<Void> update(String field, Object value) {
        synchronized (db) {
            if (stored() == null) {
                return Tasks.forException(notFound());
            }
            put(field, value);
        }
        return Tasks.forResult(null);
    }

    /** The live fields, or null; the caller holds the lock. */
    Map<String, Object> stored() {
        return db.documents(collection).get(id);
    }

    void put(String field, Object value) {
        Object current = stored().get(field);
        stored().put(field, FirebaseFirestore.value(
                value instanceof FieldValue ? ((FieldValue) value).applyTo(current) : value));
    }

    FirebaseFirestoreException notFound() {
        return new FirebaseFirestoreException("No document to update: " + collection + "/" + id,
                FirebaseFirestoreException.Code.NOT_FOUND);
    }
}
