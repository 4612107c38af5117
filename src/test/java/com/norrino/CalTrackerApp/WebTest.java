/*
 * Tests for dashboard promotions, in-app web pages and problem reports, built on Firestore
 * documents and Robolectric shadows. Promotion documents written before launch fill the banner and
 * shortcut slots, and each tap's action is checked: a browser intent, a web dialog or a deep link
 * into the app. Other tests open the news page and its link handling, restore a web dialog after
 * the activity is recreated, and send a problem report with an attached image. start() keeps the
 * ActivityController so that a test can recreate the activity, and main must be reassigned from
 * the controller afterwards.
 */
package com.norrino.CalTrackerApp;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.QuerySnapshot;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Promotion banners and shortcuts, in-app web pages and problem reports. */
@RunWith(RobolectricTestRunner.class)
public class WebTest {

    /**
     * The activity under test; reassigned after a launch or a recreate, since either gives a new
     * instance.
     */
    private MainActivity main;
    private ActivityController<MainActivity> controller;

    /**
     * setup() runs the activity through create, start, resume and visible, and idling then lets
     * posted work finish before main is read.
     */
    private void start() throws Exception {
        AppHost.install();
        AppHost.signUp("Pim", false, "35", "62", "158", 2);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        AppHost.idle();
        main = controller.get();
    }

    /**
     * Builds a promotion document for the dashboard page; the extra arguments are alternating key
     * and value pairs, so ("size", "big") adds size = big, and an odd count fails on fields[i +
     * 1].
     */
    private static Map<String, Object> promotion(String name, String type, String status, String action, Object... fields) {
        Map<String, Object> doc = new HashMap<>();
        doc.put("name", name);
        doc.put("page", "dashboard");
        doc.put("type", type);
        doc.put("status", status);
        doc.put("action", action);
        for (int i = 0; i < fields.length; i += 2) {
            doc.put((String) fields[i], fields[i + 1]);
        }
        return doc;
    }

    /**
     * Asserts the slot holds exactly one child and returns it.
     */
    private static View only(ViewGroup slot) {
        assertEquals(1, slot.getChildCount());
        return slot.getChildAt(0);
    }

    private WebviewDialog webDialog() {
        return (WebviewDialog) main.getSupportFragmentManager().findFragmentByTag("webviewDialog");
    }

    /**
     * Reads the last URL loaded into the page's WebView from its Robolectric shadow.
     */
    private static String loaded(View page) {
        return shadowOf((WebView) page.findViewById(R.id.webview)).getLastLoadedUrl();
    }

    @Test
    public void promotionDocumentsFillTheDashboardBannersAndShortcutsAndTheirTapsAct() throws Exception {
        FirebaseFirestore store = FirebaseFirestore.getInstance();
        AppHost.install();
        Map<String, Object> config = new HashMap<>();
        config.put("all_reward_enable", false);
        config.put("dashboard_ads_enable1", true);
        config.put("dashboard_ads_enable2", true);
        config.put("dashboard_menu_enable1", true);
        config.put("dashboard_menu_enable2", false);
        // Banners one and two and shortcut slot one are enabled; shortcut slot two is off, which
        // the test checks as GONE.
        store.collection("config").document("caltracker_app_config").set(config);
        store.collection("promotion").add(promotion("dashboard_ad1", "banner", "active", "openWebview", "size", "big",
                "image_url", Arrays.asList("http://127.0.0.1:8765/a1.png", "http://127.0.0.1:8765/a2.png"),
                "info_url", Arrays.asList("127.0.0.1:8765/sale", "127.0.0.1:8765/new")));
        store.collection("promotion").add(promotion("dashboard_ad2", "banner", "active", "openBrowser", "size", "small",
                "image_url", Arrays.asList("http://127.0.0.1:8765/b1.png"), "info_url", Arrays.asList("127.0.0.1:8765/shop")));
        store.collection("promotion").add(promotion("dashboard_shortcut1", "icon", "active", "openDeepLink",
                "image_url", Arrays.asList("http://127.0.0.1:8765/i1.png", "http://127.0.0.1:8765/i2.png"),
                "info_url", Arrays.asList("", "127.0.0.1:8765/promo"), "image_name", Arrays.asList("ข้อมูลส่วนตัว", "โปรโมชั่น"),
                "deeplink", Arrays.asList("profile", "webdialog"), "page_title", Arrays.asList("", "โปรเดือนนี้")));
        AppHost.signUp("Pim", false, "35", "62", "158", 2);
        main = AppHost.launch(MainActivity.class, null);
        View dashboard = main.dashboard_fm.getView();

        ViewPager banner1 = only(dashboard.findViewById(R.id.ad_layout1)).findViewById(R.id.viewPager);
        assertEquals(2, banner1.getAdapter().getCount());
        ViewPager banner2 = only(dashboard.findViewById(R.id.ad_layout2)).findViewById(R.id.viewPager);
        assertEquals(1, banner2.getAdapter().getCount());
        // With a single banner page, the page dots are hidden.
        assertEquals(View.GONE, ((View) banner2.getParent().getParent()).findViewById(R.id.tabDots).getVisibility());
        assertEquals(View.GONE, dashboard.findViewById(R.id.shortcut_layout2).getVisibility());

        // An openBrowser banner starts an ACTION_VIEW intent, while an openWebview banner opens
        // the web dialog instead.
        banner2.getChildAt(0).performClick();
        Intent browser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("http://127.0.0.1:8765/shop", browser.getDataString());
        banner1.getChildAt(0).performClick();
        AppHost.idle();
        assertEquals("http://127.0.0.1:8765/sale", loaded(webDialog().getView()));
        webDialog().dismiss();
        AppHost.idle();

        RecyclerView icons = only(dashboard.findViewById(R.id.shortcut_layout1)).findViewById(R.id.recycler_view);
        // The list must be measured and laid out, here 720 pixels wide, before its view holders
        // exist for findViewHolderForAdapterPosition.
        icons.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.UNSPECIFIED);
        icons.layout(0, 0, 720, icons.getMeasuredHeight());
        assertEquals(2, icons.getAdapter().getItemCount());
        View second = icons.findViewHolderForAdapterPosition(1).itemView;
        assertEquals("โปรโมชั่น", ((TextView) second.findViewById(R.id.textLine)).getText().toString());
        // The second icon's deeplink webdialog opens its info_url in the web dialog, titled with
        // its page_title.
        second.performClick();
        AppHost.idle();
        assertEquals("http://127.0.0.1:8765/promo", loaded(webDialog().getView()));
        assertTrue(AppHost.describe(webDialog().getView()).contains("โปรเดือนนี้"));
        webDialog().dismiss();
        // The first icon's deeplink profile opens the profile screen.
        icons.findViewHolderForAdapterPosition(0).itemView.performClick();
        AppHost.idle();
        assertNotNull(AccountTest.shown(main, ProfileFragment.class));
    }

    @Test
    public void theNewsPageLoadsItsUrlAndSendsDeepLinksBackToTheApp() throws Exception {
        start();
        AccountTest.drawer(main, R.id.more_news);
        WebviewFragment news = AccountTest.shown(main, WebviewFragment.class);
        View page = news.getView();
        assertEquals(main.getString(R.string.URL_INFO), loaded(page));
        assertEquals("ข้อมูลน่ารู้/ข่าวสาร", ((TextView) page.findViewById(R.id.dialog_title)).getText().toString());
        assertEquals(View.GONE, page.findViewById(R.id.close_text).getVisibility());

        WebView web = page.findViewById(R.id.webview);
        // An ordinary http link is loaded in the same WebView.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://127.0.0.1:8765/info/2");
        assertEquals("http://127.0.0.1:8765/info/2", shadowOf(web).getLastLoadedUrl());
        // A caltracker link is not loaded in the page; it starts an ACTION_VIEW intent, and
        // launching MainActivity with that intent opens the profile screen.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "caltracker://open/deeplink?page=profile");
        Intent link = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        MainActivity opened = AppHost.launch(MainActivity.class, link);
        assertNotNull(AccountTest.shown(opened, ProfileFragment.class));
    }

    @Test
    public void aWebDialogShowsTheSamePageAfterTheActivityIsRecreated() throws Exception {
        start();
        main.openWebviewDialog("127.0.0.1:8765/sale", "โปรเดือนนี้");
        AppHost.idle();
        // Recreating builds a new activity; the dialog must come back showing the same URL and
        // title.
        controller.recreate();
        AppHost.idle();
        main = controller.get();
        assertEquals("http://127.0.0.1:8765/sale", loaded(webDialog().getView()));
        assertTrue(AppHost.describe(webDialog().getView()).contains("โปรเดือนนี้"));
    }

    @Test
    public void aProblemReportNeedsADescriptionAndStoresItsImageUnderTheReport() throws Exception {
        start();
        AccountTest.drawer(main, R.id.more_report);
        ReportProblemDialog report = (ReportProblemDialog) main.getSupportFragmentManager().findFragmentByTag("reportProblemDialog");
        View form = report.getView();
        EditText desc = form.findViewById(R.id.report_desc);
        ((EditText) form.findViewById(R.id.report_email)).setText("pim@example.com");

        // A description of spaces counts as empty: the field gets error_required and no report
        // document is written.
        desc.setText("   ");
        form.findViewById(R.id.report_send).performClick();
        AppHost.idle();
        assertEquals(main.getString(R.string.error_required), desc.getError().toString());
        FirebaseFirestore store = FirebaseFirestore.getInstance();
        assertEquals(0, ((QuerySnapshot) store.collection("report_problem").get().getResult()).size());

        // Writes a small red PNG to the cache directory so the picker result can point at a real
        // file.
        File picture = new File(main.getCacheDir(), "screen.png");
        Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        try (FileOutputStream out = new FileOutputStream(picture)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        form.findViewById(R.id.report_attach).performClick();
        Intent pick = shadowOf(main).peekNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        // Answers the GET_CONTENT request with the file's URI, after which the image preview
        // becomes visible.
        shadowOf(main).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        AppHost.idle();
        assertEquals(View.VISIBLE, form.findViewById(R.id.report_image).getVisibility());

        // Makes AsyncTasks run at once on the calling thread, so the upload work finishes within
        // the click and the idle that follow.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        desc.setText("บันทึกอาหารแล้วแคลอรี่ไม่ขึ้น");
        form.findViewById(R.id.report_send).performClick();
        AppHost.idle();

        List<DocumentSnapshot> reports = ((QuerySnapshot) store.collection("report_problem").get().getResult()).getDocuments();
        assertEquals(1, reports.size());
        DocumentSnapshot sent = reports.get(0);
        assertEquals("บันทึกอาหารแล้วแคลอรี่ไม่ขึ้น", sent.getString("description"));
        assertEquals("pim@example.com", sent.getString("email"));
        assertEquals(FirebaseAuth.getInstance().getCurrentUser().getUid(), sent.getString("uid"));
        // The attached image is stored under the report document's id, and the document's
        // imageURL1 holds that file's URI.
        File image = new File(main.getFilesDir(), "firebase_storage/report_problem/" + sent.getId());
        assertTrue(image.length() > 0);
        assertEquals(Uri.fromFile(image).toString(), sent.getString("imageURL1"));
        // A successful send removes the report dialog.
        assertNull(main.getSupportFragmentManager().findFragmentByTag("reportProblemDialog"));
    }
}
