/*
 * Launches the app's manifest launcher activity and prints the visible text of its window, as a
 * quick look at the first screen.
 */
package com.dravilor.podscontrol;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Запуск приложения под Robolectric: открывает экран-лаунчер из манифеста и печатает тексты его видимых видов.
 * Обычный прогон тестов его пропускает; запуск: mvn -B -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() throws ClassNotFoundException {
        Context app = RuntimeEnvironment.getApplication();
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The launcher activity is found from the manifest's launch intent, so the test follows
        // whichever activity the manifest names.
        Class<? extends Activity> screen = Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class);

        // setup() drives the activity through create, start and resume and makes it visible before
        // the views are read.
        Activity activity = Robolectric.buildActivity(screen, launcher).setup().get();

        System.out.println("Экран: " + screen.getSimpleName());
        print(activity.getWindow().getDecorView());
    }

    /**
     * Walks the view tree depth-first; a view that is not VISIBLE stops the walk, so none of its
     * children are printed either.
     */
    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
