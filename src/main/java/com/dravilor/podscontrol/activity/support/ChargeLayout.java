/*
 * A compound row view that inflates charge_layout into itself and shows a battery icon, a charge
 * text and a progress spinner, with its own icon and title taken from XML attributes. Callers move
 * it between states: deactivate dims it to 40% opacity and hides text and spinner, activate
 * restores full opacity with the empty battery icon and optionally the spinner, and update swaps
 * the spinner for the percentage and a matching icon.
 */
package com.dravilor.podscontrol.activity.support;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dravilor.podscontrol.R;
import com.dravilor.podscontrol.struct.DeviceInfo;

public class ChargeLayout extends LinearLayout {
    private ImageView battery;
    private ProgressBar preloader;
    private TextView value;

    @SuppressLint("ResourceType")
    public ChargeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);

        inflate(context, R.layout.charge_layout, this);

        // child views only exist once the layout has been inflated
        this.battery = findViewById(R.id.charge_battery);
        this.preloader = findViewById(R.id.charge_progress);
        this.value = findViewById(R.id.charge_value);

        // The styled attributes are read only after inflation because the image and title views
        // they fill come from the inflated layout, and recycle must come after the last read.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ChargeLayout, 0, 0);

        ((ImageView) findViewById(R.id.image)).setImageResource(a.getResourceId(R.styleable.ChargeLayout_image, 0));
        ((TextView) findViewById(R.id.title)).setText(a.getText(R.styleable.ChargeLayout_title));

        a.recycle();
    }

    public void showPreloader() {
        this.preloader.setVisibility(View.VISIBLE);
    }

    public void reset() {
        this.value.setVisibility(View.GONE);
        this.preloader.setVisibility(View.GONE);
        this.battery.setImageResource(R.drawable.ic_battery_off);
    }

    public void update(int charge) {
        this.preloader.setVisibility(View.GONE);
        this.value.setVisibility(View.VISIBLE);
        // An unknown charge still leaves the text view visible, only empty, and the icon is still
        // picked from the raw number.
        this.value.setText(charge == DeviceInfo.UNKNOWN_CHARGE ? "" : String.valueOf(charge) + "%");
        this.battery.setImageResource(getImageResource(charge));
    }

    public void activate(boolean showPreloader) {
        this.battery.setImageResource(R.drawable.ic_battery_off);
        this.setAlpha(1.0f);

        if (showPreloader) {
            showPreloader();
        }
    }

    public void deactivate() {
        reset();
        this.setAlpha(0.4f);
    }

    /**
     * Buckets of 25 with inclusive upper bounds: 60 gives the 75 icon, 25 gives the 25 icon, and
     * 0, negatives or anything above 100 give the empty icon.
     */
    private int getImageResource(int charge) {
        return charge > 75 && charge <= 100 ? R.drawable.ic_battery100
                : charge > 50 && charge <= 75 ? R.drawable.ic_battery_75
                : charge > 25 && charge <= 50 ? R.drawable.ic_battery_50
                : charge > 0 && charge <= 25 ? R.drawable.ic_battery_25
                : R.drawable.ic_battery_0;
    }
}
