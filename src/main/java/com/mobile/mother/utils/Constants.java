/*
 * Holds app-wide constants: news counter codes, feed titles, state and intent keys, plus a
 * notification manager and storage paths that are computed once, when the class is first loaded.
 */
package com.mobile.mother.utils;

import android.app.NotificationManager;
import android.content.Context;
import android.os.Environment;

import com.mobile.mother.app.MainApplication;

import java.io.File;

public class Constants {

	public static final String NULL_STRING = "";

	/**
	 * DEFAULT_COUNTER is 4, so it stays distinct from the three counter codes 1 to 3 below.
	 */
	public static final byte DEFAULT_COUNTER = 4;
	
	public static final byte ALL_NEWS_COUNTER = 1;
	public static final byte STARRED_NEWS_COUNTER = 2;
	public static final byte UNREAD_NEWS_COUNTER= 3;
	
	public static final String ALL_ARTICLES_TITLE = "All Articles";
    public static final String SEVEN_DAY_TITLE = "7 Day News";
    public static final String ELEVEN_MEDIA_TITLE = "Eleven Media Group";
	public static final String KUMUDRA_TITLE = "Kumudra Journal";
    public static final String INTERNET_JOURNAL_TITLE = "Internet Journal";
    public static final String NEWS_FEED_TITLE = "News Feed";
    public static final String SPECIAL_OFFER_TITLE = "Special Offers";
	public static final String COPIED_TEXT = "Copied Text";
	
	public static final String STATE_CURRENT_DRAWER_POS = "state_current_drawer_pos";
	
	public static final String TRUE = "true";
	public static final String FALSE = "false";
	
	public static final String FROM_AUTO_REFRESH = "from_auto_refresh";
	
	/**
	 * Resolved during class initialization, so MainApplication.getContext() must already return a
	 * context when Constants is first used; otherwise initialization of the whole class fails.
	 */
	public static final NotificationManager NOTIF_MGR = (NotificationManager) MainApplication
		      .getContext().getSystemService(Context.NOTIFICATION_SERVICE);

    /**
     * The external storage root joined with the package name, as in "<storage>/<package name>",
     * which needs the same context at load time.
     */
    public static final String MOBILE_MOTHER_FOLDER = android.os.Environment.getExternalStorageDirectory()
            + File.separator + MainApplication.getContext().getPackageName();

    /**
     * Resolves to "<storage>/<package name>/exchange.html".
     */
    public static final String EXCHANGE_HTML_FILE = MOBILE_MOTHER_FOLDER + File.separator + "exchange.html";
}
