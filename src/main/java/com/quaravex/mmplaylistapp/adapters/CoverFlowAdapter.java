/*
 * Feeds the fullscreen player's cover flow with one ImageView per cover URL. Each image is loaded
 * asynchronously by the shared ImageLoader into a square view whose side is the cover flow height
 * dimension. setUrls swaps the list and triggers a redraw.
 */
package com.quaravex.mmplaylistapp.adapters;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import at.technikum.mti.fancycoverflow.FancyCoverFlow;
import at.technikum.mti.fancycoverflow.FancyCoverFlowAdapter;

import com.quaravex.mmplaylistapp.R;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

public class CoverFlowAdapter extends FancyCoverFlowAdapter {

	private Activity		mActivity	= null;
	private List<String>	mUrls		= null;

	public CoverFlowAdapter(final Activity activity, final List<String> urls) {
		mActivity = activity;
		mUrls = urls;
	}

	@Override
	public int getCount() {
		return mUrls.size();
	}

	@Override
	public Integer getItem(final int position) {
		// Returns the position itself rather than the URL; callers needing the URL must index the
		// list they passed in.
		return position;
	}

	@Override
	public long getItemId(final int position) {
		return position;
	}

	@Override
	public View getCoverFlowItem(final int position, View reuseableView, final ViewGroup parent) {
		ImageView imageView = null;
		// Reused views are assumed to be ImageViews created below, so the scale type and layout
		// params set on creation carry over.
		if (reuseableView != null) {
			imageView = (ImageView) reuseableView;
		} else {
			imageView = new ImageView(parent.getContext());
			imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
			// Width and height both use the cover flow height dimension, giving square items.
			imageView.setLayoutParams(new FancyCoverFlow.LayoutParams((int) mActivity.getResources().getDimension(R.dimen.fragment_fullscreenPlayer_coverFlow_height),
					(int) mActivity.getResources().getDimension(R.dimen.fragment_fullscreenPlayer_coverFlow_height)));
		}
		ImageLoader.getInstance().displayImage(mUrls.get(position), imageView);
		return imageView;
	}

	public void setUrls(final List<String> urls) {
		mUrls = urls;
		notifyDataSetChanged();
	}
}
