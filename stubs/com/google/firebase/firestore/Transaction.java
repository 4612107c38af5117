// Stand-in for Cloud Firestore's Transaction: updates held back and applied together at commit.
package com.google.firebase.firestore;

import java.util.ArrayList;
import java.util.List;

public class Transaction {

    public interface Function<TResult> {
        TResult apply(Transaction transaction) throws FirebaseFirestoreException;
    }

    private final List<Object[]> updates = new ArrayList<>();

    Transaction() {
    }

    public Transaction update(DocumentReference document, String field, Object value) {
        updates.add(new Object[]{document, field, value});
        return this;
    }

    /** Runs under the store's lock; fails, changing nothing, if a document is missing. */
    void commit() throws FirebaseFirestoreException {
        for (Object[] u : updates) {
            DocumentReference doc = (DocumentReference) u[0];
            if (doc.stored() == null) {
                throw doc.notFound();
            }
        }
        for (Object[] u : updates) {
            ((DocumentReference) u[0]).put((String) u[1], u[2]);
        }
    }
}
