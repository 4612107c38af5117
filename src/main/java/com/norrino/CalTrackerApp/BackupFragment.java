/*
 * Backs up the app's local SQLite database file to Firebase Storage and restores it, storing one
 * object per user at backup/<uid>.db. Each time the fragment resumes, checkAuthentication shows
 * either a sign-in prompt or the backup screen. Only a signed-in, non-anonymous Firebase user
 * reaches the backup screen, where the buttons are wired to upload the file or to confirm and then
 * download it. A restore downloads into a temp file (localFile) and closes the database helper.
 * downloadAndRestoreDB then swaps the live file, reopens the helper and rolls back on failure.
 * Progress dialogs go through the hosting MainActivity, and the last backup time is kept in
 * SharedPreferences.
 */
package com.norrino.CalTrackerApp;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.norrino.CalTrackerApp.database.DatabaseHelper;
import com.norrino.CalTrackerApp.util.AppUtils;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.storage.FileDownloadTask;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;
import com.google.firebase.storage.UploadTask;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.channels.FileChannel;
import java.util.Calendar;

public class BackupFragment extends Fragment {
    private static final String TAG = "BackupFragment";
    private FirebaseAuth mAuth;
    private FirebaseFirestore db;
    private GoogleSignInClient mGoogleSignInClient;
    private FirebaseUser user;
    private DatabaseHelper dbHelper;
    /**
     * Temp file that receives the downloaded backup; downloadFile assigns it before
     * downloadAndRestoreDB reads it, so the two must run in that order.
     */
    private File localFile = null;
    /**
     * Absolute path of the live database file; empty until onCreate fills it, so file work must
     * not start earlier.
     */
    private String DB_PATH = "";
    /**
     * Same path with "_backup" appended; it holds the safety copy of the live file while a restore
     * overwrites it.
     */
    private String DB_PATH_BACKUP = "";
    /**
     * File name inside the app's databases folder, giving e.g. <dataDir>/databases/Diet123.
     */
    private String DB_NAME = "Diet123";
    /**
     * Read from the fragment arguments in onCreate; when arguments exist but lack the key it
     * becomes "" rather than "backup".
     */
    private String action = "backup";
    private MaterialCardView card;
    private MainActivity mact;
    /**
     * Set by initialBackup and rewritten by the upload success listener with the new backup time.
     */
    private TextView latest_txt;
    private SharedPreferences prefs;
    private boolean isVisible = false;
    /**
     * Keeps showSigninScreen from opening the login dialog more than once per fragment instance;
     * nothing in this class sets it back to false.
     */
    private boolean isLoginOpen = false;
    public BackupFragment() {
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        mAuth = FirebaseAuth.getInstance();
        // checkAuthentication reads the user again, so a sign-in made since shows the backup screen.
        user=mAuth.getCurrentUser();
        dbHelper = DatabaseHelper.getInstance(getContext());
        db = FirebaseFirestore.getInstance();
        // Preferences file named after the package; this class reads backup_latest, backup_next,
        // backup_hour and backup_min and writes backup_latest.
        prefs = getContext().getSharedPreferences(getContext().getPackageName(), Context.MODE_PRIVATE);
        // The cast assumes the host activity is MainActivity; showProgress and hideProgress call
        // through this reference.
        mact = (MainActivity) getActivity();
        // Both branches point into the app's own databases folder; the else branch spells out the
        // /data/data/<package> layout directly.
        if (Build.VERSION.SDK_INT >= 4.2) {
            DB_PATH = getContext().getApplicationInfo().dataDir + "/databases/" + DB_NAME;
            DB_PATH_BACKUP = getContext().getApplicationInfo().dataDir + "/databases/" + DB_NAME+"_backup";
        } else {
            DB_PATH = "/data/data/" + getContext().getPackageName() + "/databases/" + DB_NAME;
            DB_PATH_BACKUP = "/data/data/" + getContext().getPackageName() + "/databases/" + DB_NAME+"_backup";
        }

        Bundle args = getArguments();
        if (args != null) {
            action = args.getString("action", "");
            Log.d(TAG,"action="+action);
        }
    }
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_backup, container, false);
        card= view.findViewById(R.id.card_main);
        return view;
    }
    /**
     * Falls back to getView() when passed null. An anonymous user is treated like no user, so only
     * a real signed-in account gets the backup screen. Called from onResume and refreshScreen.
     */
    private void checkAuthentication(View view) {
        if (view == null)
            view = getView();
        user = mAuth.getCurrentUser();
        if (user != null) {
            Log.d(TAG,"current firebase user:"+user.getUid()+","+user.getProviderId());
            if (user.isAnonymous()) showSigninScreen(view);
            else {
                showBackupScreen(view);
            }
        } else showSigninScreen(view);
    }
    /**
     * In this state both buttons only show the sign-in alert. The login text opens the login
     * dialog on every tap, regardless of isLoginOpen.
     */
    private void showNoPermission(View view) {
        Log.d(TAG,"show no permission");
        Button btnBackup=view.findViewById(R.id.backup_button);
        btnBackup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showLoginAlert();

            }
        });
        Button btnRestore=view.findViewById(R.id.restore_button);

        btnRestore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showLoginAlert();
            }
        });

        TextView tv=view.findViewById(R.id.login_text);
        tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LoginBackupDialog dialog = LoginBackupDialog.newInstance("backup");
                dialog.show(getChildFragmentManager(), "loginDialog");
            }
        });
        LinearLayout info=view.findViewById(R.id.backup_info);
        info.setVisibility(View.GONE);
        LinearLayout warn=view.findViewById(R.id.login_warning);
        warn.setVisibility(View.VISIBLE);
    }
    private void showLoginAlert() {
        LandingDialog dialog = LandingDialog.newInstance("ไม่สามารถดำเนินการได้", "กรุณาเข้าสู่ระบบก่อนเริ่มใช้งาน", R.drawable.ic_error_black_24dp,true);
        dialog.show(getParentFragmentManager(), "landingDialog");
    }
    /**
     * Sets up the no-permission view first, then auto-opens the login dialog only the first time.
     */
    private void showSigninScreen(View view) {
        showNoPermission(view);
        Log.d(TAG,"to open login dialog");
        if(!isLoginOpen) {
            LoginBackupDialog dialog = LoginBackupDialog.newInstance("backup");
            // Shown through the child fragment manager, so the dialog is tied to this fragment
            // rather than to the activity.
            dialog.show(getChildFragmentManager(), "loginDialog");
            isLoginOpen=true;
        }
    }
    private void showBackupScreen(View view) {
        Log.d(TAG,"show backup screen");
        initialBackup(view);
        LinearLayout info=view.findViewById(R.id.backup_info);
        info.setVisibility(View.VISIBLE);
        LinearLayout warn=view.findViewById(R.id.login_warning);
        warn.setVisibility(View.GONE);
    }

    /**
     * Rebinds both buttons on every call, replacing the sign-in-alert listeners. It fills the info
     * texts from prefs, with defaults when a key is absent.
     */
    private void initialBackup(View v) {
        Button btn=v.findViewById(R.id.backup_button);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                backupAndUpload();
            }
        });
        btn=v.findViewById(R.id.restore_button);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Passes the outer v, the fragment view handed to initialBackup, not the clicked
                // button.
                showConfirmRestore(v);
            }
        });
        latest_txt=v.findViewById(R.id.backup_latest);
        String latest=prefs.getString("backup_latest","ไม่มีข้อมูล");
        latest_txt.setText(latest);
        TextView tv=v.findViewById(R.id.backup_next);
        String next=prefs.getString("backup_next","-");
        tv.setText(next);
        tv=v.findViewById(R.id.backup_schedule);
        // Hour and minute are joined without zero padding, so hour 9 and minute 5 display as
        // "9:5".
        String txt="(โดยระบบจะ backup ข้อมูลทุกวัน ณ เวลา "+prefs.getInt("backup_hour",0)+":"+prefs.getInt("backup_min",0)+")";
        tv.setText(txt);

    }
    /**
     * Public hook that reruns the sign-in check against the current view.
     */
    public void refreshScreen() {
        checkAuthentication(getView());
    }
    /**
     * Downloads from the same backup/<uid>.db path that backupAndUpload writes. It needs user to
     * be non-null, which holds because the restore button is wired only on the backup screen.
     */
    private void downloadFile() {
        showProgress();
        FirebaseStorage storage = FirebaseStorage.getInstance();
        StorageReference storageRef = storage.getReference();
        storageRef=storageRef.child("backup/"+user.getUid()+".db");
        try {
            localFile = File.createTempFile("db_"+user.getUid(), ".tmp");
        } catch (IOException e) {
            e.printStackTrace();
        }
        storageRef.getFile(localFile).addOnSuccessListener(new OnSuccessListener<FileDownloadTask.TaskSnapshot>() {
            @Override
            public void onSuccess(FileDownloadTask.TaskSnapshot taskSnapshot) {
                Log.d(TAG,"download success:"+taskSnapshot.getTotalByteCount());
                // The helper is closed before the live file is overwritten; downloadAndRestoreDB
                // reopens it on both success and failure.
                dbHelper.close();
                downloadAndRestoreDB();
            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception exception) {
                hideProgress();
                Log.d(TAG,"download error:"+exception.getMessage());
                // The progress dialog is hidden even when detached, but a dialog is shown only
                // while the fragment is attached, since getParentFragmentManager requires that.
                if (!isAdded()) return;
                LandingDialog dialog = LandingDialog.newInstance("Restore ไม่สำเร็จ", exception.getMessage(), R.drawable.ic_error_black_24dp,true);
                dialog.show(getParentFragmentManager(), "landingDialog");
            }
        });
    }
    /**
     * Restores in three steps: the live database is first copied to the _backup file beside it,
     * then overwritten with the downloaded file, then the helper reopens it. Any exception along
     * the way lands in the catch below, which puts the _backup copy back if the live file was
     * touched and the helper not yet reopened, reopens it and shows the failure dialog.
     */
    private void downloadAndRestoreDB() {

        Log.d(TAG,"download and restore db");
        File dbFile = new File(DB_PATH);
        File dbBackupFile = new File(DB_PATH_BACKUP);
        // replacing means the live file may already be truncated; reopened means the helper is
        // open again. Together they decide what the catch block undoes.
        boolean replacing = false, reopened = false;
        // copy backup file
        try (InputStream src = new FileInputStream(dbFile); OutputStream dst = new FileOutputStream(dbBackupFile)) {

            // Transfer bytes from in to out
            byte[] buf = new byte[1024];
            int len;
            // Copies in 1 KB chunks until read returns -1 at end of file.
            while ((len = src.read(buf)) > 0) {
                dst.write(buf, 0, len);
            }
            Log.d(TAG,"Finish backup file:"+dbBackupFile.getAbsolutePath()+","+dbBackupFile.getTotalSpace());
            // Set just before the live file is opened for writing, so any later failure triggers
            // the rollback copy.
            replacing = true;
            // Tạo đối tượng kênh đọc của tệp bạn muốn sao chép
            FileChannel src2 = new FileInputStream(localFile.getAbsolutePath()).getChannel();
            // Tạo đối tượng kênh ghi của tệp đích
            FileChannel dst2 = new FileOutputStream(DB_PATH).getChannel();
            // Sử dụng phương thức transferFrom để sao chép nội dung từ src đến dst
            dst2.transferFrom(src2, 0, src2.size());
            // Đóng các kênh
            src2.close();
            dst2.close();
            // Thông báo thành công
            Log.d(TAG,"finish restore db");
            // Reopened only after both channels are closed, so the helper sees the complete new
            // file.
            dbHelper.openDataBase();
            reopened = true;
            Log.d(TAG,"db:"+dbHelper.getDatabaseName()+","+dbHelper.getWritableDatabase().getPath());
            hideProgress();
            if (!isAdded()) return;
            LandingDialog dialog = LandingDialog.newInstance("Restore สำเร็จ", "ข้อมูลได้ถูก restore เรียบร้อยแล้วค่ะ\nถ้าข้อมูลยังไม่เปลี่ยนแปลงให้ปิดแอปและเข้าใหม่อีกครั้งค่ะ", R.drawable.ic_check_circle_black_24dp,true);
            dialog.show(getParentFragmentManager(), "landingDialog");
        } catch (Exception e) {
            if (replacing && !reopened) {
                // Copies the _backup file back over the live one. A failure here is only logged,
                // and the original error is still reported.
                try (FileChannel saved = new FileInputStream(dbBackupFile).getChannel(); FileChannel live = new FileOutputStream(DB_PATH).getChannel()) {
                    live.transferFrom(saved, 0, saved.size());
                } catch (IOException e2) {
                    Log.d(TAG,"put back error:"+e2.getMessage());
                }
            }
            // Ensures the helper ends up open after any failure; if the error came after
            // reopening, it is not opened twice.
            if (!reopened) dbHelper.openDataBase();
            hideProgress();
            Log.d(TAG,"backup file error:"+e.getMessage());
            if (!isAdded()) return;
            LandingDialog dialog = LandingDialog.newInstance("Restore ไม่สำเร็จ", "ระบบมีปัญหา,กรุณาลองใหม่อีกครั้ง \n"+e.getMessage(), R.drawable.ic_error_black_24dp,true);
            dialog.show(getParentFragmentManager(), "landingDialog");
        }


    }

    /**
     * Uploads the live database file as it is, while the helper stays open. Each upload replaces
     * the previous object for this user, and nothing happens when user is null.
     */
    private void backupAndUpload() {
        // upload the DB_PATH file to storage
        Log.d(TAG,"backup and upload to storage");
        if(user!=null) {
            showProgress();
            FirebaseStorage storage = FirebaseStorage.getInstance();
            StorageReference storageRef = storage.getReference();
            String file = DB_PATH;
            storageRef=storageRef.child("backup/"+user.getUid()+".db");
            Log.d(TAG,"dbpath="+DB_PATH);
            Log.d(TAG,"file ref:"+storageRef.getPath());
            // Upload file to Firebase Storage
            Uri uri = Uri.fromFile(new File(file));
            UploadTask uploadTask = storageRef.putFile(uri);
            uploadTask.addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(@NonNull Exception exception) {
                            hideProgress();
                            Log.d(TAG, "upload error:" + exception.getMessage());
                            if (!isAdded()) return;
                            LandingDialog dialog = LandingDialog.newInstance("Backup ไม่สำเร็จ", "ระบบมีปัญหา,กรุณาลองใหม่อีกครั้ง \n" + exception.getMessage(), R.drawable.ic_error_black_24dp, true);
                            dialog.show(getParentFragmentManager(), "landingDialog");
                        }
                    })
                    .addOnSuccessListener(new OnSuccessListener<UploadTask.TaskSnapshot>() {
                        @Override
                        public void onSuccess(UploadTask.TaskSnapshot taskSnapshot) {
                            hideProgress();
                            Log.d(TAG, "upload success:" + taskSnapshot.getUploadSessionUri());
                            // Formats the current time and stores it under backup_latest, the key
                            // initialBackup reads for the "latest" label.
                            long time=Calendar.getInstance().getTimeInMillis();
                            String s=AppUtils.convertTimeToString(time);
                            prefs.edit().putString("backup_latest",s).apply();
                            // Updates the label before the isAdded check, so the text changes even
                            // if no dialog can be shown.
                            latest_txt.setText(s);
                            if (!isAdded()) return;
                            LandingDialog dialog = LandingDialog.newInstance("Backup สำเร็จ", "ข้อมูลได้ถูก backup เรียบร้อยแล้วค่ะ", R.drawable.ic_check_circle_black_24dp, true);
                            dialog.show(getParentFragmentManager(), "landingDialog");
                        }
                    });

        }
    }
    /**
     * Only the positive button starts a restore; the negative button just closes the dialog.
     */
    private void showConfirmRestore(View view) {
        FragmentManager fm = getParentFragmentManager();
        new MaterialAlertDialogBuilder(getContext())
                .setTitle("ต้องการ Restore ข้อมูล?")
                .setMessage("กดยืนยันเพื่อ restore ข้อมูลที่บันทึกไว้")
                .setNegativeButton(getResources().getString(R.string.decline), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .setPositiveButton(getResources().getString(R.string.confirm), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // downloadFile returns as soon as the download starts, so the dialog
                        // closes while the transfer continues in the background.
                        downloadFile();
                        dialog.dismiss();
                    }
                })
                .show();
    }
    /**
     * Relies on mact having been set in onCreate.
     */
    private void showProgress() {
        mact.showProgressDialog();
    }
    private void hideProgress() {
        mact.hideProgressDialog();
    }
    /**
     * Rechecks sign-in on every resume, so a sign-in or sign-out made elsewhere updates which
     * screen is shown.
     */
    @Override
    public void onResume() {
        super.onResume();
        AppUtils.logFirebaseScreen(getActivity(), getContext(), getClass().getSimpleName());
        Log.d(TAG,"onResume:"+mAuth.getCurrentUser());
        // getView() is non-null here because onCreateView has already returned the inflated
        // layout.
        checkAuthentication(getView());
    }
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Log.d(TAG,"onViewCreated");
    }
}
