/*
 * Robolectric tests drive the recipe screens of MainActivity end to end. Each test seeds Firestore
 * collections or the local recipe table, opens screens by clicking views as a user would, and
 * checks the rendered text, SharedPreferences flags and stored rows or documents. Every test calls
 * start() first and then reaches the screens through openRecipes or its own activity controller,
 * which sets the shared main field that fragment, dialog and waitDialog read. Asynchronous loads
 * are awaited with waitUntil, and RecyclerView rows become reachable only after layout() has
 * measured the list. The search test also runs a local RecipeSearchServer on a fixed port.
 */
package com.norrino.CalTrackerApp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.navigation.NavigationView;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.QuerySnapshot;
import com.norrino.CalTrackerApp.database.DatabaseHelper;
import com.norrino.CalTrackerApp.model.RecipeFirebase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.net.BindException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import recipesearch.RecipeSearchServer;

/** Recipes: recommended lists, search, detail, save, my own recipes, report. */
@RunWith(RobolectricTestRunner.class)
public class RecipeTest {

    /**
     * The default Firestore instance; getInstance hands the same default instance to app code, so
     * documents written here are what the screens load.
     */
    private final FirebaseFirestore db = FirebaseFirestore.getInstance();
    /**
     * The activity under test; it stays null until openRecipes or the recreate test assigns it, so
     * fragment, dialog and waitDialog must not run before that.
     */
    private MainActivity main;

    // ---- recommended recipes

    @Test
    public void recommendedTopicsListTheActiveRecipesOfEachTopicWithKcalMasked() throws Exception {
        start();
        // The vertical "latest" topic is expected to list active own recipes, and the horizontal
        // "healthy" topic the recommended recipes whose subtype is healthy, as the assertions
        // below check.
        topic("vertical", "latest", "สูตรล่าสุด", 1);
        topic("horizontal", "healthy", "สูตรสุขภาพ", 2);
        // Four recipes cover the filter cases: an active own one, a pending own one that must stay
        // hidden, an active recommended one of subtype healthy, and an active recommended one of
        // subtype spicy that no topic lists.
        recipe("ข้าวผัดกุ้ง", 510, "own", "active", null);
        recipe("ต้มยำรอตรวจ", 120, "own", "pending", null);
        recipe("สลัดอกไก่", 230, "recommend", "active", "healthy");
        recipe("ส้มตำ", 95, "recommend", "active", "spicy");
        // An icon topic; the promotion document below carries the same name "kinds", page recipe
        // and type icon.
        topic("icon", "kinds", "หมวดสูตร", 3);
        Map<String, Object> icons = new HashMap<>();
        icons.put("name", "kinds");
        icons.put("page", "recipe");
        icons.put("type", "icon");
        icons.put("status", "active");
        // image_url, info_url, image_name and search_query are parallel lists, index i describing
        // icon i; the second icon has the label clicked below and the query spicy.
        icons.put("image_url", Arrays.asList("", ""));
        icons.put("info_url", Arrays.asList("", ""));
        icons.put("image_name", Arrays.asList("สุขภาพ", "รสจัด"));
        icons.put("action", "openRecipeList");
        // With search_by subtype, the click below is expected to find recipes whose subtype
        // matches the icon's query, not their name.
        icons.put("search_by", "subtype");
        icons.put("search_query", Arrays.asList("healthy", "spicy"));
        db.collection("promotion").add(icons);
        // openRecipes waits until all three topics have rendered into the body layout.
        openRecipes();

        // Without the recipe permission kcal is masked to its first digit plus "xx": 510 shows as
        // 5xx and 230 as 2xx kcal.
        String shown = AppHost.describe(fragment(RecipeListFragment.class).getView());
        assertTrue(shown, shown.contains("สูตรล่าสุด") && shown.contains("ข้าวผัดกุ้ง\n5xx"));
        assertTrue(shown, shown.contains("สูตรสุขภาพ") && shown.contains("สลัดอกไก่\n2xx kcal"));
        // The pending recipe is filtered out and the spicy recipe has no topic, so neither shows
        // on the list screen.
        assertFalse(shown, shown.contains("ต้มยำรอตรวจ") || shown.contains("ส้มตำ"));
        // The newline-joined match expects the topic title directly followed by both icon labels,
        // in list order.
        assertTrue(shown, shown.contains("หมวดสูตร\nสุขภาพ\nรสจัด"));

        // an icon lists the recipes of its search query
        TextView spicy = find(fragment(RecipeListFragment.class).getView(), "รสจัด");
        ((View) spicy.getParent()).performClick();
        // The label's parent, the icon item, was clicked; the search dialog it opens must list
        // exactly the one spicy recipe.
        RecipeSearchDialog kind = waitDialog("recipeSearchDialog");
        // A plain idle is not enough here: the dialog fills its list from an asynchronous query,
        // so the count is polled.
        waitUntil(() -> items(kind) == 1);
        assertTrue(AppHost.describe(kind.getView()).contains("ส้มตำ"));
        // Dismissing and idling removes this dialog, so the next waitDialog with the same tag
        // finds the new instance rather than this one.
        kind.dismiss();
        AppHost.idle();

        // "see all" of the latest topic lists every active own recipe through the search dialog
        recipe("แกงจืด", 80, "own", "active", null);
        // The own recipe added after the topic rendered must still appear, so see all is checked
        // to query afresh; 2 items are the two active own recipes, with the pending one left out.
        fragment(RecipeListFragment.class).getView().findViewById(R.id.see_all).performClick();
        RecipeSearchDialog all = waitDialog("recipeSearchDialog");
        waitUntil(() -> items(all) == 2);
        String list = AppHost.describe(all.getView());
        // The dialog shows the topic description as its title above the results.
        assertTrue(list, list.contains("สูตรล่าสุด") && list.contains("แกงจืด") && list.contains("ข้าวผัดกุ้ง"));
    }

    // ---- search

    @Test
    public void keywordSearchListsMatchesSaysNotFoundAndReportsAnUnreachableServer() throws Exception {
        start();
        openRecipes();
        // Started after openRecipes; the finally below stops it even when an assertion fails, so
        // the fixed port is freed for the next run.
        RecipeSearchServer server = startServer();
        RecipeSearchDialog search;
        TextView noData;
        try {
            SearchView box = fragment(RecipeListFragment.class).getView().findViewById(R.id.search_view);
            // Focusing the list screen's query field opens the search dialog instead of searching
            // in place.
            box.findViewById(androidx.appcompat.R.id.search_src_text).requestFocus();
            search = waitDialog("recipeSearchDialog");
            // The dialog has its own SearchView with the same id; a submitted query goes to the
            // search server.
            SearchView query = search.getView().findViewById(R.id.search_view);
            noData = search.getView().findViewById(R.id.no_data);

            query.setQuery("กุ้ง", true);
            // Waits for any result, then checks the exact count of 3, so a wrong count fails fast
            // instead of timing out.
            waitUntil(() -> items(search) > 0);
            assertEquals(3, items(search));
            String shown = AppHost.describe(search.getView());
            assertTrue(shown, shown.contains("ผัดไทยกุ้งสด") && shown.contains("ต้มยำกุ้งน้ำใส") && shown.contains("ข้าวผัดกุ้ง"));
            // Results are masked too, since no recipe permission is set in this test.
            assertTrue(shown, shown.contains("5xx"));

            // A query with no match shows the not-found message in no_data and leaves the list
            // empty.
            query.setQuery("พิซซ่า", true);
            waitUntil(() -> noData.getVisibility() == View.VISIBLE);
            assertEquals("ไม่พบข้อมูล", noData.getText().toString());
            assertEquals(0, items(search));
        } finally {
            server.stop();
        }
        // Reset so the wait below sees the state set by the next query, not the not-found message
        // still visible from the last one.
        noData.setVisibility(View.GONE);
        ((SearchView) search.getView().findViewById(R.id.search_view)).setQuery("ส้มตำ", true);
        // With the server stopped the request fails, and the same no_data view shows the
        // system-error message instead.
        waitUntil(() -> noData.getVisibility() == View.VISIBLE);
        assertEquals("ระบบขัดข้องกรุณาลองใหม่อีกครั้ง", noData.getText().toString());
    }

    // ---- detail and logging, saving, report

    @Test
    public void withoutRecipePermissionDetailMasksKcalAndLoggingOrSavingOpensUpgrade() throws Exception {
        // Neither permission_recipe nor any trial is set, so the detail shows masked values.
        openRecipesWithOneSalad();
        RecipeDetailDialog detail = openFirstRecipe();

        assertEquals("2xx kcal", text(detail, R.id.recipe_kcal));
        // The upgrade text is shown alongside the masked kcal.
        assertEquals(View.VISIBLE, detail.getView().findViewById(R.id.upgrade_text).getVisibility());
        // Logging is intercepted: the upgrade dialog opens and the add-log dialog never does.
        detail.getView().findViewById(R.id.add_log_button).performClick();
        AppHost.idle();
        assertNotNull(dialog("upgradePremiumDialog"));
        assertNull(dialog("addLogDialog"));

        ((DialogFragment) dialog("upgradePremiumDialog")).dismiss();
        // The first upgrade dialog is dismissed and idled away, otherwise the assertNotNull below
        // would pass on that old instance.
        AppHost.idle();
        detail.getView().findViewById(R.id.save_recipe_image).performClick();
        AppHost.idle();
        assertNotNull(dialog("upgradePremiumDialog"));
        // Saving is blocked as well, so no local recipe row is written.
        assertEquals(0, count("select * from recipe"));
    }

    @Test
    public void recipeDetailShowsTheRecipeAndLogsItAsFood() throws Exception {
        String id = openRecipesWithOneSalad();
        // The flag is set after the list opened but before the detail dialog is created, so the
        // detail sees it.
        prefs().edit().putBoolean("permission_recipe", true).apply();
        RecipeDetailDialog detail = openFirstRecipe();

        assertEquals("สลัดอกไก่", text(detail, R.id.recipe_name));
        // With the permission the exact 230 kcal shows.
        assertEquals("230 kcal", text(detail, R.id.recipe_kcal));
        String shown = AppHost.describe(detail.getView());
        // The ingredient names come from the JSON that recipe() writes.
        assertTrue(shown, shown.contains("อกไก่") && shown.contains("ผักสลัด"));

        detail.getView().findViewById(R.id.add_log_button).performClick();
        AppHost.idle();
        // The add-log dialog is looked up by tag; total_input is the number of servings.
        AddLogDialog log = (AddLogDialog) dialog("addLogDialog");
        ((TextView) log.getView().findViewById(R.id.total_input)).setText("2");
        // Saving logs 2 servings of the 230 kcal recipe: food_total_cal is 2 × 230 = 460, with
        // food_type recipe and the Firestore id in firebase_id.
        log.getView().findViewById(R.id.save_button).performClick();
        AppHost.idle();

        // The log table starts empty after start(), so the first row is the one just written.
        Cursor c = DatabaseHelper.getInstance(main).select("select * from log");
        assertTrue(c.moveToFirst());
        assertEquals("สลัดอกไก่", c.getString(c.getColumnIndexOrThrow("food_desc")));
        assertEquals("recipe", c.getString(c.getColumnIndexOrThrow("food_type")));
        assertEquals(id, c.getString(c.getColumnIndexOrThrow("firebase_id")));
        assertEquals(460, c.getInt(c.getColumnIndexOrThrow("food_total_cal")));
        c.close();
    }

    @Test
    public void savingARecipeKeepsItInMyRecipesAndCountsItOnlineUntilUnsaved() throws Exception {
        String id = openRecipesWithOneSalad();
        prefs().edit().putBoolean("permission_recipe", true).apply();
        RecipeDetailDialog detail = openFirstRecipe();
        View save = detail.getView().findViewById(R.id.save_recipe_image);

        // The first click saves: one local row of type saved with the recipe's name, kcal and
        // Firestore id, and the online favorite counter goes from 0 to 1.
        save.performClick();
        assertEquals(1, count("select * from recipe where type='saved' and name='สลัดอกไก่' and kcal=230 and firebase_id='" + id + "'"));
        // Read back from Firestore, so the increment must have reached the document itself.
        assertEquals(1L, (long) doc("recipe", id).getLong("favorite"));

        // The second click unsaves and deletes the local row.
        save.performClick();
        assertEquals(0, count("select * from recipe"));

        // another user's save counts too: this one adds to the stored count, not to the loaded one
        db.collection("recipe").document(id).update("favorite", 5);
        save.performClick();
        // The third save gives 6, that is 5 + 1 on the stored value; a count built from the
        // dialog's loaded value would not give 6.
        assertEquals(6L, (long) doc("recipe", id).getLong("favorite"));
    }

    @Test
    public void reportingARecipeRecordsTheChosenReason() throws Exception {
        String id = openRecipesWithOneSalad();
        RecipeDetailDialog detail = openFirstRecipe();

        // The report link opens a single-choice AlertDialog with one row per entry of
        // report_reason_list.
        detail.getView().findViewById(R.id.report_link).performClick();
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(main.getResources().getStringArray(R.array.report_reason_list).length,
                confirm.getListView().getAdapter().getCount());
        // Picks index 2, passing 2 as both position and id.
        confirm.getListView().performItemClick(null, 2, 2);
        // Confirming writes report_reason 2, the signed-in user's uid and a report_date onto the
        // recipe document, and adds one report_recipe document with the same reason.
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.idle();

        DocumentSnapshot reported = doc("recipe", id);
        // The uid is read from the activity's Firebase user to match report_user.
        String uid = main.getFirebaseUser().getUid();
        assertEquals(2L, (long) reported.getLong("report_reason"));
        assertEquals(uid, reported.getString("report_user"));
        assertNotNull(reported.getDate("report_date"));
        QuerySnapshot reports = db.collection("report_recipe").whereEqualTo("recipe_id", id).get().getResult();
        assertEquals(1, reports.size());
        assertEquals(2L, (long) reports.getDocuments().get(0).getLong("report_reason"));

        // a cancelled report leaves nothing behind: the next one confirms the first reason, shown ticked
        detail.getView().findViewById(R.id.report_link).performClick();
        confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        // Index 1 is picked and then cancelled, which writes nothing.
        confirm.getListView().performItemClick(null, 1, 1);
        confirm.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        detail.getView().findViewById(R.id.report_link).performClick();
        confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        // The next dialog shows index 0 ticked, neither the cancelled 1 nor the confirmed 2, so a
        // cancelled pick is not carried over.
        assertEquals(0, confirm.getListView().getCheckedItemPosition());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.idle();
        // Confirming overwrites report_reason on the recipe with 0, while report_recipe keeps one
        // document per confirmed report, 2 in all.
        assertEquals(0L, (long) doc("recipe", id).getLong("report_reason"));
        assertEquals(2, db.collection("report_recipe").whereEqualTo("recipe_id", id).get().getResult().size());
    }

    // ---- create my own recipe, list and delete

    @Test
    public void ownRecipeFromIngredientsIsSavedSharedAndUsesATrial() throws Exception {
        start();
        // a user from before sign-up took the recipe terms
        prefs().edit().putBoolean("accept_terms_recipe", false).apply();
        openRecipes();
        // openMyRecipes returns once the my-recipes fragment has finished loading.
        RecipeMyFragment my = openMyRecipes();
        // With the terms flag false, the new-recipe button shows the terms dialog first.
        my.getView().findViewById(R.id.new_recipe_button).performClick();
        AppHost.idle();

        DialogFragment terms = (DialogFragment) dialog("termsDialog");
        // Accepting without ticking the checkbox leaves the flag false and the dialog open for a
        // second try.
        terms.getView().findViewById(R.id.accept_button).performClick();
        AppHost.idle();
        assertFalse(prefs().getBoolean("accept_terms_recipe", false));
        ((TextView) terms.getView().findViewById(R.id.term_checkbox)).performClick();
        // After the tick, accepting sets accept_terms_recipe and opens the recipe form.
        terms.getView().findViewById(R.id.accept_button).performClick();
        AppHost.idle();
        assertTrue(prefs().getBoolean("accept_terms_recipe", false));

        RecipeNewDialog form = (RecipeNewDialog) dialog("recipeNewDialog");
        View v = form.getView();
        // my_recipe_trial_count is unset here, read as 0, so the form shows 3 trials left.
        assertEquals("ทดลองใช้งาน\n(เหลือ 3 ครั้ง)", text(form, R.id.trial_text));
        // Row 0's ingredient field is view id 1000 and its amount field 2000, set to 2 below; row
        // 1 is added by add_ingredient_button before its pick.
        pickIngredient(v, 0, "ไก่", "อกไก่");
        ((TextView) v.findViewById(2000)).setText("2");
        v.findViewById(R.id.add_ingredient_button).performClick();
        pickIngredient(v, 1, "shrimp", "กุ้ง");
        // kcal_show_txt is the form's running total over all rows; here 429 for the chicken at
        // amount 2 plus the shrimp.
        assertEquals("429", text(form, R.id.kcal_show_txt));
        // an own ingredient, 2 ช้อนชา of 10 kcal each; then 4 of them
        v.findViewById(R.id.add_ingredient_button).performClick();
        // 1002 is the ingredient field of the third row, added just above.
        v.findViewById(1002).performClick();
        AppHost.idle();
        // An own ingredient is entered from the search dialog: a query with no result, then
        // add_own_link shows the fields for a custom item.
        View own = dialog("searchRecipeDialog").getView();
        ((SearchView) own.findViewById(R.id.search_view)).setQuery("zzz", true);
        own.findViewById(R.id.add_own_link).performClick();
        ((TextView) own.findViewById(R.id.desc_input)).setText("ซอสหอยนางรม");
        ((TextView) own.findViewById(R.id.total_input)).setText("2");
        ((TextView) own.findViewById(R.id.unit_input)).setText("ช้อนชา");
        ((TextView) own.findViewById(R.id.kcal_input)).setText("10");
        // Amount 2 at 10 kcal gives 20.0 in row 2's kcal view, id 3002.
        own.findViewById(R.id.add_own_button).performClick();
        AppHost.idle();
        assertEquals("20.0", text(form, 3002));
        ((TextView) v.findViewById(2002)).setText("4");
        // Changing row 2's amount to 4 recomputes it to 4 × 10 = 40.0 and the total from 429 to
        // 469, so the own item's kcal is kept per unit, not per the amount first entered.
        assertEquals("40.0", text(form, 3002));
        assertEquals("469", text(form, R.id.kcal_show_txt));
        ((TextView) v.findViewById(R.id.name_input)).setText("ข้าวกุ้งไก่");
        v.findViewById(R.id.chip_1).performClick();
        ((TextView) v.findViewById(R.id.share_switch)).performClick();
        // Confirm stores the recipe locally and, with the share switch toggled, also writes it to
        // Firestore.
        v.findViewById(R.id.confirm_button).performClick();
        AppHost.idle();

        Cursor c = DatabaseHelper.getInstance(main).select("select * from recipe");
        assertTrue(c.moveToFirst());
        assertEquals("ข้าวกุ้งไก่", c.getString(c.getColumnIndexOrThrow("name")));
        assertEquals(469, c.getInt(c.getColumnIndexOrThrow("kcal")));
        // The unit was never typed, so the row holds the form's preset serving unit.
        assertEquals("1 จาน", c.getString(c.getColumnIndexOrThrow("unit")));
        assertEquals("own", c.getString(c.getColumnIndexOrThrow("type")));
        String ingredients = c.getString(c.getColumnIndexOrThrow("ingredient"));
        assertTrue(ingredients, ingredients.contains("อกไก่") && ingredients.contains("กุ้ง"));
        String firebaseId = c.getString(c.getColumnIndexOrThrow("firebase_id"));
        c.close();
        // Saving used one of the three trials.
        assertEquals(1, prefs().getInt("my_recipe_trial_count", 0));

        DocumentSnapshot shared = doc("recipe", firebaseId);
        assertEquals("ข้าวกุ้งไก่", shared.getString("name"));
        // A shared recipe goes online as pending, which the first test shows keeps it off the
        // topic lists.
        assertEquals("pending", shared.getString("status"));
        // The my-recipes list refreshes to include the new recipe.
        assertTrue(AppHost.describe(my.getView()).contains("ข้าวกุ้งไก่"));
    }

    @Test
    public void afterThreeTrialsOrWithAPremiumIngredientTheRecipeIsRefused() throws Exception {
        start();
        // Terms are already accepted and two trials used, leaving one free recipe.
        prefs().edit().putBoolean("accept_terms_recipe", true).putInt("my_recipe_trial_count", 2).apply();
        openRecipes();
        RecipeMyFragment my = openMyRecipes();
        my.getView().findViewById(R.id.new_recipe_button).performClick();
        AppHost.idle();
        View v = dialog("recipeNewDialog").getView();

        // a premium ("P") ingredient needs the food permission
        v.findViewById(1000).performClick();
        AppHost.idle();
        Fragment search = dialog("searchRecipeDialog");
        ((SearchView) search.getView().findViewById(R.id.search_view)).setQuery("cheese", true);
        RecyclerView rv = search.getView().findViewById(R.id.recycler_view);
        layout(rv);
        // Position 0 of the cheese results is taken as the premium item.
        rv.findViewHolderForAdapterPosition(0).itemView.performClick();
        AppHost.idle();
        assertNotNull(dialog("upgradePremiumDialog"));
        // The refused pick leaves row 0's ingredient field empty.
        assertEquals("", text(dialog("recipeNewDialog"), 1000));
        ((DialogFragment) dialog("upgradePremiumDialog")).dismiss();
        AppHost.idle();

        // the third free recipe is saved, a name is required first
        pickIngredient(v, 0, "egg", "ไข่ไก่");
        ((TextView) v.findViewById(R.id.unit)).setText("1 ฟอง");
        // With no name yet, confirm writes nothing.
        v.findViewById(R.id.confirm_button).performClick();
        AppHost.idle();
        assertEquals(0, count("select * from recipe"));
        ((TextView) v.findViewById(R.id.name_input)).setText("ไข่ต้ม");
        // an amount of a lone "." is refused at its field
        TextView amount = v.findViewById(2000);
        amount.setText(".");
        v.findViewById(R.id.confirm_button).performClick();
        AppHost.idle();
        assertEquals(0, count("select * from recipe"));
        // The error is set on the amount field itself, with the error_required text.
        assertEquals(main.getString(R.string.error_required), String.valueOf(amount.getError()));
        amount.setText("1");
        v.findViewById(R.id.confirm_button).performClick();
        AppHost.idle();
        // The third free recipe saves and the trial count reaches 3.
        assertEquals(1, count("select * from recipe"));
        assertEquals(3, prefs().getInt("my_recipe_trial_count", 0));

        // then creating one needs the recipe permission
        my.getView().findViewById(R.id.new_recipe_button).performClick();
        AppHost.idle();
        RecipeNewDialog form = (RecipeNewDialog) dialog("recipeNewDialog");
        // The form now shows 0 trials left, and tapping an ingredient field opens the upgrade
        // dialog instead of the search.
        assertEquals("ทดลองใช้งาน\n(เหลือ 0 ครั้ง)", text(form, R.id.trial_text));
        form.getView().findViewById(1000).performClick();
        AppHost.idle();
        assertNull(dialog("searchRecipeDialog"));
        assertNotNull(dialog("upgradePremiumDialog"));
    }

    @Test
    public void theIngredientSearchClosesWhenTheActivityIsRecreatedWithoutItsRecipeForm() throws Exception {
        start();
        prefs().edit().putBoolean("accept_terms_recipe", true).apply();
        // Built with its own controller rather than openRecipes so recreate() can be called on it;
        // main is taken from the controller.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        AppHost.idle();
        main = controller.get();
        // With terms accepted, the dashboard's second shortcut opens the recipe form directly.
        main.dashboard_fm.getView().findViewById(R.id.shortcut_img2).performClick();
        AppHost.idle();
        dialog("recipeNewDialog").getView().findViewById(1000).performClick();
        AppHost.idle();
        assertNotNull(dialog("searchRecipeDialog"));
        // recreate rebuilds the activity, so main must be reassigned before fragment or dialog
        // reads it.
        controller.recreate();
        AppHost.idle();
        main = controller.get();
        // the form it was opened for is not kept, so no search stays whose pick would throw
        assertNull(dialog("searchRecipeDialog"));
    }

    @Test
    public void myRecipesListFilterAndDelete() throws Exception {
        start();
        // Two local rows are written directly, one own and one saved, with no Firestore data.
        myRecipe("ไข่เจียว", 250, "own");
        myRecipe("แกงส้ม", 180, "saved");
        openRecipes();
        RecipeMyFragment my = openMyRecipes();
        RecyclerView rv = my.getView().findViewById(R.id.recycler_view);
        layout(rv);
        assertEquals(2, rv.getAdapter().getItemCount());
        // The row inserted second is expected at position 0.
        assertEquals("แกงส้ม", ((TextView) rv.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.textLine1)).getText().toString());

        // The search button reveals the list's SearchView; setQuery with submit false filters as
        // the text changes.
        my.getView().findViewById(R.id.search_recipe_button).performClick();
        ((SearchView) my.getView().findViewById(R.id.search_view)).setQuery("ไข่", false);
        assertEquals(1, rv.getAdapter().getItemCount());
        ((SearchView) my.getView().findViewById(R.id.search_view)).setQuery("", false);
        // Clearing the query restores both rows, and layout binds view holders for both again.
        layout(rv);

        // Position 1 is the own 250 kcal recipe.
        rv.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.row).performClick();
        RecipeDetailDialog detail = waitDetail();
        // The own local recipe shows its exact kcal although no permission flag is set.
        assertEquals("250 kcal", text(detail, R.id.recipe_kcal));
        // For a recipe already in my recipes the save icon asks for confirmation; the positive
        // button deletes the local row and the list drops to 1.
        detail.getView().findViewById(R.id.save_recipe_image).performClick();
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil(() -> rv.getAdapter().getItemCount() == 1);
        assertEquals(0, count("select * from recipe where name='ไข่เจียว'"));
        assertEquals(1, count("select * from recipe where name='แกงส้ม'"));
    }

    // ---- helpers

    private void start() throws Exception {
        // Every test calls this first, directly or through openRecipesWithOneSalad, before any
        // screen is opened.
        AppHost.install();
        AppHost.signUp("Somchai", true, "30", "70", "175", 3);
    }

    private SharedPreferences prefs() {
        // The app's preferences file named after its package, opened in private mode; tests set
        // flags such as permission_recipe here.
        Context app = RuntimeEnvironment.getApplication();
        return app.getSharedPreferences(app.getPackageName(), Context.MODE_PRIVATE);
    }

    /** A fresh install with one recommended 230 kcal salad online; opens the recipes and returns the salad's id. */
    private String openRecipesWithOneSalad() throws Exception {
        start();
        // One topic, so openRecipes waits for exactly one rendered child.
        topic("horizontal", "healthy", "สูตรสุขภาพ", 1);
        String id = recipe("สลัดอกไก่", 230, "recommend", "active", "healthy");
        openRecipes();
        return id;
    }

    /** Opens MainActivity and the recipes screen from the drawer, as a user does. */
    private void openRecipes() throws Exception {
        // Launches MainActivity with no extras and keeps it in main for the other helpers.
        main = AppHost.launch(MainActivity.class, null);
        NavigationView nav = main.findViewById(R.id.nav_view);
        // performIdentifierAction runs the drawer item's action as a tap would.
        nav.getMenu().performIdentifierAction(R.id.more_recipe, 0);
        // The topic count is read from Firestore, so the wait matches whatever topics the test
        // seeded.
        int topics = db.collection("recipe_topic").get().getResult().size();
        waitUntil(() -> fragment(RecipeListFragment.class) != null && fragment(RecipeListFragment.class).getView() != null
                && ((android.view.ViewGroup) fragment(RecipeListFragment.class).getView().findViewById(R.id.body_layout)).getChildCount() == topics);
        AppHost.idle();
    }

    private RecipeMyFragment openMyRecipes() throws Exception {
        // select_my_card switches to my recipes; the wait reads the fragment's private isLoading
        // field by reflection until its load ends.
        fragment(RecipeFragment.class).getView().findViewById(R.id.select_my_card).performClick();
        waitUntil(() -> fragment(RecipeMyFragment.class) != null && fragment(RecipeMyFragment.class).getView() != null
                && !(Boolean) field(fragment(RecipeMyFragment.class), "isLoading"));
        return fragment(RecipeMyFragment.class);
    }

    private RecipeDetailDialog openFirstRecipe() throws Exception {
        RecyclerView rv = fragment(RecipeListFragment.class).getView().findViewById(R.id.recycler_view);
        // findViewHolderForAdapterPosition returns null for a row not laid out, and the click on
        // it then throws.
        rv.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.card).performClick();
        return waitDetail();
    }

    /** The detail dialog once its check of "my recipes" has set the save icon. */
    private RecipeDetailDialog waitDetail() throws Exception {
        RecipeDetailDialog detail = waitDialog("recipeDetailDialog");
        // checkStatus is a private field of the dialog read by reflection; the wait ends once it
        // is no longer null.
        waitUntil(() -> field(detail, "checkStatus") != null);
        return detail;
    }

    /** Taps the ingredient field of a row, searches and picks the result with the given name. */
    private void pickIngredient(View form, int line, String query, String name) throws Exception {
        // Ingredient field ids run 1000 + row number.
        form.findViewById(1000 + line).performClick();
        AppHost.idle();
        Fragment search = dialog("searchRecipeDialog");
        ((SearchView) search.getView().findViewById(R.id.search_view)).setQuery(query, true);
        RecyclerView rv = search.getView().findViewById(R.id.recycler_view);
        layout(rv);
        // Only laid-out rows are scanned; if none carries the name, the test fails with an
        // AssertionError naming it.
        for (int i = 0; i < rv.getAdapter().getItemCount(); i++) {
            View row = rv.findViewHolderForAdapterPosition(i).itemView;
            if (name.equals(((TextView) row.findViewById(R.id.textLine1)).getText().toString())) {
                row.performClick();
                AppHost.idle();
                return;
            }
        }
        throw new AssertionError("no ingredient " + name);
    }

    private void topic(String type, String name, String description, int order) {
        // Writes an active recipe_topic document; order, type, name and description are the fields
        // the list screen reads.
        Map<String, Object> t = new HashMap<>();
        t.put("status", "active");
        t.put("order", order);
        t.put("type", type);
        t.put("name", name);
        t.put("description", description);
        db.collection("recipe_topic").add(t);
    }

    /** Writes a recipe as RecipeNewDialog shares one; the editors then set its status and subtype. */
    private String recipe(String name, int kcal, String type, String status, String subtype) throws Exception {
        // A two-item ingredient JSON; the fdesc values are what the detail view shows.
        String ingredient = "[{\"fdesc\":\"อกไก่\",\"amount\":\"1\",\"funit\":\"100 กรัม\"},"
                + "{\"fdesc\":\"ผักสลัด\",\"amount\":\"2\",\"funit\":\"ถ้วย\"}]";
        // name, kcal, type and status come from the arguments; the other constructor values stay
        // fixed for every seeded recipe.
        RecipeFirebase rf = new RecipeFirebase(0, name, kcal, "1 จาน", type, "ผสมให้เข้ากัน", "", "", "",
                0, 1, status, ingredient, "", "Anonymous", "uid", System.currentTimeMillis());
        // getResult is read straight after add, and the new document id is returned for later
        // lookups.
        String id = db.collection("recipe").add(rf).getResult().getId();
        // subtype is written as a separate update only when given, so a recipe without one has no
        // subtype field.
        if (subtype != null) {
            db.collection("recipe").document(id).update("subtype", subtype);
        }
        return id;
    }

    /** A row of the local recipe table as RecipeNewDialog and RecipeDetailDialog insert them. */
    private void myRecipe(String name, int kcal, String type) {
        // One row of the local recipe table with a fixed unit, status and an empty ingredient
        // list.
        ContentValues values = new ContentValues();
        values.put("name", name);
        values.put("kcal", kcal);
        values.put("unit", "1 จาน");
        values.put("type", type);
        values.put("priority", 99);
        values.put("status", "active");
        values.put("ingredient", "[]");
        values.put("created_by", "Anonymous");
        values.put("created_date", System.currentTimeMillis());
        // updated_date is stored as the Date's string form, while created_date holds epoch
        // milliseconds.
        values.put("updated_date", String.valueOf(new java.util.Date()));
        values.put("how", "");
        DatabaseHelper.getInstance(RuntimeEnvironment.getApplication()).getWritableDatabase().insert("recipe", "", values);
    }

    private DocumentSnapshot doc(String collection, String id) throws Exception {
        return db.collection(collection).document(id).get().getResult();
    }

    private int count(String sql) {
        // Only the number of matching rows is returned, and the cursor is closed first.
        Cursor c = DatabaseHelper.getInstance(RuntimeEnvironment.getApplication()).select(sql);
        int n = c.getCount();
        c.close();
        return n;
    }

    private <T extends Fragment> T fragment(Class<T> cls) {
        // Scans the activity's top-level fragments in list order and returns the first instance of
        // cls, or null; fragments in child managers are not searched.
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (cls.isInstance(f)) {
                return cls.cast(f);
            }
        }
        return null;
    }

    private Fragment dialog(String tag) {
        // Looks up a fragment by tag; null when none with that tag is attached.
        return main.getSupportFragmentManager().findFragmentByTag(tag);
    }

    @SuppressWarnings("unchecked")
    private <T extends Fragment> T waitDialog(String tag) throws Exception {
        // Waits for both the fragment and its view, since the view exists only some time after the
        // fragment is added.
        waitUntil(() -> dialog(tag) != null && dialog(tag).getView() != null);
        // Unchecked cast; a fragment of another type fails at the caller's assignment with
        // ClassCastException.
        return (T) dialog(tag);
    }

    private static Object field(Object target, String name) {
        try {
            // getDeclaredField sees only fields declared on the runtime class itself; a superclass
            // field is not found and the lookup fails as an AssertionError.
            Field f = target.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return f.get(target);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private static TextView find(View view, String text) {
        // Depth-first search for a TextView whose whole text equals the given text; the first
        // match wins, and null means none.
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return (TextView) view;
        }
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                TextView found = find(group.getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static String text(Fragment f, int id) {
        // Throws ClassCastException if the view with that id is not a TextView.
        return ((TextView) f.getView().findViewById(id)).getText().toString();
    }

    private static int items(RecipeSearchDialog d) {
        // The adapter's item count, which may be ahead of the rows actually laid out.
        return ((RecyclerView) d.getView().findViewById(R.id.recycler_view)).getAdapter().getItemCount();
    }

    private static void layout(RecyclerView rv) {
        AppHost.idle();
        // An exact 1080 × 4000 px measure makes the RecyclerView lay out and bind its rows; rows
        // beyond 4000 px stay unbound and their view holders stay null.
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 1080, 4000);
    }

    /** Lets the main looper run posted work (Firestore listeners, Volley answers) until it holds. */
    private static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        // A 10 s deadline; idling before each check lets work posted by the last action run first,
        // and the 20 ms sleep gives background threads time to deliver results.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            AppHost.idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(20);
        }
    }

    /** The search stand-in on its fixed port; waits while another run still holds the port. */
    private static RecipeSearchServer startServer() throws Exception {
        RecipeSearchServer server = new RecipeSearchServer();
        // A 30 s retry window with 200 ms between tries; after it the last BindException is
        // rethrown, and any other exception propagates at once.
        long end = System.currentTimeMillis() + 30000;
        while (true) {
            try {
                server.start(RecipeSearchServer.DEFAULT_PORT);
                return server;
            } catch (BindException e) {
                if (System.currentTimeMillis() > end) {
                    throw e;
                }
                Thread.sleep(200);
            }
        }
    }
}
