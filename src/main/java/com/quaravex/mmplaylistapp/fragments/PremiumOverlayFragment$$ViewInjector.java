/*
 * Binds PremiumOverlayFragment's layout to its fields and click handlers. inject looks up each
 * view id in source through the finder, casts the indicator and pager views into the fragment's
 * fields, and attaches listeners that forward taps on the close and subscribe buttons to
 * closeFragment and doLoginSubscribe. reset undoes only the field binding.
 */
package com.quaravex.mmplaylistapp.fragments;

import android.view.View;
import android.view.ViewGroup;

import butterknife.ButterKnife;

import com.quaravex.mmplaylistapp.R;
import com.quaravex.mmplaylistapp.ui.WrapContentViewPager;

public class PremiumOverlayFragment$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, final PremiumOverlayFragment target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.premium_pageIndicator, "field 'mPageIndicator'");
    target.mPageIndicator = (ViewGroup) view;
    view = finder.findRequiredView(source, R.id.premium_pager, "field 'mPager'");
    target.mPager = (WrapContentViewPager) view;
    view = finder.findRequiredView(source, R.id.premium_closeButton, "method 'closeFragment'");
    view.setOnClickListener(
      new View.OnClickListener() {
        @Override
        public void onClick(View p0) {
          target.closeFragment();
        }
      });
    view = finder.findRequiredView(source, R.id.premium_subscribeButton, "method 'doLoginSubscribe'");
    view.setOnClickListener(
      new View.OnClickListener() {
        @Override
        public void onClick(View p0) {
          target.doLoginSubscribe();
        }
      });
  }

  /**
   * Clears only the two view fields; the click listeners attached in inject are not removed here.
   */
  public static void reset(PremiumOverlayFragment target) {
    target.mPageIndicator = null;
    target.mPager = null;
  }
}
