/*
 * Shows a locally saved HTML page of exchange rates in a WebView wrapped in a pull-to-refresh
 * layout. Refresh requests start the fetcher service. The shared preference flag IS_REFRESHING
 * links the two: the preference listener turns the spinner on while the flag is true and reloads
 * the saved file once it turns false. The page, or a no-data message if the file is missing or
 * unreadable, replaces the progress bar.
 */
package com.mobile.mother.fragment;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.ShareActionProvider;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.mobile.mother.R;
import com.mobile.mother.app.MainApplication;
import com.mobile.mother.service.FetcherService;
import com.mobile.mother.utils.ConUtils;
import com.mobile.mother.utils.Constants;
import com.mobile.mother.utils.ExtraUtils;
import com.mobile.mother.utils.PrefUtils;
import com.mobile.mother.view.RectFixWebView;
import com.mobile.mother.view.SwipeWebViewLayout;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;

public class ExchangeFragment extends Fragment {

	private Activity mActivity;
	private SwipeWebViewLayout mSwipeRefreshLayout;
	private ProgressBar mProgressBar;
	private TextView mTextView;
	/**
	 * Saved copy of the page. It is read on every load and written by the fetch that makeRequest
	 * starts.
	 */
	private static final File FILE = new File(Constants.EXCHANGE_HTML_FILE);
	/**
	 * Base URL for the loaded HTML, so relative links in the saved page resolve against the site.
	 * It is also the text shared and copied.
	 */
	private static final String BASE_URL = "http://www.myanmarexchangerate.com/";

	// Webview Implementation:
	private RectFixWebView mWebview;

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_exchange, container, false);

		mActivity = getActivity();

		mWebview = (RectFixWebView) rootView.findViewById(R.id.content);
		mProgressBar = (ProgressBar) rootView.findViewById(R.id.progressbar);
		mTextView = (TextView) rootView.findViewById(R.id.nofeed);

		// Pull To Refresh Implementation:
		mSwipeRefreshLayout = new SwipeWebViewLayout(mActivity, mWebview);
		// The swipe layout wraps the inflated root view and is what onCreateView returns.
		mSwipeRefreshLayout.addView(rootView);
		mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						// If the flag is still false after the request, for example when an image
						// download blocks it, the spinner stops here. Otherwise the preference
						// listener ends it.
						makeRequest(); // refreshing is stopped by
										// RefreshListListener
						if (!PrefUtils.getBoolean("IS_REFRESHING", false)) {
							mSwipeRefreshLayout.setRefreshing(false);
						}
					}
				}, 1000);
			}
		});
		mSwipeRefreshLayout.setColorScheme(R.color.swipe_color_1, R.color.swipe_color_2, R.color.swipe_color_1,
				R.color.swipe_color_2);
		// Registered here and unregistered in onDestroyView, so the listener only touches views
		// that exist.
		PrefUtils.registerOnPrefChangeListener(RefreshListListener);

		// Webview Implementation:
		mWebview.getSettings().setAppCachePath(Constants.MOBILE_MOTHER_FOLDER);
		mWebview.getSettings().setAllowFileAccess(true);
		mWebview.getSettings().setAppCacheEnabled(true);

		mWebview.getSettings().setUseWideViewPort(true);
		mWebview.getSettings().setBuiltInZoomControls(true);
		mWebview.getSettings().setDisplayZoomControls(false);

		// The first load passes false, so finishing the page does not change the spinner state.
		new Handler().postDelayed(new Runnable() {
			public void run() {
				LoadWeb(false);
			}
		}, 75);

		setHasOptionsMenu(true);
		return mSwipeRefreshLayout;
	}

	/**
	 * Hides the page and shows the progress bar, then loads the saved file. The cache mode is
	 * LOAD_DEFAULT when a connection check passes and LOAD_CACHE_ELSE_NETWORK when it fails. A
	 * missing file or any exception while reading ends in the no-data message.
	 */
	private void LoadWeb(final boolean FromAutoRefresh) {
		hideWebview();
		if (FILE.exists()) {
			try {
				if (ConUtils.checkConnection(mActivity)) {
					mWebview.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
				} else {
					mWebview.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
				}
				mWebview.loadDataWithBaseURL(BASE_URL, readSavedPage(), "text/html", "utf-8", null);
				mWebview.setWebViewClient(new WebViewClient() {
					@Override
					public void onPageFinished(final WebView view, final String url) {
						if (FromAutoRefresh) {
							mSwipeRefreshLayout.setRefreshing(false); // When
																		// refresh
																		// finish
						}
						showWebview(false);
					}
				});
			} catch (final Exception e1) {
				showWebview(true);
			}
		} else {
			showWebview(true);
		}
	}

	private void hideWebview() {
		if (mTextView.getVisibility() == View.VISIBLE) {
			mTextView.setVisibility(View.GONE);
		}
		mWebview.setVisibility(View.GONE);
		mProgressBar.setVisibility(View.VISIBLE);
	}

	/**
	 * Clears the WebViewClient so the finish callback does not run again for later loads. With
	 * nodata true the WebView stays gone from hideWebview and only the message is shown.
	 */
	private void showWebview(final boolean nodata) {
		mWebview.setWebViewClient(null);
		if (nodata) {
			mTextView.setVisibility(View.VISIBLE);
		} else {
			if (mTextView.getVisibility() == View.VISIBLE) {
				mTextView.setVisibility(View.GONE);
			}
			mWebview.setVisibility(View.VISIBLE);
		}
		mProgressBar.setVisibility(View.GONE);
	}

	/**
	 * Reads the file line by line and appends "\n" after each line, so a two-line file becomes
	 * "a\nb\n".
	 */
	private String readSavedPage() throws Exception {
		final FileInputStream fin = new FileInputStream(FILE);
		BufferedReader reader = new BufferedReader(new InputStreamReader(fin));
		final StringBuilder sb = new StringBuilder();
		String tempStr;
		while ((tempStr = reader.readLine()) != null) {
			sb.append(tempStr).append("\n");
		}
		fin.close();
		reader.close();
		return sb.toString();
	}

	// Pull to Refresh Implementation:
	protected SharedPreferences.OnSharedPreferenceChangeListener RefreshListListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
		@Override
		public void onSharedPreferenceChanged(final SharedPreferences sharedPreferences, final String key) {
			if ("IS_REFRESHING".equals(key)) {
				if (PrefUtils.getBoolean("IS_REFRESHING", true)) {
					mSwipeRefreshLayout.setRefreshing(true);
				} else {
					LoadWeb(true);
				}
			}
		}
	};

	/**
	 * Does nothing while a refresh is running. While an image refresh is running it shows a toast
	 * instead of starting the service.
	 */
	private void makeRequest() {
		if (!PrefUtils.getBoolean("IS_REFRESHING", false)) {
			if (!PrefUtils.getBoolean("IMAGE_REFRESHING", false)) {
				MainApplication.getContext().startService(
						new Intent(MainApplication.getContext(), FetcherService.class).putExtra(
								"intent_refresh_extra", ExtraUtils.EXTRA_EXCHANGE));
			} else {
				Toast.makeText(mActivity, "Please, wait for image download!", Toast.LENGTH_SHORT).show();
			}
		}
	}

	@Override
	public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
		ShareActionProvider mShareActionProvider = (ShareActionProvider) MenuItemCompat
				.getActionProvider(menu.findItem(R.id.menu_share));
		mShareActionProvider.setShareIntent(new Intent(Intent.ACTION_SEND)
				.putExtra(android.content.Intent.EXTRA_TEXT, BASE_URL).setType("text/plain"));
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		switch (item.getItemId()) {
		case R.id.menu_copy:
			final ClipboardManager clipboard = (ClipboardManager) getActivity().getSystemService(
					Context.CLIPBOARD_SERVICE);
			final ClipData clip = ClipData.newPlainText("Copied Text", BASE_URL);
			clipboard.setPrimaryClip(clip);
			Toast.makeText(mActivity, R.string.copied_link, Toast.LENGTH_SHORT).show();
			break;
		case R.id.menu_refresh:
			makeRequest();
			break;
		default:
			return false;
		}
		return true;
	}

	/**
	 * Re-syncs the spinner with the flag, since a refresh may have started or finished while the
	 * fragment was paused.
	 */
	@Override
	public void onResume() {
		super.onResume();
		RestartSwipeRefresh();
	}

	@Override
	public void onDestroyView() {
		PrefUtils.unregisterOnPrefChangeListener(RefreshListListener);
		super.onDestroyView();
	}

	void RestartSwipeRefresh() {
		if (PrefUtils.getBoolean("IS_REFRESHING", false)) {
			mSwipeRefreshLayout.setRefreshing(true);
		} else {
			mSwipeRefreshLayout.setRefreshing(false);
		}
	}
}
