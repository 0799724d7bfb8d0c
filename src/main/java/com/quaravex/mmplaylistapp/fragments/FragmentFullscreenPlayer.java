/*
 * Hosts the full-screen player view model and binds it to a layout inflated once through the app's
 * view binder. Unlike the footer player, it gets its callbacks from the activity's
 * InterfaceProvider instead of from the activity itself, and it takes no arguments. onAttach must
 * come before onCreate so the view model receives that interface. The view is reattached on every
 * onCreateView and detached in onDestroyView, and the view model is disposed in onDestroy.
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
import com.quaravex.mmplaylistapp.viewmodels.ViewmodelFullscreenPlayer;

public class FragmentFullscreenPlayer extends LocalizedFragment
{
	private ViewmodelFullscreenPlayer.Interface mViewModelInterface;
	private ViewmodelFullscreenPlayer mViewModel;
	private View mView;

	public static FragmentFullscreenPlayer newInstance()
	{
		FragmentFullscreenPlayer f = new FragmentFullscreenPlayer();
		return f;
	}

	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);

		// If the activity is not an InterfaceProvider, the interface stays null and the view model
		// is built without callbacks.
		if (activity instanceof ViewmodelFullscreenPlayer.InterfaceProvider)
			mViewModelInterface = ((ViewmodelFullscreenPlayer.InterfaceProvider) activity).getFullPlayerInterface();
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		if (mViewModel == null) {
			// Built once per instance; later onCreate calls on the same fragment keep the existing
			// view model.
			mViewModel = new ViewmodelFullscreenPlayer(getActivity(), mViewModelInterface);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// Inflated once and reused across view recreation, and handed to the view model each time,
		// as in the footer player.
		if (mView == null) {
			IViewBinder viewBinder = MainApplication.getSettingsProvider().getSettingsManager().getViewBinder();
			mView = viewBinder.inflate(getActivity(), mViewModel, R.layout.fragment_fullscreen_player, null);
		}
		mViewModel.setView(mView);

		return mView;
	}

	@Override
	public void onDestroyView()
	{
		super.onDestroyView();

		// Detaches the cached view from the view model while the fragment has no view.
		if (mViewModel != null)
			mViewModel.setView(null);
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();

		if (mViewModel != null) {
			// Disposes without clearing the field, so the view model must not be used after this.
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
	 * Needs onCreate to have run first, since mViewModel is null until then.
	 */
	public void updateContentsOnFullPlayerShown() {
		mViewModel.updateContentsOnFullPlayerShown();
	}

}
