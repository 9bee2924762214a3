/*
 * Static helpers over the default Bluetooth adapter for checking state, listing bonded devices and
 * looking up a name by MAC. Each method treats a missing adapter as off, empty or unnamed instead
 * of failing.
 */
package com.dravilor.podscontrol.core;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.Build;
import android.support.annotation.RequiresApi;

import com.dravilor.podscontrol.struct.Device;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class BtAdapter {
    /**
     * Null on hardware without Bluetooth, so every method checks it first.
     */
    private static BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();

    public static boolean isBluetoothEnabled() {
        return adapter != null && adapter.isEnabled();
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public static boolean isScannerExists() {
        return adapter != null && adapter.getBluetoothLeScanner() != null;
    }

    public static List<Device> getPairedDevices() {
        List<Device> devices = new ArrayList<>();

        if (adapter != null) {
            Set<BluetoothDevice> bondDevices = adapter.getBondedDevices();

            for (BluetoothDevice device : bondDevices) {
                devices.add(new Device(device.getAddress(), device.getName()));
            }
        }

        return devices;
    }

    public static String getDeviceName(String mac) {
        String name = null;

        if (adapter != null) {
            // The mac must be a well-formed address, since getRemoteDevice throws on malformed
            // input. A name that is not known yet falls back to the fixed default below.
            name = adapter.getRemoteDevice(mac).getName();
        }

        return name == null ? "Наушники" : name;
    }
}
