/*
 * Test helper that plays the phone and other apps around the code under test, using Robolectric
 * shadows. A test calls setUp first, then usually startCore to get a started Core service. After
 * that, advertise feeds Bluetooth LE adverts into the scans that are running, press delivers
 * headset button presses to the core's media session, and addPlayer registers another app's player
 * whose recorded keys tests compare with keyPress. All shared state lives in the shadows and in
 * the static Settings.prefs.
 */
package com.dravilor.podscontrol;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.Intent;
import android.media.session.ISessionController;
import android.media.session.MediaController;
import android.media.session.MediaSession;
import android.media.session.MediaSessionManager;
import android.os.Process;
import android.preference.PreferenceManager;
import android.support.v4.media.session.MediaSessionCompat;
import android.view.KeyEvent;

import com.dravilor.podscontrol.core.BtAdapter;
import com.dravilor.podscontrol.core.Core;
import com.dravilor.podscontrol.core.Settings;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothLeScanner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Что в тестах делает телефон и другие приложения: Bluetooth, реклама AirPods, чужой плеер, нажатия
 */
public final class Phone {
    public static final String AIRPODS_ADDRESS = "00:11:22:33:44:55";

    /**
     * Свежие настройки и декодер, который принимает любой звук
     */
    public static Context setUp() {
        Context app = RuntimeEnvironment.getApplication();
        // The static field is set directly so Settings reads this test's application preferences
        // rather than those of an application created for an earlier test.
        Settings.prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // Without a provider, ShadowMediaPlayer rejects data sources it has not been told about,
        // so any sound the app plays would fail under the test.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo());
        return app;
    }

    public static Core startCore() {
        // Runs onCreate and then onStartCommand with flags 0 and startId 0, and returns the live
        // service instance.
        return Robolectric.buildService(Core.class).create().startCommand(0, 0).get();
    }

    /**
     * Адаптер, который BtAdapter взял при первом обращении, и адаптер этого теста
     */
    public static List<BluetoothAdapter> adapters() {
        List<BluetoothAdapter> adapters = new ArrayList<>();
        // Reads the private static field by reflection, so the list has two entries that may be
        // the same object; shadowing both keeps them in agreement.
        adapters.add(ReflectionHelpers.getStaticField(BtAdapter.class, "adapter"));
        adapters.add(BluetoothAdapter.getDefaultAdapter());
        return adapters;
    }

    public static void setBluetooth(boolean enabled) {
        for (BluetoothAdapter adapter : adapters()) {
            shadowOf(adapter).setEnabled(enabled);
        }
    }

    public static void setBondedDevices(String... namesAndAddresses) {
        Set<BluetoothDevice> devices = new HashSet<>();
        // Arguments come in name-then-address pairs, so i steps by 2; an odd count makes the last
        // address index run past the array.
        for (int i = 0; i < namesAndAddresses.length; i += 2) {
            BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(namesAndAddresses[i + 1]);
            shadowOf(device).setName(namesAndAddresses[i]);
            devices.add(device);
        }
        // Both adapters get the same set, so whichever one the code asks returns identical
        // devices.
        for (BluetoothAdapter adapter : adapters()) {
            shadowOf(adapter).setBondedDevices(devices);
        }
    }

    /**
     * Реклама с данными Apple заданной длины, типа и байтов 5-7; телефон отдаёт её сканам, чей фильтр она проходит
     */
    public static void advertise(int length, int type, int status, int pods, int charge) {
        // The array covers one whole advert structure. Byte 0 is its length after itself, byte 1
        // marks manufacturer data, bytes 2-3 hold the little-endian company id, and the payload
        // after the id starts at index 4, so indices 9-11 are payload bytes 5-7. With the default
        // length 27 the array has 31 bytes and byte 0 is 30 (1 type + 2 id + 27 payload). A length
        // below 8 leaves no room for index 11.
        byte[] record = new byte[length + 4];
        record[0] = (byte) (length + 3);
        record[1] = (byte) 0xFF;
        record[2] = 76;
        record[4] = (byte) type;
        record[9] = (byte) status;
        record[10] = (byte) pods;
        record[11] = (byte) charge;
        ScanResult result = scanResult(record);
        // Only scans whose filters match get the result; a scan with an empty filter list gets
        // nothing, because anyMatch on an empty stream is false.
        for (ShadowBluetoothLeScanner.ScanParams scan
                : shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getActiveScans()) {
            if (scan.scanFilters().stream().anyMatch(filter -> filter.matches(result))) {
                scan.scanCallback().onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
            }
        }
    }

    /**
     * Что телефон получает от наушников в ответ на рекламу с этими байтами
     */
    public static ScanResult scanResult(byte[] record) {
        // Every result comes from the AIRPODS_ADDRESS device, with RSSI -50 and timestamp 0.
        return new ScanResult(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(AIRPODS_ADDRESS),
                ScanRecord.parseFromBytes(record), -50, 0);
    }

    public static void advertise(int status, int pods, int charge) {
        // Default payload length 27 and type 0x07; the tests change these to check that other
        // shapes are ignored.
        advertise(27, 0x07, status, pods, charge);
    }

    /**
     * Плеер другого приложения среди активных сессий; его сессия запоминает присланные ей кнопки
     */
    public static Player addPlayer(String packageName) {
        Context app = RuntimeEnvironment.getApplication();
        Player player = new Player(app, packageName);
        // Registering the controller with the shadow MediaSessionManager makes it appear among the
        // active sessions that the core can look up.
        shadowOf((MediaSessionManager) app.getSystemService(Context.MEDIA_SESSION_SERVICE)).addController(player.controller);
        return player;
    }

    /**
     * Что плеер получает от одного действия: нажатие и отпускание кнопки
     */
    public static List<String> keyPress(int keyCode) {
        return Arrays.asList("down " + keyCode, "up " + keyCode);
    }

    /**
     * Handles every call that the MediaController forwards to its session, since the session
     * binder is a proxy backed by this object.
     */
    public static class Player implements InvocationHandler {
        public final List<String> keys = new ArrayList<>();
        public final MediaController controller;

        Player(Context context, String packageName) {
            // A dynamic proxy implements the session interface, so no real remote session is
            // needed; the token pairs it with the test process uid.
            ISessionController session = (ISessionController) Proxy.newProxyInstance(
                    ISessionController.class.getClassLoader(), new Class<?>[]{ISessionController.class}, this);
            this.controller = new MediaController(context, new MediaSession.Token(Process.myUid(), session));
            // The package name is set on the shadow so code that tells players apart by package
            // sees the value given here.
            shadowOf(this.controller).setPackageName(packageName);
        }

        @Override
        public Object invoke(Object proxy, Method method, Object[] args) {
            // args is null for methods with no parameters, so an empty array stands in.
            for (Object arg : args == null ? new Object[0] : args) {
                if (arg instanceof KeyEvent) {
                    KeyEvent keyEvent = (KeyEvent) arg;
                    // Recorded in the same "down N" / "up N" form that keyPress builds, so the two
                    // lists compare with equals.
                    this.keys.add((keyEvent.getAction() == KeyEvent.ACTION_DOWN ? "down " : "up ") + keyEvent.getKeyCode());
                }
            }
            Class<?> type = method.getReturnType();
            // Primitive return types get a non-null value because a proxy that returns null for
            // them throws NullPointerException; true makes key dispatch report success, and other
            // reference types get null.
            return type == boolean.class ? Boolean.TRUE : type == int.class ? (Object) 0 : type == long.class ? (Object) 0L : null;
        }
    }

    /**
     * Нажатия кнопки наушников подряд, в пределах 700 мс: пока они идут, поток ожидания второго нажатия
     * не может проверить их (тест держит монитор обработчика), затем тест дожидается этих потоков
     *
     * @return обработала ли сессия каждое нажатие
     */
    public static boolean press(Core core, int times) throws InterruptedException {
        // Follows core.keyManager.session.mImpl to the callback the session registered, so presses
        // go straight to the app's handler without system dispatch.
        Object keyManager = ReflectionHelpers.getField(core, "keyManager");
        MediaSessionCompat session = ReflectionHelpers.getField(keyManager, "session");
        MediaSessionCompat.Callback callback =
                ReflectionHelpers.callInstanceMethod(ReflectionHelpers.getField(session, "mImpl"), "getCallback");
        // A single ACTION_DOWN headset-hook intent is reused for every press.
        Intent intent = new Intent(Intent.ACTION_MEDIA_BUTTON)
                .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_HEADSETHOOK));

        // Snapshot of live threads; any thread that appears after the presses counts as one the
        // presses started.
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        boolean handled = true;
        synchronized (ReflectionHelpers.getField(keyManager, "handler")) {
            for (int i = 0; i < times; i++) {
                // With &=, one unhandled press makes the result false; times 0 returns true.
                handled &= callback.onMediaButtonEvent(intent);
            }
        }
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (!before.contains(thread)) {
                // Each new thread is given up to 5 seconds, so a thread that never ends delays the
                // test but cannot hang it.
                thread.join(5000);
            }
        }
        return handled;
    }
}
