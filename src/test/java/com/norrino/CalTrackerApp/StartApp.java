package com.norrino.CalTrackerApp;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: launches MainActivity on a fresh install under Robolectric, follows the screens it
 * opens by itself, and prints what the last one shows. Run with
 * mvn -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        AppHost.install();
        Activity screen = AppHost.launch(MainActivity.class, null);
        for (Activity next = AppHost.follow(screen); next != null; next = AppHost.follow(screen)) {
            screen = next;
        }
        System.out.println("== " + screen.getClass().getSimpleName());
        System.out.println(AppHost.describe(screen.getWindow().getDecorView()));
    }
}
