/*
 * Backs up the app's local SQLite tables to Firebase Storage and restores them, for a signed-in,
 * non-anonymous user whose permission_recipe preference is true. Export writes each table in
 * prepareTableList to a text file of INSERT statements, zips those files with an info.txt
 * timestamp using the user's uid as the password, uploads the zip to backup_data/<uid>/backup.zip
 * and then deletes the local files. Import downloads that object, unzips it and replays each file
 * into its table inside one outer transaction. If storage permission or sign-in is missing, the
 * flow stops, and the action field remembers which operation was asked for so the permission
 * launchers and refreshScreen can run it again.
 */
package com.norrino.CalTrackerApp;

import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.norrino.CalTrackerApp.database.DatabaseHelper;
import com.norrino.CalTrackerApp.util.AppUtils;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.storage.FileDownloadTask;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageException;
import com.google.firebase.storage.StorageReference;
import com.google.firebase.storage.UploadTask;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

/**
 * Expects to be hosted by MainActivity: the progress, logout and anonymous-login paths cast
 * getActivity() to it, which throws ClassCastException under any other activity.
 */
public class BackupOfflineFragment extends Fragment {
    private static final String TAG = "BackupOfflineFragment";

    private FirebaseAuth mAuth;
    /**
     * Snapshot of the Firebase user taken in onCreate and refreshed only by logout and
     * refreshScreen; every sign-in check and every uid used for paths and passwords reads this
     * cached value.
     */
    private FirebaseUser user;
    /**
     * Holds the keys backup_offline_date, backup_offline_import_date and permission_recipe that
     * this screen reads.
     */
    private SharedPreferences prefs;
    private DatabaseHelper dbHelper;

    private Button export_bt;
    private Button import_bt;
    private Button logout_bt;
    private TextView backup_date_tv;
    private TextView google_account_tv;

    /**
     * Either "export", "import" or empty; it records which operation was interrupted so that a
     * permission result or refreshScreen can replay it.
     */
    private String action = "";
    /**
     * Set only after a successful zip. Indexes 0 to 5 hold the table files, 6 holds info.txt and 7
     * holds the zip, and handleBackupComplete deletes exactly these paths.
     */
    private String[] allFile;
    /**
     * One slot per table in prepareTableList, filled in order by writeExportFileText. The size 6
     * must match the table count: a seventh table would throw ArrayIndexOutOfBoundsException
     * inside that method's catch and fail the export.
     */
    private final String[] backupFileList = new String[6];


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this, onPrepareOptionsMenu below would not be called for this fragment.
        setHasOptionsMenu(true);

        // Preferences file named after the package, private to the app.
        prefs = getContext().getSharedPreferences(getContext().getPackageName(), Activity.MODE_PRIVATE);
        dbHelper = new DatabaseHelper(getContext());

        mAuth = FirebaseAuth.getInstance();

        // May be null or anonymous here; initialAction and the export/import gates handle both
        // cases.
        user = mAuth.getCurrentUser();


    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_backup_offline, container, false);

        initialAction(view);

        return view;
    }

    /**
     * Runs from onCreateView and again from refreshScreen, so it rebinds views and replaces the
     * click listeners on each call. It only ever makes the account rows visible; the logout dialog
     * is what hides logout_bt again.
     */
    private void initialAction(View view ){
        export_bt = view.findViewById(R.id.export_button);
        import_bt = view.findViewById(R.id.import_button);
        logout_bt = view.findViewById(R.id.logout_button);

        //ทำ click action
        export_bt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Log.d(TAG, "click export:" + Build.VERSION.SDK_INT);
                // Runtime permission requests, which the export and import paths make, exist from
                // API 23; on older versions only an alert is shown.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    exportData();
                }else{
                    AppUtils.showDialogAlert("Android version นี้ไม่สามารถใช้งานได้","กรุณา update เป็น version ล่าสุดก่อนเข้าใช้งาน", getParentFragmentManager());
                }
            }
        });

        import_bt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    importData();
                }else{
                    AppUtils.showDialogAlert("Android version นี้ไม่สามารถใช้งานได้","กรุณา update เป็น version ล่าสุดก่อนเข้าใช้งาน", getParentFragmentManager());
                }
            }
        });

        logout_bt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showConfirmLogout();
            }
        });

        backup_date_tv  = view.findViewById(R.id.backup_latest);
        google_account_tv = view.findViewById(R.id.google_account);
        TextView import_title = view.findViewById(R.id.import_title);
        TextView import_date = view.findViewById(R.id.import_latest);

        // Anonymous users are treated like signed-out ones, so the Google account rows and the
        // logout button stay in their layout state.
        if(user!=null && !user.isAnonymous()){
            //existing user

            //render last backup date
            backup_date_tv.setText(prefs.getString("backup_offline_date","-"));

            google_account_tv.setText(user.getDisplayName());
            google_account_tv.setVisibility(View.VISIBLE);
            logout_bt.setVisibility(View.VISIBLE);

            view.findViewById(R.id.google_title).setVisibility(View.VISIBLE);

            // An empty default keeps the import title and date hidden until a value is stored
            // under this key.
            String import_date_pref = prefs.getString("backup_offline_import_date","");
            if(!import_date_pref.equals("")){

                import_date.setText(import_date_pref);
                import_date.setVisibility(View.VISIBLE);
                import_title.setVisibility(View.VISIBLE);
            }

            Log.d(TAG, "signed-in user:" + user.getDisplayName());

        }else {
            //signed out or anonymous user
            Log.d(TAG, "signed out:" + user);
        }
    }

    /**
     * Returns silently when the fragment has no context, so a late call after detaching does
     * nothing.
     */
    public void showConfirmLogout() {
        if (getContext() != null) {
            new MaterialAlertDialogBuilder(getContext())
                    .setTitle("ต้องการ Logout?")
                    .setMessage("กดยืนยันเพื่อทำการ Logout")
                    .setNegativeButton(getResources().getString(R.string.decline), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    })
                    .setPositiveButton(getResources().getString(R.string.confirm), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            // After signOut the cached user becomes null, so later export or
                            // import clicks open the login dialog until refreshScreen reads a new
                            // user.
                            mAuth.signOut();

                            user = mAuth.getCurrentUser();

                            Log.d(TAG, "signed out:" + mAuth.getCurrentUser() + "," + user);

                            // Only the name text and the logout button are reset; the Google title
                            // row made visible in initialAction stays visible.
                            google_account_tv.setText("-");
                            logout_bt.setVisibility(View.GONE);

                            ((MainActivity)getActivity()).loginAnonymous();
                        }
                    })
                    .show();
        }
    }

    /**
     * Unlike hideProgress this does not check getActivity(), so it must be called while the
     * fragment is attached.
     */
    private void showProgress(){
        ((MainActivity)getActivity()).showProgressDialog();
    }

    private void hideProgress(){
        // An upload or download may answer after the user has left this screen.
        if (getActivity() != null) ((MainActivity)getActivity()).hideProgressDialog();
    }

    /**
     * Checks run in a fixed order: the permission_recipe flag first, then a non-anonymous user,
     * then storage permission. Each missing step opens its own dialog or request instead of
     * exporting.
     */
    private void exportData() {
        Log.d(TAG, "exporting data");
        action = "export";

        if(prefs.getBoolean("permission_recipe",false)){

            if(user!=null && !user.isAnonymous()){

                // When permission is missing, isStoragePermissionGranted starts a request and
                // returns false; the launcher callback then calls exportData again because action
                // is "export".
                if (isStoragePermissionGranted()) {

                    //progress
                    showProgress();

                    // Fills backupFileList, or clears it to all nulls on any failure.
                    List<String> tableList = prepareTableList();

                    writeExportFileText(tableList);
                    // A failed write clears backupFileList, so nothing is zipped or uploaded.
                    if (!Arrays.asList(backupFileList).contains(null)) {
                        zipWithPasswordBackupFile();
                    }

                } else {
                    Log.d(TAG,"permission not granted");
                }

            }else{
                openLoginDialog();
            }
        }else{
            //premium upgrade
            openUpgradePremiumDialog();
        }
    }


    /**
     * From Android Q the app-specific external files directory is used, which needs no storage
     * permission; below Q it is the public Documents folder. The result always ends with "/", so
     * callers append bare file names, e.g. Documents + "/" + "info.txt".
     */
    private String getSaveFilePath(){

        Log.d(TAG,"get save file path:" + Build.VERSION.SDK_INT);

        String path;

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q){

            Log.d(TAG,"getsavefile >=Q");

            path = getContext().getExternalFilesDir(null) + "/";

            Log.d(TAG, "Q path:"+path);


        }else{

            Log.d(TAG,"getsavefile <Q " + Build.VERSION.SDK_INT);

            String dir = Environment.DIRECTORY_DOCUMENTS;
            path = Environment.getExternalStoragePublicDirectory(dir) + "/";
            Log.d(TAG, "path:"+path);
        }

        return path;
    }


    /**
     * Writes a timestamp to info.txt, then zips it with the table files, with the uid as
     * the password that importDataFromZipFile uses. On IOException the progress dialog is closed
     * here, because the upload that would close it never starts.
     */
    private void zipWithPasswordBackupFile() {
        //create new file in zip format
        //zip ไฟล์
        String password = user.getUid();


        Log.d(TAG,"zip with password");


        try {

            String save_file_path =  getSaveFilePath();

            // Fixed names, so each export overwrites the previous info.txt and zip in the same
            // folder.
            String infoTxt = save_file_path+"info.txt";
            String zipFile = save_file_path+"caltracker_backup_final.zip";

            //-- เตรียมไฟล์ info.txt --//
            FileOutputStream outputStream = new FileOutputStream(infoTxt);
            // The timestamp is the only content of info.txt; importDataFromZipFile does not read
            // it back.
            outputStream.write(AppUtils.convertTimeToString(Calendar.getInstance().getTimeInMillis()).getBytes());
            outputStream.close();


            //list the table files and info.txt
            List<File> fileList = new ArrayList<>();
            // new File(null) throws NullPointerException, so this loop depends on exportData
            // having checked that no slot of backupFileList is null.
            for (String backupFile : backupFileList) {
                fileList.add(new File(backupFile));
            }
            fileList.add(new File(infoTxt));

            // zip4j adds to an existing archive, so a zip left by a failed upload goes first.
            new File(zipFile).delete();
            AppUtils.zipWithPassword(fileList,zipFile,password);
            Log.d(TAG,"zip finish");

            // copyOf pads the six table paths to length 8; for example, slot 6 becomes the
            // info.txt path and slot 7 the zip path, giving handleBackupComplete one array to
            // delete.
            allFile = Arrays.copyOf(backupFileList,8);
            allFile[6]=infoTxt;
            allFile[7]=zipFile;


            Log.d(TAG,"uploading file:"+zipFile);

            // The progress dialog stays open here; the upload's success or failure listener closes
            // it.
            uploadToFirebase(zipFile);

        } catch (IOException e) {
            e.printStackTrace();
            Log.d(TAG,"error encrypt file:"+e.getMessage());
            FirebaseCrashlytics.getInstance().recordException(e);

            AppUtils.showDialogAlert("พบปัญหาการทำงาน กรุณาลองใหม่อีกครั้ง", "error: "+e.getMessage(), getChildFragmentManager());
            hideProgress();
        }

    }

    private void uploadToFirebase(String file) {

        // One fixed object per uid, so each upload replaces the user's previous backup and import
        // always fetches the latest one.
        String fOriginPath = "backup_data/"+user.getUid()+"/backup.zip";
        StorageReference fStorageRef = FirebaseStorage.getInstance().getReference().child(fOriginPath);

        Log.d(TAG,"file path="+file);
        Log.d(TAG,"firestore file ref:"+fStorageRef.getPath());

        File f = new File(file);
        Uri fileUri = Uri.fromFile(f);

        //upload the file
        fStorageRef.putFile(fileUri).
                addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception exception) {
                        // Closed before the isAdded check, so the progress dialog goes away even
                        // if the user has left this screen.
                        hideProgress();

                        Log.d(TAG,"upload error:"+exception.getMessage());
                        FirebaseCrashlytics.getInstance().recordException(exception);

                        // getParentFragmentManager throws IllegalStateException when the fragment
                        // is no longer attached, so the error dialog is skipped in that case.
                        if (!isAdded()) return;
                        DialogFragment newFragment = LandingDialog.newInstance("Backup ไม่สำเร็จ", "ระบบมีปัญหา,กรุณาลองใหม่อีกครั้ง \n"+exception.getMessage(), R.drawable.ic_error_black_24dp,true);
                        newFragment.show(getParentFragmentManager(), "landingDialog");

                    }
                }).
                addOnSuccessListener(new OnSuccessListener<UploadTask.TaskSnapshot>() {
                    @Override
                    public void onSuccess(UploadTask.TaskSnapshot taskSnapshot) {
                        hideProgress();

                        Log.d(TAG,"upload success:"+taskSnapshot.getUploadSessionUri());

                        // Runs before the isAdded check, so the date is saved and the temp files
                        // are deleted even when the screen is gone.
                        handleBackupComplete();

                        if (!isAdded()) return;
                        DialogFragment newFragment = LandingDialog.newInstance("Backup สำเร็จ", "ข้อมูลได้ถูก backup เรียบร้อยแล้วค่ะ", R.drawable.ic_check_circle_black_24dp,true);
                        newFragment.show(getParentFragmentManager(), "landingDialog");
                    }
                });
    }


    /**
     * Stores the completion time, deletes the eight local files listed in allFile, then updates
     * the visible date.
     */
    private void handleBackupComplete(){
        //บันทึก date
        String dStr = AppUtils.convertTimeToString(Calendar.getInstance().getTimeInMillis());
        prefs.edit().putString("backup_offline_date", dStr).apply();

        deleteTempBackupFile(allFile);

        //show texview
        if (getView() != null) getView().findViewById(R.id.backup_info).setVisibility(View.VISIBLE);

        backup_date_tv.setText(dStr);

        hideProgress();
    }

    private void openLoginDialog(){
        // The "backupOffline" argument is passed to the login dialog, which is shown in this
        // fragment's child manager.
        DialogFragment newFragment = LoginBackupDialog.newInstance("backupOffline");
        newFragment.show(getChildFragmentManager(), "loginBackupDialog");
    }


    /**
     * Builds the path without creating the file on disk. For example, "log_activity" gives
     * "caltracker_backup_log_activity.txt" in the save folder, and these names must match the ones
     * prepareImportList expects inside the zip.
     */
    private File createExportFileText(String fileName){

        String f = "caltracker_backup_" + fileName + ".txt";
        String full_path = getSaveFilePath() + f;

        File mFile = new File(full_path);
        Log.d(TAG, "mFile:"+fileName+","+mFile.getAbsolutePath());

        return mFile;
    }


    /**
     * Writes one file per table, in list order, and records each path in backupFileList at the
     * same index. Any exception stops the loop, shows an alert, nulls every slot and closes the
     * progress dialog, which exportData detects.
     */
    private void writeExportFileText(List<String> tableNameList) {

        Log.d(TAG,"writing export txt");

        try {

            int p=0;
            for (String tname : tableNameList) {

                // Opening the FileOutputStream creates or truncates the file before any data is
                // written.
                File f = createExportFileText(tname);
                FileOutputStream fileOutputStream = new FileOutputStream(f);
                try {

                    // Add BOM
                    fileOutputStream.write(0xef);
                    fileOutputStream.write(0xbb);
                    fileOutputStream.write(0xbf);

                    //construct value for each table
                    String inserts = getTableInsertStatementsNewLine(tname);

                    Log.d(TAG,"insert table:"+tname+","+inserts);

                    //output utf-8 encoding
                    FileWriter writer = new FileWriter(f);

                    writer.append(inserts);
                    writer.flush();
                    writer.close();

                } finally {
                    fileOutputStream.close();
                }

                // The path is recorded only after this table's streams closed without error.
                backupFileList[p] = f.getAbsolutePath();
                p++;

            }

            Log.d(TAG,"finished create insert text:" + tableNameList.size());

        } catch (Exception ex) {
            Log.e(TAG, ex.getMessage(), ex);
            FirebaseCrashlytics.getInstance().recordException(ex);

            AppUtils.showDialogAlert("พบปัญหาการทำงาน กรุณาลองใหม่อีกครั้ง", "", getChildFragmentManager());
            // Clearing every slot, including ones filled by earlier tables in this run, is what
            // makes exportData skip the zip step.
            Arrays.fill(backupFileList, null);
            hideProgress();
        }

    }


    /**
     * Each delete result is only logged; a missing file makes File.delete return false without
     * throwing.
     */
    private void deleteTempBackupFile(String[] files){
        for(String f : files){
            //delete file from storage
            Log.d(TAG,"deleting:"+f);
            boolean delSuccess = new File(f).delete();
            Log.d(TAG,"delete status:"+ delSuccess);
        }
    }

    /**
     * The order is significant: importDataFromZipFile pairs index z of this list with index z of
     * prepareImportList, and backupFileList is filled in the same order.
     */
    private List<String> prepareTableList(){

        List<String> tableNameList = new ArrayList<>();

        tableNameList.add("log");
        tableNameList.add("log_activity");
        tableNameList.add("log_main");
        tableNameList.add("profile");
        tableNameList.add("favorite");
        tableNameList.add("recipe");

        return tableNameList;

    }

    /**
     * Applies the same checks, in the same order, as exportData, but a granted permission leads to
     * a confirmation dialog instead of starting work directly.
     */
    private void importData() {
        Log.d(TAG, "importing data");
        action = "import";

        if(prefs.getBoolean("permission_recipe",false)){

            if(user!=null && !user.isAnonymous()){
                // With no permission, the request started inside isStoragePermissionGranted later
                // calls importData again through the launcher.
                if (isStoragePermissionGranted()) {

                    showDialogConfirmImport();
                }
            }else{
                openLoginDialog();

            }


        }else{
            //premium upgrade
            openUpgradePremiumDialog();
        }
    }

    private void openUpgradePremiumDialog(){
        DialogFragment newFragment = UpgradePremiumDialog.newInstance();
        newFragment.show(getParentFragmentManager(), "upgradePremiumDialog");
    }

    private void downloadAndImport(){
        // Reads the same object path that uploadToFirebase writes.
        String oPath = "backup_data/"+user.getUid()+"/backup.zip";
        StorageReference mStorageRef = FirebaseStorage.getInstance().getReference().child(oPath);

        String save_file_path =  getSaveFilePath();
        // Saved as backup.zip, a different name from the export archive, so a download never
        // overwrites that file.
        String zipFile = save_file_path+"backup.zip";


        File f = new File(zipFile);
        mStorageRef.getFile(f)
                .addOnSuccessListener(new OnSuccessListener<FileDownloadTask.TaskSnapshot>() {
                    @Override
                    public void onSuccess(FileDownloadTask.TaskSnapshot taskSnapshot) {
                        // local temp file has been created
                        Log.d(TAG,"download success:"+taskSnapshot.getTotalByteCount());

                        // Continues only while the fragment is attached; importDataFromZipFile
                        // shows dialogs through the parent fragment manager.
                        if (!isAdded()) return;
                        importDataFromZipFile();
                    }
                }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception exception) {
                // Handle any errors
                hideProgress();
                FirebaseCrashlytics.getInstance().recordException(exception);

                // The error code decides between the "no backup yet" dialog and a generic error
                // dialog.
                int errorCode = ((StorageException) exception).getErrorCode();

                Log.d(TAG,"download error:"+exception.getMessage());
                if (!isAdded()) return;
                DialogFragment newFragment;

                // The code treats -13010 as no backup object existing for this user.
                if(errorCode == -13010){
                    //no file found
                    //message no backup file
                    newFragment = LandingDialog.newInstance("คุณยังไม่มีข้อมูล backup", "กรุณา backup ข้อมูลก่อนเริ่ม import", R.drawable.ic_error_black_24dp,true);
                    newFragment.show(getParentFragmentManager(), "landingDialog");
                }else{
                    newFragment = LandingDialog.newInstance("พบปัญหาในการ Import ข้อมูล", exception.getMessage(), R.drawable.ic_error_black_24dp,true);
                    newFragment.show(getParentFragmentManager(), "landingDialog");
                }


            }
        });
    }


    /**
     * Nothing is downloaded or replaced until the user confirms; cancelling or declining just
     * closes the dialog.
     */
    private void showDialogConfirmImport() {
        new MaterialAlertDialogBuilder(getContext())
                .setTitle("ยืนยันการ import ข้อมูล?")
                .setMessage("ข้อมูลจะถูกแทนที่ โดยข้อมูลที่ backup ไว้")
                .setCancelable(true)
                .setNegativeButton(getResources().getString(R.string.decline), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).setPositiveButton(getResources().getString(R.string.confirm), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                //import data
                showProgress();

                //download
                downloadAndImport();

                // Dismissed after downloadAndImport returns, which only starts the asynchronous
                // download.
                dialog.dismiss();
            }
        }).show();
    }


    /**
     * Unzips with the signed-in user's uid as the password, so only a backup made under the same
     * account opens. If unzip fails, an error is shown and no table is touched.
     */
    private void importDataFromZipFile(){

        String save_file_path =  getSaveFilePath();
        String zipFile = save_file_path+"backup.zip";

        // Files are unzipped into an import subfolder of the save path, which is deleted after the
        // insert step.
        String destDirectory = save_file_path + "import/";

        try {
            // A wrong password, such as a backup made under another uid, or a corrupt zip makes
            // this throw IOException and ends the import before any table is changed.
            AppUtils.unzipWithPassword(zipFile,destDirectory,user.getUid());
            Log.d(TAG,"unzip success:"+zipFile);

        } catch (IOException e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);

            Log.d(TAG,"unzip error:"+e.getMessage());

            hideProgress();
            DialogFragment errorFragment = LandingDialog.newInstance("พบปัญหาในการ Import ข้อมูล", e.getMessage(), R.drawable.ic_error_black_24dp,true);
            errorFragment.show(getParentFragmentManager(), "landingDialog");
            // Returns before the cleanup below, so the downloaded zip and any extracted files stay
            // on disk after an unzip failure.
            return;
        }

        // Index z of both lists must name the same table, e.g. index 2 is
        // caltracker_backup_log_main.txt and table log_main.
        List<String> file_for_insert = prepareImportList(destDirectory);
        List<String> table_for_insert = prepareTableList();

        // All tables share one outer transaction, so a failure in any table rolls back every table.
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        boolean imported = false;
        db.beginTransaction();
        try {
            //insert แต่ละไฟล์ลง database
            for(int z = 0;z<file_for_insert.size();z++){

                Log.d(TAG,"insert file:"+file_for_insert.get(z));
                insertDataToTable(file_for_insert.get(z),table_for_insert.get(z));

            }
            db.setTransactionSuccessful();
            // Set only after every table call returned, so the success dialog means every table
            // was replaced.
            imported = true;
        } catch (SQLiteException e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            Log.d(TAG,"import error:"+e.getMessage());
        } finally {
            db.endTransaction();
        }

        hideProgress();


        DialogFragment newFragment;
        if (imported) {
            newFragment = LandingDialog.newInstance("Import สำเร็จ", "ข้อมูลได้ถูก Import เรียบร้อยแล้วค่ะ", R.drawable.ic_check_circle_black_24dp,true);
        } else {
            newFragment = LandingDialog.newInstance("พบปัญหาในการ Import ข้อมูล", "ระบบมีปัญหา,กรุณาลองใหม่อีกครั้ง", R.drawable.ic_error_black_24dp,true);
        }
        newFragment.show(getParentFragmentManager(), "landingDialog");

        //delete zip file and import folder
        deleteTempBackupFile(new String[]{zipFile});

        File importFolder = new File(destDirectory);
        AppUtils.deleteDirectory(importFolder);

        Log.d(TAG,"finished delete temp import file");

    }

    /**
     * Replaces the whole table with the rows in one backup file. The delete and every insert share
     * one transaction. setTransactionSuccessful is reached only if every line was read and
     * inserted; a missing file, a read error or a bad line ends the transaction in the finally
     * block, rolls back and is rethrown as an SQLiteException, so importDataFromZipFile rolls back
     * every table.
     */
    @SuppressLint("Recycle")
    private void insertDataToTable(String filePath, String tableName){


        // SQLiteOpenHelper.getWritableDatabase hands back the same open database, so the
        // transaction begun here nests inside the one in importDataFromZipFile.
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        String someLine = "";
        FileInputStream fis = null;
        BufferedReader reader = null;

        try{

            Log.d(TAG,"open file paht:"+filePath+",db"+ db.getVersion());

            //clear table
            db.beginTransaction();
            // The table name is concatenated into SQL; it comes from the fixed list in
            // prepareTableList.
            db.execSQL("delete from "+ tableName);

            fis = new FileInputStream(filePath);

            reader = new BufferedReader(new InputStreamReader(fis));

            someLine = reader.readLine();

            while (someLine != null) {
                // A text value may hold line breaks, so lines are joined while a quote is still open.
                String nextLine;
                // For example, the line "INSERT INTO recipe(note) VALUES ('a" has one quote, so
                // the next line "b')" is appended, giving two quotes and the value "a\nb". At end
                // of file the loop stops with the quote still open, and the parser then rejects
                // the line.
                while (countQuotes(someLine) % 2 != 0 && (nextLine = reader.readLine()) != null) {
                    someLine = someLine + "\n" + nextLine;
                }
                Log.d(TAG, "line:" + someLine);

                // Throws SQLiteException on a line it cannot parse, which stops the loop and skips
                // setTransactionSuccessful.
                insertBackupLine(db, tableName, someLine);

                someLine = reader.readLine();
            }

            db.setTransactionSuccessful();
        }catch(IOException ex) {
            // handle exception
            Log.d(TAG,"read database init file error:"+ex.getMessage());

            FirebaseCrashlytics.getInstance().recordException(ex);
            // Wrapped as SQLiteException so the caller's single catch sees read errors too.
            throw new SQLiteException("read backup file error for " + tableName, ex);

        }catch (SQLiteException exe){
            FirebaseCrashlytics.getInstance().recordException(exe);

            Log.d(TAG,"sqlite exceptional:"+ exe.getMessage());
            throw exe;
        }finally{

            Log.d(TAG,"finished insert table:"+tableName);

            // Ending without setTransactionSuccessful rolls back the delete and the inserts;
            // inside the outer transaction it also marks that outer transaction to roll back.
            db.endTransaction();

            if(reader !=null){
                try{
                    reader.close();

                }catch (IOException e){
                    FirebaseCrashlytics.getInstance().recordException(e);

                    Log.e("Error io", "buffer reader close error");

                }
            }

            if(fis!=null){
                try{
                    fis.close();
                }catch (IOException e){
                    FirebaseCrashlytics.getInstance().recordException(e);

                    e.printStackTrace();
                }

            }
        }
    }


    /**
     * An escaped quote is written as two quotes, which adds 2 to the count and keeps the parity,
     * so an odd total means a text value is still open.
     */
    private int countQuotes(String text) {
        int count = 0;
        for (int k = 0; k < text.length(); k++) {
            if (text.charAt(k) == '\'') {
                count++;
            }
        }
        return count;
    }

    /**
     * Accepts only lines of the form INSERT INTO <table>(cols) VALUES (vals) and turns each into a
     * statement with bound arguments. For example, "INSERT INTO profile(name,age) VALUES
     * ('Ann''s',30)" becomes "INSERT INTO profile(name,age) VALUES (?,?)" with arguments "Ann's"
     * and 30L.
     */
    private void insertBackupLine(SQLiteDatabase db, String tableName, String line) {
        String prefix = "INSERT INTO " + tableName + "(";
        String valuesMark = ") VALUES (";
        int valuesAt = line.indexOf(valuesMark);
        // The line must name this exact table, have at least the prefix before ") VALUES (", and
        // end with ")"; anything else fails the whole import.
        if (!line.startsWith(prefix) || valuesAt < prefix.length() || !line.endsWith(")")) {
            throw new SQLiteException("unexpected backup line for " + tableName);
        }

        // The limit -1 keeps empty pieces, so a trailing comma or an empty column list yields an
        // empty name that fails the identifier check.
        String[] columns = line.substring(prefix.length(), valuesAt).split(",", -1);
        StringBuilder sql = new StringBuilder(prefix);
        StringBuilder placeholders = new StringBuilder();
        for (int c = 0; c < columns.length; c++) {
            // Only identifier-shaped names reach the SQL text; values are never put into the SQL
            // string, only bound as arguments.
            if (!columns[c].matches("[A-Za-z_][A-Za-z0-9_]*")) {
                throw new SQLiteException("unexpected column in backup line for " + tableName);
            }
            if (c > 0) {
                sql.append(",");
                placeholders.append(",");
            }
            sql.append(columns[c]);
            placeholders.append("?");
        }
        sql.append(valuesMark).append(placeholders).append(")");

        // The text between the values marker and the final ")", e.g. "'Ann''s',30".
        List<Object> args = parseBackupValues(line.substring(valuesAt + valuesMark.length(), line.length() - 1));
        // A value count that differs from the column count is rejected before executing.
        if (args.size() != columns.length) {
            throw new SQLiteException("column count mismatch in backup line for " + tableName);
        }

        // Arguments are Long, Double, String or null, bound in column order.
        db.execSQL(sql.toString(), args.toArray());
    }

    /**
     * Scans left to right, alternating one value and one comma. Quoted values read up to a single
     * closing quote, with '' turned into one quote; unquoted tokens run to the next comma. For
     * "'a,b',null,2.5" the result is "a,b", null and 2.5. An empty string gives one empty token,
     * which parseBackupNumber rejects.
     */
    private List<Object> parseBackupValues(String values) {
        List<Object> args = new ArrayList<>();
        int n = values.length();
        int pos = 0;
        while (true) {
            if (pos < n && values.charAt(pos) == '\'') {
                StringBuilder text = new StringBuilder();
                pos++;
                while (true) {
                    // Reaching the end inside quotes means the text was never closed.
                    if (pos >= n) {
                        throw new SQLiteException("unterminated text in backup line");
                    }
                    char ch = values.charAt(pos);
                    if (ch == '\'') {
                        // A doubled quote inside text is an escaped quote and the scan continues;
                        // a single quote ends the text.
                        if (pos + 1 < n && values.charAt(pos + 1) == '\'') {
                            text.append('\'');
                            pos += 2;
                        } else {
                            pos++;
                            break;
                        }
                    } else {
                        text.append(ch);
                        pos++;
                    }
                }
                args.add(text.toString());
            } else {
                int end = values.indexOf(',', pos);
                if (end < 0) {
                    end = n;
                }
                // Unquoted tokens are taken exactly as written, so a space around a number makes
                // both number parses fail.
                args.add(parseBackupNumber(values.substring(pos, end)));
                pos = end;
            }

            // The loop ends only exactly at the end; a comma followed by nothing leads to one more
            // empty token, which is rejected.
            if (pos == n) {
                break;
            }
            // After a quoted value the next character must be a comma; e.g. "'a'x" throws here.
            if (values.charAt(pos) != ',') {
                throw new SQLiteException("unexpected value in backup line");
            }
            pos++;
        }
        return args;
    }

    /**
     * "null" becomes SQL NULL, whole numbers such as "30" become Long, and others such as "2.5"
     * become Double; any other text fails the import.
     */
    private Object parseBackupNumber(String token) {
        if (token.equals("null")) {
            return null;
        }
        try {
            return Long.parseLong(token);
        } catch (NumberFormatException e) {
            try {
                return Double.parseDouble(token);
            } catch (NumberFormatException ex) {
                throw new SQLiteException("unexpected value in backup line: " + token);
            }
        }
    }


    /**
     * Produces one INSERT line per row, with columns and values in cursor order and _id left out.
     * Text is quoted with single quotes doubled, the exact form insertBackupLine parses. An empty
     * table name returns an empty string.
     */
    private String getTableInsertStatementsNewLine(String tableName) {
        if (tableName.length() < 1) {
            return "";
        }
        StringBuilder sb = new StringBuilder();

        //select from table
        String query = "SELECT * FROM " + tableName;

        // The cursor is closed at the end of this method.
        Cursor data = dbHelper.select(query);

        // Each statement ends in "\n"; insertDataToTable joins lines while a quote is open.
        while (data.moveToNext()) {//step through each row in result

            //step through each field in row and construct the insert statement

            sb.append("INSERT INTO ");
            sb.append(tableName);
            sb.append("(");

            for(int i=0; i< data.getColumnCount(); i++){

                String col_name = data.getColumnName(i);

                // _id is left out of both the column list and the values, so restored rows are
                // inserted without their original _id values.
                if(col_name.equals("_id")){
                    //skip id
                }else {
                    sb.append(col_name);

                    // A comma follows every kept column except the one at the last cursor index.
                    if(i < data.getColumnCount()-1){
                        sb.append(",");
                    }
                }

            }

            sb.append(") VALUES (");

            for(int i=0; i< data.getColumnCount(); i++){

                if (data.getColumnName(i).equals("_id")) {
                    //skip id
                }else {

                    // Codes 0 to 3 are the Cursor field types null, integer, float and string.
                    switch (data.getType(i)) {
                        case 0: {
                            sb.append("null");
                            break;
                        }
                        case 1: {
                            sb.append(data.getLong(i));
                            break;
                        }
                        case 2: {
                            sb.append(data.getDouble(i));
                            break;
                        }
                        case 3: {
                            String stringValue = data.getString(i);

                            sb.append("'");
                            // Doubling single quotes lets text containing quotes survive the round
                            // trip through countQuotes and parseBackupValues.
                            sb.append(stringValue.replace("'", "''"));
                            sb.append("'");

                            break;
                        }
                        // Any other type code adds no text for the value.
                        default: {
                        }
                    }

                    if (i < data.getColumnCount() - 1) {
                        sb.append(",");//step through each field to append it to end of insert statement
                    }
                }

                // The closing parenthesis is added when the loop reaches the last cursor index,
                // whether or not that column was skipped.
                if(i == data.getColumnCount()-1){
                    sb.append(")");
                }

            }

            sb.append("\n");

        }

        data.close();

        return sb.toString();
    }

    /**
     * File names match the ones createExportFileText produced at export time, in prepareTableList
     * order; f must end with "/".
     */
    private List<String> prepareImportList(String f){

        List<String> fp = new ArrayList<>();

        fp.add(f+"caltracker_backup_log.txt");
        fp.add(f+"caltracker_backup_log_activity.txt");
        fp.add(f+"caltracker_backup_log_main.txt");
        fp.add(f+"caltracker_backup_profile.txt");
        fp.add(f+"caltracker_backup_favorite.txt");
        fp.add(f+"caltracker_backup_recipe.txt");

        return fp;
    }



    // 1. ActivityResultLauncher
    ActivityResultLauncher<String[]> mPermissionResultRead = registerForActivityResult(
            new ActivityResultContracts.RequestMultiplePermissions(),
            result -> {
                // Used from Android Q on, where only read permission is requested.
                Log.d(TAG, "Launcher result read: " + result.toString());

                // Proceeds when any requested permission was granted, replays the pending action
                // once and clears it.
                if (result.containsValue(true)) {

                    Log.d(TAG, "permission read file granted");

                    if (action.equals("export")) {
                        exportData();
                        action = "";
                    } else if (action.equals("import")) {
                        importData();
                        action = "";
                    }

                } else {
                    Log.d(TAG, "Backup read permissions was not granted, request again");
                }
            });

    // 1. ActivityResultLauncher
    ActivityResultLauncher<String[]> mPermissionResultAll = registerForActivityResult(
            new ActivityResultContracts.RequestMultiplePermissions(),
            result -> {
                // Used below Android Q, where read and write are requested together.
                Log.d(TAG, "Launcher result all: " + result.toString());

                // Proceeds only when no permission was refused; initialDirectory then runs before
                // the pending action is replayed.
                if (!result.containsValue(false)) {
                    Log.d(TAG, "Backup permission granted all");

                    //create directory for backup
                    initialDirectory();


                    if (action.equals("export")) {
                        exportData();
                        action = "";
                    } else if (action.equals("import")) {
                        importData();
                        action = "";
                    }

                } else {
                    Log.d(TAG, "Backup permissions was not granted, request again");
                }
            });

    /**
     * Launches one of the two launchers depending on the API level; the result arrives later in
     * that launcher's callback.
     */
    private void askPermission(){
        Log.d(TAG, "ask permission");

        // Above Q and at Q both request only read permission.
        if(Build.VERSION.SDK_INT > Build.VERSION_CODES.Q){
            //>Q
            Log.d(TAG,">Q");
            mPermissionResultRead.launch(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE});

        }else if(Build.VERSION.SDK_INT == Build.VERSION_CODES.Q){
            //==Q
            Log.d(TAG,"==Q");
            mPermissionResultRead.launch(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE});

        }else{
            //<Q
            Log.d(TAG,"<Q");

            // Below Q write access is also needed to save into the public Documents folder that
            // getSaveFilePath returns.
            mPermissionResultAll.launch(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE});

        }

    }

    /**
     * Both permissions are checked, but the API level decides which of them count. From Q only
     * read is needed; below Q both must be granted.
     */
    private boolean checkPermission() {

        int result = ActivityCompat.checkSelfPermission(getActivity(), WRITE_EXTERNAL_STORAGE);

        int result1 = ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE);

        Log.d(TAG, "permission sdk:"+ Build.VERSION.SDK_INT + "," + Build.VERSION_CODES.Q +","+Build.VERSION_CODES.P);
        Log.d(TAG, "permission read:"+result1);
        Log.d(TAG, "permission write:"+result);

        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q) {
            //>Q
            Log.d(TAG,">Q");
            return result1 == PackageManager.PERMISSION_GRANTED;

        } else if(Build.VERSION.SDK_INT == Build.VERSION_CODES.Q){
            //==Q
            Log.d(TAG,"==Q");
            return result1 == PackageManager.PERMISSION_GRANTED;

        } else {
            //<Q
            return result == PackageManager.PERMISSION_GRANTED && result1 == PackageManager.PERMISSION_GRANTED;
        }

    }


    /**
     * Has a side effect: when the check fails it also starts a permission request, so callers just
     * return and rely on the launcher to call them again.
     */
    public boolean isStoragePermissionGranted() {

        if (!checkPermission()) {
            Log.d(TAG, "no permission");
            askPermission();

            return false;
        } else {
            return true;
        }
    }
    /**
     * Below Q it creates CalTracker/backup under external storage if missing, and only logs a
     * failure; from Q on it does nothing.
     */
    private void initialDirectory(){

        //create backup directory only if <Android Q
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q ) {

            //create main folder
            Log.d(TAG,"to create directory");

            File f = new File(Environment.getExternalStorageDirectory() + "/CalTracker/backup");

            if(!f.exists()){
                if(!f.mkdirs()){
                    Log.d(TAG,"Failed to create backup directory");
                }
            }

        }else{
            Log.d(TAG,">=Q not create directory");
        }


    }

    /**
     * Re-reads the current Firebase user, re-renders the account section, then replays a pending
     * export or import by clicking its button, which runs the same checks again. Nothing happens
     * when the view is gone.
     */
    public void refreshScreen(){
        if(getView()!=null){
            //log user for debug
            user = mAuth.getCurrentUser();
            Log.d(TAG,"user after login:"+user.getDisplayName());

            initialAction(getView());

            // action stays set here; it is cleared only in the permission launchers.
            if (action.equals("export")) {
                export_bt.performClick();

            } else if (action.equals("import")) {
                import_bt.performClick();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        //firebase log screen
        AppUtils.logFirebaseScreen(getActivity(), getContext(), this.getClass().getSimpleName());

    }

    /**
     * Hides every listed menu item except m_more; each of these ids must exist in the menu, since
     * findItem would return null and setVisible would then throw.
     */
    @Override
    public void onPrepareOptionsMenu(@NonNull Menu menu) {
        super.onPrepareOptionsMenu(menu);

        MenuItem m_favorite = menu.findItem(R.id.m_favorite);
        m_favorite.setVisible(false);

        MenuItem m_share = menu.findItem(R.id.m_share);
        m_share.setVisible(false);

        MenuItem m_more = menu.findItem(R.id.m_more);
        m_more.setVisible(true);

        //hide noti
        MenuItem m_noti = menu.findItem(R.id.m_noti);
        m_noti.setVisible(false);

        //hide search
        MenuItem m_search = menu.findItem(R.id.m_search);
        m_search.setVisible(false);

        //hide sort
        MenuItem m_sort = menu.findItem(R.id.m_sort);
        m_sort.setVisible(false);

        //hide filter
        MenuItem m_filter = menu.findItem(R.id.m_filter);
        m_filter.setVisible(false);

        MenuItem m_graph = menu.findItem(R.id.m_graph);
        m_graph.setVisible(false);

        MenuItem m_calendar = menu.findItem(R.id.m_calendar);
        m_calendar.setVisible(false);

        MenuItem m_report = menu.findItem(R.id.m_report);
        m_report.setVisible(false);
    }
}
