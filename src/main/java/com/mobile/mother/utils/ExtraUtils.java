/*
 * Defines keys for intent extras, single-character codes that tell sources apart, and a
 * process-wide mutable list of EntryItem objects.
 */
package com.mobile.mother.utils;

import com.mobile.mother.model.EntryItem;

import java.util.ArrayList;

public class ExtraUtils {

	public static final String I_EXTRA_SELECTED_POS = "intent_extra_selected_position";
	public static final String I_RESULT_SELECTED_POS = "intent_result_selected_position";
	public static final String I_EXTRA_WHERE_CLAUSE = "intent_extra_where_clause";
	public static final String INTENT_EXTRA_DB_ID = "db_id";
	public static final String I_REFRESH_EXTRA = "intent_refresh_extra";
	public static final String I_REQUEST_CODE = "intent_request_code";

	/**
	 * The eight codes are distinct chars, so each can be compared with == or used as a switch
	 * case.
	 */
	public static final char EXTRA_DEFAULT = 'x';
	public static final char EXTRA_EXCHANGE = 'e';
	public static final char EXTRA_ELEVEN_MEDIA = '5';
	public static final char EXTRA_KUMUDRA = '6';
	public static final char EXTRA_INTERNET_JOURNAL = '7';
	public static final char EXTRA_NEWS_FEED = '8';
	public static final char EXTRA_SPECIAL_OFFER = '9';
	public static final char EXTRA_SEVEN_DAY_NEWS = '4';

	/**
	 * Static and not final, so every class sees, and can change or replace, the same list for the
	 * life of the process.
	 */
	public static ArrayList<EntryItem> EntryItems = new ArrayList<EntryItem>();
}
