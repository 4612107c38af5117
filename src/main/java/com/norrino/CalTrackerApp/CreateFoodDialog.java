/*
 * A dialog where the user types a food description, calorie value and unit, and saves them as a
 * row in the "favorite" table. onCreateView gets the shared DatabaseHelper and wires the views
 * through prepareDialog. The Save button, and the Done key on the unit field, both run
 * createOwnFood, which writes only after validateForm passes. onCreateDialog removes the window's
 * title and background, and onResume sizes the window to a share of the screen width each time the
 * dialog is shown.
 */
package com.norrino.CalTrackerApp;

import android.app.Dialog;
import android.content.ContentValues;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;

import com.norrino.CalTrackerApp.database.DatabaseHelper;
import com.norrino.CalTrackerApp.util.AppParameters;
import com.norrino.CalTrackerApp.util.AppUtils;
import com.google.android.material.chip.Chip;
import com.google.android.material.textfield.TextInputEditText;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class CreateFoodDialog extends DialogFragment {


    /**
     * Assigned in onCreateView, so createOwnFood can only insert once the view has been created.
     */
    private DatabaseHelper dbHelper;

    /**
     * Bound in prepareDialog; createOwnFood and validateForm read their text directly.
     */
    TextInputEditText desc_et,kcal_et,unit_et;
    private Button save_bt;

    public CreateFoodDialog() {
        // Required empty public constructor
    }

    public static CreateFoodDialog newInstance() {
        CreateFoodDialog fragment = new CreateFoodDialog();
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view  = inflater.inflate(R.layout.dialog_create_food, container, false);
        dbHelper = DatabaseHelper.getInstance(getContext());
        prepareDialog(view);
        return view;
    }

    private void prepareDialog(View view){
        save_bt = view.findViewById(R.id.save_button);
        View close_bt = view.findViewById(R.id.close_image);


        close_bt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AppUtils.hideKeyboardDialog(view);
                dismiss();
            }
        });
        save_bt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AppUtils.hideKeyboardDialog(view);
                createOwnFood();
            }
        });
        desc_et = view.findViewById(R.id.desc_input);
        kcal_et = view.findViewById(R.id.kcal_input);
        unit_et = view.findViewById(R.id.unit_input);

        // Pressing Done on the last field takes the same path as tapping Save, including hiding
        // the keyboard. Returning true consumes the action; any other IME action returns false so
        // the default handling still runs.
        unit_et.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int i, KeyEvent key) {
                if (i == EditorInfo.IME_ACTION_DONE) {
                    save_bt.performClick();
                    return true;
                }
                return false;
            }
        });


        Chip chip1 = (Chip)view.findViewById(R.id.chip_1);
        Chip chip2 = (Chip)view.findViewById(R.id.chip_2);
        Chip chip3 = (Chip)view.findViewById(R.id.chip_3);
        Chip chip4 = (Chip)view.findViewById(R.id.chip_4);

        // Each chip replaces whatever is in the unit field with its own fixed unit label; the user
        // can still edit the label afterwards.
        chip1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                unit_et.setText("1 จาน");
            }
        });
        chip2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                unit_et.setText("1 ชาม");
            }
        });
        chip3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                unit_et.setText("1 ถ้วย");
            }
        });
        chip4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                unit_et.setText("1 แก้ว");
            }
        });





    }

    private void createOwnFood() {

        Calendar mCalendar = Calendar.getInstance();
        // The food_id is the current time formatted with the pattern "ddmmyyhhss", so it is a
        // 10-character string of digits.
        SimpleDateFormat displayDateFormatter = new SimpleDateFormat("ddmmyyhhss", Locale.getDefault());
        String currData = displayDateFormatter.format(mCalendar.getTime());

        // The fields are read before validation but used only if validateForm returns true. The
        // calorie text is stored exactly as typed.
        String desc= desc_et.getText().toString();
        String calStr = kcal_et.getText().toString();
        String unitStr = unit_et.getText().toString();

        if(validateForm()) {
            ContentValues values = new ContentValues();
            values.put("food_id", currData);
            values.put("food_desc", desc);
            values.put("food_unit", unitStr);
            values.put("food_cal", calStr);
            values.put("food_type", "own");
            // Columns this form does not collect are written as empty strings rather than left out
            // of the insert.
            values.put("food_subtype", "");
            values.put("food_img1", "");
            values.put("food_img2", "");
            values.put("food_desc2", "");

            dbHelper.insert("favorite", values);
            Toast.makeText(getContext(),"เพิ่มรายการอาหารเรียบร้อยแล้วค่ะ",Toast.LENGTH_SHORT).show();

            // The log payload joins the three fields with "|" and is cut to 100 characters. For
            // example, "Rice|250|1 plate" is 16 characters and is sent whole.
            String text = desc+"|"+calStr+"|"+unitStr;
            AppUtils.logFirebaseClick(getContext(),"create_own_food","own_food",text.substring(0, Math.min(text.length(), 100)));

            // The dialog closes only after a successful insert. On a validation failure it stays
            // open with the error shown on the field.
            dismiss();

        }
    }


    /**
     * Fields are checked in screen order and the check stops at the first empty one. Each field
     * that passes has its error cleared. For example, with a description filled in and calories
     * empty, the description error is cleared and the calorie field gets the error and focus,
     * while the unit field is not touched.
     */
    public boolean validateForm() {
        if (TextUtils.isEmpty(desc_et.getText().toString())) {
            desc_et.setError(getString(R.string.error_required));
            desc_et.requestFocus();
            return false;
        }
        desc_et.setError(null);
        if (TextUtils.isEmpty(kcal_et.getText().toString())) {
            kcal_et.setError(getString(R.string.error_required));
            kcal_et.requestFocus();
            return false;
        }
        kcal_et.setError(null);
        if (TextUtils.isEmpty(unit_et.getText().toString())) {
            unit_et.setError(getString(R.string.error_required));
            unit_et.requestFocus();
            return false;
        }
        unit_et.setError(null);

        return true;
    }



    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // requestFeature has to run before the window's content is set, which is why it is called
        // here, before the fragment's view is attached.
        Dialog dialog = super.onCreateDialog(savedInstanceState);

        // make dialog itself transparent
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // hide the default title bar
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The screen name is logged on every resume, not only on first show.
        AppUtils.logFirebaseScreen(getActivity(),getContext(),this.getClass().getSimpleName());

        // The width is the screen width times DIALOG_WIDTH_RATIO, truncated to an int. A width of
        // 1080 and a ratio of 0.9 give 972. The height wraps the content.
        WindowManager.LayoutParams params = getDialog().getWindow().getAttributes();
        params.width = (int) (AppUtils.getScreenWidth(getContext()) * AppParameters.DIALOG_WIDTH_RATIO);
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        getDialog().getWindow().setAttributes(params);
    }
}
