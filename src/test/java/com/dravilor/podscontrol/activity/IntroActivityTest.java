/*
 * Walks the first-run intro flow: choose headphones, then grant notification access, then reach
 * the main screen. It also checks that an already configured app skips straight to the main
 * screen.
 */
package com.dravilor.podscontrol.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.dravilor.podscontrol.Phone;
import com.dravilor.podscontrol.R;
import com.dravilor.podscontrol.core.Settings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class IntroActivityTest {
    @Before
    public void setUp() {
        Phone.setUp();
    }

    @Test
    public void firstRunChoosesDeviceThenNotificationAccess() {
        IntroActivity intro = Robolectric.setupActivity(IntroActivity.class);

        // On the first slide the slide button opens the device picker.
        intro.findViewById(R.id.slide_button).performClick();
        assertEquals(DevicesActivity.class.getName(), nextStarted(intro).getComponent().getClassName());

        // Next is refused while no MAC is saved: no activity starts and a toast explains why.
        intro.findViewById(R.id.intro_next).performClick();
        assertNull(shadowOf(intro).getNextStartedActivity());
        assertEquals("Сначала выберите наушники", ShadowToast.getTextOfLatestToast());
        intro.findViewById(R.id.slide_button).performClick();
        assertEquals(DevicesActivity.class.getName(), nextStarted(intro).getComponent().getClassName());

        // The MAC is written directly here, so the next click moves to the second slide.
        Settings.setMac(Phone.AIRPODS_ADDRESS);
        intro.findViewById(R.id.intro_next).performClick();
        // On the second slide the same button opens the system notification-listener settings.
        intro.findViewById(R.id.slide_button).performClick();
        assertEquals(android.provider.Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS, nextStarted(intro).getAction());

        // The last Next marks the app as configured, opens MainActivity and finishes the intro.
        intro.findViewById(R.id.intro_next).performClick();
        assertTrue(Settings.isAppConfigured());
        assertEquals(MainActivity.class.getName(), nextStarted(intro).getComponent().getClassName());
        assertTrue(intro.isFinishing());
    }

    @Test
    public void configuredAppOpensMainScreen() {
        // Both settings are needed for the intro to go straight to MainActivity.
        Settings.setMac(Phone.AIRPODS_ADDRESS);
        Settings.setAppConfigured(true);

        IntroActivity intro = Robolectric.setupActivity(IntroActivity.class);

        assertEquals(MainActivity.class.getName(), nextStarted(intro).getComponent().getClassName());
        assertTrue(intro.isFinishing());
    }

    /**
     * getNextStartedActivity removes the intent it returns, so each call sees the next started
     * activity, or null when none is left.
     */
    private static Intent nextStarted(IntroActivity intro) {
        return shadowOf(intro).getNextStartedActivity();
    }
}
