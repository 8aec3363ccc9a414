/*
 * Robolectric tests of MainActivity's navigation drawer. Each drawer position must show its title
 * and fragment, whether it is reached by a tap, by the launch intent, by a new intent or by a
 * recreated activity. The drawer rows must also show counts and update lines taken from the
 * database and preferences. TITLES and SCREENS are parallel arrays indexed by drawer position, and
 * assertScreen checks both for one position.
 */
package com.mobile.mother;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.mobile.mother.fragment.AllArticleFragment;
import com.mobile.mother.fragment.BankFragment;
import com.mobile.mother.fragment.ContactFragment;
import com.mobile.mother.fragment.ElevenMediaFragment;
import com.mobile.mother.fragment.ExchangeFragment;
import com.mobile.mother.fragment.InternetJournalFragment;
import com.mobile.mother.fragment.KumudraFragment;
import com.mobile.mother.fragment.NewsFeedFragment;
import com.mobile.mother.fragment.SearchFragment;
import com.mobile.mother.fragment.SevenDayNewFragment;
import com.mobile.mother.fragment.SpecialOfferFragment;
import com.mobile.mother.fragment.StarredFragment;
import com.mobile.mother.fragment.UnreadFragment;
import com.mobile.mother.utils.Constants;
import com.mobile.mother.utils.PrefUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Expected action bar titles for drawer positions 0 to 12, in the same order as SCREENS.
     */
    private static final String[] TITLES = {"All Articles", "Unread", "Starred", "Search", "News Feed",
            "7 Day News", "Eleven Media Group", "Kumudra Journal", "Internet Journal", "Special Offers",
            "Exchange Rates", "Bank Accounts", "Contact Us"};
    private static final Class<?>[] SCREENS = {AllArticleFragment.class, UnreadFragment.class,
            StarredFragment.class, SearchFragment.class, NewsFeedFragment.class, SevenDayNewFragment.class,
            ElevenMediaFragment.class, KumudraFragment.class, InternetJournalFragment.class,
            SpecialOfferFragment.class, ExchangeFragment.class, BankFragment.class, ContactFragment.class};

    private static Fragment shown(MainActivity main) {
        return main.getSupportFragmentManager().findFragmentById(R.id.frame_container);
    }

    private static void assertScreen(MainActivity main, int position) {
        assertEquals(TITLES[position], main.getSupportActionBar().getTitle());
        assertEquals(SCREENS[position], shown(main).getClass());
    }

    @Test
    public void drawerOpensEachScreen() throws Exception {
        MainActivity main = Host.main(0).get();
        ListView drawer = (ListView) main.findViewById(R.id.list_slidermenu);
        for (int position = 0; position < TITLES.length; position++) {
            // performItemClick passes the position as both position and id. settle lets the
            // fragment transaction and its first query finish before the check.
            drawer.performItemClick(null, position, position);
            Host.settle();
            assertScreen(main, position);
        }
    }

    @Test
    public void notificationPositionSelectsTheScreen() throws Exception {
        // Starts with no notifications, then posts ids 0 and 1, so the test can see which one the
        // screen at position 9 cancels.
        Constants.NOTIF_MGR.cancelAll();
        Constants.NOTIF_MGR.notify(0x0, new Notification());
        Constants.NOTIF_MGR.notify(0x1, new Notification());
        ActivityController<MainActivity> controller = Host.main(9);
        assertScreen(controller.get(), 9);
        // Special Offers, when shown, cancels its own notification only.
        assertNull(shadowOf(Constants.NOTIF_MGR).getNotification(0x1));
        assertNotNull(shadowOf(Constants.NOTIF_MGR).getNotification(0x0));
        // A new intent to the running activity must switch the screen, here back to position 0.
        controller.newIntent(new Intent(Host.app(), MainActivity.class).putExtra(Constants.STATE_CURRENT_DRAWER_POS, 0));
        Host.settle();
        assertScreen(controller.get(), 0);

        ((ListView) controller.get().findViewById(R.id.list_slidermenu)).performItemClick(null, 11, 11);
        // After a tap on position 11, recreate() runs save and restore, so position 11 must come
        // back from the saved state rather than from an intent extra.
        controller.recreate();
        Host.settle();
        assertScreen(controller.get(), 11);
    }

    @Test
    public void countersAndUpdateLinesFollowTheDatabase() throws Exception {
        // Four rows: three on News Feed (a unread, b unread and starred, c read) and one unread
        // row on Kumudra Journal.
        Host.addEntries(Host.entry("News Feed", "a", "2015-01-01 10:00:00", 0, 0),
                Host.entry("News Feed", "b", "2015-01-02 10:00:00", 0, 1),
                Host.entry("News Feed", "c", "2015-01-03 10:00:00", 1, 0),
                Host.entry("Kumudra Journal", "d", "2015-01-03 10:00:00", 0, 0));
        // An update line stored under the News Feed row's preference key; the drawer row must show
        // it exactly as stored.
        PrefUtils.putString("nav_news_feed_lastupte", "Update: 03 Jan 2015, 10:00 AM ");
        MainActivity main = Host.main(0).get();
        ListView drawer = (ListView) main.findViewById(R.id.list_slidermenu);

        // Expected counters for positions 0 to 4: All Articles 4 (every row), Unread 3 (a, b, d),
        // Starred 1 (b), Search 0, News Feed 2 (its unread a and b).
        String[] counters = {"4", "3", "1", "0", "2"};
        for (int position = 0; position < counters.length; position++) {
            View row = drawer.getAdapter().getView(position, null, drawer);
            TextView counter = (TextView) row.findViewById(R.id.counter);
            assertEquals(counters[position], counter.getText().toString());
            // Among these five rows, Search at position 3 is the one whose counter is hidden.
            assertEquals(position == 3 ? View.GONE : View.VISIBLE, counter.getVisibility());
        }
        View newsFeed = drawer.getAdapter().getView(4, null, drawer);
        assertEquals("Update: 03 Jan 2015, 10:00 AM ", ((TextView) newsFeed.findViewById(R.id.update)).getText().toString());
        // Position 5 has no stored update line, so its update view is hidden.
        assertEquals(View.GONE, drawer.getAdapter().getView(5, null, drawer).findViewById(R.id.update).getVisibility());
        assertTrue(drawer.getAdapter().getView(4, null, drawer).findViewById(R.id.header).getVisibility() == View.VISIBLE);
    }
}
