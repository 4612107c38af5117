package com.norrino.CalTrackerApp;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.DialogFragment;

import com.bumptech.glide.Glide;
import com.norrino.CalTrackerApp.database.DatabaseHelper;
import com.norrino.CalTrackerApp.model.EatDetail;
import com.norrino.CalTrackerApp.util.AppParameters;
import com.norrino.CalTrackerApp.util.AppUtils;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import java.io.File;

public class LogDetailDialog extends DialogFragment {
    private static final String TAG="LogDetailDialog";
    /**
     * Set in onCreate from the arguments, and dereferenced without a null check in showLogData,
     * shareImageFile and deleteLog, so the dialog must be created through newInstance.
     */
    private EatDetail detail;
    private DatabaseHelper dbHelper;
    /**
     * Read from the arguments in onCreate and written to the log there.
     */
    private String from;
    /**
     * Stored on the instance rather than in the arguments, so a dialog the system recreates has it
     * null, and refreshData then skips the gallery refresh.
     */
    private GalleryFragment galleryFragment;

    /**
     * The entry and the origin string go into the arguments bundle, so they survive recreation of
     * the fragment; the gallery fragment is assigned directly and may be null.
     */
    public static LogDetailDialog newInstance(EatDetail detail,String from, GalleryFragment myFragment) {
        LogDetailDialog dialogFragment = new LogDetailDialog();
        Bundle args = new Bundle();
        args.putSerializable("LogDetail", detail);
        args.putString("from", from);
        dialogFragment.setArguments(args);
        dialogFragment.galleryFragment = myFragment;
        return dialogFragment;
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Makes the fragment place the view from onCreateView inside the Dialog built by
        // onCreateDialog, instead of embedding it in a container.
        setShowsDialog(true);
        dbHelper=DatabaseHelper.getInstance(getContext());
        Bundle bundle=getArguments();
        // With no arguments, detail stays null and the first getImage_path call in showLogData
        // throws.
        if(bundle!=null) {
            detail = (EatDetail) bundle.getSerializable("LogDetail");
            from=bundle.getString("from");
       }
        Log.d(TAG,"from="+from);
   }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.dialog_log_detail,container, false);
        // Both helpers read detail, which onCreate has already set by the time onCreateView runs.
        showLogData(rootView);
        initialAction(rootView);

        return rootView;
    }

    private void showLogData(View rootView) {
        ImageView imgLog=(ImageView)rootView.findViewById(R.id.log_image);
        int screenHeight=AppUtils.getScreenHeight(getContext());
        int newHeight=(int)((screenHeight<1800)?(screenHeight*0.40):(screenHeight*0.50));
        Log.d(TAG,"screen height:"+screenHeight+",new:"+newHeight);
        // A MediaStore image takes two loads: Glide fills the view asynchronously, while getBitmap
        // decodes a full-size bitmap on this thread for the enlarge view. If either call throws,
        // the catch only logs it, so the enlarge button gets no listener.
        if(detail.getImage_path().contains("external")) {
            Log.d(TAG,"load image from uri");
            try {
                String uri_path = "content://media/" + detail.getImage_path();
                Log.d(TAG,"uri path:" + uri_path);
                Uri selectedImage = Uri.parse(uri_path);
                Glide.with(getContext()).load(selectedImage).into(imgLog);
                Bitmap bitmap;
                bitmap = MediaStore.Images.Media.getBitmap(getActivity().getContentResolver(), selectedImage);
                rootView.findViewById(R.id.expand_img).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showExpandImage(bitmap);
                    }
                });
            } catch(Exception ep) {
                Log.d(TAG,"show image error:" + ep.getMessage());
            }
        } else {
            Log.d(TAG,"load image from file");
            // decodeFile returns null when the file is missing or can't be decoded, and the
            // placeholder drawable is shown instead. The enlarge listener is still attached and
            // would pass that null bitmap on.
            File imgFile = new File(detail.getImage_path());
            Log.d(TAG,"file:="+imgFile.getAbsolutePath());
            Bitmap bitmap;
            bitmap = BitmapFactory.decodeFile(imgFile.getAbsolutePath());
            if(bitmap!=null) {
                // The thumbnail is scaled so that its longer side equals LOG_IMAGE_SIZE, while the
                // enlarge view keeps the unscaled bitmap.
                imgLog.setImageBitmap(getResizedBitmap(bitmap, AppParameters.LOG_IMAGE_SIZE));
            } else {
                imgLog.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.noimage));
            }
            rootView.findViewById(R.id.expand_img).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showExpandImage(bitmap);
                }
            });
        }
        //set details
        ((TextView) rootView.findViewById(R.id.food_desc)).setText(detail.getFdesc());
        ((TextView) rootView.findViewById(R.id.food_unit)).setText(detail.getEat_amount()+" x "+detail.getFunit());
        ((TextView) rootView.findViewById(R.id.food_cal)).setText(detail.getCal_total()+" kcal");
        // The stored eat_date string is parsed to a time value and formatted again as day, month
        // and year. The lines above show the amount as "amount x unit", for example "2 x cup", and
        // the calories with a " kcal" suffix.
        String strdate=AppUtils.convertTimeToStringDayMonthYear(AppUtils.convertDateStringToTime(detail.getEat_date()));
        ((TextView) rootView.findViewById(R.id.log_date)).setText(strdate);
    }

    /**
     * Opens a separate, untitled Dialog with a transparent background that holds the bitmap at its
     * own size inside 20 px margins, and records an analytics event each time it opens.
     */
    private void showExpandImage(Bitmap bitmap) {
        final Dialog fbDialogue = new Dialog(getContext()) {
            @Override
            public boolean onTouchEvent(MotionEvent event) {
                // Tap anywhere to close dialog.
                this.dismiss();
                return true;
            }
        };
        // A window feature has to be requested before any content is added, so this call must stay
        // ahead of addContentView below.
        fbDialogue.requestWindowFeature(Window.FEATURE_NO_TITLE);
        fbDialogue.setCancelable(true);
        fbDialogue.setCanceledOnTouchOutside(true);
        fbDialogue.getWindow().setBackgroundDrawable(new ColorDrawable(
                android.graphics.Color.TRANSPARENT));
        fbDialogue.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
            }
        });
        ImageView imgView = new ImageView(getContext());
        imgView.setImageBitmap(bitmap);
        RelativeLayout.LayoutParams params=new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
        params.setMargins(20,20,20,20);
        fbDialogue.addContentView(imgView, params);
        fbDialogue.show();
        AppUtils.logFirebaseEvent(getActivity(), getContext(),"logdetail_click_expand","","");
    }
    /**
     * Keeps the aspect ratio and makes the longer side maxSize, and it enlarges small images as
     * well as shrinking large ones. For a 4000x3000 image with maxSize 800, the ratio is 1.333,
     * which gives 800x600. A 3000x4000 image has a ratio of 0.75 and gives 600x800. A null input
     * returns null.
     */
    public Bitmap getResizedBitmap(Bitmap bm, int maxSize) {
        Bitmap img=null;
        if(bm!=null) {
            int width = bm.getWidth();
            int height = bm.getHeight();
            float ratio = (float) width / (float) height;
            // A square image has a ratio of exactly 1, so it takes the else branch and becomes
            // maxSize by maxSize.
            if (ratio > 1) {
                height = (int) (maxSize / ratio);
                width = maxSize;
            } else {
                width = (int) (maxSize * ratio);
                height = maxSize;
            }
            img = Bitmap.createScaledBitmap(bm, width, height, true);
        }
        return img;
    }

    /**
     * Delete goes through a confirmation dialog first, while share and close act at once.
     */
    private void initialAction(View rootView) {
        rootView.findViewById(R.id.delete_img).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDeleteConfirmDialog();
            }
        });

        rootView.findViewById(R.id.share_img).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shareImageFile();
            }
        });
        ((ImageView) rootView.findViewById(R.id.close_image)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }

    private void shareImageFile() {
        Log.d(TAG,"share image");
        //share file
        Intent share = new Intent(Intent.ACTION_SEND);
        // The MIME type is always declared as JPEG, whichever branch supplies the URI.
        share.setType("image/jpeg");
        if(detail.getImage_path().contains("external")) {
            String uri_path = "content://media/" + detail.getImage_path();
            Uri uri = Uri.parse(uri_path);
            Log.d(TAG,"share uri:"+uri.getPath());
            share.putExtra(Intent.EXTRA_STREAM, uri);
        }
        else {
            File file = new File(detail.getImage_path());
            Log.d(TAG,"share file:"+file.getAbsolutePath());
            // A file:// URI may not leave the app from Android 7, so the photo goes through the
            // manifest's FileProvider with read permission for the receiving app.
            Uri uri = FileProvider.getUriForFile(getContext(), getContext().getPackageName() + ".fileprovider", file);
            Log.d(TAG,"share uri:"+uri.getPath());
            share.putExtra(Intent.EXTRA_STREAM, uri);
            share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }
        // The chooser lists matching apps every time, rather than using a remembered default.
        startActivity(Intent.createChooser(share, "Share image with:"));
        AppUtils.logFirebaseEvent(getActivity(), getContext(),"logdetail_click_share","","");
    }

    /**
     * Only the positive button calls deleteLog, and the negative button just closes the prompt.
     */
    private void showDeleteConfirmDialog() {
        new MaterialAlertDialogBuilder(getContext())
                .setTitle("ต้องการลบรูปและข้อมูลบริโภค?")
                .setMessage(getResources().getString(R.string.deleteFoodMessage))
                .setNegativeButton(getResources().getString(R.string.decline), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .setPositiveButton(getResources().getString(R.string.confirm), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        deleteLog();
                        dialog.dismiss();
                    }
                }).show();
        // This event is logged when the prompt is shown, before the user answers.
        AppUtils.logFirebaseEvent(getActivity(), getContext(),"logdetail_click_delete","","");
    }

    /**
     * The database changes come first and are not undone if the image deletion later fails. Each
     * branch ends by calling refreshData and dismiss.
     */
    private void deleteLog() {
        dbHelper.delete("log","_id="+detail.getFid());
        //update main summary
        String sql="UPDATE log_main SET total_cal = total_cal - "+detail.getCal_total()+" where log_date='"+detail.getEat_date()+"'";
        Log.d(TAG,"sql update cal="+sql);
        dbHelper.sqlCommand(sql);
        //update main summary
        sql="UPDATE log_main SET eat_cal = eat_cal - "+detail.getCal_total()+" where log_date='"+detail.getEat_date()+"'";
        Log.d(TAG,"sql update cal="+sql);
        dbHelper.sqlCommand(sql);
        if(detail.getImage_path().contains("external")) {
            Log.d(TAG,"delete media image external");
            String uri_path = "content://media/" + detail.getImage_path();
            Uri uri = Uri.parse(uri_path);
            Log.d(TAG,"uri path:" + uri.getPath());
            try {
                // The toast and the refresh run whether or not the resolver delete throws,
                // and dismiss below runs either way.
                getContext().getContentResolver().delete(uri, null, null);
            } catch (Exception ep) {
                Log.d(TAG,"delete image error:" + ep.getMessage());
                AppUtils.showDialogAlert("ลบข้อมูลไม่สำเร็จ",""+ep.getMessage(), getParentFragmentManager());
            }
            refreshData();
            dismiss();
        } else {
            Log.d(TAG,"delete image local file");
            File file = new File(detail.getImage_path());
            Log.d(TAG,"file to delete:"+file.getAbsolutePath());
            // A file that is already gone, or fails to delete, is reported, and the lists still
            // refresh, since its database rows were just removed.
            if(file.exists()) {
                Log.d(TAG,"file to delete is exist");
                // After a successful delete, the media scanner is told about the path so that
                // gallery apps drop the file from their listings.
                if (file.delete()){
                    Log.d(TAG,"file deleted");
                    dismiss();
                    refreshGallery(file);
                    refreshData();
                } else {
                    Log.d(TAG,"file deleted failed");
                    AppUtils.showDialogAlert("ลบข้อมูลไม่สำเร็จ",null, getParentFragmentManager());
                    refreshData();
                    dismiss();
                }
            } else {
                Log.d(TAG,"file not exist");
                AppUtils.showDialogAlert("ลบข้อมูลไม่สำเร็จ","ไม่พบรูปที่ต้องการลบ", getParentFragmentManager());
                refreshData();
                dismiss();
            }
        }
    }

    /**
     * Called on every delete path, so its success toast also appears on the paths that show a
     * failure alert.
     */
    private void refreshData() {
        Toast.makeText(getContext(),"ลบรายการบริโภคเรียบร้อยแล้วค่ะ",Toast.LENGTH_SHORT).show();
        // The host activity is cast to MainActivity, so this dialog has to be shown from that
        // activity.
        if(getActivity()!=null) {
            ((MainActivity) getActivity()).refreshDashboardCalendar();
        }
        Log.d(TAG,"to refresh:"+galleryFragment);
        if(galleryFragment!=null) {
            Log.d(TAG,"refresh gallery");
            galleryFragment.refreshData();
        }
    }

    /**
     * Scans the now-missing path with a null MIME type so the scanner can infer the type itself;
     * the completion callback only logs.
     */
    private void refreshGallery(File file) {
        Log.d(TAG,"refresh gallery after delete file :"+file.getAbsolutePath());
        MediaScannerConnection.scanFile(getContext(),
                new String[]{file.getAbsolutePath()},
                null,
                new MediaScannerConnection.OnScanCompletedListener() {
                    @Override
                    public void onScanCompleted(String path, Uri uri) {
                        Log.d(TAG, "Scanned complete: " + path + ":" + uri);
                    }
                });
    }

    /**
     * The transparent window background lets the inflated layout's own background and shape show
     * through.
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog=super.onCreateDialog(savedInstanceState);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // DialogFragment sets the content view later, so requesting NO_TITLE here still comes
        // before any content is added, as the window requires.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    @Override
    public void onResume() {
        super.onResume();
        AppUtils.logFirebaseScreen(getActivity(), getContext(),this.getClass().getSimpleName());
        WindowManager.LayoutParams params = getDialog().getWindow().getAttributes();
        // The width is applied in onResume because the window exists by then, and setting it again
        // on every resume keeps the dialog full width after a rotation.
        params.width = ViewGroup.LayoutParams.MATCH_PARENT;
        getDialog().getWindow().setAttributes(params);
    }



}
