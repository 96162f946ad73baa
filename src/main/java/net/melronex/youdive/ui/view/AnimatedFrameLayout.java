package net.melronex.youdive.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * A FrameLayout whose position can be read and set as a fraction of its own size,
 * so it can be animated with the XFraction and YFraction properties.
 */
public class AnimatedFrameLayout extends FrameLayout {

    public AnimatedFrameLayout(Context context) {
        super(context);
    }

    public AnimatedFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public float getXFraction() {
        final int width = getWidth();
        // Before layout the width is 0. Dividing by 1 returns the raw x instead of infinity or
        // NaN.
        return getX() / ((width == 0) ? 1 : width);
    }

    public float getYFraction() {
        final int height = getHeight();
        return getY() / ((height == 0) ? 1 : height);
    }

    public void setXFraction(float xFraction) {
        final int width = getWidth();
        // While unmeasured, a fraction can't be turned into pixels, so the view is parked at
        // -9999.
        setX((width > 0) ? (xFraction * width) : -9999);
    }

    public void setYFraction(float yFraction) {
        final int height = getHeight();
        setY((height > 0) ? (yFraction * height) : -9999);
    }
}
