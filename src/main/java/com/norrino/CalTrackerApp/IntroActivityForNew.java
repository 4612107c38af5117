/*
 * Seven-slide onboarding variant built on AppIntro, with its own first, fifth and sixth layouts
 * and a bar in the secondary colour. Done writes two flags to the package-named preferences,
 * marking the intro read and the user no longer new, then starts MainActivity and finishes. Skip
 * is disabled, and its handler opens MainActivity without writing either flag.
 */
package com.norrino.CalTrackerApp;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.github.appintro.AppIntro;

public class IntroActivityForNew extends AppIntro {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        addSlide(IntroFragment.newInstance(R.layout.fragment_intro_v400_new_1));
        addSlide(IntroFragment.newInstance(R.layout.fragment_intro_v400_new_2));
        addSlide(IntroFragment.newInstance(R.layout.fragment_intro_v400_new_3));
        addSlide(IntroFragment.newInstance(R.layout.fragment_intro_v400_new_4));
        addSlide(IntroFragment.newInstance(R.layout.fragment_intro_v400_new_5));
        addSlide(IntroFragment.newInstance(R.layout.fragment_intro_v400_new_6));
        addSlide(IntroFragment.newInstance(R.layout.fragment_intro_v400_new_7));

        setSkipButtonEnabled(false);

        setIndicatorColor(Color.parseColor("#99000000"), Color.parseColor("#ffffff"));
        setNextArrowColor(Color.parseColor("#99000000"));
        setColorDoneText(Color.parseColor("#000000"));
        setDoneTextAppearance(R.style.MyTextBold);
        setDoneText("เริ่มใช้งาน");
        setBarColor(getResources().getColor(R.color.colorSecondary));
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
        //mark intro as read and new user flag off
        SharedPreferences prefs = getSharedPreferences(getPackageName(), MODE_PRIVATE);
        // Two separate edits, each applied on its own; both values are in memory before
        // MainActivity starts, since apply updates memory at once and writes to disk later.
        prefs.edit().putBoolean("read_intro_v400", true).apply();
        prefs.edit().putBoolean("new_user", false).apply();
        openMainActivity();
    }

    @Override
    public void onSlideChanged(@Nullable Fragment oldFragment, @Nullable Fragment newFragment) {
        super.onSlideChanged(oldFragment, newFragment);
    }

    public void openMainActivity() {
        Intent i = new Intent(this, MainActivity.class);
        startActivity(i);
        // Finishing removes the intro from the back stack, so Back from MainActivity does not
        // return to it.
        finish();
    }
}
