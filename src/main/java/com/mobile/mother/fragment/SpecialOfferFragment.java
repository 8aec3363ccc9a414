package com.mobile.mother.fragment;

public class SpecialOfferFragment extends BaseArticleFragment {
    public SpecialOfferFragment () {
        allfeed = false;
        onlyStarred = false;
        hidenotiID=1;
        whereClause =  " WHERE page='Special Offers'";
        refreshExtra = '9';

    }

}
