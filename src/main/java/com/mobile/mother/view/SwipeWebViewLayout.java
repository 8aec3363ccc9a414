package com.mobile.mother.view;

import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.webkit.WebView;

public class SwipeWebViewLayout extends SwipeRefreshLayout {

    private WebView mWebView;

    private final int yScrollBuffer = 5;
    public SwipeWebViewLayout(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }
    public SwipeWebViewLayout(Context context, WebView webView) {
        super(context);
        mWebView = webView;
    }

    public SwipeWebViewLayout(Context context, WebView webView, AttributeSet attrs)
    {
        super(context, attrs);
        mWebView = webView;
    }

    /**
     * Pull-to-refresh may start only while the WebView is scrolled no more than 5 pixels from its
     * top. Further down, touches go to the WebView so it can scroll. Inflated from XML, with no
     * WebView given, SwipeRefreshLayout's own check of its child decides.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent event)
    {
        return mWebView != null && mWebView.getScrollY() > yScrollBuffer ? false : super.onInterceptTouchEvent(event);
    }
}
