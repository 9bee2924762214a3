package com.dravilor.podscontrol.core.listener;

import android.service.notification.NotificationListenerService;

/**
 * Доступ к уведомлениям: с ним система отдаёт ControllersHandler активные медиасессии других плееров
 */
public class NotificationListener extends NotificationListenerService {
}
