/*
 * Static wrapper over the app's default SharedPreferences that holds the chosen earbuds MAC, two
 * user action choices, the configured flag and the battery charge toggle. Writes use apply, so
 * they are saved in the background but later reads in this process see them at once.
 */
package com.dravilor.podscontrol.core;

import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;
import android.support.annotation.RequiresApi;

import com.dravilor.podscontrol.App;
import com.dravilor.podscontrol.struct.Action;

@RequiresApi(api = Build.VERSION_CODES.KITKAT)
public class Settings {
    /**
     * Set when the class loads, so App.getInstance() must already return the application before
     * the first use.
     */
    public static SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(App.getInstance());

    /**
     * The battery charge toggle is left out, so it survives a reset.
     */
    public static void reset() {
        prefs.edit()
                .remove("mac")
                .remove("double_user_action")
                .remove("quad_user_action")
                .remove("app_configured")
                .apply();
    }

    public static void setMac(String mac) {
        prefs.edit().putString("mac", mac).apply();
    }

    public static void setUserAction(Action action, boolean isDouble) {
        String key = isDouble ? "double_user_action" : "quad_user_action";
        prefs.edit().putInt(key, action.getCode()).apply();
    }

    public static void setAppConfigured(boolean state) {
        prefs.edit().putBoolean("app_configured", state).apply();
    }

    public static void setShowBatteryChargeState(boolean state) {
        prefs.edit().putBoolean("show_battery_charge", state).apply();
    }

    public static String getMac() {
        return prefs.getString("mac", "");
    }

    public static Action getUserAction(boolean isDouble) {
        String key = isDouble ? "double_user_action" : "quad_user_action";
        // Actions are stored by code, and when nothing is stored the choice reads as Action.None.
        return Action.getByCode(prefs.getInt(key, Action.None.getCode()));
    }

    public static boolean isAppConfigured() {
        return prefs.getBoolean("app_configured", false);
    }

    public static boolean needShowBatteryCharge() {
        return prefs.getBoolean("show_battery_charge", false);
    }
}
