/*
 * Adds Facebook session handling on top of TopsActivity. When the facebook_enabled boolean
 * resource is true, onCreate builds a UiLifecycleHelper, and each later lifecycle callback
 * forwards to it after calling super. Session state changes arrive through mSessionStateCallback
 * and are only logged. When the flag is false the helper is never created, so every forwarding
 * call is guarded by mIsFacebookEnabled.
 */
package com.quaravex.mmplaylistapp;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;

import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;

import java.util.Arrays;
import java.util.List;

public class FacebookActivity extends TopsActivity{

	/**
	 * Permissions listed for a login request: the public profile and the email address.
	 */
	public final static List<String> FACEBOOK_PERMISSIONS_ON_LOGIN = Arrays.asList("public_profile", "email");
	private boolean mIsFacebookEnabled;
	private UiLifecycleHelper mUiHelper;
	private Session.StatusCallback mSessionStateCallback = new Session.StatusCallback() {
		@Override
		public void call(Session session, SessionState state, Exception exception) {
			onSessionStateChange(session, state, exception);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mIsFacebookEnabled = getBoolean(R.bool.facebook_enabled);
		if (mIsFacebookEnabled) {
			mUiHelper = new UiLifecycleHelper(this, mSessionStateCallback);
			mUiHelper.onCreate(savedInstanceState);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (mIsFacebookEnabled) {
			Session session = Session.getActiveSession();
			// On each resume, an active session that is already opened or closed is reported
			// before the helper's own onResume runs; a session in any other state is left to the
			// callback.
			if (session != null && (session.isOpened() || session.isClosed())) {
				onSessionStateChange(session, session.getState(), null);
			}
			mUiHelper.onResume();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (mIsFacebookEnabled) {
			mUiHelper.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (mIsFacebookEnabled) {
			mUiHelper.onPause();
		}
	}

	@Override
	protected void onStop(){
		super.onStop();
		if (mIsFacebookEnabled) {
			mUiHelper.onStop();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (mIsFacebookEnabled) {
			mUiHelper.onDestroy();
		}
	}

	@Override
	protected void onSaveInstanceState(@NonNull Bundle outState) {
		super.onSaveInstanceState(outState);
		if (mIsFacebookEnabled) {
			mUiHelper.onSaveInstanceState(outState);
		}
	}

	/**
	 * An exception takes precedence over the state and is logged as an error. A state that is
	 * neither opened nor closed is not logged at all.
	 */
	private void onSessionStateChange(Session session, SessionState state, Exception exception) {
		if (exception != null) {
			mLogger.error("FacebookActivity -> onSessionStateChange -> error: " + exception.toString());
		} else if (state.isOpened()) {
			mLogger.debug("FacebookActivity -> onSessionStateChange: isOpened");
		} else if (state.isClosed()) {
			mLogger.debug("FacebookActivity -> onSessionStateChange: isClosed");
		}
	}
}
