/*
 * Handles a tap in the device list by saving the tapped device's address as the chosen MAC in
 * Settings and then closing the list activity.
 */
package com.dravilor.podscontrol.activity.support;

import android.view.View;
import android.widget.AdapterView;

import com.dravilor.podscontrol.activity.DevicesActivity;
import com.dravilor.podscontrol.core.Settings;
import com.dravilor.podscontrol.struct.Device;

public final class DevicesActivityItemClickListener implements AdapterView.OnItemClickListener {
    private final DevicesActivity activity;

    public DevicesActivityItemClickListener(DevicesActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onItemClick(AdapterView parent, View view, int position, long id) {
        // The adapter's items must be Device objects, or this cast throws.
        Settings.setMac(((Device) parent.getItemAtPosition(position)).getAddress());
        activity.finish();
    }
}
