// Stand-in for Cloud Firestore's FieldValue: the server-timestamp and increment sentinels, resolved at write time.
package com.google.firebase.firestore;

public class FieldValue {
    private static final FieldValue SERVER_TIMESTAMP = new FieldValue(null);
    private final Long increment;

    private FieldValue(Long increment) {
        this.increment = increment;
    }

    public static FieldValue serverTimestamp() {
        return SERVER_TIMESTAMP;
    }

    public static FieldValue increment(long l) {
        return new FieldValue(l);
    }

    /** The value to store over the current one: a sum for an increment (from 0 where no number is). */
    Object applyTo(Object current) {
        if (increment == null) {
            return this;
        }
        return (current instanceof Number ? ((Number) current).longValue() : 0L) + increment;
    }
}
