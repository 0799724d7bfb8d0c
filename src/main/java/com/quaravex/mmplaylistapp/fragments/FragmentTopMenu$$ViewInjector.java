/*
 * Binds FragmentTopMenu's fields and click handlers to views found in a source object through a
 * ButterKnife Finder. Six icon and caption fields, plus three container click listeners, use
 * findRequiredView, which throws if the view is absent. The app icon container is optional, so a
 * layout without it still binds. reset clears only the six view fields; listeners set on the views
 * stay in place.
 */
package com.quaravex.mmplaylistapp.fragments;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.quaravex.mmplaylistapp.R;

public class FragmentTopMenu$$ViewInjector
{
	/**
	 * The listeners capture target, so each click calls the fragment instance passed here.
	 */
	public static void inject(ButterKnife.Finder finder, final FragmentTopMenu target, Object source)
	{
		target.mPlaylistsIcon = (ImageView) finder.findRequiredView(source, R.id.topmenu_playlists_icon, "field 'mPlaylistsIcon'");
		target.mPlaylistsCaption = (TextView) finder.findRequiredView(source, R.id.topmenu_playlists_caption, "field 'mPlaylistsCaption'");
		target.mMyPlaylistIcon = (ImageView) finder.findRequiredView(source, R.id.topmenu_myplaylist_icon, "field 'mMyPlaylistIcon'");
		target.mMyPlaylistCaption = (TextView) finder.findRequiredView(source, R.id.topmenu_myplaylist_caption, "field 'mMyPlaylistCaption'");
		target.mSettingsIcon = (ImageView) finder.findRequiredView(source, R.id.topmenu_settings_icon, "field 'mSettingsIcon'");
		target.mSettingsCaption = (TextView) finder.findRequiredView(source, R.id.topmenu_settings_caption, "field 'mSettingsCaption'");

		View view;

		// Optional lookup returns null when the layout has no app icon container, and then no
		// listener is attached.
		view = finder.findOptionalView(source, R.id.topmenu_appicon_container);
		if (view != null)
		{
			view.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View p0)
				{
					target.doOpenAppIcon();
				}
			});
		}

		// The string is the description that ButterKnife uses in the error thrown when this view
		// is missing.
		view = (View) finder.findRequiredView(source, R.id.topmenu_playlists_container, "method 'doOpenPlaylists'");
		view.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View p0)
			{
				target.doOpenPlaylists();
			}
		});

		view = (View) finder.findRequiredView(source, R.id.topmenu_myplaylist_container, "method 'doOpenMyPlaylist'");
		view.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View p0)
			{
				target.doOpenMyPlaylist();
			}
		});

		view = (View) finder.findRequiredView(source, R.id.topmenu_settings_container, "method 'doOpenSettings'");
		view.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View p0)
			{
				target.doOpenSettings();
			}
		});
	}

	/**
	 * Called through ButterKnife.reset from onDestroyView, so the fragment keeps no views after
	 * its view is destroyed.
	 */
	public static void reset(FragmentTopMenu target)
	{
		target.mPlaylistsIcon = null;
		target.mPlaylistsCaption = null;
		target.mMyPlaylistIcon = null;
		target.mMyPlaylistCaption = null;
		target.mSettingsIcon = null;
		target.mSettingsCaption = null;
	}
}
