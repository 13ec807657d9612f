/*
 * Declares the classes the application's subclass must supply: screens, the batch service and the
 * file saver dialog.
 */
package com.jallevia.myapk.framework;

public abstract class ScreenRegistry {
    public abstract Class getAboutClass();
    public abstract Class getBatchServiceClass();
    public abstract Class getCompareClass();
    public abstract Class getDetailClass();
    public abstract Class getFileSaverClass();
    public abstract Class getMainClass();
    public abstract Class getSettingClass();
}
