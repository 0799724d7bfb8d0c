/*
 * Feeds song pages to a footer player's ViewPager, each page an inflated view showing the song's
 * title and main artist. The flavour object supplies the layout and view ids, so different footers
 * can reuse this adapter. The page object is the view itself, which is why isViewFromObject
 * compares by identity and destroyItem casts it back to a View.
 */
package com.quaravex.mmplaylistapp.adapters;

import android.app.Activity;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.quaravex.mmplaylistapp.apis.queen.data.QueenSong;
import com.quaravex.mmplaylistapp.fragments.FragmentFooterPlayerFlavour;
import com.quaravex.mmplaylistapp.utils.SongUtils;

import java.util.ArrayList;
import java.util.List;

public class FooterPlayerSongPagerAdapter extends PagerAdapter
{
	private Activity mActivity;
	/**
	 * Elements are turned into QueenSong by SongUtils, so the list may hold whatever types that
	 * helper accepts.
	 */
	private List<?> mSongs;
	private FragmentFooterPlayerFlavour mFlavour;
	
	public FooterPlayerSongPagerAdapter(Activity activity, FragmentFooterPlayerFlavour flavour)
	{
		super();
		
		mSongs = new ArrayList<>();
		mActivity = activity;
		mFlavour = flavour;
	}     

	public void setSongs(List<?> songs)
	{
		mSongs = songs;
		notifyDataSetChanged();
	}
	
	
	@Override
	public int getCount()
	{
		return mSongs.size();
	}

	
	@Override
	public void destroyItem(ViewGroup container, int position, Object object)
	{
		container.removeView((View)object);
	}


	@Override
	public Object instantiateItem(ViewGroup container, int position)
	{	
		QueenSong song = SongUtils.getQueenSong(mSongs.get(position));
		
		View itemView = LayoutInflater.from(mActivity).inflate(mFlavour.getSongPagerItemLayout(), container, false);
		
		TextView songTitle = (TextView)itemView.findViewById(mFlavour.getSongPagerItemSongTitleId());
		songTitle.setText(song.getTitle());
		
		TextView artistName = (TextView)itemView.findViewById(mFlavour.getSongPagerItemSongArtistId());
		artistName.setText(song.getMainArtist().getName());
		
		container.addView(itemView);
		
		return itemView;
	}


	@Override
	public boolean isViewFromObject(View view, Object object)
	{
		return (view == object);
	}
	

	@Override
	public int getItemPosition(Object object)
	{	
		// Reporting every page as gone makes the pager rebuild all pages after setSongs, so
		// visible titles follow the new list.
		return POSITION_NONE;
	}
}
