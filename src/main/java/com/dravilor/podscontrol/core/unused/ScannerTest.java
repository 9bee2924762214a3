/*
 * Runs a low-latency BLE scan filtered to manufacturer id 76 with first payload byte 0x07, and
 * prints results from one device whenever its manufacturer data changes. start() and stop() drive
 * a scanner taken from the bluetooth service when the fields are initialized. stop() also resets
 * the listener, so the next start latches onto a new device. ScanListener keeps the first address
 * it sees in d1 and afterwards ignores all other addresses, printing a timestamped result only
 * when the hex form of the payload differs from the last one kept in m1. The other helpers format
 * byte arrays as hex, bits or padded decimals.
 */
package com.dravilor.podscontrol.core.unused;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.Build;
import android.support.annotation.RequiresApi;

import com.dravilor.podscontrol.App;
import com.dravilor.podscontrol.core.util.Logger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

@RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
public class ScannerTest {

    private final String address = "00:00:5E:00:53:01";
    /**
     * stop() drops this reference only when the device reports as connected.
     */
    BleDevice bleDevice = null;

    private ScanListener listener = new ScanListener();

    @SuppressLint("NewApi")
    private BluetoothManager manager = (BluetoothManager) App.getInstance().getSystemService(Context.BLUETOOTH_SERVICE);
    @SuppressLint("NewApi")
    private BluetoothLeScanner scanner = manager.getAdapter().getBluetoothLeScanner();
    private ScannerSettings settings = new ScannerSettings();
    boolean targetFound = false;

    public ScannerTest() {
        Logger.log("Сканер запущен");
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public void start() {
        // The same listener instance must later be passed to stopScan to end this scan.
        scanner.startScan(settings.getFilters(), settings.getSettings(), listener);
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public void stop() {
        scanner.stopScan(listener);
        // Resetting the listener clears the latched address, so the next scan starts from its
        // first result again.
        targetFound = false;
        if (bleDevice != null) {
            if (bleDevice.isConnected()) bleDevice = null;
        }
        listener.reset();
    }





    private class ScannerSettings {
        @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
        private List<ScanFilter> getFilters() {
            List<ScanFilter> list = new ArrayList<>();
            // Data and mask are both 27 bytes and the mask is zero except at index 0, so only the
            // first payload byte must equal 0x07.
            list.add(new ScanFilter.Builder().setManufacturerData(76, getData(), getDataMask()).build());
            return list;
        }

        @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
        private ScanSettings getSettings() {
            // A report delay of 0 delivers each result straight to onScanResult instead of
            // batching them.
            return new ScanSettings.Builder()
                    .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                    .setReportDelay(0)
                    .build();
        }

        private byte[] getData() {
            byte[] bytes = new byte[27];
            bytes[0] = 0x07;
            return bytes;
        }


        private byte[] getConnectData() {
            // With getConnectDataMask, this 17-byte pattern requires the first two bytes to be
            // 0x07 and 0x0F and ignores the rest.
            byte[] bytes = new byte[17];
            bytes[0] = 0x07;
            bytes[1] = 0x0F;
            return bytes;
        }

        private byte[] getDataMask() {
            byte[] bytes = new byte[27];
            bytes[0] = (byte)0xFF;
            return bytes;
        }


        private byte[] getConnectDataMask() {
            byte[] bytes = new byte[17];
            bytes[0] = (byte)0xFF;
            bytes[1] = (byte)0xFF;
            return bytes;
        }
    }



    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    class ScanListener extends ScanCallback {

        /**
         * d1 holds the latched address; d2 is only printed by show().
         */
        private String d1 = null;
        private String d2 = null;

        /**
         * m1 holds the hex form of the last payload printed for d1.
         */
        private String m1 = null;
        private String m2 = null;

        /**
         * Last array kept by parse(); parse() and getInt() compare new arrays against it, and
         * reset() sets it back to null.
         */
        private byte[] record = null;

        void reset() {
            record = null;
            m1 = null;
            m2 = null;
            d1 = null;
            d2 = null;
        }

        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            String device = result.getDevice().getAddress();
            byte[] currentAdv = result.getScanRecord().getManufacturerSpecificData(76);
            if (result != null) {
                // The first result only latches its address. m1 is set to "", so the next packet
                // from that address is printed unless its payload is empty.
                if (d1 == null) {
                    d1 = device;
                    m1 = "";
                    return;
                } else {
                    String curr = getHexAdv(currentAdv);
                    // Results from any address other than the latched one are dropped.
                    if (!d1.equals(device)) return;
                    if (!m1.equals(curr)) {
                        System.out.println(Calendar.getInstance().getTime() + "[" + callbackType + "]: " + result);
                        m1 = curr;
                        return;
                    }
                }
            }
        }

        private String getHexAdv(byte[] bytes) {

            // Null data gives "Unknown"; otherwise bytes are space-separated hex pairs, e.g.
            // {0x07, 0x19} gives "07 19".
            if (bytes == null) return "Unknown";
            final char[] hexArray = "0123456789ABCDEF".toCharArray();
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < bytes.length; i++) {
                if (i != 0) sb.append(" ");
                // Masking before the shift keeps negative bytes in 0..15, so (byte)0xAF becomes
                // "AF".
                sb.append(hexArray[(bytes[i] & 0xF0) >>> 4]);
                sb.append(hexArray[bytes[i] & 0x0F]);
            }
            return sb.toString();
        }



        private void status(byte b) {
            StringBuilder bits = new StringBuilder();
            bits.append("Правый ");
            // Chooses the text from the bit with value 32.
            bits.append(((b & 32) == 0) ? "не заряжается" : "заряжается");
        }


        /**
         * Same space-separated hex pair format as getHexAdv.
         */
        private String hex(byte[] bytes) {
            final char[] hexArray = "0123456789ABCDEF".toCharArray();
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < bytes.length; i++) {
                if (i != 0) sb.append(" ");
                sb.append(hexArray[(bytes[i] & 0xF0) >>> 4]);
                sb.append(hexArray[bytes[i] & 0x0F]);
            }
            return sb.toString();
        }

        private void show() {
            System.out.println("1-й: " + d1 + "\n          2-й: " + d2 + "\n");
        }

        private void swap(byte[] record) {
            // Writes each byte low nibble first with no separators, so 0x3C prints as "C3".
            final char[] hexArray = "0123456789ABCDEF".toCharArray();
            StringBuilder sb = new StringBuilder();
            for (byte b : record) {
                sb.append(hexArray[b & 0x0F]);
                sb.append(hexArray[(b & 0xF0) >>> 4]);
            }
            System.out.println("[" + sb.toString() + "]");
        }

        private void parseAes(byte[] record) {
            final char[] hexArray = "0123456789ABCDEF".toCharArray();
            // Copies indices 22 to 25 (the end index 26 is exclusive) and prints those four bytes
            // as hex.
            byte[] a = Arrays.copyOfRange(record, 22, 26);
            StringBuilder sb = new StringBuilder();
            for (byte b : a) {
                sb.append(hexArray[(b & 0xF0) >>> 4]);
                sb.append(hexArray[b & 0x0F]);
            }
            System.out.println("Aes: " + sb.toString());
        }

        private String toBits(byte[] bytes) {
            if (bytes == null) return "Unknown";
            StringBuilder sb = new StringBuilder();
            for (byte b : bytes) {
                // Masking with 0xFF makes the value unsigned and selects the int overload instead
                // of this array one.
                sb.append(toBits(b & 0xFF));
            }
            return sb.toString();
        }

        private void bit58(byte[] record) {
            // Takes indices 5 to 8; s collects each value as right-aligned three-wide decimals.
            byte[] a = Arrays.copyOfRange(record, 5, 9);
            StringBuilder sb = new StringBuilder();
            StringBuilder s = new StringBuilder();

            for (int i=0; i<a.length; i++) {
                if (i != 0) {
                    sb.append(" ");
                    s.append(" ");
                }

                int b = a[i] & 0xFF;
                sb.append(((b & 0b10000000) != 0) ? 1 : 0);
                sb.append(((b & 0b01000000) != 0) ? 1 : 0);
                sb.append(((b & 0b00100000) != 0) ? 1 : 0);
                sb.append(((b & 0b00010000) != 0) ? 1 : 0);
                sb.append(((b & 0b00001000) != 0) ? 1 : 0);
                sb.append(((b & 0b00000100) != 0) ? 1 : 0);
                sb.append(((b & 0b00000010) != 0) ? 1 : 0);
                sb.append(((b & 0b00000001) != 0) ? 1 : 0);
                // Pads to three characters: 5 becomes "  5", 42 becomes " 42" and 200 stays "200".
                if (b < 100) s.append(" ");
                if (b < 10  ) s.append(" ");
                s.append(b);
            }
            System.out.println("[" + record.toString() + "] " + "[" + s.toString() + "]");
        }

        /**
         * Bits are written most significant first, so 5 gives "00000101".
         */
        private String toBits(int b) {
            StringBuilder sb = new StringBuilder();
            sb.append(((b & 0b10000000) != 0) ? 1 : 0);
            sb.append(((b & 0b01000000) != 0) ? 1 : 0);
            sb.append(((b & 0b00100000) != 0) ? 1 : 0);
            sb.append(((b & 0b00010000) != 0) ? 1 : 0);
            sb.append(((b & 0b00001000) != 0) ? 1 : 0);
            sb.append(((b & 0b00000100) != 0) ? 1 : 0);
            sb.append(((b & 0b00000010) != 0) ? 1 : 0);
            sb.append(((b & 0b00000001) != 0) ? 1 : 0);

            return sb.toString();
        }

        /**
         * Positions 0, 1 and 5 get labels and the rest get padded decimals; the line is printed
         * and the array stored only when an unlabelled position differs. The stored record must
         * already be set and be at least as long as the new one.
         */
        private void parse(byte[] record, boolean compare) {
            StringBuilder sb = new StringBuilder();
            sb.append("Diff: [");
            boolean canPass = false;
            for (int i=0; i<record.length; i++) {
                if (i != 0) sb.append(" ");
                if (i == 0) {
                    sb.append("airPods");
                } else if (i == 1) {
                    sb.append("count");
                } else if (i == 5) {
                    sb.append("status");
                } else {
                    int ib = toInt(record[i]);

                    if (ib < 100) sb.append(" ");
                    if (ib < 10  ) sb.append(" ");
                    sb.append(ib);
                    if (this.record[i] != record[i]) canPass = true;
                }
            }
            sb.append("]");

            if (canPass) {
                System.out.println(sb.toString());
                this.record = record;
            }
        }

        /**
         * With passEquals true only changed positions show, otherwise only unchanged ones, and the
         * others become "---". Stored {1,2} and new {1,9} with passEquals true give "Diff: [---
         * 9]".
         */
        private String getInt(byte[] record, boolean passEquals) {
            StringBuilder sb = new StringBuilder();
            sb.append("Diff: [");
            for (int i=0; i<record.length; i++) {
                if (i != 0) sb.append(" ");
                if ((passEquals && this.record[i] != record[i]) || (!passEquals && this.record[i] == record[i])) {
                    int a = toInt(record[i]);
                    if (a < 100) sb.append(" ");
                    if (a < 10  ) sb.append(" ");
                    sb.append(a);
                } else {
                    sb.append("---");
                }
            }
            sb.append("]");
            return sb.toString();
        }

        /**
         * Null gives "Unknown"; {-1, 5} gives "255   5".
         */
        private String toInt(byte[] bytes) {
            if (bytes == null) return "Unknown";
            StringBuilder sb = new StringBuilder();
            sb.append("");
            for (int i = 0; i < bytes.length; i++) {
                if (i != 0) sb.append(" ");
                int a = toInt(bytes[i]);
                if (a < 100) sb.append(" ");
                if (a < 10  ) sb.append(" ");
                sb.append(a);
            }
            return sb.toString();
        }

        private int toInt(byte b) {
            // Maps signed bytes to 0..255, so -1 becomes 255 and 127 stays 127.
            return b >= 0 ? b : b + 256;
        }
    }
}
