/*
 * Configures the base article list to show only Internet Journal rows and refresh that source.
 */
package com.mobile.mother.fragment;

import com.mobile.mother.utils.ExtraUtils;

public class InternetJournalFragment extends BaseArticleFragment {
	public InternetJournalFragment() {
		allfeed = false;
		onlyStarred = false;
		whereClause = " WHERE page='Internet Journal'";
		refreshExtra = ExtraUtils.EXTRA_INTERNET_JOURNAL;
	}
}
