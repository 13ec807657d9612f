/*
 * Runs a wrapped intent for a result and starts AspkInstallerService once that screen returns or
 * fails to launch. Launcher.launch stores the target intent as an extra and starts this activity.
 * onCreate unwraps it and starts it with request code 222. onActivityResult, on that code, starts
 * the service and finishes, whatever the result code was.
 */
package com.jallevia.myapk.appdetail.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.jallevia.myapk.service.AspkInstallerService;

public final class AspkInstallerActivity extends AppCompatActivity {

    /**
     * Single shared launcher; the private constructor keeps callers from making others.
     */
    public static final Launcher launcher = new Launcher();

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // 222 matches the request code used in onCreate; results for any other code are ignored
        // and the activity stays open.
        if (requestCode == 222) {
            AspkInstallerService.Companion.start(getApplicationContext());
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A recreated screen already launched the wrapped intent; its result still arrives here.
        if (savedInstanceState != null) {
            return;
        }
        Intent intent = getIntent().getParcelableExtra("AspkInstallerService.extra_intent");
        try {
            startActivityForResult(intent, 222);
        } catch (Exception ignore) {
            AspkInstallerService.Companion.start(getApplicationContext());
            finish();
        }
    }

    public static final class Launcher {
        private Launcher() {
        }

        public final void launch(Context context, Intent intent) {
            Intent wrapper = new Intent(context, AspkInstallerActivity.class);
            wrapper.putExtra("AspkInstallerService.extra_intent", intent);
            // startActivity needs FLAG_ACTIVITY_NEW_TASK when the context is not an activity.
            wrapper.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(wrapper);
        }
    }
}
