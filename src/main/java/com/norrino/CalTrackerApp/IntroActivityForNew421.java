/*
 * Shows a six-slide AppIntro walkthrough built from IntroFragment layouts, with the same colours
 * and done label as IntroActivity421 and the skip button turned off. Pressing done marks
 * read_intro_v421 as true and new_user as false in the package-named preferences, then opens
 * MainActivity and finishes. Skipping opens MainActivity with neither flag written.
 */
package com.norrino.CalTrackerApp;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.github.appintro.AppIntro;

public class IntroActivityForNew421 extends AppIntro {



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        IntroFragment introFragment1= IntroFragment.newInstance(R.layout.fragment_intro_v421_new_1);
        IntroFragment introFragment2= IntroFragment.newInstance(R.layout.fragment_intro_v421_new_2);
        IntroFragment introFragment3= IntroFragment.newInstance(R.layout.fragment_intro_v421_new_3);
        IntroFragment introFragment4= IntroFragment.newInstance(R.layout.fragment_intro_v421_new_4);
        IntroFragment introFragment5= IntroFragment.newInstance(R.layout.fragment_intro_v421_new_5);
        IntroFragment introFragment6= IntroFragment.newInstance(R.layout.fragment_intro_v421_new_6);

        addSlide(introFragment1);
        addSlide(introFragment2);
        addSlide(introFragment3);
        addSlide(introFragment4);
        addSlide(introFragment5);
        addSlide(introFragment6);

        // Skip is off, so onSkipPressed is reachable only if the button is turned back on.
        setSkipButtonEnabled(false);
        setIndicatorColor(getResources().getColor(R.color.colorSecondaryLightDark)
                ,Color.parseColor("#ffffff"));
        setNextArrowColor(getResources().getColor(R.color.colorSecondaryLightDark));
        setColorDoneText(getResources().getColor(R.color.colorSecondaryLightDark));
        setDoneTextAppearance(R.style.MyTextBold);
        setDoneText("เริ่มใช้งาน");

        setBarColor(getResources().getColor(R.color.colorOnSecondary));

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
        // IntroActivity421 uses the same preferences file, so finishing either intro sets
        // read_intro_v421. The two values go through separate editors, each applied on its own.
        SharedPreferences prefs = getSharedPreferences(getPackageName(), MODE_PRIVATE);
        prefs.edit().putBoolean("read_intro_v421",true).apply();
        prefs.edit().putBoolean("new_user",false).apply();

        openMainActivity();
    }

    @Override
    public void onSlideChanged(Fragment oldFragment, Fragment newFragment) {
        super.onSlideChanged(oldFragment, newFragment);
    }


    public void openMainActivity(){
        Intent intent = new Intent(this, MainActivity.class);
        startActivity(intent);
        // finish drops the intro from the back stack, so Back from MainActivity does not return to
        // it.
        finish();

    }
}
