/*
 * Click handler that sends every click, whichever view fired it, to the intro activity's
 * device-choosing step.
 */
package com.dravilor.podscontrol.activity.support;

import android.view.View;

import com.dravilor.podscontrol.activity.IntroActivity;

public final class IntroDevicesChoosingClickListener implements View.OnClickListener {
    private final IntroActivity activity;

    public IntroDevicesChoosingClickListener(IntroActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View v) {
        activity.goToDevicesChoosing();
    }
}
