// Stand-in for AppIntro: pages the added slides; skip, next and done call the activity's callbacks.
package com.github.appintro;

import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;

/** Shows one slide at a time above a bar with skip, a page indicator, next and done. */
public abstract class AppIntro extends AppCompatActivity {
    private static final String KEY_CURRENT = "appintro_current";
    private static final String KEY_CONTAINER = "appintro_container";

    private final List<Fragment> slides = new ArrayList<>();
    private int current;
    private int containerId;
    private boolean skipEnabled = true;
    private boolean vibrate;
    private int selectedIndicatorColor;
    private int unselectedIndicatorColor;
    private LinearLayout bar;
    private Button skipButton;
    private TextView indicator;
    private Button nextButton;
    private Button doneButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A restored slide goes back into a container with the id it had before.
        containerId = savedInstanceState != null
                ? savedInstanceState.getInt(KEY_CONTAINER) : View.generateViewId();
        current = savedInstanceState != null ? savedInstanceState.getInt(KEY_CURRENT) : 0;

        FrameLayout container = new FrameLayout(this);
        container.setId(containerId);
        bar = new LinearLayout(this);
        bar.setGravity(Gravity.CENTER_VERTICAL);
        skipButton = new Button(this);
        skipButton.setText("ข้าม");
        indicator = new TextView(this);
        indicator.setGravity(Gravity.CENTER);
        nextButton = new Button(this);
        nextButton.setText("ถัดไป");
        doneButton = new Button(this);
        doneButton.setText("เสร็จสิ้น");
        bar.addView(skipButton);
        bar.addView(indicator, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        bar.addView(nextButton);
        bar.addView(doneButton);

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.addView(container, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        root.addView(bar);
        setContentView(root);

        skipButton.setOnClickListener(v -> onSkipPressed(slides.get(current)));
        nextButton.setOnClickListener(v -> {
            Fragment old = slides.get(current);
            current++;
            showCurrent();
            onSlideChanged(old, slides.get(current));
        });
        doneButton.setOnClickListener(v -> onDonePressed(slides.get(current)));
    }

    /** The slides are all added in the subclass's onCreate; the first (or restored) one shows now. */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        if (!slides.isEmpty()) {
            current = Math.min(current, slides.size() - 1);
            showCurrent();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(KEY_CURRENT, current);
        outState.putInt(KEY_CONTAINER, containerId);
    }

    private void showCurrent() {
        getSupportFragmentManager().beginTransaction().replace(containerId, slides.get(current)).commit();
        boolean last = current == slides.size() - 1;
        skipButton.setVisibility(skipEnabled ? View.VISIBLE : View.GONE);
        nextButton.setVisibility(last ? View.GONE : View.VISIBLE);
        doneButton.setVisibility(last ? View.VISIBLE : View.GONE);
        indicator.setText((current + 1) + " / " + slides.size());
    }

    public void addSlide(Fragment fragment) {
        slides.add(fragment);
    }

    public void setSkipButtonEnabled(boolean enabled) {
        skipEnabled = enabled;
        skipButton.setVisibility(enabled ? View.VISIBLE : View.GONE);
    }

    /**
     * Only the page text takes the selected colour, and the unselected colour is never used. This
     * stub shows the position as "n / total" text, whereas AppIntro shows a row of dots.
     */
    public void setIndicatorColor(int selectedColor, int unselectedColor) {
        selectedIndicatorColor = selectedColor;
        unselectedIndicatorColor = unselectedColor;
        indicator.setTextColor(selectedColor);
    }

    public void setNextArrowColor(int color) {
        nextButton.setTextColor(color);
    }

    public void setColorDoneText(int color) {
        doneButton.setTextColor(color);
    }

    public void setDoneText(String text) {
        doneButton.setText(text);
    }

    public void setDoneTextAppearance(int styleRes) {
        doneButton.setTextAppearance(styleRes);
    }

    public void setBarColor(int color) {
        bar.setBackgroundColor(color);
    }

    /**
     * The flag is only stored and no press vibrates in this stub, whereas AppIntro vibrates on
     * button presses when this is set.
     */
    public void setVibrate(boolean vibrate) {
        this.vibrate = vibrate;
    }

    protected void onSkipPressed(Fragment currentFragment) {
    }

    protected void onDonePressed(Fragment currentFragment) {
    }

    protected void onSlideChanged(Fragment oldFragment, Fragment newFragment) {
    }
}
