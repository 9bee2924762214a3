/*
 * A scan callback that logs each advertisement by the type byte of the first structure in the raw
 * record, index 1, with its length at index 0. For manufacturer data under appleId that is exactly
 * 27 bytes long, it drops the first two bytes and passes the rest through Util.toHex. It tracks at
 * most two addresses in records and logs which characters stayed the same between consecutive
 * packets from one address. The remaining helpers render strings and bytes for comparison or as
 * bit strings, and the batch and failure callbacks only log their names.
 */
package com.dravilor.podscontrol.core.unused;

import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.os.Build;
import android.support.annotation.RequiresApi;

import com.dravilor.podscontrol.core.util.Util;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
public class PodsDataAnalyzer extends ScanCallback {

    /**
     * Manufacturer id used to pull the specific data out of each scan record.
     */
    private static final int appleId = 76;
    /**
     * Maps address to the last trimmed string; a null value means the address was seen but has no
     * stored packet yet, and the map never holds more than two keys.
     */
    Map<String, String> records = new HashMap<>();

    @Override
    public void onScanResult(int callbackType, ScanResult result) {
        super.onScanResult(callbackType, result);
        ScanRecord scanRecord = result.getScanRecord();
        int packageType = Util.toInt(scanRecord.getBytes()[1]);
        int packageLength = Util.toInt((scanRecord.getBytes()[0]));
        log(result.getDevice().getAddress());

        switch (packageType) {
            // Flags
            case 1:
                // Logs the flags structure only when byte 7 equals 12.
                if (Util.toInt(scanRecord.getBytes()[7]) == 12) {
                    log("Flags, " +
                            "length: " + packageLength + ", " +
                            "type: " + Util.toInt(scanRecord.getBytes()[7]) + ", " +
                            "add: " + Util.toInt(scanRecord.getBytes()[3]));
                }
                break;
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
                log("Service UUID");
                break;
            // Device name
            case 8:
            case 9:
                log("Local name");
                break;
            // TX Power Level
            case 10:
                log("TX Power level");
                break;
            // Manufacturer Specific Data
            case 255:
                String address = result.getDevice().getAddress();
                byte[] container = scanRecord.getManufacturerSpecificData(appleId);
                // Skips callbackType 0, records without data for this id, and payloads of any
                // length other than 27.
                if (callbackType == 0 || container == null || container.length != 27) break;

                // A 27-byte payload leaves 25 bytes after the first two are dropped.
                String trimmed = Util.toHex(trunkData(container, 2));
                if (!records.containsKey(address)) {
                    // A third address clears both entries, so the map restarts with only the new
                    // one. For example, with A and B stored, a packet from C leaves {C: null}, and
                    // no comparison happens until a second address joins.
                    if (records.size() == 2) {
                        records.clear();
                        log("records cleared");
                    }
                    records.put(address, null);
                }


                // Compares only while two addresses are tracked; the first packet for an address
                // gives an empty string because its stored value is still null.
                if (records.containsKey(address) && records.size() == 2) {
                    String diff = getSimilarity(records.get(address), trimmed);
                    records.put(address, trimmed);

                    log("address: " + address + ", " +
                            "diff: " + diff);
                }
                break;
            // Неизвестные данные
            default:
                log("UNKNOWN: " + packageType);
                break;
        }
    }


//    #################################### ПОИСК РАЗНИЦЫ ##################################

    private String getDiff(String s1, String s2) {
        // Keeps changed characters and marks unchanged ones with '-', e.g. "AB12" then "AC12"
        // gives "-C--"; a null first string returns the second one whole.
        if (s1 == null) return s2;
        char[] a1 = s1.toCharArray();
        char[] a2 = s2.toCharArray();
        String newDif = "";
        for (int i=0; i<a2.length; i++) {
            newDif += (a1[i] == a2[i]) ? "-" : a2[i];
        }
        return newDif;
    }

    /**
     * The inverse of getDiff: keeps matching characters and dashes the rest, so "AB12" and "AC12"
     * give "A-12".
     */
    private String getSimilarity(String s1, String s2) {
        String newDif = "";
        if (s1 == null || s2 == null) return newDif;
        char[] a1 = s1.toCharArray();
        char[] a2 = s2.toCharArray();
        for (int i=0; i<a2.length; i++) {
            newDif += (a1[i] == a2[i]) ? a2[i] : '-';
        }
        return newDif;
    }


//    ##################################### РАСПАРСИВАНИЕ BINARY #########################

    private byte[] trunkData(byte[] source, int from) {
        // Copies everything from index from to the end, so from 2 on 27 bytes yields 25.
        int trunkLength = source.length-from;
        byte[] buff = new byte[trunkLength];
        int j = 0;
        for (int i = from; i<source.length; i++) {
            buff[j++] = source[i];
        }
        return buff;
    }

    private String binarize(byte[] b, boolean swap) {
        String bin = "";
        for (byte i : b) {
            // Each byte becomes eight bits followed by a space, and the whole string is wrapped in
            // brackets.
            bin += binarize(i,swap) + " ";
        }
        return "[ " + bin + "]";
    }

    private String binarize(byte b, boolean swap) {
        // The mask walks from 0x80 down to 0x01 across both loops, leaving 0x08 after the first.
        // For b = 0x3C, t is "0011" and s is "1100", so swap gives "11000011".
        int mask = 0x80;
        String t = "";
        String s = "";

        // upper half
        for (int i=0; i<4; i++) {
            t += ((b & mask) == 0) ? "0" : "1";
            mask >>= 1;
        }

        // lower half
        for (int i=0; i<4; i++) {
            s += ((b & mask) == 0) ? "0" : "1";
            mask >>= 1;
        }

        return swap ? (s+t) : (t+s);
    }




    @Override
    public void onBatchScanResults(List<ScanResult> results) {
        log("onBatchScanResults");
    }

    @Override
    public void onScanFailed(int errorCode) {
        log("onScanFailed");
    }


    private void log(String message) {
        // Prefixes every message with "::" so these lines can be told apart in output.
        System.out.println(":: " + message);
    }

}
