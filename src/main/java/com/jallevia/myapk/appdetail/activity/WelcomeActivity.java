/*
 * Splash screen that shows the version label, then after a short delay opens the main screen from
 * the application's ScreenRegistry with a fade and finishes itself.
 */
package com.jallevia.myapk.appdetail.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.widget.TextView;

import com.jallevia.myapk.framework.MyApkApplication;
import com.jallevia.myapk.framework.ScreenRegistry;
import com.bluefile.yun.R;

public class WelcomeActivity extends BaseActivity {
    private Handler handler;
    private Runnable launchMainTask;

    @Override
    protected boolean shouldApplyTheme() {
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_welcome);

        TextView versionNameView = findViewById(R.id.tv_version);
        versionNameView.setText(getString(R.string.version_name_, "2.5.5"));

        // The handler and task already exist because the instance initializer runs before
        // onCreate.
        handler.postDelayed(launchMainTask, 790);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Dropping the pending callbacks stops the delayed launch from opening the main screen
        // after this activity is gone.
        handler.removeCallbacksAndMessages(null);
    }

    {
        handler = new Handler();

        launchMainTask = new Runnable() {
            @Override
            public void run() {
                final MyApkApplication application = (MyApkApplication)getApplication();
                final ScreenRegistry screenRegistry = application.getScreenRegistry();

                // Without a ScreenRegistry nothing is started and the welcome screen stays open.
                if (screenRegistry != null) {
                    startActivity(new Intent(WelcomeActivity.this, screenRegistry.getMainClass()));
                    overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);

                    finish();
                }
            }
        };
    }
}
