/*
 * Configures the base article list to show only Kumudra Journal rows and refresh that source.
 */
package com.mobile.mother.fragment;

import com.mobile.mother.utils.ExtraUtils;

public class KumudraFragment extends BaseArticleFragment {
	public KumudraFragment() {
		allfeed = false;
		onlyStarred = false;
		whereClause = " WHERE page='Kumudra Journal'";
		refreshExtra = ExtraUtils.EXTRA_KUMUDRA;
	}
}
