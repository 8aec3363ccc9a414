package com.mobile.mother.view;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

/**
 * The WebView that the article and exchange layouts hold.
 */
public class RectFixWebView extends WebView {

    public RectFixWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
