/*
 * Pages through premium promotion screens, each with a background drawable, a title and a subtitle
 * taken from parallel resource arrays at the same index. When showMessage is false the count drops
 * from 6 to 5 and each position is shifted up by one, so the first entry is skipped and the last
 * page still uses index 5. instantiateItem inflates a page, adds it to the container and returns
 * the view as the page key, isViewFromObject matches by identity, and destroyItem removes that
 * view again.
 */
package com.quaravex.mmplaylistapp.adapters;

import android.app.Activity;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.alterego.advancedandroidlogger.interfaces.IAndroidLogger;
import com.quaravex.mmplaylistapp.MainApplication;
import com.quaravex.mmplaylistapp.R;
import com.quaravex.mmplaylistapp.managers.SettingsManager;

public class PremiumOverlayPagerAdapter extends PagerAdapter {
    private final Activity mActivity;
    private final IAndroidLogger mLogger;
    private final SettingsManager mSettingsManager;

    /**
     * Six backgrounds, indexed 0 to 5 after the shift in instantiateItem.
     */
    private int[] mBackgroundDrawables = {
            R.drawable.premium_overlay_0,
            R.drawable.premium_overlay_1,
            R.drawable.premium_overlay_2,
            R.drawable.premium_overlay_3,
            R.drawable.premium_overlay_4,
            R.drawable.premium_overlay_5
    };
    private boolean mShowMessage;

    public PremiumOverlayPagerAdapter(Activity activity, boolean showMessage) {
        mActivity = activity;
        mShowMessage = showMessage;
        MainApplication mainApplication = MainApplication.getMainApplication();
        mSettingsManager = mainApplication.getSettingsManager();
        mLogger = mSettingsManager.getLogger();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public int getCount() {
        return mShowMessage ? 6 : 5;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return "";
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        mLogger.verbose("position = " + position);
        View v = LayoutInflater.from(mActivity).inflate(R.layout.fragment_premium_overlay, container, false);
        ImageView background = (ImageView) v.findViewById(R.id.fragment_premium_background);
        TextView title = (TextView) v.findViewById(R.id.fragment_premium_title);
        TextView subtitle = (TextView) v.findViewById(R.id.fragment_premium_subtitle);

        if (!mShowMessage) {
            // Skips entry 0 when the message page is hidden; for example, pager position 0 shows
            // index 1.
            position = position + 1;
        }

        // Both arrays need at least six entries, since the shifted position can reach 5.
        String titles[] = mActivity.getResources().getStringArray(R.array.premium_titles);
        String subtitles[] = mActivity.getResources().getStringArray(R.array.premium_subtitles);

        background.setImageDrawable(mActivity.getResources().getDrawable(mBackgroundDrawables[position]));

        title.setText(titles[position]);
        subtitle.setText(subtitles[position]);

        container.addView(v);
        return v;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        mLogger.verbose("position = " + position);
        container.removeView((View) object);
    }
}
