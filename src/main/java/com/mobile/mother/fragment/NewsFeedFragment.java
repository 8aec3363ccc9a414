package com.mobile.mother.fragment;

/**
 * Shows only News Feed articles; refresh uses extra '8'.
 */
public class NewsFeedFragment extends BaseArticleFragment {
	public NewsFeedFragment() {
		allfeed = false;
		onlyStarred = false;
		whereClause = " WHERE page='News Feed'";
		refreshExtra = '8';
	}
}
