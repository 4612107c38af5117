/*
 * Backs up six local SQLite tables to Firebase Storage as an encrypted archive and restores them
 * from it. Export runs exportData, writeExportFileText, encryptBackupFile, encrypt and
 * uploadToFirebase: each table becomes a text file of INSERT lines, the files are zipped, the zip
 * is AES/GCM-encrypted with an AndroidKeyStore key, and the ciphertext plus its IV are zipped
 * again and uploaded under the user's uid. Import runs importData, downloadAndImport,
 * importDataFromFile, decrypt and insertDataToTable, which undo each step and replace every
 * table's rows. The field action lets permission and login callbacks replay the interrupted
 * operation, and stepFailed carries failure from one step to the next. prepareTableList and
 * prepareImportList must list tables in the same order, because import pairs them by index.
 */
package com.norrino.CalTrackerApp;

import android.Manifest;
import android.content.Context;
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
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;

import com.norrino.CalTrackerApp.database.DatabaseHelper;
import com.norrino.CalTrackerApp.util.AppUtils;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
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
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableEntryException;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

public class BackupOfflineFragment_encrypt extends Fragment {

    /**
     * Passed to requestPermissions; onRequestPermissionsResult does not compare it, so any
     * permission result reaches that handler.
     */
    private static final int REQUEST_PERMISSION_REF = 1234;

    private static final String TAG = "BackupOfflineFragment";

    private boolean isAllow=false;
    private SharedPreferences prefs;
    private FirebaseUser user;
    private FirebaseAuth mAuth;

    //for showing progressbar
    private ProgressBar progressBar;

    //for db actions
    private DatabaseHelper dbHelper;

    //components
    private TextView backup_date_tv,import_date_tv;
    private TextView google_account_tv,import_title_tv;
    private Button export_bt,import_bt;

    /**
     * Holds "export", "import" or "". exportData and importData set it first, so refreshScreen and
     * onRequestPermissionsResult can rerun the operation that a login or permission prompt
     * interrupted.
     */
    private String action ="";
    /**
     * Has one slot per entry of prepareTableList, filled in the same order by writeExportFileText;
     * a seventh table would overflow the array.
     */
    private String[] backupFileList=new String[6];
    /**
     * Built by encryptBackupFile: indices 0 to 5 are the table text files and 6 to 10 are the
     * other temporary artifacts. It is deleted only after a successful upload.
     */
    private String[] allFile;

    private File localImportFile=null;

    //set when the current export or import step did not complete
    private boolean stepFailed=false;
    /**
     * Runs before onCreateView, so prefs, dbHelper and mAuth are ready when initialAction binds
     * the views.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // The preferences file is named after the package. The same file holds the premium flag
        // "permission_recipe" and the two dates this screen displays.
        prefs=getContext().getSharedPreferences(
                getContext().getPackageName(), Context.MODE_PRIVATE);
        isAllow=prefs.getBoolean("permission_recipe",false);
        dbHelper = new DatabaseHelper(getContext());

        mAuth = FirebaseAuth.getInstance();
        // Captured once here. refreshScreen and the logout button read it again; otherwise later
        // code sees this snapshot.
        user = mAuth.getCurrentUser();
    }

    /**
     * Hides every toolbar item except m_more. Each findItem result is used without a null check,
     * so the host menu must define all ten ids.
     */
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        menu.findItem(R.id.m_favorite).setVisible(false);
        menu.findItem(R.id.m_share).setVisible(false);
        menu.findItem(R.id.m_more).setVisible(true);
        menu.findItem(R.id.m_noti).setVisible(false);
        menu.findItem(R.id.m_search).setVisible(false);
        menu.findItem(R.id.m_sort).setVisible(false);
        menu.findItem(R.id.m_filter).setVisible(false);
        menu.findItem(R.id.m_graph).setVisible(false);
        menu.findItem(R.id.m_calendar).setVisible(false);
        menu.findItem(R.id.m_report).setVisible(false);
    }


    /**
     * Only inflates the layout; binding of buttons and labels happens in initialAction, which
     * refreshScreen also reuses.
     */
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        View view=inflater.inflate(R.layout.fragment_backup_offline,container,false);

        initialAction(view);

        return view;
    }

    /**
     * Rereads the signed-in user and rebinds the screen. If an export or import was pending, it
     * clicks that button again, which re-enters exportData or importData with the new user. It
     * does nothing once the view has been destroyed.
     */
    public void refreshScreen(){
        if(getView()!=null) {
            user = mAuth.getCurrentUser();
            Log.d(TAG, "user after login:" + user.getDisplayName());
            initialAction(getView());
            if(action.equals("export"))
                export_bt.performClick();
            else if(action.equals("import"))
                import_bt.performClick();
        }
    }

    /**
     * Sends anonymous users to the login dialog; signed-in or absent users get the screen rebuilt.
     * A null view falls back to the fragment's current view.
     */
    private void checkAuthentication(@Nullable View view){
        if(view==null){view=getView();}
        if (user != null) {
            Log.d(TAG,"current firebase user:"+user.getUid()+","+user.getProviderId());
            if(user.isAnonymous()){
                openLoginDialog();
            }
            else {
                initialAction(view);
            }
        } else {
            initialAction(view);
        }
    }

    /**
     * Safe to call repeatedly: each call looks the views up again and replaces the click
     * listeners, so a refreshed screen never keeps stale handlers.
     */
    private void initialAction(View view) {

        export_bt=(Button) view.findViewById(R.id.export_button);
        import_bt=(Button) view.findViewById(R.id.import_button);
        Button logoutButton = (Button) view.findViewById(R.id.logout_button);

        export_bt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Export needs API 23 because generateSecretKey builds a KeyGenParameterSpec;
                // older devices only get an alert dialog.
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    exportData();
                }else{
                    AppUtils.showDialogAlert("Android version นี้ไม่สามารถใช้งานได้","กรุณา update เป็น version ล่าสุดก่อนเข้าใช้งาน",getParentFragmentManager());
                }
            }
        });

        import_bt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    importData();
                }else{
                    AppUtils.showDialogAlert("Android version นี้ไม่สามารถใช้งานได้","กรุณา update เป็น version ล่าสุดก่อนเข้าใช้งาน",getParentFragmentManager());
                }
            }
        });

        // After signOut the current user becomes null, so later exportData and importData calls
        // route to the login dialog. The labels already on screen are not updated here.
        logoutButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mAuth.signOut();
                user = mAuth.getCurrentUser();
                Log.d(TAG, "signed out:" +mAuth.getCurrentUser()+","+user);
            }
        });

        progressBar     =(ProgressBar) view.findViewById(R.id.progress);
        backup_date_tv  =(TextView) view.findViewById(R.id.backup_latest);
        google_account_tv   =(TextView) view.findViewById(R.id.google_account);
        import_title_tv     =(TextView) view.findViewById(R.id.import_title);
        import_date_tv      =(TextView) view.findViewById(R.id.import_latest);


        // Signed-out and anonymous users keep the layout's default labels. Signed-in users see
        // their name, the last backup date ("-" if none is stored), and the import date only when
        // a non-empty one is stored.
        if (user == null || user.isAnonymous()) {
            Log.d(TAG, "signed out:" + user);
        } else {
            backup_date_tv.setText(prefs.getString("backup_offline_date","-"));
            google_account_tv.setText(user.getDisplayName());
            google_account_tv.setVisibility(View.VISIBLE);
            view.findViewById(R.id.google_title).setVisibility(View.VISIBLE);
            String importDate=prefs.getString("backup_offline_import_date","");
            if(!importDate.equals("")) {
                import_date_tv.setText(importDate);
                import_date_tv.setVisibility(View.VISIBLE);
                view.findViewById(R.id.import_title).setVisibility(View.VISIBLE);
            }
            Log.d(TAG, "signed-in user:" + user.getDisplayName());
        }
    }

    /**
     * Both progress helpers cast the host activity to MainActivity, so this fragment must be
     * hosted by MainActivity.
     */
    private void showProgress(){
        ((MainActivity)getActivity()).showProgressDialog();
    }
    private void hideProgress(){
        ((MainActivity)getActivity()).hideProgressDialog();
    }


    /**
     * Checks run in a fixed order: premium flag, then a non-anonymous user, then storage
     * permission. A missing permission triggers a request and returns; onRequestPermissionsResult
     * calls this method again. After showProgress, the progress indicator is hidden on each
     * failure path or by the upload callbacks.
     */
    private void exportData(){
        Log.d(TAG,"exporting data");

        action="export";
        if(prefs.getBoolean("permission_recipe",false)) {
            if (user != null && !user.isAnonymous()) {
                if (isStoragePermissionGranted()) {
                    showProgress();
                    List<String> tableList=null;
                    // The backup folder is created before any table file is written into it,
                    // because createExportFileText builds every path inside this folder.
                    File folder = new File(Environment.getExternalStorageDirectory() +
                            "/CalTracker/backup");
                    if (!folder.exists()) {
                        Log.d(TAG,"create directory");
                        folder.mkdirs();
                    }
                    tableList=prepareTableList();
                    writeExportFileText(tableList);
                    // Encryption runs only when every table file was written; otherwise
                    // writeExportFileText has already hidden the progress indicator and shown an
                    // alert.
                    if(!stepFailed)
                        encryptBackupFile();
                } else {
                    Log.d(TAG, "permission not granted");
                }
            } else {
                openLoginDialog();
            }
        }else{
            ((MainActivity)getActivity()).openUpgradePremiumDialog();
        }
    }
    /**
     * Every upload goes to the same object path, backup_data/<uid>/backup.zip. A new backup
     * therefore replaces the previous one, and downloadAndImport reads the same path.
     */
    private void uploadToFirebase(String filePath){
        StorageReference storageRef = FirebaseStorage.getInstance().getReference();
        StorageReference backupRef = storageRef.child("backup_data/" + user.getUid()+"/backup.zip");


        Log.d(TAG,"file path="+filePath);
        Uri uri=Uri.fromFile(new File(filePath));
        Log.d(TAG,"firestore file ref:"+backupRef.getPath());
        UploadTask uploadTask = backupRef.putFile(uri);
        // On failure the temporary files stay on disk, because only handleBackupComplete deletes
        // them.
        uploadTask.addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception exception) {
                // Handle unsuccessful uploads
                hideProgress();
                Log.d(TAG,"upload error:"+exception.getMessage());

                LandingDialog.newInstance("Backup ไม่สำเร็จ",
                        "ระบบมีปัญหา,กรุณาลองใหม่อีกครั้ง \n"+exception.getMessage(),
                        R.drawable.ic_error_black_24dp
                        ,true).show(getParentFragmentManager(),"landingDialog");
            }
        }).addOnSuccessListener(new OnSuccessListener<UploadTask.TaskSnapshot>() {
            @Override
            public void onSuccess(UploadTask.TaskSnapshot taskSnapshot) {
                hideProgress();
                Log.d(TAG,"upload success:"+taskSnapshot.getUploadSessionUri());

                //save current date to prefs
                handleBackupComplete();

                LandingDialog.newInstance("Backup สำเร็จ",
                        "ข้อมูลได้ถูก backup เรียบร้อยแล้วค่ะ",
                        R.drawable.ic_check_circle_black_24dp
                        ,true).show(getParentFragmentManager(),"landingDialog");
            }
        });
    }
    /**
     * Called from the upload success listener. It stores the formatted time in
     * "backup_offline_date", which initialAction reads on later visits, then deletes the eleven
     * paths in allFile. getView() is used without a null check, so the fragment must still have
     * its view when the upload finishes.
     */
    private void handleBackupComplete(){
        //set prefs date
        long current=java.util.Calendar.getInstance().getTimeInMillis();
        String dateStr= AppUtils.convertTimeToString(current);
        prefs.edit().putString("backup_offline_date",dateStr).apply();
        deleteTempBackupFile(allFile);
        //set date visible
        getView().findViewById(R.id.backup_info).setVisibility(View.VISIBLE);
        backup_date_tv.setText(dateStr);
        hideProgress();

    }

    /**
     * Shown through the child fragment manager with the source "backupOffline", so the dialog is
     * tied to this fragment.
     */
    private void openLoginDialog() {
        LoginBackupDialog.newInstance("backupOffline").show(getChildFragmentManager(), "loginBackupDialog");
    }

    /**
     * Only builds the path and does not create the file. For example, table "log" maps to
     * .../CalTracker/backup/caltracker_backup_log.txt, and prepareImportList expects the same file
     * names after the import is unzipped.
     */
    private File createExportFileText(String table){

        String filename = "caltracker_backup_"+table+".txt";
        String saveFilePath = Environment.getExternalStorageDirectory() + "/CalTracker/backup/" + filename;
        File mFile=new File(saveFilePath);
        Log.d(TAG,"mFile:"+table+","+mFile.getAbsolutePath());
        return mFile;
    }
    /**
     * Resets stepFailed and then writes one file per table, in list order. The first exception
     * skips the remaining tables, sets stepFailed, hides the progress indicator and shows an
     * alert, so exportData does not go on to encrypt.
     */
    private void writeExportFileText(List<String> tableList){
        Log.d(TAG,"writing export txt");
        stepFailed=false;

            try {
                int i=0;
                for(String s :tableList){
                    File mFile=createExportFileText(s);
                    try (FileOutputStream fOut = new FileOutputStream(mFile)) {
                    fOut.write(0xef);
                    fOut.write(0xbb);
                    fOut.write(0xbf);

                    // Reads all rows of the table from the database as newline-separated INSERT
                    // statements; an empty table yields an empty file.
                    String text=getTableInsertStatementsNewLine(s);

                    Log.d(TAG,"insert table:"+s+","+text);
                    try (FileWriter out = new FileWriter(mFile)) {
                    out.append(text);
                    out.flush();
                    out.close();
                    }
                    fOut.close();
                    }
                    // The slot index follows the order of tableList, so backupFileList[0] is the
                    // log table and backupFileList[5] is the recipe table.
                    backupFileList[i]=mFile.getAbsolutePath();
                    i++;
                }
            }
            catch(Exception e) {
                stepFailed=true;
                hideProgress();
                Log.e(TAG,e.getMessage(),e);
                AppUtils.showDialogAlert("พบปัญหาการทำงาน กรุณาลองใหม่อีกครั้ง","",getChildFragmentManager());
            }
    }

    /**
     * Zips the six table files, writes a timestamp to info.txt, and calls encrypt. On success it
     * records every temporary path for cleanup and starts the upload, which finishes later in a
     * callback. File names here must agree with the names importDataFromFile expects after
     * download.
     */
    private void encryptBackupFile(){
        try{
            String dir=Environment.getExternalStorageDirectory() + "/CalTracker/backup/";
            String zipFile=dir+"caltracker_backup.zip";
            String encFile=dir+"caltracker_backup.enc";
            String ivFile=dir+"iv";
            String infoFile=dir+"info.txt";
            String finalZip=dir+"caltracker_backup_final.zip";

            AppUtils.zip(backupFileList,zipFile);

            FileOutputStream fos = new FileOutputStream(infoFile);
            long now=java.util.Calendar.getInstance().getTimeInMillis();
            fos.write(AppUtils.convertTimeToString(now).getBytes());
            fos.close();

            //run encrypt function
            encrypt(zipFile,encFile,ivFile,finalZip);
            // encrypt reports failure through stepFailed instead of throwing, and it has already
            // hidden the progress indicator, so this branch only alerts and stops before anything
            // is uploaded.
            if(stepFailed){
                AppUtils.showDialogAlert("พบปัญหาการทำงาน กรุณาลองใหม่อีกครั้ง","",getChildFragmentManager());
                return;
            }

            //temp files deleted after a successful upload
            allFile=Arrays.copyOf(backupFileList,11);
            allFile[6]=encFile;
            allFile[7]=ivFile;
            allFile[8]=infoFile;
            allFile[9]=zipFile;
            allFile[10]=finalZip;

            //upload finalZip
            Log.d(TAG,"uploading file:"+finalZip);
            uploadToFirebase(finalZip);

        }catch (IOException ex){
            ex.printStackTrace();
            Log.d(TAG,"error encrypt file:"+ex.getMessage());
            AppUtils.showDialogAlert("พบปัญหาการทำงาน กรุณาลองใหม่อีกครั้ง","",getChildFragmentManager());
            hideProgress();

        }
    }

    /**
     * A failed delete is only logged, and the loop continues with the next path.
     */
    private void deleteTempBackupFile(String[] filelist){
        for(int i=0;i<filelist.length;i++){
            Log.d(TAG,"deleting:"+filelist[i]);
            boolean isSuccess=new File(filelist[i]).delete();
            Log.d(TAG,"delete status:"+isSuccess);
        }
    }
    /**
     * Encrypts with a newly generated keystore key. Initialising without parameters lets the
     * cipher pick the IV, which is saved to its own file because decrypt must rebuild the same GCM
     * parameters. The ciphertext and IV are then zipped into finalFilename. Any exception,
     * including a null key from generateSecretKey, sets stepFailed and hides the progress
     * indicator.
     */
    private void encrypt(String originalFilename,String encryptedFilename,String ivFilename,String finalFilename){
        stepFailed=false;
        Log.d(TAG,"encrypting file:"+originalFilename);
        try(
            // Here you read the cleartext.
            FileInputStream fis = new FileInputStream(originalFilename);
            // This stream write the encrypted text. This stream will be wrapped by another stream.
            FileOutputStream fos = new FileOutputStream(encryptedFilename);
            FileOutputStream fos2 = new FileOutputStream(ivFilename)){

            Log.d(TAG,"start get secretKey");
            SecretKey secretKey=generateSecretKey();

            // Get Cipher Instance
            Log.d(TAG,"start cipher");
            // The transformation must match the key spec in generateSecretKey (GCM block mode, no
            // padding); a keystore key created for those modes cannot be used with a different
            // transformation.
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");

            // Initialize Cipher for ENCRYPT_MODE
            cipher.init(Cipher.ENCRYPT_MODE, secretKey);
            //save iv
            byte[] iv = cipher.getIV();

            Log.d(TAG,"get iv:"+iv.length+","+iv);
            fos2.write(iv);
            fos2.close();

            // Create CipherOutputStream to Encrypt
            CipherOutputStream cipherOutputStream = new CipherOutputStream(fos, cipher);

            Log.d(TAG,"start reading file");

            // Read bytes
            byte[] bytes = new byte[8];
            int b = -1;

            while ((b=fis.read(bytes)) != -1) {
                cipherOutputStream.write(bytes, 0, b);
            }

            cipherOutputStream.flush();
            // Closing the CipherOutputStream runs doFinal, which writes the GCM authentication tag
            // to the .enc file. The zip below must come after this close, or the archive would
            // hold an incomplete ciphertext.
            cipherOutputStream.close();
            fis.close();

            Log.d(TAG,"finished encrypt");

            // The uploaded archive holds only the ciphertext and its IV, never the key. Decrypting
            // therefore needs the "backupKey" entry in this device's AndroidKeyStore.
            AppUtils.zip(new String[]{encryptedFilename,ivFilename},finalFilename);
            Log.d(TAG,"finished zip the encrypted file");

        }catch (Exception ex){
            stepFailed=true;
            Log.d(TAG,"encrypt error:"+ex.getMessage());
            hideProgress();
        }
    }

    /**
     * Creates an AES key under the alias "backupKey" that allows encryption and decryption with
     * GCM and no padding. It returns null below API 23 or when generation throws, and the
     * following cipher.init then fails inside encrypt's catch.
     */
    private SecretKey generateSecretKey(){
        SecretKey secretKey=null;
        try{
            KeyGenerator keyGenerator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");

            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                keyGenerator.init(new KeyGenParameterSpec.Builder("backupKey",
                        KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                        .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                        .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                        .build());
                secretKey = keyGenerator.generateKey();
            }else{
                AppUtils.showDialogAlert("Android version นี้ไม่สามารถใช้งานได้","กรุณา update เป็น version ล่าสุดก่อนเข้าใช้งาน",getParentFragmentManager());
            }

        }catch (NoSuchAlgorithmException | NoSuchProviderException | InvalidAlgorithmParameterException ex){
            ex.printStackTrace();
        }

        return secretKey;
    }

    /**
     * Loads AndroidKeyStore (the null load parameter is how that provider is opened), logs the
     * aliases, and returns the "backupKey" secret. If the alias is missing, getEntry yields null
     * and the call on it throws a NullPointerException. That exception is not among those caught
     * here, so it propagates to decrypt's catch.
     */
    private SecretKey getSecretKey() {
        SecretKey secretKey =null;
        try {
            KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
            keyStore.load(null);

            ArrayList<String> aliases = Collections.list(keyStore.aliases());
            Log.d(TAG,"getSecretKey:"+aliases.size()+","+keyStore.size());
            for(int i=0;i<aliases.size();i++){
                Log.d(TAG,"keystore alias:"+aliases.get(i));
            }
            final KeyStore.SecretKeyEntry secretKeyEntry = (KeyStore.SecretKeyEntry) keyStore.getEntry("backupKey", null);
            secretKey = secretKeyEntry.getSecretKey();
            Log.d(TAG,"secret key:"+secretKey.toString());
        } catch (KeyStoreException | CertificateException | NoSuchAlgorithmException | UnrecoverableEntryException | IOException e) {
            e.printStackTrace();
            Log.d(TAG,"getSecretKey exception:"+e.getMessage());
        }
        return secretKey;
    }

    /**
     * Mirrors encrypt: it reads the IV file, initialises AES/GCM with a 128-bit tag and the
     * keystore key, and streams plaintext into originalFilename. GCM checks the tag at the end of
     * the stream, so a wrong key, a changed IV or altered ciphertext throws. That exception is
     * caught below, setting stepFailed and hiding the progress indicator.
     */
    private void decrypt(String encryptedFilename, String originalFilename, String ivFilename) {
        stepFailed=false;
        try {
            Log.d(TAG, "decrypting file:" + encryptedFilename);

            SecretKey secretKey = getSecretKey();
            Log.d(TAG, "secret key:" + secretKey);
            Log.d(TAG, "secret key:" + secretKey.getAlgorithm());
            Log.d(TAG, "file:" + encryptedFilename + "," + originalFilename);
            try (FileInputStream fis = new FileInputStream(encryptedFilename);
            // This stream writes the decrypted text.
            FileOutputStream fos = new FileOutputStream(originalFilename);
            FileInputStream fis2 = new FileInputStream(ivFilename)) {
            Log.d(TAG, "fis:" + fis.toString());
            Log.d(TAG, "fos:" + fos.toString());

            // Reads the first 12 bytes of the IV file, the usual GCM nonce length.
            byte[] iv = new byte[12];
            fis2.read(iv,0,12);
            Log.d(TAG, "iv:" + iv);

            // Get Cipher Instance
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            Log.d(TAG, "cipher:" + cipher.getAlgorithm());

            // Initialize Cipher for DECRYPT_MODE
            cipher.init(Cipher.DECRYPT_MODE, secretKey,new GCMParameterSpec(128, iv));
            Log.d(TAG, "after cipher init");
            // Create CipherInputStream to Decrypt
            CipherInputStream cipherInputStream = new CipherInputStream(fis, cipher);

            Log.d(TAG, "cipher");
            // Read bytes
            byte[] bytes = new byte[8];
            int b = -1;

            while ((b=cipherInputStream.read(bytes)) != -1) {
                Log.d(TAG, "writing:" + b);
                fos.write(bytes, 0, b);
            }
            fos.flush();
            fos.close();
            cipherInputStream.close();

            Log.d(TAG, "finished decrypt");
            }

        } catch (Exception ex) {
            stepFailed=true;
            Log.d(TAG, "decrypt error:" + ex.getMessage());
            hideProgress();
        }
    }

    /**
     * Fixed order of the six exported tables. backupFileList has exactly six slots, and
     * importDataFromFile pairs these names by index with prepareImportList.
     */
    private List<String> prepareTableList(){
        List<String> tables=new ArrayList<>();
        tables.add("log");
        tables.add("log_activity");
        tables.add("log_main");
        tables.add("profile");
        tables.add("favorite");
        tables.add("recipe");
        return tables;
    }


    /**
     * Uses the same gate as exportData. If permission is missing, the request is made and nothing
     * else happens until onRequestPermissionsResult calls this method again. Otherwise the user
     * confirms before any download begins.
     */
    private void importData(){
        Log.d(TAG,"importing data");

        action="import";
        if(prefs.getBoolean("permission_recipe",false)) {
            //authenticate
            if (user != null && !user.isAnonymous()) {
                if (isStoragePermissionGranted()) {
                    showDialogConfirmImport();
                }
            } else {
                openLoginDialog();
            }
        }else{
            ((MainActivity)getActivity()).openUpgradePremiumDialog();
        }

    }

    /**
     * Downloads the uploaded object to backup/backup.zip. The import continues asynchronously in
     * the success listener through importDataFromFile.
     */
    private void downloadAndImport(){

        File folder = new File(Environment.getExternalStorageDirectory() +
                "/CalTracker/backup");
        if (!folder.exists()) {
            Log.d(TAG, "create directory");
            folder.mkdirs();
        }

        // Create a reference to the file to download
        FirebaseStorage storage = FirebaseStorage.getInstance();
        StorageReference storageRef = storage.getReference();
        StorageReference backupRef = storageRef.child("backup_data/" + user.getUid() + "/backup.zip");

        String dir=Environment.getExternalStorageDirectory() + "/CalTracker/backup/";
        String filename="backup.zip";
        File localFile=new File(dir+filename);

        backupRef.getFile(localFile).addOnSuccessListener(new OnSuccessListener<FileDownloadTask.TaskSnapshot>() {
            @Override
            public void onSuccess(FileDownloadTask.TaskSnapshot taskSnapshot) {
                Log.d(TAG, "download success:" + taskSnapshot.getTotalByteCount());
                importDataFromFile();
            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception exception) {
                hideProgress();
                // The cast assumes every failure is a StorageException. ERROR_OBJECT_NOT_FOUND
                // means nothing has been uploaded for this uid yet, so that case gets its own
                // dialog; other errors show the exception message.
                int errorCode = ((StorageException) exception).getErrorCode();
                String errorMessage = exception.getMessage();
                Log.d(TAG, "download error:" + errorMessage);
                if(errorCode== StorageException.ERROR_OBJECT_NOT_FOUND)
                    LandingDialog.newInstance("คุณยังไม่มีข้อมูล backup",
                            "กรุณา backup ข้อมูลก่อนเริ่ม import",
                            R.drawable.ic_error_black_24dp
                            ,true).show(getParentFragmentManager(),"landingDialog");
                else{
                    LandingDialog.newInstance("พบปัญหาในการ Import ข้อมูล",
                            exception.getMessage(),
                            R.drawable.ic_error_black_24dp
                            ,true).show(getParentFragmentManager(),"landingDialog");
                }
            }
        });
    }

    /**
     * Only the positive button starts work: it shows progress and then downloads. Cancelling or
     * declining leaves the database untouched.
     */
    private void showDialogConfirmImport() {
        new MaterialAlertDialogBuilder(getContext())
                .setTitle("ยืนยันการ import ข้อมูล?")
                .setMessage("ข้อมูลจะถูกแทนที่ โดยข้อมูลที่ backup ไว้")
                .setCancelable(true)
                .setNegativeButton(getResources().getString(R.string.decline), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }})
                .setPositiveButton(getResources().getString(R.string.confirm), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        showProgress();
                        downloadAndImport();
                        dialog.dismiss();

                    }
                })
                .show();


    }

    /**
     * Unzips the download so that caltracker_backup.enc and iv appear in the backup folder under
     * the names encrypt used. It then decrypts to caltracker_import.zip, unzips that into import/
     * and reloads each table. Errors from either unzip are only logged; missing files then make
     * decrypt or insertDataToTable set stepFailed.
     */
    private void importDataFromFile(){
        String dir=Environment.getExternalStorageDirectory() + "/CalTracker/backup/";

        String zipFilename=dir+"backup.zip";
        String encryptedFilename=dir+"caltracker_backup.enc";
        String afterDecryptFilename=dir+"caltracker_import.zip";
        String ivFile=dir+"iv";
        String afterUnzipFilePath=dir+"import/";

        //unzip backup.zip
        try {
            AppUtils.unzip(zipFilename,dir);
            Log.d(TAG,"unzip1 success:"+zipFilename);
        } catch (IOException e) {
            e.printStackTrace();
            Log.d(TAG,"unzip1 error:"+e.getMessage());
        }

        // decrypt resets stepFailed, so the check below sees only decryption errors, and decrypt
        // has already hidden the progress indicator on failure.
        decrypt(encryptedFilename,afterDecryptFilename,ivFile);
        if(stepFailed){
            AppUtils.showDialogAlert("พบปัญหาการทำงาน กรุณาลองใหม่อีกครั้ง","",getChildFragmentManager());
            return;
        }
        Log.d(TAG,"decrypt success:"+afterDecryptFilename);

        try{
            //unzip
            AppUtils.unzip(afterDecryptFilename,afterUnzipFilePath);
            Log.d(TAG,"unzip2 success:"+afterDecryptFilename);
        } catch (IOException e) {
            e.printStackTrace();
            Log.d(TAG,"unzip2 error:"+e.getMessage());
        }

        List<String> fileList=prepareImportList(afterUnzipFilePath);
        List<String> tables=prepareTableList();
        // File i is loaded into table i. A failed table sets stepFailed but the loop continues, so
        // the other tables are still replaced and the final alert reports any failure.
        for(int i=0;i<fileList.size();i++)
        {
            Log.d(TAG,"insert file:"+fileList.get(i));
            insertDataToTable(fileList.get(i),tables.get(i));
        }

        hideProgress();
        if(stepFailed){
            AppUtils.showDialogAlert("พบปัญหาการทำงาน กรุณาลองใหม่อีกครั้ง","",getChildFragmentManager());
            return;
        }

        LandingDialog.newInstance("Import สำเร็จ",
        "ข้อมูลได้ถูก Import เรียบร้อยแล้วค่ะ",
        R.drawable.ic_check_circle_black_24dp
        ,true).show(getParentFragmentManager(),"landingDialog");
        Log.d(TAG,"finished delete temp import file");
    }

    //insert records to db from txt file
    private void insertDataToTable(String filename,String tableName){
        // Inside one transaction, deletes every row, then runs each line of the file only if it
        // matches insertLinePattern for this table. A non-matching line, a read error or a missing
        // file skips setTransactionSuccessful, so endTransaction rolls back, including the delete,
        // and the table keeps its old rows. An empty file commits, leaving the table empty.
        Log.d(TAG,"insert table:"+tableName);
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        BufferedReader br = null;
        FileInputStream fis=null;
        try {
            Log.d(TAG,"open file paht:"+filename+",db"+db.getVersion());
            db.beginTransaction();

            db.execSQL("delete from " + tableName);
            fis = new FileInputStream(filename);
            br = new BufferedReader(new InputStreamReader(fis));
            Pattern insertPattern=insertLinePattern(tableName);
            String line=br.readLine();
            while (line != null) {
                Log.d(TAG,"line:"+line);
                // Only the exact statement shape produced by getTableInsertStatementsNewLine for
                // this table is executed. Any other text in the file aborts the whole table.
                if(!insertPattern.matcher(line).matches()){
                    throw new SQLiteException("unexpected statement for table "+tableName);
                }
                db.execSQL(line);
                line=br.readLine();
            }
            db.setTransactionSuccessful();

        }catch(IOException ioe){
            stepFailed=true;
            Log.d(TAG,"read database init file error:"+ioe.getMessage());

        }catch(SQLiteException ex){
            stepFailed=true;
            Log.d(TAG,"sqlite exceptional:"+ex.getMessage());
        }finally{
            Log.d(TAG,"finished insert table:"+tableName);
            db.endTransaction();
            if (br != null) {
                try {
                    br.close();
                } catch (IOException e) {
                    Log.e("Error io", "buffer reader close error");
                }
            }

            if(fis!=null) {
                try {
                    fis.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }

            }
        }

    }

    //matches one line as written by getTableInsertStatementsNewLine for the given table
    private static Pattern insertLinePattern(String tableName){
        // A value is null, a number with an optional fraction and exponent (Double.toString gives
        // forms like 1.5E-4), or a quoted string with quotes doubled. For example, INSERT INTO
        // log(name,kcal) VALUES ('it''s',250) matches. Pattern.quote makes the table name literal,
        // and empty column and value lists are also accepted.
        String value="(?:null|-?\\d+(?:\\.\\d+)?(?:E-?\\d+)?|'(?:[^']|'')*')";
        return Pattern.compile("INSERT INTO "+Pattern.quote(tableName)
                +"\\((?:\\w+(?:,\\w+)*)?\\) VALUES \\((?:"+value+"(?:,"+value+")*)?\\)");
    }

    /**
     * Emits one INSERT per row, one per line, and leaves out the _id column from both lists. For
     * example, the row (_id=3, name=Tom's, kcal=250) becomes INSERT INTO t(name,kcal) VALUES
     * ('Tom''s',250). Integers and floats use Java's toString forms and strings double their
     * single quotes, which is exactly the grammar insertLinePattern accepts.
     */
    private String getTableInsertStatementsNewLine(String table){
        if(table.length() < 1)
            return "";

        StringBuilder strBuilder = new StringBuilder();
        Cursor cursor = dbHelper.select("SELECT * FROM "+table);

        while (cursor.moveToNext()) {
            strBuilder.append("INSERT INTO "+table+"(");
            for (int i = 0; i < cursor.getColumnCount(); i++) {
                String columnName=cursor.getColumnName(i);
                if(!columnName.equals("_id")) {
                    strBuilder.append(columnName);
                    if (i < cursor.getColumnCount() - 1) {
                        strBuilder.append(",");
                    }
                }
            }
            strBuilder.append(") VALUES (");
            for (int i = 0; i < cursor.getColumnCount(); i++) {
                String columnName=cursor.getColumnName(i);
                if(!columnName.equals("_id")) {
                    switch (cursor.getType(i)) {
                        case Cursor.FIELD_TYPE_NULL:
                            strBuilder.append("null");
                            break;
                        case Cursor.FIELD_TYPE_FLOAT:
                            strBuilder.append(Double.toString(cursor.getDouble(i)));
                            break;
                        case Cursor.FIELD_TYPE_INTEGER:
                            strBuilder.append(Long.toString(cursor.getLong(i)));
                            break;
                        case Cursor.FIELD_TYPE_STRING:
                            String str = cursor.getString(i).replace("'", "''");
                            strBuilder.append("'" + str + "'");
                            break;
                    }
                    if (i < cursor.getColumnCount() - 1) {
                        strBuilder.append(",");
                    }
                }
                // The closing parenthesis is tied to the last column index and not to the last
                // value written, so it is appended even when that column is _id.
                if (i == cursor.getColumnCount() - 1) {
                    strBuilder.append(")");
                }
            }
            strBuilder.append("\n");
        }
        cursor.close();

        return strBuilder.toString();
    }
    /**
     * Builds one multi-row statement for the whole table, _id included, e.g. INSERT INTO t VALUES
     * (1,'a'),(2,'b'); and returns "" when the table has no rows, since strBuilder then stays
     * empty.
     */
    private String getTableInsertStatements(String table){
        if(table.length() < 1)
            return "";

        StringBuilder strBuilder = new StringBuilder();
        Cursor cursor = dbHelper.select("SELECT * FROM "+table);
        cursor.getCount();

        while (cursor.moveToNext()) {
            for (int i = 0; i < cursor.getColumnCount(); i++) {
                if (i == 0) strBuilder.append(" (");

                switch(cursor.getType(i)) {
                    case Cursor.FIELD_TYPE_NULL:
                        strBuilder.append("null");
                        break;
                    case Cursor.FIELD_TYPE_FLOAT:
                        strBuilder.append(Double.toString(cursor.getDouble(i)));
                        break;
                    case Cursor.FIELD_TYPE_INTEGER:
                        strBuilder.append(Long.toString(cursor.getLong(i)));
                        break;
                    case Cursor.FIELD_TYPE_STRING:
                        String str=cursor.getString(i).replace("'","''");
                        strBuilder.append("'" + str + "'");
                        break;
                }
                if (i < cursor.getColumnCount() - 1) {
                    strBuilder.append(",");
                }

                if (i == cursor.getColumnCount() - 1) {
                    strBuilder.append(")");
                }
            }
            // A comma separates row groups, and isLast leaves it off after the final row.
            if(!cursor.isLast())
                strBuilder.append(",");
        }
        if(strBuilder.length()>1){
            return "INSERT INTO "+table+" VALUES "+strBuilder.toString()+";";
        }

        return "";
    }

    /**
     * Same file names as createExportFileText, under the import directory, and in the same order
     * as prepareTableList, because importDataFromFile pairs them by index.
     */
    private List<String> prepareImportList(String filePath){
        List<String> fileList=new ArrayList<>();
        fileList.add(filePath+"caltracker_backup_log.txt");
        fileList.add(filePath+"caltracker_backup_log_activity.txt");
        fileList.add(filePath+"caltracker_backup_log_main.txt");
        fileList.add(filePath+"caltracker_backup_profile.txt");
        fileList.add(filePath+"caltracker_backup_favorite.txt");
        fileList.add(filePath+"caltracker_backup_recipe.txt");

        return fileList;
    }

    /**
     * Needs both read and write external storage. When either is missing it fires the request and
     * returns false, so callers stop; the work resumes from onRequestPermissionsResult. Below API
     * 23 these permissions come with installation.
     */
    public boolean isStoragePermissionGranted() {
        if (Build.VERSION.SDK_INT >= 23) {
            if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    == PackageManager.PERMISSION_GRANTED &&
                    ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE)
                            == PackageManager.PERMISSION_GRANTED ){
                Log.v(TAG,"Permission is granted");
                return true;
            } else {

                Log.v(TAG,"Permission is revoked");
                requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE,Manifest.permission.READ_EXTERNAL_STORAGE}, REQUEST_PERMISSION_REF);
                return false;
            }
        }
        else { //permission is automatically granted on sdk<23 upon installation
            Log.v(TAG,"Permission is granted");
            return true;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the first result, the write permission, is checked. The pending action is replayed
        // once and then cleared, so a later unrelated grant does not start it again.
        if(grantResults.length > 0 && grantResults[0]== PackageManager.PERMISSION_GRANTED){
            Log.d(TAG, "Permission: " + permissions[0] + "was " + grantResults[0]);
            //resume tasks needing this permission
            if(action.equals("export")) {
                exportData();
                action="";
            }
            else if(action.equals("import")) {
                importData();
                action="";
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reports this screen under the fragment's simple class name each time it becomes visible.
        AppUtils.logFirebaseScreen(getActivity(),getContext(),getClass().getSimpleName());
    }

    private void deleteTempDownloadFile(){}

}
