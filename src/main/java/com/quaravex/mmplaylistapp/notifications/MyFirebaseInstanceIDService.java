package com.quaravex.mmplaylistapp.notifications;

import com.alterego.advancedandroidlogger.interfaces.IAndroidLogger;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;
import com.quaravex.mmplaylistapp.MainApplication;

/**
 * Reacts to instance ID token refreshes; the token itself is never written to the log, only
 * whether one arrived.
 */
public class MyFirebaseInstanceIDService extends FirebaseInstanceIdService {
    private IAndroidLogger mLogger;

    @Override
    public void onTokenRefresh() {
        // The logger is fetched on each refresh rather than in a constructor, so it is read only
        // when a token event actually occurs.
        mLogger = MainApplication.getMainApplication().getSettingsManager().getLogger();
        // Get updated InstanceID token.
        String refreshedToken = FirebaseInstanceId.getInstance().getToken();
        mLogger.debug("MyFirebaseIIDService -> Refreshed token: " + (refreshedToken != null ? "[received]" : null));

        // The token may be null here and is passed on unchanged.
        sendRegistrationToServer(refreshedToken);
    }

    /**
     * Hook for sending the token to a server; currently does nothing.
     *
     * @param token The new token.
     */
    @SuppressWarnings({"UnusedParameters", "EmptyMethod"})
    private void sendRegistrationToServer(String token) {
    }
}
