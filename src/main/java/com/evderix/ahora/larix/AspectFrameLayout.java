/*
 * Shrinks one measured dimension so the frame keeps a requested width-to-height ratio inside the
 * space offered, then measures its children with that adjusted exact size. Changing the ratio
 * through the setter triggers a new layout pass.
 */
package com.evderix.ahora.larix;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * FrameLayout que se ajusta al mayor tamano con la proporcion ancho/alto pedida.
 */
public class AspectFrameLayout extends FrameLayout {
    private double mAspectRatio;

    public AspectFrameLayout(Context context) {
        super(context);
    }

    public AspectFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAspectRatio(double aspectRatio) {
        if (aspectRatio != mAspectRatio) {
            mAspectRatio = aspectRatio;
            requestLayout();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        // A ratio of zero, the initial value, or a zero size leaves the specs untouched.
        if (mAspectRatio > 0 && width > 0 && height > 0) {
            // If the offered width is wider than the ratio allows, the width is cut; otherwise the
            // height is. Example: 1080x1920 with ratio 0.75 tests 1080 > 1440, which is false, so
            // the height becomes 1080 / 0.75 = 1440.
            if (width > height * mAspectRatio) {
                width = (int) (height * mAspectRatio);
            } else {
                height = (int) (width / mAspectRatio);
            }
            widthMeasureSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
