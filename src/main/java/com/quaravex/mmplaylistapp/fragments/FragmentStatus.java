/*
 * Shows diagnostic status lines, each fed by a stream. onCreateView creates the
 * CompositeSubscription, and showText then subscribes the login status, user display name,
 * scenario id and connection type into their own TextViews, mapping each value to a String first
 * and delivering it on the main thread. The downloads line is set only once, from
 * MyTracksManager's count and file names, when the view is created. onDestroyView unsubscribes
 * every stream, and a new view subscribes again.
 */
package com.quaravex.mmplaylistapp.fragments;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.alterego.advancedandroidlogger.interfaces.IAndroidLogger;
import com.quaravex.mmplaylistapp.MainApplication;
import com.quaravex.mmplaylistapp.R;
import com.quaravex.mmplaylistapp.analytics.AnalyticsHandlerMessages;
import com.quaravex.mmplaylistapp.analytics.google.GoogleAnalyticsPageViewTrack;
import com.quaravex.mmplaylistapp.apis.lifecycle.responses.UserInfoResponse;
import com.quaravex.mmplaylistapp.data.ConnectionInfo;
import com.quaravex.mmplaylistapp.fragments.localization.LocalizedFragment;
import com.quaravex.mmplaylistapp.managers.AuthenticationManager;
import com.quaravex.mmplaylistapp.managers.ConnectionManager;
import com.quaravex.mmplaylistapp.managers.MyTracksManager;
import com.quaravex.mmplaylistapp.managers.SettingsManager;
import com.quaravex.mmplaylistapp.scenario.Scenario;
import com.quaravex.mmplaylistapp.scenario.ScenarioManager;
import com.quaravex.mmplaylistapp.utils.AndroidUtils;

import rx.Observable;
import rx.Observer;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Func1;
import rx.subscriptions.CompositeSubscription;

/**
 * Status screen: the login state, the user's display name, the subscription scenario and the
 * connection type, each kept up to date as plain text, and the downloaded songs' count and names.
 */
public class FragmentStatus extends LocalizedFragment {

    private SettingsManager mSettingsManager;
    private IAndroidLogger mLogger;
    /**
     * Collects one subscription per showText call. It must exist before the first showText, which
     * adds to it.
     */
    private CompositeSubscription mSubscriptions;

    public static FragmentStatus newInstance() {
        return new FragmentStatus();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mSettingsManager = MainApplication.getSettingsProvider().getSettingsManager();
        mLogger = mSettingsManager.getLogger();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_status, container, false);

        // Created ahead of the showText calls below, which all add to it.
        mSubscriptions = new CompositeSubscription();
        // Shows the enum constant's name as it is, so the text is the code's name rather than a
        // localized string.
        showText(v, R.id.fragment_status_login, mSettingsManager.getAuthenticationManager().getUserStatus()
                .map(new Func1<AuthenticationManager.UserStatusCode, String>() {
                    @Override
                    public String call(AuthenticationManager.UserStatusCode userStatusCode) {
                        return userStatusCode.name();
                    }
                }));
        showText(v, R.id.fragment_status_user, mSettingsManager.getUserManager().getUserProfileObservable()
                .map(new Func1<UserInfoResponse, String>() {
                    @Override
                    public String call(UserInfoResponse userInfoResponse) {
                        return userInfoResponse.getDisplayName();
                    }
                }));
        // The scenario's id is an enum, and its constant name is shown.
        showText(v, R.id.fragment_status_scenario, ScenarioManager.getInstance().getScenarioCachingObservable()
                .map(new Func1<Scenario, String>() {
                    @Override
                    public String call(Scenario scenario) {
                        return scenario.getId().name();
                    }
                }));
        // The subject gives the current connection info, and its type's enum name becomes the
        // text.
        showText(v, R.id.fragment_status_connection, ConnectionManager.getInstance().getConnectionInfoSubject()
                .map(new Func1<ConnectionInfo, String>() {
                    @Override
                    public String call(ConnectionInfo connectionInfo) {
                        return connectionInfo.getConnectionType().name();
                    }
                }));
        // Set only here, so files added or removed while the view is shown do not change it. For
        // example, a count of 2 with names a and b shows "2 a, b", and an empty storage shows "0
        // ".
        MyTracksManager myTracksManager = mSettingsManager.getMyTracksManager();
        ((TextView) v.findViewById(R.id.fragment_status_downloads)).setText(myTracksManager.getFileInStorageNumber()
                + " " + TextUtils.join(", ", myTracksManager.getFileInStorageNames()));

        // Send tracker analytics
        AndroidUtils.sendHandlerMessage(mLogger, mSettingsManager.getAnalyticsHandler(), AnalyticsHandlerMessages.STATISTICS_LOGGING_TRACKEVENT, new GoogleAnalyticsPageViewTrack(FragmentTags.Status));

        return v;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Stops all four text updates, so the old view's TextViews are not set after destruction.
        mSubscriptions.unsubscribe();
        mSubscriptions = null;
    }

    /**
     * Shows each value of the observable in the TextView with the given id.
     */
    private void showText(View root, int textViewId, Observable<String> values) {
        // Looked up once and captured for the observer, so each stream updates only its own
        // TextView.
        final TextView textView = (TextView) root.findViewById(textViewId);

        // Only delivery moves to the main thread. Each source emits on whatever thread it uses.
        mSubscriptions.add(values
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<String>() {
                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onError(Throwable e) {
                        // An error ends that one stream's updates. Its TextView keeps the last
                        // value it showed, and the other streams continue.
                        mLogger.error("status: error = " + e.toString());
                    }

                    @Override
                    public void onNext(String value) {
                        textView.setText(value);
                    }
                }));
    }
}
