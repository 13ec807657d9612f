/*
 * Puts AboutScreen in this app's screen package with no added behavior.
 */
package com.jallevia.app.myapk.screen;

import com.jallevia.myapk.appdetail.activity.AboutScreen;

public class AboutActivity extends AboutScreen {
}
