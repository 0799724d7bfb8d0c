package com.quaravex.mmplaylistapp.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

/**
 * WebView that reports its vertical scroll position to a listener, so the LCM dialog can fade its
 * top bar as the page scrolls under it.
 */
public class SmartWebView extends WebView {

    public interface OnScrollListener {
        void onScroll(SmartWebView webView, int scrollY);
    }

    private OnScrollListener mOnScrollListener;

    public SmartWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Replaces any earlier listener. Null stops the reports.
     */
    public void setOnScrollListener(OnScrollListener onScrollListener) {
        mOnScrollListener = onScrollListener;
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);

        if (mOnScrollListener != null) {
            // Called after super, with t as the new vertical scroll in pixels. There is one
            // listener per view.
            mOnScrollListener.onScroll(this, t);
        }
    }
}
