package com.dravilor.podscontrol.core.listener;

import com.dravilor.podscontrol.struct.Action;

/**
 * Слушатель смены действия двойного или четверного нажатия
 */
public interface OnActionChangedListener {
    void onChanged(Action action, boolean isDouble);
}
