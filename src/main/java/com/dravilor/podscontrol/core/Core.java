/*
 * A sticky foreground service that owns the earbuds scanner and the key-event manager.
 * onStartCommand creates both on first start, posts the persistent notification and starts
 * scanning when Settings asks for battery charge. Clients bind through CoreBinder to reach the
 * running instance, register per-class device update listeners on the scanner and take the action
 * listener, which forwards user action choices to the key manager. Calls that use the scanner need
 * onStartCommand to have run, because scanner is null before it and again after stopService.
 */
package com.dravilor.podscontrol.core;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;
import androidx.core.app.NotificationCompat;

import com.dravilor.podscontrol.App;
import com.dravilor.podscontrol.R;
import com.dravilor.podscontrol.activity.IntroActivity;
import com.dravilor.podscontrol.core.key.event.KeyEventManager;
import com.dravilor.podscontrol.core.listener.DeviceUpdatesListener;
import com.dravilor.podscontrol.core.listener.OnActionChangedListener;
import com.dravilor.podscontrol.core.scanner.Scanner;
import com.dravilor.podscontrol.core.util.Logger;
import com.dravilor.podscontrol.struct.Action;

public class Core extends Service {
    private final IBinder binder = new CoreBinder();

    private Scanner scanner;
    private KeyEventManager keyManager;
    private OnActionChangedListener listener;

    @SuppressLint({"WrongConstant", "NewApi"})
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Повторный запуск работающего сервиса оставляет прежние сканер и менеджер кнопок
        if (keyManager == null) {
            keyManager = new KeyEventManager();
            scanner = new Scanner();
            listener = new OnActionChangedListenerImpl();
        }

        // The service goes foreground before any scan starts, so the notification is posted for
        // the whole time it runs.
        startForeground(10, getNotification());

        if (Settings.needShowBatteryCharge()) {
            startScan();
        }

        // START_STICKY asks the system to restart the service after it is killed. The intent may
        // then be null, which does no harm because it is never read.
        return START_STICKY;
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    @Override
    public void onDestroy() {
        stopService();
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    public boolean startScan() {
        // Returns false without starting when the scanner reports it cannot be used, so callers
        // can react.
        if (!scanner.isCanBeUsed()) {
            return false;
        }

        scanner.start();

        return true;
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public void stopScan() {
        scanner.stop();
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public void stopService() {
        // Fields are nulled after closing, so the second call that onDestroy makes after stopSelf
        // closes nothing twice, and a later onStartCommand rebuilds all three objects.
        if (scanner != null) {
            scanner.close();
            scanner = null;
        }

        if (keyManager != null) {
            keyManager.close();
            keyManager = null;
        }

        Logger.log("Сервис останавливается");

        // Passing true also removes the notification before the service stops itself.
        stopForeground(true);
        stopSelf();
    }

    public void addDeviceUpdatesListener(Class tag, DeviceUpdatesListener listener) {
        // The tag class is the key later passed to removeDeviceUpdatesListener.
        scanner.addDeviceUpdatesListener(tag, listener);
    }

    public void removeDeviceUpdatesListener(Class tag) {
        scanner.removeDeviceUpdatesListener(tag);
    }

    public OnActionChangedListener getOnActionChangedListener() {
        return listener;
    }

    @SuppressLint("WrongConstant")
    private Notification getNotification() {
        // The package name doubles as the channel id. On Android O and later the channel must
        // exist before the notification is posted, and creating it again on each start does no
        // harm.
        final String notificationChannelId = getPackageName();
        final String notificationChannelName = String.valueOf(getText(R.string.app_name));

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            NotificationChannel notificationChannel = new NotificationChannel(
                    notificationChannelId,
                    notificationChannelName,
                    NotificationManager.IMPORTANCE_DEFAULT
            );
            notificationManager.createNotificationChannel(notificationChannel);
        }

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, notificationChannelId)
                        .setShowWhen(false)
                        .setOngoing(true)
                        .setContentText(getResources().getText(R.string.core_airpods_connected))
                        .setSmallIcon(R.drawable.ic_status_bar_logo)
                        .setCategory(NotificationCompat.CATEGORY_SERVICE)
                        .setContentIntent(
                                PendingIntent.getActivity(
                                        App.getInstance(),
                                        0,
                                        new Intent(App.getInstance(), IntroActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK),
                                        0
                                )
                        );

        return builder.build();
    }

    /**
     * Reads keyManager at each call instead of capturing it, so it reaches whichever manager the
     * service holds at that moment.
     */
    class OnActionChangedListenerImpl implements OnActionChangedListener {
        @Override
        public void onChanged(Action action, boolean isDouble) {
            keyManager.setUserAction(action, isDouble);
        }
    }

    public class CoreBinder extends Binder {
        public Core getService() {
            return Core.this;
        }
    }
}
