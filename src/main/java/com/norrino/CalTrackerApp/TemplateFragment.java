/*
 * A fragment that shows the fragment_setting layout, logs a screen view on every resume, and
 * narrows the host activity's options menu to the single more item. It caches the host as
 * MainActivity and opens the app's private preferences in onCreate, before any view exists.
 */
package com.norrino.CalTrackerApp;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.norrino.CalTrackerApp.util.AppUtils;

public class TemplateFragment extends Fragment {

    private static final String TAG = "TemplateFragment";
    private MainActivity mact;

    private SharedPreferences prefs;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this call, onPrepareOptionsMenu below is never invoked for this fragment.
        setHasOptionsMenu(true);
        // The cast throws if the fragment is hosted by any activity other than MainActivity.
        mact = (MainActivity) getActivity();

        // The preferences file is named after the package, so any other code opening that name
        // reads and writes the same values.
        prefs = getContext().getSharedPreferences(
                getContext().getPackageName(), Context.MODE_PRIVATE);
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState
    ) {

        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_setting, container, false);
    }

    @Override
    public void onResume() {
        super.onResume();
        AppUtils.logFirebaseScreen(getActivity(), getContext(), getClass().getSimpleName());
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // Each findItem assumes the host menu defines that id; a missing item returns null and the
        // setVisible call on it throws.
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
