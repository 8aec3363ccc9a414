/*
 * Lists the entries of one feed whose page is 'Special Offers', with its own refresh extra and
 * hidenotiID set to 1.
 */
package com.mobile.mother.fragment;

import com.mobile.mother.utils.ExtraUtils;

public class SpecialOfferFragment extends BaseArticleFragment {
    public SpecialOfferFragment () {
        allfeed = false;
        onlyStarred = false;
        hidenotiID=1;
        whereClause =  " WHERE page='Special Offers'";
        refreshExtra = ExtraUtils.EXTRA_SPECIAL_OFFER;

    }

}
