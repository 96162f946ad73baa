package net.melronex.appcore.ui.view;

import android.content.Context;
import android.graphics.Matrix;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * Image view the user zooms into with two fingers (up to MAX_ZOOM) and pans with one while zoomed.
 * Zooming back out to the original size restores the view's own scale type.
 */
public class ZoomableImageView extends ImageView {

    private static final float MAX_ZOOM = 4f;

    private final ScaleGestureDetector scaleDetector;
    private ScaleType fitScaleType;
    private float zoom = 1f;
    private float lastX;
    private float lastY;
    private boolean lastSinglePointer;
    private boolean moved;

    public ZoomableImageView(Context context) {
        super(context);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScaleBegin(ScaleGestureDetector detector) {
                if (getDrawable() == null)
                    return false;
                if (getScaleType() != ScaleType.MATRIX) {
                    // Zooming starts from the matrix the current scale type draws with.
                    Matrix matrix = new Matrix(getImageMatrix());
                    fitScaleType = getScaleType();
                    setScaleType(ScaleType.MATRIX);
                    setImageMatrix(matrix);
                }
                return true;
            }

            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                float newZoom = Math.max(1f, Math.min(zoom * detector.getScaleFactor(), MAX_ZOOM));
                float factor = newZoom / zoom;
                zoom = newZoom;
                Matrix matrix = new Matrix(getImageMatrix());
                matrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
                setImageMatrix(matrix);
                moved = true;
                return true;
            }

            @Override
            public void onScaleEnd(ScaleGestureDetector detector) {
                if (zoom <= 1f && fitScaleType != null)
                    setScaleType(fitScaleType);
            }
        });
    }

    @Override
    public void setScaleType(ScaleType scaleType) {
        // Any scale type but the zoom's own matrix starts over at the original size.
        if (scaleType != ScaleType.MATRIX)
            zoom = 1f;
        super.setScaleType(scaleType);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN)
            moved = false;
        scaleDetector.onTouchEvent(event);
        boolean singlePointer = event.getPointerCount() == 1;
        if (zoom > 1f || !singlePointer) {
            // While zooming or zoomed the parent (e.g. a pager) must not take the drag.
            getParent().requestDisallowInterceptTouchEvent(true);
        }
        if (zoom > 1f && singlePointer && lastSinglePointer && event.getActionMasked() == MotionEvent.ACTION_MOVE) {
            Matrix matrix = new Matrix(getImageMatrix());
            matrix.postTranslate(event.getX() - lastX, event.getY() - lastY);
            setImageMatrix(matrix);
            moved = true;
        }
        lastSinglePointer = singlePointer;
        lastX = event.getX();
        lastY = event.getY();
        if (moved && event.getActionMasked() == MotionEvent.ACTION_UP) {
            // A zoom or pan is no click.
            event.setAction(MotionEvent.ACTION_CANCEL);
        }
        super.onTouchEvent(event);
        return true;
    }
}
