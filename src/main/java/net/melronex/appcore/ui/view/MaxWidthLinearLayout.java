package net.melronex.appcore.ui.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import net.melronex.appcore.R;

/**
 * Class which implements a variable maximum width linear layout.
 */
public class MaxWidthLinearLayout extends LinearLayout
{

    /**
     * Maximum height.
     *
     * @var int
     */
    private int maxHeight = Integer.MAX_VALUE;

    /**
     * Maximum width.
     *
     * @var int
     */
    private int maxWidth = Integer.MAX_VALUE;

    /**
     * Relative height to parent height.
     * 1f = 100%.
     *
     * @var float
     */
    private float relativeHeight = 1f;

    /**
     * Relative width to parent width.
     * 1f = 100%.
     *
     * @var float
     */
    private float relativeWidth = 1f;

    /**
     * Construct layout.
     *
     * @param context Application context.
     */
    public MaxWidthLinearLayout(Context context)
    {
        super(context);
    }

    /**
     * Construct layout and parse attributes.
     *
     * @param context Application context.
     * @param attributes Optional attributes.
     */
    public MaxWidthLinearLayout(Context context, AttributeSet attributes)
    {
        // Super construct
        super(context, attributes);

        // Get and apply any attributes
        TypedArray styledAttributes = getContext().obtainStyledAttributes(
            attributes,
            R.styleable.MaxWidthLinearLayout
        );

        // Set properties
        maxHeight = styledAttributes.getDimensionPixelSize(
            R.styleable.MaxWidthLinearLayout_android_maxHeight,
            Integer.MAX_VALUE
        );
        // Integer.MAX_VALUE, also the default, means no cap; onMeasure treats values of 0 or less
        // the same way.
        maxWidth = styledAttributes.getDimensionPixelSize(
            R.styleable.MaxWidthLinearLayout_android_maxWidth,
            Integer.MAX_VALUE
        );
        // 1f, the default, turns the relative cap off; onMeasure skips any value equal to 1f.
        relativeHeight = styledAttributes.getFloat(
            R.styleable.MaxWidthLinearLayout_relativeHeight,
            1f
        );
        relativeWidth = styledAttributes.getFloat(
            R.styleable.MaxWidthLinearLayout_relativeWidth,
            1f
        );

        // Clean up
        styledAttributes.recycle();
    }

    /**
     * Get maximum height.
     *
     * @return Maximum height.
     */
    public int getMaxHeight()
    {
        return maxHeight;
    }

    /**
     * Get maximum width.
     *
     * @return Maximum width.
     */
    public int getMaxWidth()
    {
        return maxWidth;
    }

    /**
     * Get relative height to parent height.
     *
     * @return Relative height.
     */
    public float getRelativeHeight()
    {
        return relativeHeight;
    }

    /**
     * Get relative width to parent width.
     *
     * @return Relative width.
     */
    public float getRelativeWidth()
    {
        return relativeWidth;
    }

    /**
     * Applies the caps in order: maxWidth keeping the incoming width mode, then maxHeight as
     * AT_MOST, then the relative caps against the parent's measured size.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        // Get suggested width and height form layout layout
        int width = MeasureSpec.getSize(widthMeasureSpec);
        // The maxHeight spec below replaces the incoming height only when maxHeight is smaller, or
        // when the parent sets no bound.
        int height = MeasureSpec.getSize(heightMeasureSpec);

        // Force width to be updated?
        if (maxWidth > 0 && maxWidth < Integer.MAX_VALUE) {
            // Does MaxWidth have any real effect?
            if (maxWidth < width) {
                // Replace with new forced measurement spec
                widthMeasureSpec = MeasureSpec.makeMeasureSpec(
                    maxWidth,
                    MeasureSpec.getMode(widthMeasureSpec)
                );

                // Get assigned values
                width = MeasureSpec.getSize(widthMeasureSpec);
            }
        }

        // Force height to be updated?
        if (maxHeight > 0 && maxHeight < Integer.MAX_VALUE
                && (maxHeight < height || MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED)) {
            // Replace with new forced measurement spec
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(
                maxHeight,
                MeasureSpec.AT_MOST
            );

            // Get assigned values
            height = MeasureSpec.getSize(heightMeasureSpec);
        }

        // Compute relative size to parent?
        int parentWidth = ((ViewGroup) getParent()).getMeasuredWidth();
        // The parent's measured size comes from its previous pass and is 0 before its first
        // measure. The parent has to be a ViewGroup for this cast.
        int parentHeight = ((ViewGroup) getParent()).getMeasuredHeight();
        // Example: parent width 1000 and relativeWidth 0.8 give a cap of 800, so a width of 1000
        // becomes 800. When the parent size is still 0, only the absolute caps apply for this pass
        // and the parent is asked for another layout.
        if (parentWidth > 0 && parentHeight > 0) {
            // Recompute values to relative parent
            int relativeMaxWidth = (int) Math.min(
                maxWidth,
                relativeWidth * parentWidth
            );

            // Is recomputation really nessecary?
            if (relativeWidth != 1f && width > relativeWidth * parentWidth) {
                // Replace with new forced measurement spec
                widthMeasureSpec = MeasureSpec.makeMeasureSpec(
                    relativeMaxWidth,
                    MeasureSpec.getMode(widthMeasureSpec)
                );
            }

            // Same, but for height
            int relativeMaxHeight = (int) Math.min(
                maxHeight,
                relativeHeight * parentHeight
            );

            // Is recomputation really nessecary?
            if (relativeHeight != 1f && height > relativeHeight * parentHeight) {
                // Caps the height at whichever is smaller, maxHeight or relativeHeight times the
                // parent height.
                heightMeasureSpec = MeasureSpec.makeMeasureSpec(
                    relativeMaxHeight,
                    height < relativeMaxHeight ? MeasureSpec.EXACTLY : MeasureSpec.getMode(heightMeasureSpec)
                );
            }

        // Have no parent to compute size from yet
        } else {
            // Request another refresh
            getParent().requestLayout();
        }

        // Perform layout pass
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    /**
     * Set maximum height.
     *
     * @param maxHeight Maximum height.
     */
    public void setMaxHeight(int maxHeight)
    {
        // Takes effect at the next measure; nothing here requests a layout. Values of 0 or less,
        // or Integer.MAX_VALUE, mean no cap.
        this.maxHeight = maxHeight;
    }

    /**
     * Set maximum width.
     *
     * @param maxWidth Maximum width.
     */
    public void setMaxWidth(int maxWidth)
    {
        // Same rules as setMaxHeight: applied at the next measure, no cap for values of 0 or less
        // or Integer.MAX_VALUE.
        this.maxWidth = maxWidth;
    }

    /**
     * Set relative height to parent height.
     *
     * @param relativeHeight Relative height.
     */
    public void setRelativeHeight(float relativeHeight)
    {
        // A fraction such as 0.8 caps at that share of the parent's height. 1 turns the cap off.
        this.relativeHeight = relativeHeight;
    }

    /**
     * Set relative width to parent width.
     *
     * @param relativeWidth Relative width.
     */
    public void setRelativeWidth(float relativeWidth)
    {
        // Same as setRelativeHeight: 1 turns the cap off.
        this.relativeWidth = relativeWidth;
    }
}
