package com.jallevia.app.myapk;

import com.jallevia.app.myapk.registry.AppScreenRegistry;
import com.jallevia.myapk.framework.MyApkApplication;
import com.jallevia.myapk.framework.ScreenRegistry;

/**
 * The app's Application: gives the framework this app's screen classes.
 */
public class MyAPKApplication extends MyApkApplication {
    @Override
    protected ScreenRegistry createScreenRegistry() {
        return new AppScreenRegistry();
    }
}
