package com.mobile.mother.fragment;

/**
 * Shows only Eleven Media Group articles; refresh uses extra '5'.
 */
public class ElevenMediaFragment extends BaseArticleFragment {
	public ElevenMediaFragment() {
		allfeed = false;
		onlyStarred = false;
		whereClause = " WHERE page='Eleven Media Group'";
		refreshExtra = '5';
	}
}
