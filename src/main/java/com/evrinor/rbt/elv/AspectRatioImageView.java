/*
 * Sizes an ImageView so its box follows the drawable's intrinsic width-to-height proportion. A
 * bit-set attribute chooses whether the width, the height or both are derived from the drawable.
 * An optional ancestor id and two factors can first shrink the space available to the image.
 * onMeasure takes the parent's spec sizes minus padding, clamps them against that ancestor, and
 * passes exact specs to ImageView.onMeasure; when a mode is off or the drawable has no usable
 * size, it forwards the incoming specs unchanged.
 */
package com.evrinor.rbt.elv;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * ImageView that sizes itself to the aspect ratio of its drawable, optionally
 * limited by a fraction of an ancestor's size.
 */
public class AspectRatioImageView extends ImageView {
    private final boolean matchWidth;
    private final boolean matchHeight;
    private final int ratioParentId;
    private final double widthRatio;
    private final double heightRatio;

    public AspectRatioImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // Load attributes
        final TypedArray a = context.obtainStyledAttributes(
                attrs, R.styleable.AspectRatioImageView, defStyle, 0);

        // aspectMatch is read as a bit set: bit 1 selects width matching and bit 2 height
        // matching, so 3 sets both, and the default 0 leaves ordinary ImageView measuring.
        matchWidth = (a.getInt(R.styleable.AspectRatioImageView_aspectMatch, 0) & 1) == 1;
        matchHeight = (a.getInt(R.styleable.AspectRatioImageView_aspectMatch, 0) & 2) == 2;

        // -1 is the "no ancestor" value; onMeasure tests for this same number before walking the
        // view tree.
        ratioParentId = a.getResourceId(R.styleable.AspectRatioImageView_ratioParent, -1);
        // Both factors default to 1.0, and with both at 1.0 the ancestor walk is skipped even when
        // ratioParent is set.
        widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
        heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);

        a.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        final int specModeWidth = MeasureSpec.getMode(widthMeasureSpec);
        final int specModeHeight = MeasureSpec.getMode(heightMeasureSpec);
        final int specSizeWidth = MeasureSpec.getSize(widthMeasureSpec);
        final int specSizeHeight = MeasureSpec.getSize(heightMeasureSpec);

        final int horizontalPadding = getPaddingLeft() + getPaddingRight();
        final int verticalPadding = getPaddingTop() + getPaddingBottom();

        // These are content-area limits, meaning the spec size without padding; the ancestor clamp
        // and the aspect math below both work in this unpadded space.
        double maxWidth = MeasureSpec.getSize(widthMeasureSpec) - horizontalPadding;
        double maxHeight = MeasureSpec.getSize(heightMeasureSpec) - verticalPadding;

        // restrain width (and height) by a factor times the size of an ancestor
        if (ratioParentId != -1 && (widthRatio != 1.0 || heightRatio != 1.0)) {
            View parent = (View)getParent();
            while (parent != null) {
                if (parent.getId() == ratioParentId) {
                    ViewGroup.LayoutParams lp = parent.getLayoutParams();
                    if (lp != null) {
                        double rpWidth = 0, rpHeight = 0;
                        // Only a positive fixed layout size is used directly; MATCH_PARENT (-1),
                        // WRAP_CONTENT (-2) and 0 fall back to the ancestor's last measured size.
                        // Example: layout height 800, heightRatio 0.5 and vertical padding 20 give
                        // rpHeight 380.
                        if (lp.width > 0)
                            rpWidth = lp.width * widthRatio - horizontalPadding;
                        else
                            rpWidth = parent.getMeasuredWidth() * widthRatio - horizontalPadding;
                        if (lp.height > 0)
                            rpHeight = lp.height * heightRatio - verticalPadding;
                        else
                            rpHeight = parent.getMeasuredHeight() * heightRatio - verticalPadding;
                        // The ancestor can only lower a limit, never raise it. Non-positive
                        // results, such as from an ancestor measured as 0, are ignored.
                        if (rpHeight > 0 && maxHeight > rpHeight)
                            maxHeight = rpHeight;
                        if (rpWidth > 0 && maxWidth > rpWidth)
                            maxWidth = rpWidth;
                    }
                    // The walk stops at the first ancestor with the id; if none matches, the
                    // limits stay as the specs gave them.
                    break;
                }
                // The root's parent is no View: the walk ends there.
                parent = parent.getParent() instanceof View ? (View)parent.getParent() : null;
            }
        }

        final Drawable d = getDrawable();

        if (d != null) {
            if (matchWidth && matchHeight) {
                final double w = d.getIntrinsicWidth();
                final double h = d.getIntrinsicHeight();

                // Drawables without an intrinsic size report -1 here, so they fall back to default
                // measuring.
                if (w > 0 && h > 0) {
                    // Scale the image so that it fits into the available space. An unspecified
                    // size, such as the height in a vertical scroll, limits nothing; with neither
                    // size limited, the image keeps its own size.
                    double ratio = Math.min(
                            specModeWidth == MeasureSpec.UNSPECIFIED ? Double.POSITIVE_INFINITY : Math.abs(maxWidth / w),
                            specModeHeight == MeasureSpec.UNSPECIFIED ? Double.POSITIVE_INFINITY : Math.abs(maxHeight / h));
                    if (Double.isInfinite(ratio)) ratio = 1;

                    // Example: a 200x100 drawable with maxWidth 300 and maxHeight 400 gives ratio
                    // min(1.5, 4) = 1.5, so 300x150 plus padding. Adding 0.5 rounds to the nearest
                    // pixel.
                    final int widthSize = (int) (ratio * w + 0.5) + horizontalPadding;
                    final int heightSize = (int) (ratio * h + 0.5) + verticalPadding;

                    // EXACTLY specs force ImageView to take the computed size, whatever the
                    // parent's spec allowed.
                    super.onMeasure(MeasureSpec.makeMeasureSpec(widthSize, MeasureSpec.EXACTLY),
                            MeasureSpec.makeMeasureSpec(heightSize, MeasureSpec.EXACTLY));
                } else super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            } else if (matchWidth) {
                final double w = d.getIntrinsicWidth();

                if (w > 0) {
                    final double h = d.getIntrinsicHeight();
                    // The width spec is passed on as it came, and the height follows from maxWidth
                    // whatever the width mode. Example: maxWidth 300 and a 200x100 drawable give a
                    // height of 150 plus vertical padding.
                    final int heightSize = (int) (maxWidth * h / w + 0.5) + verticalPadding;
                    super.onMeasure(widthMeasureSpec,
                            MeasureSpec.makeMeasureSpec(heightSize, MeasureSpec.EXACTLY));
                } else super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            } else if (matchHeight) {
                final double h = d.getIntrinsicHeight();

                if (h > 0) {
                    final double w = d.getIntrinsicWidth();
                    // Mirror of the width case: the height spec is kept, and the width comes from
                    // maxHeight times the drawable's width over its height.
                    final int widthSize = (int) (maxHeight * w / h + 0.5) + horizontalPadding;
                    super.onMeasure(MeasureSpec.makeMeasureSpec(widthSize, MeasureSpec.EXACTLY),
                            heightMeasureSpec);
                } else super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            } else super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        } else super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
