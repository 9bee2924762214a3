/*
 * Click handler that sends every click, whichever view fired it, to the intro activity's settings
 * step.
 */
package com.dravilor.podscontrol.activity.support;

import android.view.View;

import com.dravilor.podscontrol.activity.IntroActivity;

public final class IntroSettingsClickListener implements View.OnClickListener {
    private final IntroActivity activity;

    public IntroSettingsClickListener(IntroActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View v) {
        activity.goToSettings();
    }
}
