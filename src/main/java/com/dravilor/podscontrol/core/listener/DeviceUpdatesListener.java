package com.dravilor.podscontrol.core.listener;

import com.dravilor.podscontrol.struct.DeviceInfo;

/**
 * Слушатель новых зарядов наушников и кейса
 */
public interface DeviceUpdatesListener {
    void onDeviceUpdated(DeviceInfo deviceInfo);
}
