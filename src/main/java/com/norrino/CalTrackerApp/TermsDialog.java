/*
 * Shows a terms page in a WebView inside a title-less, transparent-background dialog and records
 * the user's acceptance in shared preferences. onCreateView inflates the layout, opens the
 * preferences file and hands the view to prepareDialog, which loads the terms URL and wires the
 * progress bar and the accept button. The button calls handleTerms, which stores the flag and
 * dismisses only when the checkbox is ticked. onCreateDialog strips the window's title and
 * background, and onResume sizes the window each time the dialog comes to the foreground.
 */
package com.norrino.CalTrackerApp;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import androidx.fragment.app.DialogFragment;

import com.norrino.CalTrackerApp.util.AppParameters;
import com.norrino.CalTrackerApp.util.AppUtils;
import com.google.android.material.checkbox.MaterialCheckBox;

public class TermsDialog extends DialogFragment {

    private static final String TAG = "TermsDialog";
    /**
     * Set in onCreateView; handleTerms relies on it being set, which holds because the button that
     * calls handleTerms is wired from that same method.
     */
    private SharedPreferences prefs;

    public TermsDialog() {
        // Required empty public constructor
    }


    public static TermsDialog newInstance() {
        TermsDialog fragment = new TermsDialog();
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.dialog_terms, container, false);
        // The preferences file is named after the package, so any code that reads
        // "accept_terms_recipe" must open the same file name.
        prefs = getActivity().getSharedPreferences(getActivity().getPackageName(), Context.MODE_PRIVATE);

        prepareDialog(v);
        return v;
    }

    private void prepareDialog(View v) {

        final WebView webView = (WebView) v.findViewById(R.id.webview);


        String url = getString(R.string.URL_TERMS_RECIPE);

        Log.d(TAG,"url="+url);
        webView.loadUrl(url);

        final ProgressBar pbar = (ProgressBar) v.findViewById(R.id.progressBar);

        // Returning true after loading the link in this view keeps every navigation inside the
        // dialog rather than leaving it to another app; the progress bar is shown on each page
        // start and hidden on each finish.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                view.loadUrl(url);
                return true;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                pbar.setVisibility(View.VISIBLE);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                pbar.setVisibility(View.GONE);
            }

        });

        // Captured as final so the click listener reads the checkbox state at the moment of the
        // click, not when the listener is built.
        final MaterialCheckBox accept_chk = (MaterialCheckBox)v.findViewById(R.id.term_checkbox);
        View confirm_button = v.findViewById(R.id.accept_button);
        confirm_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleTerms(accept_chk);
            }
        });

    }

    private void handleTerms(MaterialCheckBox accept_chk) {
        // When unchecked, an alert is shown through the parent fragment manager and the dialog
        // stays open, so nothing is stored.
        if(!accept_chk.isChecked()) {
            AppUtils.showDialogAlert("กรุณากดยอมรับเงื่อนไขก่อนเริ่มใช้งาน","", getParentFragmentManager());
            return;
        }
        // apply() writes in the background; this is the only place in the class that touches the
        // flag, and it only ever sets it to true.
        prefs.edit().putBoolean("accept_terms_recipe",true).apply();
        this.dismiss();
    }


    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // hide to default title for Dialog
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // Title removal must be requested before the dialog's content view is set, which is why it
        // happens here and not in onResume.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    @Override
    public void onResume() {
        super.onResume();
        AppUtils.logFirebaseScreen(getActivity(), getContext(), this.getClass().getSimpleName());

        // Width follows DIALOG_WIDTH_RATIO and height is fixed at 75% of the screen, so a 2160 px
        // tall screen gives a 1620 px dialog; recomputed on every resume.
        int w = (int) (AppUtils.getScreenWidth(getContext()) * AppParameters.DIALOG_WIDTH_RATIO);
        int h = (int) (AppUtils.getScreenHeight(getContext()) * 0.75f);

        WindowManager.LayoutParams params = getDialog().getWindow().getAttributes();
        params.width = w;
        params.height = h;
        getDialog().getWindow().setAttributes(params);
    }
}
