/*
 * Builds and caches a list of library name and license text pairs. getLibrariesInfo fills a static
 * list on its first call, reading most texts from asset files under licenses/ through fromAsset
 * and taking one from Google Play Services; later calls return that same list. fromAsset reads a
 * file, joins wrapped lines, shortens runs of spaces and drops one trailing newline; if any of
 * that throws, it logs the path and keeps a null license text. MainApplication must be available
 * before the first call, since both methods fetch it.
 */
package com.quaravex.mmplaylistapp.data;

import com.alterego.advancedandroidlogger.interfaces.IAndroidLogger;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.quaravex.mmplaylistapp.MainApplication;
import com.quaravex.mmplaylistapp.utils.IoUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import lombok.Getter;

public class LibraryInfo
{
    private static List<LibraryInfo> sLibrariesInfo;

    public static List<LibraryInfo> getLibrariesInfo()
    {
        // The list is built only once; afterwards the same instance is returned, so any change a
        // caller makes to it is seen by later callers.
        if (sLibrariesInfo == null)
        {
            sLibrariesInfo = new ArrayList<>();

            final MainApplication mainApplication = MainApplication.getMainApplication();

            sLibrariesInfo.add(fromAsset("AdvancedAndroidLogger", "advanced-android-logger.txt"));
            sLibrariesInfo.add(fromAsset("android-apt", "unlicense.txt"));
            sLibrariesInfo.add(fromAsset("AndroidBound", "android-bound.txt"));
            sLibrariesInfo.add(fromAsset("Android DbInspector", "android-db-inspector.txt"));
            sLibrariesInfo.add(fromAsset("Android GIF Drawable", "android-gif-drawable.txt"));
            sLibrariesInfo.add(fromAsset("Android In-App Billing", "android-in-app-billing.txt"));
            sLibrariesInfo.add(fromAsset("AndroidViewAnimations", "android-view-animations.txt"));
            sLibrariesInfo.add(fromAsset("Apache Commons Codec", "apache-commons-codec.txt"));
            sLibrariesInfo.add(fromAsset("ButterKnife", "butter-knife.txt"));
            sLibrariesInfo.add(fromAsset("DragSortListView", "drag-sort-listview.txt"));
            sLibrariesInfo.add(fromAsset("FancyCoverFlow", "fancy-cover-flow.txt"));
            sLibrariesInfo.add(fromAsset("Google Analytics", "google-analytics.txt"));
            sLibrariesInfo.add(fromAsset("Google Guava", "google-guava.txt"));
            sLibrariesInfo.add(fromAsset("Google In-App Billing", "google-in-app-billing.txt"));
            // This is the one entry not read from assets; its text comes from
            // GooglePlayServicesUtil for the application context.
            sLibrariesInfo.add(new LibraryInfo("Google Play Services", GooglePlayServicesUtil.getOpenSourceSoftwareLicenseInfo(mainApplication)));
            sLibrariesInfo.add(fromAsset("Gson", "gson.txt"));
            sLibrariesInfo.add(fromAsset("JaCoCo", "jacoco.txt"));
            sLibrariesInfo.add(fromAsset("JodaTime", "joda-time.txt"));
            sLibrariesInfo.add(fromAsset("FindBugs JSR305", "findbugs-jsr305.txt"));
            sLibrariesInfo.add(fromAsset("Lombok", "lombok.txt"));
            sLibrariesInfo.add(fromAsset("MetaDude Typed Preferences", "meta-dude-typed-preferences.txt"));
            sLibrariesInfo.add(fromAsset("MobileAppTracking", "lgpl-v3.txt"));
            sLibrariesInfo.add(fromAsset("NineOldAndroids", "nine-old-androids.txt"));
            sLibrariesInfo.add(fromAsset("ParallaxScroll", "parallax-scroll.txt"));
            sLibrariesInfo.add(fromAsset("RxJava", "rx-java.txt"));
            sLibrariesInfo.add(fromAsset("SlidingUpPanel", "sliding-up-panel.txt"));
            sLibrariesInfo.add(fromAsset("SpongyCastle", "spongy-castle.txt"));
            sLibrariesInfo.add(fromAsset("SquareUp OkHttp", "square-up-ok-http.txt"));
            sLibrariesInfo.add(fromAsset("SquareUp Retrofit", "square-up-retrofit.txt"));
            sLibrariesInfo.add(fromAsset("Stack Blur", "stack-blur.txt"));
            sLibrariesInfo.add(fromAsset("SuperToasts", "super-toasts.txt"));
            sLibrariesInfo.add(fromAsset("Universal Image Loader", "universal-image-loader.txt"));
            sLibrariesInfo.add(fromAsset("ViewPagerIndicator", "view-pager-indicator.txt"));
        }

        return sLibrariesInfo;
    }

    private static LibraryInfo fromAsset(String name, String fileName)
    {
        final MainApplication mainApplication = MainApplication.getMainApplication();
        final IAndroidLogger logger = mainApplication.getSettingsManager().getLogger();

        // For example, fileName "gson.txt" gives the asset path "licenses/gson.txt"; Locale.US
        // keeps the formatting independent of the device locale.
        final String filePath = String.format(Locale.US, "licenses/%1$s", fileName);

        // This stays null if the read throws, so the returned entry then carries a null license
        // text.
        String licenseText = null;
        try
        {
            licenseText = IoUtils.readAssetFileContents(mainApplication, filePath);

            // Try to remove single line breaks of long sentences in license text
            licenseText = licenseText.replaceAll("([^\n])\n([^\n])", "$1 $2");
            // The line above replaces a line break between two non-newline characters with a
            // space, so "a\nb" becomes "a b", while a blank line "a\n\nb" survives as a paragraph
            // break; this step then turns spaces between non-space characters into one, so "a   b"
            // becomes "a b".
            licenseText = licenseText.replaceAll("(\\S) +(\\S)", "$1 $2");

            // Remove final line break if present
            if (licenseText.endsWith("\n"))
            {
                // Only one trailing newline is dropped, so text ending in two newlines keeps one.
                licenseText = licenseText.substring(0, licenseText.length() - 1);
            }
        }
        catch (Throwable e)
        {
            // Because Throwable is caught, a missing asset or any other read error only logs the
            // path and falls through to return an entry with null text, instead of failing the
            // whole list.
            logger.error("LibraryInfo -> LibraryInfo: failed to read license text at " + filePath);
        }

        return new LibraryInfo(name, licenseText);
    }

    @Getter
    private String mName;

    @Getter
    private String mLicenseText;

    /**
     * The constructor is private, so entries come only from getLibrariesInfo and fromAsset.
     */
    private LibraryInfo(String name, String licenseText)
    {
        mName = name;
        mLicenseText = licenseText;
    }
}
