/*
 * Collects the column-name strings used as keys for stored article rows: id, page, date, title,
 * content, source URL, image URLs, file location, and the read, favorite and keep flags.
 */
package com.mobile.mother.utils;

public class DbUtils {

	public static final String KEY_ID = "id";
	public static final String KEY_PAGE = "page";
	public static final String KEY_DATE = "date";
	public static final String KEY_TITLE = "title";
	public static final String KEY_CONTENT = "content";
	public static final String KEY_URL = "url";
	public static final String KEY_IMAGES_URL = "imgs_u";
    public static final String KEY_LOCATION = "filelocation";
	public static final String KEY_IS_READ = "is_read";
	public static final String KEY_FAVORITE = "fav";
	public static final String KEY_KEEP = "keep";
}
