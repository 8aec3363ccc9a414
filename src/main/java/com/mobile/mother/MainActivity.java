/*
 * Builds the drawer entries once in onCreate, then routes drawer taps and incoming intents through
 * displayView, which swaps the fragment in frame_container and records mCurrentPos. That position
 * decides the title, the checked drawer row and which options-menu items onCreateOptionsMenu
 * shows. The position is also saved and restored across recreation. Drawer counters are redrawn
 * when the drawer opens and when the shared IS_REFRESHING flag drops to false, so the listener
 * must be registered after the adapter exists and removed in onDestroy.
 */
package com.mobile.mother;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.app.ActionBarDrawerToggle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.mobile.mother.adapter.NavDrawerListAdapter;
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
import com.mobile.mother.model.NavDrawerItem;
import com.mobile.mother.utils.Constants;
import com.mobile.mother.utils.PrefUtils;

import java.util.ArrayList;

/**
 * The main screen: a navigation drawer of thirteen items and the screen of the picked one. The
 * notifications of FetcherService open it at position 0 (new articles) or 9 (special offers).
 */
public class MainActivity extends ActionBarActivity {

    /**
     * Named drawer positions. They must match the order of the adds in onCreate and the cases in
     * displayView. onCreateOptionsMenu compares ranges against them: positions up to
     * SPECIAL_OFFERS are article lists, and positions from EXCHANGE on are information pages.
     */
    private static final int SEARCH = 3, SPECIAL_OFFERS = 9, EXCHANGE = 10;

    private DrawerLayout mDrawerLayout;
    private ListView mDrawerList;
    private ActionBarDrawerToggle mDrawerToggle;
    private ArrayList<NavDrawerItem> navDrawerItems;
    private NavDrawerListAdapter adapter;
    /**
     * Index into navDrawerItems of the shown screen. displayView writes it, and
     * onCreateOptionsMenu and onSaveInstanceState read it.
     */
    private int mCurrentPos = 0;

    // Counters and last-update lines are drawn again when a refresh ends.
    private final SharedPreferences.OnSharedPreferenceChangeListener RefreshDrawerListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            // Only a change to false is acted on, which marks the end of a refresh, so setting the
            // flag to true redraws nothing. With the false default, a missing key also counts as
            // not refreshing.
            if ("IS_REFRESHING".equals(key) && !PrefUtils.getBoolean("IS_REFRESHING", false)) {
                adapter.notifyDataSetChanged();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        mDrawerList = (ListView) findViewById(R.id.list_slidermenu);

        // The order of these adds defines the drawer positions. Inserting an entry shifts every
        // later case in displayView and the position constants.
        navDrawerItems = new ArrayList<NavDrawerItem>();
        navDrawerItems.add(new NavDrawerItem(Constants.ALL_ARTICLES_TITLE, "", getString(R.string.header_articles),
                R.drawable.ic_mobile_mother, Constants.ALL_NEWS_COUNTER));
        navDrawerItems.add(new NavDrawerItem(getString(R.string.unread), R.drawable.ic_news, Constants.UNREAD_NEWS_COUNTER));
        navDrawerItems.add(new NavDrawerItem(getString(R.string.starred), R.drawable.ic_dimmed_rating_important,
                Constants.STARRED_NEWS_COUNTER));
        navDrawerItems.add(new NavDrawerItem(getString(R.string.search), R.drawable.ic_no_image));
        navDrawerItems.add(new NavDrawerItem(Constants.NEWS_FEED_TITLE, "news_feed_lastupte",
                getString(R.string.header_sources), R.drawable.ic_mobile_mother, Constants.DEFAULT_COUNTER));
        navDrawerItems.add(new NavDrawerItem(Constants.SEVEN_DAY_TITLE, "seven_day_lastupte", R.drawable.ic_7daynews,
                Constants.DEFAULT_COUNTER));
        navDrawerItems.add(new NavDrawerItem(Constants.ELEVEN_MEDIA_TITLE, "evelen_media_lastupte",
                R.drawable.ic_eleven_media, Constants.DEFAULT_COUNTER));
        navDrawerItems.add(new NavDrawerItem(Constants.KUMUDRA_TITLE, "kumudra_lastupte", R.drawable.ic_kumudra,
                Constants.DEFAULT_COUNTER));
        navDrawerItems.add(new NavDrawerItem(Constants.INTERNET_JOURNAL_TITLE, "internet_journal_lastupte",
                R.drawable.ic_internet_journal, Constants.DEFAULT_COUNTER));
        navDrawerItems.add(new NavDrawerItem(Constants.SPECIAL_OFFER_TITLE, "special_offer_lastupte",
                R.drawable.ic_special_offer, Constants.DEFAULT_COUNTER));
        navDrawerItems.add(new NavDrawerItem(getString(R.string.exchange_rates), "exchange_lastupte",
                getString(R.string.header_shop), R.drawable.ic_mobile_mother));
        navDrawerItems.add(new NavDrawerItem(getString(R.string.bank_accounts), R.drawable.ic_mobile_mother));
        navDrawerItems.add(new NavDrawerItem(getString(R.string.contact_us), R.drawable.ic_mobile_mother));

        adapter = new NavDrawerListAdapter(this, navDrawerItems);
        mDrawerList.setAdapter(adapter);
        mDrawerList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                displayView(position);
            }
        });

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, R.string.app_name, R.string.app_name) {
            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                adapter.notifyDataSetChanged();
            }
        };
        mDrawerLayout.setDrawerListener(mDrawerToggle);
        // Registered only after adapter is assigned, because the listener dereferences it.
        // onDestroy removes it.
        PrefUtils.registerOnPrefChangeListener(RefreshDrawerListener);

        // On recreation displayView is not called, since a new fragment would replace the restored
        // one. Only the checked row and the title are restored.
        if (savedInstanceState != null) {
            // The shown fragment is restored by the fragment manager.
            mCurrentPos = savedInstanceState.getInt(Constants.STATE_CURRENT_DRAWER_POS, 0);
            mDrawerList.setItemChecked(mCurrentPos, true);
            setTitle(navDrawerItems.get(mCurrentPos).getTitle());
        } else {
            // On a fresh start the launch intent picks the screen, defaulting to 0. An
            // out-of-range value falls into the default case of displayView.
            displayView(getIntent().getIntExtra(Constants.STATE_CURRENT_DRAWER_POS, 0));
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Only an intent that carries the extra switches screens, so a plain relaunch keeps the
        // current one.
        if (intent.hasExtra(Constants.STATE_CURRENT_DRAWER_POS)) {
            displayView(intent.getIntExtra(Constants.STATE_CURRENT_DRAWER_POS, 0));
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putInt(Constants.STATE_CURRENT_DRAWER_POS, mCurrentPos);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onDestroy() {
        PrefUtils.unregisterOnPrefChangeListener(RefreshDrawerListener);
        super.onDestroy();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Syncing after the restore step makes the toggle icon match whether the drawer was left
        // open.
        mDrawerToggle.syncState();
    }

    /**
     * Each screen shows the items it handles: the article lists refresh, mark all read and delete
     * all; the exchange page refreshes, shares and copies; bank and contact pages share and copy.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        // Worked ranges: position 3 is an article list but hides mark-all and delete-all. Position
        // 10 is the only one that passes both the refresh test and the share and copy tests.
        // Positions 11 and 12 show only share and copy.
        boolean articles = mCurrentPos <= SPECIAL_OFFERS;
        menu.findItem(R.id.menu_refresh).setVisible(mCurrentPos <= EXCHANGE);
        menu.findItem(R.id.menu_share).setVisible(mCurrentPos >= EXCHANGE);
        menu.findItem(R.id.menu_copy).setVisible(mCurrentPos >= EXCHANGE);
        menu.findItem(R.id.menu_mark_all_read).setVisible(articles && mCurrentPos != SEARCH);
        menu.findItem(R.id.menu_delete_all).setVisible(articles && mCurrentPos != SEARCH);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The drawer toggle sees the home button first, so a press opens or closes the drawer
        // before any other handling.
        if (mDrawerToggle.onOptionsItemSelected(item)) {
            return true;
        }
        if (item.getItemId() == R.id.menu_settings) {
            startActivity(new Intent(this, PreferencesActivity.class));
            return true;
        }
        // The remaining items go to the superclass, which leaves them to the shown fragment, such
        // as the article lists' refresh and delete items.
        return super.onOptionsItemSelected(item);
    }

    private void displayView(int position) {
        Fragment fragment;
        switch (position) {
            case 1: fragment = new UnreadFragment(); break;
            case 2: fragment = new StarredFragment(); break;
            case SEARCH: fragment = new SearchFragment(); break;
            case 4: fragment = new NewsFeedFragment(); break;
            case 5: fragment = new SevenDayNewFragment(); break;
            case 6: fragment = new ElevenMediaFragment(); break;
            case 7: fragment = new KumudraFragment(); break;
            case 8: fragment = new InternetJournalFragment(); break;
            case SPECIAL_OFFERS: fragment = new SpecialOfferFragment(); break;
            case EXCHANGE: fragment = new ExchangeFragment(); break;
            case 11: fragment = new BankFragment(); break;
            case 12: fragment = new ContactFragment(); break;
            // Position 0 and any unknown value land here, and position is reset to 0. This keeps
            // the checked row, the title lookup and mCurrentPos inside navDrawerItems; for
            // example, 42 from an intent shows all articles at row 0.
            default: fragment = new AllArticleFragment(); position = 0; break;
        }
        // A new fragment instance replaces the current one even when the same position is picked
        // again.
        getSupportFragmentManager().beginTransaction().replace(R.id.frame_container, fragment).commit();
        mCurrentPos = position;
        mDrawerList.setItemChecked(position, true);
        mDrawerList.setSelection(position);
        setTitle(navDrawerItems.get(position).getTitle());
        mDrawerLayout.closeDrawer(mDrawerList);
        // Rebuilds the options menu so onCreateOptionsMenu sees the new mCurrentPos.
        supportInvalidateOptionsMenu();
    }
}
