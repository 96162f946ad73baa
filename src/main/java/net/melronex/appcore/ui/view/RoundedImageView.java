/*
 * Clips the drawn image to a rounded rectangle the size of the view. Each setter stores one radius
 * and calls invalidate, so onDraw runs again with the new value. onDraw resolves the four corners
 * through radius, builds a clip path from them and draws the image inside it, or draws it
 * unclipped when no corner is rounded.
 */
package net.melronex.appcore.ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * Image view whose corners are clipped round. Each corner has its own radius; a corner radius below
 * zero means that corner uses the shared radius.
 */
public class RoundedImageView extends ImageView {

    private float cornerRadius = 0;
    /**
     * Each corner starts at -1, so until its own setter is called it follows cornerRadius.
     */
    private float cornerRadiusTopLeft = -1;
    private float cornerRadiusTopRight = -1;
    private float cornerRadiusBottomRight = -1;
    private float cornerRadiusBottomLeft = -1;

    /**
     * The path and rectangle are fields that are reset and refilled on every draw, so onDraw
     * allocates only the radii array.
     */
    private final Path clipPath = new Path();
    private final RectF bounds = new RectF();

    public RoundedImageView(Context context, AttributeSet attributes) {
        super(context, attributes);
    }

    public void setCornerRadius(float radius) {
        cornerRadius = radius;
        invalidate();
    }

    public void setCornerRadiusBottomLeft(float radius) {
        cornerRadiusBottomLeft = radius;
        invalidate();
    }

    public void setCornerRadiusBottomRight(float radius) {
        cornerRadiusBottomRight = radius;
        invalidate();
    }

    public void setCornerRadiusTopLeft(float radius) {
        cornerRadiusTopLeft = radius;
        invalidate();
    }

    public void setCornerRadiusTopRight(float radius) {
        cornerRadiusTopRight = radius;
        invalidate();
    }

    private float radius(float cornerRadius) {
        return cornerRadius < 0 ? this.cornerRadius : cornerRadius;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float topLeft = radius(cornerRadiusTopLeft);
        float topRight = radius(cornerRadiusTopRight);
        float bottomRight = radius(cornerRadiusBottomRight);
        float bottomLeft = radius(cornerRadiusBottomLeft);
        // With no positive radius, for example every corner at -1 and cornerRadius at 0, the image
        // is drawn without any clipping.
        if (topLeft <= 0 && topRight <= 0 && bottomRight <= 0 && bottomLeft <= 0) {
            super.onDraw(canvas);
            return;
        }
        // Radii go clockwise from the top left corner, an x and a y radius each.
        bounds.set(0, 0, getWidth(), getHeight());
        clipPath.reset();
        clipPath.addRoundRect(bounds, new float[]{topLeft, topLeft, topRight, topRight,
                bottomRight, bottomRight, bottomLeft, bottomLeft}, Path.Direction.CW);
        // Saving first and restoring to the saved count afterwards removes the clip once the image
        // is drawn, so it does not carry into later drawing on the same canvas.
        int saveCount = canvas.save();
        canvas.clipPath(clipPath);
        super.onDraw(canvas);
        canvas.restoreToCount(saveCount);
    }
}
