/*
 * Launches the splash activity, advances the main looper by a second and, if the splash started
 * another activity, builds that activity from the same intent and advances two more seconds. The
 * decor view of whichever activity is shown is then drawn into an ARGB bitmap of its laid-out
 * size. The bitmap is written as PNG to the path from the screen.png system property, or
 * target/screen.png by default.
 */
package com.jallevia.app.myapk;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.jallevia.app.myapk.screen.SplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

/**
 * Starts the app as a user does (README): launches the launcher activity, lets the splash pass and
 * saves a PNG of the screen that shows. Not part of the test suite; run with -Dtest=StartApp.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {
    @Test
    public void start() throws Exception {
        Activity shown = Robolectric.buildActivity(SplashActivity.class).setup().get();
        ShadowLooper.idleMainLooper(1000, TimeUnit.MILLISECONDS);
        Intent next = shadowOf(shown).getNextStartedActivity();
        // Null when the splash started nothing within the second; the splash itself is then
        // captured.
        if (next != null) {
            Class<? extends Activity> screen =
                    Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
            shown = Robolectric.buildActivity(screen, next).setup().get();
            ShadowLooper.idleMainLooper(2000, TimeUnit.MILLISECONDS);
        }
        View root = shown.getWindow().getDecorView();
        // The size comes from layout at the configured 360x640 dp, xhdpi screen (2x density).
        // createBitmap throws if either size is 0.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // Set -Dscreen.png=<path> to write elsewhere. The absolute path is printed below.
        File png = new File(System.getProperty("screen.png", "target/screen.png")).getAbsoluteFile();
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen of " + shown.getClass().getSimpleName() + " saved to " + png);
    }
}
