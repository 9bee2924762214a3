/*
 * Passes a manufacturer advert with a company id other than the one Phone uses to the analyzer;
 * the test passes if onScanResult returns without throwing.
 */
package com.dravilor.podscontrol.core.unused;

import android.bluetooth.le.ScanSettings;

import com.dravilor.podscontrol.Phone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PodsDataAnalyzerTest {
    @Test
    public void skipsOtherMakersData() {
        // A 31-byte record: length byte 30, manufacturer-data marker, and company id low byte 6
        // instead of 76.
        byte[] record = new byte[31];
        record[0] = 30;
        record[1] = (byte) 0xFF;
        record[2] = 6;

        new PodsDataAnalyzer().onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, Phone.scanResult(record));
    }
}
