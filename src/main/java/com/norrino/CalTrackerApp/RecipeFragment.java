/*
 * Shows two recipe pages in a ViewPager2, page 0 from RecipeListFragment and page 1 from
 * RecipeMyFragment, switched only by tapping two cards because swiping is turned off. Each card
 * click moves the pager and logs an event, and the pager's page-selected callback keeps the card
 * highlight in step, refreshes the second page when it is shown and trims the adapter back to two
 * pages. onCreate reads preferences and may fill in permission flags before any view exists.
 * onResume clicks the list card every time, so the fragment always reopens on the first page.
 */
package com.norrino.CalTrackerApp;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;

import com.norrino.CalTrackerApp.model.RecipeFirebase;
import com.norrino.CalTrackerApp.util.AppUtils;
import com.google.android.material.card.MaterialCardView;

import java.util.ArrayList;
import java.util.List;

public class RecipeFragment extends Fragment{

    private static final String TAG = "RecipeFragment";
    /**
     * Both page fragments are kept here so the page callback can call refreshData on the second
     * one.
     */
    private RecipeListFragment list_fm;
    private RecipeMyFragment my_fm;

    private MaterialCardView select_list_card, select_my_card;
    private TextView select_list_txt, select_my_txt;
    private ViewPager2 viewPager;
    private ViewPagerAdapter adapter;

    private SharedPreferences prefs;
    /**
     * Background colour of the selected card, read once in onCreate from colorOnPrimary.
     */
    private int card_highlight;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        // The preference file is named after the app's package name and opened in private mode.
        prefs = getContext().getSharedPreferences(getContext().getPackageName(), Context.MODE_PRIVATE);
        card_highlight = ContextCompat.getColor(getContext(), R.color.colorOnPrimary);

        // Needs prefs, so it must run after the line that sets it.
        checkPermission();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_recipe, container, false);

        initialAction(view);
        // Must run after initialAction, because it attaches click listeners to the cards that
        // initialAction looks up.
        initialViewPager(view);

        return view;
    }

    private void initialAction(View view) {
        select_my_card = (MaterialCardView)view.findViewById(R.id.select_my_card);
        select_list_card = (MaterialCardView)view.findViewById(R.id.select_list_card);
        select_my_txt = (TextView)view.findViewById(R.id.select_my_text);
        select_list_txt = (TextView)view.findViewById(R.id.select_list_text);
    }

    private void initialViewPager(View view) {
        viewPager = (ViewPager2)view.findViewById(R.id.viewPager);
        adapter = new ViewPagerAdapter(getActivity());
        list_fm = new RecipeListFragment();
        my_fm = new RecipeMyFragment();

        adapter.addFragment(list_fm);
        adapter.addFragment(my_fm);

        // With swiping off, pages change only through setCurrentItem, which the card listeners and
        // onResume drive.
        viewPager.setUserInputEnabled(false);
        viewPager.setAdapter(adapter);

        select_my_card.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // setCurrentItem also fires onPageSelected, which highlights the same card again,
                // so the card ends up highlighted either way.
                viewPager.setCurrentItem(1);
                highlightMyCard();
                AppUtils.logFirebaseClick(getContext(), "recipe_click_my", "", "");
            }
        });

        select_list_card.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                viewPager.setCurrentItem(0);
                highlightRecommendCard();
                AppUtils.logFirebaseClick(getContext(), "recipe_click_recommend", "", "");
            }
        });

        viewPager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageSelected(int position) {
                super.onPageSelected(position);
                // Position 0 is the list page and 1 is the second page, matching the order in
                // which addFragment was called. Any other position is only logged.
                if (position == 0) {
                    highlightRecommendCard();
                    removeLastPage();
                } else if (position == 1) {
                    // Reloads the second page's data each time it is selected, before its card is
                    // highlighted.
                    my_fm.refreshData();
                    highlightMyCard();
                    removeLastPage();
                } else {
                    Log.d(TAG, "select page :" + position);
                }
            }
        });

        Log.d(TAG, "initial viewPager finished");
    }

    /**
     * Returns the stored fragment instances instead of building new ones, so the page order is the
     * order of the addFragment calls.
     */
    private static class ViewPagerAdapter extends FragmentStateAdapter {
        private final List<Fragment> mFragmentList = new ArrayList<>();

        public ViewPagerAdapter(FragmentActivity fa) {
            super(fa);
        }

        @NonNull
        @Override
        public Fragment createFragment(int position) {
            return mFragmentList.get(position);
        }

        @Override
        public int getItemCount() { return mFragmentList.size(); }

        public void addFragment(Fragment fragment) {
            Log.d(TAG, "addFragment");
            mFragmentList.add(fragment);
        }

        public void removeItem(int position) {
            Log.d(TAG, "removeFragment");
            // The position must be inside the list, or List.remove throws
            // IndexOutOfBoundsException. notifyDataSetChanged then makes the pager rebuild its
            // pages.
            mFragmentList.remove(position);
            notifyDataSetChanged();
        }
    }

    private void removeLastPage(){
        // With three pages it removes index 2 and leaves two. With two or fewer pages nothing
        // changes.
        if(adapter.getItemCount() > 2) {
            Log.d(TAG, "removing last page");
            adapter.removeItem(adapter.getItemCount()-1);
        }
    }

    /**
     * Swaps the two cards' styles: the unselected card gets a white background with black text,
     * and the selected card gets card_highlight with white text.
     */
    private void highlightMyCard() {
        select_list_card.setCardBackgroundColor(Color.WHITE);
        select_list_txt.setTextColor(Color.BLACK);
        AppUtils.setTextViewDrawableColor(select_list_txt, R.color.colorOnSurface);
        select_my_card.setCardBackgroundColor(card_highlight);
        select_my_txt.setTextColor(Color.WHITE);
        AppUtils.setTextViewDrawableColor(select_my_txt, R.color.colorSurface);

        Log.d(TAG, "highlight my card");
    }

    private void highlightRecommendCard() {
        select_my_card.setCardBackgroundColor(Color.WHITE);
        select_my_txt.setTextColor(Color.BLACK);
        AppUtils.setTextViewDrawableColor(select_my_txt, R.color.colorOnSurface);
        select_list_card.setCardBackgroundColor(card_highlight);
        select_list_txt.setTextColor(Color.WHITE);
        AppUtils.setTextViewDrawableColor(select_list_txt, R.color.colorSurface);

        Log.d(TAG, "highlight recommend card");
    }

    private void checkPermission() {
        // The flag reads as false when the key has never been stored.
        boolean allow_recipe = prefs.getBoolean("permission_recipe", false);

        // initial for orginal user: if its food permission is granted, the recipe permission can't be false
        if (!allow_recipe && prefs.getBoolean("permission_food", false)) {
            Log.d(TAG, "has food permission, no recipe permission, to grant");
            // Each key is written with its own editor and apply call, so all three flags become
            // true.
            prefs.edit().putBoolean("permission_recipe", true).apply();
            prefs.edit().putBoolean("permission_activity", true).apply();
            prefs.edit().putBoolean("permission_camera", true).apply();
            // The updated value is used only in the log line below.
            allow_recipe = true;
        }

        Log.d(TAG, "allow recipe:" + allow_recipe);
    }

    @Override
    public void onResume() {
        super.onResume();
        // performClick runs the list card's listener, which moves to page 0, highlights that card
        // and logs a click event on every resume.
        select_list_card.performClick();

        AppUtils.logFirebaseScreen(getActivity(), getContext(), this.getClass().getSimpleName());
    }

    public void openRecipeDetail(RecipeFirebase recipe) {
        Log.d(TAG, "open recipe detail dialog:" + recipe.getName());
        // The dialog is shown on the parent fragment manager under the tag recipeDetailDialog.
        RecipeDetailDialog.newInstance(recipe)
                .show(getParentFragmentManager().beginTransaction(), "recipeDetailDialog");
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Each of these ids must exist in the inflated menu, because findItem returns null for a
        // missing id and the setVisible call would then fail. Of these items, only m_more stays
        // visible.
        menu.findItem(R.id.m_report).setVisible(false);
        menu.findItem(R.id.m_graph).setVisible(false);
        menu.findItem(R.id.m_calendar).setVisible(false);
        menu.findItem(R.id.m_favorite).setVisible(false);

        menu.findItem(R.id.m_share).setVisible(false);
        menu.findItem(R.id.m_noti).setVisible(false);
        menu.findItem(R.id.m_more).setVisible(true);
    }




}
