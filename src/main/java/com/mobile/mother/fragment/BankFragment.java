/*
 * Shows a fixed list of eight bank accounts built from four parallel arrays. The whole list can be
 * shared or copied through the options menu, and a chosen subset through a bottom menu. A long
 * press puts the adapter into selection mode, attaches a toggling click listener and reveals the
 * bottom menu; the done button undoes all three. Text for sharing and copying is assembled from
 * the same arrays, with the display HTML tags stripped.
 */
package com.mobile.mother.fragment;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.ShareActionProvider;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.mobile.mother.R;
import com.mobile.mother.adapter.ItemListAdapter;
import com.mobile.mother.model.ListItem;

import java.util.ArrayList;

public class BankFragment extends Fragment implements View.OnClickListener {

    /**
     * Index i of BANKS, BRANCHES, ACCOUNT_NUMBERS and NAMES describes the same account; the loops
     * run to 8, so each array needs eight entries.
     */
    private final String[] BANKS = {"KBZ Bank",
            "\u103b\u1019\u1014\u1039\u1019\u102c\u1037\u1021\u1031\u101b\u103d\u1037\u1031\u1006\u102c\u1004\u1039\u1018\u100f\u1039",
            "Ayeyarwady Bank", "Yoma Bank", "CB Bank",
            "AGD Bank", "MOB Bank", "United Amara Bank "};

    /**
     * Entries carry HTML (bold labels, superscript suffixes) for display; the share and copy
     * builders strip exactly these tags.
     */
    private final String[] BRANCHES = {
            "<b>Branch: </b>"+ "80<sup><small>th</small></sup> Street, " +
                    "Between 31<sup><small>st</small></sup> & 32<sup><small>nd</small></sup> Streets," +
                    " Mandalay",
            "<b>Branch: </b>Mandalay Zay Cho Branch",
            "<b>Branch: </b>26<sup><small>th</small></sup> Street, " +
                    "Between 83<sup><small>rd</small></sup> & 84<sup><small>th</small></sup> Streets," +
                    " Mandalay",
            "<b>Branch: </b>78<sup><small>th</small></sup> Street Branch, Mandalay",
            "<b>Branch: </b>78<sup><small>th</small></sup> Street, " +
                    "Between 27<sup><small>th</small></sup> & 28<sup><small>th</small></sup> Streets," +
                    " Mandalay",
            "<b>Branch: </b>82<sup><small>nd</small></sup> Street, " +
                    "Between 27<sup><small>th</small></sup> & 28<sup><small>th</small></sup> Streets," +
                    " Mandalay",
            "<b>Branch: </b>84<sup><small>th</small></sup> Street, " +
                    "Between 28<sup><small>th</small></sup> & 29<sup><small>th</small></sup> Streets," +
                    " Mandalay",
            "<b>Branch: </b>Saing Tan"
    };

    private final String[] ACCOUNT_NUMBERS = {
            "<b>Number: </b>A/C 000-000-0000001",
            "<b>Number: </b>A/C 0000000000000002",
            "<b>Number: </b>A/C 0000000000000003",
            "<b>Number: </b>A/C 00000000004",
            "<b>Number: </b>A/C 0000000005",
            "<b>Number: </b>A/C 0000000000006",
            "<b>Number: </b>A/C 000-000-0000007",
            "<b>Number: </b>A/C(0000000000000008)"
    };

    private final String ONE = "<b>Name: </b>" + "Alex Sample";
    private final String TWO = "<b>Name: </b>" + "Alex Sample + Jordan Example";

    /**
     * Holds the name line for each index; only index 2 uses ONE.
     */
    private final String[] NAMES = {
            TWO, TWO, ONE, TWO, TWO, TWO, TWO, TWO
    };

    private ListView mContactList;
    private ProgressBar mProgressBar;
    private LinearLayout bottomMenuContainer;
    private LinearLayout MenuShare;
    private LinearLayout MenuCopy;
    private LinearLayout MenuCancel;
    private ArrayList<ListItem> ListItems;

    private ItemListAdapter adapter;

    /**
     * Attached to the list only while selection mode is on, so a plain tap toggles the tapped row.
     */
    private final AdapterView.OnItemClickListener SELECT_LISTENER = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            adapter.toggleSelection(position);
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_list, container, false);

        // Builds rows in array order, so a row's position equals its array index;
        // getSelectedString matches selected ids against these indices.
        ListItems = new ArrayList<>();

        for (int i = 0; i < 8; i++) {
            ListItems.add(new ListItem(BANKS[i], BRANCHES[i], ACCOUNT_NUMBERS[i], NAMES[i]));
        }

        mProgressBar = (ProgressBar) rootView.findViewById(R.id.progressbar);
        mContactList = (ListView) rootView.findViewById(android.R.id.list);
        bottomMenuContainer = (LinearLayout) rootView.findViewById(R.id.bottom_menu_container);
        // INVISIBLE keeps the menu's layout space while it is hidden until a long press.
        bottomMenuContainer.setVisibility(View.INVISIBLE);
        MenuShare = (LinearLayout) rootView.findViewById(R.id.menu_share);
        MenuCopy = (LinearLayout) rootView.findViewById(R.id.menu_copy);
        MenuCancel = (LinearLayout) rootView.findViewById(R.id.menu_done);

        MenuShare.setOnClickListener(this);
        MenuCopy.setOnClickListener(this);
        MenuCancel.setOnClickListener(this);

        adapter = new ItemListAdapter(getActivity(),ListItems, true);

        // The adapter is attached 75 ms later, when the progress bar is hidden.
        final Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                mProgressBar.setVisibility(View.GONE);
                mContactList.setAdapter(adapter);
            }
        }, 75);

        // Returning true consumes the long press. This also sets the selection click listener and
        // passes the pressed position to the adapter's selectable mode.
        mContactList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                mContactList.setOnItemClickListener(SELECT_LISTENER);
                bottomMenuContainer.setVisibility(View.VISIBLE);
                YoYo.with(Techniques.FlipInX)
                        .duration(500)
                        .playOn(bottomMenuContainer);
                adapter.setSelectableTrue(position);
                return true;
            }
        });

        // Needed for onCreateOptionsMenu and onOptionsItemSelected to be called.
        setHasOptionsMenu(true);

        return rootView;
    }

    /**
     * Joins all eight accounts with a blank line between them, then strips tags:
     * "80<sup><small>th</small></sup>" becomes "80th" and "<b>Name: </b>" becomes "Name: ".
     */
    private String getShareString() {

        String r = BANKS[0] + "\n" + BRANCHES[0] +
                "\n" + ACCOUNT_NUMBERS[0] + "\n" + NAMES[0];

        for (int i = 1; i < 8; i++)
            r += "\n\n" + BANKS[i] + "\n" + BRANCHES[i] +
                    "\n" + ACCOUNT_NUMBERS[i] + "\n" + NAMES[i];

        return r.replace("<b>", "")
                .replace("</b>", "")
                .replace("<sup><small>", "")
                .replace("</small></sup>", "");
    }

    /**
     * Inflates no menu itself; it expects a menu_share item backed by a ShareActionProvider and
     * gives it an intent carrying the full list text.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        ShareActionProvider mShareActionProvider =
                (ShareActionProvider) MenuItemCompat.getActionProvider(menu.findItem(R.id.menu_share));
        // Set an intent for the share button
        Intent shareIntent = new Intent(Intent.ACTION_SEND)      // Action
                .putExtra(Intent.EXTRA_TEXT, getShareString())
                .setType("text/plain");                       // Set the MIME type
        mShareActionProvider.setShareIntent(shareIntent);

        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * Copies the full list; other items return false so they are handled elsewhere.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {

            case R.id.menu_copy: {
                ClipboardManager clipboard = (ClipboardManager) getActivity()
                        .getSystemService(Context.CLIPBOARD_SERVICE);

                ClipData clip = ClipData.newPlainText("Copied Text", getShareString());
                clipboard.setPrimaryClip(clip);
                Toast.makeText(getActivity(), R.string.copied_clipboard, Toast.LENGTH_SHORT).show();

                return true;
            }

            default:
                return false;
        }
    }

    /**
     * Bottom-menu buttons act only on the selected rows.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {

            case R.id.menu_share: {
                // Share is refused with a toast when nothing is selected.
                if (adapter.getSelectedCount() < 1)
                    Toast.makeText(getActivity(), "Please, select at least one item!", Toast.LENGTH_SHORT).show();
                else {
                    Intent shareIntent = new Intent(Intent.ACTION_SEND)      // Action
                            .putExtra(Intent.EXTRA_TEXT, getSelectedString())
                            .setType("text/plain");// Set the MIME type

                    startActivity(Intent.createChooser(shareIntent, getString(R.string.menu_share)));
                }
                break;
            }

            case R.id.menu_copy: {
                if (adapter.getSelectedCount() < 1)
                    Toast.makeText(getActivity(), "Please, select at least one item!", Toast.LENGTH_SHORT).show();
                else {
                    ClipboardManager clipboard = (ClipboardManager) getActivity()
                            .getSystemService(Context.CLIPBOARD_SERVICE);

                    ClipData clip = ClipData.newPlainText("Copied Text", getSelectedString());
                    clipboard.setPrimaryClip(clip);
                    Toast.makeText(getActivity(), R.string.copied_single, Toast.LENGTH_SHORT).show();
                }
                break;
            }

            // The toggle listener is removed first so taps stop changing the selection. The menu
            // is hidden after the same 400 ms the flip-out animation lasts, so the animation
            // finishes before it disappears.
            case R.id.menu_done: {
                if (adapter.isSelectable()) {
                    mContactList.setOnItemClickListener(null);
                    YoYo.with(Techniques.FlipOutX)
                            .duration(400)
                            .playOn(bottomMenuContainer);

                    final Handler h = new Handler();
                    h.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            bottomMenuContainer.setVisibility(View.INVISIBLE);
                        }
                    }, 400); // DELAY in ms

                    // Redraws the rows after leaving selection mode.
                    adapter.setSelectableFalse();
                    adapter.notifyDataSetChanged();

                }
                break;
            }
        }

    }

    /**
     * Walks indices 0 to 7 in order, so the result follows list order, not the order the rows were
     * picked: ids {5, 2} give account 2, then account 5. replaceFirst drops the leading blank-line
     * separator.
     */
    private String getSelectedString() {
        ArrayList<Long> list = adapter.getSelectedIds();

        String r = "";
        for (int i = 0; i < 8; i++)
            if (list.contains((long) i))
                r += "\n\n" + BANKS[i] + "\n" + BRANCHES[i] +
                        "\n" + ACCOUNT_NUMBERS[i] + "\n" + NAMES[i];

        return r.replace("<b>", "")
                .replace("</b>", "")
                .replace("<sup><small>", "")
                .replace("</small></sup>", "")
                .replaceFirst("\n\n", "");
    }
}
