/*
 * Robolectric tests of app start-up. The first test builds the splash activity and checks its
 * version text. The second runs the main looper for a second and follows the intent the splash
 * starts into a MainActivity built from that same intent. It then checks that MainActivity shows
 * two tabs. findTabs searches the window's view tree for the TabLayout.
 */
package com.jallevia.app.myapk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.material.tabs.TabLayout;
import com.jallevia.app.myapk.screen.MainActivity;

import org.robolectric.RuntimeEnvironment;

import com.bluefile.yun.R;
import com.jallevia.app.myapk.screen.SplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class SplashTest {
    @Test
    public void splashShowsVersionThroughManifestApplication() {
        // Checks that Robolectric created the application class named in the manifest, so
        // app-level set-up ran before the activity.
        assertTrue(RuntimeEnvironment.getApplication() instanceof MyAPKApplication);
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        TextView version = splash.findViewById(R.id.tv_version);
        // version_name_ is a format string. Formatting it with "2.5.5" and comparing it to the
        // shown text checks the whole label, not just the number.
        assertEquals(splash.getString(R.string.version_name_, "2.5.5"), version.getText().toString());
        assertTrue(version.getText().toString().contains("2.5.5"));
    }

    @Test
    public void splashOpensMainScreenWithBothTabs() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // Runs main-thread work due within the next second. The test expects the splash to have
        // started the next screen and begun finishing within that time; otherwise next is null.
        ShadowLooper.idleMainLooper(1000, TimeUnit.MILLISECONDS);
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());

        // Passing the captured intent gives MainActivity the same extras the splash sent.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        // The tab bar is found by type, not by id, from the decor view.
        TabLayout tabs = findTabs(main.getWindow().getDecorView());
        assertEquals(2, tabs.getTabCount());
        assertEquals("Apps", tabs.getTabAt(0).getText().toString());
        assertEquals("APKs", tabs.getTabAt(1).getText().toString());
    }

    /**
     * Depth-first search in child order that returns the first TabLayout found, or null when the
     * tree has none.
     */
    private static TabLayout findTabs(View view) {
        if (view instanceof TabLayout) {
            return (TabLayout) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TabLayout found = findTabs(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
