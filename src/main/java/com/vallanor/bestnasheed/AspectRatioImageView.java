/*
 * ImageView that sizes itself to its drawable's aspect ratio along the sides chosen by the fit
 * attribute, optionally capped by a fraction of a named ancestor's size. The constructor reads the
 * attributes once into final fields. onMeasure takes the available space minus padding, tightens
 * it with the ancestor cap, then turns the drawable's intrinsic size into EXACTLY specs for
 * ImageView.onMeasure. Any case without a drawable or a positive intrinsic size falls back to the
 * incoming specs.
 */
package com.vallanor.bestnasheed;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {
    private final boolean useHeightRatio;
    private final boolean useWidthRatio;
    private final int ratioParentId;
    /**
     * widthRatio and heightRatio are fractions of the ancestor's width and height, both 1.0 by
     * default.
     */
    private final double widthRatio;
    private final double heightRatio;

    public AspectRatioImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Passing defStyleAttr lets theme and style defaults fill attributes absent from the XML;
        // the array is recycled once the fields are read.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyleAttr, 0);
        // fit is a bit mask: 1 fits to width, 2 fits to height, 3 fits to both.
        useWidthRatio = (a.getInt(R.styleable.AspectRatioImageView_fit, 0) & 1) == 1;
        useHeightRatio = (a.getInt(R.styleable.AspectRatioImageView_fit, 0) & 2) == 2;
        // NO_ID means no ancestor cap is applied.
        ratioParentId = a.getResourceId(R.styleable.AspectRatioImageView_ratioParent, View.NO_ID);
        widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
        heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);
        a.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        final int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        final int heightMode = MeasureSpec.getMode(heightMeasureSpec);

        final int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        final int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        final int paddingX = getPaddingLeft() + getPaddingRight();
        final int paddingY = getPaddingTop() + getPaddingBottom();

        // The maxima are the content box inside padding; under UNSPECIFIED the spec size carries
        // no bound, and the branches below check the mode before using it.
        double maxWidth = MeasureSpec.getSize(widthMeasureSpec) - paddingX;
        double maxHeight = MeasureSpec.getSize(heightMeasureSpec) - paddingY;

        // The cap applies only when an ancestor id is set and at least one ratio differs from 1;
        // with both at 1 the ancestor search is skipped.
        if (ratioParentId != View.NO_ID && (widthRatio != 1 || heightRatio != 1)) {
            View parent;
            ViewGroup.LayoutParams lp;
            // Walks up the parent chain and stops at the first view with the matching id; if none
            // matches, no cap is applied.
            for (parent = (View) getParent(); parent != null; parent = (View) parent.getParent()) {
                if (parent.getId() == ratioParentId) {
                    lp = parent.getLayoutParams();
                    if (lp != null) {
                        double m;
                        // A positive layout width is a fixed size and is used directly;
                        // MATCH_PARENT and WRAP_CONTENT are negative, so the last measured width
                        // is used instead. For example lp.width 400, widthRatio 0.5 and paddingX
                        // 20 give m = 180.
                        if (lp.width > 0) {
                            m = (lp.width * widthRatio) - paddingX;
                        } else {
                            m = (parent.getMeasuredWidth() * widthRatio) - paddingX;
                        }
                        double n;
                        if (lp.height > 0) {
                            n = (lp.height * heightRatio) - paddingY;
                        } else {
                            n = (parent.getMeasuredHeight() * heightRatio) - paddingY;
                        }
                        // The cap only tightens: maxWidth 300 with m 180 becomes 180, while a
                        // non-positive m is ignored.
                        if (m > 0 && maxWidth > m) {
                            maxWidth = m;
                        }
                        if (n > 0 && maxHeight > n) {
                            maxHeight = n;
                        }
                    }
                    break;
                }
            }
        }

        final Drawable d = getDrawable();

        if (d != null) {
            double w;
            double h;
            double scaleFactor;
            if (useWidthRatio && useHeightRatio) {
                w = d.getIntrinsicWidth();
                h = d.getIntrinsicHeight();
                if (w > 0 && h > 0) {
                    final double wScaleFactor = Math.abs(maxWidth / w);
                    // For a 200x100 drawable with maxWidth 300 and maxHeight 120, the factors are
                    // 1.5 and 1.2; the smaller, 1.2, keeps the image inside both bounds.
                    final double hScaleFactor = Math.abs(maxHeight / h);
                    // A side measured UNSPECIFIED, as the height in a vertical list, sets no bound;
                    // with neither side bounded the drawable keeps its own size.
                    scaleFactor = widthMode == MeasureSpec.UNSPECIFIED ? (heightMode == MeasureSpec.UNSPECIFIED ? 1 : hScaleFactor)
                            : heightMode == MeasureSpec.UNSPECIFIED ? wScaleFactor : Math.min(wScaleFactor, hScaleFactor);
                    // Adding 0.5 before the int cast rounds to the nearest pixel: 200 × 1.2 gives
                    // 240 and 100 × 1.2 gives 120, plus padding on each side.
                    super.onMeasure(MeasureSpec.makeMeasureSpec((int) (w * scaleFactor + 0.5) + paddingX, MeasureSpec.EXACTLY),
                            MeasureSpec.makeMeasureSpec((int) (h * scaleFactor + 0.5) + paddingY, MeasureSpec.EXACTLY));
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else if (useWidthRatio) {
                w = d.getIntrinsicWidth();
                if (w > 0) {
                    h = d.getIntrinsicHeight();
                    // The width spec passes through unchanged and the height follows the ratio: a
                    // 200x100 drawable with maxWidth 300 gets height 150 plus paddingY.
                    super.onMeasure(widthMeasureSpec,
                            MeasureSpec.makeMeasureSpec((int) (h * maxWidth / w + 0.5) + paddingY, MeasureSpec.EXACTLY));
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else if (useHeightRatio) {
                h = d.getIntrinsicHeight();
                if (h > 0) {
                    w = d.getIntrinsicWidth();
                    // Mirror of the width case: the height spec passes through and the width is
                    // the intrinsic width scaled by maxHeight over the intrinsic height.
                    super.onMeasure(MeasureSpec.makeMeasureSpec((int) (w * maxHeight / h + 0.5) + paddingX, MeasureSpec.EXACTLY),
                            heightMeasureSpec);
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else {
                // Reached when fit selects neither side, so the view measures as a plain
                // ImageView.
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
