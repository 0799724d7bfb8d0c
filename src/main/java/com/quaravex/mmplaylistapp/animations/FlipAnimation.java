/*
 * Flip effects that share one duration; the Activity is used only to reach resources.
 * rotateBitmapOnY turns an ImageView edge-on, swaps in the new bitmap when the first half should
 * end, then turns it back from the other side. rotateDrawableOnY decodes a resource and takes that
 * same path. flipImage returns a mirrored copy of a bitmap.
 */
package com.quaravex.mmplaylistapp.animations;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Handler;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.widget.ImageView;

public class FlipAnimation {

    private final Activity mActivity;
    /**
     * Applies to each half of a bitmap flip, so the full flip takes twice this. The default is 300
     * ms.
     */
    private int mDuration = 300;

    public FlipAnimation(Activity activity) { mActivity = activity; }

    public void rotateDrawableOnY(final ImageView view, final int resourceId) {
        final Bitmap currentSongCoverBitmap = BitmapFactory.decodeResource(mActivity.getResources(), resourceId);
        rotateBitmapOnY(view, currentSongCoverBitmap);
    }

    public void flipView(final View view) {
        ObjectAnimator flipAnimator = ObjectAnimator.ofFloat(view, "rotationY", 0, 180);
        flipAnimator.setDuration(mDuration);
        flipAnimator.end();
        flipAnimator.start();
    }

    public void rotateBitmapOnY(final ImageView view, final Bitmap currentSongCoverBitmap) {
        if(view == null) return;

        final ObjectAnimator oa1 = ObjectAnimator.ofFloat(view, "rotationY", 0f, 90f);
        oa1.setDuration(mDuration);
        oa1.setInterpolator(new AccelerateInterpolator());

        // The Handler binds to the calling thread's looper, so this must be called from a thread
        // that has one. The bitmap swap is timed by the same delay as oa1, not by oa1's end
        // callback.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override public void run() {
                view.setImageBitmap( currentSongCoverBitmap );
                // Starting at -90 brings the new image in from the opposite edge instead of
                // unwinding the first half.
                ObjectAnimator oa2 = ObjectAnimator.ofFloat( view, "rotationY", -90f, 0f );
                oa2.setDuration( mDuration );
                oa2.start();
            }
        }, oa1.getDuration());
        oa1.start();
    }

    public FlipAnimation setDuration(final int duration) {
        this.mDuration = duration;
        return this;
    }

    public static final int FLIP_VERTICAL = 1;
    public static final int FLIP_HORIZONTAL = 2;

    public Bitmap flipImage(final Bitmap src, final int type) {

        Matrix matrix = new Matrix();

        if (type == FLIP_VERTICAL) {
            matrix.preScale(1.0f, -1.0f);
        }
        else if (type == FLIP_HORIZONTAL) {
            matrix.preScale(-1.0f, 1.0f);
        } else {
            // Any type other than the two constants yields null.
            return null;
        }

        return Bitmap.createBitmap(src, 0, 0, src.getWidth(), src.getHeight(), matrix, true);
    }
}
