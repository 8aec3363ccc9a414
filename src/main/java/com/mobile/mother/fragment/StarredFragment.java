/*
 * Lists starred entries from all feeds, meaning those with fav=1, under request code 1.
 */
package com.mobile.mother.fragment;

public class StarredFragment extends BaseArticleFragment {

    public StarredFragment() {
        allfeed = true;
        onlyStarred = true;
        whereClause = " WHERE fav=1";
        requestCode = 1;
    }
}
