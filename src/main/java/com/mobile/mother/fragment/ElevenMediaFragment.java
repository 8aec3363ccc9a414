/*
 * Configures the base article list to show only Eleven Media Group rows and refresh that source.
 */
package com.mobile.mother.fragment;

import com.mobile.mother.utils.ExtraUtils;

public class ElevenMediaFragment extends BaseArticleFragment {
	public ElevenMediaFragment() {
		allfeed = false;
		onlyStarred = false;
		whereClause = " WHERE page='Eleven Media Group'";
		refreshExtra = ExtraUtils.EXTRA_ELEVEN_MEDIA;
	}
}
