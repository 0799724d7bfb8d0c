/*
 * Builds the settings screen and keeps its parts in step with three shared streams. onCreate
 * fetches the SettingsManager, and onCreateView binds the two preference checkboxes, wires every
 * button to one click listener and calls updateButtons before setupSubscriptions. The Queen config
 * stream supplies the page rows through showPages. The user-status and scenario streams both lead
 * to updateButtons, which reads the login state and the cached mScenario. onDestroyView
 * unsubscribes the CompositeSubscription before it nulls the view fields, so no stream callback
 * runs against a view that is gone.
 */
package com.quaravex.mmplaylistapp.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.alterego.advancedandroidlogger.interfaces.IAndroidLogger;
import com.quaravex.mmplaylistapp.BuildConfig;
import com.quaravex.mmplaylistapp.MainApplication;
import com.quaravex.mmplaylistapp.R;
import com.quaravex.mmplaylistapp.adapters.LocalizedPageAdapter;
import com.quaravex.mmplaylistapp.analytics.AnalyticsHandlerMessages;
import com.quaravex.mmplaylistapp.analytics.google.GoogleAnalyticsPageViewTrack;
import com.quaravex.mmplaylistapp.apis.ApiResponseObject;
import com.quaravex.mmplaylistapp.apis.queen.QueenApiManager;
import com.quaravex.mmplaylistapp.apis.queen.responses.QueenConfigResponse;
import com.quaravex.mmplaylistapp.data.LocalizedPage;
import com.quaravex.mmplaylistapp.dialogs.AboutDialog;
import com.quaravex.mmplaylistapp.dialogs.AboutDialogIntroText;
import com.quaravex.mmplaylistapp.dialogs.SettingsPagesFragment;
import com.quaravex.mmplaylistapp.fragments.localization.LocalizedFragment;
import com.quaravex.mmplaylistapp.managers.AuthenticationManager;
import com.quaravex.mmplaylistapp.managers.SettingsManager;
import com.quaravex.mmplaylistapp.managers.SharedPreferencesManager;
import com.quaravex.mmplaylistapp.scenario.Scenario;
import com.quaravex.mmplaylistapp.scenario.ScenarioManager;
import com.quaravex.mmplaylistapp.utils.AndroidUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import rx.Observer;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Func1;
import rx.schedulers.Schedulers;
import rx.subscriptions.CompositeSubscription;

/**
 * Settings screen: the pages of the Queen config, About and libraries, the stored preferences,
 * login and logout, subscribe and unsubscribe, and a refresh of the subscriptions.
 */
public class FragmentSettings extends LocalizedFragment {

    /**
     * Implemented by the activity; subscribing in Google anonymous mode goes through it.
     */
    public interface Interface {
        /**
         * Called only from the subscribe button, and only while Google billing anonymous mode is
         * enabled.
         */
        void onSettingsPerformAnonymousSubscribe();
    }

    private SettingsManager mSettingsManager;
    private IAndroidLogger mLogger;
    /**
     * Set only when the attaching activity implements Interface, and cleared in onDetach. The
     * anonymous subscribe branch of the click listener depends on it being set.
     */
    private Interface mInterface;
    /**
     * Holds the three stream subscriptions of the current view. It is created in
     * setupSubscriptions and unsubscribed and nulled in onDestroyView.
     */
    private CompositeSubscription mSubscriptions;
    /**
     * The latest scenario. It is null until the scenario stream first emits, and onDestroyView
     * does not clear it, so a rebuilt view starts with the previous view's scenario.
     */
    private Scenario mScenario;

    /**
     * Page rows are added directly to this container instead of a list view, and showPages
     * replaces them on each config.
     */
    private ViewGroup mPagesContainer;
    private View mLoginButton;
    private View mLogoutButton;
    private View mSubscribeButton;
    private View mUnsubscribeButton;

    public static FragmentSettings newInstance() {
        return new FragmentSettings();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Activities that do not implement Interface leave mInterface null.
        if (activity instanceof Interface) {
            mInterface = (Interface) activity;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mInterface = null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The manager is fetched in onCreate, so it is ready before onCreateView and the click
        // listener use it.
        mSettingsManager = MainApplication.getSettingsProvider().getSettingsManager();
        mLogger = mSettingsManager.getLogger();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_settings, container, false);

        mPagesContainer = (ViewGroup) v.findViewById(R.id.fragment_settings_pages);
        mLoginButton = v.findViewById(R.id.fragment_settings_login);
        mLogoutButton = v.findViewById(R.id.fragment_settings_logout);
        mSubscribeButton = v.findViewById(R.id.fragment_settings_subscribe);
        mUnsubscribeButton = v.findViewById(R.id.fragment_settings_unsubscribe);

        final SharedPreferencesManager preferences = SharedPreferencesManager.getInstance();

        CheckBox syncOnMobileData = (CheckBox) v.findViewById(R.id.fragment_settings_syncOnMobileData);
        syncOnMobileData.setChecked(preferences.loadSyncOnMobileData());
        // The listener is set after setChecked, so loading the stored value does not fire it and
        // write the same value back.
        syncOnMobileData.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                preferences.saveSyncOnMobileData(isChecked);
            }
        });

        CheckBox usageStatistics = (CheckBox) v.findViewById(R.id.fragment_settings_usageStatistics);
        usageStatistics.setChecked(preferences.loadEnableUsageStatistics());
        // Same order as above: load the stored flag first, then save only the user's later
        // changes.
        usageStatistics.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                preferences.saveEnableUsageStatistics(isChecked);
            }
        });

        v.findViewById(R.id.fragment_settings_about).setOnClickListener(mClickListener);
        v.findViewById(R.id.fragment_settings_libraries).setOnClickListener(mClickListener);
        v.findViewById(R.id.fragment_settings_refreshSubscriptions).setOnClickListener(mClickListener);
        mLoginButton.setOnClickListener(mClickListener);
        mLogoutButton.setOnClickListener(mClickListener);
        mSubscribeButton.setOnClickListener(mClickListener);
        mUnsubscribeButton.setOnClickListener(mClickListener);

        // Run once right away so the login and logout buttons show the current state before any
        // stream emits. With no scenario yet, both subscribe buttons stay hidden.
        updateButtons();
        setupSubscriptions();

        // Send tracker analytics
        AndroidUtils.sendHandlerMessage(mLogger, mSettingsManager.getAnalyticsHandler(), AnalyticsHandlerMessages.STATISTICS_LOGGING_TRACKEVENT, new GoogleAnalyticsPageViewTrack(FragmentTags.Settings));

        return v;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Unsubscribing before the view fields are nulled keeps late stream callbacks from
        // reaching updateButtons or showPages with null views.
        mSubscriptions.unsubscribe();
        mSubscriptions = null;
        mPagesContainer = null;
        mLoginButton = null;
        mLogoutButton = null;
        mSubscribeButton = null;
        mUnsubscribeButton = null;
    }

    /**
     * One listener serves all seven clickable views and dispatches on the view id. An id not
     * covered by the switch does nothing.
     */
    private View.OnClickListener mClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Activity activity = getActivity();
            AuthenticationManager authenticationManager = mSettingsManager.getAuthenticationManager();

            switch (view.getId()) {
                case R.id.fragment_settings_about:
                    AboutDialogIntroText.newInstance().show(getFragmentManager(), "AboutDialogIntroText");
                    break;
                case R.id.fragment_settings_libraries:
                    // The title is formatted from the app name, the build's version name and the
                    // build's version code.
                    AboutDialog.newInstance(getString(R.string.aboutDialog_title_format, getString(R.string.app_name),
                            BuildConfig.VERSION_NAME, BuildConfig.VERSION_CODE)).show(getFragmentManager(), "AboutDialog");
                    break;
                case R.id.fragment_settings_login:
                    authenticationManager.openLoginDialog(activity);
                    break;
                case R.id.fragment_settings_logout:
                    authenticationManager.doLogout();
                    break;
                case R.id.fragment_settings_subscribe:
                    // In anonymous billing mode the activity subscribes through Google billing.
                    if (mSettingsManager.isGoogleBillingAnonymousModeEnabled()) {
                        // mInterface must be set here, which needs the activity to implement
                        // Interface.
                        mInterface.onSettingsPerformAnonymousSubscribe();
                    } else {
                        mSettingsManager.getSubscriptionsManager().openSubscriptionDialog(activity);
                    }
                    break;
                case R.id.fragment_settings_unsubscribe:
                    mSettingsManager.getSubscriptionsManager().openUnsubscriptionDialog(activity);
                    break;
                case R.id.fragment_settings_refreshSubscriptions:
                    // Only asks for fresh subscription data. The buttons change when the scenario
                    // or user-status streams then emit.
                    mSettingsManager.getSubscriptionsManager().refreshSubscriptionInfo();
                    break;
            }
        }
    };

    private void setupSubscriptions() {
        mSubscriptions = new CompositeSubscription();

        // The caching observable is subscribed on the io scheduler and delivered on the main
        // thread, because showPages changes views.
        mSubscriptions.add(QueenApiManager.getInstance().getConfigCachingObservable()
                .filter(new Func1<QueenConfigResponse, Boolean>() {
                    @Override
                    public Boolean call(QueenConfigResponse queenConfig) {
                        // Only READY configs pass, so a config in any other state leaves the rows
                        // already shown untouched.
                        return queenConfig.getState() == ApiResponseObject.STATE.READY;
                    }
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<QueenConfigResponse>() {
                    @Override
                    public void onCompleted() {
                        mLogger.debug("config subscription");
                    }

                    @Override
                    public void onError(Throwable e) {
                        mLogger.error("config subscription: error = " + e.toString());
                    }

                    @Override
                    public void onNext(QueenConfigResponse queenConfig) {
                        // Each READY config rebuilds all the rows.
                        showPages(queenConfig.getPages());
                    }
                }));

        // This stream has no subscribeOn, so its upstream work runs on the thread that calls
        // setupSubscriptions. Only delivery is moved to the main thread.
        mSubscriptions.add(mSettingsManager.getAuthenticationManager().getUserStatus()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<AuthenticationManager.UserStatusCode>() {
                    @Override
                    public void onCompleted() {
                        mLogger.debug("user status subscription");
                    }

                    @Override
                    public void onError(Throwable e) {
                        mLogger.error("user status subscription: error = " + e.toString());
                    }

                    @Override
                    public void onNext(AuthenticationManager.UserStatusCode userStatusCode) {
                        // The emitted code is not used. updateButtons reads isUserLoggedIn again,
                        // so the buttons follow the manager's current state.
                        updateButtons();
                    }
                }));

        mSubscriptions.add(ScenarioManager.getInstance().getScenarioCachingObservable()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<Scenario>() {
                    @Override
                    public void onCompleted() {
                        mLogger.debug("scenario subscription");
                    }

                    @Override
                    public void onError(Throwable e) {
                        mLogger.error("scenario subscription: error = " + e.toString());
                    }

                    @Override
                    public void onNext(Scenario scenario) {
                        // Cached before updateButtons so it sees the new scenario. Later
                        // user-status updates use the same cached value.
                        mScenario = scenario;
                        updateButtons();
                    }
                }));
    }

    /**
     * Login or logout follows the user status; subscribe or unsubscribe follows the scenario, each
     * only where the settings allow it.
     */
    private void updateButtons() {
        // Both login and logout stay hidden while login/logout is disabled. Otherwise exactly one
        // shows: login when logged out, logout when logged in.
        boolean loginLogoutEnabled = mSettingsManager.isLoginLogoutEnabled();
        boolean loggedIn = mSettingsManager.getAuthenticationManager().isUserLoggedIn();
        mLoginButton.setVisibility(loginLogoutEnabled && !loggedIn ? View.VISIBLE : View.GONE);
        mLogoutButton.setVisibility(loginLogoutEnabled && loggedIn ? View.VISIBLE : View.GONE);

        // A null scenario makes both flags false, so neither subscribe nor unsubscribe shows. A
        // scenario that can subscribe offers subscribe, and any other non-null scenario offers
        // unsubscribe, each only if that action is enabled in the settings.
        boolean canSubscribe = mScenario != null && mScenario.isCanSubscribe();
        boolean canUnsubscribe = mScenario != null && !mScenario.isCanSubscribe();
        mSubscribeButton.setVisibility(mSettingsManager.isSubscribeEnabled() && canSubscribe ? View.VISIBLE : View.GONE);
        mUnsubscribeButton.setVisibility(mSettingsManager.isUnsubscribeEnabled() && canUnsubscribe ? View.VISIBLE : View.GONE);
    }

    /**
     * Each page shows in the device language when it has it, otherwise in any language it has;
     * a page with no language is left out.
     */
    private void showPages(QueenConfigResponse.Page[] configPages) {
        // Only the language part of the default locale is used, for example "de" for a
        // German-Germany locale.
        String language = Locale.getDefault().getLanguage();
        List<LocalizedPage> pages = new ArrayList<>();
        for (QueenConfigResponse.Page page : configPages) {
            // Pages that report no available language are skipped entirely.
            if (page.isAnyLanguageAvailable()) {
                // With a device language of "de", a page that supports "de" is shown in German. A
                // page that does not is shown in whatever language getAnyAvailableLanguage
                // returns, and the same language is used for both title and content.
                String pageLanguage = page.supportsLocale(language) ? language : page.getAnyAvailableLanguage();
                pages.add(new LocalizedPage(page.getKey(), page.getPageType(), page.getTitle(pageLanguage), page.getContent(pageLanguage)));
            }
        }

        // The adapter is used only to build row views; they are then added to a plain container
        // one by one.
        LocalizedPageAdapter adapter = new LocalizedPageAdapter(getActivity(), R.layout.fragment_settings_pages_item, pages);
        // Clearing first means a repeated config replaces the rows instead of adding them a second
        // time.
        mPagesContainer.removeAllViews();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Captured as final so each row's click opens its own page's content.
            final LocalizedPage page = adapter.getItem(i);
            // Passing null as the recycled view makes the adapter create a fresh view for every
            // row.
            View row = adapter.getView(i, null, mPagesContainer);
            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The dialog gets the content already chosen for the page's language in
                    // showPages.
                    SettingsPagesFragment.newInstance(page.getContent()).show(getFragmentManager(), FragmentTags.SettingsPageDialog);
                }
            });
            mPagesContainer.addView(row);
        }
    }
}
