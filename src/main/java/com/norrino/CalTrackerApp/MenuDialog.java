/*
 * Shows a popup menu anchored at the bottom of the screen with eight entries; each entry dismisses
 * this dialog, opens a search, activity or camera screen, and logs the click. onCreateDialog
 * removes the title and the window background. onCreateView inflates the layout and routes every
 * entry to this fragment's single onClick switch. onResume sizes the window to 90% of the screen
 * width and raises it above the navigation bar. The follow-up dialogs are shown through the parent
 * fragment manager, so they stay open after this one is dismissed.
 */
package com.norrino.CalTrackerApp;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import com.norrino.CalTrackerApp.util.AppUtils;

public class MenuDialog extends DialogFragment implements View.OnClickListener {

    private static final String TAG = "MenuDialog";


    /**
     * DialogFragment needs a public no-argument constructor so the framework can re-create the
     * dialog, for example after a configuration change.
     */
    public MenuDialog() {
    }

    @SuppressLint("InflateParams")
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the framework attaches the returned view itself.
        View fModal = inflater.inflate(R.layout.dialog_menu, container, false);

        // Prepare form on dialog
        prepareDialog(fModal);
        return fModal;
    }


    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // requestFeature must be called before the dialog's content is set, so it runs here,
        // before the view from onCreateView is installed. The transparent background lets only the
        // layout's own shape show.
        Dialog fModalDialog = super.onCreateDialog(savedInstanceState);
        fModalDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        fModalDialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        return fModalDialog;
    }

    /**
     * Each id wired here needs a matching case in onClick. findViewById returns null for an id the
     * layout lacks, and calling setOnClickListener on it would then throw.
     */
    private void prepareDialog(View rPage) {
        // Set OnClickListener for button
        (rPage.findViewById(R.id.menu_search_name)).setOnClickListener(this);
        (rPage.findViewById(R.id.menu_search_favorite)).setOnClickListener(this);
        (rPage.findViewById(R.id.menu_search_history)).setOnClickListener(this);
        (rPage.findViewById(R.id.menu_search_own)).setOnClickListener(this);
        (rPage.findViewById(R.id.menu_search_kcal)).setOnClickListener(this);
        (rPage.findViewById(R.id.menu_activity_list)).setOnClickListener(this);
        (rPage.findViewById(R.id.menu_activity_own)).setOnClickListener(this);
        (rPage.findViewById(R.id.menu_camera)).setOnClickListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        AppUtils.logFirebaseScreen(getActivity(), getContext(), getClass().getSimpleName());
        // set layout and position
        getDialog().getWindow().setGravity(Gravity.BOTTOM);
        WindowManager.LayoutParams windowAttribute = getDialog().getWindow().getAttributes();
        // Width is 90% of the screen, truncated to whole pixels; for example, 1080 px becomes 972
        // px. WRAP_CONTENT lets the height follow the menu's content.
        windowAttribute.width = (int) (AppUtils.getScreenWidth(getContext()) * 0.9);
        windowAttribute.height = WindowManager.LayoutParams.WRAP_CONTENT;

        int navbarHeight = 0;
        // Looks up the system navigation-bar height dimension. An id of 0 means it was not found,
        // and the offset then stays 0.
        int resId = getResources().getIdentifier("navigation_bar_height", "dimen", "android");
        if (resId > 0) {
            navbarHeight = getResources().getDimensionPixelSize(resId);
        }
        Log.d(TAG, "height:"+navbarHeight);
        // With BOTTOM gravity, y lifts the window by 1.5 times the bar height using integer
        // division; for example, 126 px gives 126 + 63 = 189 px, and 125 px gives 125 + 62 = 187
        // px.
        windowAttribute.y = navbarHeight + (navbarHeight / 2);


        // Changes to the LayoutParams take effect only when they are written back to the window.
        getDialog().getWindow().setAttributes(windowAttribute);
    }

    @Override
    public void onClick(View v) {
        // Ids not listed here fall through and do nothing. Every branch dismisses before showing
        // the next screen.
        switch (v.getId()) {
            case R.id.menu_search_name:
                dismiss();
                SearchFoodDialog.newInstance().show(getParentFragmentManager(), "searchFoodDialog");
                AppUtils.logFirebaseClick(getContext(), "popup_menu_search", "", "");
                break;
            case R.id.menu_search_favorite: // รายการที่ชอบ
                dismiss();
                // The string argument picks which list SearchFavoriteDialog shows, and each mode
                // uses its own tag so the instances stay apart in the fragment manager.
                SearchFavoriteDialog.newInstance("favorite").show(getParentFragmentManager(), "searchFavoriteDialog");
                AppUtils.logFirebaseClick(getContext(), "popup_menu_favorite", "", "");
                break;
            case R.id.menu_search_history: // รายการที่เคยบันทึก
                dismiss();
                SearchFavoriteDialog.newInstance("history").show(getParentFragmentManager(), "searchHistoryDialog");
                AppUtils.logFirebaseClick(getContext(), "popup_menu_history", "", "");
                break;
            case R.id.menu_search_own: // ค้นหาของฉัน
                dismiss();
                SearchFavoriteDialog.newInstance("own").show(getParentFragmentManager(), "searchOwnDialog");
                AppUtils.logFirebaseClick(getContext(), "popup_menu_own", "", "");
                break;
            case R.id.menu_search_kcal: // รายการ kcal น้อย
                dismiss();
                SearchFavoriteDialog.newInstance("kcal").show(getParentFragmentManager(), "searchKcalDialog");
                AppUtils.logFirebaseClick(getContext(), "popup_menu_kcal", "", "");
                break;
            case R.id.menu_activity_list: // เพิ่มกิจกรรม
                dismiss();
                AddActivityDialog.newInstance().show(getParentFragmentManager(), "addActivityDialog");
                AppUtils.logFirebaseClick(getContext(), "popup_menu_activity", "", "");
                break;
            case R.id.menu_activity_own: // เพิ่มกิจกรรมของฉัน
                dismiss();
                // The boolean overload opens the user's-own-activity variant, while the
                // no-argument call above opens the standard activity list.
                AddActivityDialog.newInstance(true).show(getParentFragmentManager(), "addActivityOwnDialog");
                AppUtils.logFirebaseClick(getContext(), "popup_menu_activity_own", "", "");
                break;
            case R.id.menu_camera: // ทดลองถ่ายรูป
                dismiss();
                Log.d(TAG, "click camera");
                openCameraActivity();
                AppUtils.logFirebaseClick(getContext(), "popup_menu_camera", "", "");
                break;
        }
    }

    /**
     * Casts the host to MainActivity, so this dialog must be shown from a MainActivity for the
     * camera entry to work.
     */
    private void openCameraActivity() {
        Log.d(TAG, "open camera activity");
        ((MainActivity)getActivity()).openCameraActivity();
    }
}
