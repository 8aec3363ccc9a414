/*
 * Shows every article: all feeds, starred or not, unfiltered.
 */
package com.mobile.mother.fragment;

public class AllArticleFragment extends BaseArticleFragment {

    public AllArticleFragment() {
        allfeed = true;
        onlyStarred = false;
        whereClause = "";
    }
}
