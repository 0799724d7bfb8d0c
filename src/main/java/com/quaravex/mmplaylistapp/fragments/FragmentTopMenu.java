/*
 * Top menu of buttons (app icon, playlists, my playlist, settings) that switch the activity's main
 * screen and mark which one is selected. onAttach gets callbacks from the activity's
 * InterfaceProvider; each click handler calls one of them and then records the selection. The
 * selection is kept in mSelectedButton even while there is no view. mCreatedView tracks whether
 * the injected views exist, so setSelectedButton updates visuals only then, and onCreateView
 * reapplies the stored choice after the view is rebuilt. Views and click handlers are bound by
 * ButterKnife in onCreateView and released in onDestroyView.
 */
package com.quaravex.mmplaylistapp.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;
import butterknife.OnClick;
import butterknife.Optional;

import com.quaravex.mmplaylistapp.R;
import com.quaravex.mmplaylistapp.fragments.localization.LocalizedFragment;

public class FragmentTopMenu extends LocalizedFragment
{
	/**
	 * NONE has no case in setSelectedButton, so choosing it stores the value but leaves the icons'
	 * selected states as they were.
	 */
	public enum Buttons { NONE, APP_ICON, PLAYLISTS, MY_PLAYLIST, SETTINGS }

	/**
	 * Callbacks the hosting activity supplies to switch screens; the boolean asks whether to
	 * animate.
	 */
	public interface Interface
	{
		void showDiscovery(boolean animate);

		void showMyPlaylist(boolean animate);

		void showSettings(boolean animate);

		void showStatus(boolean animate);
	}

	public interface InterfaceProvider
	{
		Interface getTopMenuInterface();
	}

	@InjectView(R.id.topmenu_playlists_icon) ImageView mPlaylistsIcon;
	@InjectView(R.id.topmenu_playlists_caption) TextView mPlaylistsCaption;
	@InjectView(R.id.topmenu_myplaylist_icon) ImageView mMyPlaylistIcon;
	@InjectView(R.id.topmenu_myplaylist_caption) TextView mMyPlaylistCaption;
	@InjectView(R.id.topmenu_settings_icon) ImageView mSettingsIcon;
	@InjectView(R.id.topmenu_settings_caption) TextView mSettingsCaption;

	private Interface mInterface;
	/**
	 * Stays null until something is selected, and survives view destruction so it can be
	 * reapplied.
	 */
	private Buttons mSelectedButton;
	/**
	 * True only between onCreateView and onDestroyView, while the injected view fields are
	 * non-null.
	 */
	private boolean mCreatedView = false;

	public static FragmentTopMenu newInstance() {
		FragmentTopMenu f = new FragmentTopMenu();
		return f;
	}

	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);

		// The cast is unchecked: an activity that is not an InterfaceProvider causes
		// ClassCastException here.
		mInterface = ((InterfaceProvider)activity).getTopMenuInterface();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View v = inflater.inflate(R.layout.fragment_topmenu, container, false);

		// Fills the view fields and click listeners; it must run before mCreatedView is set and
		// the selection is reapplied.
		ButterKnife.inject(this, v);

		mCreatedView = true;

		// Restores a selection made before this view existed, for example one kept from a previous
		// view of the same fragment.
		if (mSelectedButton != null) {
			setSelectedButton(mSelectedButton);
		}

		return v;
	}

	@Override
	public void onDestroyView()
	{
		super.onDestroyView();

		// Clears the view fields before mCreatedView is reset, so setSelectedButton must not touch
		// them after this.
		ButterKnife.reset(this);
		mCreatedView = false;
	}

	@Override
	public void onDetach()
	{
		super.onDetach();

		mInterface = null;
	}

	@Optional
	@OnClick(R.id.topmenu_appicon_container)
	public void doOpenAppIcon()
	{
		// Only the status screen is shown with animation; the other three handlers pass false.
		mInterface.showStatus(true);
		setSelectedButton(Buttons.APP_ICON);
	}

	@OnClick(R.id.topmenu_playlists_container)
	public void doOpenPlaylists()
	{
		mInterface.showDiscovery(false);
		setSelectedButton(Buttons.PLAYLISTS);
	}

	@OnClick(R.id.topmenu_myplaylist_container)
	public void doOpenMyPlaylist()
	{
		mInterface.showMyPlaylist(false);
		setSelectedButton(Buttons.MY_PLAYLIST);
	}

	@OnClick(R.id.topmenu_settings_container)
	public void doOpenSettings()
	{
		mInterface.showSettings(false);
		setSelectedButton(Buttons.SETTINGS);
	}

	/**
	 * The button must not be null while the view exists, since switching on a null enum throws
	 * NullPointerException.
	 */
	public void setSelectedButton(Buttons button)
	{
		mSelectedButton = button;

		// mCreatedView is reset in onDestroyView, so this branch only runs while the injected views
		// exist.
		if (mCreatedView)
		{
			switch (mSelectedButton)
			{
				// The app icon has no selectable view of its own, so selecting it just clears the
				// other three buttons.
				case APP_ICON:
				{
					mPlaylistsIcon.setSelected(false);
					mPlaylistsCaption.setSelected(false);

					mMyPlaylistIcon.setSelected(false);
					mMyPlaylistCaption.setSelected(false);

					mSettingsIcon.setSelected(false);
					mSettingsCaption.setSelected(false);
					break;
				}

				// Each case sets its own icon and caption to selected and clears the other two
				// pairs, so at most one pair shows as selected.
				case PLAYLISTS:
				{
					mPlaylistsIcon.setSelected(true);
					mPlaylistsCaption.setSelected(true);

					mMyPlaylistIcon.setSelected(false);
					mMyPlaylistCaption.setSelected(false);

					mSettingsIcon.setSelected(false);
					mSettingsCaption.setSelected(false);
					break;
				}

				case MY_PLAYLIST:
				{
					mMyPlaylistIcon.setSelected(true);
					mMyPlaylistCaption.setSelected(true);

					mPlaylistsIcon.setSelected(false);
					mPlaylistsCaption.setSelected(false);

					mSettingsIcon.setSelected(false);
					mSettingsCaption.setSelected(false);
					break;
				}

				case SETTINGS:
				{
					mSettingsIcon.setSelected(true);
					mSettingsCaption.setSelected(true);

					mPlaylistsIcon.setSelected(false);
					mPlaylistsCaption.setSelected(false);

					mMyPlaylistIcon.setSelected(false);
					mMyPlaylistCaption.setSelected(false);
					break;
				}
			}
		}
	}

}
