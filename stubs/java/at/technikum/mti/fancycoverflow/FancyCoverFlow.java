// Stand-in for FancyCoverFlow (at.technikum.mti.fancycoverflow), a library not served here: a
// Gallery that shows the adapter's views in a row with one selected, and draws the unselected ones
// scaled down (toward the scale-down gravity) and desaturated. It does not rotate items, and the
// effects do not fade with the distance from the centre.
package at.technikum.mti.fancycoverflow;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Transformation;
import android.widget.Gallery;

public class FancyCoverFlow extends Gallery {
    private float mUnselectedScale = 1.0f;
    private float mUnselectedSaturation = 1.0f;
    private float mScaleDownGravity = 1.0f;

    public FancyCoverFlow(Context context) {
        super(context);
    }

    public FancyCoverFlow(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FancyCoverFlow(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setUnselectedScale(float unselectedScale) {
        mUnselectedScale = unselectedScale;
    }

    public void setUnselectedSaturation(float unselectedSaturation) {
        mUnselectedSaturation = unselectedSaturation;
    }

    public void setScaleDownGravity(float scaleDownGravity) {
        mScaleDownGravity = scaleDownGravity;
    }

    public void setMaxRotation(int maxRotation) {
    }

    public void setActionDistance(int actionDistance) {
    }

    @Override
    protected boolean getChildStaticTransformation(View child, Transformation t) {
        super.getChildStaticTransformation(child, t);
        if (child != getSelectedView()) {
            t.getMatrix().setScale(mUnselectedScale, mUnselectedScale, child.getWidth() / 2f, child.getHeight() * mScaleDownGravity);
        }
        return true;
    }

    @Override
    protected boolean drawChild(Canvas canvas, View child, long drawingTime) {
        if (child == getSelectedView() || mUnselectedSaturation == 1.0f) {
            return super.drawChild(canvas, child, drawingTime);
        }
        ColorMatrix colorMatrix = new ColorMatrix();
        colorMatrix.setSaturation(mUnselectedSaturation);
        Paint paint = new Paint();
        paint.setColorFilter(new ColorMatrixColorFilter(colorMatrix));
        int saveCount = canvas.saveLayer(null, paint);
        boolean result = super.drawChild(canvas, child, drawingTime);
        canvas.restoreToCount(saveCount);
        return result;
    }
}
