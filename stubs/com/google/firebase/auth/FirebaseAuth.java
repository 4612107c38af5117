// Stand-in for Firebase Auth (a sign-in service): users are made locally, no server is asked.
package com.google.firebase.auth;

import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

public class FirebaseAuth {

    public interface AuthStateListener {
        void onAuthStateChanged(FirebaseAuth auth);
    }

    private static final FirebaseAuth INSTANCE = new FirebaseAuth();
    private static final String CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
    private final SecureRandom random = new SecureRandom();
    private final List<AuthStateListener> listeners = new CopyOnWriteArrayList<>();
    private volatile FirebaseUser currentUser;

    public static FirebaseAuth getInstance() {
        return INSTANCE;
    }

    public FirebaseUser getCurrentUser() {
        return currentUser;
    }

    /** The listener is told the current state now, and again on every sign-in and sign-out. */
    public void addAuthStateListener(AuthStateListener listener) {
        listeners.add(listener);
        tell(listener);
    }

    public Task<AuthResult> signInAnonymously() {
        StringBuilder uid = new StringBuilder();
        for (int i = 0; i < 28; i++) {
            uid.append(CHARS.charAt(random.nextInt(CHARS.length())));
        }
        return signIn(new FirebaseUser(uid.toString(), null, null, null, null));
    }

    /**
     * The uid is derived from the provider and the token's subject, so the same account gets the
     * same uid on every sign-in. Email and name come from the token's claims when it is a JWT.
     */
    public Task<AuthResult> signInWithCredential(AuthCredential credential) {
        JSONObject claims = new JSONObject();
        try {
            String payload = credential.idToken.split("\\.")[1];
            claims = new JSONObject(new String(Base64.decode(payload,
                    Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP), StandardCharsets.UTF_8));
        } catch (Exception notJwt) {
            // an opaque token: its whole text stands for the subject
        }
        String subject = claims.optString("sub", String.valueOf(credential.idToken));
        String uid = UUID.nameUUIDFromBytes((credential.provider + ":" + subject)
                .getBytes(StandardCharsets.UTF_8)).toString().replace("-", "");
        return signIn(new FirebaseUser(uid, credential.provider, subject,
                claims.optString("email", null), claims.optString("name", null)));
    }

    public void signOut() {
        currentUser = null;
        tellAll();
    }

    private Task<AuthResult> signIn(FirebaseUser user) {
        currentUser = user;
        tellAll();
        return Tasks.forResult(new AuthResult(user));
    }

    private void tellAll() {
        for (AuthStateListener listener : listeners) {
            tell(listener);
        }
    }

    private void tell(AuthStateListener listener) {
        new Handler(Looper.getMainLooper()).post(() -> listener.onAuthStateChanged(this));
    }
}
