/*
 * Every touch event goes to a ScaleGestureDetector and a GestureDetector. zoomTo keeps the scale
 * field and the matrix in step, and onDraw applies that matrix to the canvas before the drawee
 * draws. The tap detector has a listener that does nothing until setTapListener replaces it, for
 * example with DoubleTapGestureListener, which calls back into getScale and zoomTo.
 */
package com.elvario.taoanwang.zoomable;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import com.facebook.drawee.drawable.ScalingUtils;
import com.facebook.drawee.generic.GenericDraweeHierarchy;
import com.facebook.drawee.generic.GenericDraweeHierarchyBuilder;
import com.facebook.drawee.view.DraweeView;

/**
 * Drawee view that zooms its image by pinch (1x to 4x, around the fingers) and hands taps to the
 * tap listener; the zoom is drawn as a matrix on the canvas.
 */
public class ZoomableDraweeView extends DraweeView<GenericDraweeHierarchy> {
    private static final float MAX_SCALE = 4f;

    /**
     * Holds the accumulated zoom transform; it is reset whenever the scale returns to 1.
     */
    private final Matrix matrix = new Matrix();
    /**
     * The scale the matrix currently applies; after any zoomTo it lies between 1 and MAX_SCALE.
     */
    private float scale = 1f;
    private ScaleGestureDetector scaleDetector;
    private GestureDetector tapDetector;

    public ZoomableDraweeView(Context context) {
        super(context);
        init();
    }

    public ZoomableDraweeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        // Set in init so that both constructors get a FIT_CENTER hierarchy.
        setHierarchy(new GenericDraweeHierarchyBuilder(getResources())
                .setActualImageScaleType(ScalingUtils.ScaleType.FIT_CENTER)
                .build());
        scaleDetector = new ScaleGestureDetector(getContext(), new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // The detector's factor is relative to the previous scale event, so it multiplies
                // the current scale: 2 × 1.1 asks for 2.2.
                zoomTo(scale * detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
                return true;
            }
        });
        // This plain listener handles nothing, so taps do nothing until setTapListener is called.
        tapDetector = new GestureDetector(getContext(), new GestureDetector.SimpleOnGestureListener());
    }

    public void setIsLongpressEnabled(boolean enabled) {
        tapDetector.setIsLongpressEnabled(enabled);
    }

    /**
     * The listener gets single taps and, being a double-tap listener too, double taps.
     */
    public void setTapListener(GestureDetector.SimpleOnGestureListener listener) {
        // A GestureDetector's listener cannot be swapped, so a new detector is created and the
        // long-press setting is carried over.
        boolean longpress = tapDetector.isLongpressEnabled();
        tapDetector = new GestureDetector(getContext(), listener);
        tapDetector.setIsLongpressEnabled(longpress);
    }

    public float getScale() {
        return scale;
    }

    /**
     * Scales to newScale (kept within 1x..4x) around the point (x, y) of the view.
     */
    public void zoomTo(float newScale, float x, float y) {
        // Clamping example: a request for 5 becomes 4, and a request for 0.5 becomes 1.
        newScale = Math.max(1f, Math.min(newScale, MAX_SCALE));
        if (newScale == 1f) {
            // At 1x the matrix is reset rather than scaled, which also drops any offset left by
            // earlier scalings around other points.
            matrix.reset();
        } else {
            // postScale applies the ratio on top of the existing transform: going from 2x to 3x
            // around (x, y) scales by 1.5, and that point stays where it is.
            matrix.postScale(newScale / scale, newScale / scale, x, y);
        }
        scale = newScale;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Saving and restoring keeps the matrix to this view's own drawing.
        int saveCount = canvas.save();
        canvas.concat(matrix);
        super.onDraw(canvas);
        canvas.restoreToCount(saveCount);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        scaleDetector.onTouchEvent(event);
        tapDetector.onTouchEvent(event);
        // Always returns true so the view keeps receiving the rest of each gesture.
        return true;
    }
}
