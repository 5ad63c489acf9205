/*
 * Image view that fits its drawable to the view and lets the user pinch, double-tap and drag to
 * zoom and pan, all through one Matrix applied with setImageMatrix. resetZoom builds the fitted
 * matrix, and currentScale 1.0 stands for that fit. zoomBy multiplies both the matrix and
 * currentScale within 1.0 to 4.0. Every zoom and pan then passes through fixTranslation, which
 * centres content smaller than the view and otherwise stops an edge from pulling inside it.
 * onTouchEvent feeds both gesture detectors, pans while zoomed, and asks the parent not to
 * intercept while zoomed or pinching.
 */
package com.zenmerix.theater.ui.shop;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.ViewParent;

import androidx.appcompat.widget.AppCompatImageView;

public class ZoomImageView extends AppCompatImageView {

    private static final float MIN_SCALE = 1.0f;
    private static final float MAX_SCALE = 4.0f;
    private static final float DOUBLE_TAP_SCALE = 2.4f;

    private final Matrix imageMatrix = new Matrix();
    private ScaleGestureDetector scaleDetector;
    private GestureDetector gestureDetector;
    /**
     * Zoom relative to the fitted size, not the matrix's own scale: 1.0 means fitted, and 2.4
     * means 2.4 times the fit.
     */
    private float currentScale = MIN_SCALE;
    private float lastX;
    private float lastY;

    public ZoomImageView(Context context) {
        super(context);
        init(context);
    }

    public ZoomImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public ZoomImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        setScaleType(ScaleType.MATRIX);
        setAdjustViewBounds(false);
        scaleDetector = new ScaleGestureDetector(context, new ScaleListener());
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDoubleTap(MotionEvent e) {
                // Above about 1.05 a double tap returns to the fit. Otherwise it zooms around the
                // tap point so that the result is 2.4; from 1.0, for example, the factor is 2.4.
                if (currentScale > MIN_SCALE + 0.05f) {
                    resetZoom();
                } else {
                    zoomBy(DOUBLE_TAP_SCALE / currentScale, e.getX(), e.getY());
                }
                return true;
            }
        });
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        // Deferred with post so the refit runs after this call returns, once the new drawable is
        // in place and the view may have its size. resetZoom does nothing while the width or
        // height is 0.
        post(this::resetZoom);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // A size change refits and drops any zoom, because the old matrix was computed for the old
        // size.
        resetZoom();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        gestureDetector.onTouchEvent(event);
        scaleDetector.onTouchEvent(event);

        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastX = event.getX();
                lastY = event.getY();
                // At fitted scale the parent may still take the gesture as a swipe. Once zoomed,
                // the parent is blocked so the drag pans the image instead.
                requestParentIntercept(currentScale > MIN_SCALE + 0.01f);
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                requestParentIntercept(true);
                break;
            case MotionEvent.ACTION_POINTER_UP:
                // The finger that stays is read at index 0 from the next move on, so panning
                // continues from where it is.
                int remaining = event.getActionIndex() == 0 ? 1 : 0;
                lastX = event.getX(remaining);
                lastY = event.getY(remaining);
                break;
            case MotionEvent.ACTION_MOVE:
                // Drag only while zoomed and not pinching. Each move pans by the distance since
                // the last one, or since the touch or lifted finger that set lastX and lastY.
                if (!scaleDetector.isInProgress() && currentScale > MIN_SCALE + 0.01f) {
                    float x = event.getX();
                    float y = event.getY();
                    imageMatrix.postTranslate(x - lastX, y - lastY);
                    fixTranslation();
                    setImageMatrix(imageMatrix);
                    lastX = x;
                    lastY = y;
                    requestParentIntercept(true);
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Releases the parent so that the next gesture can be a swipe again.
                requestParentIntercept(false);
                break;
            default:
                break;
        }
        // Consumes every event so this view keeps receiving the rest of the gesture.
        return true;
    }

    public void resetZoom() {
        Drawable drawable = getDrawable();
        int viewWidth = getWidth();
        int viewHeight = getHeight();
        if (drawable == null || viewWidth <= 0 || viewHeight <= 0
                || drawable.getIntrinsicWidth() <= 0 || drawable.getIntrinsicHeight() <= 0) {
            return;
        }

        float drawableWidth = drawable.getIntrinsicWidth();
        float drawableHeight = drawable.getIntrinsicHeight();
        // Fit-centre scale: a 540x540 drawable in a 1080x1920 view gets min(2.0, 3.56) = 2.0, with
        // offsets tx = 0 and ty = (1920 - 1080) / 2 = 420.
        float scale = Math.min(viewWidth / drawableWidth, viewHeight / drawableHeight);
        float tx = (viewWidth - drawableWidth * scale) / 2f;
        float ty = (viewHeight - drawableHeight * scale) / 2f;

        imageMatrix.reset();
        imageMatrix.postScale(scale, scale);
        imageMatrix.postTranslate(tx, ty);
        currentScale = MIN_SCALE;
        setImageMatrix(imageMatrix);
    }

    private void zoomBy(float factor, float focusX, float focusY) {
        float nextScale = currentScale * factor;
        // Clamps by rescaling the factor itself: at 3.0, a pinch factor of 2.0 would reach 6.0, so
        // the factor becomes 4.0 / 3.0 and the scale lands on 4.0.
        if (nextScale < MIN_SCALE) {
            factor = MIN_SCALE / currentScale;
            nextScale = MIN_SCALE;
        } else if (nextScale > MAX_SCALE) {
            factor = MAX_SCALE / currentScale;
            nextScale = MAX_SCALE;
        }

        imageMatrix.postScale(factor, factor, focusX, focusY);
        currentScale = nextScale;
        fixTranslation();
        setImageMatrix(imageMatrix);
    }

    private RectF getDisplayRect() {
        Drawable drawable = getDrawable();
        if (drawable == null) {
            return null;
        }
        // Maps the drawable's intrinsic bounds through the matrix to find where it is drawn in
        // view coordinates.
        RectF rect = new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        imageMatrix.mapRect(rect);
        return rect;
    }

    private void fixTranslation() {
        RectF rect = getDisplayRect();
        if (rect == null) {
            return;
        }

        float deltaX = getFixDelta(rect.left, rect.right, getWidth());
        float deltaY = getFixDelta(rect.top, rect.bottom, getHeight());
        if (deltaX != 0 || deltaY != 0) {
            imageMatrix.postTranslate(deltaX, deltaY);
        }
    }

    private float getFixDelta(float start, float end, float viewSize) {
        float contentSize = end - start;
        // Content no larger than the view is centred: a 600-wide image spanning 100 to 700 in a
        // 1000-wide view moves by 500 - 400 = 100.
        if (contentSize <= viewSize) {
            return viewSize / 2f - (start + end) / 2f;
        }
        // Larger content may not leave a gap: a left edge at 50 is pulled back by -50, and a right
        // edge short of the view is pushed out to the view's edge.
        if (start > 0) {
            return -start;
        }
        if (end < viewSize) {
            return viewSize - end;
        }
        return 0;
    }

    private void requestParentIntercept(boolean disallow) {
        ViewParent parent = getParent();
        if (parent != null) {
            // Passing true keeps an enclosing parent such as ViewPager2 from taking over the
            // gesture; passing false hands it back.
            parent.requestDisallowInterceptTouchEvent(disallow);
        }
    }

    /**
     * Blocks the parent as soon as a pinch starts, then applies each step's scale factor around
     * the fingers' focus point through zoomBy and its clamp.
     */
    private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            requestParentIntercept(true);
            return true;
        }

        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            zoomBy(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
            return true;
        }
    }
}
