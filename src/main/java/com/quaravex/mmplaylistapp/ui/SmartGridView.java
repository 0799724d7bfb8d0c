package com.quaravex.mmplaylistapp.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.GridView;

/**
 * GridView that can hand out its scroll position and take it back later, also on a new instance,
 * so the playlist overview reopens where it was left.
 */
public class SmartGridView extends GridView {

    /**
     * First visible item and the offset of its top edge from the grid's top.
     */
    public static class ScrollState {
        private final int mPosition;
        private final int mOffset;

        ScrollState(int position, int offset) {
            mPosition = position;
            mOffset = offset;
        }
    }

    public SmartGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ScrollState saveScrollState() {
        View first = getChildAt(0);
        // Measured from inside the top padding, as setSelectionFromTop counts it. For example, a
        // child top of -40 with padding 8 gives -48. An empty grid gives 0.
        return new ScrollState(getFirstVisiblePosition(), first == null ? 0 : first.getTop() - getPaddingTop());
    }

    public void restoreScrollState(ScrollState scrollState) {
        setSelectionFromTop(scrollState.mPosition, scrollState.mOffset);
    }
}
