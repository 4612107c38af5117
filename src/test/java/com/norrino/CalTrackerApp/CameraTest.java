/*
 * Robolectric tests that drive the camera logging screen the way a user reaches it: from the main
 * screen's add button, through the menu, into CameraActivity, then through the frame picker and
 * the food search. setUp installs the app, signs up a profile and registers one camera, and
 * afterwards each test reads the app's preferences and the log tables to check what was stored.
 * The private helpers are meant to run in order: openCamera first, then openDesigns, pickDesign or
 * pickFood on the activity it returns. Each helper calls AppHost.idle after a click so that the
 * dialog or fragment it opened exists before the next tag lookup.
 */
package com.norrino.CalTrackerApp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraManager;
import android.view.TextureView;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;
import com.google.firebase.firestore.FirebaseFirestore;
import com.norrino.CalTrackerApp.database.DatabaseHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCameraCharacteristics;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/** Photo-log a food with a design frame; the premium frames' gate. */
@RunWith(RobolectricTestRunner.class)
public class CameraTest {

    /**
     * The app's preferences file, named after the package. Tests read the unlock flags and the
     * chosen collection from it, and write permission_camera to stand in for a completed purchase.
     */
    private SharedPreferences prefs;

    @Before
    public void setUp() throws Exception {
        Context app = AppHost.install();
        prefs = app.getSharedPreferences(app.getPackageName(), Context.MODE_PRIVATE);
        AppHost.signUp("Ploy", false, "28", "55", "160", 2);
        // Registers camera id "0" with Robolectric's CameraManager shadow, so the camera service
        // lists one device when CameraActivity starts.
        CameraManager cameras = (CameraManager) app.getSystemService(Context.CAMERA_SERVICE);
        shadowOf(cameras).addCamera("0", ShadowCameraCharacteristics.newCameraCharacteristics());
    }

    /** FAB, then the menu's camera item; the preview's texture becomes available as on a device. */
    private CameraActivity openCamera(MainActivity main) throws Exception {
        // The add menu is a dialog fragment tagged "menu". It is looked up only after idling, once
        // its show transaction has run.
        main.findViewById(R.id.fab_add).performClick();
        AppHost.idle();
        ((DialogFragment) main.getSupportFragmentManager().findFragmentByTag("menu")).getDialog()
                .findViewById(R.id.menu_camera).performClick();
        AppHost.idle();
        // The cast holds only if the camera menu item started CameraActivity.
        CameraActivity cam = (CameraActivity) AppHost.follow(main);
        TextureView preview = cam.findViewById(R.id.texture_view);
        // A new texture is attached by hand and the view's own listener is called with it.
        // Whatever CameraActivity does when its surface becomes available therefore runs before
        // the tests touch the screen.
        SurfaceTexture texture = new SurfaceTexture(false);
        preview.setSurfaceTexture(texture);
        preview.getSurfaceTextureListener().onSurfaceTextureAvailable(texture, preview.getWidth(), preview.getHeight());
        AppHost.idle();
        return cam;
    }

    /** The frame button, then a collection's tab; returns the page of its grid. */
    private DesignListFragment openDesigns(CameraActivity cam, int tab) {
        cam.findViewById(R.id.frame_button).performClick();
        AppHost.idle();
        // The picker is a dialog fragment tagged "DesignDialog", with one tab per collection.
        DesignDialog dialog = (DesignDialog) cam.getSupportFragmentManager().findFragmentByTag("DesignDialog");
        ((TabLayout) dialog.getView().findViewById(R.id.tab_layout)).getTabAt(tab).select();
        AppHost.idle();
        // The grid page is looked up by the "f" + position tag that ViewPager2's
        // FragmentStateAdapter gives its pages. That is why the tab is selected and idled first.
        return (DesignListFragment) dialog.getChildFragmentManager().findFragmentByTag("f" + tab);
    }

    /**
     * The design position is used both as the grid's child index and as the adapter position, so
     * it must be a row the grid has already laid out.
     */
    private void pickDesign(CameraActivity cam, int tab, int design) {
        GridView grid = openDesigns(cam, tab).getView().findViewById(R.id.gridview);
        grid.performItemClick(grid.getChildAt(design), design, grid.getItemIdAtPosition(design));
        AppHost.idle();
    }

    /**
     * Submits the query, taps the result row at that index, enters the amount in the add-log
     * dialog and saves. Both dialogs are found by their tags after an idle.
     */
    private void pickFood(CameraActivity cam, String query, int row, String amount) {
        cam.findViewById(R.id.food_button).performClick();
        AppHost.idle();
        Fragment search = cam.getSupportFragmentManager().findFragmentByTag("searchFoodDialog");
        ((SearchView) search.getView().findViewById(R.id.search_view)).setQuery(query, true);
        AppHost.idle();
        ((RecyclerView) search.getView().findViewById(R.id.recycler_view)).getChildAt(row).performClick();
        AppHost.idle();
        Fragment addLog = cam.getSupportFragmentManager().findFragmentByTag("addLogDialog");
        ((TextView) addLog.getView().findViewById(R.id.total_input)).setText(amount);
        addLog.getView().findViewById(R.id.save_button).performClick();
        AppHost.idle();
    }

    /**
     * Four columns in a fixed order, read by index in the tests: description, amount, total kcal,
     * image path.
     */
    private Cursor logs(Context context) {
        return DatabaseHelper.getInstance(context).select("select food_desc, food_amount, food_total_cal, image_path from log");
    }

    @Test
    public void photoOfAFoodInAFrameIsLoggedWithItsImageFile() throws Exception {
        CameraActivity cam = openCamera(AppHost.launch(MainActivity.class, null));

        // no food yet: the capture asks for one and logs nothing
        cam.findViewById(R.id.capture_button).performClick();
        AppHost.idle();
        // Capture without a food opens the food search instead of taking a photo. It is dismissed
        // next, so that pickFood's later lookup of the same tag finds the dialog pickFood opens
        // itself.
        assertNotNull(cam.getSupportFragmentManager().findFragmentByTag("searchFoodDialog"));
        ((DialogFragment) cam.getSupportFragmentManager().findFragmentByTag("searchFoodDialog")).dismiss();
        assertEquals(0, logs(cam).getCount());

        // Tab 0 holds a collection this profile may use without paying. Its first design closes
        // the picker and sets the frame image.
        pickDesign(cam, 0, 0);
        assertNull(cam.getSupportFragmentManager().findFragmentByTag("DesignDialog"));
        assertNotNull(((ImageView) cam.findViewById(R.id.frame_image)).getDrawable());
        pickFood(cam, "ข้าว", 0, "2");
        // Tab 0's collection is stored as 1; the premium test expects 2 for tab 1.
        assertEquals(1, prefs.getInt("selected_collection", 0));

        // With both a frame and a food chosen, capture writes the log row and finishes the
        // activity.
        cam.findViewById(R.id.capture_button).performClick();
        AppHost.idle();
        Cursor c = logs(cam);
        assertEquals(1, c.getCount());
        c.moveToFirst();
        assertEquals("ข้าวกะเพราไก่ CP", c.getString(0));
        assertEquals("2", c.getString(1));
        // 900 for an amount of 2 means the chosen row counts 450 kcal per unit. The day's log_main
        // total below follows the same 900.
        assertEquals(900, c.getInt(2));
        File photo = new File(c.getString(3));
        // The path is the failure message, and the length check proves the photo file was written,
        // not only named.
        assertTrue(photo.getPath(), photo.length() > 0);
        Cursor day = DatabaseHelper.getInstance(cam).select("select total_cal, eat_cal from log_main");
        assertTrue(day.moveToFirst());
        assertEquals(900, day.getInt(0));
        assertTrue(cam.isFinishing());
    }

    @Test
    public void premiumFrameNeedsCameraPermissionElseTheUpgradeOpensAndBuyingEndsUnpaid() throws Exception {
        CameraActivity cam = openCamera(AppHost.launch(MainActivity.class, null));
        // Without permission_camera, the second tab's grid offers the upgrade button.
        assertEquals(View.VISIBLE, openDesigns(cam, 1).getView().findViewById(R.id.upgrade_button).getVisibility());
        ((DialogFragment) cam.getSupportFragmentManager().findFragmentByTag("DesignDialog")).getView()
                .findViewById(R.id.toolbar_close).performClick();
        // A premium design picked with neither permission nor reward draws no frame and opens the
        // upgrade dialog instead.
        pickDesign(cam, 1, 0);
        assertNull(((ImageView) cam.findViewById(R.id.frame_image)).getDrawable());
        DialogFragment upgrade = (DialogFragment) cam.getSupportFragmentManager().findFragmentByTag("upgradePremiumDialog");
        // Buying starts the purchase flow, but nothing is paid under the test. The upgrade dialog
        // closes, getAllowUpdatePurchased is true, and permission_camera stays false.
        upgrade.getView().findViewById(R.id.buy_button).performClick();
        AppHost.idle();
        // the purchase flow starts (no general error) and the buyer closes the payment sheet
        assertNull(cam.getSupportFragmentManager().findFragmentByTag("alertDialog"));
        assertNull(upgrade.getDialog());
        assertTrue(cam.getAllowUpdatePurchased());
        assertFalse(prefs.getBoolean("permission_camera", false));

        // paid (set by the test): the same frame is drawn and the grid offers no upgrade
        prefs.edit().putBoolean("permission_camera", true).apply();
        // The grid checks permission_camera when it is opened, so the same tab now hides its
        // upgrade button.
        assertEquals(View.GONE, openDesigns(cam, 1).getView().findViewById(R.id.upgrade_button).getVisibility());
        ((DialogFragment) cam.getSupportFragmentManager().findFragmentByTag("DesignDialog")).getView()
                .findViewById(R.id.toolbar_close).performClick();
        pickDesign(cam, 1, 0);
        assertNotNull(((ImageView) cam.findViewById(R.id.frame_image)).getDrawable());
        // The stored selection now records collection 2, the collection behind tab 1.
        assertEquals(2, prefs.getInt("selected_collection", 0));

        // once that collection is withdrawn, the frames open on the first tab
        ContentValues inactive = new ContentValues();
        // The collection row's status is changed directly in the database, outside the app. The
        // picker reads collections on opening, so its next open leaves that tab out.
        inactive.put("status", "inactive");
        DatabaseHelper.getInstance(cam).getWritableDatabase().update("collection", inactive, "id=?", new String[]{"2"});
        cam.findViewById(R.id.frame_button).performClick();
        AppHost.idle();
        TabLayout tabs = ((DialogFragment) cam.getSupportFragmentManager().findFragmentByTag("DesignDialog")).getView()
                .findViewById(R.id.tab_layout);
        // One tab remains, and the selection falls back to position 0 instead of the stored
        // collection 2.
        assertEquals(1, tabs.getTabCount());
        assertEquals(0, tabs.getSelectedTabPosition());
    }

    @Test
    public void rewardedAdUnlocksOnePremiumFrame() throws Exception {
        // Seeds the config document with rewards on and the four dashboard ads and menu flags off.
        Map<String, Object> config = new HashMap<>();
        config.put("all_reward_enable", true);
        for (String key : new String[]{"dashboard_ads_enable1", "dashboard_menu_enable1", "dashboard_ads_enable2", "dashboard_menu_enable2"}) {
            config.put(key, false);
        }
        // Written before the launch, so the config is already present when MainActivity starts.
        FirebaseFirestore.getInstance().collection("config").document("caltracker_app_config").set(config);
        CameraActivity cam = openCamera(AppHost.launch(MainActivity.class, null));

        // With rewards enabled, a locked premium design opens the reward offer instead of the
        // upgrade dialog.
        pickDesign(cam, 1, 0);
        DialogFragment reward = (DialogFragment) cam.getSupportFragmentManager().findFragmentByTag("RewardAdsDialog");
        assertEquals("กรอบรูปนี้สำหรับสมาชิก Premium",
                ((TextView) reward.getView().findViewById(R.id.message)).getText().toString());
        // Tapping the reward card grants the reward under the test. It also puts a
        // LandingCameraDialog under the same tag as the offer.
        reward.getView().findViewById(R.id.card_reward).performClick();
        AppHost.idle();
        assertTrue(prefs.getBoolean("reward_all", false));
        DialogFragment landing = (DialogFragment) cam.getSupportFragmentManager().findFragmentByTag("RewardAdsDialog");
        assertTrue(landing instanceof LandingCameraDialog);
        // Starts recorded so far are cleared, so the checks after the close see only what the
        // landing's close button triggers.
        shadowOf(cam).clearNextStartedActivities();
        landing.getView().findViewById(R.id.close_button).performClick();
        AppHost.idle();
        // the camera starts again, once; the frame takes the reward
        assertTrue(cam.isFinishing());
        // The restarted CameraActivity must itself start nothing further.
        cam = (CameraActivity) AppHost.follow(cam);
        assertNull(shadowOf(cam).getNextStartedActivity());
        // Picking the same premium design spends the reward: the frame is drawn and reward_all
        // returns to false.
        pickDesign(cam, 1, 0);
        assertNotNull(((ImageView) cam.findViewById(R.id.frame_image)).getDrawable());
        assertFalse(prefs.getBoolean("reward_all", true));

        // spent: the next premium frame is locked again
        pickDesign(cam, 1, 0);
        // With reward_all false again, the second pick brings back the reward offer.
        assertNotNull(cam.getSupportFragmentManager().findFragmentByTag("RewardAdsDialog"));
    }
}
