/*
 * Lists unread entries from all feeds, meaning those with is_read=0, under request code 2.
 */
package com.mobile.mother.fragment;

import android.view.View;

public class UnreadFragment extends BaseArticleFragment {


    public UnreadFragment() {
        allfeed =true;
        onlyStarred = false;
        whereClause = " WHERE is_read=0";
        requestCode = 2;
    }

    @Override
    protected void init() {

        // The mark-as-unread menu is hidden before the base init runs, because every row this
        // fragment selects is already unread.
        MenuMarkAsUnread.setVisibility(View.GONE);
        super.init();
    }


}
