package com.mobile.mother;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.mobile.mother.utils.PrefUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import standin.FeedServer;

/**
 * Starts the app in its host, Robolectric: launches SplashActivity, lets the splash pass, runs what
 * it starts (RefreshService, MainActivity, the first refresh from the feed servers' stand-in on
 * stubs/feeds) and saves the screen to target/screenshot.png. Run it with the README's command;
 * the default test run leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {

    @Test
    public void launch() throws Exception {
        FeedServer.serve(new File(System.getProperty("standin.feeds")));
        Robolectric.buildActivity(SplashActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2350));

        Host.nextService();
        MainActivity main = Host.<MainActivity>nextActivity().get();
        Host.nextService();
        Host.idleUntil(() -> !PrefUtils.getBoolean("IS_REFRESHING", true)
                && !PrefUtils.getBoolean("IMAGE_REFRESHING", true));
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();

        View screen = main.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        File out = new File("target/screenshot.png");
        try (FileOutputStream fos = new FileOutputStream(out)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
        }
        System.out.println("Screenshot: " + out.getAbsolutePath());
    }
}
