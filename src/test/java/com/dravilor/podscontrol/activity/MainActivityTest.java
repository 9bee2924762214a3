/*
 * Drives the main screen against a real started Core. Each test opens MainActivity with a
 * configured MAC and routes the activity's binding to the core started in setUp, so actions chosen
 * on screen reach that service. Checks cover saving and sending the chosen action, the
 * Bluetooth-dependent battery switch, charge display and reset.
 */
package com.dravilor.podscontrol.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import com.dravilor.podscontrol.Phone;
import com.dravilor.podscontrol.R;
import com.dravilor.podscontrol.core.Core;
import com.dravilor.podscontrol.core.Settings;
import com.dravilor.podscontrol.struct.Action;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private Core core;

    @Before
    public void setUp() {
        Context app = Phone.setUp();
        Settings.setMac(Phone.AIRPODS_ADDRESS);
        Settings.setAppConfigured(true);
        this.core = Phone.startCore();
        // Without this mapping, bindService for Core would not connect; with it the activity gets
        // the binder of the same core the test presses.
        shadowOf((android.app.Application) app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(app, Core.class), new ComponentName(app, Core.class), this.core.onBind(null));
    }

    private MainActivity open() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        // Idling the main looper runs posted work, such as the service connection callback, before
        // the test touches the screen.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    @Test
    public void chosenActionIsSavedAndSentByService() throws InterruptedException {
        Phone.Player player = Phone.addPlayer("com.other.player");
        MainActivity activity = open();

        Spinner chooser = activity.findViewById(R.id.main_double_action);
        // The spinner position is the Action ordinal, which relies on the spinner items being in
        // Action declaration order.
        chooser.setSelection(Action.Next.ordinal());
        // Spinner selection callbacks are posted to the looper, so it is idled before checking the
        // saved action.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(Action.Next, Settings.getUserAction(true));
        // One press sends the action stored with isDouble true.
        Phone.press(this.core, 1);
        assertEquals(Phone.keyPress(KeyEvent.KEYCODE_MEDIA_NEXT), player.keys);
    }

    @Test
    public void batterySwitchNeedsBluetooth() {
        // With Bluetooth off, the click is refused: the switch stays off, the preference key is
        // never written, and a toast asks for Bluetooth.
        Phone.setBluetooth(false);
        MainActivity activity = open();
        Switch batterySwitch = activity.findViewById(R.id.main_battery_switch);

        batterySwitch.performClick();

        assertFalse(batterySwitch.isChecked());
        assertFalse(Settings.prefs.contains("show_battery_charge"));
        assertEquals("Включите Bluetooth", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void batterySwitchShowsCharges() {
        Phone.setBluetooth(true);
        MainActivity activity = open();

        activity.findViewById(R.id.main_battery_switch).performClick();
        // The advert reaches the scan started by the switch; the expected charges are 90, 80 and
        // 50 percent.
        Phone.advertise(0x00, 0x98, 0x05);

        assertTrue(Settings.needShowBatteryCharge());
        assertEquals("90%", charge(activity, R.id.main_charge_left));
        assertEquals("80%", charge(activity, R.id.main_charge_right));
        assertEquals("50%", charge(activity, R.id.main_charge_case));
    }

    @Test
    public void resetReturnsToIntro() {
        MainActivity activity = open();

        // Reset clears the MAC to an empty string and the configured flag, stops the core itself,
        // and returns to the intro.
        activity.findViewById(R.id.main_reset).performClick();

        assertEquals("", Settings.getMac());
        assertFalse(Settings.isAppConfigured());
        assertTrue(shadowOf(this.core).isStoppedBySelf());
        assertEquals(IntroActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    private static String charge(MainActivity activity, int id) {
        // Finds the ChargeLayout by its id, then the charge_value text inside it.
        return ((TextView) activity.findViewById(id).findViewById(R.id.charge_value)).getText().toString();
    }
}
