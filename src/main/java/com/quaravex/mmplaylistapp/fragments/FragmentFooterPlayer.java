/*
 * Hosts the footer player: a view model built once per fragment instance, bound to a layout
 * inflated through the app's view binder, with three public calls passed straight on to it.
 * onAttach must come before onCreate, since onCreate hands the captured activity interface to the
 * view model; if the activity does not implement that interface, null is passed instead. The view
 * model also gets an initial "show full player" flag, read from the arguments that newInstance
 * stored. The view is inflated once and reattached on each onCreateView, detached in
 * onDestroyView, and the view model is disposed in onDestroy.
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
import com.quaravex.mmplaylistapp.fragments.localization.LocalizedFragment;
import com.quaravex.mmplaylistapp.viewmodels.ViewmodelFooterPlayer;

public class FragmentFooterPlayer extends LocalizedFragment
{
	/**
	 * Bundle key under which newInstance stores the initial full-player flag and onCreate reads it
	 * back.
	 */
	private static final String ARGUMENT_SHOW_FULL_PLAYER_INITIALLY = "SHOW_FULL_PLAYER_INITIALLY";

	private ViewmodelFooterPlayer.Interface mViewModelInterface;
	private ViewmodelFooterPlayer mViewModel;
	private View mView;

	/**
	 * Keeping the flag in the arguments Bundle rather than a field lets the framework hand it back
	 * when it recreates the fragment.
	 */
	public static FragmentFooterPlayer newInstance(boolean showFullPlayerInitially) {
		FragmentFooterPlayer f = new FragmentFooterPlayer();
		Bundle args = new Bundle();
		args.putBoolean(ARGUMENT_SHOW_FULL_PLAYER_INITIALLY, showFullPlayerInitially);
		f.setArguments(args);
		return f;
	}

	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);

		// The activity is expected to implement the view model interface
		if (activity instanceof ViewmodelFooterPlayer.Interface)
			mViewModelInterface = (ViewmodelFooterPlayer.Interface) activity;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Builds the view model only on the first onCreate of this instance, so it lives on across
		// view recreation.
		if (mViewModel == null)
		{
			// Needs the arguments set by newInstance; with no arguments getArguments() returns
			// null and this line throws.
			boolean showFullPlayerInitially = getArguments().getBoolean(ARGUMENT_SHOW_FULL_PLAYER_INITIALLY);
			mViewModel = new ViewmodelFooterPlayer(getActivity(), mViewModelInterface, showFullPlayerInitially);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// The inflated view is cached and returned again after onDestroyView, and handed to the
		// view model again each time, since onDestroyView clears it there.
		if (mView == null) {
			IViewBinder viewBinder = MainApplication.getSettingsProvider().getSettingsManager().getViewBinder();
			// A null root means the inflated layout is not attached to or sized by the container
			// at this point.
			mView = viewBinder.inflate(getActivity(), mViewModel, R.layout.fragment_footer_player, null);
		}
		mViewModel.setView(mView);

		return mView;
	}

	@Override
	public void onDestroyView()
	{
		super.onDestroyView();

		if (mViewModel != null) {
			// Detaches the view from the view model so that it holds no view while none is shown.
			mViewModel.setView(null);
		}
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();

		if (mViewModel != null) {
			// Releases the view model's resources; the field itself is left set.
			mViewModel.dispose();
		}
	}

	@Override
	public void onDetach()
	{
		super.onDetach();

		// Clear the view model interface reference
		mViewModelInterface = null;
	}

	/**
	 * The three forwarding methods need onCreate to have run, since mViewModel is null before
	 * that.
	 */
	public void recordAppInvokedFromNotificationAreaPlayer() {
		mViewModel.recordAppInvokedFromNotificationAreaPlayer();
	}

	public void showFullPlayer() {
		mViewModel.showFullPlayer();
	}

	public void hideFullPlayer() {
		mViewModel.hideFullPlayer();
	}

}
