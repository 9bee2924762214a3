/*
 * Wraps one remote device and its GATT connection. connect() starts a background thread that calls
 * connectGatt up to five times, two seconds apart, and stops early once isConnected() finds the
 * device among the manager's connected GATT devices. Every attempt shares one BleDeviceListener,
 * which only prints callback status. The server field is written by that thread and cleared by
 * disconnect(), so disconnect() needs an earlier attempt to have set it.
 */
package com.dravilor.podscontrol.core.unused;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.os.Build;
import android.os.SystemClock;
import android.support.annotation.RequiresApi;

import com.dravilor.podscontrol.App;
import com.dravilor.podscontrol.core.util.Logger;

import java.util.List;

// класс BleDevice имплементирует одиночный девайс, работающий по одному ble соединению
public class BleDevice {

    private BluetoothManager manager;
    private BluetoothDevice device;
    private BluetoothGatt server;
    private BleDeviceListener listener;
    /**
     * Stays -1 until connect() sets it to 5; each attempt in connect() or reconnect() takes one
     * off, so 0 after the loop means all five were used.
     */
    private int attempts = -1;

    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
    BleDevice(BluetoothManager manager, BluetoothDevice device) {
        this.manager = manager;
        this.device = device;
        this.listener = new BleDeviceListener(device);
    }

    /**
     * Returns at once because the attempts run on a new thread; if the device never connects, five
     * calls spread over about ten seconds end in the log line.
     */
    void connect() {
        attempts = 5;
        new Thread(() -> {
            // выполняем попытки подключения с интервалом 2 секунды
            while (attempts > 0 && !isConnected()) {
                // Requests an auto-connecting LE-transport connection and keeps the latest handle
                // in server, which isConnected() requires to be non-null.
                server = device.connectGatt(App.getInstance(), true, listener, BluetoothDevice.TRANSPORT_LE);
                SystemClock.sleep(2000L);
                attempts--;
            }
            // The loop also ends when a connection succeeds with attempts left, so only an
            // exhausted count with no connection is logged.
            if (attempts == 0 && !isConnected()) {
                Logger.log("Подключение не было произведено");
            }
        }).start();
    }

    @RequiresApi(api = Build.VERSION_CODES.M)
    private void reconnect() {
        // Makes a single attempt and uses the same shared counter as connect().
        server = device.connectGatt(App.getInstance(), true, listener, BluetoothDevice.TRANSPORT_LE);
        System.out.println("Статус подключения: " + isConnected() + ". Попытка: " + attempts);
        attempts--;
    }

    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
    void disconnect() {
        System.out.println("Дисконнект от " + device.getName());
        // Clearing server afterwards makes isConnected() return false without asking the manager.
        server.disconnect();
        server = null;
    }

    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
    public final boolean isConnected() {
        if (server != null) {
            List<BluetoothDevice> devices = manager.getConnectedDevices(BluetoothProfile.GATT);
            if (devices != null) {
                for (BluetoothDevice device : devices) {
                    if (device.equals(this.device)) return true;
                }
            }
        }
        return false;
    }


//    ############# СЛУШАТЕЛЬ ПОДКЛЮЧЕНИЯ BLE УСТРОЙСТВА #############

    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
    private static class BleDeviceListener extends BluetoothGattCallback {

        private BluetoothDevice device;

        BleDeviceListener(BluetoothDevice device) {
            this.device = device;
        }


        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            String name = device.getName();
            System.out.println("Парсинг сервисов для " + name);
            gatt.getServices();
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            // Callbacks are filtered by address so status from any other device is not printed.
            if (gatt.getDevice().getAddress().equals(device.getAddress())) {
                System.out.println("Статус подключения: " + status);
            }
        }
    }


}
