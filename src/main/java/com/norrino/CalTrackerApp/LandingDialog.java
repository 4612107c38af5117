/*
 * Shows a modal message dialog over the main screen with the same layout and rendering rules as
 * the camera landing dialog, but a different outcome on close. Four newInstance factories fill
 * fields directly, and onCreateView renders them through prepareDialog. The close button only
 * dismisses, and all after-close work runs in onDismiss. When closeApp is set, the task is
 * finished and the process exits. Otherwise, handleDismiss refreshes MainActivity and returns it
 * to page 0 if norefresh is false.
 */
package com.norrino.CalTrackerApp;

import android.app.Dialog;
import android.content.DialogInterface;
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

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;

import com.norrino.CalTrackerApp.util.AppParameters;
import com.norrino.CalTrackerApp.util.AppUtils;

public class LandingDialog extends DialogFragment {

    private static final String TAG = "LandingDialog";
    /**
     * close_txt must stay non-null for prepareDialog's equals check, and factories that don't take
     * it leave it at the "" default.
     */
    private String message = "", detail ="", close_txt = "";
    private int image_src = 0;
    /**
     * When false, closing refreshes MainActivity's dashboard and ads. When true, closing leaves
     * the host as it was.
     */
    private boolean norefresh = true;
    /**
     * Checked first in onDismiss and takes precedence over norefresh: when true, the app is shut
     * down instead of refreshed.
     */
    private boolean closeApp = false;

    /**
     * The only factory that sets closeApp, so every other factory leaves it false.
     */
    public static LandingDialog newInstance(String message,
                                            String detail,
                                            int image_src,
                                            String close_txt,
                                            boolean norefresh,
                                            boolean closeApp
                                            ) {
        LandingDialog f = new LandingDialog();

        f.message = message;
        f.detail = detail;
        f.image_src = image_src;
        f.close_txt = close_txt;
        f.norefresh = norefresh;
        f.closeApp = closeApp;

        return f;
    }

    /**
     * Sets norefresh to true explicitly, matching the field default, and leaves close_txt empty so
     * the button gets the default label.
     */
    public static LandingDialog newInstance(String message,
                                            String detail,
                                            int image_src
    ) {
        LandingDialog f = new LandingDialog();

        f.message = message;
        f.detail = detail;
        f.image_src = image_src;
        f.norefresh = true;

        return f;
    }

    public static LandingDialog newInstance(String message,
                                            String detail,
                                            int image_src,
                                            boolean norefresh) {
        LandingDialog f = new LandingDialog();

        f.message = message;
        f.detail = detail;
        f.image_src = image_src;
        f.norefresh = norefresh;

        return f;
    }

    /**
     * Like the four-argument factory, plus a custom button label.
     */
    public static LandingDialog newInstance(String message, String detail,
                                            int image_src,
                                            boolean norefresh, String close_txt) {
        LandingDialog f = new LandingDialog();

        f.message = message;
        f.detail = detail;
        f.image_src = image_src;
        f.norefresh = norefresh;
        f.close_txt = close_txt;

        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.dialog_landing, container, false );
        prepareDialog(rootView);
        return rootView;
    }

    private void prepareDialog(View rootView) {
        TextView messageInput = rootView.findViewById(R.id.message_input);
        TextView detailInput = rootView.findViewById(R.id.detail_input);
        ImageView alertIcon = rootView.findViewById(R.id.alert_icon);
        Log.d(TAG, "message="+message +","+detail);
        if(message != null && !message.equals("")) messageInput.setText(message);
        // A null detail hides the view, an empty one keeps the layout text, and anything else is
        // rendered as HTML.
        if(detail != null ){
            if(!detail.equals("")){
                AppUtils.setTextHTML(detailInput,detail);
            }
        } else {
            detailInput.setVisibility(View.GONE);
        }
        Button close = rootView.findViewById(R.id.close_button);
        // The error drawable gets a red tint and a primary-coloured button, any other non-zero
        // drawable gets the on-surface tint, and zero keeps the layout's icon.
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
                // Only dismisses, because the refresh or shutdown runs in onDismiss for every way
                // the dialog is dismissed.
                dismiss();

            }
        });
        // An empty close_txt with norefresh true uses a fixed default label. With norefresh false,
        // the layout's own button text is left unchanged.
        if(close_txt.equals("")){
            if(norefresh) close.setText("ปิดหน้าต่าง");
        } else close.setText(close_txt);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        Log.d(TAG, "onDismiss new:"+closeApp);
        //if close app
        if(closeApp){
            Log.d(TAG,"close app");
            // finishAffinity closes this activity and those below it in the same task, and
            // System.exit then ends the process.
            ActivityCompat.finishAffinity(getActivity());
            System.exit(0);
        }else handleDismiss();
    }

    private void handleDismiss() {
        Log.d(TAG, "handle dismiss:"+norefresh);
        //refresh the main screen when requested
        if(!norefresh){
            // The cast assumes a MainActivity host. The refresh runs only while the fragment is
            // still attached, since getActivity returns null after detach.
            MainActivity main = (MainActivity)getActivity(); //get landing activity which is mainactivity
            if(main != null) {
                main.refreshDashboard();
                main.refreshAds();
                // Returns the main screen to page 0 after the dashboard and ads are refreshed.
                main.setActivePage(0,false);
            }
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // The transparent background shows the layout's own shape, and the no-title feature must
        // be requested before content is set.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    @Override
    public void onResume() {
        super.onResume();
        try {
            AppUtils.logFirebaseScreen(getActivity(),getContext(),this.getClass().getSimpleName());
            // Any failure while resizing, including a null dialog, is logged and leaves the
            // default window size.
            WindowManager.LayoutParams params = getDialog().getWindow().getAttributes();
            // The width is a fixed share of the screen width, truncated to whole pixels, and the
            // height wraps the content.
            params.width = (int) (AppUtils.getScreenWidth(getContext()) * AppParameters.DIALOG_WIDTH_RATIO);
            params.height = WindowManager.LayoutParams.WRAP_CONTENT;
            getDialog().getWindow().setAttributes(params);
        }catch(Exception e){
            Log.d(TAG,"onresume error landing:"+e.getMessage());
        }
    }
}
