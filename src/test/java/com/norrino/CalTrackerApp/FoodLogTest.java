/*
 * Robolectric tests of food logging, driven from MainActivity. The add menu and the dashboard
 * shortcuts open the search, history, kcal-band, favourite and own-food dialogs; a tapped row
 * opens the add-log dialog, and saving writes a log row and updates the day's log_main row. Each
 * test starts from a fresh install with one signed-up profile, so every number follows from the
 * bundled foods and that profile's goal of 2332. Helpers find dialogs by their fragment tags after
 * idling, force RecyclerViews to lay out every row, and dump query results as joined strings, so
 * each assertion compares a whole list or table at once. Premium foods, the air fryer option and
 * own activities are unlocked by preference flags that the tests set directly.
 */
package com.norrino.CalTrackerApp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.norrino.CalTrackerApp.database.DatabaseHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/** The dashboard and food logging, run from MainActivity as a user reaches them. */
@RunWith(RobolectricTestRunner.class)
public class FoodLogTest {

    /**
     * Log dates are compared in dd/MM/yyyy form; the fixed English locale keeps the format
     * independent of the default locale.
     */
    private final String today = new SimpleDateFormat("dd/MM/yyyy", Locale.ENGLISH).format(Calendar.getInstance().getTime());

    // Profile: male, 30, 70 kg, 175 cm, activity level 2: BMR 1696, goal (TDEE) 2332.
    private MainActivity start() throws Exception {
        AppHost.install();
        // Static singletons outlive a test: the database helper would keep the last test's file,
        // the view-model factory would hand DashboardFragment the last test's Application.
        AppHost.signUp("Somchai", true, "30", "70", "175", 2);
        // The main activity opens on the dashboard, which tests then reach through
        // main.dashboard_fm.
        return AppHost.launch(MainActivity.class, null);
    }

    private static SharedPreferences prefs(MainActivity main) {
        // Mode 0 is MODE_PRIVATE; this is the same package-named file that holds the unlock flags.
        return main.getSharedPreferences(main.getPackageName(), 0);
    }

    private static DialogFragment dialog(MainActivity main, String tag) {
        // Idling first lets a pending show or dismiss commit before the lookup. A missing tag
        // gives null, which several tests assert.
        AppHost.idle();
        return (DialogFragment) main.getSupportFragmentManager().findFragmentByTag(tag);
    }

    private static DialogFragment menu(MainActivity main, int item, String tag) {
        main.findViewById(R.id.fab_add).performClick();
        // Clicks the menu item, then returns the dialog it opened, found by its tag.
        dialog(main, "menu").getView().findViewById(item).performClick();
        return dialog(main, tag);
    }

    private static RecyclerView list(View root, int id) {
        RecyclerView list = root.findViewById(id);
        // The list is measured 1000 px wide and up to 20000 px tall, then laid out, so it binds a
        // view holder for every row. findViewHolderForAdapterPosition gives null for rows that
        // were never laid out.
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.AT_MOST));
        list.layout(0, 0, 1000, 20000);
        return list;
    }

    private static View row(View root, int pos) {
        // A position past the adapter's items has no holder, so this throws.
        return list(root, R.id.recycler_view).findViewHolderForAdapterPosition(pos).itemView;
    }

    /** The first line of each row, "|"-joined; ad rows show as "". */
    private static String names(View root) {
        RecyclerView list = list(root, R.id.recycler_view);
        StringBuilder out = new StringBuilder();
        // The separator is written even before an ad row. A trailing ad row therefore leaves a
        // trailing "|", and a leading one makes the string start with "|".
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            TextView line = list.findViewHolderForAdapterPosition(i).itemView.findViewById(R.id.textLine1);
            out.append(i == 0 ? "" : "|").append(line == null ? "" : line.getText());
        }
        return out.toString();
    }

    private static DialogFragment search(MainActivity main, String query) {
        DialogFragment search = menu(main, R.id.menu_search_name, "searchFoodDialog");
        return search(search, query);
    }

    private static DialogFragment search(DialogFragment search, String query) {
        ((SearchView) search.getView().findViewById(R.id.search_view)).setQuery(query, false);
        // The query is set without submitting; the search runs from the dialog's confirm button.
        search.getView().findViewById(R.id.confirm_button).performClick();
        AppHost.idle();
        return search;
    }

    private static void save(DialogFragment add, String amount) {
        ((TextView) add.getView().findViewById(R.id.total_input)).setText(amount);
        add.getView().findViewById(R.id.save_button).performClick();
        AppHost.idle();
    }

    private static void logBySearch(MainActivity main, String query, int pos, String amount) {
        // pos is the adapter position in the result list, counting any ad rows.
        row(search(main, query).getView(), pos).performClick();
        save(dialog(main, "addLogDialog"), amount);
    }

    /**
     * Presses the positive button of the newest dialog, which the delete steps expect to be an
     * AlertDialog.
     */
    private static void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.idle();
    }

    /** Rows of a query, columns ","-joined, rows "|"-joined. */
    private static String sql(String query) {
        Cursor c = DatabaseHelper.getInstance(RuntimeEnvironment.getApplication()).select(query);
        StringBuilder out = new StringBuilder();
        // StringBuilder appends a null column as the text "null"; an empty result gives "".
        while (c.moveToNext()) {
            out.append(c.getPosition() == 0 ? "" : "|");
            for (int i = 0; i < c.getColumnCount(); i++) {
                out.append(i == 0 ? "" : ",").append(c.getString(i));
            }
        }
        c.close();
        return out.toString();
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** Lets the background loads of the dashboard and the food list post their results. */
    private static void settle() throws InterruptedException {
        // Forty rounds of idling with a 10 ms sleep give worker threads about 400 ms to finish and
        // post back.
        for (int i = 0; i < 40; i++) {
            AppHost.idle();
            Thread.sleep(10);
        }
    }

    /**
     * Switches to the food tab, taps the category row at pos on its page (tagged "f1"), and
     * returns the category page tagged "f4".
     */
    private static Fragment openCategory(MainActivity main, int pos) throws Exception {
        ((BottomNavigationView) main.findViewById(R.id.navigation)).setSelectedItemId(R.id.navigation_food);
        AppHost.idle();
        row(main.getSupportFragmentManager().findFragmentByTag("f1").getView(), pos).performClick();
        settle();
        return main.getSupportFragmentManager().findFragmentByTag("f4");
    }

    @Test
    public void searchByNameLogsFoodsAndTheDayTotalsFollow() throws Exception {
        MainActivity main = start();
        DialogFragment search = search(main, "ข้าว");
        // names starting with the word first, then localized order; the premium one is masked
        assertEquals("ข้าวกะเพราไก่ CP|ข้าวกะเพราหมูสับไข่ดาว|ข้าวผัดหมู|ข้าวสวย|ข้าวเหนียวมะม่วง", names(search.getView()));
        // Row 4 is the premium food; without permission or reward its kcal is masked.
        assertEquals("XXXX kcal", text(row(search.getView(), 4), R.id.textLine2));
        // Row 2 is food 6 at 557 kcal per unit, and 2 units log 1114.
        row(search.getView(), 2).performClick();
        save(dialog(main, "addLogDialog"), "2");

        // The dashboard's eat shortcut opens the search under the same tag as the menu item.
        main.dashboard_fm.getView().findViewById(R.id.eat_add_image).performClick();
        row(search(dialog(main, "searchFoodDialog"), "sushi").getView(), 0).performClick();
        save(dialog(main, "addLogDialog"), "3");

        // Each row keeps the unit kcal and the amount × unit total: 2 × 557 = 1114 and 3 × 48 =
        // 144.
        assertEquals(today + ",6,ข้าวผัดหมู,2,557,1114,food|" + today + ",10,ซูชิแซลมอน,3,48,144,food",
                sql("select log_date,food_id,food_desc,food_amount,food_cal,food_total_cal,food_type from log order by _id"));
        // The day row sums them: 1114 + 144 = 1258 eaten and none burned, next to the profile's
        // BMR, goal and weight.
        assertEquals(today + ",1258,1258,0,1696,2332,70",
                sql("select log_date,total_cal,eat_cal,burned_cal,bmr,goal,weight from log_main"));
        // latest_log_date records the day of the last entry.
        assertEquals(today, prefs(main).getString("latest_log_date", null));
        assertEquals("1258", text(main.dashboard_fm.getView(), R.id.today_eat));
    }

    @Test
    public void searchRefusesAShortQueryAndReportsNoMatch() throws Exception {
        MainActivity main = start();
        DialogFragment search = search(main, "a");
        // A one-letter query sets an error on the SearchView's text field and leaves the list
        // empty.
        assertNotNull(((TextView) search.getView().findViewById(R.id.search_src_text)).getError());
        assertEquals(0, list(search.getView(), R.id.recycler_view).getAdapter().getItemCount());

        search(search, "curry");
        // Two catalogue foods match curry; the premium test below taps row 1.
        assertEquals(2, list(search.getView(), R.id.recycler_view).getAdapter().getItemCount());
        search(search, "pizza margherita");
        // With no match, the list is hidden and the no-data view shows.
        assertEquals(View.VISIBLE, search.getView().findViewById(R.id.no_data).getVisibility());
        assertEquals(View.GONE, search.getView().findViewById(R.id.recycler_view).getVisibility());
    }

    @Test
    public void premiumFoodOpensTheUpgradePathUnlessPaidOrRewarded() throws Exception {
        MainActivity main = start();
        DialogFragment search = search(main, "curry");
        // Row 1 of the curry results is premium food 4.
        row(search.getView(), 1).performClick();
        assertNotNull(dialog(main, "upgradePremiumDialog"));
        assertNull(dialog(main, "addLogDialog"));

        // With reward_all_enable set, the tap shows the reward offer instead of the upgrade
        // dialog.
        prefs(main).edit().putBoolean("reward_all_enable", true).commit();
        row(search.getView(), 1).performClick();
        // Running the pending transactions lets the tag lookup find the offer without a full idle.
        main.getSupportFragmentManager().executePendingTransactions();
        assertNotNull(main.getSupportFragmentManager().findFragmentByTag("RewardAdsDialog"));
        assertNull(dialog(main, "addLogDialog"));

        // one reward: the food is logged and the reward is spent
        prefs(main).edit().putBoolean("reward_all", true).commit();
        search = search(main, "curry");
        // With reward_all true, the tap spends the reward before any save and opens the add-log
        // dialog.
        row(search.getView(), 1).performClick();
        assertFalse(prefs(main).getBoolean("reward_all", true));
        save(dialog(main, "addLogDialog"), "1");
        // Food 4 at 325 kcal for one unit.
        assertEquals("4,325", sql("select food_id,food_total_cal from log"));

        // permission_food unlocks without spending anything: the kcal shows unmasked and the
        // add-log dialog opens.
        prefs(main).edit().putBoolean("permission_food", true).commit();
        search = search(main, "curry");
        assertEquals("325 kcal", text(row(search.getView(), 1), R.id.textLine2));
        row(search.getView(), 1).performClick();
        assertNotNull(dialog(main, "addLogDialog"));
    }

    @Test
    public void quickListsLogFromRecentKcalBandAndFavourites() throws Exception {
        MainActivity main = start();
        // Sushi, food 10 at 48 kcal, is starred before one unit is saved, so it becomes the only
        // favourite.
        row(search(main, "sushi").getView(), 0).performClick();
        DialogFragment add = dialog(main, "addLogDialog");
        add.getView().findViewById(R.id.favorite_image).performClick();
        save(add, "1");
        // Banana is row 1 of its search: food 18 at 105 kcal.
        logBySearch(main, "banana", 1, "1");

        DialogFragment recent = menu(main, R.id.menu_search_history, "searchHistoryDialog");
        // History lists the most recent entry first.
        assertEquals("กล้วยหอม|ซูชิแซลมอน", names(recent.getView()));
        row(recent.getView(), 1).performClick();
        // Sushi logged again from history with 2 units: 96 kcal, typed history.
        save(dialog(main, "addLogDialog"), "2");

        DialogFragment kcal = menu(main, R.id.menu_search_kcal, "searchKcalDialog");
        // The 600 card lists foods of that kcal band; row 1 is food 6 at 557.
        kcal.getView().findViewById(R.id.card_600).performClick();
        assertEquals("ผัดไทยกุ้งสด|ข้าวผัดหมู|บิ๊กแมค|สปาเกตตีคาโบนารา|ข้าวกะเพราหมูสับไข่ดาว", names(kcal.getView()));
        row(kcal.getView(), 1).performClick();
        save(dialog(main, "addLogDialog"), "1");

        // The options menu item opens the favourites dialog under the same tag as the add menu's
        // item.
        shadowOf(main).clickMenuItem(R.id.m_favorite);
        DialogFragment favourites = dialog(main, "searchFavoriteDialog");
        assertEquals("ซูชิแซลมอน", names(favourites.getView()));
        row(favourites.getView(), 0).performClick();
        // 1.5 units of 48 kcal give 72.
        save(dialog(main, "addLogDialog"), "1.5");

        // food_type records where each entry came from. The day total is 48 + 105 + 96 + 557 + 72
        // = 878.
        assertEquals("10,48,food|18,105,food|10,96,history|6,557,kcal|10,72,favorite",
                sql("select food_id,food_total_cal,food_type from log order by _id"));
        assertEquals("878", sql("select total_cal from log_main"));
    }

    @Test
    public void eleventhFavouriteKeepsItsFoodIdBesideTheAdRow() throws Exception {
        MainActivity main = start();
        // Eleven favourites are inserted directly, from id 11 down to 1, each with food_id id + 5
        // and kcal 10 × id.
        for (int id = 11; id >= 1; id--) {
            ContentValues fav = new ContentValues();
            fav.put("food_id", id + 5);
            fav.put("food_desc", "fav" + id);
            fav.put("food_cal", 10 * id);
            fav.put("food_unit", "u");
            fav.put("food_type", "fav");
            DatabaseHelper.getInstance(main).insert("favorite", fav);
        }
        DialogFragment favourites = menu(main, R.id.menu_search_favorite, "searchFavoriteDialog");
        // After the eleventh favourite the list ends in an ad row, the trailing empty name.
        assertEquals("fav1|fav2|fav3|fav4|fav5|fav6|fav7|fav8|fav9|fav10|fav11|", names(favourites.getView()));
        // Position 10 is fav11. It must log food_id 16, which shows that the extra ad row does not
        // shift the food looked up.
        row(favourites.getView(), 10).performClick();
        save(dialog(main, "addLogDialog"), "1");
        assertEquals("16,fav11", sql("select food_id,food_desc from log"));
    }

    @Test
    public void ownFoodNeedsEveryFieldAndIsFoundAndLoggedFromSearch() throws Exception {
        MainActivity main = start();
        // Dashboard shortcut 3 opens the create-food form.
        main.dashboard_fm.getView().findViewById(R.id.shortcut_img3).performClick();
        View form = dialog(main, "createFoodDialog").getView();
        // Saving with fields missing stores nothing. The description error comes first, then kcal
        // once the description is set, then unit once kcal is set.
        form.findViewById(R.id.save_button).performClick();
        assertNotNull(((TextView) form.findViewById(R.id.desc_input)).getError());
        ((TextView) form.findViewById(R.id.desc_input)).setText("Som's salad");
        form.findViewById(R.id.save_button).performClick();
        assertNotNull(((TextView) form.findViewById(R.id.kcal_input)).getError());
        ((TextView) form.findViewById(R.id.kcal_input)).setText("210");
        form.findViewById(R.id.save_button).performClick();
        assertNotNull(((TextView) form.findViewById(R.id.unit_input)).getError());
        assertEquals("", sql("select * from favorite"));
        // chip_2 fills the unit with the value the stored row later shows, which lets the save
        // succeed and close the form.
        form.findViewById(R.id.chip_2).performClick();
        form.findViewById(R.id.save_button).performClick();
        assertNull(dialog(main, "createFoodDialog"));

        // The own-food list's button opens the same form.
        menu(main, R.id.menu_search_own, "searchOwnDialog").getView().findViewById(R.id.own_text_button).performClick();
        form = dialog(main, "createFoodDialog").getView();
        ((TextView) form.findViewById(R.id.desc_input)).setText("Grandma's salad");
        ((TextView) form.findViewById(R.id.kcal_input)).setText("150");
        ((TextView) form.findViewById(R.id.unit_input)).setText("1 plate");
        form.findViewById(R.id.save_button).performClick();
        // Both foods are stored in favorite with type own, in save order.
        assertEquals("Som's salad,210,1 ชาม,own|Grandma's salad,150,1 plate,own",
                sql("select food_desc,food_cal,food_unit,food_type from favorite order by _id"));

        DialogFragment search = search(main, "salad");
        // Own foods are listed before the catalogue match.
        assertEquals("Grandma's salad|Som's salad|ส้มตำไทย", names(search.getView()));
        // chip_own limits the results to own foods.
        search.getView().findViewById(R.id.chip_own).performClick();
        assertEquals("Grandma's salad|Som's salad", names(search.getView()));
        // Row 1 is the first own food: 2 × 210 = 420, logged with food_id 1 and type search_own.
        row(search.getView(), 1).performClick();
        save(dialog(main, "addLogDialog"), "2");
        assertEquals("1,Som's salad,420,search_own", sql("select food_id,food_desc,food_total_cal,food_type from log"));
    }

    @Test
    public void favouriteTogglesAndOwnFoodsAreDeleted() throws Exception {
        MainActivity main = start();
        // Tom yum, food 1: the star adds it as fav, a second press removes it, and a third adds it
        // again.
        row(search(main, "tom yum").getView(), 0).performClick();
        View add = dialog(main, "addLogDialog").getView();
        add.findViewById(R.id.favorite_image).performClick();
        assertEquals("1,fav", sql("select food_id,food_type from favorite"));
        add.findViewById(R.id.favorite_image).performClick();
        assertEquals("", sql("select * from favorite"));
        add.findViewById(R.id.favorite_image).performClick();
        // Dismissing the dialog keeps the favourite.
        dialog(main, "addLogDialog").dismiss();
        row(search(main, "orange").getView(), 0).performClick();
        add = dialog(main, "addLogDialog").getView();
        add.findViewById(R.id.favorite_image).performClick();
        // Cancel also keeps orange, food 19, starred.
        add.findViewById(R.id.cancel_text_button).performClick();
        assertEquals("1|19", sql("select food_id from favorite where food_type='fav' order by _id"));

        // the favourites category: a row's delete button, confirmed
        Fragment favourites = openCategory(main, 1);
        // Category row 1 is the favourites; its list starts with an ad row, then the two
        // favourites.
        assertEquals("|ส้ม|ต้มยำกุ้ง", names(favourites.getView()));
        // Row 2 is tom yum; its delete button asks for confirmation first.
        row(favourites.getView(), 2).findViewById(R.id.addButton).performClick();
        confirm();
        settle();
        assertEquals("19", sql("select food_id from favorite"));

        // an own food opened from the own list offers delete instead of favourite
        ((BottomNavigationView) main.findViewById(R.id.navigation)).setSelectedItemId(R.id.navigation_tracker);
        // Back on the tracker tab, a new own food is created with chip_2's unit.
        AppHost.idle();
        main.dashboard_fm.getView().findViewById(R.id.shortcut_img3).performClick();
        View form = dialog(main, "createFoodDialog").getView();
        ((TextView) form.findViewById(R.id.desc_input)).setText("Noodle soup");
        ((TextView) form.findViewById(R.id.kcal_input)).setText("320");
        form.findViewById(R.id.chip_2).performClick();
        form.findViewById(R.id.save_button).performClick();
        // Row 0 of the own list is the new food. In the add-log dialog opened from there, the star
        // button deletes it after confirmation and closes the dialog.
        row(menu(main, R.id.menu_search_own, "searchOwnDialog").getView(), 0).performClick();
        dialog(main, "addLogDialog").getView().findViewById(R.id.favorite_image).performClick();
        confirm();
        assertNull(dialog(main, "addLogDialog"));
        // Only orange's favourite is left; the own food's row is gone.
        assertEquals("19,fav", sql("select food_id,food_type from favorite"));
    }

    @Test
    public void catalogueCategorySearchSortAndFilterThenLog() throws Exception {
        MainActivity main = start();
        // Category row 3, listed in the database's localized order.
        View thai = openCategory(main, 3).getView();
        // COLLATE LOCALIZED: Thai order puts the leading-vowel names (แกง...) first
        assertEquals("|แกงเขียวหวานไก่|แกงมัสมั่นไก่|ต้มยำกุ้ง|ส้มตำไทย", names(thai));
        // Row 2 is masked as premium.
        assertEquals("XXXX kcal", text(row(thai, 2), R.id.textLine2));

        // Sorting by kcal reorders the same four foods.
        shadowOf(main).clickMenuItem(R.id.sort_by_cal);
        assertEquals("|ต้มยำกุ้ง|ส้มตำไทย|แกงเขียวหวานไก่|แกงมัสมั่นไก่", names(thai));
        shadowOf(main).clickMenuItem(R.id.m_filter);
        assertEquals(View.VISIBLE, thai.findViewById(R.id.card_filter).getVisibility());
        ((CheckBox) thai.findViewById(8001)).setChecked(false);
        // Unchecking the filter checkbox with view id 8001 drops one food.
        assertEquals("|ต้มยำกุ้ง|แกงเขียวหวานไก่|แกงมัสมั่นไก่", names(thai));
        shadowOf(main).clickMenuItem(R.id.m_search);
        ((android.widget.SearchView) thai.findViewById(R.id.search_bar)).setQuery("curry", false);
        // Typing into the search bar narrows the list to the two curries without submitting.
        assertEquals("|แกงเขียวหวานไก่|แกงมัสมั่นไก่", names(thai));

        // Row 1 is food 2 at 240 kcal per unit; 2 units give 480, and the category path stores
        // food_type "1".
        row(thai, 1).performClick();
        save(dialog(main, "addLogDialog"), "2");
        assertEquals("2,480,1", sql("select food_id,food_total_cal,food_type from log"));
        assertEquals("480", sql("select eat_cal from log_main"));

        // a brand category selects by the brand's image name
        assertEquals("|คาเฟ่ลาเต้ (Tall)|คาราเมลมัคคิอาโต้ (Tall)", names(openCategory(main, 12).getView()));
    }

    @Test
    public void cataloguePremiumFoodNeedsPermissionOrReward() throws Exception {
        MainActivity main = start();
        // Category row 7; row 1 is premium food 14.
        View sweets = openCategory(main, 7).getView();
        assertEquals("|ข้าวเหนียวมะม่วง|บัวลอย", names(sweets));
        row(sweets, 1).performClick();
        assertNotNull(dialog(main, "upgradePremiumDialog"));
        assertNull(dialog(main, "addLogDialog"));

        prefs(main).edit().putBoolean("reward_all", true).commit();
        // With a reward, the row's add button opens the add-log dialog, and one unit logs 480.
        row(sweets, 1).findViewById(R.id.addButton).performClick();
        save(dialog(main, "addLogDialog"), "1");
        assertEquals("14,480", sql("select food_id,food_total_cal from log"));
    }

    @Test
    public void airFryerDeductsOilOnlyWhenPaidOrRewarded() throws Exception {
        MainActivity main = start();
        // Pad thai at 545 kcal per unit.
        row(search(main, "pad thai").getView(), 0).performClick();
        View add = dialog(main, "addLogDialog").getView();
        CheckBox airFryer = add.findViewById(R.id.airfryer_checkbox);
        airFryer.setChecked(true);
        // Without permission or reward, the checkbox does not stay checked and the upgrade dialog
        // opens.
        assertFalse(airFryer.isChecked());
        assertNotNull(dialog(main, "upgradePremiumDialog"));
        dialog(main, "upgradePremiumDialog").dismiss();

        prefs(main).edit().putBoolean("reward_all", true).commit();
        // With a reward, the option opens its oil area.
        airFryer.setChecked(true);
        assertEquals(View.VISIBLE, add.findViewById(R.id.airfryer_area).getVisibility());
        // Three presses give 1.5 units of oil, as the field shows after the refusal below; each
        // unit counts 40 kcal.
        for (int i = 0; i < 3; i++) {
            add.findViewById(R.id.add_image_air).performClick();
        }
        assertEquals("485", text(add, R.id.kcal_input)); // 545 - 1.5 x 40
        TextView oil = add.findViewById(R.id.oil_input);
        oil.setText("20"); // 800 kcal of oil from a 545 kcal dish is refused
        // The refused value is replaced by the last accepted one, 1.5, and the field gets an
        // error.
        assertEquals("1.5", oil.getText().toString());
        assertNotNull(oil.getError());
        add.findViewById(R.id.save_button).performClick();
        AppHost.idle();
        // Saving stores the oil deduction and the air-fryer flag, and spends the reward.
        assertEquals("1,485,1.5,yes", sql("select food_amount,food_total_cal,oil_deduct,is_airfryer from log"));
        assertEquals("485", sql("select total_cal from log_main"));
        assertFalse(prefs(main).getBoolean("reward_all", true));

        // oil accepted for 2 plates is over the total of half a plate: it goes back to 0
        prefs(main).edit().putBoolean("reward_all", true).commit();
        // A fresh reward is set for the second entry.
        row(search(main, "pad thai").getView(), 0).performClick();
        add = dialog(main, "addLogDialog").getView();
        ((CheckBox) add.findViewById(R.id.airfryer_checkbox)).setChecked(true);
        ((TextView) add.findViewById(R.id.total_input)).setText("2");
        ((TextView) add.findViewById(R.id.oil_input)).setText("20");
        assertEquals("290", text(add, R.id.kcal_input)); // 1090 - 800
        // Saving with 0.5 units gives 0.5 × 545 = 272.5, which 800 kcal of oil would exceed. The
        // oil resets to 0 and the total is stored as 273.
        save(dialog(main, "addLogDialog"), "0.5");
        assertEquals("0.5,273,0,yes", sql("select food_amount,food_total_cal,oil_deduct,is_airfryer from log where _id=2"));
        // 485 + 273 = 758.
        assertEquals("758", sql("select total_cal from log_main"));
    }

    @Test
    public void editingAnEntryRecomputesTheDayAndMovesItToAnotherDay() throws Exception {
        MainActivity main = start();
        // Fried rice is food 6 at 557, one unit; milk, row 0 of its search, comes to 260 for 2
        // units, 130 each.
        logBySearch(main, "fried rice", 0, "1");
        logBySearch(main, "milk", 0, "2");
        settle();
        View dash = main.dashboard_fm.getView();
        // Dashboard row 1 is the fried rice, logged first; the newest entry is row 0.
        row(dash, 1).findViewById(R.id.row).performClick();
        View edit = dialog(main, "editLogDialog").getView();
        assertEquals("ข้าวผัดหมู", text(edit, R.id.desc_input));
        ((TextView) edit.findViewById(R.id.total_input)).setText(".");
        edit.findViewById(R.id.add_image).performClick(); // a lone "." counts as 0
        assertEquals("0.5", text(edit, R.id.total_input));
        ((TextView) edit.findViewById(R.id.total_input)).setText("1.5");
        // 1.5 × 557 = 835.5, shown as 836.
        assertEquals("836", text(edit, R.id.kcal_input));
        edit.findViewById(R.id.save_button).performClick();
        AppHost.idle();
        assertEquals("1.5,836|2,260", sql("select food_amount,food_total_cal from log order by _id"));
        // 836 + 260 = 1096 for the day.
        assertEquals("1096,1096", sql("select total_cal,eat_cal from log_main"));

        settle();
        // Row 0 is the milk entry.
        row(dash, 0).findViewById(R.id.row).performClick();
        edit = dialog(main, "editLogDialog").getView();
        // The date button opens a DatePickerDialog; the newest dialog is taken as the picker.
        edit.findViewById(R.id.date_image).performClick();
        Calendar yesterday = Calendar.getInstance();
        yesterday.add(Calendar.DAY_OF_MONTH, -1);
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateDate(yesterday.get(Calendar.YEAR), yesterday.get(Calendar.MONTH), yesterday.get(Calendar.DAY_OF_MONTH));
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.idle();
        String day = new SimpleDateFormat("dd/MM/yyyy", Locale.ENGLISH).format(yesterday.getTime());
        assertEquals(day, text(edit, R.id.date_input));
        edit.findViewById(R.id.save_button).performClick();
        AppHost.idle();
        // Moving the entry takes its 260 off today and creates a log_main row for yesterday, with
        // the same goal.
        assertEquals(today + ",836,836,2332|" + day + ",260,260,2332",
                sql("select log_date,total_cal,eat_cal,goal from log_main order by _id"));
        settle();
        assertEquals("836", text(dash, R.id.today_eat));
    }

    @Test
    public void deletingAnEntryRemovesItsPhotoAndItsCalories() throws Exception {
        MainActivity main = start();
        // Boiled egg is food 21; watermelon is 3 units at 30, so 90.
        logBySearch(main, "boiled egg", 0, "2");
        logBySearch(main, "watermelon", 0, "3");
        File photo = new File(main.getFilesDir(), "egg.jpg");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            out.write(new byte[] {1, 2, 3});
        }
        // A small photo file is linked to the egg entry directly in the table.
        DatabaseHelper.getInstance(main).sqlCommand("update log set image_path='" + photo + "' where food_id=21");
        settle();
        View dash = main.dashboard_fm.getView();
        // Dashboard row 1 is the egg, the older entry.
        row(dash, 1).findViewById(R.id.row).performClick();
        View edit = dialog(main, "editLogDialog").getView();
        // A linked photo makes the image view visible.
        assertEquals(View.VISIBLE, edit.findViewById(R.id.food_img).getVisibility());
        // In the edit dialog the star button deletes the entry, after confirmation.
        edit.findViewById(R.id.favorite_image).performClick();
        confirm();
        assertNull(dialog(main, "editLogDialog"));
        // Deleting removes the photo file as well as the row.
        assertFalse(photo.exists());
        assertEquals("แตงโม", sql("select food_desc from log"));
        // Only watermelon's 90 kcal are left in the day.
        assertEquals("90,90", sql("select total_cal,eat_cal from log_main"));
        settle();
        assertEquals("90", text(dash, R.id.today_eat));
        assertEquals(1, list(dash, R.id.recycler_view).getAdapter().getItemCount());
    }

    @Test
    public void dashboardShowsEatenBurnedAndRemainingAgainstTheGoal() throws Exception {
        MainActivity main = start();
        View dash = main.dashboard_fm.getView();
        // With nothing logged, the whole goal remains and both empty views show.
        settle();
        assertEquals("0", text(dash, R.id.today_eat));
        assertEquals("2332", text(dash, R.id.today_goal));
        assertEquals("2332", text(dash, R.id.today_remain));
        assertEquals(View.GONE, dash.findViewById(R.id.eat_text).getVisibility());
        assertEquals(View.VISIBLE, dash.findViewById(R.id.eat_empty).getVisibility());
        assertEquals(View.VISIBLE, dash.findViewById(R.id.act_empty).getVisibility());

        logBySearch(main, "fried rice", 0, "2");
        // permission_activity unlocks the own-activity dialog.
        prefs(main).edit().putBoolean("permission_activity", true).commit();
        View own = menu(main, R.id.menu_activity_own, "addActivityOwnDialog").getView();
        ((TextView) own.findViewById(R.id.act_input_own)).setText("Football");
        ((TextView) own.findViewById(R.id.duration_input_own)).setText("45");
        ((TextView) own.findViewById(R.id.kcal_input_own)).setText("300");
        own.findViewById(R.id.save_button_own).performClick();
        // 45 minutes of football at 300 kcal count as burned.
        settle();
        assertEquals("1114", text(dash, R.id.today_eat));
        assertEquals(View.VISIBLE, dash.findViewById(R.id.eat_text).getVisibility());
        assertEquals("300", text(dash, R.id.today_activity));
        assertEquals("1518", text(dash, R.id.today_remain)); // 2332 - 1114 + 300
        assertEquals("42%", text(dash, R.id.eat_percent)); // 1114 / (2332 + 300)
        assertEquals(View.GONE, dash.findViewById(R.id.eat_empty).getVisibility());
        assertEquals(1, list(dash, R.id.recycler_view_activity).getAdapter().getItemCount());
        // The goal is kept in preferences as text.
        assertEquals("2332", prefs(main).getString("profile_goal", null));

        // Basil pork, row 0, 3 units at 630 = 1890, which brings eaten to 3004.
        logBySearch(main, "basil pork", 0, "3");
        settle();
        assertEquals("3004", text(dash, R.id.today_eat));
        // When eaten passes goal plus activity, the status text changes and the excess is shown as
        // a positive remainder.
        assertEquals("แคลอรี่เกิน", text(dash, R.id.remain_status));
        assertEquals("372", text(dash, R.id.today_remain)); // 3004 eaten against 2632
        // The eaten list shows the newest entry first.
        assertEquals("ข้าวกะเพราหมูสับไข่ดาว|ข้าวผัดหมู", names(dash));
    }
}
