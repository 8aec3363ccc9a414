/*
 * Shows a swipeable set of stored articles, one page each, and reports a chosen entry ID back to
 * the caller when it closes. Entries live in the static EntryItems list, which both nested
 * fragment and adapter classes read. On a normal start the list is taken from ExtraUtils; after a
 * restart with an empty ExtraUtils list it is rebuilt by QueryTask from the saved where clause.
 * Each page change goes through RefreshUI, which marks the entry read, updates the action bar and
 * rebuilds the menu. Fragments that resume before the list is filled poll for it with WaitTask.
 */
package com.mobile.mother;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.ShareActionProvider;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.mobile.mother.db.DatabaseHelper;
import com.mobile.mother.model.EntryItem;
import com.mobile.mother.parser.DateParser;
import com.mobile.mother.utils.Constants;
import com.mobile.mother.utils.ExtraUtils;
import com.mobile.mother.view.RectFixWebView;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;

import org.sil.palaso.Graphite;

/**
 * 副報導的頁面的Activity
 */
public class EntryActivity extends ActionBarActivity {

    /**
     * Passed in by the caller and saved across restarts; getResultID uses it to pick which entry
     * ID to return (1 and 2 select a search, any other value returns the current entry).
     */
    private static int requestCode;
    /**
     * Shared with WebViewFragment, EntryPagerAdapter and WaitTask's background thread, which polls
     * it. Volatile so that thread sees the new list once QueryTask's onPostExecute assigns it.
     */
    private static volatile ArrayList<EntryItem> EntryItems = new ArrayList<>();
    private ViewPager mPager;
    private EntryPagerAdapter mPagerAdapter = null;

    /**
     * Index into EntryItems of the page on screen; the star, share, delete, mark-as-unread and
     * copy actions all act on this entry.
     */
    private int selectedPos;
    private String page;

    private ActionBar actionbar;


    /**
     * Whether the current entry is starred; RefreshUI sets it and onCreateOptionsMenu reads it to
     * choose the star's title and icon.
     */
    private boolean fav = false;
    private Context mContext;

    /**
     * The query filter handed to DatabaseHelper.getEntriesCursor when the list must be rebuilt; it
     * is saved in onSaveInstanceState so a restart can repeat the same query.
     */
    private String whereClause;
    /**
     * Entry ID restored from saved state; QueryTask uses it to reopen the same entry, and
     * getResultID returns it while the list is still empty.
     */
    private Long resultID;


    private static final String BUNDLE_POS = "bundle_pos";

    /**
     * Both are prefixes of an HTML src attribute; replaceImage swaps a remote src value for a file
     * path by replacing SRC + url with SRC_FILE + path.
     */
    private static final String SRC = "src=\"";
    private static final String SRC_FILE = "src=\"file://";

    private static final String TITLE_START = "<h1>";
    private static final String TITLE_END = "</h1>";

    /**
     * Wraps the entry's formatted date under the title; the CSS gives p.subtitle its grey text and
     * top and bottom borders.
     */
    private static final String SUBTITLE_START = "<p class='subtitle'>";
    private static final String SUBTITLE_END = "</p>";


    private static final String HTML_START = "<html>";
    private static final String HTML_END = "</html>";

    private static final String BODY_START = "<body>";
    private static final String BODY_END = "</body>";
    /**
     * Format pattern for an entry's image folder; %s is filled with the entry ID, and each
     * downloaded image sits inside it under its index in the URL list, such as 0, 1, 2.
     */
    private static final String MobileMotherFolderPath =Constants.MOBILE_MOTHER_FOLDER + File.separator + "%s" + File.separator;
    private static final String PLAY_STORE_LINK = "https://play.google.com/store/apps/details?id=com.mobile.mother";

    /**
     * Colours spliced into the CSS string below.
     */
    private static final String SUBTITLE_BORDER_COLOR = "solid #ddd";
    private static final String SUBTITLE_COLOR = "#666666";
    private static final String BUTTON_COLOR = "#52A7DF";
    private static final String TEXT_COLOR = "#000000";
    private static final String BACKGROUND_COLOR = "#f6f6f6";

    /**
     * Base URL for loadDataWithBaseURL, so relative URLs in the generated page resolve against the
     * app's asset folder.
     */
    private static final String ASSETS = "file:///android_asset/";

    /**
     * Head block placed before every article body: it declares the font face from the Graphite
     * constants, sets page, heading, subtitle, list and button styles, and adds a viewport meta
     * tag so the page width follows the device width.
     */
    private static final String CSS = "<head>"
            + "<style type='text/css'> "
            + "@font-face {font-family: '"
            + Graphite.ZAWGYI
            + "'; src: url('"
            + Graphite.SMART_ZAWGYI_PRO_TT
            + "');"
            + "}"
            + "body {max-width: 100%; margin: 1.2em 0.3cm 0.3cm 0.2cm; font-family: 'zawgyi'; color: "
            + TEXT_COLOR
            + "; background-color:"
            + BACKGROUND_COLOR
            + "; line-height: 140%} "
            + "* {max-width: 100%; word-break: break-word}"
            + "h1, h2 {font-weight: normal; line-height: 130%} "
            + "h1 {font-family: 'zawgyi'; font-size: 170%; margin-bottom: 0.1em} "
            + "h2 {font-size: 140%} "
            + "a {color: #0099CC}"
            + "h1 a {color: inherit; text-decoration: none}"
            + "img {height: auto} "
            + "pre {white-space: pre-wrap;} "
            + "blockquote {margin: 0.8em 0 0.8em 1.2em; padding: 0} "
            + "p {margin: 0.8em 0 0.8em 0} "
            + "p.subtitle {color: " + SUBTITLE_COLOR + "; border-top:1px " + SUBTITLE_BORDER_COLOR + "; border-bottom:1px " + SUBTITLE_BORDER_COLOR + "; padding-top:2px;" +
            " padding-bottom:2px; font-weight:800 } "
            + "ul, ol {margin: 0 0 0.8em 0.6em; padding: 0 0 0 1em} "
            + "ul li, ol li {margin: 0 0 0.8em 0; padding: 0} "
            + "div.button-section {padding: 0.4cm 0; margin: 0; text-align: center} "
            + ".button-section p {margin: 0.1cm 0 0.2cm 0}"
            + ".button-section p.marginfix {margin: 0.5cm 0 0.5cm 0}"
            + ".button-section input, .button-section a {font-family: 'zawgyi'; font-size: 100%; color: #FFFFFF; background-color: " + BUTTON_COLOR + "; text-decoration: none; border: none; border-radius:0.2cm; padding: 0.3cm}"
            + " </style>"
            + "<meta name='viewport' content='width=device-width'/>"
            + "</head>";


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_entry);
        mPager = (ViewPager) findViewById(R.id.view_pager);




        // A non-empty ExtraUtils list means the caller prepared the entries, so position, request
        // code and filter come from the intent; otherwise the list is rebuilt from saved state.
        if (ExtraUtils.EntryItems.size() > 0) {
            Intent intent = getIntent();
            // The shared list now refers to the same list object as ExtraUtils, so removals made
            // here show in both.
            EntryItems = ExtraUtils.EntryItems;

            selectedPos = intent.getIntExtra(
                    "intent_extra_selected_position", 0);
            requestCode = intent.getIntExtra("intent_request_code",
                    0);
            whereClause = intent
                    .getStringExtra("intent_extra_where_clause");

            setView();
        } else {
            // These keys match the ones onSaveInstanceState writes; the position key holds an
            // entry ID there, not a list index.
            requestCode = savedInstanceState
                    .getInt("intent_request_code");
            whereClause = savedInstanceState
                    .getString("intent_extra_where_clause");
            resultID = savedInstanceState
                    .getLong("intent_extra_selected_position");

            // Runs the saved filter off the UI thread; its onPostExecute calls setView, or
            // finishes when the query returns nothing.
            new QueryTask().execute(whereClause);
        }

        // Kept for the dialogs and toasts created inside anonymous listeners.
        mContext = this;
    }

    /**
     * 設定ActionBar和ViewPager
     */
    public void setView() {
        // Called after the list is ready and again after a delete, so each call builds a new
        // adapter that reads the list's current size.
        actionbar = getSupportActionBar();
        actionbar.setDisplayHomeAsUpEnabled(true);

        mPagerAdapter = new EntryPagerAdapter(getSupportFragmentManager());
        mPager.setAdapter(mPagerAdapter);
        // The listener is registered after the jump, so the explicit RefreshUI call at the end
        // handles the initial page.
        mPager.setCurrentItem(selectedPos);
        mPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

                                           @Override
                                           public void onPageScrolled(int position,
                                                                      float positionOffset,
                                                                      int positionOffsetPixels) {
                                           }

                                           @Override
                                           public void onPageSelected(int position) {
                                               // Keeps the shared index in step with the pager
                                               // before RefreshUI reads it.
                                               selectedPos = position;
                                               RefreshUI();
                                           }

                                           @Override
                                           public void onPageScrollStateChanged(int state) {
                                           }
                                       }
        );

        // Marks the first shown entry read and fills in the action bar; without it the starting
        // page would stay unread.
        RefreshUI();

    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Saves an entry ID rather than a position, because after a restart the rebuilt list may
        // be ordered or filtered differently and QueryTask finds the entry by ID.
        outState.putString("intent_extra_where_clause", whereClause);
        outState.putInt("intent_request_code", requestCode);
        outState.putLong("intent_extra_selected_position",
                getResultID());
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onBackPressed() {

        // Back and Up both return the ID from getResultID under the same key.
        Intent intent = new Intent();
        intent.putExtra("intent_result_selected_position",
                getResultID());
        setResult(RESULT_OK, intent);

        finish();
    }

    /*
     * ActionBar Menu
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // No menu until the list has loaded; setView asks for it again.
        if (EntryItems.isEmpty())
            return false;
        // Load layout
        getMenuInflater().inflate(R.menu.entry_menu, menu);


        // Set Star Menu
        if (fav) menu.findItem(R.id.menu_star).setTitle(R.string.menu_unstar)
                .setIcon(R.drawable.ic_action_rating_important);

        // An empty URL or one equal to the marker string falls back to the store link, so sharing
        // always has something to send.
        String link = EntryItems.get(selectedPos).getURL();
        if (link.equals("#no4n7ei1m4a8ge3s#") || link.isEmpty())
            link = PLAY_STORE_LINK;

        // Share the title and link of the current entry.
        ShareActionProvider mShareActionProvider = (ShareActionProvider) MenuItemCompat
                .getActionProvider(menu.findItem(R.id.menu_share));
        // The share intent is bound to the current entry; RefreshUI invalidates the menu on each
        // page change so this runs again with the new entry.
        mShareActionProvider
                .setShareIntent(new Intent(Intent.ACTION_SEND)
                        .putExtra(Intent.EXTRA_SUBJECT,
                                EntryItems.get(selectedPos).getTitle())
                        .putExtra(Intent.EXTRA_TEXT, link)
                        .setType("text/plain"));

        // Returns the superclass result so the inflated menu is shown.
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // Up behaves like back: returns the result ID and closes.
                Intent intent = new Intent();
                intent.putExtra("intent_result_selected_position",
                        getResultID());
                setResult(RESULT_OK, intent);

                finish();
                return true;
            case R.id.menu_star:
                // Toggles in memory and in the database together, so the item and the stored row
                // agree; the star's title and icon are swapped to match.
                fav = !fav;

                DatabaseHelper db = new DatabaseHelper(this);
                if (fav) {
                    EntryItems.get(selectedPos).setFav(1);
                    db.setFav(EntryItems.get(selectedPos).getID(), 1);
                    item.setTitle(R.string.menu_unstar).setIcon(
                            R.drawable.ic_action_rating_important);
                } else {
                    EntryItems.get(selectedPos).setFav(0);
                    db.setFav(EntryItems.get(selectedPos).getID(), 0);
                    item.setTitle(R.string.menu_star).setIcon(
                            R.drawable.ic_action_rating_not_important);
                }

                // Animates the star's action view; this relies on the item being shown in the
                // action bar so findViewById can find its view.
                YoYo.with(Techniques.FlipInX).duration(500)
                        .playOn(findViewById(R.id.menu_star));


                db.close();
                return true;
            case R.id.menu_more:
                // The popup is anchored to the action view of the more item; if that view is not
                // found, nothing opens but the click still counts as handled.
                View MenuMore = findViewById(R.id.menu_more);
                if (MenuMore != null) {
                    PopupMenu popupMenu = new PopupMenu(EntryActivity.this, MenuMore);
                    MenuInflater menuInflater = popupMenu.getMenuInflater();
                    menuInflater.inflate(R.menu.entry_popup, popupMenu.getMenu());
                    popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {

                        @Override
                        public boolean onMenuItemClick(MenuItem item) {
                            switch (item.getItemId()) {
                                case R.id.menu_delete:
                                    // Asks for confirmation first; the row is deleted only when OK
                                    // is pressed, and Cancel just closes the dialog.
                                    AlertDialog.Builder builder = new AlertDialog.Builder(
                                            mContext);
                                    builder.setTitle(R.string.menu_delete);
                                    builder.setMessage(String
                                            .format("Are you sure you want to %s? This action can not be undone. Please, confirm you want to proceed.",
                                                    getString(R.string.menu_delete)
                                                            .toLowerCase(Locale.ENGLISH)));
                                    builder.setPositiveButton(android.R.string.ok,
                                            new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    DatabaseHelper db = new DatabaseHelper(
                                                            getBaseContext());
                                                    // Deletes by entry ID from the database, then
                                                    // removes the entry from the in-memory list at the
                                                    // same index.
                                                    db.deleteOneEntry(EntryItems.get(selectedPos)
                                                            .getID());
                                                    db.close();

                                                    EntryItems.remove(selectedPos);
                                                    if (EntryItems.size() > 0) {
                                                        // When the last page was deleted, the index now
                                                        // equals the size and steps back; for example, size
                                                        // 3 at index 2 becomes size 2 at index 1.
                                                        if (selectedPos == EntryItems.size())
                                                            selectedPos--;
                                                        setView();

                                                    } else {
                                                        // With nothing left to show, returns -1 and closes
                                                        // instead of rebuilding the pager.
                                                        long resultID = -1;
                                                        Intent intent = new Intent();
                                                        intent.putExtra(
                                                                "intent_result_selected_position",
                                                                resultID);
                                                        setResult(RESULT_OK,
                                                                intent);

                                                        finish();
                                                    }
                                                }
                                            }
                                    );
                                    builder.setNegativeButton(android.R.string.cancel, null);
                                    AlertDialog dialog = builder.create();
                                    dialog.show();

                                    return true;

                                case R.id.menu_mark_as_unread:

                                    AlertDialog.Builder builder2 = new AlertDialog.Builder(
                                            mContext);
                                    builder2.setTitle(R.string.menu_mark_as_unread);
                                    builder2.setMessage(String
                                            .format("Are you sure you want to %s? Please, confirm you want to proceed.",
                                                    getString(R.string.menu_mark_as_unread)
                                                            .toLowerCase(Locale.ENGLISH)));
                                    builder2.setPositiveButton(android.R.string.ok,
                                            new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    // Writes unread to the database and to the in-memory
                                                    // item, then closes at once so the caller gets the
                                                    // result while the entry is still unread.
                                                    DatabaseHelper db = new DatabaseHelper(
                                                            mContext);
                                                    db.setIsRead(
                                                            EntryItems.get(selectedPos).getID(),
                                                            0);
                                                    db.close();

                                                    EntryItems.get(selectedPos).setIs_Read(0);

                                                    // With request code 2, getResultID's forward search
                                                    // starts at the current index, which is now unread,
                                                    // so this entry's own ID is returned.
                                                    Intent intent = new Intent();
                                                    intent.putExtra(
                                                            "intent_result_selected_position",
                                                            getResultID());
                                                    setResult(RESULT_OK, intent);

                                                    finish();
                                                }
                                            });
                                    builder2.setNegativeButton(android.R.string.cancel, null);
                                    AlertDialog dialog2 = builder2.create();
                                    dialog2.show();

                                    return true;

                                case R.id.menu_copy:
                                    // Same link fallback as the share action, copied to the
                                    // clipboard as plain text.
                                    String link = EntryItems.get(selectedPos).getURL();
                                    if (link.equals("#no4n7ei1m4a8ge3s#") || link.isEmpty())
                                        link = PLAY_STORE_LINK;

                                    ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                                    ClipData clip = ClipData
                                            .newPlainText("Copied Text", link);
                                    clipboard.setPrimaryClip(clip);
                                    Toast.makeText(mContext, R.string.copied_link, Toast.LENGTH_SHORT).show();

                                    return true;
                            }
                            // Only the three popup items are handled here; any other id is left
                            // unhandled.
                            return false;
                        }
                    });
                    popupMenu.show();
                }

                // Reported as handled even when no popup opened.
                return true;
            default:
                // Any other item is left to the framework.
                return false;
        }
    }

    /**
     * Picks the entry ID to return to the caller. For request code 1 it searches from the current
     * index forward, then backward, for a starred entry; for code 2 it does the same for an unread
     * entry; otherwise it returns the current entry's ID. If the search finds nothing, it returns
     * -1.
     */
    private long getResultID() {
        // While the list loads, the entry that it is to show.
        if (EntryItems.isEmpty())
            return this.resultID;
        long resultID;
        int loop_c = EntryItems.size();
        int i;

        // Example for code 1: with fav flags [0,1,0,1] and selectedPos 2, the forward scan finds
        // index 3. With [0,1,0,0] it finds nothing forward, so the backward scan from index 1
        // finds index 1.
        switch (requestCode) {
            case 1:
                resultID = -1;

                // The forward scan includes the current index, so a current entry that matches
                // always wins.
                for (i = selectedPos; i < loop_c; i++) {
                    if (EntryItems.get(i).getFav() == 1) {
                        resultID = EntryItems.get(i).getID();
                        break;
                    }
                }

                // The backward scan starts just before the current index, so no index is checked
                // twice.
                if (resultID == -1) {
                    for (i = selectedPos - 1; i > -1; i--) {
                        if (EntryItems.get(i).getFav() == 1) {
                            resultID = EntryItems.get(i).getID();
                            break;
                        }
                    }
                }

                break;
            case 2:
                resultID = -1;

                // RefreshUI marks each shown entry read, so the current entry matches here only
                // after it has been marked unread.
                for (i = selectedPos; i < loop_c; i++) {
                    if (EntryItems.get(i).getIs_Read() == 0) {
                        resultID = EntryItems.get(i).getID();
                        break;
                    }
                }

                if (resultID == -1) {
                    for (i = selectedPos - 1; i > -1; i--) {
                        if (EntryItems.get(i).getIs_Read() == 0) {
                            resultID = EntryItems.get(i).getID();
                            break;
                        }
                    }
                }

                break;
            default:
                // Every other request code returns the entry on screen.
                resultID = EntryItems.get(selectedPos).getID();
                break;
        }

        return resultID;
    }

    /**
     * 將目前項目標為已讀，並更新ActionBar的標題、圖示和選單
     */
    public void RefreshUI() {
        // Marks the shown entry read in the database and in memory, so the read flag changes as
        // soon as a page is viewed.
        DatabaseHelper db = new DatabaseHelper(this);
        db.setIsRead(EntryItems.get(selectedPos).getID(), 1);
        db.close();

        EntryItems.get(selectedPos).setIs_Read(1);
        // Refreshes the star state from the new entry before the menu is rebuilt.
        fav = EntryItems.get(selectedPos).getFav() == 1;
        // Makes onCreateOptionsMenu run again so the star icon and share intent match this entry.
        supportInvalidateOptionsMenu();

        // The entry's page name becomes the action bar title and chooses its icon.
        page = EntryItems.get(selectedPos).getPage();
        actionbar.setTitle(page);

        switch (page) {
            case "News Feed":
                actionbar.setIcon(getResources().getDrawable(
                        R.drawable.ic_mobile_mother));
                break;
            case "7 Day News":
                actionbar.setIcon(getResources().getDrawable(
                        R.drawable.ic_7daynews));
                break;
            case "Eleven Media Group":
                actionbar.setIcon(getResources()
                        .getDrawable(R.drawable.ic_eleven_media));
                break;
            case "Kumudra Journal":
                actionbar.setIcon(getResources()
                        .getDrawable(R.drawable.ic_kumudra));
                break;
            case "Internet Journal":
                actionbar.setIcon(getResources().getDrawable(
                        R.drawable.ic_internet_journal));
                break;
            case "Special Offers":
                actionbar.setIcon(getResources().getDrawable(
                        R.drawable.ic_special_offer));
                break;
            // Page names not matched above get the same icon as News Feed.
            default:
                actionbar.setIcon(getResources().getDrawable(
                        R.drawable.ic_mobile_mother));
                break;
        }
    }


    /**
     * 內容用的Fragment，使用WebView來加載html
     */
    public static class WebViewFragment extends Fragment {
        /**
         * mPos is this page's index into the shared list; mEntryID and mContent are set on the
         * worker thread in displayView.
         */
        private int mPos;
        private long mEntryID;
        private StringBuilder mContent = null;
        private RectFixWebView mWebview;
        private ProgressBar mProgressbar;
        private EntryItem mEntryItem;
        private WaitTask mWaitTask;

        /**
         * The position goes into the arguments bundle, so it survives the fragment being recreated
         * by the state pager adapter.
         */
        static WebViewFragment newInstance(int position) {
            WebViewFragment f = new WebViewFragment();
            Bundle args = new Bundle();
            args.putInt(BUNDLE_POS, position);
            f.setArguments(args);

            return f;
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            // Without arguments the fragment falls back to index 1.
            mPos = getArguments() != null ? getArguments().getInt(BUNDLE_POS)
                    : 1;
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {

            // The layout holds a progress bar and the web view; displayView hides the bar and
            // shows the content once the HTML is loaded.
            final View v = inflater.inflate(R.layout.view_webview, container,
                    false);
            mProgressbar = (ProgressBar) v.findViewById(R.id.progressbar);
            mWebview = (RectFixWebView) v.findViewById(R.id.content);

            return v;
        }

        @Override
        public void onResume() {
            // If the shared list is still being rebuilt by QueryTask, WaitTask waits for it
            // instead of reading an index from an empty list.
            if (EntryItems.size() > 0) {
                mEntryItem = EntryItems.get(mPos);
                displayView();
            } else {
                mWaitTask = new WaitTask();
                mWaitTask.execute();
            }
            super.onResume();
        }

        @Override
        public void onPause() {
            // The cancel flag is checked by WaitTask's loop, so the polling ends after pausing
            // without interrupting the thread.
            if (mWaitTask != null)
                mWaitTask.cancel(false);
            super.onPause();
        }

        /**
         * Builds the page HTML on a new thread, then hands loading and view changes to the UI
         * thread; mEntryItem must be set first.
         */
        void displayView() {

            new Thread(new Runnable() {

                @Override
                public void run() {
                    // Must be set before replaceImage, which uses it to build the entry's image
                    // folder path.
                    mEntryID = mEntryItem.getID();
                    // Page order: html, the CSS head, body, h1 title, the date subtitle, the
                    // content with images replaced, then the closing tags.
                    mContent = new StringBuilder(HTML_START).append(CSS)
                            .append(BODY_START);

                    mContent.append(TITLE_START).append(mEntryItem.getTitle()).append(TITLE_END);
                    // The stored date is converted by DateParser.sqlToPost before display.
                    mContent.append(SUBTITLE_START).append(DateParser.sqlToPost(mEntryItem.getDate())).append(SUBTITLE_END);

                    // Remote image sources are replaced by downloaded copies where they exist;
                    // others keep their original URL.
                    String editted_content = replaceImage(mEntryItem.getImgUrlList(), mEntryItem.getContent());

                    mContent.append(editted_content).append(BODY_END).append(HTML_END);


                    // The fragment may have been detached meanwhile.
                    Activity activity = getActivity();
                    if (activity == null)
                        return;
                    activity.runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            /*--- WebView ---*/
                            mWebview.getSettings().setAllowFileAccess(true);
                            // Wide viewport plus zoom without the on-screen buttons lets
                            // pinch-zoom work on the page.
                            mWebview.getSettings().setUseWideViewPort(true);
                            mWebview.getSettings().setBuiltInZoomControls(true);
                            mWebview.getSettings().setDisplayZoomControls(false);
                            mWebview.loadDataWithBaseURL(ASSETS,
                                    mContent.toString(), "text/html", "utf-8",
                                    null);

                            /*--- Layout ---*/
                            mProgressbar.setVisibility(View.GONE);
                            // The progress bar stays visible until the page has been handed to the
                            // web view.
                            mWebview.setVisibility(View.VISIBLE);

                        }
                    });
                }
            }).start();
        }

        /**
         * Rewrites image sources to local files. The URL list is split on its separator string;
         * for index i, the file named i in this entry's folder replaces that URL. For example,
         * with entry ID 42 and list "a.jpg" then "b.jpg", if only file 0 exists, src="a.jpg is
         * rewritten and src="b.jpg stays.
         */
        String replaceImage(String url_list, String content) {
            // An empty list, or one equal to the marker string, leaves the content unchanged.
            if (!"#no4n7ei1m4a8ge3s#".equals(url_list)
                    && !TextUtils.isEmpty(url_list)) {

                String folderpath = String.format(
                        MobileMotherFolderPath,
                        String.valueOf(mEntryID));
                String[] url = url_list.split("#u2r1l5s6ep9er1at2or#");

                int url_list_c = url.length;
                File file;

                // Point image sources at the downloaded copies, if present
                for (int i = 0; i < url_list_c; i++) {
                    // The file name is the image's index in the URL list, so the list order must
                    // match the order the files were saved in.
                    file = new File(folderpath + String.valueOf(i));
                    // Only the exact text src="<url> is replaced; every occurrence of it is
                    // changed, while sources written in another form are left unchanged.
                    if (file.exists())
                        content = content.replace(SRC + url[i], SRC_FILE + file.getAbsolutePath());
                }
            }

            return content;
        }

        /**
         * Polls the shared list every 50 ms until it is filled, then reads this page's entry and
         * shows it.
         */
        protected class WaitTask extends AsyncTask<Void, Void, Void> {
            @Override
            protected Void doInBackground(Void... params) {
                // Checks for cancellation on each pass, so a paused fragment's task ends within
                // one sleep.
                while (!(EntryItems.size() > 0)) {
                    if (isCancelled())
                        return null;
                    SystemClock.sleep(50);
                }

                // Reading the entry here, before onPostExecute, leaves displayView with mEntryItem
                // already set.
                mEntryItem = EntryItems.get(mPos);
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                // Not reached after a cancel, since AsyncTask runs onCancelled instead of
                // onPostExecute.
                displayView();
            }
        }
    }

    /**
     * 實作ViewPager，換頁的適配器
     */
    public static class EntryPagerAdapter extends FragmentStatePagerAdapter {

        /**
         * Each page is a new WebViewFragment that holds only its index and reads the shared list
         * when resumed.
         */
        public EntryPagerAdapter(FragmentManager fm) {
            super(fm);

        }

        @Override
        public int getCount() {
            // The page count follows the shared list, which is why setView makes a new adapter
            // after a delete.
            return EntryItems.size();
        }

        @Override
        public Fragment getItem(int position) {

            // The state adapter can destroy fragments that scroll off screen and create them again
            // from this index later.
            return WebViewFragment.newInstance(position);

        }

    }

    /**
     * Rebuilds the shared list from the database with the saved filter and finds the saved entry's
     * position.
     */
    private class QueryTask extends AsyncTask<String, Void, ArrayList<EntryItem>> {
        @Override
        protected ArrayList<EntryItem> doInBackground(String... params) {
            ArrayList<EntryItem> EntryItemList = new ArrayList<>();

            // Uses the base context so the query does not hold the Activity itself.
            DatabaseHelper db = new DatabaseHelper(getBaseContext());

            // The cursor columns are read by index in the order the EntryItem constructor takes
            // them: ID, four strings, two ints, then two more strings.
            Cursor cursor = db.getEntriesCursor(params[0]);

            if (cursor.moveToFirst()) {
                // The first entry, unless the saved one is still there.
                selectedPos = 0;

                do {
                    // When this ID equals the saved one, that entry's index becomes the starting
                    // page; for example, a saved ID found as the third row gives index 2.
                    long id = cursor.getLong(0);
                    if (id == resultID)
                        selectedPos = EntryItemList.size();

                    EntryItem entryitem = new EntryItem(id, cursor.getString(1),
                            cursor.getString(2), cursor.getString(3), cursor.getString(4),
                            cursor.getInt(5), cursor.getInt(6), cursor
                            .getString(7), cursor.getString(8));
                    EntryItemList.add(entryitem);
                } while (cursor.moveToNext() && !isCancelled());
            }

            // The cursor and database are closed even when the query returned no rows.
            cursor.close();
            db.close();

            return EntryItemList;
        }

        @Override
        protected void onPostExecute(ArrayList<EntryItem> EntryItemList) {
            // Only a non-empty result replaces the shared list, which also lets waiting fragments
            // continue.
            if (EntryItemList.size() > 0) {
                EntryItems = EntryItemList;
                setView();
            } else {
                // Closes the Activity when the filter now matches no entries.
                finish();
            }
        }
    }

}
