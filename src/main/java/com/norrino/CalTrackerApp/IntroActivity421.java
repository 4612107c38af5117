/*
 * Runs a four-slide AppIntro walkthrough, each slide an IntroFragment that inflates its own
 * layout, styled with the app's colours and with the skip button turned off. Pressing done stores
 * read_intro_v421 as true in the package-named preferences file and then replaces this screen with
 * MainActivity. The skip path opens MainActivity without writing the flag.
 */
package com.norrino.CalTrackerApp;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.github.appintro.AppIntro;

public class IntroActivity421 extends AppIntro {

    private static final String TAG="IntroActivity410";

    private SharedPreferences prefs;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // IntroActivityForNew421 uses the same preferences file, so both intros share the
        // read_intro_v421 flag.
        prefs = getSharedPreferences(getPackageName(), MODE_PRIVATE);

        IntroFragment introFragment1= IntroFragment.newInstance(R.layout.fragment_intro_v421_1);
        IntroFragment introFragment2= IntroFragment.newInstance(R.layout.fragment_intro_v421_2);
        IntroFragment introFragment3= IntroFragment.newInstance(R.layout.fragment_intro_v421_3);
        IntroFragment introFragment4= IntroFragment.newInstance(R.layout.fragment_intro_v421_4);

        addSlide(introFragment1);
        addSlide(introFragment2);
        addSlide(introFragment3);
        addSlide(introFragment4);

        // Skip is off, so onSkipPressed is reached only if the button is turned back on.
        setSkipButtonEnabled(false);
        setIndicatorColor(getResources().getColor(R.color.colorSecondaryLightDark)
                ,Color.parseColor("#ffffff"));
        setNextArrowColor(getResources().getColor(R.color.colorSecondaryLightDark));
        setColorDoneText(getResources().getColor(R.color.colorSecondaryLightDark));
        setDoneTextAppearance(R.style.MyTextBold);
        setDoneText("เริ่มใช้งาน");

        setBarColor(getResources().getColor(R.color.colorOnSecondary));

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
        // apply updates the in-memory preferences at once and writes to disk in the background, so
        // MainActivity can already read the flag.
        prefs.edit().putBoolean("read_intro_v421",true).apply();

        openMainActivity();
    }

    @Override
    public void onSlideChanged(Fragment oldFragment, Fragment newFragment) {
        super.onSlideChanged(oldFragment, newFragment);
    }


    public void openMainActivity(){
        Intent intent = new Intent(this, MainActivity.class);
        startActivity(intent);
        // finish removes the intro from the back stack, so Back from MainActivity does not return
        // here.
        finish();

    }
}
