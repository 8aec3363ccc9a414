package com.mobile.mother.fragment;

/**
 * Shows only Kumudra Journal articles; refresh uses extra '6'.
 */
public class KumudraFragment extends BaseArticleFragment {
	public KumudraFragment() {
		allfeed = false;
		onlyStarred = false;
		whereClause = " WHERE page='Kumudra Journal'";
		refreshExtra = '6';
	}
}
