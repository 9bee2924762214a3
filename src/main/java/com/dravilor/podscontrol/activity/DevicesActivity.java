/*
 * Shows the paired devices from BtAdapter in a plain list so the user can pick the headphones.
 * What a tap does is left to DevicesActivityItemClickListener, which receives this activity.
 */
package com.dravilor.podscontrol.activity;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.dravilor.podscontrol.R;
import com.dravilor.podscontrol.activity.support.DevicesActivityItemClickListener;
import com.dravilor.podscontrol.core.BtAdapter;

/**
 * Список сопряжённых устройств, из которых выбираются наушники
 */
public class DevicesActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_devices);

        ListView list = findViewById(R.id.devices_list);
        // ArrayAdapter draws each item's toString in simple_list_item_1; for Device that is only
        // the name.
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, BtAdapter.getPairedDevices()));
        list.setOnItemClickListener(new DevicesActivityItemClickListener(this));
    }
}
