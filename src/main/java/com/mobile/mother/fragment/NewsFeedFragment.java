/*
 * Configures the base article list to show only News Feed rows and refresh that source.
 */
package com.mobile.mother.fragment;

import com.mobile.mother.utils.ExtraUtils;

public class NewsFeedFragment extends BaseArticleFragment {
	public NewsFeedFragment() {
		allfeed = false;
		onlyStarred = false;
		whereClause = " WHERE page='News Feed'";
		refreshExtra = ExtraUtils.EXTRA_NEWS_FEED;
	}
}
