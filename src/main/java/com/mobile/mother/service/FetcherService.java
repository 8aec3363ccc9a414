/*
 * Refreshes app content in the background. Each handled intent checks connectivity, queues Volley
 * requests for an exchange-rate HTML page and a set of JSON feeds, and turns new feed entries into
 * ContentValues rows. A shared pending-request counter tells when every response has arrived. The
 * last response starts a thread that inserts the rows through DatabaseHelper, writes per-source
 * status strings to preferences, posts new-item notifications and starts image downloads. Image
 * downloads use a second pair of counters, img_to_dl_c and img_downloaded, which drive a progress
 * notification and, at the end, the saving of failed downloads for a later retry.
 */
package com.mobile.mother.service;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.SystemClock;
import android.support.v4.app.NotificationCompat;
import android.text.Html;
import android.text.TextUtils;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageRequest;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.StringRequest;
import com.mobile.mother.MainActivity;
import com.mobile.mother.R;
import com.mobile.mother.app.MainApplication;
import com.mobile.mother.db.DatabaseHelper;
import com.mobile.mother.parser.DateParser;
import com.mobile.mother.utils.Constants;
import com.mobile.mother.utils.ExtraUtils;
import com.mobile.mother.utils.PrefUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FetcherService extends IntentService {

	/**
	 * The special-offer JSON nests each text value under this key inside the updated, published,
	 * title and content objects.
	 */
	private static final String TEXT_KEY = "$t";
	public static final String ACTION_REFRESH_FEEDS = "REFRESH";
	private static final String ENTRIES = "entries";

	/**
	 * The special-offer response wraps its entries under FEED and then ENTRY, while the regular
	 * feeds keep them in a top-level ENTRIES array.
	 */
	private static final String FEED = "feed";
	private static final String ENTRY = "entry";

	private static final String UPDATED = "updated";
	private static final String PUBLISHED = "published";
	/**
	 * Used when a regular feed has no stored timestamp yet, so its first fetch imports every entry
	 * published after this moment.
	 */
	private static final String DEFAULT_LASTUPDATE = "2014-08-19T11:44:02+01:00";
	private static final String SPECIAL_OFFER_URL = "https://offers.example/feeds/posts/default?alt=json&max-results=10";
	/**
	 * getImageURLs replaces each space in an image URL with this, so "a b.jpg" becomes
	 * "a%20b.jpg".
	 */
	private static final String URL_SPACE = "%20";
	/**
	 * String.format fills in an entry id, giving one image subfolder per entry under the app
	 * folder.
	 */
	private static final String FOLDER_LOCATION = Constants.MOBILE_MOTHER_FOLDER
			+ File.separator + "%s";
	private static final String NEWS_FEED_URL = "https://www.facebook.com/feeds/page.php?id=427174133996920&format=json";
	private static final String SEVEN_DAY_URL = "https://www.facebook.com/feeds/page.php?id=103865773008399&format=json";
	private static final String KUMUDRA_URL = "https://www.facebook.com/feeds/page.php?id=212802105455124&format=json";
	private static final String INTERNET_JOURNAL_URL = "https://www.facebook.com/feeds/page.php?id=267077651421&format=json";
	private static final String SERVICENAME = "JsonFetcherService";
	private static final String ALTERNATE = "alternate";
	/**
	 * normalRequest replaces every HREF_START in entry content with HREF_END, turning
	 * site-relative links into absolute links on the feed's host.
	 */
	private static final String HREF_START = "href=\"/";
	private static final String HREF_END = "href=\"https://www.facebook.com/";
	private static final String EXCHANGE_URL = "http://www.myanmarexchangerate.com/";
	/**
	 * Group 1 captures the src value of an img tag in single or double quotes, whatever the case,
	 * so <IMG alt="a" src='p.jpg'> yields p.jpg.
	 */
	private static final Pattern IMG_PATTERN = Pattern.compile(
			"<img\\s+[^>]*src=\\s*['\"]([^'\"]+)['\"][^>]*>",
			Pattern.CASE_INSENSITIVE);

	/**
	 * Rows from all feed listeners are gathered here and inserted in one batch by chkRequest.
	 */
	private ArrayList<ContentValues> contentvalues = new ArrayList<ContentValues>();

	/**
	 * Holds image downloads that failed, either through a request error or a file write failure,
	 * with their target path; checkImageFinish hands the list to addImageURL.
	 */
	private ArrayList<ContentValues> imageLeft = new ArrayList<ContentValues>();

	/**
	 * Holds strings of the form "Update: key" or "Error: key"; chkRequest splits each at the space
	 * to store a status under the key.
	 */
	private ArrayList<String> update_values = new ArrayList<String>();

	private DatabaseHelper db;

	// number of feed requests still pending
	private int requestCount;

	/**
	 * Returned by addEntryItems and passed to getImageURL to choose which rows get images
	 * downloaded.
	 */
	private String lastID;

	/**
	 * Counts new regular entries in this pass; noti reads it and resets it to zero.
	 */
	private int regularNew;

	/**
	 * Counts new special-offer entries; snoti reads it and resets it to zero.
	 */
	private int specialNew;

	private static final String UPDATED_TEXT = "Update: ";

	private static final String ERROR_TEXT = "Error: ";

	/**
	 * Filled with the finished count and then the total, as in "(2/5)".
	 */
	private String image_download_in_progress = "Image download in progress (%s/%s)";
	/**
	 * Kept as a field so updateImageNoti can change the progress without building a new
	 * notification.
	 */
	NotificationCompat.Builder imagenotiBuilder;

	/**
	 * Counts finished image attempts, successful or failed; checkImageFinish compares it with
	 * img_to_dl_c.
	 */
	private int img_downloaded;

	/**
	 * Expected number of image attempts: each URL found by getImageURLs, plus each retry row that
	 * imageService adds.
	 */
	private int img_to_dl_c;

	/**
	 * Set when connectivity is missing or lost; while it is set, progress updates stop.
	 */
	private boolean imageLoadCanceled = false;

	private static final String ELEVEN_MEDIA_URL = "https://www.facebook.com/feeds/page.php?id=114803668557265&format=json";

	/**
	 * Names the worker thread of the IntentService.
	 */
	public FetcherService() {
		super(SERVICENAME);
	}

	/**
	 * Does nothing for a null intent or a failed connection check, so IS_REFRESHING is not set in
	 * those cases.
	 */
	@Override
	public void onHandleIntent(Intent intent) {

		if (intent != null) {
			// Only auto refresh applies the exchange preference and the wifi-only rule; a manual
			// refresh does neither.
			boolean isFromAutoRefresh = intent.getBooleanExtra(
					"from_auto_refresh", false);

			if (checkConnection(isFromAutoRefresh)) {

				// Cleared by the thread that chkRequest starts, after the rows and statuses are
				// saved.
				PrefUtils.putBoolean("IS_REFRESHING", true);

				// The lists and counters are instance fields, so they are reset here; otherwise
				// rows from an earlier intent would be inserted again.
				contentvalues.clear();
				imageLeft.clear();
				update_values.clear();

				img_to_dl_c = 0;
				img_downloaded = 0;

				// The counter starts at one, this thread's hold until every request is queued.
				// Every request method increments it before queueing, and every listener, success
				// or error, calls chkRequest once, as this thread does at the end, so the last
				// answer triggers the save.
				requestCount = 1;
				if (isFromAutoRefresh) {

					if (PrefUtils
							.getBoolean("exchange.enabled", true))
						exchangeRequest();

					requestFeeds();

				} else {

					// The char extra picks one source; the default value, and any value not
					// listed, refresh everything.
					switch (intent.getCharExtra(
							"intent_refresh_extra",
							ExtraUtils.EXTRA_DEFAULT)) {
					case ExtraUtils.EXTRA_DEFAULT:
						exchangeRequest();
						requestFeeds();
						break;
					case ExtraUtils.EXTRA_EXCHANGE:
						exchangeRequest();
						break;
					case ExtraUtils.EXTRA_NEWS_FEED:
						normalRequest(NEWS_FEED_URL,
								"news_feed_lastupte", "News Feed");
						break;
					case ExtraUtils.EXTRA_ELEVEN_MEDIA:
						normalRequest(ELEVEN_MEDIA_URL,
								"evelen_media_lastupte",
								"Eleven Media Group");
						break;
					case ExtraUtils.EXTRA_KUMUDRA:
						normalRequest(KUMUDRA_URL,
								"kumudra_lastupte",
								"Kumudra Journal");
						break;
					case ExtraUtils.EXTRA_SEVEN_DAY_NEWS:
						normalRequest(SEVEN_DAY_URL,
								"seven_day_lastupte", "7 Day News");
						break;
					case ExtraUtils.EXTRA_INTERNET_JOURNAL:
						normalRequest(INTERNET_JOURNAL_URL,
								"internet_journal_lastupte",
								"Internet Journal");
						break;
					case ExtraUtils.EXTRA_SPECIAL_OFFER:
						specialRequest();
						break;
					default:
						exchangeRequest();
						requestFeeds();
						break;
					}
				}
				// Releases this thread's initial hold. Example: exchange plus six feeds raise the
				// count from 1 to 8; seven listener calls and this one bring it back to 0, in any
				// order.
				chkRequest();
			}
		}
	}

	/**
	 * Queues the special-offer feed and five regular feeds, each raising requestCount by one.
	 */
	private void requestFeeds() {
		specialRequest();
		normalRequest(NEWS_FEED_URL, "news_feed_lastupte",
				"News Feed");
		normalRequest(ELEVEN_MEDIA_URL, "evelen_media_lastupte",
				"Eleven Media Group");
		normalRequest(KUMUDRA_URL, "kumudra_lastupte",
				"Kumudra Journal");
		normalRequest(SEVEN_DAY_URL, "seven_day_lastupte",
				"7 Day News");
		normalRequest(INTERNET_JOURNAL_URL,
				"internet_journal_lastupte", "Internet Journal");

	}

	/**
	 * Needs an active network in the CONNECTED state. For auto refresh with wifi-only enabled, it
	 * also needs TYPE_WIFI: on mobile data, !(true && true) || false gives false, while a manual
	 * refresh on the same network gives true.
	 */
	private boolean checkConnection(boolean isFromAutoRefresh) {
		boolean result = false;
		final ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		final NetworkInfo networkInfo = cm.getActiveNetworkInfo();
		if (networkInfo != null
				&& networkInfo.getState() == NetworkInfo.State.CONNECTED) {

			if (isFromAutoRefresh) {
				// Written before the wifi-only check, so an auto refresh that is then rejected
				// still records its run time.
				PrefUtils.putLong("lastscheduledrefresh",
						SystemClock.elapsedRealtime());
			}
			result = !(isFromAutoRefresh && PrefUtils.getBoolean(
					"refreshwifionly.enabled", false)) || networkInfo.getType() == ConnectivityManager.TYPE_WIFI;
		}
		return result;
	}

	/**
	 * Connectivity check without preferences, used by the image stage.
	 */
	private boolean checkConnection() {
		final ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		final NetworkInfo networkInfo = cm.getActiveNetworkInfo();
		return (networkInfo != null && networkInfo.getState() == NetworkInfo.State.CONNECTED);
	}

	/**
	 * Stores the raw response body in EXCHANGE_HTML_FILE, overwriting it, and records an Update
	 * status, or an Error status on a network or write failure. It is synchronized with chkRequest
	 * because both change requestCount.
	 */
	private synchronized void exchangeRequest() {
		requestCount++;
		File MobileMotherFolder = new File(Constants.MOBILE_MOTHER_FOLDER);
		if (!MobileMotherFolder.exists()) {
			// mkdir creates only the last folder level, so its parent must already exist.
			MobileMotherFolder.mkdir();
		}

		@SuppressWarnings("deprecation")
		final StringRequest strRequest = new StringRequest(Request.Method.GET,
				EXCHANGE_URL, new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						try {
							File ExchangeHtmlFile = new File(
									Constants.EXCHANGE_HTML_FILE);
							if (!ExchangeHtmlFile.exists())
								ExchangeHtmlFile.createNewFile();

							FileOutputStream fos = new FileOutputStream(
									ExchangeHtmlFile);
							try {
								// getBytes encodes with the platform default charset.
								fos.write(response.getBytes());
							} finally {
								fos.close();
							}
							ExchangeUpdate();
						} catch (IOException e) {
							ExchangeError();
						}
						// Reached after both success and IOException, so this request is counted
						// off exactly once.
						chkRequest();
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						ExchangeError();
						chkRequest();
					}
				});

		MainApplication.getInstance().addToRequestQueue(strRequest);
	}

	/**
	 * Records an error status for the exchange page under the nav_exchange_lastupte key.
	 */
	private void ExchangeError() {
		update_values.add(ERROR_TEXT + "nav_"
				+ "exchange_lastupte");
	}

	/**
	 * Records an update status for the exchange page under the same key.
	 */
	private void ExchangeUpdate() {
		update_values.add(UPDATED_TEXT + "nav_"
				+ "exchange_lastupte");
	}

	/**
	 * If the feed's top-level updated time is later than the time stored under prefLastUpdate,
	 * each entry published after the stored time becomes a row. Example: stored 10:00, feed
	 * updated 12:00, entries at 9:00, 11:00 and 12:00 give two rows.
	 */
	private synchronized void normalRequest(final String url, final String prefLastUpdate,
			final String page) {
		requestCount++;
		final JsonObjectRequest jsonObjReq = new JsonObjectRequest(
				Request.Method.GET,
				url,
				null,
				new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {
						try {
							Date lastupdate = DateParser.jsonToDate(PrefUtils
									.getString(prefLastUpdate,
											DEFAULT_LASTUPDATE));
							Date jsonDate;
							String jsonStringDate = response.getString(UPDATED);
							jsonDate = DateParser.jsonToDate(jsonStringDate);
							// When the feed is not newer, no entries are read, but the status is
							// still "Update" and the timestamp is rewritten.
							if (jsonDate.after(lastupdate)) {

								JSONArray jsonArray = response
										.getJSONArray(ENTRIES);
								for (int i = 0; i < jsonArray.length(); i++) {

									jsonDate = DateParser
											.jsonToDate(jsonArray
													.getJSONObject(i).getString(
															PUBLISHED));

									if (jsonDate.after(lastupdate)) {

										ContentValues values = new ContentValues();

										values.put("page", page); // page

										values.put("title",
												Html.fromHtml(
														jsonArray
																.getJSONObject(i)
																.getString(
																		"title")
																.trim())
														.toString()); // title

										values.put(
												"date",
												DateParser
														.DateToSQL(jsonDate)); // date

										String content = jsonArray
												.getJSONObject(i).getString(
														"content")
												.replace(HREF_START,
														HREF_END); // content

										values.put("content",
												content); // content

										// getImageURLs also adds one to img_to_dl_c per image
										// found, so the image total grows while entries are
										// parsed.
										values.put("imgs_u",
												getImageURLs(content)); // image
																		// URL
																		// list

										values.put("is_read", 0); // read flag

										values.put("fav", 0); // favourite flag

										// Holds the insertion time, not the publication time.
										values.put("keep",
												DateParser.currentSQL()); // keep

										values.put(
												"url",
												jsonArray.getJSONObject(i)
														.getString(ALTERNATE)); // url

										contentvalues.add(values);
										regularNew++;
									}
								}
							}
							// Reached only if parsing finished without a JSONException. After a
							// parse failure, neither the status nor the timestamp is written, so
							// the next run compares against the old time, while rows added before
							// the failure stay in contentvalues.
							update_values.add(UPDATED_TEXT + "nav_"
									+ prefLastUpdate);
							PrefUtils.putString(prefLastUpdate,
									jsonStringDate);
						} catch (JSONException e) {
						}
						// Called once per response, whether parsing succeeded or not.
						chkRequest();
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						update_values.add(ERROR_TEXT + "nav_"
								+ prefLastUpdate);
						chkRequest();
					}
				});
		MainApplication.getInstance().addToRequestQueue(jsonObjReq);
	}

	/**
	 * Works like normalRequest, but reads values nested under TEXT_KEY, parses dates with
	 * specialOfferToDate, uses a fixed page name and keeps its timestamp under
	 * special_offer_lastupte.
	 */
	private synchronized void specialRequest() {
		requestCount++;
		final JsonObjectRequest jsonObjReq = new JsonObjectRequest(
				Request.Method.GET,
				SPECIAL_OFFER_URL, null, new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {
						try {
							// Default timestamp for the first run, before anything is stored.
							Date lastupdate = DateParser
									.specialOfferToDate(PrefUtils.getString(
											"special_offer_lastupte",
											"2014-09-27T06:07:00.001+06:30"));

							JSONObject firstobject = response
									.getJSONObject(FEED);

							Date jsonDate;

							String jsonStringDate = firstobject.getJSONObject(
									UPDATED).getString(TEXT_KEY);

							jsonDate = DateParser
									.specialOfferToDate(jsonStringDate);
							if (jsonDate.after(lastupdate)) {

								JSONArray jsonArray = firstobject
										.getJSONArray(ENTRY);
								int loopcount = jsonArray.length();
								for (int i = 0; i < loopcount; i++) {

									jsonDate = DateParser
											.specialOfferToDate(jsonArray
													.getJSONObject(i)
													.getJSONObject(PUBLISHED)
													.getString(TEXT_KEY));

									if (jsonDate.after(lastupdate)) {

										ContentValues values = new ContentValues();

										values.put("page",
												"Special Offers"); // page

										values.put(
												"title",
												Html.fromHtml(
														jsonArray
																.getJSONObject(i)
																.getJSONObject(
																		"title")
																.getString(
																		TEXT_KEY)
																.trim())
														.toString()); // title

										values.put(
												"date",
												DateParser
														.DateToSQL(jsonDate)); // date

										String content = jsonArray
												.getJSONObject(i)
												.getJSONObject(
														"content")
												.getString(TEXT_KEY); // content

										values.put("content",
												content); // content

										values.put("imgs_u",
												getImageURLs(content)); // image
																		// URL
																		// list

										values.put("is_read", 0); // read flag

										values.put("fav", 0); // favourite flag

										values.put("keep",
												DateParser.currentSQL()); // keep

										// Stores the same fixed marker that getImageURLs returns
										// when it finds no image.
										values.put("url",
												"#no4n7ei1m4a8ge3s#"); // url

										contentvalues.add(values);
										specialNew++;
									}
								}
							}
							update_values.add(UPDATED_TEXT + "nav_"
									+ "special_offer_lastupte");
							PrefUtils.putString(
									"special_offer_lastupte",
									jsonStringDate);
						} catch (JSONException e) {
						}
						chkRequest();
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						update_values.add(ERROR_TEXT + "nav_"
								+ "special_offer_lastupte");
						chkRequest();
					}
				});
		MainApplication.getInstance().addToRequestQueue(jsonObjReq);
	}

	/**
	 * Synchronized so that the decrement and the zero test cannot overlap with the increments in
	 * the request methods.
	 */
	private synchronized void chkRequest() {
		requestCount--;
		// once every request has answered, store the results and notify
		if (requestCount == 0) {
			// Rows are saved first so that lastID exists before imageService queries with it; then
			// statuses, notifications and the IS_REFRESHING reset follow, and images come last.
			new Thread(new Runnable() {
				public void run() {
					db = new DatabaseHelper(getBaseContext());
					lastID = db.addEntryItems(contentvalues);
					db.close();
					for (int i = 0; i < update_values.size(); i++) {
						// "Update: nav_kumudra_lastupte" splits into "Update:" and the key, so
						// that key gets "Update: " followed by DateParser.currentPost().
						String[] split = update_values.get(i).split(" ");
						PrefUtils.putString(split[1], split[0] + " "
								+ DateParser.currentPost());
					}
					snoti();
					noti();
					PrefUtils.putBoolean("IS_REFRESHING", false);
					imageService();
				}
			}).start();
		}
	}

	/**
	 * Posts notification 0x1 only when special offers were added; when notifications are disabled,
	 * it cancels 0x1 instead.
	 */
	private void snoti() {
		if (PrefUtils.getBoolean("notification_enabled", true)) {

			if (specialNew > 0) {
				String text = getResources().getQuantityString(
						R.plurals.number_of_new_special, specialNew, specialNew);
				// Reset before posting so the next refresh counts from zero.
				specialNew = 0;
				Intent notificationIntent = new Intent(this, MainActivity.class);
				notificationIntent.putExtra("state_current_drawer_pos", 9);
				notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
						| Intent.FLAG_ACTIVITY_SINGLE_TOP
						| Intent.FLAG_ACTIVITY_NEW_TASK);
				// Request code and notification id 0x1 differ from noti's 0x0, so both
				// notifications can show at once; FLAG_UPDATE_CURRENT replaces the extras of an
				// existing pending intent.
				PendingIntent pendingIntent = PendingIntent.getActivity(this,
						0x1, notificationIntent,
						PendingIntent.FLAG_UPDATE_CURRENT);

				NotificationCompat.Builder notifBuilder = new NotificationCompat.Builder(
						MainApplication.getContext())
						.setContentIntent(pendingIntent)
						.setSmallIcon(R.drawable.ic_stat_special_offer)
						.setLargeIcon(
								BitmapFactory.decodeResource(getResources(),
										R.drawable.ic_special_offer))
						.setTicker(text).setWhen(System.currentTimeMillis())
						.setAutoCancel(true)
						.setContentTitle(getString(R.string.special_offers))
						.setContentText(text).setLights(Color.WHITE, 0, 0);

				if (PrefUtils.getBoolean(
						"notifications.vibrate", false)) {
					// Pattern of no delay, then 1000 ms of vibration.
					notifBuilder.setVibrate(new long[] { 0, 1000 });
				}

				// ringtone
				String ringtone = PrefUtils.getString(
						"notifications.ringtone", null);
				if (ringtone != null && ringtone.length() > 0) {
					notifBuilder.setSound(Uri.parse(ringtone));
				}
				// When NOTIF_MGR is null, nothing is posted, though the counter is already reset.
				if (Constants.NOTIF_MGR != null) {
					Constants.NOTIF_MGR
							.notify(0x1, notifBuilder.build());
				}
			}

		} else {
			if (Constants.NOTIF_MGR != null) {
				Constants.NOTIF_MGR.cancel(0x1);
			}
		}
	}

	/**
	 * Same scheme as snoti for regular entries, with id 0x0 and the news icon and text.
	 */
	private void noti() {
		if (PrefUtils.getBoolean("notification_enabled", true)) {

			if (regularNew > 0) {
				String text = getResources().getQuantityString(
						R.plurals.number_of_new_journals, regularNew,
						regularNew);
				regularNew = 0;
				Intent notificationIntent = new Intent(this, MainActivity.class);
				notificationIntent.putExtra("state_current_drawer_pos", 0);
				notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
						| Intent.FLAG_ACTIVITY_SINGLE_TOP
						| Intent.FLAG_ACTIVITY_NEW_TASK);
				PendingIntent pendingIntent = PendingIntent.getActivity(this,
						0x0, notificationIntent,
						PendingIntent.FLAG_UPDATE_CURRENT);

				NotificationCompat.Builder notifBuilder = new NotificationCompat.Builder(
						MainApplication.getContext())
						.setContentIntent(pendingIntent)
						.setSmallIcon(R.drawable.ic_stat_news)
						.setLargeIcon(
								BitmapFactory.decodeResource(getResources(),
										R.drawable.ic_news)).setTicker(text)
						.setWhen(System.currentTimeMillis()).setAutoCancel(true)
						.setContentTitle(getString(R.string.new_article))
						.setContentText(text).setLights(Color.WHITE, 0, 0);

				if (PrefUtils.getBoolean(
						"notifications.vibrate", false)) {
					notifBuilder.setVibrate(new long[] { 0, 1000 });
				}

				// ringtone
				String ringtone = PrefUtils.getString(
						"notifications.ringtone", null);
				if (ringtone != null && ringtone.length() > 0) {
					notifBuilder.setSound(Uri.parse(ringtone));
				}
				if (Constants.NOTIF_MGR != null) {
					Constants.NOTIF_MGR.notify(0x0, notifBuilder.build());
				}
			}

		} else {
			if (Constants.NOTIF_MGR != null) {
				Constants.NOTIF_MGR.cancel(0x0);
			}
		}
	}

	/**
	 * Joins every img src in content with the separator marker, encoding spaces. Example: <img
	 * src="a b.jpg"><img src='c.png'> gives "a%20b.jpg", the separator, then "c.png", and adds 2
	 * to img_to_dl_c. Empty content or no match gives the no-image marker and adds nothing.
	 */
	private String getImageURLs(String content) {
		StringBuilder images = new StringBuilder();
		if (!TextUtils.isEmpty(content)) {
			Matcher matcher = IMG_PATTERN.matcher(content);
			if (matcher.find()) {
				img_to_dl_c++;
				images.append(matcher.group(1).replace(" ", URL_SPACE));
				while (matcher.find()) {
					img_to_dl_c++;
					images.append("#u2r1l5s6ep9er1at2or#").append(
							matcher.group(1).replace(" ", URL_SPACE));
				}
			} else {
				images.append("#no4n7ei1m4a8ge3s#");
			}
		} else {
			images.append("#no4n7ei1m4a8ge3s#");
		}

		return images.toString();
	}

	/**
	 * Runs on the thread started by chkRequest. cursor[0] rows go to ImageLeftRequest as (id, file
	 * location, url), the shape that insertImageLeft records. cursor[1] rows are (id, URL list)
	 * for download by ImageRequest. When the total is zero, nothing is queued and no notification
	 * appears.
	 */
	private void imageService() {
		if (checkConnection()) {
			imageLoadCanceled = false;
		} else {
			imageLoadCanceled = true;
		}
		File MobileMotherFolder = new File(Constants.MOBILE_MOTHER_FOLDER);
		if (!MobileMotherFolder.exists()) {
			MobileMotherFolder.mkdir();
		}

		db = new DatabaseHelper(getBaseContext());
		Cursor[] cursor = db.getImageURL(lastID);
		// Retry rows are added to the total because each one also calls checkImageFinish once.
		img_to_dl_c = img_to_dl_c + cursor[0].getCount();
		if (img_to_dl_c > 0) {
			imageNoti();
			PrefUtils.putBoolean("IMAGE_REFRESHING", true);
			if (cursor[0].moveToFirst()) {
				do {
					ImageLeftRequest(cursor[0].getLong(0),
							cursor[0].getString(1), cursor[0].getString(2));
				} while (cursor[0].moveToNext());
			}
			if (cursor[1].moveToFirst()) {
				do {
					String url_list = cursor[1].getString(1);
					// Rows holding the no-image marker are skipped; getImageURLs added nothing to
					// the total for them.
					if (!"#no4n7ei1m4a8ge3s#".equals(url_list)) {
						ImageRequest(cursor[1].getLong(0), url_list);
					}
				} while (cursor[1].moveToNext());
			}
		}
		cursor[0].close();
		cursor[1].close();
		db.close();
	}

	/**
	 * Fetches one URL into a known file path; a failure records it again in imageLeft, so it can
	 * be retried on a later run.
	 */
	private void ImageLeftRequest(final Long foldername,
			final String filelocation, final String url) {
		ImageRequest ir = new ImageRequest(Html.fromHtml(url).toString(),
				new Response.Listener<Bitmap>() {
					@Override
					public void onResponse(Bitmap response) {
						saveImage(foldername, url, response, new File(
								filelocation));
						checkImageFinish();
					}
				}, 0, 0, null, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						insertImageLeft(foldername, filelocation, url);
						checkImageFinish();
					}
				});

		MainApplication.getInstance().addToRequestQueue(ir);
	}

	private void ImageRequest(final Long foldername, String url_list) {
		// Each entry id gets its own folder, and files are named by their index in the list: id 42
		// with two URLs gives files 0 and 1 in folder 42.
		final File folder = new File(String.format(FOLDER_LOCATION, foldername));
		if (!folder.exists()) {
			folder.mkdir();
		}
		final String folderpath = new StringBuilder(folder.getAbsolutePath())
				.append(File.separator).append("%s").toString();
		String[] url = url_list.split("#u2r1l5s6ep9er1at2or#");
		for (int i = 0; i < url.length; i++) {
			// Empty pieces are skipped but still use up their index, so file numbers can have
			// gaps.
			if (!TextUtils.isEmpty(url[i])) {
				final File file = new File(String.format(folderpath, i));
				final String URL = url[i];
				// Html.fromHtml turns entities such as &amp; back into characters before the
				// request. Width and height 0 ask Volley not to scale the bitmap.
				ImageRequest ir = new ImageRequest(Html.fromHtml(url[i])
						.toString(), new Response.Listener<Bitmap>() {
					@Override
					public void onResponse(Bitmap response) {
						saveImage(foldername, URL, response, file);
						checkImageFinish();
					}
				}, 0, 0, null, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						insertImageLeft(foldername, file.getAbsolutePath(), URL);
						checkImageFinish();
					}
				});

				MainApplication.getInstance().addToRequestQueue(ir);
			}
		}
	}

	/**
	 * Records a failed download and checks connectivity once; the cancel flag, once set, stays set
	 * for this pass and stops progress updates.
	 */
	private void insertImageLeft(Long id, String location, String imageURL) {
		if (!imageLoadCanceled) {
			if (!checkConnection()) {
				imageLoadCanceled = true;
			}
		}

		ContentValues value = new ContentValues();
		value.put("id", id);
		value.put("filelocation", location);
		value.put("imgs_u", imageURL);
		imageLeft.add(value);
	}

	/**
	 * Every attempt calls this once, including one whose saveImage failed. With a total of 3, the
	 * first two calls update the progress, and the third saves imageLeft on a new thread and
	 * clears the flag and notification 0x2.
	 */
	private void checkImageFinish() {
		img_downloaded++;
		if (img_to_dl_c == img_downloaded) {
			new Thread(new Runnable() {
				public void run() {
					db = new DatabaseHelper(getBaseContext());
					db.addImageURL(imageLeft);
					db.close();
					PrefUtils.putBoolean("IMAGE_REFRESHING", false);
					Constants.NOTIF_MGR.cancel(0x2);
				}
			}).start();
		} else {
			updateImageNoti();
		}
	}

	/**
	 * Posts ongoing notification 0x2 with the current counts, so the user cannot swipe it away
	 * until checkImageFinish cancels it.
	 */
	private void imageNoti() {
		String text = String.format(image_download_in_progress,
				img_downloaded, img_to_dl_c);
		imagenotiBuilder = new NotificationCompat.Builder(
				MainApplication.getContext()).setSmallIcon(
				android.R.drawable.stat_sys_download)
				.setWhen(System.currentTimeMillis()).setAutoCancel(true)
				.setContentTitle(getString(R.string.app_name))
				.setContentText(text).setLights(Color.WHITE, 0, 0)
				.setOngoing(true).setProgress(img_to_dl_c, img_downloaded, false);
		if (Constants.NOTIF_MGR != null) {
			Constants.NOTIF_MGR.notify(0x2, imagenotiBuilder.build());
		}
	}

	/**
	 * Reuses the stored builder; once loading is canceled, the notification keeps its last
	 * progress until it is cancelled.
	 */
	private void updateImageNoti() {
		if (!imageLoadCanceled) {
			imagenotiBuilder
					.setProgress(img_to_dl_c, img_downloaded, false)
					.setContentText(
							String.format(image_download_in_progress,
									img_downloaded, img_to_dl_c));
			Constants.NOTIF_MGR
					.notify(0x2, imagenotiBuilder.build());
		}
	}

	/**
	 * Re-encodes every bitmap as JPEG at quality 100, whatever its source format, and overwrites
	 * the file; an IOException records the download in imageLeft for retry.
	 */
	private void saveImage(Long foldername, String URL, Bitmap bmp, File file) {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		bmp.compress(Bitmap.CompressFormat.JPEG, 100, bytes);

		try {

			if (!file.exists())
				file.createNewFile();

			FileOutputStream fos = new FileOutputStream(file);
			try {
				fos.write(bytes.toByteArray());
			} finally {
				fos.close();
			}
		} catch (IOException e) {
			insertImageLeft(foldername, file.getAbsolutePath(), URL);
			e.printStackTrace();
		}
	}

}
