/*
 * Pulls the src values of img tags out of HTML and joins them into one string, and holds shared
 * HTML fragments, line breaks, and MIME and charset strings.
 */
package com.mobile.mother.utils;

import android.text.TextUtils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class HtmlUtils {

	/**
	 * Needs whitespace after "img" and a quoted src value; group 1 is the text between the quotes,
	 * which cannot itself contain a quote.
	 */
	private static final Pattern IMG_PATTERN = Pattern.compile(
			"<img\\s+[^>]*src=\\s*['\"]([^'\"]+)['\"][^>]*>",
			Pattern.CASE_INSENSITIVE);

	public static final String SPACE = " ";
	private static final String URL_SPACE = "%20";
	public static final String NONE_URL = "#no4n7ei1m4a8ge3s#";
	public static final String HTML_FILE = "file://";
	public static final String URL_SEPERATOR = "#u2r1l5s6ep9er1at2or#";
	public static final String HTML_SUP_START = "<sup><small>";
	public static final String HTML_SUP_END = "</small></sup>";
	public static final String HTML_BOLD_START = "<b>";
	public static final String HTML_BOLD_END = "</b>";
	public static final String HTML_LINE_BREAK = "<br>";

	public static final String ONE_LINE = "\n";
	public static final String TWO_LINE = "\n\n";
	public static final String THREE_LINE = "\n\n\n";

	public static final String UTF_8 = "utf-8";
	public static final String TEXT_HTML = "text/html";
	public static final String TEXT_PLAIN = "text/plain";

	/**
	 * Null or empty input, or HTML with no matching tag, yields NONE_URL. Otherwise spaces in each
	 * src become %20, and the values are joined in document order by URL_SEPERATOR. For example,
	 * <img src="a b.png"><IMG src='c.jpg'> gives "a%20b.png" + URL_SEPERATOR + "c.jpg".
	 */
	public static String getImageURLs(final String htmlData) {
		final StringBuilder img_url_builder = new StringBuilder();
		if (!TextUtils.isEmpty(htmlData)) {
			final Matcher matcher = IMG_PATTERN.matcher(htmlData);
			// The first match is appended without a separator, so the result never starts with
			// one.
			if (matcher.find()) {
				img_url_builder.append(matcher.group(1).replace(SPACE,
						URL_SPACE));
				while (matcher.find()) {
					img_url_builder.append(URL_SEPERATOR).append(
							matcher.group(1).replace(SPACE, URL_SPACE));
				}
			} else {
				img_url_builder.append(NONE_URL);
			}
		} else {
			img_url_builder.append(NONE_URL);
		}
		return img_url_builder.toString();
	}
}
