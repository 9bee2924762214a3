/*
 * Checks the case ChargeLayout as it sits in the main layout: its picture, its title, the percent
 * text and the battery drawable chosen for each charge. It also checks what is shown when the
 * charge is unknown.
 */
package com.dravilor.podscontrol.activity.support;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.dravilor.podscontrol.R;
import com.dravilor.podscontrol.struct.DeviceInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ChargeLayoutTest {
    @Test
    public void showsPictureTitleChargeAndBatteryBand() {
        // The whole main layout is inflated because the case layout's picture and title come from
        // how it is declared there.
        View main = LayoutInflater.from(RuntimeEnvironment.getApplication()).inflate(R.layout.activity_main, null);
        ChargeLayout layout = main.findViewById(R.id.main_charge_case);
        assertEquals(R.drawable.ic_case, picture(layout, R.id.image));
        assertEquals("Кейс", ((TextView) layout.findViewById(R.id.title)).getText().toString());

        // Pairs of charge and expected drawable at each band edge: 76-100 full, 51-75, 26-50,
        // 1-25, and 0 empty.
        int[][] bands = {{100, R.drawable.ic_battery100}, {76, R.drawable.ic_battery100}, {75, R.drawable.ic_battery_75},
                {51, R.drawable.ic_battery_75}, {50, R.drawable.ic_battery_50}, {26, R.drawable.ic_battery_50},
                {25, R.drawable.ic_battery_25}, {1, R.drawable.ic_battery_25}, {0, R.drawable.ic_battery_0}};
        for (int[] band : bands) {
            layout.update(band[0]);
            assertEquals(band[0] + "%", ((TextView) layout.findViewById(R.id.charge_value)).getText().toString());
            assertEquals("заряд " + band[0], band[1], picture(layout, R.id.charge_battery));
        }

        // An unknown charge shows empty text and the empty battery.
        layout.update(DeviceInfo.UNKNOWN_CHARGE);
        assertEquals("", ((TextView) layout.findViewById(R.id.charge_value)).getText().toString());
        assertEquals(R.drawable.ic_battery_0, picture(layout, R.id.charge_battery));
    }

    private static int picture(View layout, int id) {
        // getCreatedFromResId tells which resource the ImageView's drawable was loaded from.
        return shadowOf(((ImageView) layout.findViewById(id)).getDrawable()).getCreatedFromResId();
    }
}
