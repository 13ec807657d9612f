/*
 * Binds each abstract lookup of ScreenRegistry to a concrete class from this app package: the
 * About, Compare, Detail, Main and Setting activities, the batch service and the file saver
 * dialog. Every getter returns a class object, never an instance, and none of them has a condition
 * or side effect. MiniActivity and SplashActivity are not returned by any of these getters.
 */
package com.jallevia.app.myapk.registry;

import com.jallevia.app.myapk.dialog.FileSaverDialog;
import com.jallevia.app.myapk.screen.AboutActivity;
import com.jallevia.app.myapk.screen.CompareActivity;
import com.jallevia.app.myapk.screen.DetailActivity;
import com.jallevia.app.myapk.screen.MainActivity;
import com.jallevia.app.myapk.screen.SettingActivity;
import com.jallevia.app.myapk.service.MyAPKBatchService;
import com.jallevia.myapk.framework.ScreenRegistry;

public class AppScreenRegistry extends ScreenRegistry {
    @Override
    public Class getAboutClass() {
        return AboutActivity.class;
    }

    @Override
    public Class getBatchServiceClass() {
        return MyAPKBatchService.class;
    }

    @Override
    public Class getCompareClass() {
        return CompareActivity.class;
    }

    @Override
    public Class getDetailClass() {
        return DetailActivity.class;
    }

    @Override
    public Class getFileSaverClass() {
        return FileSaverDialog.class;
    }

    @Override
    public Class getMainClass() {
        return MainActivity.class;
    }

    @Override
    public Class getSettingClass() {
        return SettingActivity.class;
    }
}
