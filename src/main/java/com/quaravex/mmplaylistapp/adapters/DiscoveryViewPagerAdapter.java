/*
 * Backs a ViewPager whose first page is always a discovery overview and whose other pages each
 * show one playlist. The page objects given to the pager are view models, not views, so each
 * callback maps a view model to its view. setPlaylists replaces the playlist array, asks the pager
 * to re-check positions, and pushes the new details to the overview if it exists. When the
 * overview page is rebuilt later, instantiateItem replays the stored details.
 */
package com.quaravex.mmplaylistapp.adapters;

import android.app.Activity;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import com.alterego.advancedandroidlogger.interfaces.IAndroidLogger;
import com.alterego.androidbound.interfaces.IViewBinder;
import com.quaravex.mmplaylistapp.MainApplication;
import com.quaravex.mmplaylistapp.apis.queen.data.PlaylistsViewDetails;
import com.quaravex.mmplaylistapp.apis.queen.data.QueenPlaylist;
import com.quaravex.mmplaylistapp.managers.SettingsManager;
import com.quaravex.mmplaylistapp.viewmodels.ViewModelDiscoveryOverview;
import com.quaravex.mmplaylistapp.viewmodels.ViewModelDiscoveryPlaylist;

public class DiscoveryViewPagerAdapter extends PagerAdapter
{
	private final Activity mActivity;
	private final SettingsManager mSettingsManager;
	private final IAndroidLogger mLogger;
	private final IViewBinder mViewBinder;
	
	/**
	 * Starts empty rather than null, so getCount reports only the overview page before the first
	 * setPlaylists call.
	 */
	private QueenPlaylist[] mPlaylists = new QueenPlaylist[0];

	/**
	 * Set only while page 0 is instantiated and cleared in destroyItem, so setPlaylists can tell
	 * whether to update the overview directly.
	 */
	private ViewModelDiscoveryOverview mViewModelDiscoveryOverview;	
	private PlaylistsViewDetails mPlaylistsViewDetails;
	/**
	 * Set by setPlaylists and cleared before it returns, so an overview rebuilt afterwards gets
	 * false.
	 */
	private boolean mDoContentUpdate;
		
	
	public DiscoveryViewPagerAdapter(Activity activity) 
	{
		super();
		
		mActivity = activity;
		mSettingsManager = MainApplication.getMainApplication().getSettingsManager();
		mLogger = mSettingsManager.getLogger();
		mViewBinder = mSettingsManager.getViewBinder();
	}
	
	
	@Override
	public int getItemPosition(Object presentedObject)
	{
		// The overview never moves from page 0, so the pager keeps it where it is.
		if (presentedObject instanceof ViewModelDiscoveryOverview)
		{
			return POSITION_UNCHANGED;
		}
			
		String playlistKey = ((ViewModelDiscoveryPlaylist)presentedObject).getPlaylistKey();
		
		// Playlist pages are matched by key and offset by one for the overview: a key found at
		// index 2 stays on page 3. A key that is no longer present yields POSITION_NONE, so the
		// pager destroys that page.
		for (int i = 0; i < mPlaylists.length; ++i)
		{
			if (mPlaylists[i].getPlaylistKey().equals(playlistKey))
			{
				return i + 1;
			}
		}
		
		return POSITION_NONE;
	}
	

	@Override
	public boolean isViewFromObject(View view, Object presentedObject)
	{
		if (presentedObject instanceof ViewModelDiscoveryOverview)
		{
			return (view == ((ViewModelDiscoveryOverview)presentedObject).getView());
		}
		
		return (view == ((ViewModelDiscoveryPlaylist)presentedObject).getView());
	}


	@Override
	public int getCount()
	{
		// One page per playlist plus the overview, so an empty array still gives one page; the
		// array must not be null.
		return mPlaylists.length + 1;
	}
	
	
	@Override
	public CharSequence getPageTitle(int position)
	{
		return "";
	}

	
	@Override
	public Object instantiateItem(ViewGroup container, int position)
	{
		mLogger.verbose("position = " + position);
		
		Object viewModel;	
		View view;
			
		if (position == 0)
		{
			mViewModelDiscoveryOverview = new ViewModelDiscoveryOverview(mActivity, container);
			
			if (mPlaylistsViewDetails != null)
			{
				mViewModelDiscoveryOverview.displayPlaylists(mPlaylistsViewDetails, mDoContentUpdate);
			}
			
			viewModel = mViewModelDiscoveryOverview;
			view = mViewModelDiscoveryOverview.getView();
		}
		else
		{
			// Page n shows playlist n - 1 because page 0 is the overview.
			QueenPlaylist playlist = mPlaylists[position - 1];
														
			ViewModelDiscoveryPlaylist viewModelDiscoveryPlaylist = new ViewModelDiscoveryPlaylist(mViewBinder, mActivity, playlist);
			viewModel = viewModelDiscoveryPlaylist;
			view = viewModelDiscoveryPlaylist.getView();
		}
				
		container.addView(view);
				
		return viewModel;
	}
	

	@Override
	public void destroyItem(ViewGroup container, int position, Object presentedObject)
	{
		mLogger.verbose("position = " + position);

		// The overview is removed through the stored field, and the field is nulled so later
		// setPlaylists calls stop pushing details to a disposed view model.
		if (position == 0)
		{
			container.removeView(mViewModelDiscoveryOverview.getView());
			mViewModelDiscoveryOverview.dispose();
			mViewModelDiscoveryOverview = null;
		}
		else
		{
			ViewModelDiscoveryPlaylist viewModelDiscoveryPlaylist = (ViewModelDiscoveryPlaylist)presentedObject;
			container.removeView(viewModelDiscoveryPlaylist.getView());
			viewModelDiscoveryPlaylist.dispose();
		}
	}
	
	
	public QueenPlaylist[] getPlaylists()
	{
		return mPlaylists;
	}


	public void setPlaylists(PlaylistsViewDetails playlistsViewDetails, boolean doContentUpdate, QueenPlaylist[] playlists)
	{
		mPlaylistsViewDetails = playlistsViewDetails;
		mPlaylists = playlists;
		mDoContentUpdate = doContentUpdate;
		// Called before the overview is updated, so the pager re-checks playlist pages through
		// getItemPosition.
		notifyDataSetChanged();
		
		if (mViewModelDiscoveryOverview != null)
		{
			mViewModelDiscoveryOverview.displayPlaylists(mPlaylistsViewDetails, doContentUpdate);
		}
		mDoContentUpdate = false;
	}
}
