/*
 * Checks that the device picker lists the bonded devices by name and that tapping one saves its
 * address as the chosen MAC and closes the picker.
 */
package com.dravilor.podscontrol.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ListView;

import com.dravilor.podscontrol.Phone;
import com.dravilor.podscontrol.R;
import com.dravilor.podscontrol.core.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DevicesActivityTest {
    @Test
    public void tappedDeviceIsSaved() {
        Phone.setUp();
        Phone.setBondedDevices("Колонка", "AA:BB:CC:DD:EE:FF", "AirPods", Phone.AIRPODS_ADDRESS);

        DevicesActivity activity = Robolectric.setupActivity(DevicesActivity.class);
        ListView list = activity.findViewById(R.id.devices_list);
        assertEquals(2, list.getCount());
        // Bonded devices come from a HashSet, so the list order is not fixed; the test finds the
        // AirPods row first.
        int airPods = String.valueOf(list.getItemAtPosition(0)).equals("AirPods") ? 0 : 1;
        assertEquals("AirPods", String.valueOf(list.getItemAtPosition(airPods)));
        assertEquals("Колонка", String.valueOf(list.getItemAtPosition(1 - airPods)));

        // The click goes through the list's item-click listener, the same path as a real tap.
        shadowOf(list).performItemClick(airPods);

        assertEquals(Phone.AIRPODS_ADDRESS, Settings.getMac());
        assertTrue(activity.isFinishing());
    }
}
