/*
 * Shows a modal message dialog over the camera screen, and closing it may restart the hosting
 * CameraActivity. The dialog has a message, optional HTML detail, an optional tinted icon and a
 * close button. Callers build it through one of two newInstance factories, which write straight
 * into fields. onCreateView fills the layout from those fields. The close button and the
 * framework's onDismiss callback both lead into handleDismiss and share the onDismiss flag.
 * handleDismiss restarts the camera when noCamera is false or fromPage contains "camera".
 */
package com.norrino.CalTrackerApp;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;

import com.norrino.CalTrackerApp.util.AppParameters;
import com.norrino.CalTrackerApp.util.AppUtils;

public class LandingCameraDialog extends DialogFragment {

    private static final String TAG = "LandingCameraDialog";
    /**
     * The empty defaults matter because prepareDialog compares message, detail and close_txt with
     * "". close_txt must be non-null for the equals call, so the four-argument factory relies on
     * this default.
     */
    private String message = "", detail ="", close_txt = "";
    private int image_src = 0;
    /**
     * When false, closing restarts the camera. A fromPage containing "camera" does the same even
     * when this is true.
     */
    private boolean noCamera = true;
    private String fromPage = "";
    /**
     * Set while a close is being handled so that onDismiss does not start its own handleDismiss
     * call. handleDismiss clears it again at the end.
     */
    private boolean onDismiss = false;

    /**
     * Leaves close_txt and fromPage at "", so the button gets the default label and only noCamera
     * decides whether the camera restarts.
     */
    public static LandingCameraDialog newInstance(String message,
                                                  String detail,
                                                  int image_src, boolean noCamera
                                                  ) {
        LandingCameraDialog f = new LandingCameraDialog();

        f.message = message;
        f.detail = detail;
        f.image_src = image_src;
        f.noCamera = noCamera;

        return f;
    }

    public static LandingCameraDialog newInstance(String message, String detail,
                                                  int image_src, boolean noCamera, String close_txt, String fromPage) {
        LandingCameraDialog f = new LandingCameraDialog();

        f.message = message;
        f.detail = detail;
        f.image_src = image_src;
        f.noCamera = noCamera;
        f.close_txt = close_txt;
        f.fromPage = fromPage;

        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because DialogFragment adds the returned view to the dialog
        // itself.
        View rootView = inflater.inflate(R.layout.dialog_landing, container, false );
        prepareDialog(rootView);
        return rootView;
    }

    private void prepareDialog(View rootView) {
        Log.d(TAG, "preparing landing camera dialog");
        TextView messageInput = rootView.findViewById(R.id.message_input);
        TextView detailInput = rootView.findViewById(R.id.detail_input);
        ImageView alertIcon = rootView.findViewById(R.id.alert_icon);
        Log.d(TAG, "message="+message +","+detail);
        // A null or empty message keeps whatever text the layout already holds.
        if(message != null && !message.equals("")) messageInput.setText(message);
        // A null detail hides the view, and an empty detail leaves it visible with the layout's
        // own text. Any other value is rendered as HTML through AppUtils.setTextHTML.
        if(detail != null ){
            if(!detail.equals("")){
                AppUtils.setTextHTML(detailInput,detail);
            }
        } else {
            detailInput.setVisibility(View.GONE);
        }
        Button close = rootView.findViewById(R.id.close_button);
        // Zero means no icon was given, so the layout's default icon and tint stay. The error
        // drawable gets a red tint and a primary-coloured button, while any other drawable gets
        // the on-surface tint.
        if(image_src != 0) {
            alertIcon.setImageDrawable(ContextCompat.getDrawable(getContext(), image_src));
            if(image_src == R.drawable.ic_error_black_24dp){
                close.setBackgroundColor(ContextCompat.getColor(getContext(),R.color.colorPrimary));
                alertIcon.setImageTintList(ColorStateList.valueOf(ContextCompat.getColor(getContext(),R.color.redError)));
            } else {
                alertIcon.setImageTintList(ColorStateList.valueOf(ContextCompat.getColor(getContext(),R.color.colorOnSurface)));
            }
        }
        close.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View v) {
                // onDismiss only calls handleDismiss while this flag is false, which is why it is
                // set before dismiss() is called here.
                onDismiss = true;
                dismiss();
                handleDismiss();
            }
        });
        // An empty close_txt falls back to a fixed default label.
        if(close_txt.equals("")) close.setText("ปิด");
        else close.setText(close_txt);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        Log.d(TAG, "onDismiss new:"+onDismiss);
        // Covers dismissals that do not come through the close button, such as the back key.
        if(!onDismiss){
            onDismiss = true;
            handleDismiss();
        }
    }

    private void handleDismiss() {
        Log.d(TAG, "handle dismiss:"+noCamera+","+fromPage);
        //reopen the camera unless the dialog was shown outside the camera flow
        if(!noCamera || fromPage.contains("camera")) {
            reopenCamera();
        } else Log.d(TAG, "dismiss for non camera:"+fromPage);
        onDismiss = false;
    }

    private void reopenCamera() {
        Log.d(TAG, "reopen camera");
        // The cast assumes the host is CameraActivity, and any other host throws
        // ClassCastException.
        CameraActivity camAct = (CameraActivity)getActivity(); //get landing activity which is camera
        if(camAct != null) {
            // The intent that started the activity is reused, so its extras carry over to the new
            // instance. It is relaunched with CLEAR_TOP and SINGLE_TOP after the current instance
            // is finished.
            Intent intent = camAct.getIntent();
            camAct.finish();
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(intent);
            Log.d(TAG, "start new camera activity");
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // The transparent window background lets the layout's own background show.
        // FEATURE_NO_TITLE must be requested here, before the dialog's content is set.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    @Override
    public void onResume() {
        super.onResume();
        try {
            AppUtils.logFirebaseScreen(getActivity(),getContext(),this.getClass().getSimpleName());
            // Sizing happens in onResume because the window exists by then. Any failure here,
            // including a null dialog, is only logged and the default size stays.
            WindowManager.LayoutParams params = getDialog().getWindow().getAttributes();
            // For example, a 1080-pixel screen with a ratio of 0.9 gives a width of 972 pixels,
            // and the cast truncates any fraction.
            params.width = (int) (AppUtils.getScreenWidth(getContext()) * AppParameters.DIALOG_WIDTH_RATIO);
            params.height = WindowManager.LayoutParams.WRAP_CONTENT;
            getDialog().getWindow().setAttributes(params);
        }catch(Exception e){
            Log.d(TAG,"onresume error landing:"+e.getMessage());
        }
    }
}
