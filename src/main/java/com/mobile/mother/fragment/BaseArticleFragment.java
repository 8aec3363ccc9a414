/*
 * Fragment lifecycle drives the list: onCreateView finds the views, init wires the listeners and
 * starts the first QueryTask, and QueryTask reads the database off the UI thread, then refills
 * EntryItems in place on it. Shared preference flags written elsewhere (IS_REFRESHING,
 * IMAGE_REFRESHING, hide_read) reach the list through RefreshListListener, which sets the spinner
 * or starts a reload. That listener is removed while EntryActivity pages through the list and
 * added back in onActivityResult. Subclasses can change the query by overriding
 * getWhereClauseArray, where null skips loading.
 */
package com.mobile.mother.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.mobile.mother.EntryActivity;
import com.mobile.mother.R;
import com.mobile.mother.adapter.EntryListAdapter;
import com.mobile.mother.app.MainApplication;
import com.mobile.mother.db.DatabaseHelper;
import com.mobile.mother.model.EntryItem;
import com.mobile.mother.service.FetcherService;
import com.mobile.mother.utils.Constants;
import com.mobile.mother.utils.ExtraUtils;
import com.mobile.mother.utils.PrefUtils;

import java.util.ArrayList;
import java.util.Locale;

/**
 * An article list: the entries of whereClause, newest first. A tap opens EntryActivity; a long
 * press starts selection, and the bottom menu then marks, deletes or leaves it. Pull-to-refresh
 * and menu_refresh start FetcherService with refreshExtra. Subclasses set the fields below in
 * their constructors.
 */
public class BaseArticleFragment extends Fragment implements View.OnClickListener {

    /**
     * allfeed and onlyStarred are read only when init builds the adapter, so changing them
     * afterwards has no effect.
     */
    protected boolean allfeed = true;
    protected boolean onlyStarred = false;
    /**
     * Used as the query argument and passed to EntryActivity. It also limits mark-all-read and
     * delete-all to this list's rows.
     */
    protected String whereClause = "";
    /**
     * Sent to FetcherService as I_REFRESH_EXTRA, so a refresh can be limited to this list's feeds.
     */
    protected char refreshExtra = ExtraUtils.EXTRA_DEFAULT;
    /** The notification that showing this list cancels: 0x0 new articles, 0x1 special offers. */
    protected int hidenotiID = 0;
    /** Passed to EntryActivity: 1 starred list, 2 unread list, 0 any other. */
    protected int requestCode = 0;

    protected Activity mActivity;
    /**
     * QueryTask clears and refills this list rather than assigning a new one, which keeps the
     * reference given to the adapter and to ExtraUtils.EntryItems.
     */
    protected ArrayList<EntryItem> EntryItems = new ArrayList<EntryItem>();
    protected EntryListAdapter adapter;
    protected SwipeRefreshLayout mSwipeRefreshLayout;
    protected ListView listView;
    protected ProgressBar mProgressBar;
    protected TextView mTextView;
    protected LinearLayout bottomMenuContainer, MenuMarkAsRead, MenuMarkAsUnread, MenuDelete, MenuCancel;
    /** The entry to show after a reload, as EntryActivity returns it; -1 for none. */
    protected long resultID = -1;
    /** Row of the kept entry in the last query's result; -1 for none. */
    protected int mSelectedPos = -1;
    /**
     * Written by the scroll listener and read when a QueryTask is constructed, to find the row to
     * keep in view.
     */
    protected int firstVisible = 0;

    /**
     * The running query, if any. requestQuery cancels it before starting a new one, so an older
     * result cannot land after a newer one.
     */
    private QueryTask queryTask;

    protected SharedPreferences.OnSharedPreferenceChangeListener RefreshListListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            if ("IS_REFRESHING".equals(key)) {
                // While a refresh runs the spinner stays on. When it ends, the list reloads to
                // show the fetched rows.
                if (PrefUtils.getBoolean("IS_REFRESHING", true)) {
                    mSwipeRefreshLayout.setRefreshing(true);
                } else {
                    mSwipeRefreshLayout.setRefreshing(false);
                    reload();
                }
            } else if ("IMAGE_REFRESHING".equals(key)) {
                if (!PrefUtils.getBoolean("IMAGE_REFRESHING", true)) {
                    // Images finished downloading: the rows are redrawn from the current data
                    // without a new query.
                    adapter.notifyDataSetChanged();
                }
            } else if ("hide_read".equals(key)) {
                reload();
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mActivity = getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_feed_list, container, false);
        mSwipeRefreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.container);
        listView = (ListView) rootView.findViewById(android.R.id.list);
        mProgressBar = (ProgressBar) rootView.findViewById(R.id.progressbar);
        mTextView = (TextView) rootView.findViewById(R.id.nofeed);

        bottomMenuContainer = (LinearLayout) rootView.findViewById(R.id.bottom_menu_container);
        MenuMarkAsRead = (LinearLayout) rootView.findViewById(R.id.menu_mark_as_read);
        MenuMarkAsUnread = (LinearLayout) rootView.findViewById(R.id.menu_mark_as_unread);
        MenuDelete = (LinearLayout) rootView.findViewById(R.id.menu_delete);
        MenuCancel = (LinearLayout) rootView.findViewById(R.id.menu_done);

        // init runs only after every view is found, because it dereferences all of them.
        init();
        return rootView;
    }

    protected void init() {
        adapter = new EntryListAdapter(mActivity, EntryItems, allfeed, onlyStarred);
        listView.setAdapter(adapter);

        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // If no refresh was started, the spinner the swipe turned on is set to the real
                // state. It stays on when a refresh is already running and is cleared otherwise,
                // for example while images download.
                if (!makeRequest()) {
                    mSwipeRefreshLayout.setRefreshing(PrefUtils.getBoolean("IS_REFRESHING", false));
                }
            }
        });
        mSwipeRefreshLayout.setColorScheme(R.color.swipe_color_1, R.color.swipe_color_2, R.color.swipe_color_1,
                R.color.swipe_color_2);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (adapter.isSelectable()) {
                    adapter.toggleSelection(EntryItems.get(position).getID());
                } else {
                    // EntryActivity receives the list through this static field, with position as
                    // an index into it.
                    ExtraUtils.EntryItems = EntryItems;
                    Intent intent = new Intent(mActivity, EntryActivity.class)
                            .putExtra(ExtraUtils.I_EXTRA_SELECTED_POS, position)
                            .putExtra(ExtraUtils.I_REQUEST_CODE, requestCode)
                            .putExtra(ExtraUtils.I_EXTRA_WHERE_CLAUSE, whereClause);
                    // EntryActivity pages through this same list, so no reload may change it
                    // until the result comes back.
                    PrefUtils.unregisterOnPrefChangeListener(RefreshListListener);
                    // Uses the requestCode field, which onActivityResult compares against to
                    // recognise its own result.
                    startActivityForResult(intent, requestCode);
                }
            }
        });
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                if (adapter.isSelectable()) {
                    adapter.toggleSelection(EntryItems.get(position).getID());
                } else {
                    bottomMenuContainer.setVisibility(View.VISIBLE);
                    YoYo.with(Techniques.FlipInX).duration(500).playOn(bottomMenuContainer);
                    // Entering selection mode with the pressed entry already selected.
                    adapter.setSelectableTrue(EntryItems.get(position).getID());
                }
                // Returning true consumes the press, so no click follows it.
                return true;
            }
        });
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                firstVisible = firstVisibleItem;
            }
        });

        MenuMarkAsRead.setOnClickListener(this);
        MenuMarkAsUnread.setOnClickListener(this);
        MenuDelete.setOnClickListener(this);
        MenuCancel.setOnClickListener(this);

        // Registered here and again in onActivityResult. It is removed in onDestroyView and
        // whenever an entry is opened.
        PrefUtils.registerOnPrefChangeListener(RefreshListListener);
        setHasOptionsMenu(true);

        // When a subclass returns null, no query runs and the progress bar is not shown.
        String[] whereArgs = getWhereClauseArray();
        if (whereArgs != null) {
            hideList();
            requestQuery(whereArgs);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        mSwipeRefreshLayout.setRefreshing(PrefUtils.getBoolean("IS_REFRESHING", false));
        if (Constants.NOTIF_MGR != null) {
            // Showing this list dismisses its notification. The null check covers the case where
            // the notification manager has not been set.
            Constants.NOTIF_MGR.cancel(hidenotiID);
        }
    }

    @Override
    public void onDestroyView() {
        PrefUtils.unregisterOnPrefChangeListener(RefreshListListener);
        if (queryTask != null) {
            // A cancelled AsyncTask skips onPostExecute, so no result touches the destroyed views.
            queryTask.cancel(true);
        }
        super.onDestroyView();
    }

    /**
     * The arguments of the next query: the where clause first. null means nothing to query.
     */
    protected String[] getWhereClauseArray() {
        return new String[]{whereClause};
    }

    protected void requestQuery(String[] whereArgs) {
        if (queryTask != null) {
            queryTask.cancel(true);
        }
        // A new task each time, since an AsyncTask instance can run only once.
        queryTask = new QueryTask();
        queryTask.execute(whereArgs);
    }

    /**
     * Unlike init, this does not call hideList, so the old rows stay on screen until the new ones
     * arrive.
     */
    private void reload() {
        String[] whereArgs = getWhereClauseArray();
        if (whereArgs != null) {
            requestQuery(whereArgs);
        }
    }

    /**
     * Shows the progress bar in place of the list and the no-feed text.
     */
    protected void hideList() {
        listView.setVisibility(View.GONE);
        mTextView.setVisibility(View.GONE);
        mProgressBar.setVisibility(View.VISIBLE);
    }

    /**
     * Starts a refresh of this list's feeds unless one is running; while images download it only
     * shows a toast. Returns whether a refresh was started.
     */
    private boolean makeRequest() {
        // Three outcomes: a refresh already running returns false silently; an image download
        // running shows the toast and returns false; otherwise the service starts and true is
        // returned.
        if (!PrefUtils.getBoolean("IS_REFRESHING", false)) {
            if (!PrefUtils.getBoolean("IMAGE_REFRESHING", false)) {
                // Started through the application context, so the request does not depend on this
                // fragment's activity.
                MainApplication.getContext().startService(
                        new Intent(MainApplication.getContext(), FetcherService.class).putExtra(
                                ExtraUtils.I_REFRESH_EXTRA, refreshExtra));
                return true;
            }
            Toast.makeText(mActivity, "Please, wait for image download!", Toast.LENGTH_SHORT).show();
        }
        return false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_refresh:
                if (makeRequest()) {
                    // The menu path has no swipe gesture to show the spinner, so it is turned on
                    // here.
                    mSwipeRefreshLayout.setRefreshing(true);
                }
                return true;
            case R.id.menu_mark_all_read:
                DatabaseHelper db = new DatabaseHelper(mActivity);
                ContentValues values = new ContentValues();
                values.put("is_read", 1);
                db.setReadAllEntries(whereClause, values);
                db.close();
                reload();
                return true;
            case R.id.menu_delete_all:
                // Deleting happens only from the dialog's OK button.
                confirm(R.string.menu_delete_all, new Runnable() {
                    public void run() {
                        DatabaseHelper db = new DatabaseHelper(mActivity);
                        db.deleteAll(whereClause);
                        db.close();
                        reload();
                    }
                });
                return true;
            default:
                // Unhandled items return false so menu dispatch goes on to other handlers.
                return false;
        }
    }

    /**
     * The bottom menu acts on the selected entries, then leaves selection.
     */
    @Override
    public void onClick(View view) {
        // A snapshot taken at click time. The delete callback runs later from the dialog and works
        // on these ids.
        final ArrayList<Long> selected = new ArrayList<Long>(adapter.getSelectedIds());
        switch (view.getId()) {
            case R.id.menu_mark_as_read:
            case R.id.menu_mark_as_unread:
                DatabaseHelper db = new DatabaseHelper(mActivity);
                // Read sets is_read to 1, unread sets it to 0.
                db.setIsRead(selected, view.getId() == R.id.menu_mark_as_read ? 1 : 0);
                db.close();
                leaveSelection();
                reload();
                break;
            case R.id.menu_delete:
                confirm(R.string.menu_delete, new Runnable() {
                    public void run() {
                        DatabaseHelper db = new DatabaseHelper(mActivity);
                        db.deleteEntries(selected);
                        db.close();
                        leaveSelection();
                        reload();
                    }
                });
                break;
            case R.id.menu_done:
                leaveSelection();
                break;
        }
    }

    private void leaveSelection() {
        // Skips the flip-out when selection is already off, so the cancel button on an inactive
        // menu animates nothing.
        if (adapter.isSelectable()) {
            YoYo.with(Techniques.FlipOutX).duration(400).playOn(bottomMenuContainer);
            // Hidden after the 400 ms flip-out.
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    bottomMenuContainer.setVisibility(View.GONE);
                }
            }, 400);
            adapter.setSelectableFalse();
        }
    }

    /**
     * Shows an OK and Cancel dialog. Only OK runs onOk, and Cancel just dismisses. The action name
     * is lower-cased with a fixed locale so the message does not depend on the device language.
     */
    private void confirm(int action, final Runnable onOk) {
        new AlertDialog.Builder(mActivity)
                .setTitle(action)
                .setMessage(String.format("Are you sure you want to %s? This action can not be undone. Please, confirm you want to proceed.",
                        getString(action).toLowerCase(Locale.ENGLISH)))
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        onOk.run();
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A result without data does not reload. The listener is registered again either way,
        // pairing with the removal made when the entry was opened.
        if (requestCode == this.requestCode && data != null) {
            // The id of the entry EntryActivity ended on, or -1 when the extra is absent.
            resultID = data.getLongExtra(ExtraUtils.I_RESULT_SELECTED_POS, -1);
            reload();
        }
        PrefUtils.registerOnPrefChangeListener(RefreshListListener);
    }

    /**
     * Reads the entries of params[0] and keeps the reader's place: the entry resultID after a
     * return from EntryActivity, else the first visible entry.
     */
    protected class QueryTask extends AsyncTask<String, Void, ArrayList<EntryItem>> {
        /** The first visible entry, or -1: read on the UI thread, which alone changes the list. */
        protected final long firstVisibleID = firstVisible < EntryItems.size() ? EntryItems.get(firstVisible).getID() : -1;

        @Override
        protected ArrayList<EntryItem> doInBackground(String... params) {
            ArrayList<EntryItem> EntryItemList = new ArrayList<EntryItem>();
            // A returned entry takes priority over the scroll position. Returning with id 57 keeps
            // entry 57 in view even if the list had been scrolled elsewhere.
            long keepID = resultID != -1 ? resultID : firstVisibleID;
            DatabaseHelper db = new DatabaseHelper(mActivity);
            Cursor cursor = db.getEntriesCursor(params[0]);
            // Reset before the scan, so a kept entry that is no longer in the result leaves -1 and
            // the list does not jump.
            mSelectedPos = -1;
            // The loop stops early when the task is cancelled, returning a partial list that
            // onPostExecute does not receive.
            if (cursor.moveToFirst()) {
                do {
                    // Column 0 is the id. Columns 1 to 8 fill EntryItem in the order
                    // getEntriesCursor returns them.
                    long id = cursor.getLong(0);
                    if (id == keepID) {
                        // The index the entry is about to take: if the kept id is the third row,
                        // size is 2 here, so mSelectedPos becomes 2.
                        mSelectedPos = EntryItemList.size();
                    }
                    EntryItemList.add(new EntryItem(id, cursor.getString(1), cursor.getString(2), cursor.getString(3),
                            cursor.getString(4), cursor.getInt(5), cursor.getInt(6), cursor.getString(7),
                            cursor.getString(8)));
                } while (cursor.moveToNext() && !isCancelled());
            }
            // Closed after an empty result too, since moveToFirst failing skips only the loop.
            cursor.close();
            db.close();
            return EntryItemList;
        }

        @Override
        protected void onPostExecute(ArrayList<EntryItem> EntryItemList) {
            EntryItems.clear();
            EntryItems.addAll(EntryItemList);
            adapter.notifyDataSetChanged();
            // Cleared once used, so the next reload keeps the first visible row instead.
            resultID = -1;
            mProgressBar.setVisibility(View.GONE);
            // An empty result shows the no-feed text in place of the list.
            if (EntryItems.isEmpty()) {
                listView.setVisibility(View.GONE);
                mTextView.setVisibility(View.VISIBLE);
            } else {
                mTextView.setVisibility(View.GONE);
                listView.setVisibility(View.VISIBLE);
                if (mSelectedPos != -1) {
                    listView.setSelection(mSelectedPos);
                }
            }
        }
    }
}
