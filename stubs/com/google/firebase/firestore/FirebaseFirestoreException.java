// Stand-in for Cloud Firestore's FirebaseFirestoreException: a failed write, with its code.
package com.google.firebase.firestore;

import com.google.firebase.FirebaseException;

public class FirebaseFirestoreException extends FirebaseException {

    public enum Code { NOT_FOUND }

    private final Code code;

    FirebaseFirestoreException(String message, Code code) {
        super(message);
        this.code = code;
    }

    public Code getCode() {
        return code;
    }
}
