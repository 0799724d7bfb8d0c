/*
 * Binds the three view fields of FragmentDiscovery by finding each required view by id in the
 * given source and casting it to the field's type, while reset clears those same fields so the
 * fragment stops holding its views.
 */
package com.quaravex.mmplaylistapp.fragments;

import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.quaravex.mmplaylistapp.R;

public class FragmentDiscovery$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, final FragmentDiscovery target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.discovery_pageIndicator, "field 'mPageIndicator'");
    target.mPageIndicator = (ViewGroup) view;
    view = finder.findRequiredView(source, R.id.discovery_pager, "field 'mPager'");
    target.mPager = (ViewPager) view;
    view = finder.findRequiredView(source, R.id.discovery_deviceOffline_message, "field 'mOfflineText'");
    target.mOfflineText = (TextView) view;
  }

  /**
   * Nulls only the fields that inject set; the pager adapter and other state are left for the
   * fragment to clear.
   */
  public static void reset(FragmentDiscovery target) {
    target.mPageIndicator = null;
    target.mPager = null;
    target.mOfflineText = null;
  }
}
