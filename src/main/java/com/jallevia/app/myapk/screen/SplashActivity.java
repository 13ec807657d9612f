/*
 * Puts WelcomeActivity in this app's screen package; AppScreenRegistry does not return it.
 */
package com.jallevia.app.myapk.screen;

import com.jallevia.myapk.appdetail.activity.WelcomeActivity;

public class SplashActivity extends WelcomeActivity {
}
