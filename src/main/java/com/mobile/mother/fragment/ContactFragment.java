/*
 * Lists a fixed set of store branches, each with an address and phone numbers. The data comes from
 * three parallel constant arrays indexed 0 to 9, and only index 0 also carries the fax line.
 * Tapping a row remembers its position and opens a context menu of that branch's numbers; picking
 * one places a call. A long press switches the list into selection mode: the click listener is
 * swapped so that taps toggle rows, and a bottom bar offers share, copy and done. Done restores
 * the tap-to-call listener. The options menu shares or copies all branches at once as plain text,
 * with the display HTML tags removed.
 */
package com.mobile.mother.fragment;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.ShareActionProvider;
import android.text.TextUtils;
import android.view.ContextMenu;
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

public class ContactFragment extends Fragment implements View.OnClickListener {

	/**
	 * Bottom action bar and its three buttons; the bar stays invisible except while selection mode
	 * is on.
	 */
	private LinearLayout bottomMenuContainer, MenuShare, MenuCopy, MenuCancel;
	private ListView mContactList;
	private ItemListAdapter adapter;
	private ArrayList<ListItem> ListItems;
	/**
	 * Row index of the last plain tap. It is written before the context menu opens and read while
	 * the menu is built.
	 */
	private int mPosition;
	private ProgressBar mProgressBar;
	// constants
	private static final String DASH = "-", INSERT_COMMA = ", ", TEL = "tel:", FAX = "<b>Fax: </b>02-10000",
			PHONE_BOLD = "<b>Phones: </b>";
	/**
	 * One row of numbers per branch, in the same order as BRANCH and ADDRESS. Every number
	 * contains a dash, which is how a chosen context-menu entry is told apart from the cancel
	 * entry.
	 */
	private static final String[][] PHONES = {
			{ "02-10001", "02-10002", "02-10003", "02-10004", "02-10005", "02-10006", "02-10007" }, // 7
			{ "02-20001", "02-20002", "02-20003" }, // 3
			{ "02-30001", "02-30002" }, // 2
			{ "09-400000001" }, // 1
			{ "09-400000002" }, // 1
			{ "02-60001", "09-400000003" }, // 2
			{ "09-400000004" }, // 1
			{ "09-400000005" }, // 1
			{ "01-800001", "01-800002", "01-800003" }, { "01-900001", "01-900002", "09-400000006", "09-400000007",
					"09-400000008", "09-400000009" } };

	private static final String[] BRANCH = { "Sample Store (Headquarters)", "Sample Store (80 Street Branch)",
			"Sample Store Accessories Retail & Wholesale Centre", "Sample Store (84 Street Branch)",
			"Sample Store (Nanshae Branch)", "Sample Store (Manawhari Branch)", "Sample Store (58 Street Branch)",
			"Samsung Brand Shop", "OVI Suite (Yangon Branch)",
			"Sample Store Accessories Retail & Wholesale Centre (Yangon Branch 2)" };

	/**
	 * Address strings hold HTML for bold labels and superscript ordinals. The adapter displays
	 * them that way, while the share and copy text strips those tags.
	 */
	private static final String[] ADDRESS = {
			"<b>Address:</b> 1<sup><small>st</small></sup> Street, Between 2<sup><small>nd</small></sup> & 3<sup><small>rd</small></sup> Streets, Example Quarter, Example Township, Mandalay.",
			"<b>Address:</b> 4<sup><small>th</small></sup> Street, Between 5<sup><small>th</small></sup> & 6<sup><small>th</small></sup> Streets, Mandalay.",
			"<b>Address:</b> 1<sup><small>st</small></sup> Street, Between 2<sup><small>nd</small></sup> & 3<sup><small>rd</small></sup> Streets, Mandalay.",
			"<b>Address:</b> Corner of 7<sup><small>th</small></sup> & 8<sup><small>th</small></sup> Streets, Mandalay.",
			"<b>Address:</b> 9<sup><small>th</small></sup> Street, Between 10<sup><small>th</small></sup> & 11<sup><small>th</small></sup> Streets, Example Ward, Mandalay.",
			"<b>Address:</b> 9<sup><small>th</small></sup> Street, Between Example Road and Sample Road, Mandalay.",
			"<b>Address:</b> Example Road, Between 12<sup><small>th</small></sup> & 13<sup><small>th</small></sup> Streets, Mandalay.",
			"<b>Address:</b> 4<sup><small>th</small></sup> Street, Between 5<sup><small>th</small></sup> & 6<sup><small>th</small></sup> Streets, Mandalay.",
			"<b>Address:</b> No.1, Example Road, Example Township, Yangon.",
			"<b>Address:</b> No.2/3, Corner of Example & Sample Road, (1)Quarters, Example Township, Yangon." };

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View rootView = inflater.inflate(R.layout.fragment_list, container, false);
		ListItems = new ArrayList<ListItem>();

		// Only the first branch uses the constructor that takes the fax line; the other nine are
		// built without it.
		ListItems.add(new ListItem(BRANCH[0], ADDRESS[0], joinString(PHONES[0]), FAX));

		// The bound 10 must match the length of BRANCH, ADDRESS and PHONES, all of which have ten
		// entries.
		for (int i = 1; i < 10; i++) {
			ListItems.add(new ListItem(BRANCH[i], ADDRESS[i], joinString(PHONES[i])));
		}

		bottomMenuContainer = (LinearLayout) rootView.findViewById(R.id.bottom_menu_container);
		bottomMenuContainer.setVisibility(View.INVISIBLE);

		MenuShare = (LinearLayout) rootView.findViewById(R.id.menu_share);
		MenuCopy = (LinearLayout) rootView.findViewById(R.id.menu_copy);
		MenuCancel = (LinearLayout) rootView.findViewById(R.id.menu_done);

		MenuShare.setOnClickListener(this);
		MenuCopy.setOnClickListener(this);
		MenuCancel.setOnClickListener(this);

		mProgressBar = (ProgressBar) rootView.findViewById(R.id.progressbar);
		mContactList = (ListView) rootView.findViewById(android.R.id.list);
		registerForContextMenu(mContactList);

		adapter = new ItemListAdapter(getActivity(), ListItems);
		// The adapter is attached 75 ms later on the main thread, so the progress bar shows until
		// then and the list is empty at first.
		new Handler().postDelayed(new Runnable() {
			public void run() {
				mProgressBar.setVisibility(View.GONE);
				mContactList.setAdapter(adapter);
			}
		}, 75);

		setHasOptionsMenu(true);

		// A long press enters selection mode: taps now toggle rows, the bar flips in over 500 ms,
		// and the pressed row is handed to the adapter. Returning true consumes the long press, so
		// it does not also open the context menu registered on the list.
		mContactList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				mContactList.setOnItemClickListener(SELECT_LISTENER);
				bottomMenuContainer.setVisibility(View.VISIBLE);
				YoYo.with(Techniques.FlipInX).duration(500).playOn(bottomMenuContainer);
				adapter.setSelectableTrue(position);
				return true;
			}
		});

		mContactList.setOnItemClickListener(LISTVIEW_LISTENER);

		return rootView;
	}

	/**
	 * Prefixes the bold "Phones" label and joins the numbers with ", ". For example {"a","b"}
	 * becomes "<b>Phones: </b>a, b".
	 */
	private String joinString(final String[] PHONES) {
		return PHONE_BOLD + TextUtils.join(INSERT_COMMA, PHONES);
	}

	/**
	 * Default tap behaviour. The position must be stored before showContextMenu, because
	 * onCreateContextMenu reads mPosition to choose the branch.
	 */
	private final AdapterView.OnItemClickListener LISTVIEW_LISTENER = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
			mPosition = position;
			mContactList.showContextMenu();
		}
	};

	@Override
	public void onCreateContextMenu(final ContextMenu menu, final View v, final ContextMenu.ContextMenuInfo menuInfo) {
		// The menu for position 2 has the branch name as its header, two number entries and a
		// final cancel entry.
		menu.setHeaderTitle(BRANCH[mPosition]);
		for (int i = 0; i < PHONES[mPosition].length; i++) {
			menu.add(PHONES[mPosition][i]);
		}
		menu.add(android.R.string.cancel);
		super.onCreateContextMenu(menu, v, menuInfo);
	}

	/**
	 * Only titles containing a dash are treated as numbers. The dashes are removed to build the
	 * tel URI, so "02-10001" becomes "tel:0210001". Cancel returns false and does nothing.
	 */
	@Override
	public boolean onContextItemSelected(final MenuItem item) {
		boolean retValue = false;
		final String phonenumber = item.getTitle().toString();
		if (phonenumber.contains(DASH)) {
			final Intent callIntent = new Intent(Intent.ACTION_CALL);
			callIntent.setData(Uri.parse(TEL + phonenumber.replace(DASH, "")));
			startActivity(callIntent);
			retValue = true;
		}
		return retValue;
	}

	/**
	 * Joins all ten branches, separated by blank lines, with the fax line after the first. The
	 * replacements turn "<b>Phones: </b>" into "Phones: " and "1<sup><small>st</small></sup>" into
	 * "1st".
	 */
	private String getShareString() {
		String string = BRANCH[0] + "\n" + ADDRESS[0] + "\n" + joinString(PHONES[0]) + "\n" + FAX;
		for (int i = 1; i < 10; i++) {
			string += "\n\n" + BRANCH[i] + "\n" + ADDRESS[i] + "\n" + joinString(PHONES[i]);
		}
		return string.replace("<b>", "").replace("</b>", "").replace("<sup><small>", "").replace("</small></sup>", "");
	}

	@Override
	public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
		// The share provider receives the full list text once, when the options menu is created.
		// It looks up the menu_share item in the menu it is given.
		ShareActionProvider mShareActionProvider = (ShareActionProvider) MenuItemCompat
				.getActionProvider(menu.findItem(R.id.menu_share));
		mShareActionProvider.setShareIntent(new Intent(Intent.ACTION_SEND)
				.putExtra(android.content.Intent.EXTRA_TEXT, getShareString()).setType("text/plain"));
		super.onCreateOptionsMenu(menu, inflater);
	}

	/**
	 * Copy puts every branch on the clipboard. Any other item returns false, so other handlers can
	 * still take it.
	 */
	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		if (item.getItemId() == R.id.menu_copy) {
			ClipboardManager clipboard = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
			ClipData clip = ClipData.newPlainText("Copied Text", getShareString());
			clipboard.setPrimaryClip(clip);
			Toast.makeText(getActivity(), R.string.copied_clipboard, Toast.LENGTH_SHORT).show();
			return true;
		}
		return false;
	}

	/**
	 * Used while selection mode is on: a tap toggles the row's selection instead of opening the
	 * call menu.
	 */
	private final AdapterView.OnItemClickListener SELECT_LISTENER = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
			adapter.toggleSelection(position);
		}
	};

	@Override
	public void onClick(final View v) {
		switch (v.getId()) {
		case R.id.menu_share:
			// Share and copy both refuse to run with nothing selected, so getSelectedString never
			// sees an empty selection here.
			if (adapter.getSelectedCount() < 1) {
				Toast.makeText(getActivity(), "Please, select at least one item!", Toast.LENGTH_SHORT).show();
			} else {
				startActivity(Intent.createChooser(new Intent(Intent.ACTION_SEND)
						.putExtra(android.content.Intent.EXTRA_TEXT, getSelectedString()).setType("text/plain"),
						getString(R.string.menu_share)));
			}
			break;
		case R.id.menu_copy:
			if (adapter.getSelectedCount() < 1) {
				Toast.makeText(getActivity(), "Please, select at least one item!", Toast.LENGTH_SHORT).show();
			} else {
				final ClipboardManager clipboard = (ClipboardManager) getActivity()
						.getSystemService(Context.CLIPBOARD_SERVICE);
				final ClipData clip = ClipData.newPlainText("Copied Text", getSelectedString());
				clipboard.setPrimaryClip(clip);
				Toast.makeText(getActivity(), R.string.copied_single, Toast.LENGTH_SHORT).show();
			}
			break;
		case R.id.menu_done:
			// Done acts only in selection mode. It restores tap-to-call, plays a 400 ms flip-out
			// and hides the bar after the same 400 ms, so the bar disappears when the animation
			// ends. It then clears selection mode and redraws the rows.
			if (adapter.isSelectable()) {
				mContactList.setOnItemClickListener(LISTVIEW_LISTENER);
				YoYo.with(Techniques.FlipOutX).duration(400).playOn(bottomMenuContainer);
				new Handler().postDelayed(new Runnable() {
					public void run() {
						bottomMenuContainer.setVisibility(View.INVISIBLE);
					}
				}, 400);
				adapter.setSelectableFalse();
				adapter.notifyDataSetChanged();
			}
		default:
			break;
		}

	}

	/**
	 * Treats each selected id as a row index from 0 to 9 and appends matching branches in list
	 * order, not selection order. For example, selecting 3 and then 1 yields branch 1 and then
	 * branch 3.
	 */
	private String getSelectedString() {
		final ArrayList<Long> selected = adapter.getSelectedIds();
		String string = "";
		// Index 0 is handled apart because it adds the fax line; plain assignment works since the
		// string is still empty at this point.
		if (selected.contains(0L)) {
			string = "\n\n" + BRANCH[0] + "\n" + ADDRESS[0] + "\n" + joinString(PHONES[0]) + "\n" + FAX;
		}
		for (int i = 1; i < 10; i++) {
			if (selected.contains((long) i)) {
				string += "\n\n" + BRANCH[i] + "\n" + ADDRESS[i] + "\n" + joinString(PHONES[i]);
			}
		}
		// Every entry starts with "\n\n", so removing the first occurrence drops the leading blank
		// line and keeps one between entries.
		return string.replace("<b>", "").replace("</b>", "").replace("<sup><small>", "").replace("</small></sup>", "")
				.replaceFirst("\n\n", "");
	}
}
