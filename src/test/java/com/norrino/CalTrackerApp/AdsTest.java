package com.norrino.CalTrackerApp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ContentValues;
import android.view.View;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.norrino.CalTrackerApp.database.DatabaseHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The ad stand-in's test ads (each labelled "Test Ad") show on the dashboard, the catalogue,
 * calendar and weight pages and in the food lists, and none shows while "permission_noads" is set.
 */
@RunWith(RobolectricTestRunner.class)
public class AdsTest {

    private MainActivity main;

    /** A user with eleven own salads, so the search results and the own list reach an ad row. */
    private void start(boolean noads) throws Exception {
        Application app = AppHost.install();
        AppHost.signUp("Malee", false, "28", "55", "160", 1);
        app.getSharedPreferences(app.getPackageName(), 0).edit().putBoolean("permission_noads", noads).commit();
        if (noads) {
            AppHost.own("inapp_ads");
        }
        for (int i = 1; i <= 11; i++) {
            ContentValues own = new ContentValues();
            own.put("food_desc", "Salad " + i);
            own.put("food_cal", 100 + i);
            own.put("food_unit", "1 bowl");
            own.put("food_type", "own");
            DatabaseHelper.getInstance(app).insert("favorite", own);
        }
        main = AppHost.launch(MainActivity.class, null);
    }

    /** How many test ads the view shows, after laying out its list (if any) and letting ads load. */
    private static int ads(View root) {
        layout(root);
        AppHost.idle();
        layout(root);
        return AppHost.describe(root).split("Test Ad", -1).length - 1;
    }

    private static RecyclerView layout(View root) {
        RecyclerView list = root.findViewById(R.id.recycler_view);
        if (list != null) {
            list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.AT_MOST));
            list.layout(0, 0, 1000, 20000);
        }
        return list;
    }

    /** Position of the one row showing a test ad, or -1. */
    private static int adRow(View root) {
        assertEquals(1, ads(root));
        RecyclerView list = layout(root);
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            if (AppHost.describe(list.findViewHolderForAdapterPosition(i).itemView).contains("Test Ad")) {
                return i;
            }
        }
        return -1;
    }

    private <T extends Fragment> View page(int item, Class<T> cls) {
        if (item != 0) {
            ((BottomNavigationView) main.findViewById(R.id.navigation)).setSelectedItemId(item);
            AppHost.idle();
        }
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (cls.isInstance(f)) {
                return f.getView();
            }
        }
        return null;
    }

    private DialogFragment dialog(String tag) {
        AppHost.idle();
        return (DialogFragment) main.getSupportFragmentManager().findFragmentByTag(tag);
    }

    private View menu(int item, String tag) {
        main.findViewById(R.id.fab_add).performClick();
        dialog("menu").getView().findViewById(item).performClick();
        return dialog(tag).getView();
    }

    private View search(String query) {
        View search = menu(R.id.menu_search_name, "searchFoodDialog");
        ((SearchView) search.findViewById(R.id.search_view)).setQuery(query, false);
        search.findViewById(R.id.confirm_button).performClick();
        AppHost.idle();
        return search;
    }

    /** The Thai-food catalogue list, opened from the catalogue page's category grid. */
    private View catalogue() {
        View grid = page(R.id.navigation_food, FoodCategoryFragment.class);
        RecyclerView categories = grid.findViewById(R.id.recycler_view);
        ads(grid);
        categories.findViewHolderForAdapterPosition(3).itemView.performClick();
        AppHost.idle();
        return page(0, FoodListFragment.class);
    }

    /** The dashboard's weight button opens the weight page. */
    private View weight() {
        page(R.id.navigation_tracker, DashboardFragment.class).findViewById(R.id.weight_log_button).performClick();
        AppHost.idle();
        return page(0, WeightFragment.class);
    }

    @Test
    public void testAdsShowWhereTheCodePlacesThem() throws Exception {
        start(false);
        // lists: a banner row heads the catalogue, and follows the eleventh row of a search and of
        // the own list
        assertEquals(0, adRow(catalogue()));
        assertEquals(11, adRow(search("salad")));
        dialog("searchFoodDialog").dismiss();
        assertEquals(11, adRow(menu(R.id.menu_search_own, "searchOwnDialog")));
        dialog("searchOwnDialog").dismiss();
        assertEquals(1, ads(weight()));

        // the page banners; the narrow test screen (320 dp) gets the catalogue page's native template
        View dashboard = page(R.id.navigation_tracker, DashboardFragment.class);
        assertEquals(1, ads(dashboard));
        View grid = page(R.id.navigation_food, FoodCategoryFragment.class);
        assertEquals(1, ads(grid.findViewById(R.id.my_template)));
        assertEquals(1, ads(grid));
        View calendar = page(R.id.navigation_calendar, CalendarFragment.class);
        assertEquals(1, ads(calendar));

        // once no-ads is owned, MainActivity.refreshAds (run as a landing dialog closes) hides them
        main.getSharedPreferences(main.getPackageName(), 0).edit().putBoolean("permission_noads", true).commit();
        main.refreshAds();
        assertEquals(0, ads(dashboard) + ads(grid) + ads(calendar));
    }

    @Test
    public void noAdShowsWithPermissionNoads() throws Exception {
        start(true);
        assertEquals(0, ads(main.dashboard_fm.getView()));
        assertEquals(0, ads(page(R.id.navigation_food, FoodCategoryFragment.class)));
        assertEquals(0, ads(page(R.id.navigation_calendar, CalendarFragment.class)));
        assertEquals(0, ads(weight()));
        // the lists hold the foods alone: the Thai dishes, the eleven salads and ส้มตำไทย
        View thai = catalogue();
        assertEquals(0, ads(thai));
        assertEquals(4, ((RecyclerView) thai.findViewById(R.id.recycler_view)).getAdapter().getItemCount());
        View results = search("salad");
        assertEquals(0, ads(results));
        assertEquals(12, ((RecyclerView) results.findViewById(R.id.recycler_view)).getAdapter().getItemCount());
        dialog("searchFoodDialog").dismiss();
        View own = menu(R.id.menu_search_own, "searchOwnDialog");
        assertEquals(0, ads(own));
        assertEquals(11, ((RecyclerView) own.findViewById(R.id.recycler_view)).getAdapter().getItemCount());
        assertTrue(main.getSharedPreferences(main.getPackageName(), 0).getBoolean("permission_noads", false));
    }
}
