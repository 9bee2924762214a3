/*
 * Feeds adverts straight into a Scanner and checks which ones it decodes and what charges it
 * reports, with -1 for unknown. Only adverts with payload length 27 and type 0x07 produce reports.
 */
package com.dravilor.podscontrol.core.scanner;

import static org.junit.Assert.assertEquals;

import com.dravilor.podscontrol.Phone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ScannerTest {
    @Test
    public void decodesAirPodsStatusOnly() {
        Phone.setBluetooth(true);
        Scanner scanner = new Scanner();
        List<String> charges = new ArrayList<>();
        scanner.addDeviceUpdatesListener(ScannerTest.class, info ->
                charges.add(info.getChargeOfLeft() + " " + info.getChargeOfRight() + " " + info.getChargeOfCase()));
        scanner.start();

        // Status 0x20 gives left 80 and right 90, the reverse of the same bytes with status 0x00
        // in CoreTest.
        Phone.advertise(0x20, 0x98, 0x05);
        // These bytes report only the right charge, 30; left and case come back as -1.
        Phone.advertise(0x00, 0xF3, 0x0F);
        // Payload length 28 and type 0x0F are both ignored, so only two reports arrive.
        Phone.advertise(28, 0x07, 0x00, 0x55, 0x05);
        Phone.advertise(27, 0x0F, 0x00, 0x55, 0x05);

        assertEquals(Arrays.asList("80 90 50", "-1 30 -1"), charges);
    }
}
