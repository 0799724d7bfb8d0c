/*
 * Serves as the base for dialogs that run a web flow and turn a redirect back into a result.
 * Subclasses store the start URL and language data with putArguments, and onCreate reads them
 * back. onCreateView configures the web view, calls onSetupWebView and loads the URL from
 * onCreateOperationUrl when that is not null. LcmWebViewClient shows the progress bar while each
 * page loads and passes redirect URLs that carry a status to onOperationResult. The close button
 * reports CANCELLED through the same method, so subclasses decide what each result means.
 */
package com.quaravex.mmplaylistapp.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ProgressBar;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.alterego.advancedandroidlogger.interfaces.IAndroidLogger;
import com.github.johnpersano.supertoasts.SuperToast;
import com.quaravex.mmplaylistapp.MainApplication;
import com.quaravex.mmplaylistapp.R;
import com.quaravex.mmplaylistapp.fragments.localization.LocalizedDialogFragment;
import com.quaravex.mmplaylistapp.ui.SmartWebView;
import com.quaravex.mmplaylistapp.utils.UiUtils;

import java.util.HashMap;
import java.util.Map;

public abstract class LcmDialogFragment extends LocalizedDialogFragment {
    private static final String ARGUMENT_LIFECYCLE_URL = "lifecycleUrl";
    private static final String ARGUMENT_LIFECYCLE_SUPPORTED_LANGUAGES = "lifecycleSupportedLanguages";
    private static final String ARGUMENT_LIFECYCLE_DEFAULT_LANGUAGE = "lifecycleDefaultLanguage";

    /**
     * ButterKnife.inject in onCreateView sets these views, and reset in onDestroyView clears them,
     * so they are null whenever no view exists.
     */
    @InjectView(R.id.fragment_lcm_dialog_webViewWithTopBarContainer) View mWebViewAndTopBarContainer;
    @InjectView(R.id.fragment_lcm_dialog_close_container) View mCloseButtonContainer;
    @InjectView(R.id.fragment_lcm_dialog_close) Button mCloseButton;
    @InjectView(R.id.fragment_lcm_dialog_webView) SmartWebView mWebView;
    @InjectView(R.id.fragment_lcm_dialog_progressBar) ProgressBar mProgressBar;

    protected IAndroidLogger mLogger;
    protected String mLifecycleUrl;
    protected String[] mLifecycleSupportedLanguages;
    protected String mLifecycleDefaultLanguage;

    /**
     * Call this on the bundle passed to setArguments before the dialog is created; onCreate reads
     * these three keys and fails if there is no bundle at all.
     */
    protected static void putArguments(Bundle args, String lifecycleUrl, String[] lifecycleSupportedLanguages, String lifecycleDefaultLanguage) {
        args.putString(ARGUMENT_LIFECYCLE_URL, lifecycleUrl);
        args.putStringArray(ARGUMENT_LIFECYCLE_SUPPORTED_LANGUAGES, lifecycleSupportedLanguages);
        args.putString(ARGUMENT_LIFECYCLE_DEFAULT_LANGUAGE, lifecycleDefaultLanguage);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mLogger = MainApplication.getSettingsProvider().getSettingsManager().getLogger();

        Bundle arguments = getArguments();
        mLifecycleUrl = arguments.getString(ARGUMENT_LIFECYCLE_URL);
        mLifecycleSupportedLanguages = arguments.getStringArray(ARGUMENT_LIFECYCLE_SUPPORTED_LANGUAGES);
        mLifecycleDefaultLanguage = arguments.getString(ARGUMENT_LIFECYCLE_DEFAULT_LANGUAGE);

        // note - no title for this dialog style
        setStyle(0, android.R.style.Theme_Translucent_NoTitleBar);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog d = super.onCreateDialog(savedInstanceState);
        // The window is sized right after the dialog is built; in fullscreen it keeps the size the
        // theme gives it.
        if (!getResources().getBoolean(R.bool.lcmDialog_fullscreen)) {
            int width = getResources().getDimensionPixelSize(R.dimen.fragment_lcm_dialog_width);
            int height = getResources().getDimensionPixelSize(R.dimen.fragment_lcm_dialog_height);
            d.getWindow().setLayout(width, height);
        }
        return d;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setCancelable(true);

        View v = inflater.inflate(R.layout.fragment_lcm_dialog, container, false);
        ButterKnife.inject(this, v);

        mCloseButton.setOnClickListener(mCloseButtonClickListener);
        mCloseButtonContainer.setOnClickListener(mCloseButtonClickListener);

        // Integer.MAX_VALUE read as an ARGB color is 0x7FFFFFFF, which is white with an alpha of
        // 0x7F.
        mWebView.setBackgroundColor(Integer.MAX_VALUE);
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.getSettings().setDomStorageEnabled(true);
        // The client is attached before the load below, so the first page already goes through the
        // progress and response handling.
        LcmWebViewClient webViewClient = onCreateWebViewClient();
        mWebView.setWebViewClient(webViewClient);
        mWebView.setOnScrollListener(new SmartWebView.OnScrollListener() {
            @Override
            public void onScroll(SmartWebView webView, int scrollY) {
                // getResources needs an attached activity, so scroll events that arrive after
                // detachment are only logged.
                if (isAdded()) {
                    int maxOffset = getResources().getDimensionPixelOffset(R.dimen.fragment_lcm_dialog_webViewTopBar_height);
                    double fraction = 1;
                    // At or past the top bar height the fraction stays 1. Below it the fraction
                    // grows linearly: with an 80px bar, a scroll of 20 gives 0.25 and an alpha of
                    // 63.
                    if (scrollY < maxOffset) {
                        fraction = scrollY * 1.0 / maxOffset;
                    }
                    // fade in the close button background as the page scrolls under the top bar
                    int alpha = (int) (fraction * 255);
                    // The mask has the computed alpha and all color bits set. ANDing it with the
                    // resource color keeps that color's RGB and ANDs the two alpha bytes together.
                    // At scroll 0 the mask is 0x00FFFFFF, so the background is transparent; at
                    // full scroll it is 0xFFFFFFFF, so the resource color is used unchanged.
                    int color = (alpha << 24) + 0xffffff;
                    color = color & getResources().getColor(R.color.fragment_lcm_dialog_closeButton_bg);
                    mCloseButtonContainer.setBackgroundColor(color);
                } else {
                    mLogger.warning("LcmDialogFragment setOnScrollListener error: Activity detached!");
                }
            }
        });

        // Subclass setup runs after the client and settings are in place and before the only load.
        // A null URL leaves the web view empty.
        onSetupWebView();
        String op = onCreateOperationUrl();
        if (op != null) {
            mLogger.debug("LcmDialogFragment operation url = " + op);
            mWebView.loadUrl(op);
        } else {
            mLogger.debug("LcmDialogFragment operation url null, no op.");
        }

        return v;
    }

    /**
     * Stops loading, then lets DialogFragment remove the fragment. The null check covers
     * dismissal after reset.
     */
    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        if (mWebView != null) {
            mWebView.stopLoading();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        ButterKnife.reset(this);
    }

    /**
     * The listener stops any page still loading and then reports CANCELLED with an empty map. It
     * ignores the returned boolean, so any closing happens in onOperationResult.
     */
    private View.OnClickListener mCloseButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            mWebView.stopLoading();
            onOperationResult("CANCELLED", new HashMap<String, String>());
        }
    };

    /**
     * Loading pages are hidden behind the progress bar. The null checks make calls that arrive
     * after the view is reset do nothing.
     */
    protected void showProgress() {
        if (mWebViewAndTopBarContainer != null) {
            mWebViewAndTopBarContainer.setVisibility(View.INVISIBLE);
        }
        if (mProgressBar != null) {
            mProgressBar.setVisibility(View.VISIBLE);
        }
    }

    protected void hideProgress() {
        if (mProgressBar != null) {
            mProgressBar.setVisibility(View.INVISIBLE);
        }
        if (mWebViewAndTopBarContainer != null) {
            mWebViewAndTopBarContainer.setVisibility(View.VISIBLE);
        }
    }

    protected void showErrorToast(int stringResId) {
        UiUtils.showSuperToast(getActivity(), getString(stringResId),
                SuperToast.Icon.Dark.INFO, SuperToast.IconPosition.LEFT);
    }

    public void onSetupWebView() {
    }

    public String onCreateOperationUrl() {
        return null;
    }

    /**
     * Override this to return an extended client; onCreateView attaches whatever is returned to
     * the web view.
     */
    @NonNull
    protected LcmWebViewClient onCreateWebViewClient() {
        return new LcmWebViewClient();
    }

    /**
     * This receives the status and all query parameters of a response URL, or CANCELLED from the
     * close button. Its result becomes the result of shouldOverrideUrlLoading, where true keeps
     * the web view from loading that URL.
     */
    protected abstract boolean onOperationResult(String status, Map<String, String> response);

    /**
     * Each query parameter name is stored with its first value: "...?status=OK&id=7" gives
     * {status=OK, id=7}. An exception, such as the one an opaque URI raises, is logged, and the
     * entries gathered so far are returned.
     */
    protected Map<String, String> extractRequestParameters(String url) {
        Map<String, String> result = new HashMap<String, String>();
        try {
            Uri uri = Uri.parse(url);
            for (String key : uri.getQueryParameterNames()) {
                String value = uri.getQueryParameter(key);
                result.put(key, value);
            }
        } catch (Exception e) {
            mLogger.error("LcmDialogFragment extractRequestParameters, error = " + e.getMessage());
        }

        return result;
    }

    protected boolean checkUrlForResponse(String url) {
        mLogger.info("LcmDialogFragment checkUrlForResponse url = " + url);
        Map<String, String> response = extractRequestParameters(url);
        boolean isResponse = isResponseUrl(url, response);
        mLogger.debug("LcmDialogFragment isResponseUrl = " + isResponse + ", url = " + url);
        if (isResponse) {
            String status = response.get("status");
            return onOperationResult(status, response);
        } else {
            return false;
        }
    }

    /**
     * Both conditions must hold. For example, a link with ?status=x but without the redirect
     * string from resources is loaded normally.
     */
    private boolean isResponseUrl(String url, Map<String, String> response) {
        return response.containsKey("status") && url.contains(getString(R.string.lifecycle_redirect));
    }

    /**
     * Every callback checks isAdded first, because the fragment's resources are only usable while
     * it is attached.
     */
    protected class LcmWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            if (isAdded()) {
                mLogger.debug("LcmDialogFragment shouldOverrideUrlLoading url = " + url);
                return checkUrlForResponse(url);
            } else {
                mLogger.warning("LcmDialogFragment shouldOverrideUrlLoading error: Activity detached!");
                return false;
            }
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            if (isAdded()) {
                mLogger.debug("LcmDialogFragment onPageStarted url = " + url);
                showProgress();
            } else {
                mLogger.warning("LcmDialogFragment onPageStarted error: Activity detached!");
            }
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            if (isAdded()) {
                mLogger.debug("LcmDialogFragment onPageFinished url = " + url);
                hideProgress();
            } else {
                mLogger.warning("LcmDialogFragment onPageFinished error: Activity detached!");
            }
        }
    }
}
