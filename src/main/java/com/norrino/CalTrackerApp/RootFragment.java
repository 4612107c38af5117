/*
 * Inflates the fragment_root layout, enables the options menu and logs a screen view on every
 * resume. option and recipe are set only at construction: the no-argument constructor leaves
 * option as "new" and recipe null, and newInstance(option, food) sets both directly on the
 * instance.
 */
package com.norrino.CalTrackerApp;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.norrino.CalTrackerApp.model.RecipeFirebase;
import com.norrino.CalTrackerApp.util.AppUtils;

public class RootFragment extends Fragment {
    private String option;
    private RecipeFirebase recipe;
    private static final String TAG = "RootFragment";

    public RootFragment() {
        this.option = "new";
    }

    public static RootFragment newInstance() {
        RootFragment fragment = new RootFragment();
        return fragment;
    }
    /**
     * Assigns the values directly to the fields, not through fragment arguments.
     */
    public static RootFragment newInstance(String option,RecipeFirebase food) {
        RootFragment fragment = new RootFragment();
        Log.d(TAG,"root:"+option);
        fragment.option = option;
        fragment.recipe = food;
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_root, container, false);

        return view;
    }


    @Override
    public void onResume() {
        super.onResume();
        AppUtils.logFirebaseScreen(getActivity(), getContext(), getClass().getSimpleName());
        Log.d(TAG,"on resume");
    }

}
