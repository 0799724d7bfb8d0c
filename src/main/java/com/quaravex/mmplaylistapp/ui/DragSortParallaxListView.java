package com.quaravex.mmplaylistapp.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.mobeta.android.dslv.DragSortListView;

/**
 * The My Playlist list: DragSortListView's drag to reorder and fling to remove (set up from the
 * layout's dslv attributes), with a header that scrolls as in {@link SmartParallaxListView}.
 */
public class DragSortParallaxListView extends DragSortListView {

    private View mParallaxedHeader;

    public DragSortParallaxListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void addParallaxedHeaderView(View header) {
        mParallaxedHeader = header;
        // Also added as an ordinary list header, so it scrolls with the items.
        addHeaderView(header);
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        // Runs on every scroll change after the list has moved; before addParallaxedHeaderView the
        // header passed on is null.
        SmartParallaxListView.parallax(mParallaxedHeader);
    }
}
