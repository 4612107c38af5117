/*
 * Shows the BMI, BMR, TDEE and goal of the newest saved profile, read as integers from the profile
 * table, or opens ProfileActivity when there is no profile.
 */
package com.norrino.CalTrackerApp;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.norrino.CalTrackerApp.database.DatabaseHelper;

public class SummaryKcalActivity extends AppCompatActivity {

    private static final String TAG = "SummaryKcalActivity";
    private DatabaseHelper dbHelper;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        dbHelper = DatabaseHelper.getInstance(this);
        setContentView(R.layout.activity_summary_kcal);
        initialData();
    }

    private void initialData() {
        // Sorting by _id descending puts the newest profile first, and only that row is read.
        String sql = "select * from profile order by _id DESC";
        Cursor cursor = dbHelper.select(sql);
        Log.d(TAG, "sql=" + sql + "," + cursor.getCount());
        if (cursor.getCount() >= 1) {
            //have profile
            //get computed calorie usage
            if (cursor.moveToFirst()) {
                int tdee = cursor.getInt(cursor.getColumnIndexOrThrow("tdee"));
                int bmr = cursor.getInt(cursor.getColumnIndexOrThrow("bmr"));
                int goal = cursor.getInt(cursor.getColumnIndexOrThrow("goal"));
                // Read with getInt like the others, so it is shown as a whole number.
                int bmi = cursor.getInt(cursor.getColumnIndexOrThrow("bmi"));

                TextView bmi_txt = findViewById(R.id.bmi_text);
                bmi_txt.setText(bmi + "");

                TextView bmr_txt = findViewById(R.id.bmr_text);
                bmr_txt.setText(bmr + "");

                TextView tdee_txt = findViewById(R.id.tdee_text);
                tdee_txt.setText(tdee + "");

                TextView goal_txt = findViewById(R.id.goal_text);
                goal_txt.setText(goal + "");
            }

        } else {
            // This activity is not finished, so it stays beneath the profile screen.
            startActivity(new Intent(this, ProfileActivity.class));
        }
        // Closed on both branches.
        cursor.close();
    }

    /**
     * Public with a single View parameter, the signature an XML onClick handler needs.
     */
    public void openMainActivity(View view) {
        startActivity(new Intent(this, MainActivity.class));
    }

}
