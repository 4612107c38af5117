/*
 * Offers Google sign-in before a backup and hands control back to the backup screen once Firebase
 * authentication succeeds. onCreate builds a GoogleSignInClient that asks for an ID token, and the
 * button launches its sign-in intent through activityResultLauncher. A successful result passes
 * the account's ID token to firebaseAuthWithGoogle, which signs into Firebase Auth with the mAuth
 * instance obtained in onStart. On success it writes a record to the Firestore backup_user
 * collection, dismisses the dialog and asks a parent BackupOfflineFragment to refresh. A failure
 * at either step shows a LandingDialog, and the progress indicator shown around the Firebase call
 * belongs to the host MainActivity.
 */
package com.norrino.CalTrackerApp;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.IntentSenderRequest;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import com.norrino.CalTrackerApp.util.AppParameters;
import com.norrino.CalTrackerApp.util.AppUtils;
import com.google.android.gms.auth.api.identity.BeginSignInRequest;
import com.google.android.gms.auth.api.identity.SignInClient;
import com.google.android.gms.auth.api.identity.SignInCredential;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthCredential;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.GoogleAuthProvider;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.FieldValue;
import com.google.firebase.firestore.FirebaseFirestore;

import java.util.HashMap;
import java.util.Map;

public class LoginBackupDialog extends DialogFragment {
    private static final String TAG="LoginBackupDialog";
    /**
     * Held on the instance and not in the arguments, so a dialog the system recreates falls back
     * to "backup". updateScreen only logs it.
     */
    private String action="backup";
    private FirebaseUser user;
    private FirebaseAuth mAuth;
    private static final int GOOGLE_SIGNIN_CODE = 1212;
    private GoogleSignInClient mGoogleSignInClient;
    private SignInClient oneTapClient;
    private BeginSignInRequest signInRequest;
    final private static int REQ_ONE_TAP = 2;
    private FirebaseFirestore db;
    /**
     * Cast in onCreate and used for the progress dialog, so the host activity must be
     * MainActivity.
     */
    private MainActivity mact;

    /**
     * Recomputed from the current screen width on every onResume.
     */
    private int dialogWidth;

    public static LoginBackupDialog newInstance(String from) {
        LoginBackupDialog dialogFragment = new LoginBackupDialog();
        dialogFragment.action=from;
        return dialogFragment;
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        db=FirebaseFirestore.getInstance();
        // If the host is some other activity, this cast throws ClassCastException when the dialog
        // is created.
        mact=(MainActivity)getActivity();
        // The client has to exist before the button can be clicked, because loginByGoogle reads it
        // without a null check.
        initialGoogleLogin();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Sign-in only begins from a click on the shown view, which comes after onStart, so mAuth
        // is set before firebaseAuthWithGoogle uses it.
        mAuth = FirebaseAuth.getInstance();
        user=mAuth.getCurrentUser();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.dialog_login_backup, container, false);
        initialAction(rootView);
        return rootView;
    }
    /**
     * Dismisses the dialog first and then refreshes the parent. getParentFragment is non-null only
     * when the dialog was shown through a fragment's child manager, and a parent of another type
     * makes the cast throw.
     */
    private void showBackupScreen(View rootView) {
        Log.d(TAG,"show backup screen");
        dismiss();
        BackupOfflineFragment backupOfflineFragment=(BackupOfflineFragment) getParentFragment();
        if(backupOfflineFragment!=null) {
            backupOfflineFragment.refreshScreen();
        }
    }

    /**
     * Only two controls are wired: the Google button starts sign-in, and the close image dismisses
     * the dialog without signing in.
     */
    private void initialAction(View v) {
        v.findViewById(R.id.google_login_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.d(TAG,"onclick google button");
                loginByGoogle(v);
            }
        });
        v.findViewById(R.id.close_image).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.d(TAG,"onclick close");
                dismiss();
            }
        });
    }


    /**
     * Requesting an ID token for the web client id is what makes getIdToken on the returned
     * account non-null, and Firebase Auth needs that token to verify the user.
     */
    private void initialGoogleLogin() {
        // Configure Google Sign In
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken(getString(R.string.default_web_client_id))
                .build();
        mGoogleSignInClient = GoogleSignIn.getClient(getContext(), gso);
    }

    /**
     * Shows progress before the asynchronous Firebase sign-in and hides it in the completion
     * callback on both outcomes. The listener is tied to the activity, so it is removed if the
     * activity stops before the call completes.
     */
    private void firebaseAuthWithGoogle(String idToken) {
        showProgress();
        AuthCredential credential = GoogleAuthProvider.getCredential(idToken, null);
        mAuth.signInWithCredential(credential)
                .addOnCompleteListener(getActivity(), new OnCompleteListener<AuthResult>() {
                    @Override
                    public void onComplete(@NonNull Task<AuthResult> task) {
                        hideProgress();
                        if (task.isSuccessful()) {
                            // Sign in success, update UI with the signed-in user's information
                            Log.d(TAG, "signInWithCredential:success:" + mAuth.getCurrentUser().getUid()+","+task.getResult().getUser().getUid());
                            // Replaces the user read in onStart, because saveFirebaseUserBackup
                            // reads the uid and display name from this field.
                            user = task.getResult().getUser();
                            // The Firestore write runs in the background, and the screen is
                            // updated without waiting for its result.
                            saveFirebaseUserBackup("google");
                            updateScreen(getView());
                        } else {
                            // If sign in fails, display a message to the user.
                            Log.d(TAG, "signInWithCredential:failure", task.getException());
                            LandingDialog.newInstance(getString(R.string.error_login_title),
                                    getString(R.string.error_general),
                                    R.drawable.ic_error_black_24dp, true)
                                    .show(getParentFragmentManager(), "landingDialog");
                        }
                    }
                });
    }

    private void loginByGoogle(View v) {
        Intent signInIntent = mGoogleSignInClient.getSignInIntent();
        activityResultLauncher.launch(signInIntent);
    }

    /**
     * Registered as a field initializer, which satisfies the rule that result launchers be
     * registered before the fragment reaches the created state; registering later, inside a click
     * handler, would throw.
     */
    ActivityResultLauncher<Intent> activityResultLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            new ActivityResultCallback<ActivityResult>() {
                @Override
                public void onActivityResult(ActivityResult result) {
                    Log.d(TAG,"login result:"+result.toString()+","+result.getResultCode());
                    // Any result other than RESULT_OK, such as a cancelled account picker, is only
                    // logged, and the dialog stays open.
                    if (result.getResultCode() == Activity.RESULT_OK) {
                        // getResult(ApiException.class) rethrows a sign-in error carried in the
                        // intent as an ApiException, which the catch turns into the error dialog.
                        Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(result.getData());
                        try {
                            // Google Sign In was successful, authenticate with Firebase
                            GoogleSignInAccount account = task.getResult(ApiException.class);
                            Log.d(TAG, "firebaseAuthWithGoogle:" + account.getEmail());
                            firebaseAuthWithGoogle(account.getIdToken());
                        } catch (ApiException e) {
                            // Google Sign In failed, update UI appropriately
                            e.printStackTrace();
                            Log.d(TAG, "Google sign in failed", e);
                            LandingDialog.newInstance(getString(R.string.error_login_title),
                                    getString(R.string.error_general),
                                    R.drawable.ic_error_black_24dp, true)
                                    .show(getParentFragmentManager(), "landingDialog");
                        }
                    } else {
                        Log.d(TAG,"login error:"+(result.getData() != null ? result.getData().getExtras() : null));
                    }
                }
            });

    private ActivityResultLauncher<IntentSenderRequest> loginResultHandler = registerForActivityResult(
            new ActivityResultContracts.StartIntentSenderForResult(), result -> {
        Log.d(TAG,"login result:"+result.toString()+","+result.getResultCode());
        if (result.getResultCode() == REQ_ONE_TAP) {
            try {
                SignInCredential googleCredential = oneTapClient.getSignInCredentialFromIntent(result.getData());
                String idToken = googleCredential.getGoogleIdToken();
                if (idToken !=  null) {
                    // Got an ID token from Google. Use it to authenticate
                    // with Firebase.
                    firebaseAuthWithGoogle(idToken);
                    Log.d(TAG, "Got ID token.");
                }
            } catch (ApiException e) {
                e.printStackTrace();
                Log.d(TAG, "Google sign in failed", e);
            }
        }
    });

    private void saveFirebaseUserBackup(String loginBy) {
        Log.d(TAG,"save user backup");
        Map<String,Object> user_data=new HashMap<>();
        user_data.put("uid",user.getUid());
        user_data.put("displayName",user.getDisplayName());
        user_data.put("loginBy",loginBy);
        // The timestamp is filled in by the Firestore server when the write commits, not taken
        // from the device clock.
        user_data.put("updated_date", FieldValue.serverTimestamp());
        db.collection("backup_user").add(user_data)
                .addOnSuccessListener(new OnSuccessListener<DocumentReference>() {
                    @Override
                    public void onSuccess(DocumentReference documentReference) {
                        Log.d(TAG, "DocumentSnapshot written with ID: " + documentReference.getId());
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        Log.d(TAG, "Error adding document", e);
                    }
                });
    }

    /**
     * Every successful sign-in leads to showBackupScreen, whatever action holds.
     */
    private void updateScreen(View v) {
        Log.d(TAG,"update screen:"+action);
        showBackupScreen(v);
    }

    /**
     * Progress is shown by the host activity rather than by this dialog, so the indicator is owned
     * by MainActivity and not by this fragment.
     */
    private void showProgress() {
        mact.showProgressDialog();
    }
    private void hideProgress() {
        mact.hideProgressDialog();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog=super.onCreateDialog(savedInstanceState);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }
    /**
     * Resizing on each resume recomputes the width after a rotation, because the screen width
     * changes.
     */
    @Override
    public void onResume() {
        super.onResume();
        AppUtils.logFirebaseScreen(getActivity(), getContext(),this.getClass().getSimpleName());
        calculateDialogSize();
        setDialogWrapContent();
    }

    /**
     * With a ratio of 0.9, for example, a 1080 px wide screen gives a 972 px dialog; the cast to
     * int drops any fraction.
     */
    private void calculateDialogSize() {
        int screenWidth= AppUtils.getScreenWidth(getContext());
        dialogWidth =(int)(screenWidth*AppParameters.DIALOG_WIDTH_RATIO);
    }


    /**
     * The width is fixed in pixels and the height wraps the content, so the dialog grows only as
     * tall as its layout needs.
     */
    private void setDialogWrapContent() {
        WindowManager.LayoutParams layoutParams = getDialog().getWindow().getAttributes();
        layoutParams.width = dialogWidth;
        layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        getDialog().getWindow().setAttributes(layoutParams);
    }
}
