/*
 * Puts MainActivity2 in this app's screen package with no added behavior.
 */
package com.jallevia.app.myapk.screen;

import com.jallevia.myapk.fwa.activity.apks.MainActivity2;

public class MainActivity extends MainActivity2 {
}
