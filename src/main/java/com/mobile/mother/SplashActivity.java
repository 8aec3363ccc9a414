/*
 * Shows a splash screen that reveals two images with staggered animations, then decides where to
 * go and which background services to run. Three runnables are posted to main-thread handlers at
 * 150, 1150 and 2350 ms. The last one reads preferences, starts or stops RefreshService, may start
 * a FetcherService refresh, opens MainActivity and finishes this activity.
 */
package com.mobile.mother;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.mobile.mother.service.FetcherService;
import com.mobile.mother.service.RefreshService;
import com.mobile.mother.utils.Constants;
import com.mobile.mother.utils.PrefUtils;

import java.io.IOException;

public class SplashActivity extends Activity {

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        setContentView(R.layout.activity_splash);
        final ImageView mobile = (ImageView) findViewById(R.id.mobile);
        final ImageView mother = (ImageView) findViewById(R.id.mother);
        // Both images start hidden, so each one appears only when its own animation begins rather
        // than at layout time.
        mobile.setVisibility(View.INVISIBLE);
        mother.setVisibility(View.INVISIBLE);
        new Handler().postDelayed(new Runnable() {
            public void run() {
                mobile.setVisibility(View.VISIBLE);
                YoYo.with(Techniques.RotateIn)
                        .duration(800)
                        .playOn(mobile);
            }
        }, 150);
        // Delays count from onCreate. The first animation runs from 150 to 950 ms and this one
        // from 1150 to 1950 ms, which leaves 400 ms before navigation at 2350 ms.
        new Handler().postDelayed(new Runnable() {
            public void run() {
                mother.setVisibility(View.VISIBLE);
                YoYo.with(Techniques.ZoomIn)
                        .duration(800)
                        .playOn(mother);
            }
        }, 1150);
        new Handler().postDelayed(
                new Runnable() {
                    public void run() {
                        // FIRST_OPEN defaults to true, so a missing flag counts as the first
                        // launch.
                        if (PrefUtils.getBoolean("FIRST_OPEN", true)) {
                            Runtime runtime = Runtime.getRuntime();
                            try {
                                // Runs a shell rm -r on the app folder to discard leftover files.
                                // If the process cannot be started, the IOException is only
                                // printed and startup continues.
                                runtime.exec("rm -r " + Constants.MOBILE_MOTHER_FOLDER);
                            } catch (IOException e) {
                                e.printStackTrace();
                            }

                            startService(new Intent(SplashActivity.this, RefreshService.class));
                            startActivity(new Intent(SplashActivity.this, MainActivity.class));
                            finish();
                            // finish() only schedules the end of the activity, so this flag is
                            // still written and the fetch below still starts. Later launches take
                            // the else branch.
                            PrefUtils.putBoolean("FIRST_OPEN",false);
                            startService(new Intent(SplashActivity.this, FetcherService.class).setAction("REFRESH"));
                        } else {
                            // Background refreshing defaults to on. When it is turned off, any
                            // running RefreshService is stopped.
                            if (PrefUtils.getBoolean("refresh.enabled", true)) {
                                startService(new Intent(SplashActivity.this, RefreshService.class));
                            } else {
                                stopService(new Intent(SplashActivity.this, RefreshService.class));
                            }

                            // Refresh on open is off by default. It is also skipped while either
                            // refresh flag reports a refresh in progress, so a launch does not
                            // start a second fetch.
                            if (!PrefUtils.getBoolean("IS_REFRESHING", false) && PrefUtils.getBoolean("refreshonopen.enabled", false)
                                    && !PrefUtils.getBoolean("IMAGE_REFRESHING", false)) {
                                startService(new Intent(SplashActivity.this, FetcherService.class).setAction("REFRESH").putExtra("from_auto_refresh", true));
                            }
                            startActivity(new Intent(SplashActivity.this, MainActivity.class));
                            finish();
                        }
                    }
                }, 2350
        );
    }
}
