/*
 * Runs a subscribe or unsubscribe flow in a web page inside a dialog and turns the result the page
 * reports into app actions, analytics events and error toasts. onCreate gathers managers, billing
 * SIM and connection info, plus the token and direction from the arguments. onCreateOperationUrl
 * builds the request URL from these and logs page-view analytics. onOperationResult maps the
 * result kind and error code to one of four outcomes: success, an in-app subscribe hand-off, a
 * token revive with a single retry, or a failure. A dismissal that comes before any result is
 * reported as a cancellation.
 */
package com.quaravex.mmplaylistapp.dialogs;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.StringRes;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;

import com.quaravex.mmplaylistapp.MainApplication;
import com.quaravex.mmplaylistapp.R;
import com.quaravex.mmplaylistapp.analytics.AnalyticsHandlerMessages;
import com.quaravex.mmplaylistapp.analytics.google.GoogleAnalyticsPageViewTrack;
import com.quaravex.mmplaylistapp.analytics.mobileapptracking.MobileAppTrackingAnalyticsPlugin;
import com.quaravex.mmplaylistapp.analytics.mobileapptracking.MobileAppTrackingEventBase;
import com.quaravex.mmplaylistapp.analytics.mobileapptracking.MobileAppTrackingEventPurchase;
import com.quaravex.mmplaylistapp.analytics.mobileapptracking.MobileAppTrackingEventPurchaseAlreadySubscribed;
import com.quaravex.mmplaylistapp.analytics.mobileapptracking.MobileAppTrackingEventPurchaseCancelled;
import com.quaravex.mmplaylistapp.analytics.mobileapptracking.MobileAppTrackingEventPurchaseError;
import com.quaravex.mmplaylistapp.analytics.mobileapptracking.MobileAppTrackingEventPurchaseInitiated;
import com.quaravex.mmplaylistapp.apis.lifecycle.data.SubscriptionRequestUrl;
import com.quaravex.mmplaylistapp.apis.lifecycle.data.UnsubscriptionRequestUrl;
import com.quaravex.mmplaylistapp.apis.police.models.PoliceAccessToken;
import com.quaravex.mmplaylistapp.data.ConnectionInfo;
import com.quaravex.mmplaylistapp.data.SimInfo;
import com.quaravex.mmplaylistapp.managers.AuthenticationManager;
import com.quaravex.mmplaylistapp.managers.ConnectionManager;
import com.quaravex.mmplaylistapp.managers.SettingsManager;
import com.quaravex.mmplaylistapp.managers.UserManager;
import com.quaravex.mmplaylistapp.utils.AndroidUtils;
import com.quaravex.mmplaylistapp.utils.LocaleProvider;

import java.util.Map;

import rx.Observer;
import rx.android.schedulers.AndroidSchedulers;

public class SubscriptionManagementFragment extends LcmDialogFragment {

    private static final String ARGUMENT_USER_ACCESS_TOKEN = "userAccessToken";
    private static final String ARGUMENT_IS_SUBSCRIBE = "isSubscribe";

    /**
     * True for subscribe, false for unsubscribe. It picks the URL type in onCreateOperationUrl and
     * the error text in ErrorKind.getErrorMessage.
     */
    private boolean mIsSubscribe;

    private Handler mAnalyticsHandler;
    private SimInfo mBillingSimInfo;
    private ConnectionInfo mConnectionInfo;
    private String mUserAccessToken;

    private AuthenticationManager mAuthenticationManager;

    private UserManager mUserManager;

    /**
     * Set in onAttach and cleared in onDetach. It is used only to hand an in-app subscription type
     * id back to the host activity.
     */
    private Interface mInterface;

    /**
     * Set once a revived token has been used to reload the page, so a second CANT_RETRIEVE_TOKEN
     * error fails instead of reviving again.
     */
    private boolean mOperationRetriedAfterTokenRevive;
    /**
     * Set as soon as any result arrives. onDismiss checks it, so a dismissal caused by handling a
     * result is not also reported as a cancellation.
     */
    private boolean mIsOnOperationResultCalled;

    private View.OnKeyListener mWebViewKeyListener = new View.OnKeyListener() {
        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event) {
            boolean ret = false;

            // Back goes to the page history while there is one. Otherwise false is returned and
            // the dialog receives the key.
            if (keyCode == KeyEvent.KEYCODE_BACK && mWebView.canGoBack()) {
                mWebView.goBack();
                ret = true;
            }

            return ret;
        }
    };

    /**
     * onAttach casts the host activity to this type, so attaching to an activity that does not
     * implement it throws ClassCastException.
     */
    public interface Interface {
        void onPerformSubscribe(String subscriptionTypeId);
    }

    /**
     * Maps each failure to a toast string resource and a tracking event. A message of 0 means no
     * toast is shown, and a null event means nothing is sent.
     */
    enum ErrorKind {
        ERROR_CANCELLED {
            @StringRes
            @Override
            public int getErrorMessage(final boolean subscribe) {
                // Returning 0 makes handleSubscriptionOperationFailed skip the toast, so a
                // cancellation is silent to the user.
                return 0;
            }
            @Override
            public MobileAppTrackingEventBase getMobileAppTrackingEvent() {
                return new MobileAppTrackingEventPurchaseCancelled();
            }
        },

        ERROR_ALREADY_SUBSCRIBED {
            @StringRes
            @Override
            public int getErrorMessage(final boolean subscribe) {
                // Returns the subscribe error text even when the flow was an unsubscribe.
                return R.string.subscribe_error;
            }
            @Override
            public MobileAppTrackingEventBase getMobileAppTrackingEvent() {
                return new MobileAppTrackingEventPurchaseAlreadySubscribed();
            }
        },

        ERROR_NOT_SUBSCRIBED {
            @StringRes
            @Override
            public int getErrorMessage(final boolean subscribe) {
                return R.string.unsubscribe_error;
            }
            @Override
            public MobileAppTrackingEventBase getMobileAppTrackingEvent() {
                // No tracking event exists for this case, so handleSubscriptionOperationFailed
                // sends nothing.
                return null;
            }
        },

        ERROR_DEFAULT {
            @StringRes
            @Override
            public int getErrorMessage(final boolean subscribe) {
                // Picks the text by direction. For example, an unknown error code during an
                // unsubscribe gives unsubscribe_error.
                return subscribe ? R.string.subscribe_error : R.string.unsubscribe_error;
            }
            @Override
            public MobileAppTrackingEventBase getMobileAppTrackingEvent() {
                return new MobileAppTrackingEventPurchaseError();
            }
        };

        @StringRes
        public abstract int getErrorMessage(boolean subscribe);

        public abstract MobileAppTrackingEventBase getMobileAppTrackingEvent();
    }

    /**
     * Packs the lifecycle URL and languages through putArguments, plus the token and direction.
     * onCreate reads these keys back, so create instances here rather than with the constructor.
     */
    public static SubscriptionManagementFragment newInstance(final String lifecycleUrl,
            final String[] lifecycleSupportedLanguages, final String lifecycleDefaultLanguage,
            final String userAccessToken, final boolean subscribe) {
        Bundle arguments = new Bundle();

        putArguments(arguments, lifecycleUrl, lifecycleSupportedLanguages, lifecycleDefaultLanguage);
        arguments.putString(ARGUMENT_USER_ACCESS_TOKEN, userAccessToken);
        arguments.putBoolean(ARGUMENT_IS_SUBSCRIBE, subscribe);

        SubscriptionManagementFragment result = new SubscriptionManagementFragment();
        result.setArguments(arguments);

        return result;
    }

    @Override
    public void onAttach(final Activity activity) {
        super.onAttach(activity);

        mInterface = (Interface) activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Everything is read once per fragment. Every later URL build, including the retry after a
        // token revive, reuses these values.
        SettingsManager settingsManager = MainApplication.getSettingsProvider().getSettingsManager();

        mAnalyticsHandler = settingsManager.getAnalyticsHandler();
        mBillingSimInfo = settingsManager.getBillingSimInfo();
        mConnectionInfo = ConnectionManager.getInstance().getConnectionInfo();

        mAuthenticationManager = settingsManager.getAuthenticationManager();

        mUserManager = settingsManager.getUserManager();

        Bundle arguments = getArguments();
        mUserAccessToken = arguments.getString(ARGUMENT_USER_ACCESS_TOKEN);
        mIsSubscribe = arguments.getBoolean(ARGUMENT_IS_SUBSCRIBE);
    }

    @Override
    public void onSetupWebView() {
        super.onSetupWebView();

        mWebView.setOnKeyListener(mWebViewKeyListener);
    }

    @Override
    public void onDismiss(final DialogInterface dialog) {
        super.onDismiss(dialog);

        // A dismissal with no prior result, such as the user backing out, is counted as a
        // cancellation. dismiss is false here because the dialog is already closing.
        if (!mIsOnOperationResultCalled) {
            handleSubscriptionOperationFailed(ErrorKind.ERROR_CANCELLED, false);
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();

        mInterface = null;
    }

    @Override
    public String onCreateOperationUrl() {
        String url;

        String languageCode = new LocaleProvider().getActualLocale(mLifecycleSupportedLanguages,
                mLifecycleDefaultLanguage);

        String connectionType;
        // With no active network, the type is the string of ConnectionType.NONE, which avoids
        // calling getTypeName on null.
        if (mConnectionInfo.getActiveAndroidNetwork() != null) {
            connectionType = mConnectionInfo.getActiveAndroidNetwork().getTypeName();
        } else {
            connectionType = ConnectionInfo.ConnectionType.NONE.toString();
        }

        if (mIsSubscribe) {
            SubscriptionRequestUrl subscriptionRequestUrl;
            // Mobile country and network codes are added only when a billing SIM is known.
            // Otherwise the shorter constructor leaves them out.
            if (mBillingSimInfo != null) {
                subscriptionRequestUrl = new SubscriptionRequestUrl(getActivity(), mLifecycleUrl,
                        mUserAccessToken, languageCode,
                        mBillingSimInfo.getMobileCountryCode(), mBillingSimInfo.getMobileNetworkCode(),
                        connectionType);
            } else {
                subscriptionRequestUrl = new SubscriptionRequestUrl(getActivity(), mLifecycleUrl,
                        mUserAccessToken, languageCode, connectionType);
            }

            url = subscriptionRequestUrl.toString();

            AndroidUtils.sendHandlerMessage(mLogger, mAnalyticsHandler, AnalyticsHandlerMessages.STATISTICS_LOGGING_TRACKEVENT,
                    new GoogleAnalyticsPageViewTrack("Subscription"));

            // The purchase-initiated event is sent only on the subscribe path and only when the
            // tracking plugin allows it. The unsubscribe path logs only a page view.
            if (MobileAppTrackingAnalyticsPlugin.shallTrackEvents()) {
                AndroidUtils.sendHandlerMessage(mLogger, mAnalyticsHandler, AnalyticsHandlerMessages.STATISTICS_LOGGING_TRACKEVENT,
                        new MobileAppTrackingEventPurchaseInitiated());
            }
        } else {
            UnsubscriptionRequestUrl unsubscriptionRequestUrl;

            if (mBillingSimInfo != null) {
                unsubscriptionRequestUrl = new UnsubscriptionRequestUrl(getActivity(),
                        mLifecycleUrl, mUserAccessToken, languageCode,
                        mBillingSimInfo.getMobileCountryCode(), mBillingSimInfo.getMobileNetworkCode(),
                        connectionType);
            } else {
                unsubscriptionRequestUrl = new UnsubscriptionRequestUrl(getActivity(),
                        mLifecycleUrl, mUserAccessToken, languageCode, connectionType);
            }

            url = unsubscriptionRequestUrl.toString();

            AndroidUtils.sendHandlerMessage(mLogger, mAnalyticsHandler, AnalyticsHandlerMessages.STATISTICS_LOGGING_TRACKEVENT,
                    new GoogleAnalyticsPageViewTrack("Unsubscription"));
        }

        return url;
    }

    @Override
    protected boolean onOperationResult(String resultKind, Map<String, String> params) {
        // Set first so that dismissals triggered by the handlers below do not make onDismiss
        // report a cancellation as well.
        mIsOnOperationResultCalled = true;

        // Result kinds are compared exactly. Any other kind, including null, falls through to
        // ERROR_DEFAULT at the end.
        if ("SUCCESS".equals(resultKind)) {
            handleSubscriptionOperationSucceeded();
        } else if ("SUBSCRIBE".equals(resultKind)) {
            handleSubscriptionOperationAppSubscribe(params);
        } else if ("CANCELLED".equals(resultKind)) {
            handleSubscriptionOperationFailed(ErrorKind.ERROR_CANCELLED, true);
        } else if ("ERROR".equals(resultKind)) {
            String errorCode = params.get("errorCode");

            // An ERROR with a missing or empty errorCode is treated as a generic failure.
            if (TextUtils.isEmpty(errorCode)) {
                handleSubscriptionOperationFailed(ErrorKind.ERROR_DEFAULT, true);
            } else {
                switch (errorCode) {
                    case "CANT_RETRIEVE_TOKEN":
                        // This case neither fails nor dismisses at once.
                        // reviveTokenAndRetryOperation either reloads the page or reports a
                        // failure.
                        reviveTokenAndRetryOperation();
                        break;
                    case "SUBSCRIPTION_ALREADY_SUBSCRIBED":
                        handleSubscriptionOperationFailed(ErrorKind.ERROR_ALREADY_SUBSCRIBED, true);
                        break;
                    case "NOT_SUBSCRIBED":
                        handleSubscriptionOperationFailed(ErrorKind.ERROR_NOT_SUBSCRIBED, true);
                        break;
                    default:
                        handleSubscriptionOperationFailed(ErrorKind.ERROR_DEFAULT, true);
                        break;
                }
            }
        } else {
            handleSubscriptionOperationFailed(ErrorKind.ERROR_DEFAULT, true);
        }

        return true;
    }

    private void handleSubscriptionOperationSucceeded() {
        // A purchase event is recorded only for a successful subscribe, never for an unsubscribe.
        if (MobileAppTrackingAnalyticsPlugin.shallTrackEvents() && mIsSubscribe) {
            AndroidUtils.sendHandlerMessage(mLogger, mAnalyticsHandler, AnalyticsHandlerMessages.STATISTICS_LOGGING_TRACKEVENT,
                    new MobileAppTrackingEventPurchase());
        }

        //Refresh user profile
        mUserManager.refreshUserProfile(false,
                "SubscriptionManagementFragment -> handleSubscriptionOperationSucceeded");

        // dismissAllowingStateLoss avoids an exception when the result arrives after the activity
        // has saved its state. onDismiss then sees the result flag and reports nothing more.
        dismissAllowingStateLoss();
    }

    private void handleSubscriptionOperationAppSubscribe(Map<String, String> params) {
        // The page can ask the app to perform the subscription itself. A non-empty id goes to the
        // host activity and the dialog closes, while a missing id is a generic failure.
        String appSubscriptionId = params.get("subscriptionTypeId");

        if (TextUtils.isEmpty(appSubscriptionId)) {
            handleSubscriptionOperationFailed(ErrorKind.ERROR_DEFAULT, true);
        } else {
            mInterface.onPerformSubscribe(appSubscriptionId);
            dismissAllowingStateLoss();
        }
    }

    private void reviveTokenAndRetryOperation() {
        // Trace: the first CANT_RETRIEVE_TOKEN revives the token and reloads the page with this
        // flag set. If the reloaded page reports CANT_RETRIEVE_TOKEN again, this branch fails with
        // ERROR_DEFAULT.
        if (mOperationRetriedAfterTokenRevive) {
            mLogger.warning("WebView loading failed the second time, proceed with " +
                    "handleSubscriptionOperationFailed!");
            handleSubscriptionOperationFailed(ErrorKind.ERROR_DEFAULT, true);
        } else {
            // Callbacks are observed on the main thread because they touch the WebView and
            // fragment state.
            mAuthenticationManager.reviveToken()
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Observer<PoliceAccessToken>() {
                        @Override
                        public void onCompleted() {
                            // Empty
                        }

                        @Override
                        public void onError(final Throwable eIgnore) {
                            // The fragment may have been removed while the token was being
                            // revived. In that case the failure is dropped instead of touching a
                            // detached fragment.
                            if (isAdded()) {
                                handleSubscriptionOperationFailed(ErrorKind.ERROR_DEFAULT, true);
                            }
                        }

                        @Override
                        public void onNext(PoliceAccessToken t) {
                            if (!isAdded()) {
                                return;
                            }
                            // The flag is set only when a token actually arrives. A revive that
                            // errors therefore fails directly, without using up the single retry.
                            mOperationRetriedAfterTokenRevive = true;

                            String url;

                            String languageCode = new LocaleProvider().getActualLocale(
                                    mLifecycleSupportedLanguages, mLifecycleDefaultLanguage);

                            String connectionType;
                            if (mConnectionInfo.getActiveAndroidNetwork() != null) {
                                connectionType =
                                        mConnectionInfo.getActiveAndroidNetwork().getTypeName();
                            } else {
                                connectionType = ConnectionInfo.ConnectionType.NONE.toString();
                            }

                            // The reload always builds a SubscriptionRequestUrl and uses the
                            // revived token instead of mUserAccessToken. Language, SIM codes and
                            // connection type are derived as in onCreateOperationUrl.
                            SubscriptionRequestUrl subscriptionRequestUrl;
                            if (mBillingSimInfo != null) {
                                subscriptionRequestUrl =
                                        new SubscriptionRequestUrl(getActivity(), mLifecycleUrl,
                                                t.getAccessToken(), languageCode,
                                                mBillingSimInfo.getMobileCountryCode(),
                                                mBillingSimInfo.getMobileNetworkCode(), connectionType);
                            } else {
                                subscriptionRequestUrl =
                                        new SubscriptionRequestUrl(getActivity(), mLifecycleUrl,
                                                t.getAccessToken(), languageCode, connectionType);
                            }

                            url = subscriptionRequestUrl.toString();

                            // Reloads the existing WebView instead of dismissing, so the dialog
                            // stays open for the retried page.
                            mWebView.loadUrl(url);
                        }
                    });
        }
    }

    /**
     * Shared failure path. It sends the kind's tracking event when the plugin allows it and the
     * event is non-null, and refreshes the user profile with true where the success path passes
     * false. It shows a toast unless the message is 0 and dismisses only when asked.
     */
    private void handleSubscriptionOperationFailed(ErrorKind errorKind, boolean dismiss) {
        mLogger.info("errorKind = " + errorKind + ", shouldDismiss = " + dismiss);

        if (MobileAppTrackingAnalyticsPlugin.shallTrackEvents()) {
            MobileAppTrackingEventBase mobileAppTrackingEvent =
                    errorKind.getMobileAppTrackingEvent();

            if (mobileAppTrackingEvent != null) {
                AndroidUtils.sendHandlerMessage(mLogger, mAnalyticsHandler, AnalyticsHandlerMessages.STATISTICS_LOGGING_TRACKEVENT, mobileAppTrackingEvent);
            }
        }

        //Refresh user profile
        mUserManager.refreshUserProfile(true,
                "SubscriptionManagementFragment -> handleSubscriptionOperationFailed");

        @StringRes
        int errorMessage = errorKind.getErrorMessage(mIsSubscribe);
        // For example, ERROR_CANCELLED gives 0, so a cancellation logs and refreshes the profile
        // but shows no toast.
        if (errorMessage != 0) {
            showErrorToast(errorMessage);
        }

        if (dismiss) {
            dismissAllowingStateLoss();
        }
    }
}
