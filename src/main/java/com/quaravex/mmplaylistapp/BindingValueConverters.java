/*
 * Supplies named value converters for the androidbound view binder. init stores the application
 * context and a logger in static fields, then registers each converter under the key that bindings
 * use to look it up. init must run before any converter is used, because the drawable converters
 * read the stored context and logger. Every convertBack returns null or IBinding.noValue instead
 * of converting a view value back.
 */
package com.quaravex.mmplaylistapp;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.View;

import com.alterego.advancedandroidlogger.interfaces.IAndroidLogger;
import com.alterego.androidbound.ViewBinder;
import com.alterego.androidbound.interfaces.IBinding;
import com.alterego.androidbound.interfaces.IValueConverter;
import com.quaravex.mmplaylistapp.apis.queen.data.QueenSong;
import com.quaravex.mmplaylistapp.utils.AndroidUtils;

import java.util.Locale;

public class BindingValueConverters {

    /**
     * Logger the drawable converters use to report resource lookup failures; it is null until init
     * runs.
     */
    private static IAndroidLogger mLogger;
    /**
     * Holds the application context rather than the context passed in, so this static field does
     * not keep an activity alive; the drawable converters load their icons through it.
     */
    private static Context mAppContext;

    public static void init(final Context context, IAndroidLogger logger, ViewBinder viewBinder){
        mAppContext = context.getApplicationContext();
        mLogger = logger;

        registerDefaultConverters(viewBinder);
    }

    private static void registerDefaultConverters(ViewBinder viewBinder) {
        // Bindings look up a converter by these string keys, so each key must match the converter
        // name used in the binding.
        viewBinder.registerConverter("ToVisibilityInvisible", BooleanToVisibilityInvisibleConverter);
        viewBinder.registerConverter("ChooseCoverImageSize", ChooseCoverImageSize);
        viewBinder.registerConverter("IsItemSavedInMyTracks", IsItemSavedInMyTracks);
        viewBinder.registerConverter("IsPlaylistSavedInMyTracks", IsPlaylistSavedInMyTracksConverter);
        viewBinder.registerConverter("CheckImageUrlHasSchema", CheckImageUrlHasSchema);
    }

    // Custom converters

    public static IValueConverter BooleanToVisibilityInvisibleConverter = new IValueConverter() {
        public static final String PARAMETER_INVERT_TAG = "invert";
        @Override
        public Object convert(Object data, Class<?> expectedReturnType, Object parameter, Locale locale) {
            // A Boolean is used as it is, any other non-null value counts as true and null counts
            // as false, so a bound object makes its view visible only when the object is present.
            boolean data_bool;

            if(data instanceof Boolean) {
                data_bool = (Boolean)data;
            }
            else if (data != null){
                data_bool = true;
            }
            else  {
                data_bool = false;
            }

            // A parameter equal to "invert" in any letter case flips the result; for example, data
            // false with parameter "Invert" yields VISIBLE.
            if(parameter != null && (parameter instanceof String) && ((String)parameter).equalsIgnoreCase(PARAMETER_INVERT_TAG)){
                data_bool = !data_bool;
            }

            // INVISIBLE rather than GONE, so the hidden view keeps its space in the layout.
            return data_bool ? View.VISIBLE : View.INVISIBLE;
        }

        @Override
        public Object convertBack(Object data, Class<?> expectedReturnType, Object parameter, Locale locale) {
            return IBinding.noValue;
        }
    };

    /**
     * Reads the requested cover size from the binding parameter. With a comma-separated pair the
     * second entry wins after trimming, so "small, large" yields "large" and "small" alone yields
     * "small".
     */
    public static IValueConverter ChooseCoverImageSize = new IValueConverter() {
        @Override
        public Object convert(Object data, Class<?> expectedReturnType, Object parameter, Locale locale) {
            String imageSize = "";

            if ("ldpi".equals(AndroidUtils.getDeviceDensity())) {
            }

            try {
                String[] arr = ((String) parameter).split(",");
                imageSize = arr[0];
                try {
                    imageSize = arr[1].trim();
                }
                catch (Exception ignored){
                    // only one size given, keep the first one
                }
            }
            catch (Exception e){
                if (parameter != null) {
                    imageSize = (String) parameter;
                }
            }

            // A null parameter leaves imageSize empty here.
            imageSize = imageSize.trim();

            return null;
        }

        @Override
        public Object convertBack(Object data, Class<?> expectedReturnType, Object parameter, Locale locale) {
            return null;
        }
    };

    /**
     * Maps a saved flag to the selected or unselected star drawable. Data that is not a Boolean
     * yields null, and an exception while loading a drawable is logged as a warning and also
     * yields null.
     */
    public static IValueConverter IsItemSavedInMyTracks = new IValueConverter() {
        @Override
        public Object convert(Object data, Class<?> aClass, Object o, Locale locale) {
            Drawable selected = null;
            try {
                if (data instanceof Boolean) {
                    boolean saved = (Boolean) data;
                    if (saved) {
                        selected = mAppContext.getResources().getDrawable(R.drawable.ic_star_selected);
                    }
                    else
                    {
                        selected = mAppContext.getResources().getDrawable(R.drawable.ic_star_unselected);
                    }
                }
            }
            catch (Exception e){
                mLogger.warning("IsItemSavedInMyTracks exception = "+e.getMessage());
            }

            return selected;

        }

        @Override
        public Object convertBack(Object o, Class<?> aClass, Object o2, Locale locale) {
            return null;
        }
    };

    /**
     * Same mapping as IsItemSavedInMyTracks but with the playlist star drawables, so item rows and
     * playlist rows show different icons.
     */
    public static IValueConverter IsPlaylistSavedInMyTracksConverter = new IValueConverter() {
        @Override
        public Object convert(Object data, Class<?> aClass, Object o, Locale locale) {
            Drawable selected = null;
            try {
                if (data instanceof Boolean) {
                    boolean saved = (Boolean) data;
                    if (saved) {
                        selected = mAppContext.getResources().getDrawable(R.drawable.ic_star_playlist_selected);
                    } else {
                        selected = mAppContext.getResources().getDrawable(R.drawable.ic_star_playlist_unselected);
                    }
                }
            }
            catch(Exception e){
                mLogger.warning("IsPlaylistSavedInMyTracks exception = "+e.getMessage());
            }

            return selected;

        }

        @Override
        public Object convertBack(Object o, Class<?> aClass, Object o2, Locale locale) {
            return null;
        }
    };




    /**
     * Passes data through unchanged unless it is one of two cases. A String gets a scheme added if
     * it lacks one. A QueenSong with a non-null parameter is replaced by what getCoverForDensity
     * returns for that parameter cast to String.
     */
    public static IValueConverter CheckImageUrlHasSchema = new IValueConverter() {
        @Override
        public Object convert(Object data, Class<?> aClass, Object o, Locale locale) {
            if (data != null) {
                if(data instanceof String) {
                    data = checkAndReturnStringWithSchema((String) data);
                }
                else if(data instanceof QueenSong && o != null){
                    data = ((QueenSong)data).getCoverForDensity((String)o);
                }
            }

            return data;
        }

        @Override
        public Object convertBack(Object o, Class<?> aClass, Object o2, Locale locale) {
            return null;
        }
    };



    /*
     * Helpers
    */

    private static String checkAndReturnStringWithSchema(String uri){
        if (!TextUtils.isEmpty(uri) && !uri.startsWith("http")) {
            uri = "http:" + uri;
        }

        return uri;
    }



}
