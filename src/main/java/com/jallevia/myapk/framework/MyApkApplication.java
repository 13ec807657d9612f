/*
 * Sets up process-wide state when the application is created. A background thread opens the APK
 * database, drops records whose files are gone and clears old backups. The main thread then builds
 * the activity list and screen registry, starts ad preloading and initializes Audience Network. An
 * activity lifecycle callback keeps the list of live activities so applyTheme can recreate each
 * one, and a process lifecycle observer tracks whether the app is started. Subclasses supply the
 * registry by overriding createScreenRegistry.
 */
package com.jallevia.myapk.framework;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;
import androidx.lifecycle.ProcessLifecycleOwner;
import androidx.multidex.MultiDex;

import com.jallevia.myapk.apk.AspkHelper;
import com.jallevia.myapk.apk.InterstitialAdPool;
import com.jallevia.myapk.fwa.db.ApkEntity;
import com.jallevia.myapk.fwa.db.MyAPKDbHolder;
import com.jallevia.myapk.settings.AppSettings;
import com.jallevia.myapk.storage.AppUtils;
import com.facebook.ads.AudienceNetworkAds;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class MyApkApplication extends Application implements LifecycleObserver {
    /**
     * Set by the process lifecycle observer: true after ON_START and false after ON_STOP.
     */
    private boolean foreground = false;

    /**
     * Created in onCreate before the callbacks are registered, so onActivityCreated never sees it
     * null.
     */
    private List<Activity> activities;
    private ScreenRegistry screenRegistry;
    private Application.ActivityLifecycleCallbacks activityCallbacks = new Application.ActivityLifecycleCallbacks() {
        @Override
        public void onActivityCreated(Activity activity, Bundle bundle) {
            activities.add(activity);
        }

        @Override
        public void onActivityStarted(Activity activity) {

        }

        @Override
        public void onActivityResumed(Activity activity) {

        }

        @Override
        public void onActivityPaused(Activity activity) {

        }

        @Override
        public void onActivityStopped(Activity activity) {

        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {

        }

        @Override
        public void onActivityDestroyed(Activity activity) {
            activities.remove(activity);
        }
    };

    /**
     * Deletes database rows whose file path no longer exists on disk. Any exception ends the scan
     * silently, so rows after a failing entry stay until the next launch.
     */
    private void removeMissingFiles() {
        try {
            List<ApkEntity> apkEntities = MyAPKDbHolder.getApkDao().getAll();
            if (apkEntities != null) {
                for (ApkEntity entity : apkEntities) {
                    File currentFile = new File(entity.getFilePath());
                    if (!currentFile.exists()) {
                        MyAPKDbHolder.getApkDao().delete(entity);
                    }
                }
            }
        } catch (Exception ex) {
            //Avoid crash. Just ignore
        }
    }

    /**
     * Returns null here, so getScreenRegistry returns null unless a subclass overrides this.
     */
    protected ScreenRegistry createScreenRegistry() {
        return null;
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    private void onAppBackgrounded() {
        foreground = false;
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    private void onAppForegrounded() {
        foreground = true;
    }

    /**
     * Saves the theme, then recreates every tracked activity; those extending BaseActivity pick up
     * the new theme in their onCreate.
     */
    public void applyTheme(int theme) {
        AppSettings.getInstance().setTheme(theme, this);
        if (AppUtils.isNotEmpty(activities)) {
            for (Activity ac: activities) {
                ac.recreate();
            }
        }
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // MultiDex.install runs in attachBaseContext so that extra dex files load before other app
        // code runs.
        MultiDex.install(this);
    }

    public ScreenRegistry getScreenRegistry() {
        return screenRegistry;
    }

    public boolean isForeground() {
        return foreground;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        ProcessLifecycleOwner.get().getLifecycle().addObserver(this);

        (new Thread(new Runnable() {
            @Override
            public void run() {
                MyAPKDbHolder.init(MyApkApplication.this);
                removeMissingFiles();
                AspkHelper.instance.cleanOldBackups(MyApkApplication.this);
            }
        })).start();
        activities = new ArrayList<>();
        screenRegistry = createScreenRegistry();
        registerActivityLifecycleCallbacks(activityCallbacks);
        InterstitialAdPool.getInstance().preloadAds(this, 1);
        AudienceNetworkAds.initialize(this);
    }
}
