/*
 * Static helpers that animate Views. Each call builds its own animation objects and keeps no
 * shared state. collapse shrinks a view's layout height frame by frame through a custom Animation
 * and starts it at once. tada and nope build keyframe ObjectAnimators, a scale pulse with a
 * rotation wiggle and a horizontal shake, and return them unstarted for the caller to start.
 * setAlpha falls back to a filled AlphaAnimation below Honeycomb, and crossfade fades one view in
 * while fading another out.
 */
package com.quaravex.mmplaylistapp.animations;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.Keyframe;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.os.Build;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.Transformation;

import com.quaravex.mmplaylistapp.R;

/**
 * Animation utility helpers
 */
public class Animations {

    public static void collapse(final View view, Animation.AnimationListener listener) {
        collapse(view, 300, listener);
    }

    public static void collapse(final View view, int duration, Animation.AnimationListener listener) {
        if (view == null) {
            throw new IllegalArgumentException("Which view should I collapse!? You moron!");
        }
        // The height is read once, before the animation runs, so the view must already be
        // measured. With a measured height of 0, every frame sets height 0 and the last frame
        // hides it.
        final int initialHeight = view.getMeasuredHeight();

        Animation collapse = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                // On the final frame the view is hidden with GONE instead of being set to height
                // 0. The layout params keep the previous frame's height and are not restored here.
                if (interpolatedTime == 1) {
                    view.setVisibility(View.GONE);
                } else {
                    // Height shrinks in step with interpolated time. With 200 px and
                    // interpolatedTime 0.25, the height becomes 200 - 50 = 150.
                    view.getLayoutParams().height = initialHeight - (int) (initialHeight * interpolatedTime);
                    view.requestLayout();
                }
            }

            @Override
            public boolean willChangeBounds() {
                return true;
            }
        };
        if (listener != null) {
            // Forwards each callback unchanged to the caller's listener. With a null listener,
            // none is attached.
            collapse.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    listener.onAnimationStart(animation);
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    listener.onAnimationEnd(animation);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                    listener.onAnimationRepeat(animation);
                }
            });
        }
        collapse.setDuration(duration);
        view.startAnimation(collapse);
    }

    /**
     * set CompatAlpha of a view
     *
     * @param alpha float alpha
     */
    public static void setAlpha(View v, float alpha) {
        // View.setAlpha exists only from Honeycomb on. Below it, an AlphaAnimation runs from 1 to
        // the target over 300 ms, and fillAfter keeps the final alpha after it ends. That path
        // always starts from 1, whatever the view's current alpha.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            AlphaAnimation alphaAnim = new AlphaAnimation(1, alpha);
            alphaAnim.setDuration(300);
            alphaAnim.setFillAfter(true);
            v.startAnimation(alphaAnim);
        } else {
            v.setAlpha(alpha);
        }
    }

    /**
     * Scale pulse with a rotation wiggle.
     *
     * @param view target
     */
    public static ObjectAnimator tada(View view) {
        return tada(view, 1f);
    }

    /**
     * Scale pulse with a rotation wiggle.
     *
     * @param angleMultiplier 0 to disable rotation
     * @param view target
     */
    public static ObjectAnimator tada(View view, float angleMultiplier) {
        // The same scale keyframes drive X and Y, so scaling stays uniform. The view dips to 0.9
        // over the first 20%, holds 1.1 from 30% to 90%, and returns to 1 at the end.
        Keyframe k0 = Keyframe.ofFloat(0f, 1f);
        Keyframe k1 = Keyframe.ofFloat(.1f, 0.9f);
        Keyframe k2 = Keyframe.ofFloat(.2f, 0.9f);
        Keyframe k3 = Keyframe.ofFloat(.3f, 1.1f);
        Keyframe k4 = Keyframe.ofFloat(.4f, 1.1f);
        Keyframe k5 = Keyframe.ofFloat(.5f, 1.1f);
        Keyframe k6 = Keyframe.ofFloat(.6f, 1.1f);
        Keyframe k7 = Keyframe.ofFloat(.7f, 1.1f);
        Keyframe k8 = Keyframe.ofFloat(.8f, 1.1f);
        Keyframe k9 = Keyframe.ofFloat(.9f, 1.1f);
        Keyframe k10 = Keyframe.ofFloat(1f, 1f);

        PropertyValuesHolder hSHolder = PropertyValuesHolder.ofKeyframe(View.SCALE_X, k0, k1, k2, k3, k4, k5, k6, k7, k8, k9, k10);
        PropertyValuesHolder vSHolder = PropertyValuesHolder.ofKeyframe(View.SCALE_Y, k0, k1, k2, k3, k4, k5, k6, k7, k8, k9, k10);

        // Rotation alternates between -3 and 3 degrees times angleMultiplier, starting and ending
        // at 0. A multiplier of 2 gives ±6 degrees, and 0 keeps every frame at 0.
        Keyframe rStart = Keyframe.ofFloat(0f, 0f);
        Keyframe rf1 = Keyframe.ofFloat(.1f, -3 * angleMultiplier);
        Keyframe rf2 = Keyframe.ofFloat(.2f, -3 * angleMultiplier);
        Keyframe rf3 = Keyframe.ofFloat(.3f, 3 * angleMultiplier);
        Keyframe rf4 = Keyframe.ofFloat(.4f, -3 * angleMultiplier);
        Keyframe rf5 = Keyframe.ofFloat(.5f, 3 * angleMultiplier);
        Keyframe rf6 = Keyframe.ofFloat(.6f, -3 * angleMultiplier);
        Keyframe rf7 = Keyframe.ofFloat(.7f, 3 * angleMultiplier);
        Keyframe rf8 = Keyframe.ofFloat(.8f, -3 * angleMultiplier);
        Keyframe rf9 = Keyframe.ofFloat(.9f, 3 * angleMultiplier);
        Keyframe rEnd = Keyframe.ofFloat(1f, 0f);

        PropertyValuesHolder rHolder = PropertyValuesHolder.ofKeyframe(View.ROTATION, rStart, rf1, rf2, rf3, rf4, rf5, rf6, rf7, rf8, rf9, rEnd);

        // One second in total, and the animator is returned without being started.
        return ObjectAnimator.ofPropertyValuesHolder(view, hSHolder, vSHolder, rHolder).setDuration(1000);
    }

    /**
     * Horizontal shake of the view.
     *
     * @param view target
     */
    public static ObjectAnimator nope(View view) {
        // The shake width is a dimension resource in pixels. The keyframes swing between -delta
        // and +delta every 16% after the first 10%, then settle at 0.
        int delta = view.getResources().getDimensionPixelOffset(R.dimen.animation_nope_delta);

        Keyframe k0 = Keyframe.ofFloat(0f, 0);
        Keyframe k1 = Keyframe.ofFloat(.1f, -delta);
        Keyframe k2 = Keyframe.ofFloat(.26f, delta);
        Keyframe k3 = Keyframe.ofFloat(.42f, -delta);
        Keyframe k4 = Keyframe.ofFloat(.58f, delta);
        Keyframe k5 = Keyframe.ofFloat(.74f, -delta);
        Keyframe k6 = Keyframe.ofFloat(.9f, delta);
        Keyframe k7 = Keyframe.ofFloat(1f, 0f);

        PropertyValuesHolder pvhTranslateX = PropertyValuesHolder.ofKeyframe(View.TRANSLATION_X, k0, k1, k2, k3, k4, k5, k6, k7);

        return ObjectAnimator.ofPropertyValuesHolder(view, pvhTranslateX).setDuration(500);
    }

    public static void crossfade(final View out, final View in, int millis) {
        // The incoming view is made fully transparent before it becomes visible, so it never
        // flashes at full alpha. setListener(null) clears any listener left on its reused
        // ViewPropertyAnimator, such as the GONE-setting one from an earlier crossfade where it
        // was the outgoing view.
        in.setAlpha( 0f );
        in.setVisibility( View.VISIBLE );
        in.animate().alpha( 1f ).setDuration(millis).setListener( null );
        out.animate().alpha( 0f ).setDuration(millis).setListener( new AnimatorListenerAdapter() {
            @Override public void onAnimationEnd( Animator animation ) {
                // The outgoing view ends at alpha 0 and GONE, so it no longer takes layout space.
                out.setVisibility( View.GONE );
            }
        } );
    }
}
