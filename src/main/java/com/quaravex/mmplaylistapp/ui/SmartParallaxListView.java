package com.quaravex.mmplaylistapp.ui;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListView;

/**
 * ListView with a header that scrolls at half the speed of the list, so the rows slide over it.
 */
public class SmartParallaxListView extends ListView {

    private View mParallaxedHeader;

    public SmartParallaxListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void addParallaxedHeaderView(View header) {
        mParallaxedHeader = header;
        addHeaderView(header);
    }

    /**
     * AbsListView calls this on each scroll and layout of its rows.
     */
    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        // Runs after the list has moved its rows, so the header's current top is read. Nothing
        // happens until a header is added.
        parallax(mParallaxedHeader);
    }

    /**
     * Moves the header down by half of what has scrolled off the top, and clips what would then
     * reach below its own slot.
     */
    static void parallax(View header) {
        if (header != null) {
            // This is half the distance scrolled past the top, rounded toward zero. A top of -101
            // gives 50, so the header shows at -51. A header not yet above the top gives 0.
            int offset = Math.max(0, -header.getTop() / 2);
            header.setTranslationY(offset);
            // Cuts the drawn height by the same amount, so the shifted header still ends at its
            // slot's bottom. For example, a height of 300 and an offset of 50 clip to 250.
            header.setClipBounds(new Rect(0, 0, header.getWidth(), header.getHeight() - offset));
        }
    }
}
