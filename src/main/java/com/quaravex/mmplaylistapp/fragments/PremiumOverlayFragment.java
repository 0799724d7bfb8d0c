/*
 * Shows a paged premium offer as a titleless dialog with indicator dots, a close button and a
 * subscribe button, and reports each viewed value-proposition page as an Adjust event. newInstance
 * stores the show-message flag in the arguments, onCreate reads it back, and onCreateView injects
 * the views, builds the adapter with that flag, hooks the page listener and marks the first dot.
 * When the flag is set, page 0 is a message page, so page indices are shifted down by one before
 * they pick an event token. Subscribing needs a logged-in user; otherwise the login dialog opens
 * instead.
 */
package com.quaravex.mmplaylistapp.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import butterknife.ButterKnife;
import butterknife.InjectView;
import butterknife.OnClick;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustEvent;
import com.alterego.advancedandroidlogger.interfaces.IAndroidLogger;
import com.quaravex.mmplaylistapp.MainActivity;
import com.quaravex.mmplaylistapp.MainApplication;
import com.quaravex.mmplaylistapp.R;
import com.quaravex.mmplaylistapp.adapters.PremiumOverlayPagerAdapter;
import com.quaravex.mmplaylistapp.fragments.localization.LocalizedDialogFragment;
import com.quaravex.mmplaylistapp.managers.AuthenticationManager;
import com.quaravex.mmplaylistapp.managers.SettingsManager;
import com.quaravex.mmplaylistapp.ui.PagerIndicatorHelper;
import com.quaravex.mmplaylistapp.ui.WrapContentViewPager;

public class PremiumOverlayFragment extends LocalizedDialogFragment {

    /**
     * Read from the application-wide settings provider in the constructor, so that provider must
     * already exist when the fragment is instantiated.
     */
    private final SettingsManager mSettingsManager;
    private final IAndroidLogger mLogger;

    // Bundle argument for new instance
    private static final String ARGUMENT_SHOW_MESSAGE = "SHOW_MESSAGE";

    // Pager configs
    private int mSelectedPagerIndicator = R.drawable.premium_pager_indicator_selected;
    /**
     * Drawable ids handed to PagerIndicatorHelper.selectDot for the current page's dot and for all
     * other dots.
     */
    private int mUnselectedPagerIndicator = R.drawable.premium_pager_indicator_unselected;

    // The parent activity of this fragment
    private Activity mActivity;

    // When set, the first page is a message page and not a value proposition
    private boolean mShowMessage;

    // Bind the pager indicator layout
    @InjectView(R.id.premium_pageIndicator)
    ViewGroup mPageIndicator;

    // Bind the premium view pager
    @InjectView(R.id.premium_pager)
    WrapContentViewPager mPager;

    // Views needed to access the indicator dots
    private ImageView[] mViewPagerIndicatorDots;

    // premium overlay pager adapters
    private PremiumOverlayPagerAdapter mAdapter;

    /**
     * Android recreates fragments through this no-argument constructor, which is why the
     * show-message flag travels in the arguments bundle.
     */
    public PremiumOverlayFragment() {
        mSettingsManager = MainApplication.getSettingsProvider().getSettingsManager();
        mLogger = mSettingsManager.getLogger();
    }

    public static PremiumOverlayFragment newInstance(boolean showMessage) {
        PremiumOverlayFragment fragment = new PremiumOverlayFragment();
        Bundle args = new Bundle();
        args.putBoolean(ARGUMENT_SHOW_MESSAGE, showMessage);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Store the parent activity
        mActivity = activity;
    }

    /**
     * Assumes creation through newInstance: without arguments getArguments() returns null and
     * reading the flag throws.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Show message from arguments
        mShowMessage = getArguments().getBoolean(ARGUMENT_SHOW_MESSAGE, false);
        // Dialog without a title bar
        setStyle(STYLE_NO_TITLE, getTheme());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        final View rootView = inflater.inflate(R.layout.fragment_premium, container, false);
        // Must run before mPager and mPageIndicator are used below, as they stay null until
        // injected.
        ButterKnife.inject(this, rootView);

        // Create the adapter
        mAdapter = new PremiumOverlayPagerAdapter(mActivity, mShowMessage);
        mPager.setAdapter(mAdapter);

        // Activate page indicator
        mPager.addOnPageChangeListener(onPageChangeListener);

        // Set up the indicator dots
        mViewPagerIndicatorDots = PagerIndicatorHelper.initPageIndicatorDots(getActivity(),
                mPageIndicator, mAdapter);
        // ViewPager does not call onPageSelected for its initial page, so dot 0 is selected here
        // by hand.
        PagerIndicatorHelper.selectDot(0, mAdapter, getActivity(), mViewPagerIndicatorDots,
                mSelectedPagerIndicator, mUnselectedPagerIndicator);

        // With the message flag set, page 0 is the message page and tracks nothing; otherwise page
        // 0 is value proposition 0.
        if (!mShowMessage) {
            adjustValuePropositionEvent(0);
        }

        return rootView;
    }

    @Override
    public void onDestroyView() {
        // ButterKnife.reset nulls the view fields once the view hierarchy is gone, and the adapter
        // is dropped with it; onCreateView builds both again.
        super.onDestroyView();

        // Butterknife clean up
        ButterKnife.reset(this);

        // Release adapters
        mAdapter = null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Destroy activity reference
        mActivity = null;
    }

    @OnClick(R.id.premium_closeButton)
    public void closeFragment() {
        // Close the premium overlay
        this.dismiss();
    }

    @OnClick(R.id.premium_subscribeButton)
    public void doLoginSubscribe() {
        // Logged out opens the login dialog; logged in with a MainActivity host subscribes and
        // tracks the event; logged in under any other host does nothing.
        if(!mSettingsManager.getAuthenticationManager().isUserLoggedIn()) {
            doLogin();
        } else if(mActivity instanceof MainActivity) {
            // We can then handle the premium sign up
            ((MainActivity) mActivity).doSubscribe();
            adjustTryOutForFreeEvent();
        }
    }

    private void doLogin() {
        AuthenticationManager.OpenLoginDialogResult result = mSettingsManager.getAuthenticationManager().openLoginDialog(getActivity());

        switch(result) {
            default:
                break;
        }

    }

    ViewPager.OnPageChangeListener onPageChangeListener = new ViewPager.OnPageChangeListener() {

        @Override
        public void onPageScrolled(int i, float v, int i2) {
        }

        @Override
        public void onPageSelected(int i) {

            // Update the selected page indicator
            PagerIndicatorHelper.selectDot(i, mAdapter, getActivity(), mViewPagerIndicatorDots,
                    mSelectedPagerIndicator, mUnselectedPagerIndicator);

            // Example: with the message flag, page 3 tracks token index 2 and page 0 tracks
            // nothing; without it, page 3 tracks index 3.
            if (mShowMessage && i != 0) {
                adjustValuePropositionEvent(i - 1);
            } else if (!mShowMessage) {
                adjustValuePropositionEvent(i);
            }
        }

        @Override
        public void onPageScrollStateChanged(int i) {
        }
    };

    // region Adjust methods

    private void adjustValuePropositionEvent(int position) {
        // The adjust_enabled resource switches all value-proposition tracking off at once.
        if(getResources().getBoolean(R.bool.adjust_enabled)) {

            String[] eventTokens = getResources().getStringArray(R.array.event_value_propositions);
            // Positions past the end of the token array track nothing, so the pager may hold more
            // pages than tokens; position is never negative because page 0 is skipped before
            // subtracting.
            if(position < eventTokens.length) {
                String eventToken = eventTokens[position];
                AdjustEvent event = new AdjustEvent(eventToken);
                Adjust.trackEvent(event);
            }
        }
    }

    private void adjustTryOutForFreeEvent() {
        // Gated by the same adjust_enabled resource as the page events.
        if(getResources().getBoolean(R.bool.adjust_enabled)) {
            AdjustEvent event = new AdjustEvent(getString(R.string.event_try_out_for_free));
            Adjust.trackEvent(event);
        }
    }

    // endregion

}
