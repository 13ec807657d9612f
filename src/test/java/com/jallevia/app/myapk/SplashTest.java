package com.jallevia.app.myapk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import com.bluefile.yun.R;
import com.jallevia.app.myapk.screen.SplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SplashTest {
    @Test
    public void splashShowsVersionThroughManifestApplication() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof MyAPKApplication);
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        TextView version = splash.findViewById(R.id.tv_version);
        assertEquals(splash.getString(R.string.version_name_, "2.5.5"), version.getText().toString());
        assertTrue(version.getText().toString().contains("2.5.5"));
    }
}
