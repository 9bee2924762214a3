/*
 * Exercises the Core service end to end through the Phone helper. It covers the foreground
 * notification, routing of headset presses to another app's player, changing actions at runtime,
 * stopping and restarting, and battery scanning. Each test starts from fresh preferences set in
 * setUp and starts its own core.
 */
package com.dravilor.podscontrol.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.view.KeyEvent;

import com.dravilor.podscontrol.Phone;
import com.dravilor.podscontrol.activity.IntroActivity;
import com.dravilor.podscontrol.struct.Action;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CoreTest {
    private Context app;

    @Before
    public void setUp() {
        this.app = Phone.setUp();
    }

    @Test
    public void startShowsNotificationThatOpensIntro() {
        Core core = Phone.startCore();

        Notification notification = shadowOf(core).getLastForegroundNotification();
        NotificationManager manager = (NotificationManager) this.app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification's channel is looked up through NotificationManager to check its visible
        // name.
        assertEquals("Pods-Control", manager.getNotificationChannel(notification.getChannelId()).getName());
        assertEquals("AirPods подключены", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(IntroActivity.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void pressSendsChosenActionToOtherPlayer() throws InterruptedException {
        // Per the assertions, one press sends the action stored with true and two presses send the
        // one stored with false.
        Settings.setUserAction(Action.Next, true);
        Settings.setUserAction(Action.Prev, false);
        Phone.Player player = Phone.addPlayer("com.other.player");
        Core core = Phone.startCore();

        assertTrue(Phone.press(core, 1));
        assertEquals(Phone.keyPress(KeyEvent.KEYCODE_MEDIA_NEXT), player.keys);

        // Keys from the first press are cleared so the second check sees only the two-press
        // action.
        player.keys.clear();
        assertTrue(Phone.press(core, 2));
        assertEquals(Phone.keyPress(KeyEvent.KEYCODE_MEDIA_PREVIOUS), player.keys);
    }

    @Test
    public void changedActionIsSentByNextPress() throws InterruptedException {
        Phone.Player player = Phone.addPlayer("com.other.player");
        Core core = Phone.startCore();

        // The listener changes the double-press action in the running core, and the next press
        // uses it at once.
        core.getOnActionChangedListener().onChanged(Action.PlayPause, true);
        Phone.press(core, 1);

        assertEquals(Phone.keyPress(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE), player.keys);
    }

    @Test
    public void pressGoesOnlyToAnotherAppsPlayer() throws InterruptedException {
        Settings.setUserAction(Action.Next, true);
        // A player belonging to this app is ignored, so with no other player the press is reported
        // unhandled.
        Phone.addPlayer(this.app.getPackageName());
        Core core = Phone.startCore();
        assertFalse(Phone.press(core, 1));

        Phone.Player player = Phone.addPlayer("com.other.player");
        Phone.Player later = Phone.addPlayer("com.later.player");
        // With two other players, only the first one added receives the keys.
        assertTrue(Phone.press(core, 1));
        assertEquals(Phone.keyPress(KeyEvent.KEYCODE_MEDIA_NEXT), player.keys);
        assertTrue(later.keys.isEmpty());
    }

    @Test
    public void stopServiceReleasesSessionAndStops() {
        Core core = Phone.startCore();
        Object keyManager = ReflectionHelpers.getField(core, "keyManager");

        core.stopService();
        // Adding a player after the stop is done before the checks, so the assertions run with a
        // player present.
        Phone.addPlayer("com.other.player");

        // The session field is nulled on stop, and the service stops itself and drops its
        // foreground notification.
        assertNull(ReflectionHelpers.getField(keyManager, "session"));
        assertTrue(shadowOf(core).isStoppedBySelf());
        assertNull(shadowOf(core).getLastForegroundNotification());
    }

    @Test
    public void secondStartLeavesNoScanOrSessionAfterStop() {
        Phone.setBluetooth(true);
        Settings.setShowBatteryChargeState(true);
        Core core = Phone.startCore();
        Object keyManager = ReflectionHelpers.getField(core, "keyManager");

        // A second start (startId 2) runs before the stop; afterwards no session and no active
        // scan may remain.
        core.onStartCommand(null, 0, 2);
        core.stopService();

        assertNull(ReflectionHelpers.getField(keyManager, "session"));
        assertTrue(shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getActiveScans().isEmpty());
    }

    @Test
    public void scanReportsChangedChargesOnly() {
        Phone.setBluetooth(true);
        Settings.setShowBatteryChargeState(true);
        Core core = Phone.startCore();
        List<String> charges = new ArrayList<>();
        // Listeners are registered under a class key; each report appends left, right and case
        // charges.
        core.addDeviceUpdatesListener(CoreTest.class, info ->
                charges.add(info.getChargeOfLeft() + " " + info.getChargeOfRight() + " " + info.getChargeOfCase()));

        Phone.advertise(0x00, 0x98, 0x05);
        // The repeated advert with the same charges is not reported, and the third one with new
        // charges is.
        Phone.advertise(0x00, 0x98, 0x05);
        Phone.advertise(0x00, 0x97, 0x04);

        assertEquals(Arrays.asList("90 80 50", "90 70 40"), charges);
    }

    @Test
    public void scanNeedsBluetooth() {
        Phone.setBluetooth(false);
        Core core = Phone.startCore();

        // startScan returns false with Bluetooth off, and turning Bluetooth on later does not
        // start a scan by itself.
        assertFalse(core.startScan());
        Phone.setBluetooth(true);
        assertTrue(shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getScanCallbacks().isEmpty());
    }
}
