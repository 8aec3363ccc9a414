package com.mobile.mother.fragment;

public class SevenDayNewFragment extends BaseArticleFragment {
    public SevenDayNewFragment () {
        allfeed = false;
        onlyStarred = false;
        whereClause =  " WHERE page='7 Day News'";
        refreshExtra = '4';

    }

}
