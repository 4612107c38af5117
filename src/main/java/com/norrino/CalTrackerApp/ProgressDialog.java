/*
 * Shows a modal progress box with an optional message and detail line, over a transparent window
 * that taps outside do not close. The factory methods set the texts, onCreateView applies them to
 * the layout, onCreateDialog styles the window, and onResume sizes it to a share of the screen
 * width.
 */
package com.norrino.CalTrackerApp;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.norrino.CalTrackerApp.util.AppParameters;
import com.norrino.CalTrackerApp.util.AppUtils;

public class ProgressDialog extends DialogFragment {

    private static final String TAG = "ProgressDialog";

    /**
     * Set only by newInstance(msg, det); an empty value keeps the layout's own text.
     */
    private String message = "";
    private String detail = "";

    public ProgressDialog() {
        // Required empty public constructor
    }

    public static ProgressDialog newInstance() {
        ProgressDialog fragment = new ProgressDialog();

        return fragment;
    }

    public static ProgressDialog newInstance(String msg, String det) {
        ProgressDialog fragment = new ProgressDialog();
        fragment.message = msg;
        fragment.detail = det;

        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.dialog_progress, container, false);
        // Without a message the layout's "please wait" text stays; the detail line shows only
        // when there is one.
        if (!message.isEmpty()) ((TextView) view.findViewById(R.id.progress_message)).setText(message);
        if (!detail.isEmpty()) {
            TextView detail_tv = view.findViewById(R.id.progress_detail);
            detail_tv.setText(detail);
            detail_tv.setVisibility(View.VISIBLE);
        }
        return view;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // make transparent background
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // remove the dialog's default title
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        // prevent dialog from touched outside
        dialog.setCanceledOnTouchOutside(false);

        return dialog;
    }

    @Override
    public void onResume() {
        super.onResume();

        // set width and height for dialog
        WindowManager.LayoutParams params = getDialog().getWindow().getAttributes();
        // setup dialog size
        params.width = (int)(AppUtils.getScreenWidth(getContext()) * AppParameters.DIALOG_WIDTH_RATIO);
        params.height = ViewGroup.LayoutParams.WRAP_CONTENT;

        getDialog().getWindow().setAttributes(params);
    }

}
