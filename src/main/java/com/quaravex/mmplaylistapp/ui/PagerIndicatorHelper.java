package com.quaravex.mmplaylistapp.ui;

import android.content.Context;
import android.support.annotation.DrawableRes;
import android.support.v4.view.PagerAdapter;
import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * Fills a container with one dot per pager page and marks the dot of the current page.
 */
public class PagerIndicatorHelper {

    /**
     * Replaces the container's dots with one new dot per page of the adapter.
     */
    public static ImageView[] initPageIndicatorDots(Context context, ViewGroup container, PagerAdapter adapter) {
        // Cleared first, so calling this again after the page count changes leaves no stale dots.
        container.removeAllViews();

        // 3 dp on each side, truncated to whole pixels: at density 1.5 this is 4 px.
        int padding = (int) (3 * context.getResources().getDisplayMetrics().density);
        ImageView[] dots = new ImageView[adapter.getCount()];
        for (int i = 0; i < dots.length; i++) {
            dots[i] = new ImageView(context);
            dots[i].setPadding(padding, 0, padding, 0);
            // The dots start without an image until selectDot sets one.
            container.addView(dots[i]);
        }

        return dots;
    }

    public static void selectDot(int position, PagerAdapter adapter, Context context, ImageView[] dots,
                                 @DrawableRes int selectedDot, @DrawableRes int unselectedDot) {
        // Loops to adapter.getCount(), so dots must have been made for the same count; a position
        // outside 0..count-1 leaves every dot unselected.
        for (int i = 0; i < adapter.getCount(); i++) {
            dots[i].setImageDrawable(context.getResources().getDrawable(i == position ? selectedDot : unselectedDot));
        }
    }
}
