/*
 * Flavour without a song pager: usesSongPager returns false and every id getter returns 0.
 */
package com.quaravex.mmplaylistapp.fragments;

import android.support.annotation.IdRes;
import android.support.annotation.LayoutRes;

public class FragmentFooterPlayerFlavourImpl implements FragmentFooterPlayerFlavour
{
	@Override
	public boolean usesSongPager() {
		return false;
	}

	@IdRes
	@Override
	public int getSongPagerId() {
		// Every id getter returns 0, which matches usesSongPager reporting no pager, so these ids
		// are only meaningful when that flag is true.
		return 0;
	}

	@LayoutRes
	@Override
	public int getSongPagerItemLayout() {
		return 0;
	}

	@IdRes
	@Override
	public int getSongPagerItemSongTitleId() {
		return 0;
	}

	@IdRes
	@Override
	public int getSongPagerItemSongArtistId() {
		return 0;
	}
}
