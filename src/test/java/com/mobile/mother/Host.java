package com.mobile.mother;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Looper;

import com.mobile.mother.db.DatabaseHelper;
import com.mobile.mother.parser.DateParser;
import com.mobile.mother.utils.Constants;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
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

    /** Lets half a second pass: the main looper, and short background work (queries, writes). */
    public static void settle() throws InterruptedException {
        for (int i = 0; i < 5; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(60);
        }
        shadowOf(Looper.getMainLooper()).idle();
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

    /** A row of AllFeeds as FetcherService stores it. */
    public static ContentValues entry(String page, String title, String date, int isRead, int fav) {
        ContentValues values = new ContentValues();
        values.put("page", page);
        values.put("title", title);
        values.put("date", date);
        values.put("content", "<p>" + title + "</p>");
        values.put("imgs_u", "#no4n7ei1m4a8ge3s#");
        values.put("is_read", isRead);
        values.put("fav", fav);
        values.put("keep", DateParser.currentSQL());
        values.put("url", "https://www.facebook.com/" + title.replace(' ', '_'));
        return values;
    }

    public static void addEntries(ContentValues... entries) {
        new DatabaseHelper(app()).addEntryItems(new ArrayList<ContentValues>(Arrays.asList(entries)));
    }

    /** MainActivity opened at a drawer position, with its first query done. */
    public static ActivityController<MainActivity> main(int position) throws InterruptedException {
        new java.io.File(Constants.MOBILE_MOTHER_FOLDER).mkdirs();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class,
                new Intent(app(), MainActivity.class).putExtra(Constants.STATE_CURRENT_DRAWER_POS, position)).setup();
        settle();
        return controller;
    }
}
