/*
 * Shows one intro slide whose whole content is the layout resource passed to newInstance. The id
 * travels in the fragment's arguments, which the framework keeps when it recreates the fragment.
 * onCreate reads the id back before onCreateView inflates it.
 */
package com.norrino.CalTrackerApp;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

public class IntroFragment extends Fragment {

    private static final String ARG_LAYOUT_RES_ID = "layoutResId";

    private static final String TAG = "IntroFragment";

    private int layoutResId;


    /**
     * The framework recreates fragments through this no-argument constructor, which is why the
     * layout id comes from the arguments and not from a constructor parameter.
     */
    public IntroFragment() {
    }


    public static IntroFragment newInstance(int layoutResId) {
        IntroFragment mIntroFragment= new IntroFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_LAYOUT_RES_ID, layoutResId);
        mIntroFragment.setArguments(args);
        return mIntroFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // layoutResId stays 0 when no layout id was passed in the arguments.
        if(getArguments() != null && getArguments().containsKey(ARG_LAYOUT_RES_ID)){
            layoutResId = getArguments().getInt(ARG_LAYOUT_RES_ID);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(layoutResId, container, false);
    }


}
