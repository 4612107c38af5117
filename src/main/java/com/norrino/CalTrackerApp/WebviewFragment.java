/*
 * Shows a web page inside the app, with pull-to-refresh and an optional title bar. onCreate reads
 * the url and title arguments into fields, and onCreateView uses them to build the WebView screen.
 * The WebView's client opens deep links through an intent and loads every other link in place,
 * showing a progress bar while each load runs. A scroll listener turns pull-to-refresh on only at
 * the top of the page, and is kept in a field so onDestroyView can remove it. The options menu
 * hides every activity menu item except m_more.
 */
package com.norrino.CalTrackerApp;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.norrino.CalTrackerApp.util.AppUtils;

/**
 * The page form of WebviewDialog, opened by MainActivity.openWebviewFragment: it shows the "url"
 * argument in a WebView under the "title" argument, with the dialog's layout. Closing it goes back
 * as the back key does.
 */
public class WebviewFragment extends Fragment {
    private static final String TAG = "WebviewFragment";
    private String url = "";
    private String title = "";
    /**
     * Holds the one listener instance so onDestroyView can remove that same object.
     */
    private ViewTreeObserver.OnScrollChangedListener scrollChangedListener;

    public WebviewFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this call the fragment never gets onCreateOptionsMenu, and the activity's menu
        // items stay as they were.
        setHasOptionsMenu(true);
        Bundle args = getArguments();
        if (args != null) {
            // Bundle.getString with a default gives "" when the key is missing or maps to null, so
            // url and title are never null.
            url = args.getString("url", "");
            title = args.getString("title", "");
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_webview_dialog, container, false);
        final WebView webView = (WebView) v.findViewById(R.id.webview);

        if(!url.startsWith("http://") && !url.startsWith("https://")) {
            // The field itself is rewritten, so if the view is built again the prefix is already
            // there and is not added a second time.
            url = "http://" + url;
        }

        Log.d(TAG,"url="+url);

        webView.getSettings().setJavaScriptEnabled(true);

        // loadUrl only queues the load, so the client set below in the same main-thread pass still
        // receives the first page's start and finish callbacks.
        webView.loadUrl(url);

        final ProgressBar pbar = (ProgressBar) v.findViewById(R.id.progressBar);

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // As in WebviewDialog: deep links leave the WebView, other links stay in it.
                if (url.contains("deeplink?page=")) {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(url));
                    startActivity(intent);
                }
                else {
                    view.loadUrl(url);
                }
                // Returning true stops the WebView loading the link itself, so both branches above
                // decide where the link goes.
                return true;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                // Runs for every load, including links followed in place and reloads, so the bar
                // reappears on each new page.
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
                // The spinner is stopped at once; the progress bar shows the reload instead.
                swipeRefreshLayout.setRefreshing(false);
            }
        });

        // pull-to-refresh only while the page is scrolled to the top
        scrollChangedListener = new ViewTreeObserver.OnScrollChangedListener() {
            @Override
            public void onScrollChanged() {
                // getScrollY is 0 only at the very top, so any scroll down disables the swipe
                // gesture until the page is back at the top.
                swipeRefreshLayout.setEnabled(webView.getScrollY() == 0);
            }
        };
        webView.getViewTreeObserver().addOnScrollChangedListener(scrollChangedListener);

        View.OnClickListener close = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getActivity().onBackPressed();
            }
        };
        View close_image = v.findViewById(R.id.close_image);
        close_image.setOnClickListener(close);
        View close_text = v.findViewById(R.id.close_text);
        close_text.setOnClickListener(close);

        // A non-empty title shows the header bar and hides close_text, as in WebviewDialog.
        View title_top = v.findViewById(R.id.title_top);
        if(!title.equals("")) {
            TextView dialog_title = (TextView) v.findViewById(R.id.dialog_title);
            dialog_title.setText(title);
            title_top.setVisibility(View.VISIBLE);
            close_text.setVisibility(View.GONE);
        }
        else {
            title_top.setVisibility(View.GONE);
            close_text.setVisibility(View.VISIBLE);
        }

        return v;
    }

    @Override
    public void onDestroyView() {
        // The view has left the window by now, so the listener is taken off the window's observer.
        if (scrollChangedListener != null) {
            requireActivity().getWindow().getDecorView().getViewTreeObserver().removeOnScrollChangedListener(scrollChangedListener);
        }
        // Cleared so that a later onDestroyView with no new view in between skips the removal.
        scrollChangedListener = null;
        super.onDestroyView();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Logs the class's simple name as the screen name on every resume, not only the first one.
        AppUtils.logFirebaseScreen(getActivity(), getContext(), getClass().getSimpleName());
    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Relies on the activity's menu holding all ten of these ids, because findItem returns
        // null for an id the menu lacks.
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
}
