/*
 * Settings that can vary per build flavour for the footer player: whether it uses a song pager,
 * plus the view and layout ids that pager needs.
 */
package com.quaravex.mmplaylistapp.fragments;

import android.support.annotation.IdRes;
import android.support.annotation.LayoutRes;

public interface FragmentFooterPlayerFlavour
{
	boolean usesSongPager();

	@IdRes int getSongPagerId();

	@LayoutRes int getSongPagerItemLayout();

	@IdRes int getSongPagerItemSongTitleId();

	@IdRes int getSongPagerItemSongArtistId();
}
