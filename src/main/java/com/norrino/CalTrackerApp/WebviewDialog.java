/*
 * Shows a given URL in a JavaScript-enabled WebView inside a title-less dialog sized to most of
 * the screen. newInstance stores the URL and title in the arguments, onCreate copies them into
 * fields, and onCreateView adds a scheme if needed, loads the page, and wires link handling, the
 * progress bar, pull-to-refresh and the close controls. Links containing the deeplink marker go
 * out as an ACTION_VIEW intent, and every other link loads in place. onResume computes the size
 * into w and h and then applies it to the window.
 */
package com.norrino.CalTrackerApp;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.norrino.CalTrackerApp.util.AppParameters;
import com.norrino.CalTrackerApp.util.AppUtils;

public class WebviewDialog extends DialogFragment {
    private static final String TAG = "WebviewDialog";
    /**
     * url and title are set by newInstance in the arguments Bundle and read into fields in onCreate.
     */
    private String url;
    private String title;

    /**
     * Pixel size from calculateDialogSize; setDialogHeight reads these fields, so it must run
     * after that method, as onResume does.
     */
    private int w;
    private int h;

    public WebviewDialog() {
        // Required empty public constructor
    }


    public static WebviewDialog newInstance(String url, String title) {
        WebviewDialog fragment = new WebviewDialog();
        Bundle args = new Bundle();
        args.putString("url", url);
        args.putString("title", title);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            url = getArguments().getString("url");
            title = getArguments().getString("title");
        }
        // Makes the fragment place its view inside the dialog built by onCreateDialog.
        setShowsDialog(true);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_webview_dialog, container, false);
        final WebView webView = (WebView) v.findViewById(R.id.webview);


        if(!url.startsWith("http://") && !url.startsWith("https://")) {
            url = "http://" + url;
        }

        Log.d(TAG,"url="+url);

        webView.getSettings().setJavaScriptEnabled(true);


        webView.loadUrl(url);

        final ProgressBar pbar = (ProgressBar) v.findViewById(R.id.progressBar);

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {

                // The marker may appear anywhere in the URL; which app opens the intent depends on
                // the activities registered for it. Both branches return true, so the WebView
                // never navigates on its own.
                if (url.contains("deeplink?page=")) {
                    Log.d(TAG, "URL is deeplink");
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(url));
                    startActivity(intent);
                    return true;

                }
                else {
                    view.loadUrl(url);
                    return true;

                }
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

        final SwipeRefreshLayout swipeRefreshLayout = (SwipeRefreshLayout) v.findViewById(R.id.swipe);

        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                webView.reload();
                // The spinner is cleared right after reload starts rather than when the page
                // finishes; the progress bar shows the loading itself.
                swipeRefreshLayout.setRefreshing(false);
            }
        });

        // pull-to-refresh only while the page is scrolled to the top
        webView.getViewTreeObserver().addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener() {
            @Override
            public void onScrollChanged() {
                // The listener sits on the WebView's tree observer, so it also runs on scrolls of
                // other views in that tree, but it always rechecks the WebView's own scrollY.
                if (webView.getScrollY() == 0){
                    swipeRefreshLayout.setEnabled(true);
                    }


                else{
                    swipeRefreshLayout.setEnabled(false);
                }
            }
        });


        View close_image = v.findViewById(R.id.close_image);
        close_image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        View close_text = v.findViewById(R.id.close_text);
        close_text.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        // A non-empty title shows the title bar and hides the close text; a null or empty title
        // hides the bar and shows the close text instead. The close image stays wired either way.
        if(title != null && !title.equals("")) {
            TextView dialog_title = (TextView) v.findViewById(R.id.dialog_title);
            dialog_title.setText(title);
            View title_top = v.findViewById(R.id.title_top);
            title_top.setVisibility(View.VISIBLE);

            close_text.setVisibility(View.GONE);
        }
        else {
            View title_top = v.findViewById(R.id.title_top);
            title_top.setVisibility(View.GONE);

            close_text.setVisibility(View.VISIBLE);
        }

        return v;
    }



    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // hide to default title for Dialog
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        return dialog;
    }

    @Override
    public void onResume() {
        super.onResume();
        AppUtils.logFirebaseScreen(getActivity(), getContext(), this.getClass().getSimpleName());

        calculateDialogSize();

        setDialogHeight();
    }


    private void calculateDialogSize() {
        w = (int)(AppUtils.getScreenWidth(getContext()) * AppParameters.DIALOG_WIDTH_RATIO);
        // Width follows DIALOG_WIDTH_RATIO and height is 85% of the screen, so a 2000 px tall
        // screen gives 1700 px.
        h = (int)(AppUtils.getScreenHeight(getContext()) * 0.85f);
    }

    private void setDialogHeight() {
        WindowManager.LayoutParams params = getDialog().getWindow().getAttributes();
        params.width = w;
        params.height = h;
        getDialog().getWindow().setAttributes(params);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // Each of these ten ids must exist in the menu being prepared, since findItem returns null
        // for a missing id and the setVisible call would then fail.
        menu.findItem(R.id.m_favorite).setVisible(false);
        menu.findItem(R.id.m_share).setVisible(false);
        menu.findItem(R.id.m_more).setVisible(false);
        menu.findItem(R.id.m_noti).setVisible(false);
        menu.findItem(R.id.m_search).setVisible(false);
        menu.findItem(R.id.m_sort).setVisible(false);
        menu.findItem(R.id.m_filter).setVisible(false);
        menu.findItem(R.id.m_graph).setVisible(false);
        menu.findItem(R.id.m_calendar).setVisible(false);
        menu.findItem(R.id.m_report).setVisible(false);
    }

}
