/*
 * Robolectric tests of the article lists in MainActivity and of the EntryActivity opened from
 * them. They cover order and hiding of read entries, refresh, selection actions, delete, opening
 * an entry and returning, recovery after the process dies, and search. setUp stores four entries
 * before each test: three on News Feed (Gold unread on Jan 1, Exchange read on Jan 3, Rice unread
 * on Jan 2) and one unread, starred Kumudra entry on Jan 4. Each test opens MainActivity at a
 * drawer position and works through the shown fragment's views.
 */
package com.mobile.mother.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.SearchView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.mobile.mother.EntryActivity;
import com.mobile.mother.Host;
import com.mobile.mother.MainActivity;
import com.mobile.mother.R;
import com.mobile.mother.db.DatabaseHelper;
import com.mobile.mother.model.EntryItem;
import com.mobile.mother.utils.Constants;
import com.mobile.mother.utils.ExtraUtils;
import com.mobile.mother.utils.PrefUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class ArticleListTest {

    private MainActivity main;

    @Before
    public void setUp() {
        Host.addEntries(Host.entry("News Feed", "Gold prices", "2015-01-01 10:00:00", 0, 0),
                Host.entry("News Feed", "Exchange rates", "2015-01-03 10:00:00", 1, 0),
                Host.entry("News Feed", "Rice prices", "2015-01-02 10:00:00", 0, 0),
                Host.entry("Kumudra Journal", "Election rates", "2015-01-04 10:00:00", 0, 1));
    }

    private ListView list() {
        return (ListView) main.findViewById(android.R.id.list);
    }

    /**
     * Looks inside the fragment in the content frame rather than the whole activity, so ids
     * resolve within the shown screen.
     */
    private View view(int id) {
        return main.getSupportFragmentManager().findFragmentById(R.id.frame_container).getView().findViewById(id);
    }

    private List<String> titles() {
        List<String> titles = new ArrayList<String>();
        for (int i = 0; i < list().getCount(); i++) {
            titles.add(((EntryItem) list().getItemAtPosition(i)).getTitle());
        }
        return titles;
    }

    /**
     * where is appended as given, so callers pass either a leading space and WHERE clause or an
     * empty string for all rows.
     */
    private Cursor rows(String where) {
        return new DatabaseHelper(Host.app()).getEntriesCursor(where);
    }

    @Test
    public void listShowsItsPageNewestFirst() throws Exception {
        main = Host.main(4).get();
        // Newest first by date: Exchange (Jan 3), Rice (Jan 2), Gold (Jan 1).
        assertEquals(List.of("Exchange rates", "Rice prices", "Gold prices"), titles());
        assertEquals(View.VISIBLE, list().getVisibility());

        // Changing hide_read by itself reloads the open list, which drops the read Exchange entry.
        PrefUtils.putBoolean("hide_read", true);
        Host.settle();
        assertEquals(List.of("Rice prices", "Gold prices"), titles());

        // Eleven Media has no entries, so the empty view shows and the list hides.
        main = Host.main(6).get();
        assertEquals(View.VISIBLE, view(R.id.nofeed).getVisibility());
        assertEquals(View.GONE, list().getVisibility());
    }

    @Test
    public void refreshStartsItsFeedAndReloadsWhenDone() throws Exception {
        main = Host.main(4).get();
        shadowOf(main).clickMenuItem(R.id.menu_refresh);
        Intent refresh = shadowOf(Host.app()).getNextStartedService();
        // The News Feed refresh carries its own feed code as a char extra.
        assertEquals('8', refresh.getCharExtra("intent_refresh_extra", 'x'));

        SwipeRefreshLayout swipe = (SwipeRefreshLayout) view(R.id.container);
        // The swipe spinner follows IS_REFRESHING. Turning it false also reloads the list, which
        // then starts with the newer Fuel entry.
        PrefUtils.putBoolean("IS_REFRESHING", true);
        assertTrue(swipe.isRefreshing());
        Host.addEntries(Host.entry("News Feed", "Fuel prices", "2015-01-05 10:00:00", 0, 0));
        PrefUtils.putBoolean("IS_REFRESHING", false);
        Host.settle();
        assertFalse(swipe.isRefreshing());
        assertEquals("Fuel prices", titles().get(0));

        // While images download a refresh is refused.
        PrefUtils.putBoolean("IMAGE_REFRESHING", true);
        shadowOf(main).clickMenuItem(R.id.menu_refresh);
        assertNull(shadowOf(Host.app()).getNextStartedService());
        assertEquals("Please, wait for image download!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void selectionMarksAndDeletesTheChosenEntries() throws Exception {
        main = Host.main(4).get();
        // A long press at 1 starts selection with Rice, and the tap at 2 adds Gold. Marking them
        // read leaves all 3 News Feed rows read.
        list().getOnItemLongClickListener().onItemLongClick(list(), null, 1, 1);
        assertEquals(View.VISIBLE, view(R.id.bottom_menu_container).getVisibility());
        list().performItemClick(null, 2, 2);
        view(R.id.menu_mark_as_read).performClick();
        Host.settle();
        assertEquals(3, rows(" WHERE page='News Feed' AND is_read=1").getCount());

        // A long press at 0 selects Exchange alone, so confirming delete leaves Rice and Gold.
        list().getOnItemLongClickListener().onItemLongClick(list(), null, 0, 0);
        view(R.id.menu_delete).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.settle();
        assertEquals(List.of("Rice prices", "Gold prices"), titles());

        // Delete all on a feed page clears that page, and the Kumudra entry remains as the 1 row
        // left.
        shadowOf(main).clickMenuItem(R.id.menu_delete_all);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.settle();
        assertEquals(0, rows(" WHERE page='News Feed'").getCount());
        assertEquals(1, rows("").getCount());

        // On the Unread screen there is no mark-as-unread button. Mark all read leaves zero unread
        // rows and an empty list.
        main = Host.main(1).get();
        assertEquals(View.GONE, view(R.id.menu_mark_as_unread).getVisibility());
        shadowOf(main).clickMenuItem(R.id.menu_mark_all_read);
        Host.settle();
        assertEquals(0, rows(" WHERE is_read=0").getCount());
        assertEquals(View.VISIBLE, view(R.id.nofeed).getVisibility());

        // All Articles deletes every entry, with its image folder.
        Cursor left = rows("");
        left.moveToFirst();
        // A folder named by the remaining row's id (column 0) under the app folder. Delete all on
        // All Articles must remove it in the background, hence idleUntil.
        File folder = new File(Constants.MOBILE_MOTHER_FOLDER, String.valueOf(left.getLong(0)));
        folder.mkdirs();
        main = Host.main(0).get();
        shadowOf(main).clickMenuItem(R.id.menu_delete_all);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idleUntil(() -> !folder.exists());
        assertEquals(0, rows("").getCount());
    }

    @Test
    public void tapOpensTheEntryAndTheListKeepsItsPlace() throws Exception {
        // 30 Internet Journal entries dated 1 Feb 2015 at hour i/2 and minute i (i=10 gives 05:10,
        // i=39 gives 19:39), all newer than setUp's rows, so position 20 sits deep in All
        // Articles.
        for (int i = 10; i < 40; i++) {
            Host.addEntries(Host.entry("Internet Journal", "Story " + i, String.format("2015-02-01 %02d:%02d:00", i / 2, i), 0, 0));
        }
        main = Host.main(0).get();
        // The tap opens EntryActivity for a result; the test then builds that activity from the
        // captured intent itself.
        list().performItemClick(null, 20, 20);
        ShadowActivity.IntentForResult opened = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(EntryActivity.class.getName(), opened.intent.getComponent().getClassName());
        EntryItem item = (EntryItem) list().getItemAtPosition(20);

        EntryActivity entry = Robolectric.buildActivity(EntryActivity.class, opened.intent).setup().get();
        Host.settle();
        assertEquals(item.getPage(), entry.getSupportActionBar().getTitle());
        // Opening the entry marks it read and titles the action bar with its page.
        assertEquals(1, rows(" WHERE is_read=1 AND id=" + item.getID()).getCount());
        shadowOf(entry).clickMenuItem(R.id.menu_star);
        assertEquals(1, new DatabaseHelper(Host.app()).getFav(item.getID()));

        // "More", then delete: the entry goes and the next one shows.
        EntryItem next = (EntryItem) list().getItemAtPosition(21);
        deleteFromMoreMenu(entry);
        assertEquals(0, rows(" WHERE id=" + item.getID()).getCount());

        entry.onBackPressed();
        Intent result = shadowOf(entry).getResultIntent();
        // The result extra holds an entry id, here the entry shown after the delete. After the
        // reload that entry has moved up from 21 to 20, which must be the first visible position.
        assertEquals(next.getID(), result.getLongExtra("intent_result_selected_position", -1));
        shadowOf(main).receiveResult(opened.intent, Activity.RESULT_OK, result);
        Host.settle();
        assertEquals(20, list().getFirstVisiblePosition());
    }

    /**
     * Opens the More popup, taps its first item (delete) and confirms the dialog.
     */
    private static void deleteFromMoreMenu(EntryActivity entry) throws Exception {
        shadowOf(entry).clickMenuItem(R.id.menu_more);
        ViewGroup popup = (ViewGroup) shadowOf(Host.app()).getLatestPopupWindow().getContentView();
        // The popup's content view may be the ListView itself or a container whose first child is
        // the ListView.
        ListView popupList = popup instanceof ListView ? (ListView) popup : (ListView) popup.getChildAt(0);
        popupList.performItemClick(null, 0, 0);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.settle();
    }

    private ActivityController<EntryActivity> open(int position) throws Exception {
        list().performItemClick(null, position, position);
        ActivityController<EntryActivity> entry = Robolectric.buildActivity(EntryActivity.class,
                shadowOf(main).getNextStartedActivityForResult().intent).setup();
        Host.settle();
        return entry;
    }

    @Test
    public void deletingTheLastEntryShowsTheOneBefore() throws Exception {
        // With hide_read on, News Feed shows Rice then Gold. Deleting Gold, the last row at 1,
        // must move to Rice instead of closing, and Rice is marked read once shown.
        PrefUtils.putBoolean("hide_read", true);
        main = Host.main(4).get();
        EntryActivity entry = open(1).get();
        deleteFromMoreMenu(entry);
        assertFalse(entry.isFinishing());
        assertEquals(0, rows(" WHERE title='Gold prices'").getCount());
        assertEquals(1, rows(" WHERE title='Rice prices' AND is_read=1").getCount());
    }

    @Test
    public void entryReopenedAfterTheProcessDiedReloadsItsList() throws Exception {
        main = Host.main(4).get();
        ActivityController<EntryActivity> entry = open(0);
        Bundle saved = new Bundle();
        entry.saveInstanceState(saved).pause().stop().destroy();
        // The process dies, and the entry it showed is then deleted.
        new DatabaseHelper(Host.app()).deleteOneEntry(((EntryItem) list().getItemAtPosition(0)).getID());
        // Emptying both static entry lists, ExtraUtils.EntryItems and EntryActivity's private
        // EntryItems through reflection, matches a new process in which they start empty.
        ExtraUtils.EntryItems = new ArrayList<EntryItem>();
        Field entries = EntryActivity.class.getDeclaredField("EntryItems");
        entries.setAccessible(true);
        entries.set(null, new ArrayList<EntryItem>());

        // Its menu is built and its state saved while the query still waits.
        CountDownLatch query = new CountDownLatch(1);
        // Holds the AsyncTask serial executor until the latch drops, so the recreated entry's own
        // query stays queued while setup and saveInstanceState run.
        AsyncTask.execute(() -> {
            try {
                query.await(5, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        });
        entry = Robolectric.buildActivity(EntryActivity.class).setup(saved);
        entry.saveInstanceState(saved);
        query.countDown();
        Host.settle();
        assertFalse(entry.get().isFinishing());
        // With the shown Exchange entry gone, the reload falls to Rice, which is shown and marked
        // read.
        assertEquals(1, rows(" WHERE title='Rice prices' AND is_read=1").getCount());

        // With nothing left to show it closes, and later background work still runs.
        entry.saveInstanceState(saved).pause().stop().destroy();
        // Every News Feed row is deleted, so the restored entry has nothing to show and must
        // finish.
        new DatabaseHelper(Host.app()).deleteAll(" WHERE page='News Feed'");
        entries.set(null, new ArrayList<EntryItem>());
        entry = Robolectric.buildActivity(EntryActivity.class).setup(saved);
        Host.settle();
        assertTrue(entry.get().isFinishing());
        entry.pause().stop().destroy();
        // Proves the serial background executor is not left blocked after the activity closes.
        CountDownLatch later = new CountDownLatch(1);
        AsyncTask.execute(later::countDown);
        assertTrue(later.await(5, TimeUnit.SECONDS));
    }

    @Test
    public void searchListsMatchingTitlesInBold() throws Exception {
        main = Host.main(3).get();
        ((SearchView) view(R.id.searchView)).setQuery("rates", false);
        Host.settle();
        // Titles containing "rates" come back with the match wrapped in <b>, newest first:
        // Election (Jan 4) before Exchange (Jan 3).
        assertEquals(List.of("Election <b>rates</b>", "Exchange <b>rates</b>"), titles());
    }
}
