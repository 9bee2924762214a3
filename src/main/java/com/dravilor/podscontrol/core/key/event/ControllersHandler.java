package com.dravilor.podscontrol.core.key.event;

import android.content.ComponentName;
import android.content.Context;
import android.media.session.MediaController;
import android.media.session.MediaSessionManager;
import android.os.Build;
import android.support.annotation.RequiresApi;

import com.dravilor.podscontrol.App;
import com.dravilor.podscontrol.core.listener.NotificationListener;
import com.dravilor.podscontrol.core.util.Logger;

import java.io.Closeable;
import java.util.List;

/**
 * Хранит плеер, в котором включена музыка.
 * Следит за изменением активных медиаплеееров, чтобы вносить актуальные изменения
 */
@RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
public class ControllersHandler implements Closeable {

    private KeyEventManager.Listener managerListener;
    private SessionsListener sessionsListener;
    private MediaSessionManager manager;
    private final String appName;

    private MediaController currentController;
    private String currentPackageName;

    /**
     * Общий конструктор
     * @param managerListener слушатель менеджера, чтобы в случае новой сессии оповестить его
     * */
    public ControllersHandler(KeyEventManager.Listener managerListener) {
        // Own package name, used to skip this app's own media session so it is never picked as the
        // target player.
        appName = App.getInstance().getPackageName();
        this.managerListener = managerListener;
        setupSessionsListener();
    }

    /**
     * Метод уничтожения. После использования чистим все прослушиватели
     */
    @Override
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public void close() {
        // The second call does nothing, because manager is cleared here.
        if (manager != null) {
            manager.removeOnActiveSessionsChangedListener(sessionsListener);
            manager = null;
        }
    }

    /**
     * Геттер, возвращает плеер текущей сессии
     * */
    public MediaController getCurrentController() {
        return currentController;
    }

    /**
     * Создаём системный менеджер сессий, его прослушиватель и исполнитель возможных действий
     */
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    private void setupSessionsListener() {
        manager = (MediaSessionManager) App.getInstance().getSystemService(Context.MEDIA_SESSION_SERVICE);
        //noinspection ConstantConditions
        sessionsListener = new SessionsListener();
        ComponentName componentName = new ComponentName(App.getInstance(), NotificationListener.class);
        // The listener is registered before the current sessions are read, so the initial pick is
        // made without waiting for a change. On Android, reading sessions through this
        // ComponentName needs notification-listener access, or a SecurityException is thrown.
        manager.addOnActiveSessionsChangedListener(sessionsListener, componentName);
        setupNewController(manager.getActiveSessions(componentName));
    }

    /**
     * После создания прослушивателя проверяем уже включённые сессии и выбираем есть ли среди них
     * сессии, отличные с текущей сессии. И если такие есть - выбираем её. Иначе сбрасываем текущий
     * контроллер
     *
     * @param activeControllers активные сессии для перебора
     */
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    private void setupNewController(List<MediaController> activeControllers) {
        // A null list keeps the current pick, while an empty list falls through to
        // resetController().
        if (activeControllers == null) {
            Logger.log("Нет текущих сессий");
            return;
        }
            // List order decides the pick. If the current package comes before any other foreign
            // session, the pick is kept, and the stored MediaController object is kept with it. A
            // foreign session listed earlier replaces it. If the list holds only this app's
            // session, the pick is cleared.
            for (MediaController controller : activeControllers) {
                String sessionPackageName = controller.getPackageName();
                // Если текущий плеер - то и остаёмся на нём!
                if (sessionPackageName.equals(currentPackageName)) {
                    Logger.log("Текущий плеер остается тем же");
                    return;
                }
                // Если проверяемая сессия не равна текущей, но это сессия приложения Pods-Control,
                // то мы повторяем цикл
                if (sessionPackageName.equals(appName)) {
                    Logger.log("Остался только плеер нашего приложения");
                    continue;
                }
                //Если сессия не равна текущей и не сессия нашего плеера, то мы нашли другую,
                // не нашу сессию
                this.currentController = controller;
                this.currentPackageName = controller.getPackageName();
                return;
            }
            resetController();
    }

    private void resetController() {
        currentController = null;
        currentPackageName = null;
    }

    /**
     * Класс прослушивания сессий. При изменении прослушиваемых событий
     * Выбирает новую сессию и сообщает его код об этом
     */
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    class SessionsListener implements MediaSessionManager.OnActiveSessionsChangedListener {
        @Override
        public void onActiveSessionsChanged(List<MediaController> controllers) {
            // A null list changes nothing, and the manager is not notified.
            if (controllers != null) {
                Logger.log("Новый сессии пришли");
                setupNewController(controllers);
                // This runs after setupNewController(), so the manager already sees the new pick.
                managerListener.onSessionChanged();
            } else {
                Logger.log("Новых сессий нет");
            }
        }
    }
}
