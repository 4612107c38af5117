/*
 * Onboarding slideshow of six layout slides built on the AppIntro library. Finishing it with Done
 * records in the package-named preferences that this intro was read, then starts MainActivity and
 * finishes itself.
 */
package com.norrino.CalTrackerApp;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.github.appintro.AppIntro;

public class IntroActivity extends AppIntro {
    private SharedPreferences prefs;
    private static final String TAG = "IntroActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        prefs = getSharedPreferences(getPackageName(), MODE_PRIVATE);


        addSlide(IntroFragment.newInstance(R.layout.fragment_intro_v400_1));
        addSlide(IntroFragment.newInstance(R.layout.fragment_intro_v400_new_2));
        addSlide(IntroFragment.newInstance(R.layout.fragment_intro_v400_new_3));
        addSlide(IntroFragment.newInstance(R.layout.fragment_intro_v400_new_4));
        addSlide(IntroFragment.newInstance(R.layout.fragment_intro_v400_5));
        addSlide(IntroFragment.newInstance(R.layout.fragment_intro_v400_new_7));


        // The skip button is turned off, here and again below, so Done is the usual way out;
        // onSkipPressed still opens MainActivity but does not set the read flag.
        setSkipButtonEnabled(false);

        setIndicatorColor(Color.parseColor("#99000000"), Color.parseColor("#ffffff"));
        setColorDoneText(Color.parseColor("#000000"));
        setDoneTextAppearance(R.style.MyTextBold);
        setNextArrowColor(Color.parseColor("#99000000"));
        setDoneText("เริ่มใช้งาน");
        setSkipButtonEnabled(false);
        setVibrate(false);

    }

    @Override
    public void onSkipPressed(Fragment currentFragment) {
        super.onSkipPressed(currentFragment);
        openMainActivity();
    }

    @Override
    public void onDonePressed(Fragment currentFragment) {
        super.onDonePressed(currentFragment);
        // apply updates the in-memory preferences at once and writes to disk later, so
        // MainActivity already sees the flag when it reads it.
        prefs.edit().putBoolean("read_intro_v400", true).apply();
        openMainActivity();
    }

    @Override
    public void onSlideChanged(@Nullable Fragment oldFragment, @Nullable Fragment newFragment) {
        // Only delegates to AppIntro; no per-slide behaviour is added.
        super.onSlideChanged(oldFragment, newFragment);
    }

    public void openMainActivity() {
        Intent i = new Intent(this, MainActivity.class);
        startActivity(i);
        // Finished, so Back from MainActivity does not lead to the slides again.
        finish();
    }
}
