/*
 * Puts CompareActivity2 in this app's screen package with no additions.
 */
package com.jallevia.app.myapk.screen;

import com.jallevia.myapk.appdetail.activity.CompareActivity2;

public class CompareActivity extends CompareActivity2 {
}
