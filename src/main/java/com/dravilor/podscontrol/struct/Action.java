/*
 * Enum pairing each media action with a display label read from the app's string resources and an
 * Android media key code. Lookups by label or by code return None when nothing matches. The labels
 * are read when the enum is first loaded, so App.getInstance() must already return the running
 * application by then.
 */
package com.dravilor.podscontrol.struct;

import android.view.KeyEvent;

import com.dravilor.podscontrol.App;
import com.dravilor.podscontrol.R;

public enum Action {
    PlayPause(App.getInstance().getResources().getString(R.string.action_play_pause), KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE),
    Next(App.getInstance().getResources().getString(R.string.action_next), KeyEvent.KEYCODE_MEDIA_NEXT),
    Prev(App.getInstance().getResources().getString(R.string.action_prev), KeyEvent.KEYCODE_MEDIA_PREVIOUS),
    /**
     * None carries code 0, so getByCode(0) resolves to None.
     */
    None(App.getInstance().getResources().getString(R.string.action_none), 0);
    private String name;
    private int code;

    Action(String name, int code) {
        this.name = name;
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    @Override
    public String toString() {
        return name;
    }

    /**
     * Compares against the label toString returns; a null or unknown name matches no label and
     * yields None.
     */
    public static Action getByName(String name) {
        for (Action action: Action.values()) {
            if (action.name.equals(name)){
                return action;
            }
        }
        return None;
    }

    /**
     * Scans the constants in declaration order and returns the first with the given code.
     */
    public static Action getByCode(int code) {
        for (Action action: Action.values()) {
            if (action.code == code) {
                return action;
            }
        }
        return None;
    }
}
