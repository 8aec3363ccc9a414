/*
 * Lists stored entries whose title contains the text typed into a search box, reusing the list,
 * refresh and menu handling of BaseArticleFragment. Each text change builds a LIKE where-clause
 * from the query, with single quotes doubled, and passes it with the raw query to requestQuery.
 * requestQuery cancels any pending or running SearchTask before it starts a new one. SearchTask
 * reads the cursor in the background, wraps each match of the query in the title with bold tags,
 * and records the list position of a remembered entry ID. Preference changes and activity results
 * rerun the same query with a third marker argument, which makes the task look for the entry whose
 * ID is in resultID.
 */
package com.mobile.mother.fragment;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.SearchView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.mobile.mother.R;
import com.mobile.mother.db.DatabaseHelper;
import com.mobile.mother.model.EntryItem;
import com.mobile.mother.utils.PrefUtils;

import java.util.ArrayList;

public class SearchFragment extends BaseArticleFragment {

    /**
     * The prefix and suffix wrap the escaped query in a substring match on the title column; for
     * the query it's, the clause becomes WHERE title LIKE '%it''s%'.
     */
    private static final String whereClausePrefix = " WHERE title LIKE '%";
    private static final String whereClauseSuffix = "%'";
    private SearchView mSearchView;
    /**
     * Holds the last started search so requestQuery can cancel it before launching the next one;
     * it is null until the first non-empty query.
     */
    private SearchTask searchtask;

    /**
     * Searches all feeds rather than only starred ones, and sets up the listener that reacts to
     * the refresh, image and hide_read preferences.
     */
    public SearchFragment() {
        allfeed = true;
        onlyStarred = false;
        RefreshListListener = new SharedPreferences.OnSharedPreferenceChangeListener() {

            @Override
            public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
                                                  String key) {

                if ("IS_REFRESHING".equals(key)) {

                    // While IS_REFRESHING is true the refresh spinner shows; once it turns false,
                    // the spinner stops and the current query is rerun so newly stored rows
                    // appear.
                    if (PrefUtils.getBoolean("IS_REFRESHING", true)) {
                        mSwipeRefreshLayout.setRefreshing(true);
                    } else {
                        mSwipeRefreshLayout.setRefreshing(false);
                        if (EntryItems.size() <= 0)  {
                            hideList();
                        }
                        // Rebuilds the clause from the box's current text, doubling quotes as
                        // onQueryTextChange does; the third element sends SearchTask into its
                        // resultID branch.
                        whereClause = whereClausePrefix + mSearchView.getQuery().toString().replace("'", "''") + whereClauseSuffix;
                        requestQuery(new String[]{whereClause, mSearchView.getQuery().toString(), "from_auto_refresh"});
                    }
                } else if ("IMAGE_REFRESHING".equals(key)) {
                    // When image loading ends, the existing rows only need redrawing, not a new
                    // query.
                    if (!PrefUtils.getBoolean("IMAGE_REFRESHING", true)) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("hide_read".equals(key)) {
                    // A change to hide_read can change which rows qualify, so the search is rerun
                    // the same way as after a refresh.
                    if (EntryItems.size() <= 0)  {
                        hideList();
                    }
                    whereClause = whereClausePrefix + mSearchView.getQuery().toString().replace("'", "''") + whereClauseSuffix;
                    requestQuery(new String[]{whereClause, mSearchView.getQuery().toString(), "from_auto_refresh"});
                }
            }
        };
    }


    @Override
    protected void init() {
        super.init();
        // The listener is attached through post, so it is set only after init and onCreateView
        // have returned, on the UI thread.
        mSearchView.post(new Runnable() {
            @Override
            public void run() {
                mSearchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

                    // Submitting only hides the soft keyboard, because the search has already run
                    // on each keystroke; returning false leaves the SearchView's default handling
                    // in place.
                    public boolean onQueryTextSubmit(String query) {
                        //Query was submitted.
                        InputMethodManager imm = (InputMethodManager) mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(mSearchView.getWindowToken(),0);
                        return false;
                    }

                    // Each keystroke hides the list, rebuilds the escaped clause and requests a
                    // two-argument search, so SearchTask uses its firstVisibleID branch or its
                    // plain branch.
                    public boolean onQueryTextChange(String query) {
                        hideList();
                        whereClause = whereClausePrefix + query.replace("'", "''") + whereClauseSuffix;

                        requestQuery(new String[]{whereClause, query });
                        return false;
                    }
                });

            }
        });
    }


    /**
     * Inflates the shared feed list layout, shows its search box and binds the views the base
     * class works with; init is called last because it and the posted listener use these views.
     */
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_feed_list, container, false);
        mSwipeRefreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.container);
        mSearchView = (SearchView) rootView.findViewById(R.id.searchView);
        mSearchView.setVisibility(View.VISIBLE);

        listView = (ListView) rootView.findViewById(android.R.id.list);
        mProgressBar = (ProgressBar) rootView.findViewById(R.id.progressbar);
        mTextView = (TextView) rootView.findViewById(R.id.nofeed);

        mProgressBar.setVisibility(View.GONE);

        bottomMenuContainer = (LinearLayout) rootView.findViewById(R.id.bottom_menu_container);
        MenuMarkAsRead = (LinearLayout) rootView.findViewById(R.id.menu_mark_as_read);
        MenuMarkAsUnread = (LinearLayout) rootView.findViewById(R.id.menu_mark_as_unread);
        MenuDelete = (LinearLayout) rootView.findViewById(R.id.menu_delete);
        MenuCancel = (LinearLayout) rootView.findViewById(R.id.menu_done);

        init();
        return rootView;
    }


    /**
     * Returns the current clause and query, or null while the search box is empty.
     */
    @Override
    protected String[] getWhereClauseArray() {
        if (!mSearchView.getQuery().toString().isEmpty()) {
            return new String[]{whereClause, mSearchView.getQuery().toString() };
        } else {
            return null;
        }
    }


    @Override
    protected void requestQuery(String[] whereArgs) {
        // Cancelling a pending or running task stops an older search from delivering stale results
        // after a newer one; its row loop also stops once isCancelled turns true.
        if(searchtask != null && (searchtask.getStatus() == AsyncTask.Status.PENDING
                || searchtask.getStatus() == AsyncTask.Status.RUNNING)) {
            searchtask.cancel(true);
        }
        // whereArgs[1] is the raw query. A non-empty query starts a new task. An empty one clears
        // the list, hides the progress bar and refreshes the adapter without querying.
        if(!TextUtils.isEmpty(whereArgs[1])) {
            searchtask = new SearchTask();
            searchtask.execute(whereArgs);
        } else if(TextUtils.isEmpty(whereArgs[1]) && EntryItems != null) {
            EntryItems.clear();
            mProgressBar.setVisibility(View.GONE);
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Builds EntryItems off the UI thread from the rows matching the clause in params[0],
     * highlighting params[1] in each title.
     */
    private class SearchTask extends QueryTask {

        /**
         * Highlight format: the query cat turns the title Black cat into Black <b>cat</b>;
         * String.replace is case-sensitive, so Cat would stay plain.
         */
        private static final String TEXT_BOLD = "<b>%s</b>";

        protected ArrayList<EntryItem> doInBackground(String... params) {
            ArrayList<EntryItem> EntryItemList = new ArrayList<EntryItem>();
            DatabaseHelper db = new DatabaseHelper(mActivity);
            // Columns are read by index: 0 id, 1 page, 2 title, 3 date, 4 content, 5 is_read, 6
            // fav, 7 image URL list, 8 url, in the order the EntryItem constructor takes them.
            Cursor cursor = db.getEntriesCursor(params[0]);

            // With the marker argument and a known resultID, mSelectedPos becomes that entry's
            // index in the results, for example 2 if the third row has the ID, or stays -1 if it
            // is absent.
            if(params.length > 2 && resultID != -1 ) {
                if (cursor.moveToFirst()) {
                    mSelectedPos = -1;
                    do {
                        long id = cursor.getLong(0);
                        if (id == resultID) {
                            mSelectedPos = EntryItemList.size();
                        }
                        EntryItem entryitem = new EntryItem(
                                id,
                                cursor.getString(1),
                                cursor.getString(2).replace(params[1], String.format(TEXT_BOLD, params[1])),
                                cursor.getString(3),
                                cursor.getString(4),
                                cursor.getInt(5),
                                cursor.getInt(6),
                                cursor.getString(7),
                                cursor.getString(8));

                        // Rows stop being read as soon as the task is cancelled, which leaves a
                        // partial list.
                        EntryItemList.add(entryitem);
                    } while (cursor.moveToNext() && !isCancelled());
                }

            } else if (params.length > 1 && firstVisibleID != -1 ) {
                // Otherwise, when firstVisibleID is known, the same scan finds the index of that
                // entry instead.
                if (cursor.moveToFirst()) {
                    mSelectedPos = -1;
                    do {
                        long id = cursor.getLong(0);
                        if (id == firstVisibleID) {
                            mSelectedPos = EntryItemList.size();
                        }
                        EntryItem entryitem = new EntryItem(
                                id,
                                cursor.getString(1),
                                cursor.getString(2).replace(params[1], String.format(TEXT_BOLD, params[1])),
                                cursor.getString(3),
                                cursor.getString(4),
                                cursor.getInt(5),
                                cursor.getInt(6),
                                cursor.getString(7),
                                cursor.getString(8));

                        EntryItemList.add(entryitem);
                    } while (cursor.moveToNext() && !isCancelled());
                }
            }

            else if (cursor.moveToFirst()) {
                // With no ID to find, every row is converted and mSelectedPos is reset to -1.
                mSelectedPos= -1;
                do {
                    EntryItem entryitem = new EntryItem(
                            cursor.getLong(0),
                            cursor.getString(1),
                            cursor.getString(2).replace(params[1], String.format(TEXT_BOLD, params[1])),
                            cursor.getString(3),
                            cursor.getString(4),
                            cursor.getInt(5),
                            cursor.getInt(6),
                            cursor.getString(7),
                            cursor.getString(8));

                    EntryItemList.add(entryitem);
                } while (cursor.moveToNext() && !isCancelled());
            }

            // The cursor is closed before the helper that opened it.
            cursor.close();
            db.close();
            return EntryItemList;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a result for this fragment's requestCode that carries data updates resultID and
        // reruns the search, so the list can select the entry that was reported back.
        if (requestCode == this.requestCode) {
            if (data != null) {
                resultID = data.getLongExtra(
                        "intent_result_selected_position",
                        -1);
                whereClause = whereClausePrefix + mSearchView.getQuery().toString().replace("'", "''") + whereClauseSuffix;
                requestQuery(new String[]{whereClause, mSearchView.getQuery().toString(), "from_auto_refresh"});
            }
        }
        // The preference listener is registered on every call, whatever the request code or data.
        PrefUtils.registerOnPrefChangeListener(RefreshListListener);
    }
}
