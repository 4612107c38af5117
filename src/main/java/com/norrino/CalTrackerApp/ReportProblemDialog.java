/*
 * Gathers a required description, an optional e-mail and an optional picked image and files them
 * as a problem report in Firestore. The image comes through imageResultLauncher into
 * selectedImage; sendReport snapshots it, writes the report document and starts the upload only
 * from the write's success callback. The dialog confirms and closes right after starting the
 * write, so a failed write is only logged. onCreateDialog and onResume strip the title and
 * background and size the window to a share of the screen width.
 */
package com.norrino.CalTrackerApp;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.firestore.FieldValue;
import com.google.firebase.firestore.FirebaseFirestore;
import com.norrino.CalTrackerApp.util.AppParameters;
import com.norrino.CalTrackerApp.util.AppUtils;
import com.norrino.CalTrackerApp.util.ImageUploader;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Lets the user describe a problem, attach one image and leave an e-mail. The report is written
 * to report_problem/<reportId>; once that document exists, ImageUploader stores the image under
 * the same id and writes its URL to the report's imageURL1.
 */
public class ReportProblemDialog extends DialogFragment {
    private static final String TAG = "ReportProblemDialog";
    /**
     * Obtained in onCreate, before any view exists, and used only by sendReport.
     */
    private FirebaseFirestore db;
    private EditText desc_et, email_et;
    private ImageView report_image;
    /**
     * Last image picked, or null; a failed read clears it along with the preview.
     */
    private Bitmap selectedImage;

    public static ReportProblemDialog newInstance() {
        return new ReportProblemDialog();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        db = FirebaseFirestore.getInstance();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.dialog_report_problem, container, false);
        desc_et = v.findViewById(R.id.report_desc);
        email_et = v.findViewById(R.id.report_email);
        report_image = v.findViewById(R.id.report_image);
        v.findViewById(R.id.report_attach).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                intent.setType("image/*");
                imageResultLauncher.launch(intent);
            }
        });
        v.findViewById(R.id.report_send).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sendReport();
            }
        });
        v.findViewById(R.id.close_image).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });
        return v;
    }

    /**
     * Registered as a field initializer, because registerForActivityResult must be called before
     * the fragment is created. A picked image is shown and kept for sending.
     */
    ActivityResultLauncher<Intent> imageResultLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            new ActivityResultCallback<ActivityResult>() {
                @Override
                public void onActivityResult(ActivityResult result) {
                    // Cancelled picks and results without a Uri leave the earlier image in place.
                    if (result.getResultCode() == Activity.RESULT_OK && result.getData() != null && result.getData().getData() != null) {
                        Uri uri = result.getData().getData();
                        try {
                            // Decodes the whole image at full size; any failure resets the preview
                            // so a stale image is never sent.
                            selectedImage = MediaStore.Images.Media.getBitmap(getActivity().getContentResolver(), uri);
                            report_image.setImageBitmap(selectedImage);
                            report_image.setVisibility(View.VISIBLE);
                        } catch (Exception e) {
                            Log.d(TAG, "read image error:" + e.getMessage());
                            selectedImage = null;
                            report_image.setImageDrawable(null);
                            report_image.setVisibility(View.GONE);
                            Toast.makeText(getContext(), "ไม่สามารถอ่านรูปภาพได้ค่ะ", Toast.LENGTH_SHORT).show();
                        }
                    }
                }
            });

    private void sendReport() {
        String desc = desc_et.getText().toString().trim();
        // Only the trimmed description is required; a blank one marks the field and sends nothing.
        if (desc.equals("")) {
            desc_et.setError(getString(R.string.error_required));
            return;
        }
        final String email = email_et.getText().toString().trim();
        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        // Without a signed-in user the report is sent with an empty uid.
        final String uid = (user != null) ? user.getUid() : "";
        // A random id names both the report document and the uploaded image.
        final String reportId = UUID.randomUUID().toString();
        // Captured now, so the callback uploads the image chosen at send time.
        final Bitmap image = selectedImage;

        Map<String, Object> data = new HashMap<>();
        data.put("uid", uid);
        data.put("email", email);
        data.put("description", desc);
        // Stays empty when no image is attached; ImageUploader fills it otherwise.
        data.put("imageURL1", "");
        // Firestore sets the time on the server when the write is applied.
        data.put("created_date", FieldValue.serverTimestamp());

        // The application context outlives this dialog, which is dismissed below before the write
        // completes; the fragment's own context would be gone by then.
        final Context context = getContext().getApplicationContext();
        db.collection("report_problem").document(reportId).set(data)
                .addOnSuccessListener(new OnSuccessListener<Void>() {
                    @Override
                    public void onSuccess(Void aVoid) {
                        Log.d(TAG, "report saved:" + reportId);
                        // ImageUploader updates this document, so it starts only after the
                        // document has been written.
                        if (image != null) {
                            new ImageUploader(context, uid, reportId, email).execute(image);
                        }
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        // A failed write is only logged; the user has already been told it was
                        // sent.
                        Log.w(TAG, "Error writing report", e);
                    }
                });
        AppUtils.logFirebaseClick(getContext(), "report_problem", "", "");
        // Confirms and closes as soon as the write starts, without waiting for Firestore's answer.
        Toast.makeText(getContext(), "ส่งรายงานปัญหาเรียบร้อยแล้วค่ะ", Toast.LENGTH_SHORT).show();
        dismiss();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // requestFeature must come before the dialog's content is set, so it runs right after the
        // dialog is built.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    @Override
    public void onResume() {
        super.onResume();
        AppUtils.logFirebaseScreen(getActivity(), getContext(), this.getClass().getSimpleName());
        // Width is DIALOG_WIDTH_RATIO of the screen, applied each time the dialog resumes; height
        // wraps the content.
        int dialogWidth = (int) (AppUtils.getScreenWidth(getContext()) * AppParameters.DIALOG_WIDTH_RATIO);
        WindowManager.LayoutParams layoutParams = getDialog().getWindow().getAttributes();
        layoutParams.width = dialogWidth;
        layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        getDialog().getWindow().setAttributes(layoutParams);
    }
}
