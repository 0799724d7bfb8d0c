/*
 * Produces and caches blurred BitmapDrawables of images loaded by URI, or of a drawable resource
 * when the URI is empty or fails to load. getBlur checks a cache keyed by the URI's hash code or
 * the resource id, then a map of in-flight requests, and starts work only when both miss. The blur
 * runs in an AsyncTask, which caches a success on its worker thread. On the main thread it then
 * notifies every waiting listener and clears the in-flight entry. init must run before getBlur,
 * because the loading options, resources and logger all come from it.
 */
package com.quaravex.mmplaylistapp.managers;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.renderscript.Allocation;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicBlur;
import android.support.annotation.DrawableRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.View;

import com.alterego.advancedandroidlogger.interfaces.IAndroidLogger;
import com.quaravex.mmplaylistapp.R;
import com.quaravex.mmplaylistapp.utils.Blurrer;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BlurManager
{
    /**
     * Created eagerly; it holds no context until init is called.
     */
    private static BlurManager mInstance = new BlurManager();

    public static BlurManager getInstance()
    {
        return mInstance;
    }

    private IAndroidLogger mLogger;
    private Context mAppContext;
    /**
     * Finished blurs by key. Entries are never removed, so a key that blurred successfully is
     * served from memory from then on.
     */
    private Map<Integer, BitmapDrawable> mBlurMap = new HashMap<>();
    private DisplayImageOptions mDisplayImageOptions;
    /**
     * Listeners waiting on a started blur, by the same key. A key's presence here is what stops a
     * second load from starting.
     */
    private Map<Integer, List<BlurListener>> mInProgressBlur = new HashMap<>();
    private RenderScript mRenderScript;

    public void init(Context appContext, IAndroidLogger logger)
    {
        mAppContext = appContext;
        mLogger = logger;
        // Images are decoded at original size in RGB_565, which uses two bytes per pixel instead
        // of four; renderScriptBlur copies them into ARGB_8888 before blurring.
        mDisplayImageOptions = new DisplayImageOptions.Builder().showImageOnFail(R.drawable.ic_song_placeholder)
                .imageScaleType(ImageScaleType.NONE).bitmapConfig(Bitmap.Config.RGB_565).considerExifParams(true).build();
    }

    public void getBlur(@Nullable final String uri, @DrawableRes final int fallbackDrawableResId,
                        final int radius, @Nullable BlurListener listener)
    {
        // Example: a null or empty uri with fallback R.drawable.x gives key R.drawable.x. A uri
        // "a" gives key "a".hashCode(), and the fallback is used only if that load fails.
        final boolean useFallback = TextUtils.isEmpty(uri);
        final int blurMapKey = useFallback ? fallbackDrawableResId : uri.hashCode();

        // On a cache hit the listener is answered synchronously, on the caller's thread, before
        // getBlur returns.
        if (mBlurMap.containsKey(blurMapKey) && mBlurMap.get(blurMapKey) != null)
        {
            if (listener != null)
            {
                listener.onBlurReady(mBlurMap.get(blurMapKey));
            }
        }
        else if (mInProgressBlur.containsKey(blurMapKey))
        {
            if (listener != null)
            {
                // A request for this key is already under way, so the listener joins its list
                // instead of starting a second load; a null listener is dropped.
                mInProgressBlur.get(blurMapKey).add(listener);
            }
        }
        else
        {
            // First request for this key. The list is registered even when empty, so a null
            // listener still starts a blur whose result fills the cache for later calls.
            List<BlurListener> listListeners = new ArrayList<>();
            if (listener != null)
            {
                listListeners.add(listener);
            }
            mInProgressBlur.put(blurMapKey, listListeners);

            if (useFallback)
            {
                blurFallbackDrawable(blurMapKey, uri, fallbackDrawableResId, radius);
            }
            else
            {
                ImageLoader.getInstance().loadImage(uri, mDisplayImageOptions, new SimpleImageLoadingListener()
                {
                    @Override
                    public void onLoadingFailed(String imageUri, View view, FailReason failReason)
                    {
                        super.onLoadingFailed(imageUri, view, failReason);
                        // A failed URI load blurs the fallback drawable under the URI's key, so
                        // later requests for that URI get the blurred fallback from the cache.
                        blurFallbackDrawable(blurMapKey, uri, fallbackDrawableResId, radius);
                    }

                    @Override
                    public void onLoadingComplete(String imageUri, View view, Bitmap loadedBitmap)
                    {
                        // Uses the key computed in getBlur, so the listeners registered under that
                        // key are the ones notified.
                        BlurImageTaskRequest task = new BlurImageTaskRequest(imageUri, fallbackDrawableResId, blurMapKey, loadedBitmap,
                                                                             radius);
                        new BlurImageTask().execute(task);
                    }
                });
            }
        }
    }

    /**
     * Decodes the resource synchronously on the calling thread, then hands it to BlurImageTask. If
     * the resource can't be decoded, waiting listeners get onBlurFailed at once and the in-flight
     * entry is cleared, so a later getBlur can retry.
     */
    private void blurFallbackDrawable(int blurMapKey, @Nullable String uri, @DrawableRes int fallbackDrawableResId, int radius)
    {
        Bitmap resBitmap = BitmapFactory.decodeResource(mAppContext.getResources(), fallbackDrawableResId);
        if (resBitmap == null)
        {
            mLogger.error("BlurManager -> getBlur: failed to blur fallbackDrawableResId = " + fallbackDrawableResId);

            notifyListenersBlurFailed(blurMapKey, uri, fallbackDrawableResId);
            mInProgressBlur.remove(blurMapKey);
        }
        else
        {
            BlurImageTaskRequest task = new BlurImageTaskRequest(uri, fallbackDrawableResId, blurMapKey, resBitmap, radius);
            new BlurImageTask().execute(task);
        }
    }

    private class BlurImageTask extends AsyncTask<BlurImageTaskRequest, Void, BlurImageTaskResult>
    {
        @Override
        protected BlurImageTaskResult doInBackground(BlurImageTaskRequest... requests)
        {
            BlurImageTaskRequest request = requests[0];
            int blurMapKey = request.getBlurMapKey();
            Bitmap source = request.getSource();
            int radius = request.getRadius();

            Bitmap blurredBitmap;
            // ScriptIntrinsicBlur needs API 17, so older devices use the Java fastBlur helper
            // instead.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1)
            {
                blurredBitmap = Blurrer.fastBlur(mLogger.getLoggingTag(mLogger), source, 0.2f, radius);
            }
            else
            {
                blurredBitmap = renderScriptBlur(source, radius);
            }

            boolean success = blurredBitmap != null;

            BitmapDrawable result = success ? new BitmapDrawable(mAppContext.getResources(), blurredBitmap) : null;
            // Written on the worker thread; an existing entry for the key is kept rather than
            // replaced.
            if (success && !mBlurMap.containsKey(blurMapKey))
            {
                mBlurMap.put(blurMapKey, result);
            }

            return new BlurImageTaskResult(request, result);
        }

        @Override
        protected void onPostExecute(BlurImageTaskResult result)
        {
            super.onPostExecute(result);
            // Runs on the main thread. Listeners are notified before the entry is removed, because
            // notifyListenersBlurResult looks up the listener list by this key.
            notifyListenersBlurResult(result);
            mInProgressBlur.remove(result.getRequest().getBlurMapKey());
        }
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    private Bitmap renderScriptBlur(Bitmap originalImage, int radius)
    {
        // Returns null on any failure, which BlurImageTask reports to listeners as onBlurFailed.
        Bitmap blurredImage = null;
        try
        {
            // Works on a four-channel 8-bit copy, which ScriptIntrinsicBlur accepts whatever
            // config the source has, and leaves the source bitmap unchanged.
            blurredImage = Bitmap.createBitmap(originalImage.getWidth(), originalImage.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(blurredImage);
            canvas.drawBitmap(originalImage, 0, 0, null);

            // Created on first use and then reused for the life of the instance.
            if (mRenderScript == null)
            {
                mRenderScript = RenderScript.create(mAppContext);
            }

            Allocation tmpIn = Allocation.createFromBitmap(mRenderScript, blurredImage);

            // Input and output are the same allocation, so the blur is written back in place and
            // then copied into blurredImage.
            ScriptIntrinsicBlur theIntrinsic = ScriptIntrinsicBlur.create(mRenderScript, tmpIn.getElement());
            theIntrinsic.setInput(tmpIn);
            // ScriptIntrinsicBlur accepts radii above 0 and up to 25. Any other value throws, and
            // the catch below turns that into a null result.
            theIntrinsic.setRadius(radius);
            theIntrinsic.forEach(tmpIn);

            tmpIn.copyTo(blurredImage);
        }
        catch (Throwable e)
        {
            mLogger.error("BlurManager -> renderScriptBlur: unexpected error = " + e.toString());
            blurredImage = null;
        }
        return blurredImage;
    }

    /**
     * Tells every waiting listener the blur failed, passing the original URI and fallback id, and
     * drops the key from the in-flight map.
     */
    private void notifyListenersBlurFailed(int blurMapKey, @Nullable String uri, @DrawableRes int fallbackDrawableResId)
    {
        List<BlurListener> listeners = mInProgressBlur.get(blurMapKey);
        if (listeners != null)
        {
            for (BlurListener listener : listeners)
            {
                listener.onBlurFailed(uri, fallbackDrawableResId);
            }
        }
        mInProgressBlur.remove(blurMapKey);
    }

    /**
     * Sends the same drawable to every waiting listener, or calls onBlurFailed with the request's
     * URI and fallback id when the blur returned null. The in-flight entry is left for the caller
     * to remove.
     */
    private void notifyListenersBlurResult(BlurImageTaskResult result)
    {
        BlurImageTaskRequest request = result.getRequest();
        int blurMapKey = request.getBlurMapKey();
        List<BlurListener> listeners = mInProgressBlur.get(blurMapKey);
        if (listeners != null)
        {
            BitmapDrawable resultBitmap = result.getBlurredImage();
            for (BlurListener listener : listeners)
            {
                if (resultBitmap != null)
                {
                    listener.onBlurReady(resultBitmap);
                }
                else
                {
                    listener.onBlurFailed(request.getOriginalUri(), request.getFallbackDrawableResId());
                }
            }
        }
    }

    /**
     * Carries everything a blur needs from getBlur to the background task, and comes back inside
     * BlurImageTaskResult.
     */
    private static class BlurImageTaskRequest
    {
        @Nullable
        private String mOriginalUri;
        @DrawableRes
        private int mFallbackDrawableResId;
        private int mBlurMapKey;
        @NonNull
        private Bitmap mSource;
        private int mRadius;

        @Nullable
        public String getOriginalUri()
        {
            return mOriginalUri;
        }

        public int getFallbackDrawableResId()
        {
            return mFallbackDrawableResId;
        }

        public int getBlurMapKey()
        {
            return mBlurMapKey;
        }

        @NonNull
        public Bitmap getSource()
        {
            return mSource;
        }

        public int getRadius()
        {
            return mRadius;
        }

        public BlurImageTaskRequest(@Nullable String originalUri, @DrawableRes int fallbackDrawableResId, int blurMapKey, @NonNull Bitmap source,
                                    int radius)
        {
            mOriginalUri = originalUri;
            mFallbackDrawableResId = fallbackDrawableResId;
            mBlurMapKey = blurMapKey;
            mSource = source;
            mRadius = radius;
        }
    }

    private static class BlurImageTaskResult
    {
        @NonNull
        private BlurImageTaskRequest mRequest;
        @Nullable
        private BitmapDrawable mBlurredImage;

        @NonNull
        public BlurImageTaskRequest getRequest()
        {
            return mRequest;
        }

        @Nullable
        public BitmapDrawable getBlurredImage()
        {
            return mBlurredImage;
        }

        public BlurImageTaskResult(@NonNull BlurImageTaskRequest request, @Nullable BitmapDrawable blurredImage)
        {
            mRequest = request;
            mBlurredImage = blurredImage;
        }
    }

    /**
     * Callbacks for getBlur: onBlurReady receives the drawable, and onBlurFailed receives the URI
     * and fallback id that were requested.
     */
    public interface BlurListener
    {
        public void onBlurReady(@NonNull BitmapDrawable blurredImage);

        public void onBlurFailed(@Nullable String originalUri, @DrawableRes int badRequestFallbackDrawableResId);
    }
}
