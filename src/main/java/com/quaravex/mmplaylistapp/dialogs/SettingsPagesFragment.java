/*
 * Shows an HTML string passed in as an argument inside a WebView, in a translucent dialog without
 * a title bar. newInstance stores the string in the arguments, onCreate reads it back, and
 * onCreateView loads it into the WebView. The WebView's client hides the progress bar and shows
 * the WebView once the page finishes. onResume sizes the dialog window from resources unless a
 * boolean resource asks for fullscreen, and onDestroyView drops both view references.
 */
package com.quaravex.mmplaylistapp.dialogs;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.quaravex.mmplaylistapp.R;
import com.quaravex.mmplaylistapp.fragments.localization.LocalizedDialogFragment;

public class SettingsPagesFragment extends LocalizedDialogFragment {

    private static final String PARAM_CONTENT = "content";

    private static final String CONTENT_MIME = "text/html";
    private static final String CONTENT_ENCODING = "UTF-8";

    private ProgressBar mProgressBar;
    private WebView mWebView = null;

    /**
     * Both fields are null-checked because this callback can arrive after onDestroyView has set
     * them to null.
     */
    private WebViewClient mWebViewClient = new WebViewClient() {

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);

            if (mProgressBar != null) {
                mProgressBar.setVisibility(View.GONE);
            }
            if (mWebView != null) {
                mWebView.setVisibility(View.VISIBLE);
            }
        }
    };

    private String mContent;

    /**
     * Build the fragment through this factory, because onCreate reads the content from the
     * arguments Bundle and dereferences it without a null check.
     */
    public static SettingsPagesFragment newInstance(final String content) {
        SettingsPagesFragment instance = new SettingsPagesFragment();

        Bundle args = new Bundle();
        args.putString(PARAM_CONTENT, content);

        instance.setArguments(args);

        return instance;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mContent = getArguments().getString(PARAM_CONTENT);

        setStyle(STYLE_NORMAL, android.R.style.Theme_Translucent_NoTitleBar);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
            final Bundle savedInstanceState) {
        setCancelable(true);

        final View view = inflater.inflate(R.layout.fragment_settings_page_dialog, container,
                false);

        mProgressBar = (ProgressBar) view.findViewById(R.id.fragment_settings_page_dialog_progressBar);

        mWebView = (WebView) view.findViewById(R.id.fragment_settings_page_dialog_webView);
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.getSettings().setDomStorageEnabled(true);
        mWebView.setWebViewClient(mWebViewClient);
        mWebView.setOnKeyListener(new View.OnKeyListener() {

            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                boolean ret = false;

                // Back is consumed only while the WebView has history to return to. Otherwise the
                // listener returns false and the key goes on to the cancelable dialog.
                if (keyCode == KeyEvent.KEYCODE_BACK && mWebView.canGoBack()) {
                    mWebView.goBack();
                    ret = true;
                }

                return ret;
            }
        });

        // With a null base URL and a null history URL, the string is loaded as standalone HTML,
        // decoded as UTF-8.
        mWebView.loadDataWithBaseURL(null, mContent, CONTENT_MIME, CONTENT_ENCODING, null);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Where this resource is true, the window keeps the size its theme gives it. Otherwise it
        // is set to the fixed pixel width and height from the dimension resources.
        boolean fullscreen = getResources().getBoolean(R.bool.settingsPageDialog_fullscreen);
        if (!fullscreen) {
            int width = getResources().getDimensionPixelSize(R.dimen.fragment_settings_page_dialog_width);
            int height = getResources().getDimensionPixelSize(R.dimen.fragment_settings_page_dialog_height);
            getDialog().getWindow().setLayout(width, height);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        mProgressBar = null;
        mWebView = null;
    }
}
