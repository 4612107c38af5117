/*
 * Shows a settings screen with one switch for meal-logging reminders and a save button. A checked
 * switch means reminders are off, and this is stored under "alarm_off" in the package-named
 * preferences. onCreate must load those preferences before onCreateView reads them to set the
 * switch. Saving writes the flag, schedules the daily alarm through SetAlarm only when the switch
 * is unchecked, then shows a LandingDialog message and logs the click.
 */
package com.norrino.CalTrackerApp;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.norrino.CalTrackerApp.util.AppUtils;
import com.norrino.CalTrackerApp.util.SetAlarm;
import com.google.android.material.switchmaterial.SwitchMaterial;

public class SettingFragment extends Fragment {

    private SwitchMaterial sw_alarm;
    private SharedPreferences prefs;

    public SettingFragment() {
        // Required empty public constructor
    }


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true); // show "more" icon on top for create menu
        prefs = getContext().getSharedPreferences(getContext().getPackageName(), Context.MODE_PRIVATE);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_setting, container, false);

        initialSwitch(view);

        return view;
    }

    private void initialSwitch(View view) {
        boolean alarmOff = prefs.getBoolean("alarm_off",false);
        sw_alarm = view.findViewById(R.id.setting_alarm);
        // Only a stored true checks the switch; otherwise the switch keeps the layout's default
        // state.
        if(alarmOff) sw_alarm.setChecked(true);

        Button save_bt = view.findViewById(R.id.save_button);
        save_bt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveSettingData();
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        AppUtils.logFirebaseScreen(getActivity(),getContext(),getClass().getSimpleName());
    }

    private void saveSettingData() {
        // save prefs on/off
        prefs.edit().putBoolean("alarm_off",sw_alarm.isChecked()).apply();

        // Checked means off: this branch only records the choice, while the unchecked branch also
        // schedules the daily alarm.
        if(sw_alarm.isChecked()){
            //do alarm off
            showSuccessDialog("ยกเลิกแจ้งเตือนบันทึกการกินเรียบร้อยแล้ว");
            AppUtils.logFirebaseClick(getContext(),"set_alarm_off","","");
        }else{
            //do alarm on
            SetAlarm setAlarm = new SetAlarm(getContext());
            setAlarm.createDailyAlarm();
            showSuccessDialog("เปิดแจ้งเตือนบันทึกการกินเรียบร้อยแล้ว");
            AppUtils.logFirebaseClick(getContext(),"set_alarm_on","","");
        }

    }

    private void showSuccessDialog(String message) {
        LandingDialog landing_dialog = LandingDialog.newInstance(message,null,0,true);
        landing_dialog.show(getParentFragmentManager(), "saveSettingSuccess");
    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        // Hides every toolbar item except the more icon. Each id must exist in the inflated menu,
        // since findItem returns null for a missing item and the call would then throw.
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
