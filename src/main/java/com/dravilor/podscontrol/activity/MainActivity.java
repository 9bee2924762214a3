/*
 * Main screen bound to the Core service. It shows the charge of the left bud, right bud and case,
 * lets the user pick the double-press and quad-press actions, toggles battery display and resets
 * setup. Core is started and then bound, and every control that touches core is wired only in
 * onCoreConnected, after the binder arrives. Charge updates come from core through a listener
 * keyed by MainActivity.class, and Settings holds the persisted choices.
 */
package com.dravilor.podscontrol.activity;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.dravilor.podscontrol.R;
import com.dravilor.podscontrol.activity.support.ChargeLayout;
import com.dravilor.podscontrol.core.BtAdapter;
import com.dravilor.podscontrol.core.Core;
import com.dravilor.podscontrol.core.Settings;
import com.dravilor.podscontrol.struct.Action;
import com.dravilor.podscontrol.struct.DeviceInfo;

/**
 * Главный экран: заряд наушников и кейса, выбор действий нажатий, показ заряда и сброс
 */
public class MainActivity extends Activity {
    private final ServiceConnection connection = new CoreConnection();

    private Core core;
    private ChargeLayout left;
    private ChargeLayout right;
    private ChargeLayout charge;
    private Switch batterySwitch;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        this.left = findViewById(R.id.main_charge_left);
        this.right = findViewById(R.id.main_charge_right);
        this.charge = findViewById(R.id.main_charge_case);
        this.batterySwitch = findViewById(R.id.main_battery_switch);
        ((TextView) findViewById(R.id.main_device_name)).setText(BtAdapter.getDeviceName(Settings.getMac()));

        Intent intent = new Intent(this, Core.class);
        // Starting the service before binding keeps it running after unbindService in onDestroy;
        // the binding only supplies the direct reference through CoreConnection.
        startService(intent);
        bindService(intent, this.connection, BIND_AUTO_CREATE);
    }

    @Override
    protected void onDestroy() {
        // core is null if the binding never completed or after reset. Removing the listener tag
        // stops core from calling into a destroyed activity.
        if (this.core != null) {
            this.core.removeDeviceUpdatesListener(MainActivity.class);
        }
        unbindService(this.connection);
        super.onDestroy();
    }

    /**
     * Сервис подключён: теперь можно слушать заряд и менять действия
     */
    private void onCoreConnected() {
        this.core.addDeviceUpdatesListener(MainActivity.class, this::showCharges);
        setupActionChooser(R.id.main_double_action, true);
        setupActionChooser(R.id.main_quad_action, false);

        this.batterySwitch.setChecked(Settings.needShowBatteryCharge());
        this.batterySwitch.setOnClickListener(v -> switchBatteryCharge(this.batterySwitch.isChecked()));
        showChargeState(Settings.needShowBatteryCharge());

        findViewById(R.id.main_reset).setOnClickListener(v -> reset());
    }

    private void setupActionChooser(int id, boolean isDouble) {
        Spinner chooser = findViewById(id);
        chooser.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, Action.values()));
        // The selection uses the saved action's ordinal, so the adapter order must match
        // Action.values(), which holds because the adapter is built from that array.
        chooser.setSelection(Settings.getUserAction(isDouble).ordinal());
        chooser.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The spinner item is turned back into an Action through its string form, then
                // saved and also reported to core's action listener.
                Action action = Action.getByName(String.valueOf(parent.getItemAtPosition(position)));
                Settings.setUserAction(action, isDouble);
                core.getOnActionChangedListener().onChanged(action, isDouble);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    private void switchBatteryCharge(boolean state) {
        // When startScan reports false, the saved setting stays untouched: the switch is flipped
        // back and the method returns before Settings is written.
        if (state && !this.core.startScan()) {
            this.batterySwitch.setChecked(false);
            Toast.makeText(this, R.string.main_turn_bluetooth_on, Toast.LENGTH_SHORT).show();
            return;
        }
        if (!state) {
            this.core.stopScan();
        }
        Settings.setShowBatteryChargeState(state);
        showChargeState(state);
    }

    /**
     * Пока скан ждёт первой рекламы, показываем загрузку; при выключенном показе гасим заряды
     */
    private void showChargeState(boolean state) {
        for (ChargeLayout layout : new ChargeLayout[]{this.left, this.right, this.charge}) {
            if (state) {
                layout.activate(true);
            } else {
                layout.deactivate();
            }
        }
    }

    private void showCharges(DeviceInfo deviceInfo) {
        this.left.update(deviceInfo.getChargeOfLeft());
        this.right.update(deviceInfo.getChargeOfRight());
        this.charge.update(deviceInfo.getChargeOfCase());
    }

    private void reset() {
        // Settings are cleared first, then the service is stopped and the field nulled, so
        // onDestroy after finish skips removing the listener but still unbinds.
        Settings.reset();
        this.core.stopService();
        this.core = null;
        startActivity(new Intent(this, IntroActivity.class));
        finish();
    }

    class CoreConnection implements ServiceConnection {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // getService returns the Core instance whose methods this activity then calls
            // directly.
            core = ((Core.CoreBinder) binder).getService();
            onCoreConnected();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Runs when the service connection drops; with core null, onDestroy no longer touches
            // it.
            core = null;
        }
    }
}
