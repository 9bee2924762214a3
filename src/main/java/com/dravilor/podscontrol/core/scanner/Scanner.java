/*
 * Listens for BLE advertisements whose manufacturer data under APPLE_ID starts with AIRPODS_TYPE.
 * It decodes the charge of the left bud, right bud and case, and passes them to registered
 * listeners. start builds the filter and begins a low-latency scan, and each result goes through
 * PodsScanCallback to onData, which drops repeats of the last values. stop ends the scan and
 * clears the remembered values, and close also drops every listener.
 */
package com.dravilor.podscontrol.core.scanner;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.Build;
import android.support.annotation.RequiresApi;

import com.dravilor.podscontrol.core.BtAdapter;
import com.dravilor.podscontrol.core.listener.DeviceUpdatesListener;
import com.dravilor.podscontrol.core.util.Logger;
import com.dravilor.podscontrol.struct.DeviceInfo;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Слушает BLE-рекламу AirPods и сообщает слушателям заряд левого, правого наушника и кейса
 */
@RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
public class Scanner {
    private static final int APPLE_ID = 76;
    private static final int DATA_LENGTH = 27;
    private static final byte AIRPODS_TYPE = 0x07;
    private static final int UNKNOWN_NIBBLE = 15;

    /**
     * Keyed by tag class, so there is one listener per class; adding again with the same tag
     * replaces the old one.
     */
    private final Map<Class, DeviceUpdatesListener> listeners = new HashMap<>();
    private final ScanCallback callback = new PodsScanCallback();
    private BluetoothLeScanner leScanner;
    private DeviceInfo deviceInfo = new DeviceInfo();

    public boolean isCanBeUsed() {
        return BtAdapter.isBluetoothEnabled() && BtAdapter.isScannerExists();
    }

    public void start() {
        byte[] data = new byte[DATA_LENGTH];
        byte[] mask = new byte[DATA_LENGTH];
        // Only the first mask byte is set, so the filter requires just the first data byte to
        // equal AIRPODS_TYPE. Zero mask bytes match anything, which is why onData checks the
        // length itself.
        data[0] = AIRPODS_TYPE;
        mask[0] = (byte) 0xFF;
        ScanFilter filter = new ScanFilter.Builder().setManufacturerData(APPLE_ID, data, mask).build();
        ScanSettings settings = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build();

        this.leScanner = BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner();
        this.leScanner.startScan(Collections.singletonList(filter), settings, this.callback);
        Logger.log("Сканирование запущено");
    }

    public void stop() {
        if (this.leScanner != null) {
            this.leScanner.stopScan(this.callback);
            this.leScanner = null;
        }
        // A fresh DeviceInfo means the comparison in onData does not carry values over from the
        // previous scan.
        this.deviceInfo = new DeviceInfo();
    }

    public void close() {
        stop();
        this.listeners.clear();
    }

    public void addDeviceUpdatesListener(Class tag, DeviceUpdatesListener listener) {
        this.listeners.put(tag, listener);
    }

    public void removeDeviceUpdatesListener(Class tag) {
        this.listeners.remove(tag);
    }

    /**
     * Полубайт рекламы - десятки процентов, 15 - заряд неизвестен (наушник вне досягаемости)
     */
    private static int toCharge(int nibble) {
        // Example: nibble 7 gives 70, nibble 15 gives UNKNOWN_CHARGE.
        return nibble == UNKNOWN_NIBBLE ? DeviceInfo.UNKNOWN_CHARGE : nibble * 10;
    }

    /**
     * Разбирает данные производителя: байт 6 - заряды наушников, младший полубайт байта 7 - кейса.
     * Бит 0x20 байта 5 меняет левый и правый наушник местами
     */
    private void onData(byte[] data) {
        if (data == null || data.length != DATA_LENGTH || data[0] != AIRPODS_TYPE) {
            return;
        }
        // Example: data[6] = 0x5A gives high 50 and low 100. With bit 0x20 of data[5] clear, left
        // is 50 and right is 100; with the bit set, they swap.
        int high = toCharge((data[6] >> 4) & 0x0F);
        int low = toCharge(data[6] & 0x0F);
        boolean flipped = (data[5] & 0x20) != 0;
        int left = flipped ? low : high;
        int right = flipped ? high : low;
        int charge = toCharge(data[7] & 0x0F);

        // Unchanged values notify nobody. The field's DeviceInfo instance itself is what every
        // listener receives.
        if (this.deviceInfo.equals(left, right, charge)) {
            return;
        }
        this.deviceInfo.update(left, right, charge);
        for (DeviceUpdatesListener listener : this.listeners.values()) {
            listener.onDeviceUpdated(this.deviceInfo);
        }
    }

    class PodsScanCallback extends ScanCallback {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            ScanRecord record = result.getScanRecord();
            if (record != null) {
                onData(record.getManufacturerSpecificData(APPLE_ID));
            }
        }
    }
}
