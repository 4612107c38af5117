/*
 * Uploads one bitmap from a background task to Firebase Storage under report_problem/ plus the
 * report id, then records its download URL in the matching Firestore report document. onPreExecute
 * obtains the Storage and Firestore instances. doInBackground compresses the first bitmap to JPEG
 * and starts the upload. Task listeners then fetch the download URL and write it to the field
 * imageURL1. The upload chain keeps running after doInBackground returns, so onPostExecute runs
 * without waiting for it.
 */
package com.norrino.CalTrackerApp.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import androidx.annotation.NonNull;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;
import com.google.firebase.storage.UploadTask;

import java.io.ByteArrayOutputStream;

public class ImageUploader extends AsyncTask<Bitmap, Integer, String> {

    private FirebaseFirestore db;
    private StorageReference storageReference;

    private String reportId, email;
    private final String TAG = "ImageUploader";


    /**
     * Only reportId and email are kept, and email is used only in log output.
     */
    public ImageUploader (Context context, String userId, String reportId, String email) {        
        this.reportId = reportId;
        this.email = email;

    }

    @Override
    protected void onPreExecute() {
        // Runs on the UI thread before doInBackground. If getting an instance fails, the exception
        // is only printed and storageReference stays null, so the later upload throws and is
        // caught in doInBackground.
        try {
            storageReference = FirebaseStorage.getInstance().getReference();
            db = FirebaseFirestore.getInstance();
            Log.d(TAG, "in preexecute");
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    //first param is type of bitmap
    @Override
    protected String doInBackground(Bitmap... bitmaps) {

        // At least one bitmap must be passed: this index sits outside the try, so an empty
        // argument list throws. Any further bitmaps are ignored.
        Bitmap img1 = bitmaps[0];

        Log.d(TAG, "img1="+img1);
        try {
            uploadImage(img1, 1);
        }
        catch (Exception e) {
            e.printStackTrace();
        }


        // Returned as soon as the upload has started, not when it finishes or succeeds.
        return "done";
    }

    /**
     * A null bitmap uploads nothing. Every call writes to the same storage path for the report, so
     * a second upload replaces the first object. Compression is JPEG at quality 75.
     */
    private void uploadImage(Bitmap img, final int image_no) {
        Log.d(TAG, "uplaoding image no:" + image_no+","+email);


        StorageReference ref = storageReference.child("report_problem/" + reportId);
        if (img !=null) {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            img.compress(Bitmap.CompressFormat.JPEG, 75, baos);
            byte[] data = baos.toByteArray();

            ref.putBytes(data).addOnSuccessListener(new OnSuccessListener<UploadTask.TaskSnapshot>() {
                @Override
                public void onSuccess(UploadTask.TaskSnapshot taskSnapshot) {
                    Log.d(TAG, "upload success");
                    // The download URL is requested from the uploaded object's reference. If that
                    // fails, the report gets no URL and the failure is only logged.
                    taskSnapshot.getStorage().getDownloadUrl().addOnCompleteListener(new OnCompleteListener<Uri>() {
                        @Override
                        public void onComplete(@NonNull Task<Uri> task) {
                            if (!task.isSuccessful()) {
                                Log.d(TAG, "Get download url failed" + task.getException());
                                return;
                            }
                            String url = task.getResult().toString();
                            Log.d(TAG, "url:" + url);
                            //save to firestore
                            updateImageURL(reportId, image_no, url);
                        }
                    });
                }
            }).addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(@NonNull Exception e) {
                    Log.d(TAG, "Upload image failed" + e.getMessage());
                }
            });
        }

    }

    //update image url field of the report in firestore
    private void updateImageURL(String reportId, int image_no, String url) {
        Log.d(TAG, "update image url to firestore:" + url);
        // The field name is built from the image number, so image_no 1 writes imageURL1. update
        // only changes an existing document, so the report document must already exist, or else
        // the failure listener runs.
        db.collection("report_problem").document(reportId)
                .update("imageURL" + image_no, url)

                .addOnSuccessListener(new OnSuccessListener<Void>() {
                    @Override
                    public void onSuccess(Void aVoid) {
                        Log.d(TAG, "DocumentSnapshot successfully updated!");
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        Log.w(TAG, "Error updating document", e);
                    }
                });
    }


    @Override
    protected void onProgressUpdate(Integer... values) {
        super.onProgressUpdate(values);
    }

    @Override
    protected void onPostExecute(String s) {
        Log.d(TAG, "value="+s);
    }
}
