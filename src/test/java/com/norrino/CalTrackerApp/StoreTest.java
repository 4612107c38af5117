/*
 * Tests for the package store, the upgrade dialog behind a locked feature, the rewarded ad and the
 * purchase restore at launch, run where billing never completes a payment. setUp installs the app,
 * opens the preferences file named after the package and signs up a user before each test. The
 * tests then check the seven permission flags in those preferences: buying or consuming must leave
 * them unchanged, while a launch rewrites them from the owned products. The helpers open the store
 * through the drawer, tap the report item of the toolbar menu and detect which screens are
 * currently shown.
 */
package com.norrino.CalTrackerApp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.google.android.material.navigation.NavigationView;
import com.google.firebase.firestore.FirebaseFirestore;
import com.norrino.CalTrackerApp.adapter.SKUAdapter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** The store, upgrade from a lock, rewarded ad, restore at launch; billing is unpaid here. */
@RunWith(RobolectricTestRunner.class)
public class StoreTest {

    /**
     * The permission keys checked by assertNothingGranted and by the restore test at launch.
     */
    private static final String[] FLAGS = {"permission_noads", "permission_graph", "permission_food",
            "permission_activity", "permission_recipe", "permission_backup", "permission_camera"};

    private Context app;
    private SharedPreferences prefs;

    @Before
    public void setUp() throws Exception {
        app = AppHost.install();
        // The tests write flags into this file and read them back, so it must be the same file the
        // app reads.
        prefs = app.getSharedPreferences(app.getPackageName(), Context.MODE_PRIVATE);
        AppHost.signUp("Ploy", false, "28", "55", "160", 2);
    }

    /**
     * Each flag defaults to false when absent; the flag name is the failure message, so a failing
     * run names the key that was granted.
     */
    private void assertNothingGranted() {
        for (String flag : FLAGS) {
            assertFalse(flag, prefs.getBoolean(flag, false));
        }
    }

    /**
     * Triggers the drawer's more_package item and returns the StoreFragment it attached, failing
     * the test if none appeared.
     */
    private StoreFragment openStore(MainActivity main) {
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.more_package, 0);
        AppHost.idle();
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof StoreFragment) {
                return (StoreFragment) f;
            }
        }
        throw new AssertionError("no store");
    }

    private void tapReport(MainActivity main) {
        // Calls onOptionsItemSelected with the toolbar's m_report item directly instead of
        // clicking the view, then idles so any screen or dialog it opens exists.
        main.onOptionsItemSelected(((Toolbar) main.findViewById(R.id.toolbar)).getMenu().findItem(R.id.m_report));
        AppHost.idle();
    }

    /**
     * A matching fragment counts as shown, except a DialogFragment whose getDialog() is null, so a
     * dialog fragment without a live dialog is not counted.
     */
    private boolean shows(MainActivity main, Class<? extends Fragment> screen) {
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (screen.isInstance(f) && !(f instanceof DialogFragment && ((DialogFragment) f).getDialog() == null)) {
                return true;
            }
        }
        return false;
    }

    private static String message(DialogFragment dialog) {
        return ((TextView) dialog.getView().findViewById(R.id.message_input)).getText().toString();
    }

    @Test
    public void storeListsThePackagesWithTheirPricesAndABuyEndsUnpaid() {
        MainActivity main = AppHost.launch(MainActivity.class, null);
        StoreFragment store = openStore(main);
        RecyclerView list = store.getView().findViewById(R.id.recycler_view);
        // the four products on sale, in AppParameters' order; the rows on the screen
        assertEquals(4, list.getAdapter().getItemCount());
        // The prefix covers the current-package header, which is "-" with no package, and the
        // first two product rows: title, description, price and buy label.
        assertTrue(AppHost.describe(store.getView()).startsWith("แพ็กเกจปัจจุบัน\n-\n"
                + "Premium ครบทุกฟีเจอร์\nไม่มีโฆษณา กราฟ รายงาน อาหาร กิจกรรม สูตรอาหาร และกรอบรูปจากกล้อง\n199 บาท\nซื้อ\n"
                + "ไม่มีโฆษณา พร้อมกราฟและรายงาน\nปิดโฆษณา และเปิดกราฟกับรายงาน\n99 บาท\nซื้อ\n"));

        // The first buy button starts a purchase: the activity marks that purchases may update,
        // yet no flag is set and the store stays on screen.
        list.getChildAt(0).findViewById(R.id.upgrade_button).performClick();
        AppHost.idle();
        assertTrue(main.getAllowUpdatePurchased());
        assertNothingGranted();
        assertTrue(store.isVisible());
    }

    @Test
    public void storeRowsShowOwnedAndBuyStatesAndNeitherBuyNorConsumeChangesFlags() throws Exception {
        MainActivity main = AppHost.launch(MainActivity.class, null);
        StoreFragment store = openStore(main);
        // %32s right-aligns "(app)" in 32 characters, giving 27 spaces and then "(app)"; the row
        // shows the title without this suffix, as the check for "Premium" below shows.
        String suffix = String.format("%32s", "(app)");
        List<SkuDetails> products = new ArrayList<>();
        // price_amount_micros is the price in millionths, so 59000000 is shown as 59.
        for (String[] p : new String[][]{{"inapp_combo3", "Premium", "59000000"}, {"inapp_ads", "No ads", "35000000"}}) {
            products.add(new SkuDetails("{\"productId\":\"" + p[0] + "\",\"type\":\"inapp\",\"title\":\"" + p[1] + suffix
                    + "\",\"description\":\"d\",\"price\":\"x\",\"price_amount_micros\":" + p[2] + ",\"price_currency_code\":\"THB\"}"));
        }
        HashMap<String, Purchase> owned = new HashMap<>();
        // An owned inapp_ads purchase whose JSON has purchaseState 0; its row must show the owned
        // state.
        owned.put("inapp_ads", new Purchase("{\"productId\":\"inapp_ads\",\"purchaseToken\":\"t1\",\"purchaseState\":0}", "s"));
        // Setting the flag first lets the end of the test show that a failed consume keeps it.
        prefs.edit().putBoolean("permission_noads", true).apply();
        RecyclerView list = store.getView().findViewById(R.id.recycler_view);
        list.setAdapter(new SKUAdapter(products, owned, main, store));
        AppHost.idle();

        View premium = list.getChildAt(0), ads = list.getChildAt(1);
        assertEquals("Premium", ((TextView) premium.findViewById(R.id.title)).getText().toString());
        assertEquals("59 บาท", ((TextView) premium.findViewById(R.id.price)).getText().toString());
        Button buy = premium.findViewById(R.id.upgrade_button);
        assertTrue(buy.isEnabled());
        // The owned product's button carries the owned text and is disabled, so it cannot be
        // bought twice.
        assertEquals("คุณมีแพคเกจนี้แล้ว", ((Button) ads.findViewById(R.id.upgrade_button)).getText().toString());
        assertFalse(ads.findViewById(R.id.upgrade_button).isEnabled());

        buy.performClick();
        AppHost.idle();
        assertTrue(main.getAllowUpdatePurchased());
        assertFalse(prefs.getBoolean("permission_food", false));

        // the hidden consume button shows after more than 12 taps on the image; consuming fails unpaid
        View consume = ads.findViewById(R.id.consume_button);
        // Twelve taps leave the consume button hidden and the thirteenth shows it.
        for (int i = 0; i < 12; i++) {
            ads.findViewById(R.id.sku_image).performClick();
        }
        assertEquals(View.GONE, consume.getVisibility());
        ads.findViewById(R.id.sku_image).performClick();
        assertEquals(View.VISIBLE, consume.getVisibility());
        consume.performClick();
        AppHost.idle();
        assertTrue(prefs.getBoolean("permission_noads", false));
    }

    @Test
    public void reportLockOpensTheUpgradeWhoseBuyEndsUnpaidUnlessGraphIsOwned() {
        MainActivity main = AppHost.launch(MainActivity.class, null);
        tapReport(main);
        assertFalse(shows(main, ReportFragment.class));
        // Without permission_graph, the report item opens the upgrade dialog under this tag rather
        // than the report screen.
        DialogFragment upgrade = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("upgradePremiumDialog");
        upgrade.getView().findViewById(R.id.linkScreenExample).performClick();
        AppHost.idle();
        Dialog samples = ShadowDialog.getLatestDialog();
        // The sample-screens link opens a dialog whose pager holds five pages.
        assertEquals(5, ((ViewPager) samples.findViewById(R.id.viewPager)).getAdapter().getCount());
        samples.dismiss();
        upgrade.getView().findViewById(R.id.buy_button).performClick();
        AppHost.idle();
        // the purchase flow starts (no general error) and the buyer closes the payment sheet
        assertNull(main.getSupportFragmentManager().findFragmentByTag("alertDialog"));
        // After the buy button, the upgrade dialog has no live dialog left.
        assertNull(upgrade.getDialog());
        assertNothingGranted();

        // Once permission_graph is set, the same tap opens the report screen directly.
        prefs.edit().putBoolean("permission_graph", true).apply();
        tapReport(main);
        assertTrue(shows(main, ReportFragment.class));
    }

    @Test
    public void deepLinkUpgradeOpensTheUpgradeDialog() {
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("caltracker://open?page=upgrade"));
        // Confirms the manifest routes this caltracker URI to MainActivity; setClass then makes
        // the launch explicit.
        assertEquals(MainActivity.class.getName(), app.getPackageManager().resolveActivity(link, 0).activityInfo.name);
        link.setClass(app, MainActivity.class);
        MainActivity main = AppHost.launch(MainActivity.class, link);
        assertTrue(shows(main, UpgradePremiumDialog.class));
    }

    /**
     * The Firestore config is written before launch, so the app reads it while starting: rewards
     * are on and the four dashboard ad and menu switches are off.
     */
    @Test
    public void rewardedAdUnlocksOneReport() {
        Map<String, Object> config = new HashMap<>();
        config.put("all_reward_enable", true);
        for (String key : Arrays.asList("dashboard_ads_enable1", "dashboard_menu_enable1", "dashboard_ads_enable2", "dashboard_menu_enable2")) {
            config.put(key, false);
        }
        FirebaseFirestore.getInstance().collection("config").document("caltracker_app_config").set(config);
        MainActivity main = AppHost.launch(MainActivity.class, null);

        tapReport(main);
        // the ad has loaded by now; the offer stays open until the user picks
        DialogFragment offer = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("RewardAdsDialog");
        assertTrue(offer instanceof RewardAdsDialog);
        assertEquals("คุณไม่มีสิทธิ์ใช้งานเมนูนี้", ((TextView) offer.getView().findViewById(R.id.message)).getText().toString());
        offer.getView().findViewById(R.id.card_reward).performClick();
        AppHost.idle();
        assertTrue(prefs.getBoolean("reward_all", false));
        // The same tag now holds the dialog shown after the reward, which carries the success
        // message and no progress dialog.
        DialogFragment landing = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("RewardAdsDialog");
        assertEquals("ได้รับ Reward เรียบร้อย", message(landing));
        assertFalse(shows(main, ProgressDialog.class));
        landing.getView().findViewById(R.id.close_button).performClick();
        AppHost.idle();

        tapReport(main);
        assertTrue(shows(main, ReportFragment.class));
        // Reading with a default of true proves reward_all was stored as false, not removed: one
        // reward opens the report once.
        assertFalse(prefs.getBoolean("reward_all", true));
        assertNothingGranted();
    }

    /**
     * A flag stored before launch is cleared at launch when nothing is owned, and isload_purchased
     * records that the purchases were loaded.
     */
    @Test
    public void launchRestoresEachFlagFromTheOwnedProducts() throws Exception {
        prefs.edit().putBoolean("permission_food", true).apply();
        AppHost.launch(MainActivity.class, null);
        assertTrue(prefs.getBoolean("isload_purchased", false));
        assertNothingGranted();

        // Owning inapp_combo1 grants exactly permission_noads and permission_graph on the next
        // launch; every other flag stays false.
        AppHost.own("inapp_combo1");
        AppHost.launch(MainActivity.class, null);
        for (String flag : FLAGS) {
            assertEquals(flag, flag.equals("permission_noads") || flag.equals("permission_graph"), prefs.getBoolean(flag, false));
        }
    }
}
