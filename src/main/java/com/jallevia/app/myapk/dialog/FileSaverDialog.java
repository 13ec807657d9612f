/*
 * Gives this app package a file saver dialog class with no behavior beyond FileSaverDialog2.
 */
package com.jallevia.app.myapk.dialog;

import com.jallevia.myapk.fwa.dialog.FileSaverDialog2;

public class FileSaverDialog extends FileSaverDialog2 {
}
