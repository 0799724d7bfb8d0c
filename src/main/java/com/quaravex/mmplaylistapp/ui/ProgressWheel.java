/*
 * Draws a full rim circle, then either a still arc from mProgress or, while mIsSpinning, a
 * fixed-length arc whose start moves on each draw. The setters only change state and call
 * invalidate. The spin keeps itself going by asking for the next frame from onDraw until
 * stopSpinning clears the flag. Progress is kept while spinning and shown again once spinning
 * stops.
 */
package com.quaravex.mmplaylistapp.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * Circular progress view: a faint rim with an arc of {@link #setProgress(int)} degrees (0 to 360)
 * drawn clockwise from the top. While spinning, a short arc turns around the rim instead.
 */
public class ProgressWheel extends View {

    /**
     * At 8 degrees a frame the spinning arc comes back to its starting place every 45 frames.
     */
    private static final int SPIN_ARC_DEGREES = 60;
    private static final int SPIN_STEP_DEGREES = 8;

    private final Paint mRimPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mBarPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mBounds = new RectF();

    private int mProgress = 0;
    private int mSpinStart = 0;
    private boolean mIsSpinning = false;

    public ProgressWheel(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ProgressWheel(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // Three density-independent pixels converted to pixels, for example 6 px at density 2.
        float strokeWidth = 3 * getResources().getDisplayMetrics().density;
        mRimPaint.setStyle(Paint.Style.STROKE);
        mRimPaint.setStrokeWidth(strokeWidth);
        mRimPaint.setColor(0x44888888);
        mBarPaint.setStyle(Paint.Style.STROKE);
        mBarPaint.setStrokeWidth(strokeWidth);
        mBarPaint.setColor(0xFF33B5E5);
    }

    public void setProgress(int degrees) {
        mProgress = degrees;
        invalidate();
    }

    public void resetCount() {
        mProgress = 0;
        invalidate();
    }

    public void spin() {
        mIsSpinning = true;
        invalidate();
    }

    public void stopSpinning() {
        mIsSpinning = false;
        invalidate();
    }

    public boolean isSpinning() {
        return mIsSpinning;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Insetting by half the stroke keeps the whole stroke inside the padding; with a 6 px
        // stroke the oval starts 3 px inside it.
        float inset = mBarPaint.getStrokeWidth() / 2;
        mBounds.set(getPaddingLeft() + inset, getPaddingTop() + inset,
                getWidth() - getPaddingRight() - inset, getHeight() - getPaddingBottom() - inset);
        canvas.drawArc(mBounds, 0, 360, false, mRimPaint);

        if (mIsSpinning) {
            // The arc's start moves on each frame, so the wheel keeps turning while shown.
            mSpinStart = (mSpinStart + SPIN_STEP_DEGREES) % 360;
            // drawArc measures angles clockwise from the 3 o'clock position, so subtracting 90
            // puts angle 0 at the top.
            canvas.drawArc(mBounds, mSpinStart - 90, SPIN_ARC_DEGREES, false, mBarPaint);
            postInvalidateOnAnimation();
        } else {
            // mProgress is used directly as the sweep, for example 90 draws a quarter circle from
            // the top round to the right.
            canvas.drawArc(mBounds, -90, mProgress, false, mBarPaint);
        }
    }
}
