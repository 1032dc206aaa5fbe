package com.sollavo.v2.view;

import android.content.Context;
import android.util.AttributeSet;

import com.facebook.drawee.view.SimpleDraweeView;

/**
 * Fresco image view that keeps a width/height ratio when measuring: the height follows the
 * measured width. useMeasuredDimension(true) turns the ratio off, so the view takes the size its
 * layout params give it.
 */
public class RatioImageView extends SimpleDraweeView {

    private float imageRatio;
    private boolean useMeasuredDimension;

    public RatioImageView(Context context) {
        super(context);
    }

    public RatioImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RatioImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * @param ratio width divided by height, for example 16:9 = 1.777; 0 or less means no ratio.
     */
    public void setImageRatio(float ratio) {
        if (imageRatio != ratio) {
            imageRatio = ratio;
            requestLayout();
        }
    }

    public void useMeasuredDimension(boolean use) {
        if (useMeasuredDimension != use) {
            useMeasuredDimension = use;
            requestLayout();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (!useMeasuredDimension && imageRatio > 0) {
            int width = getMeasuredWidth();
            setMeasuredDimension(width, Math.round(width / imageRatio));
        }
    }
}
