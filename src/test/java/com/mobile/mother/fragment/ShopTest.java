/*
 * Tests the three non-feed screens in MainActivity. Exchange Rates shows a saved HTML file in a
 * web view under a fixed base URL. Bank Accounts and Contact Us list built-in entries that can be
 * copied whole or by selection, and a contact's numbers can be dialled from a context menu. view()
 * looks up ids in the fragment in the content frame, and list() settles first so the list has
 * loaded.
 */
package com.mobile.mother.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;

import com.mobile.mother.Host;
import com.mobile.mother.MainActivity;
import com.mobile.mother.R;
import com.mobile.mother.utils.Constants;
import com.mobile.mother.view.SwipeWebViewLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class ShopTest {

    /**
     * The base URL the exchange page is loaded with, which is also what its copy action puts on
     * the clipboard.
     */
    private static final String SITE = "http://www.myanmarexchangerate.com/";

    private MainActivity main;

    private View view(int id) {
        return main.getSupportFragmentManager().findFragmentById(R.id.frame_container).getView().findViewById(id);
    }

    private String clipboard() {
        ClipboardManager clipboard = (ClipboardManager) Host.app().getSystemService(Context.CLIPBOARD_SERVICE);
        return clipboard.getPrimaryClip().getItemAt(0).getText().toString();
    }

    private ListView list() throws Exception {
        Host.settle();
        return (ListView) view(android.R.id.list);
    }

    @Test
    public void exchangeShowsTheSavedPage() throws Exception {
        File file = new File(Constants.EXCHANGE_HTML_FILE);
        file.getParentFile().mkdirs();
        // With no file at first, the exchange screen shows its empty view.
        file.delete();
        main = Host.main(10).get();
        assertEquals(View.VISIBLE, view(R.id.nofeed).getVisibility());

        // Once the file exists, a new MainActivity loads its contents as data.
        Files.write(file.toPath(), "<table><tr><td>USD</td><td>1030</td></tr></table>".getBytes());
        main = Host.main(10).get();
        ShadowWebView.LoadDataWithBaseURL page = shadowOf((WebView) view(R.id.content))
                .getLastLoadDataWithBaseURL();
        assertEquals(SITE, page.baseUrl);
        assertTrue(page.data.contains("<td>1030</td>"));

        shadowOf(main).clickMenuItem(R.id.menu_copy);
        assertEquals(SITE, clipboard());
        shadowOf(main).clickMenuItem(R.id.menu_refresh);
        // Refresh passes the exchange screen's own refresh code in the char extra.
        assertEquals('e', shadowOf(Host.app()).getNextStartedService().getCharExtra("intent_refresh_extra", 'x'));

        // Its pull-to-refresh layout, inflated from XML with no web view handed in, takes touches.
        SwipeWebViewLayout inflated = new SwipeWebViewLayout(main, Robolectric.buildAttributeSet().build());
        inflated.addView(new WebView(main));
        // ACTION_DOWN must not be intercepted, even though no web view was handed to the
        // constructor.
        assertFalse(inflated.onInterceptTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0)));
    }

    @Test
    public void bankCopiesAllOrTheSelectedAccounts() throws Exception {
        main = Host.main(11).get();
        shadowOf(main).clickMenuItem(R.id.menu_copy);
        String all = clipboard();
        assertTrue(all.startsWith("KBZ Bank\nBranch: 80th Street, Between 31st & 32nd Streets, Mandalay\n"));
        // Copy with nothing selected yields 8 account blocks separated by blank lines.
        assertEquals(8, all.split("\n\n").length);

        view(R.id.menu_share).performClick();
        // Share needs a selection and shows only a toast without one.
        assertEquals("Please, select at least one item!", ShadowToast.getTextOfLatestToast());

        ListView list = list();
        // A long press at 3 starts selection and the tap adds 1. The copy comes out in list order,
        // block 1 then block 3, 2 blocks in all.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 3, 3);
        list.performItemClick(null, 1, 1);
        view(R.id.menu_copy).performClick();
        String selected = clipboard();
        assertTrue(selected.startsWith(all.split("\n\n")[1] + "\n\nYoma Bank"));
        assertEquals(2, selected.split("\n\n").length);
    }

    @Test
    public void contactTapCallsAPickedNumber() throws Exception {
        main = Host.main(12).get();
        ListView list = list();
        ContactFragment contacts = (ContactFragment) main.getSupportFragmentManager().findFragmentById(R.id.frame_container);
        // Tapping row 2 picks the contact whose numbers the context menu then lists as its 3
        // items.
        list.performItemClick(null, 2, 2);
        ContextMenu menu = new FakeContextMenu();
        contacts.onCreateContextMenu(menu, list, null);
        assertEquals(3, menu.size());
        MenuItem second = menu.getItem(1);
        assertEquals("02-30002", second.getTitle());
        assertTrue(contacts.onContextItemSelected(second));
        Intent call = shadowOf(Host.app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        // The call URI keeps only the digits: 02-30002 dials tel:0230002.
        assertEquals("tel:0230002", call.getDataString());
        // The third menu item is not handled, so the method returns false.
        assertEquals(false, contacts.onContextItemSelected(menu.getItem(2)));

        // In selection mode, copy takes the long-pressed row 9, and no call is started.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 9, 9);
        view(R.id.menu_copy).performClick();
        assertTrue(clipboard().startsWith("Sample Store Accessories Retail & Wholesale Centre (Yangon Branch 2)\nAddress: No.2/3"));
        assertNull(shadowOf(Host.app()).getNextStartedActivity());
    }

    /**
     * A RoboMenu whose ContextMenu header methods do nothing, so onCreateContextMenu can fill it
     * and the test can read its items.
     */
    private static class FakeContextMenu extends RoboMenu implements ContextMenu {
        public ContextMenu setHeaderTitle(int titleRes) { return this; }
        public ContextMenu setHeaderTitle(CharSequence title) { return this; }
        public ContextMenu setHeaderIcon(int iconRes) { return this; }
        public ContextMenu setHeaderIcon(android.graphics.drawable.Drawable icon) { return this; }
        public ContextMenu setHeaderView(View view) { return this; }
        public void clearHeader() { }
    }
}
