/*
 * Shows the lifecycle web page for login, email verification, password reset or a given lifecycle
 * path inside a dialog, and turns the page's outcome into authentication manager calls, error
 * toasts and analytics events. newInstance packs the URL, languages, tokens, action type and step
 * into the fragment arguments, and onCreate reads them back and resolves the managers.
 * onCreateOperationUrl builds the first URL from the action type, and LoginWebViewClient runs a
 * load timeout and handles load errors and HTTP auth. onOperationResult picks a success, Facebook
 * or failure handler from the result type and action type. The flag mIsOnOperationResultCalled is
 * shared with onDismiss so that a dismissal with no recorded result is reported as a cancellation.
 */
package com.quaravex.mmplaylistapp.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.HttpAuthHandler;
import android.webkit.WebView;

import com.quaravex.mmplaylistapp.MainApplication;
import com.quaravex.mmplaylistapp.R;
import com.quaravex.mmplaylistapp.analytics.AnalyticsHandlerMessages;
import com.quaravex.mmplaylistapp.analytics.google.GoogleAnalyticsEventTrack;
import com.quaravex.mmplaylistapp.analytics.google.GoogleAnalyticsPageViewTrack;
import com.quaravex.mmplaylistapp.analytics.mobileapptracking.MobileAppTrackingAnalyticsPlugin;
import com.quaravex.mmplaylistapp.analytics.mobileapptracking.MobileAppTrackingEventBase;
import com.quaravex.mmplaylistapp.analytics.mobileapptracking.MobileAppTrackingEventLogin;
import com.quaravex.mmplaylistapp.analytics.mobileapptracking.MobileAppTrackingEventLoginCancelled;
import com.quaravex.mmplaylistapp.analytics.mobileapptracking.MobileAppTrackingEventLoginError;
import com.quaravex.mmplaylistapp.analytics.mobileapptracking.MobileAppTrackingEventLoginInitiated;
import com.quaravex.mmplaylistapp.apis.lifecycle.data.AuthRequestUrl;
import com.quaravex.mmplaylistapp.apis.lifecycle.data.EmailVerificationUrl;
import com.quaravex.mmplaylistapp.apis.lifecycle.data.LcmPathAndQueryUrl;
import com.quaravex.mmplaylistapp.apis.lifecycle.data.ResetPasswordUrl;
import com.quaravex.mmplaylistapp.data.ConnectionInfo;
import com.quaravex.mmplaylistapp.data.SimInfo;
import com.quaravex.mmplaylistapp.managers.AuthenticationManager;
import com.quaravex.mmplaylistapp.managers.ConnectionManager;
import com.quaravex.mmplaylistapp.managers.SettingsManager;
import com.quaravex.mmplaylistapp.utils.AndroidUtils;
import com.quaravex.mmplaylistapp.utils.LocaleProvider;

import java.util.HashMap;
import java.util.Map;

public class LoginFragment extends LcmDialogFragment {

    private static final String ARGUMENT_CLIENT_ACCESS_TOKEN = "clientAccessToken";
    private static final String ARGUMENT_ACTION_TYPE = "lifecycleActionType";
    /**
     * Public action type values; they decide which URL onCreateOperationUrl builds and which
     * failure handler an ERROR result reaches.
     */
    public static final String ARGUMENT_ACTION_TYPE_LOGIN = "actionTypeLogin";
    public static final String ARGUMENT_ACTION_TYPE_EMAIL_VERIFICATION = "actionTypeEmailVerification";
    public static final String ARGUMENT_ACTION_TYPE_RESET_PASSWORD = "actionTypeResetPassword";
    public static final String ARGUMENT_ACTION_TYPE_LCM_PATH_AND_QUERY = "actionTypeLcmPathAndQuery";
    /**
     * Starts true and is cleared by stopWebViewLoadTimeout when a page finishes; nothing sets it
     * back, so a pending timeout runnable can fail the login only while no page has finished yet.
     */
    private boolean mTimeOut;
    /**
     * Token passed to the email verification and reset password URLs; it is read from the
     * arguments in onCreate.
     */
    private String mRegistrationOrResetPasswordToken;
    private static final String ARGUMENT_REGISTRATION_OR_RESET_PASSWORD_TOKEN = "registrationToken";
    private static final String ARGUMENT_STEP = "step";
    /**
     * Set as soon as a result arrives or a failure dismisses the dialog; onDismiss reads it to tell
     * a plain dismissal apart from one that follows a result.
     */
    private boolean mIsOnOperationResultCalled;
    private String mStep; // may be null
    private String mLcmPathAndQuery; // only used for action type ARGUMENT_ACTION_TYPE_LCM_PATH_AND_QUERY

    /**
     * Defaults the action type to login; onCreate then replaces it with the value stored in the
     * arguments, which is null if none was given.
     */
    public LoginFragment() {
        mTimeOut = true;
        mActionType = ARGUMENT_ACTION_TYPE_LOGIN;
    }

    /**
     * Both are read from the arguments in onCreate; the client access token goes into every
     * lifecycle URL this class builds.
     */
    private String mClientAccessToken;
    private String mActionType;

    /**
     * Use this rather than the constructor, because onCreate reads getArguments() without a null
     * check. Storing everything in the arguments lets the values survive fragment recreation. The
     * lifecycle URL and languages go through the base class's putArguments, and the URL builders
     * below read them from the base class fields.
     */
    public static LoginFragment newInstance(
            String lifecycleUrl,
            String[] lifecycleSupportedLanguages,
            String lifecycleDefaultLanguage,
            String mClientAccessToken,
            String lifecycleActionType,
            String mRegistrationOrResetPasswordToken,
            String step) {

        LoginFragment fragment = new LoginFragment();

        final Bundle bundle = new Bundle();
        LoginFragment.putArguments(bundle, lifecycleUrl, lifecycleSupportedLanguages, lifecycleDefaultLanguage);
        bundle.putString(ARGUMENT_CLIENT_ACCESS_TOKEN, mClientAccessToken);
        bundle.putString(ARGUMENT_ACTION_TYPE, lifecycleActionType);
        bundle.putString(ARGUMENT_REGISTRATION_OR_RESET_PASSWORD_TOKEN, mRegistrationOrResetPasswordToken);
        bundle.putString(LoginFragment.ARGUMENT_ACTION_TYPE_LCM_PATH_AND_QUERY, mRegistrationOrResetPasswordToken);
        // The step is compared against the deep-link step strings only when an LCM path-and-query
        // operation returns ERROR.
        bundle.putString(ARGUMENT_STEP, step);
        fragment.setArguments(bundle);

        return fragment;
    }

    // ------------------------------------------------------------------------
    // Managers and injected/resolved dependencies

    private SimInfo mBillingSimInfo;
    private ConnectionInfo mConnectionInfo;
    private AuthenticationManager mAuthenticationManager;
    private Handler mAnalyticsHandler;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Dependencies are resolved here, before any URL is built, because createLoginUrl and
        // createLcmPathAndQueryUrl read mConnectionInfo and mBillingSimInfo.
        SettingsManager manager = MainApplication.getSettingsProvider().getSettingsManager();

        // inject/resolve dependencies
        mAnalyticsHandler = manager.getAnalyticsHandler();
        mBillingSimInfo = manager.getBillingSimInfo();
        mConnectionInfo = ConnectionManager.getInstance().getConnectionInfo();
        mAuthenticationManager = manager.getAuthenticationManager();

        // Requires arguments set by newInstance; without them getArguments() returns null and the
        // next line throws.
        Bundle args = getArguments();
        mClientAccessToken = args.getString(ARGUMENT_CLIENT_ACCESS_TOKEN);
        mActionType = args.getString(ARGUMENT_ACTION_TYPE);
        mRegistrationOrResetPasswordToken = args.getString(ARGUMENT_REGISTRATION_OR_RESET_PASSWORD_TOKEN);
        mLcmPathAndQuery = args.getString(ARGUMENT_ACTION_TYPE_LCM_PATH_AND_QUERY);
        mStep = args.getString(ARGUMENT_STEP);


        // Remove cookies before displaying the login dialog, if configured to do so.
        if (getResources().getBoolean(R.bool.removeCookiesBeforeLoginAndOnLogout)) {
            safelyDeleteCookies();
        }
    }

    /**
     * CookieSyncManager.createInstance must run before getInstance, which otherwise throws
     * IllegalStateException. sync then writes the cleared cookie store to storage, so the next
     * lifecycle page load starts without the old cookies.
     */
    @SuppressWarnings("deprecation")
    private void safelyDeleteCookies() {
        //noinspection deprecation
        CookieSyncManager.createInstance(getActivity());
        CookieManager.getInstance().removeAllCookie();
        //noinspection deprecation
        CookieSyncManager.getInstance().sync();
    }

    @Override
    public @Nullable View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View content = super.onCreateView(inflater, container, savedInstanceState);

        // getDialog() is null when the fragment is not shown as a dialog, and in that case no
        // back-key listener is attached.
        Dialog dialog = getDialog();
        if (dialog != null) {
            dialog.setOnKeyListener(mDialogKeyListener);
        }

        return content;
    }

    @Override
    public void onSetupWebView() {
        super.onSetupWebView();

        // Every request from this web view, including the lifecycle pages, sends this fixed user
        // agent.
        mWebView.getSettings().setUserAgentString("Mozilla/5.0 (Android; Tablet; rv:20.0) Gecko/20.0 Firefox/20.0");
    }

    @Override
    public void onDismiss(DialogInterface dialog){
        super.onDismiss(dialog);

        // if it was cancelled - onOperationResult(String, Map) is not called.
        if (!mIsOnOperationResultCalled) {
            // Reports the dismissal as a cancellation without dismissing again. ERROR_CANCELLED
            // has no message, so no toast appears, but cancellation analytics are sent and
            // onUserLoginFailed runs. A back-key dismissal also reaches this point, because that
            // path leaves the flag false.
            handleLoginFailed(ErrorKind.ERROR_CANCELLED, false);
        }
    }

    @Override
    public String onCreateOperationUrl() {
        // each action type handler builds and returns the URL to be loaded and displayed in this dialog.

        String lifecycleRequestUrl = "";
        // mActionType must be non-null here, because a switch on a null String throws
        // NullPointerException. A value that matches no case leaves the empty string as the URL.
        switch (mActionType) {
            case ARGUMENT_ACTION_TYPE_LOGIN:
                lifecycleRequestUrl = createLoginUrl();
                break;

            case ARGUMENT_ACTION_TYPE_EMAIL_VERIFICATION:
                lifecycleRequestUrl = createVerifyUrl(mRegistrationOrResetPasswordToken);
                break;

            case ARGUMENT_ACTION_TYPE_RESET_PASSWORD:
                lifecycleRequestUrl = createResetPasswordUrl(mRegistrationOrResetPasswordToken);
                break;

            case ARGUMENT_ACTION_TYPE_LCM_PATH_AND_QUERY:
                lifecycleRequestUrl = createLcmPathAndQueryUrl(mLcmPathAndQuery);
                break;
        }

        return lifecycleRequestUrl;
    }

    /**
     * Builds the login URL from the chosen language, the auto-subscribe setting and the connection
     * type. The SIM's mobile country and network codes are added when billing SIM info exists.
     * Each call also records a Login page view and, when enabled, a login-initiated tracking
     * event.
     */
    private String createLoginUrl() {
        // get the current language.
        LocaleProvider localeProvider = new LocaleProvider();
        String languageCode = localeProvider.getActualLocale(
                mLifecycleSupportedLanguages,
                mLifecycleDefaultLanguage
        );

        // Determine the current connection type.
        final String connectionType;
        // Uses the active network's type name, or the string form of NONE when no network is
        // active.
        if (mConnectionInfo.getActiveAndroidNetwork() != null) {
            connectionType = mConnectionInfo.getActiveAndroidNetwork().getTypeName();
        } else {
            connectionType = ConnectionInfo.ConnectionType.NONE.toString();
        }

        final AuthRequestUrl lifecycleRequestUrl;
        // The two constructors differ only in the SIM country and network codes. When
        // mBillingSimInfo is null, the overload without the codes is used.
        if (mBillingSimInfo != null) {
            lifecycleRequestUrl = new AuthRequestUrl(
                    this.getActivity(),
                    mLifecycleUrl,
                    mClientAccessToken,
                    languageCode,
                    getResources().getBoolean(R.bool.subscription_lcmAutoSubscribe),
                    mBillingSimInfo.getMobileCountryCode(),
                    mBillingSimInfo.getMobileNetworkCode(),
                    connectionType
            );
        } else {
            lifecycleRequestUrl = new AuthRequestUrl(
                    this.getActivity(),
                    mLifecycleUrl,
                    mClientAccessToken,
                    languageCode,
                    getResources().getBoolean(R.bool.subscription_lcmAutoSubscribe),
                    connectionType
            );
        }

        // Track login
        AndroidUtils
                .sendHandlerMessage(
                        mLogger,
                        mAnalyticsHandler,
                        AnalyticsHandlerMessages.STATISTICS_LOGGING_TRACKEVENT,
                        new GoogleAnalyticsPageViewTrack("Login")
                );
        if (MobileAppTrackingAnalyticsPlugin.shallTrackEvents()) {
            AndroidUtils.sendHandlerMessage(
                    mLogger,
                    mAnalyticsHandler,
                    AnalyticsHandlerMessages.STATISTICS_LOGGING_TRACKEVENT, new MobileAppTrackingEventLoginInitiated()
            );
        }

        // The URL's string form is what onCreateOperationUrl returns for loading.
        return lifecycleRequestUrl.toString();
    }

    /**
     * The parameter shadows the field of the same name, so verifyEmail can pass a different token
     * from the one in the arguments.
     */
    private String createVerifyUrl(String mRegistrationOrResetPasswordToken) {
        // get the current language.
        LocaleProvider localeProvider = new LocaleProvider();
        String languageCode = localeProvider.getActualLocale(
                mLifecycleSupportedLanguages,
                mLifecycleDefaultLanguage
        );

        EmailVerificationUrl emailVerificationUrl = new EmailVerificationUrl(
                this.getActivity(),
                mLifecycleUrl,
                mClientAccessToken,
                mRegistrationOrResetPasswordToken,
                languageCode
        );

        return emailVerificationUrl.toString();
    }

    /**
     * Loads a verification page for the given token into the existing web view, so mWebView must
     * already be set up when this is called.
     */
    public void verifyEmail(String registrationToken) {
        String verificationUrl = createVerifyUrl(registrationToken);

        if (verificationUrl  != null) {
            mLogger.debug("LoginFragment verificationUrl url = " + verificationUrl);
            mWebView.loadUrl(verificationUrl);
        } else {
            mLogger.error("LoginFragment verificationUrl url null, no op.");
        }
    }

    /**
     * The parameter shadows the field, as in createVerifyUrl, so resetPassword can supply its own
     * token.
     */
    private String createResetPasswordUrl(String mRegistrationOrResetPasswordToken) {
        // get the current language.
        LocaleProvider localeProvider = new LocaleProvider();
        String languageCode = localeProvider.getActualLocale(
                mLifecycleSupportedLanguages,
                mLifecycleDefaultLanguage
        );


        ResetPasswordUrl passwordVerificationUrl = new ResetPasswordUrl(
                this.getActivity(),
                mLifecycleUrl,
                mClientAccessToken,
                mRegistrationOrResetPasswordToken,
                languageCode
        );


        return passwordVerificationUrl.toString();
    }

    /**
     * Loads the reset password page for the given token into the existing web view. mActionType is
     * not changed, so a later ERROR result is still routed by the action type set at creation.
     */
    public void resetPassword(String registrationToken) {
        String resetPasswordUrl = createResetPasswordUrl(registrationToken);

        if (resetPasswordUrl  != null) {
            mLogger.debug("LoginFragment resetPasswordUrl url = " + resetPasswordUrl);
            mWebView.loadUrl(resetPasswordUrl);
        } else {
            mLogger.error("LoginFragment resetPasswordUrl url null, no op.");
        }
    }

    /**
     * Follows the same steps as createLoginUrl but passes the path and query instead of the
     * auto-subscribe flag, and sends no analytics.
     */
    private String createLcmPathAndQueryUrl(String pathAndQuery) {
        // get the current language.
        LocaleProvider localeProvider = new LocaleProvider();
        String languageCode = localeProvider.getActualLocale(
                mLifecycleSupportedLanguages,
                mLifecycleDefaultLanguage
        );

        // Determine the current connection type.
        final String connectionType;
        if (mConnectionInfo.getActiveAndroidNetwork() != null) {
            connectionType = mConnectionInfo.getActiveAndroidNetwork().getTypeName();
        } else {
            connectionType = ConnectionInfo.ConnectionType.NONE.toString();
        }

        final LcmPathAndQueryUrl lifecycleRequestUrl;
        if (mBillingSimInfo != null) {
            lifecycleRequestUrl = new LcmPathAndQueryUrl(
                    this.getActivity(),
                    mLifecycleUrl,
                    mClientAccessToken,
                    pathAndQuery,
                    languageCode,
                    mBillingSimInfo.getMobileCountryCode(),
                    mBillingSimInfo.getMobileNetworkCode(),
                    connectionType
            );
        } else {
            lifecycleRequestUrl = new LcmPathAndQueryUrl(
                    this.getActivity(),
                    mLifecycleUrl,
                    mClientAccessToken,
                    pathAndQuery,
                    languageCode,
                    connectionType
            );
        }


        return lifecycleRequestUrl.toString();
    }

    /**
     * Loads the given lifecycle path in the existing web view without changing mActionType, so an
     * ERROR result is still routed by the action type set at creation.
     */
    public void openLcmPathAndQuery(String pathAndQuery) {
        String pathAndQueryUrl = createLcmPathAndQueryUrl(pathAndQuery);

        if (pathAndQueryUrl != null) {
            mLogger.debug("LoginFragment lcmPathAndQueryUrl url = " + pathAndQueryUrl);
            mWebView.loadUrl(pathAndQueryUrl);
        } else {
            mLogger.error("LoginFragment lcmUrl url null, no op.");
        }
    }

    /**
     * Supplies the client that drives the load timeout, error handling and HTTP auth handling
     * below.
     */
    @NonNull @Override protected LcmDialogFragment.LcmWebViewClient onCreateWebViewClient() {
        return new LoginWebViewClient();
    }

    private class LoginWebViewClient extends LcmWebViewClient {

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // isAdded guards calls that need the fragment's resources or context, which are not
            // available once the fragment is detached.
            if (isAdded()) {
                // Every page start posts its own timeout runnable, and all of them check the
                // shared mTimeOut flag.
                startWebViewLoadTimeout();
            }

            super.onPageStarted(view, url, favicon);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            if (isAdded()) {
                stopWebViewLoadTimeout();
            }

            super.onPageFinished(view, url);
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);

            // errors for the lifecycle redirect url are expected, so let's omit those
            if (isAdded() && !failingUrl.startsWith(getString(R.string.lifecycle_redirect))) {
                // Any other load error ends the dialog as a failed authentication, with the
                // login_error toast and login_failed analytics.
                handleLoginFailed(ErrorKind.ERROR_FAILED_AUTHENTICATION, true);
            }
        }

        @Override
        public void onReceivedHttpAuthRequest(WebView view, @NonNull HttpAuthHandler handler, String host, String realm) {
            // HTTP Basic Authentication for LCM is enabled by a boolean configuration value.
            if (isAdded() && getResources().getBoolean(R.bool.api_lifecycle_login_basicAuthentication_enabled)) {
                // Answers the challenge with credentials from string resources; when the flag is
                // off or the fragment is detached, the default handling applies.
                handler.proceed(
                        getString(R.string.api_lifecycle_login_webDialog_basicAuthentication_username),
                        getString(R.string.api_lifecycle_login_webDialog_basicAuthentication_password)
                );
            } else {
                super.onReceivedHttpAuthRequest(view, handler, host, realm);
            }
        }

    }

    /**
     * The delay comes from the lcm_dialogTimeout integer resource, and postDelayed takes it in
     * milliseconds. The new Handler uses the looper of the calling thread.
     */
    private void startWebViewLoadTimeout() {
        int timeoutLength = getResources().getInteger(R.integer.lcm_dialogTimeout);

        final Handler handler = new Handler();

        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Example: a page starts and no page finishes within the delay, so mTimeOut is
                // still true. Loading then stops and the login fails with ERROR_SLOW_CONNECTION,
                // which shows login_errorLcmDialogTimeout and sends login_timeout analytics.
                if (mTimeOut && LoginFragment.this.isAdded()) {
                    mWebView.stopLoading();
                    handleLoginFailed(ErrorKind.ERROR_SLOW_CONNECTION, true);
                }
            }
        }, timeoutLength);
    }

    private void stopWebViewLoadTimeout() {
        // Only clears the flag; runnables already posted stay queued and do nothing when they run.
        mTimeOut = false;
    }

    @Override
    protected boolean onOperationResult(String type, Map<String, String> arguments) {
        // Set first so that the dismissals in every handler below are not reported again as a
        // cancellation by onDismiss.
        mIsOnOperationResultCalled = true;
        if("SUCCESS".equals(type)) {
            handleLoginSucceeded(arguments);
        } else if ("FACEBOOK_SIGN_IN".equals(type)){
            handleFacebookLogin();
        } else {
            // ERROR is routed by action type, and each case returns at once, so it never reaches
            // the generic handling below.
            if ("ERROR".equals(type)){
                switch (mActionType) {
                    case ARGUMENT_ACTION_TYPE_LOGIN:
                        handleLoginFailed(ErrorKind.ERROR_FAILED_AUTHENTICATION, true);
                        return true;

                    case ARGUMENT_ACTION_TYPE_EMAIL_VERIFICATION:
                        handleEmailVerificationFailed();
                        return true;

                    case ARGUMENT_ACTION_TYPE_RESET_PASSWORD:
                        handleResetPasswordFailed();
                        return true;

                    case ARGUMENT_ACTION_TYPE_LCM_PATH_AND_QUERY:
                        // this may be one of:
                        // - registration with verification of the email address
                        // - inline deep link to "password reset" page
                        if (getString(R.string.deeplink_parameter_step_registration_login).equals(mStep)) {
                            handleEmailVerificationFailed();
                        } else if (getString(R.string.deeplink_parameter_step_reset_password).equals(mStep)) {
                            handleResetPasswordFailed();
                        } else {
                            handleLcmPathAndQueryFailed();
                        }

                        return true;
                }
            }

            // An ERROR result also reaches this point when mActionType matches none of the cases
            // above.
            if ("CANCELLED".equals(type)) {
                handleLoginFailed(ErrorKind.ERROR_CANCELLED, true);
            } else {
                // unknown results default to ERROR_FAILED_AUTHENTICATION
                handleLoginFailed(ErrorKind.ERROR_FAILED_AUTHENTICATION, true);
            }
        }
        // Every result type is reported as handled.
        return true;
    }

    /**
     * Missing keys give null tokens, which are passed on to the authentication manager unchanged.
     */
    private void handleLoginSucceeded(Map<String, String> arguments) {
        // arguments include user token and refresh token.

        final String userToken = arguments.get("userToken");
        final String refreshToken = arguments.get("refreshToken");

        // delegate handling of the user token and refresh token handling to the authentication manager
        mAuthenticationManager.onUserTokenAcquired(userToken, refreshToken);

        // The keys &ec, &ea and &el hold the event category, action and label; ErrorKind uses the
        // same keys.
        Map<String, Object> analytics = new HashMap<>();
        analytics.put("&ec", "be_action");
        analytics.put("&ea", "lcm_response");
        analytics.put("&el", "login_successful");
        sendAnalytics(analytics);

        if (MobileAppTrackingAnalyticsPlugin.shallTrackEvents()) {
            AndroidUtils.sendHandlerMessage(
                    mLogger,
                    mAnalyticsHandler,
                    AnalyticsHandlerMessages.STATISTICS_LOGGING_TRACKEVENT, new MobileAppTrackingEventLogin()
            );
        }

        // Dismisses this fragment, then tells the authentication manager the dialog is gone.
        // mIsOnOperationResultCalled is already true, so onDismiss adds nothing.
        dismissAllowingStateLoss();
        mAuthenticationManager.dismissLoginDialog();
    }

    /**
     * When loginViaFacebook returns false, the failure path with its toast and analytics runs
     * before the dismissal below.
     */
    private void handleFacebookLogin() {
        if(!mAuthenticationManager.loginViaFacebook(getActivity())) {
            handleLoginFailed(ErrorKind.ERROR_FAILED_AUTHENTICATION, true);
        }
        dismissAllowingStateLoss();
        mAuthenticationManager.dismissLoginDialog();
    }

    /**
     * Each failure kind carries its toast message, analytics map and tracking event, so
     * handleLoginFailed needs no per-kind branching. A message resource of 0 means no toast is
     * shown.
     */
    enum ErrorKind {
        ERROR_SLOW_CONNECTION() {
            @Override
            public int getErrorMessage() { return R.string.login_errorLcmDialogTimeout; }

            @Override
            public Map<String, Object> getAnalyticsData() {
                Map<String, Object> analytics = new HashMap<>();
                analytics.put("&ec", "client_action");
                analytics.put("&ea", "lcm_response");
                analytics.put("&el", "login_timeout");
                return analytics;
            }

            @Override
            public MobileAppTrackingEventBase getMobileAppTrackingEvent() {
                return new MobileAppTrackingEventLoginError();
            }
        },

        ERROR_CANCELLED {
            @Override
            public int getErrorMessage() { return 0; } // do not show error message

            @Override
            public Map<String, Object> getAnalyticsData() {
                Map<String, Object> analytics = new HashMap<>();
                analytics.put("&ec", "client_action");
                analytics.put("&ea", "lcm_response");
                analytics.put("&el", "login_cancelled");
                return analytics;
            }

            @Override
            public MobileAppTrackingEventBase getMobileAppTrackingEvent() {
                return new MobileAppTrackingEventLoginCancelled();
            }
        },

        ERROR_FAILED_AUTHENTICATION {
            @Override
            public int getErrorMessage() { return R.string.login_error; }

            @Override
            public Map<String, Object> getAnalyticsData() {
                Map<String, Object> analytics = new HashMap<>();
                analytics.put("&ec", "be_action");
                analytics.put("&ea", "lcm_response");
                analytics.put("&el", "login_failed");
                return analytics;
            }

            @Override
            public MobileAppTrackingEventBase getMobileAppTrackingEvent() {
                return new MobileAppTrackingEventLoginError();
            }
        };

        @StringRes
        public abstract int getErrorMessage();
        public abstract Map<String, Object> getAnalyticsData();
        public abstract MobileAppTrackingEventBase getMobileAppTrackingEvent();
    }

    /**
     * shouldDismiss is false only in the call from onDismiss, where the dialog is already going
     * away. When it is true, the flag is set before dismissing so onDismiss does not report the
     * failure a second time. Example: a CANCELLED result dismisses, shows no toast, sends
     * login_cancelled and calls onUserLoginFailed.
     */
    private void handleLoginFailed(ErrorKind errorKind, boolean shouldDismiss) {
        if (shouldDismiss) {
            mIsOnOperationResultCalled = true;
            dismissAllowingStateLoss();
        }

        hideProgress();
        mAuthenticationManager.dismissLoginDialog();
        int errorMsgRes = errorKind.getErrorMessage();
        if (errorMsgRes != 0) {
            showErrorToast(errorMsgRes);
        }

        sendAnalytics(errorKind.getAnalyticsData());

        if (MobileAppTrackingAnalyticsPlugin.shallTrackEvents()) {
            AndroidUtils.sendHandlerMessage(
                    mLogger,
                    mAnalyticsHandler,
                    AnalyticsHandlerMessages.STATISTICS_LOGGING_TRACKEVENT, errorKind.getMobileAppTrackingEvent()
            );
        }

        // Runs last, after the toast and analytics, for every failure kind including cancellation.
        mAuthenticationManager.onUserLoginFailed();
    }

    /**
     * Called only after onOperationResult has set the flag, so this dismissal is not reported as a
     * cancellation. Unlike handleLoginFailed, it sends no analytics.
     */
    private void handleEmailVerificationFailed(){
        dismissAllowingStateLoss();
        hideProgress();
        mAuthenticationManager.dismissLoginDialog();
        showErrorToast(R.string.verifyEmail_error);

        mAuthenticationManager.onUserLoginFailed();
    }

    /**
     * Follows the same sequence as handleEmailVerificationFailed but shows the reset password
     * message.
     */
    private void handleResetPasswordFailed(){
        dismissAllowingStateLoss();
        hideProgress();
        mAuthenticationManager.dismissLoginDialog();
        showErrorToast(R.string.resetPassword_error);

        mAuthenticationManager.onUserLoginFailed();
    }

    /**
     * Follows the same sequence again, with the generic path-and-query message for steps that
     * match neither deep-link step.
     */
    private void handleLcmPathAndQueryFailed() {
        dismissAllowingStateLoss();
        hideProgress();
        mAuthenticationManager.dismissLoginDialog();
        showErrorToast(R.string.lcmPathAndQuery_error);

        mAuthenticationManager.onUserLoginFailed();
    }

    /**
     * Wraps the map in a track-action message for the analytics handler, while page views and
     * tracking events use the track-event message.
     */
    private void sendAnalytics(Map<String, Object> analytics) {
        // Send google analytics event.
        AndroidUtils.sendHandlerMessage(
                mLogger,
                mAnalyticsHandler,
                AnalyticsHandlerMessages.STATISTICS_LOGGING_TRACKACTION,
                new GoogleAnalyticsEventTrack(analytics)
        );
    }

    // exit the login page when the back button is pressed.
    final private DialogInterface.OnKeyListener mDialogKeyListener = new DialogInterface.OnKeyListener() {
        @Override
        public boolean onKey(
                DialogInterface dialog,
                int keyCode,
                KeyEvent event
        ) {
            boolean handled = false;
            // Back stops loading, logs out and dismisses without setting
            // mIsOnOperationResultCalled, so onDismiss then also reports a cancellation. Returning
            // true consumes the key, and any other key returns false and keeps its default
            // handling.
            if (keyCode == android.view.KeyEvent.KEYCODE_BACK) {
                mWebView.stopLoading();
                mAuthenticationManager.doLogout();
                dismissAllowingStateLoss();
                mAuthenticationManager.dismissLoginDialog();
                handled = true;
            }

            return handled;
        }
    };
}
