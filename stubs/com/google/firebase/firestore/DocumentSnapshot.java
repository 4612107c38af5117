// Stand-in for Cloud Firestore's DocumentSnapshot: a copy of one document as it was when read.
package com.google.firebase.firestore;

import java.util.Date;
import java.util.Map;

public class DocumentSnapshot {
    private final String id;
    /** null when the document does not exist. */
    private final Map<String, Object> data;

    @SuppressWarnings("unchecked")
    DocumentSnapshot(String id, Map<String, Object> stored) {
        this.id = id;
        this.data = (Map<String, Object>) FirebaseFirestore.value(stored);
    }

    public String getId() {
        return id;
    }

    public boolean exists() {
        return data != null;
    }

    @SuppressWarnings("unchecked")
    public Map<String, Object> getData() {
        return (Map<String, Object>) FirebaseFirestore.value(data);
    }

    public Object get(String field) {
        // A field name is looked up as one whole key here, while Firestore reads a dotted name
        // such as "a.b" as a path into nested maps.
        return data == null ? null : data.get(field);
    }

    public String getString(String field) {
        return (String) get(field);
    }

    public Long getLong(String field) {
        Number n = (Number) get(field);
        return n == null ? null : n.longValue();
    }

    public Boolean getBoolean(String field) {
        return (Boolean) get(field);
    }

    public Date getDate(String field) {
        return (Date) get(field);
    }
}
