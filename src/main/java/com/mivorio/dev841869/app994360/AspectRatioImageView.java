/*
 * Sizes an ImageView to its drawable's aspect ratio. onMeasure first takes the space offered by
 * the parent, minus padding. When parentId names an ancestor and a ratio is not 1, that space may
 * be clamped to a fraction of the ancestor's size. The drawable's intrinsic proportions then set
 * the remaining dimension, or both, and the result goes to ImageView.onMeasure as EXACTLY specs.
 * All settings are read once in the constructor and never change.
 */
package com.mivorio.dev841869.app994360;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {
    private final boolean fitWidth;
    private final boolean fitHeight;
    private final double widthRatio;
    private final double heightRatio;
    private final int parentId;

    public AspectRatioImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // The TypedArray must be recycled once all values are read, which happens after the last
        // getFloat below.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);

        // fit is a bit mask: bit 1 fits width, bit 2 fits height, and a value of 3 fits
        // both.
        fitWidth = (a.getInt(R.styleable.AspectRatioImageView_fit, 0) & 1) == 1;
        fitHeight = (a.getInt(R.styleable.AspectRatioImageView_fit, 0) & 2) == 2;
        parentId = a.getResourceId(R.styleable.AspectRatioImageView_parentId, View.NO_ID);
        // The ratios default to 1, and when both are 1 the ancestor clamp in onMeasure is skipped
        // entirely.
        widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1);
        heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1);
        a.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Padding is removed here so that all scaling works on content size, and it is added back
        // when the new specs are built.
        int paddingX = getPaddingLeft() + getPaddingRight();
        int paddingY = getPaddingTop() + getPaddingBottom();
        double width = MeasureSpec.getSize(widthMeasureSpec) - paddingX;
        double height = MeasureSpec.getSize(heightMeasureSpec) - paddingY;
        // widthRatio and heightRatio constrain the image size to a ratio of the size of the ancestor View
        // whose id is parentId.
        if (parentId != View.NO_ID && (widthRatio != 1 || heightRatio != 1)) {
            double maxWidth, maxHeight;
            View p = (View)this.getParent();
            // We need to find the parent View with the specified id
            while (p != null) {
                if (p.getId() == parentId) {
                    ViewGroup.LayoutParams lp = p.getLayoutParams();
                    if (lp != null) {
                        // A positive lp.width is a fixed pixel size; MATCH_PARENT and WRAP_CONTENT
                        // are negative, so the ancestor's measured width is used instead. For
                        // example, lp.width 400, widthRatio 0.5 and padding 20 give maxWidth 180.
                        if (lp.width > 0)
                            maxWidth = lp.width * widthRatio - paddingX;
                        else
                            maxWidth = p.getMeasuredWidth() * widthRatio - paddingX;
                        if (lp.height > 0)
                            maxHeight = lp.height * heightRatio - paddingY;
                        else
                            maxHeight = p.getMeasuredHeight() * heightRatio - paddingY;
                        // A non-positive limit, such as from an ancestor not yet measured, leaves
                        // the size unclamped, and the clamp only ever shrinks.
                        if (maxWidth > 0 && width > maxWidth)
                            width = maxWidth;
                        if (maxHeight > 0 && height > maxHeight)
                            height = maxHeight;
                    }
                    // The walk stops at the first ancestor with the id, and a null LayoutParams
                    // there means no clamp.
                    break;
                }
                // The window's root parent is no View, and the walk ends there.
                p = p.getParent() instanceof View ? (View)p.getParent() : null;
            }
        }
        Drawable d = getDrawable();
        if (d != null) {
            double w = d.getIntrinsicWidth();
            double h = d.getIntrinsicHeight();
            if (fitWidth && fitHeight) {
                if (w > 0 && h > 0) {
                    // The smaller scale keeps the whole drawable inside both limits: 300x200 of
                    // space and a 100x100 drawable give min(3, 2) = 2, so the size is 200x200 plus
                    // padding.
                    double ratio = Math.min(Math.abs(width / w), Math.abs(height / h));
                    // Adding .5 before the int cast rounds to the nearest pixel.
                    widthMeasureSpec = MeasureSpec.makeMeasureSpec((int)(w * ratio + .5) + paddingX, MeasureSpec.EXACTLY);
                    heightMeasureSpec = MeasureSpec.makeMeasureSpec((int)(h * ratio + .5) + paddingY, MeasureSpec.EXACTLY);
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                    return;
                }
            } else if (fitWidth) {
                if (w > 0) {
                    // Only the height spec is replaced, and the incoming width spec passes on
                    // unchanged. For example, a width of 300 and a 200x100 drawable give a height
                    // of 150 plus padding.
                    heightMeasureSpec = MeasureSpec.makeMeasureSpec((int)(h * width / w + .5) + paddingY, MeasureSpec.EXACTLY);
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                    return;
                }
            } else if (fitHeight) {
                if (h > 0) {
                    // This mirrors the fitWidth case: a height of 120 and a 60x30 drawable give a
                    // width of 240 plus padding.
                    widthMeasureSpec = MeasureSpec.makeMeasureSpec((int)(w * height / h + .5) + paddingX, MeasureSpec.EXACTLY);
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                    return;
                }
            }
        }

        // This is reached with no drawable, with fit 0, or with intrinsic sizes that are not
        // positive, for example -1 for a drawable that has none.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

    }
}
