package com.fenrora;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.robolectric.Robolectric;

public class StartTest extends AppTest {
    @Test
    public void launcherOpensMainScreen() {
        BasicApplication.firstUse = false;
        SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        settle();
        splash.findViewById(R.id.skip_btn).performClick();
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertTrue(next.getComponent().getClassName().endsWith("MainActivity"));
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        settle();
    }
}
