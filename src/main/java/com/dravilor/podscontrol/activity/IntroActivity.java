/*
 * Runs first-time setup as two fragment slides, the device slide and then the settings slide,
 * shown one at a time in intro_slide. The shared Next button advances past the device slide only
 * after a MAC has been saved. Leaving the second slide marks the app configured and opens
 * MainActivity. Each slide's own button is wired after the fragment's view exists, both when the
 * slide changes and in onStart.
 */
package com.dravilor.podscontrol.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.widget.Toast;

import com.dravilor.podscontrol.R;
import com.dravilor.podscontrol.activity.support.IntroDevicesChoosingClickListener;
import com.dravilor.podscontrol.activity.support.IntroSettingsClickListener;
import com.dravilor.podscontrol.activity.support.Slide;
import com.dravilor.podscontrol.core.Settings;

/**
 * Первый запуск: выбор наушников и доступ к уведомлениям, по слайду за раз
 */
public class IntroActivity extends FragmentActivity {
    private Slide slide;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Configured users skip setup entirely, and the return keeps the intro layout from being
        // inflated for an activity that is already finishing.
        if (Settings.isAppConfigured()) {
            goToMain();
            return;
        }

        setContentView(R.layout.activity_intro);
        findViewById(R.id.intro_next).setOnClickListener(v -> goToNextSlide());
        showSlide(R.layout.slide_devices);
    }

    @Override
    protected void onStart() {
        super.onStart();
        bindSlideButton();
    }

    public void goToDevicesChoosing() {
        startActivity(new Intent(this, DevicesActivity.class));
    }

    public void goToSettings() {
        startActivity(new Intent(android.provider.Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS));
    }

    private void goToNextSlide() {
        // Any slide other than the device slide counts as the last one.
        if (!this.slide.layoutEquals(R.layout.slide_devices)) {
            Settings.setAppConfigured(true);
            goToMain();
        } else if (Settings.getMac().isEmpty()) {
            Toast.makeText(this, R.string.intro_choose_device, Toast.LENGTH_SHORT).show();
        } else {
            showSlide(R.layout.slide_settings);
            bindSlideButton();
        }
    }

    private void goToMain() {
        startActivity(new Intent(this, MainActivity.class));
        finish();
    }

    private void showSlide(int layoutResId) {
        this.slide = Slide.newInstance(layoutResId);
        getSupportFragmentManager().beginTransaction().replace(R.id.intro_slide, this.slide).commit();
    }

    /**
     * Кнопка слайда появляется, когда фрагмент создал свой вид
     */
    private void bindSlideButton() {
        if (this.slide == null) {
            return;
        }
        // The replace in showSlide is committed asynchronously, so pending transactions are forced
        // to run now; this puts slide_button in the hierarchy before findViewById looks for it.
        getSupportFragmentManager().executePendingTransactions();
        findViewById(R.id.slide_button).setOnClickListener(this.slide.layoutEquals(R.layout.slide_devices)
                ? new IntroDevicesChoosingClickListener(this)
                : new IntroSettingsClickListener(this));
    }
}
