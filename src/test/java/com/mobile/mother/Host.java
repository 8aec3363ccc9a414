package com.mobile.mother;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.function.BooleanSupplier;

/**
 * The host's part in tests and the launcher: runs what the app starts, as the system would.
 */
public class Host {

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Runs the main looper, with short sleeps for other threads, until done holds (20 s at most). */
    public static void idleUntil(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        shadowOf(Looper.getMainLooper()).idle();
        if (!done.getAsBoolean()) {
            throw new AssertionError("timed out");
        }
    }

    /** Starts the next activity that the app asked for and returns it. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> ActivityController<T> nextActivity() throws Exception {
        Intent intent = shadowOf(app()).getNextStartedActivity();
        Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup();
    }

    /** Runs the next service that the app started: an IntentService handles its intent. */
    @SuppressWarnings("unchecked")
    public static Service nextService() throws Exception {
        Intent intent = shadowOf(app()).getNextStartedService();
        Class<?> type = Class.forName(intent.getComponent().getClassName());
        if (IntentService.class.isAssignableFrom(type)) {
            return Robolectric.buildIntentService((Class<IntentService>) type, intent).create().handleIntent().get();
        }
        return Robolectric.buildService((Class<Service>) type, intent).create().startCommand(0, 1).get();
    }
}
