// Stand-in for Cloud Firestore's QueryDocumentSnapshot: an existing document in a query's result.
package com.google.firebase.firestore;

import java.util.Map;

public class QueryDocumentSnapshot extends DocumentSnapshot {

    QueryDocumentSnapshot(String id, Map<String, Object> stored) {
        super(id, stored);
    }
}
