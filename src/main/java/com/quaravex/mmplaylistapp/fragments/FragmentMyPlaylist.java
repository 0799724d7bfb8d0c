/*
 * Shows the user's playlist: a drag-sort list with a parallax header, where both the list layout
 * and the header are bound to the same view model. onCreate fetches the settings manager and view
 * binder and, if none exists, builds the view model with the activity's callback interface. Unlike
 * the player fragments, each onCreateView inflates new views and sends a page-view analytics
 * event, so the event fires every time the view is rebuilt. onDestroy disposes the view model and
 * clears the field, so a later onCreate on the same instance builds a new one.
 */
package com.quaravex.mmplaylistapp.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.alterego.androidbound.interfaces.IViewBinder;
import com.quaravex.mmplaylistapp.MainApplication;
import com.quaravex.mmplaylistapp.R;
import com.quaravex.mmplaylistapp.analytics.AnalyticsHandlerMessages;
import com.quaravex.mmplaylistapp.analytics.google.GoogleAnalyticsPageViewTrack;
import com.quaravex.mmplaylistapp.fragments.localization.LocalizedFragment;
import com.quaravex.mmplaylistapp.managers.SettingsManager;
import com.quaravex.mmplaylistapp.ui.DragSortParallaxListView;
import com.quaravex.mmplaylistapp.utils.AndroidUtils;
import com.quaravex.mmplaylistapp.viewmodels.ViewmodelMyPlaylist;

public class FragmentMyPlaylist extends LocalizedFragment
{
	private IViewBinder mViewBinder;
	private SettingsManager mSettingsManager;
	private ViewmodelMyPlaylist.Interface mViewModelInterface;
	private ViewmodelMyPlaylist mViewModel;

	public static FragmentMyPlaylist newInstance()
	{
		FragmentMyPlaylist fragment = new FragmentMyPlaylist();
		return fragment;
	}

	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);

		// The activity is expected to implement the view model interface
		if (activity instanceof ViewmodelMyPlaylist.Interface)
			mViewModelInterface = (ViewmodelMyPlaylist.Interface) activity;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// Fetched again on every onCreate, before super.onCreate, so both fields are set before
		// the view model and onCreateView use them.
		mSettingsManager = MainApplication.getSettingsProvider().getSettingsManager();
		mViewBinder = mSettingsManager.getViewBinder();
		super.onCreate(savedInstanceState);

		if (mViewModel == null) {
			// Gets null for the interface if the activity does not implement
			// ViewmodelMyPlaylist.Interface.
			mViewModel = new ViewmodelMyPlaylist(getActivity(), mViewModelInterface, mSettingsManager);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// Create the view
		View v = mViewBinder.inflate(getActivity(), mViewModel, R.layout.fragment_myplaylist, null);

		// The cast needs that id in fragment_myplaylist to be a DragSortParallaxListView, or it
		// throws ClassCastException.
		DragSortParallaxListView listView = (DragSortParallaxListView) v.findViewById(R.id.fragment_myPlaylist_songs);

		// The header is inflated separately with the same view model, so its bindings share state
		// with the list.
		listView.addParallaxedHeaderView(
				mViewBinder.inflate(getActivity(), mViewModel, R.layout.fragment_myplaylist_header, null));


		// The view model is given only the root view; the header is reachable only through the
		// list it was added to.
		mViewModel.setView(v);

		// Send tracker analytics
		AndroidUtils.sendHandlerMessage(mSettingsManager.getLogger(), mSettingsManager.getAnalyticsHandler(), AnalyticsHandlerMessages.STATISTICS_LOGGING_TRACKEVENT, new GoogleAnalyticsPageViewTrack(FragmentTags.MyTracks));

		// Returns a new view on each call, unlike the player fragments that cache theirs.
		return v;
	}

	@Override
	public void onDestroyView()
	{
		super.onDestroyView();

		if (mViewModel != null) {
			mViewModel.setView(null);
		}
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();

		if (mViewModel != null) {
			mViewModel.dispose();
			// Clearing the field makes the null check in onCreate build a new view model if this
			// instance is created again.
			mViewModel = null;
		}
	}

	@Override
	public void onDetach()
	{
		super.onDetach();

		// Clear the view model interface reference
		mViewModelInterface = null;
	}

}
