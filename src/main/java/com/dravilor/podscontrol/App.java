package com.dravilor.podscontrol;

import android.app.Application;

/**
 * Приложение Pods-Control. Хранит ссылку на себя, чтобы ядро могло получить контекст
 */
public class App extends Application {
    private static App instance;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    public static App getInstance() {
        return instance;
    }
}
