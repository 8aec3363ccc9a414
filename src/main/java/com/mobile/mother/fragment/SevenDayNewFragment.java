/*
 * Lists the entries of one feed whose page column is '7 Day News', using the seven-day news
 * refresh extra.
 */
package com.mobile.mother.fragment;

import com.mobile.mother.utils.ExtraUtils;

public class SevenDayNewFragment extends BaseArticleFragment {
    public SevenDayNewFragment () {
        allfeed = false;
        onlyStarred = false;
        whereClause =  " WHERE page='7 Day News'";
        refreshExtra = ExtraUtils.EXTRA_SEVEN_DAY_NEWS;

    }

}
