/*
 * Puts SettingsActivity in this app's screen package with no added behavior.
 */
package com.jallevia.app.myapk.screen;

import com.jallevia.myapk.appdetail.activity.SettingsActivity;

public class SettingActivity extends SettingsActivity {
}
