/*
 * Drives FetcherService under Robolectric against pages that FeedServer serves from a fresh
 * temporary folder, then checks what a refresh leaves behind: rows in the entries table, images
 * saved under the app folder, preference stamps and notifications. Each test writes response
 * bodies into the folder at the exact path a request maps to. It then calls refresh, which handles
 * one REFRESH intent and waits until the refreshing flags clear, and reads the results through
 * entries. setUp must run first so the server reads this test's folder, the app folder exists and
 * earlier notifications are gone.
 */
package com.mobile.mother.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;

import com.mobile.mother.Host;
import com.mobile.mother.db.DatabaseHelper;
import com.mobile.mother.utils.Constants;
import com.mobile.mother.utils.PrefUtils;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowNotificationManager;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import standin.FeedServer;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FetcherServiceTest {

    /**
     * Request paths with their query strings; FeedServer answers a request with the file at the
     * same relative path under the folder root, so write must be given these exact strings.
     */
    private static final String NEWS_FEED = "www.facebook.com/feeds/page.php?id=427174133996920&format=json";
    private static final String OFFERS = "offers.example/feeds/posts/default?alt=json&max-results=10";
    /**
     * A real image that image copies into the folder; its location comes from the standin.feeds
     * system property, which the test run must set.
     */
    private static final String PNG = System.getProperty("standin.feeds") + "/www.facebook.com/img/news.png";

    @Rule
    public TemporaryFolder feeds = new TemporaryFolder();

    @Before
    public void setUp() throws Exception {
        // The servers start only once per JVM, but each call points them at this test's new
        // folder, so files from earlier tests are not served.
        FeedServer.serve(feeds.getRoot());
        new File(Constants.MOBILE_MOTHER_FOLDER).mkdirs();
        // Clears notifications so the checks see only those that this test's own refresh posts.
        Constants.NOTIF_MGR.cancelAll();
    }

    private void write(String path, String body) throws Exception {
        File file = new File(feeds.getRoot(), path);
        // The path holds slashes for host and folders, so parent folders must exist before
        // writing.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), body.getBytes(StandardCharsets.UTF_8));
    }

    private void image(String name) throws Exception {
        File file = new File(feeds.getRoot(), "www.facebook.com/img/" + name);
        file.getParentFile().mkdirs();
        // Files.copy throws if the target already exists, so each name can be copied only once per
        // test.
        Files.copy(Paths.get(PNG), file.toPath());
    }

    /** The News Feed page with one new entry, whose content holds image name, and one old one. */
    private void newsFeed(String image) throws Exception {
        // The first entry's title holds an HTML entity and its content a relative link, so tests
        // can check that stored rows come out unescaped and with absolute links; the second entry
        // is dated a year before the feed's updated stamp.
        write(NEWS_FEED, "{\"updated\":\"2015-01-10T08:00:00+06:30\",\"entries\":["
                + "{\"title\":\"Prices &amp; rates\",\"published\":\"2015-01-10T07:00:00+06:30\","
                + "\"alternate\":\"https://www.facebook.com/news/1\",\"content\":\"<p><a href=\\\"/news/1\\\">more</a>"
                + "<img src=\\\"https://www.facebook.com/img/" + image + "\\\"></p>\"},"
                + "{\"title\":\"Old\",\"published\":\"2014-01-01T07:00:00+06:30\",\"alternate\":\"x\",\"content\":\"\"}]}");
    }

    private void refresh(char extra) throws Exception {
        Robolectric.buildIntentService(FetcherService.class, new Intent(Host.app(), FetcherService.class)
                .setAction("REFRESH").putExtra("intent_refresh_extra", extra)).create().handleIntent();
        // IS_REFRESHING defaults to true, so the wait can't end before the service has written the
        // flag and then cleared it.
        Host.idleUntil(() -> !PrefUtils.getBoolean("IS_REFRESHING", true));
        Host.settle();
        // IMAGE_REFRESHING defaults to false, so a run that starts no image download does not wait
        // forever.
        Host.idleUntil(() -> !PrefUtils.getBoolean("IMAGE_REFRESHING", false));
    }

    private Cursor entries() {
        // Limits rows to the two pages these tests feed, so rows of other pages don't change the
        // counts.
        return new DatabaseHelper(Host.app()).getEntriesCursor(" WHERE page='News Feed' OR page='Special Offers'");
    }

    private int drawerPosition(int notificationId) {
        Notification notification = shadowOf(Constants.NOTIF_MGR).getNotification(notificationId);
        // Reads the drawer position that tapping the notification would open, from the intent
        // saved in its PendingIntent; -1 means the extra is absent.
        return shadowOf(notification.contentIntent).getSavedIntent().getIntExtra(Constants.STATE_CURRENT_DRAWER_POS, -1);
    }

    @Test
    public void fullRefreshStoresNewEntriesOnce() throws Exception {
        newsFeed("a.png");
        image("a.png");
        write(OFFERS, "{\"feed\":{\"updated\":{\"$t\":\"2015-01-10T09:00:00.000+06:30\"},\"entry\":[{"
                + "\"published\":{\"$t\":\"2015-01-10T08:30:00.000+06:30\"},\"title\":{\"$t\":\"Cases 20% off\"},"
                + "\"content\":{\"$t\":\"<p>All cases</p>\"}}]}}");
        // Every other page gets no file, so FeedServer answers it with 404.
        write("www.myanmarexchangerate.com/index.html", "<html>USD 1030</html>");

        refresh('x');

        Cursor cursor = entries();
        // Only the new News Feed entry and the offer are stored; the old entry is expected to be
        // left out.
        assertEquals(2, cursor.getCount());
        cursor.moveToFirst();
        assertEquals("Special Offers", cursor.getString(1));
        assertEquals("#no4n7ei1m4a8ge3s#", cursor.getString(8));
        cursor.moveToNext();
        long id = cursor.getLong(0);
        assertEquals("Prices & rates", cursor.getString(2));
        // The content's relative link /news/1 must be stored as the absolute URL.
        assertTrue(cursor.getString(4).contains("href=\"https://www.facebook.com/news/1\""));
        assertEquals("https://www.facebook.com/img/a.png", cursor.getString(7));
        assertEquals("https://www.facebook.com/news/1", cursor.getString(8));
        cursor.close();

        assertEquals("<html>USD 1030</html>", new String(Files.readAllBytes(Paths.get(Constants.EXCHANGE_HTML_FILE))));
        // The image is expected as file 0 inside a folder named by the entry's row id.
        assertTrue(new File(Constants.MOBILE_MOTHER_FOLDER + "/" + id + "/0").length() > 0);
        // The stored stamp is the feed's own updated value, kept as it came.
        assertEquals("2015-01-10T08:00:00+06:30", PrefUtils.getString("news_feed_lastupte", null));
        assertTrue(PrefUtils.getString("nav_news_feed_lastupte", "").startsWith("Update: "));
        assertTrue(PrefUtils.getString("nav_special_offer_lastupte", "").startsWith("Update: "));
        assertTrue(PrefUtils.getString("nav_exchange_lastupte", "").startsWith("Update: "));
        // A page that answers 404 writes its error line; the others still land.
        assertTrue(PrefUtils.getString("nav_kumudra_lastupte", "").startsWith("Error: "));
        // Notification ids 0 and 1 are expected to open drawer positions 0 and 9.
        assertEquals(0, drawerPosition(0x0));
        assertEquals(9, drawerPosition(0x1));

        // A second run over unchanged feeds must add no rows and post no notification, so
        // already-stored entries have to be recognised.
        Constants.NOTIF_MGR.cancelAll();
        refresh('x');
        cursor = entries();
        assertEquals(2, cursor.getCount());
        cursor.close();
        ShadowNotificationManager notifications = shadowOf(Constants.NOTIF_MGR);
        assertEquals(0, notifications.size());
    }

    @Test
    public void failedImageIsFetchedByTheNextRun() throws Exception {
        // No image file is written yet, so the first run's download gets a 404.
        newsFeed("late.png");
        refresh('8');
        Cursor cursor = entries();
        cursor.moveToFirst();
        File file = new File(Constants.MOBILE_MOTHER_FOLDER + "/" + cursor.getLong(0) + "/0");
        cursor.close();
        assertFalse(file.exists());
        // The failed image stays listed as pending, one row.
        Cursor[] left = new DatabaseHelper(Host.app()).getImageURL("-1");
        assertEquals(1, left[0].getCount());

        image("late.png");
        refresh('8');
        // Once the file is served, the next run fetches it and the pending list empties.
        assertTrue(file.length() > 0);
        left = new DatabaseHelper(Host.app()).getImageURL("-1");
        assertEquals(0, left[0].getCount());
    }

    @Test
    public void pruningKeepsStarredWhenAsked() throws Exception {
        // Three rows a year old, each title naming its read and starred state.
        ContentValues readOld = Host.entry("News Feed", "read old", "2014-01-01 00:00:00", 1, 0);
        ContentValues starredOld = Host.entry("News Feed", "starred old", "2014-01-01 00:00:00", 1, 1);
        ContentValues unreadOld = Host.entry("News Feed", "unread old", "2014-01-01 00:00:00", 0, 0);
        for (ContentValues values : new ContentValues[]{readOld, starredOld, unreadOld}) {
            values.put("keep", "2014-01-01 00:00:00");
        }
        Host.addEntries(readOld, starredOld, unreadOld);
        // Read rows older than the clean.read setting are pruned, unread ones are not, and
        // keep.star spares starred rows; only the read, unstarred row should go, leaving two.
        PrefUtils.putString("clean.read", "1");
        PrefUtils.putString("clean.uread", "0");
        PrefUtils.putBoolean("keep.star", true);

        refresh('e');

        Cursor cursor = entries();
        assertEquals(2, cursor.getCount());
        while (cursor.moveToNext()) {
            assertFalse("read old".equals(cursor.getString(2)));
        }
        cursor.close();
    }
}
