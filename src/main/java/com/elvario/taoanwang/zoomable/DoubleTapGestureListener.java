/*
 * A gesture listener for ZoomableDraweeView.setTapListener: it reads the view's current scale,
 * calls zoomTo, and passes confirmed single taps to an optional callback.
 */
package com.elvario.taoanwang.zoomable;

import android.view.GestureDetector;
import android.view.MotionEvent;

/**
 * Double tap switches the view between 1x and 2x around the tapped point; a single tap calls the
 * single-click listener.
 */
public class DoubleTapGestureListener extends GestureDetector.SimpleOnGestureListener {

    public interface OnSingleClickListener {
        void onSingleClick();
    }

    private final ZoomableDraweeView draweeView;
    private OnSingleClickListener onSingleClickListener;

    public DoubleTapGestureListener(ZoomableDraweeView draweeView) {
        this.draweeView = draweeView;
    }

    public void setOnSingleClick(OnSingleClickListener listener) {
        onSingleClickListener = listener;
    }

    @Override
    public boolean onDoubleTap(MotionEvent e) {
        // Any scale above 1, such as 1.5 after a pinch, returns to 1x; at exactly 1x the image
        // zooms to 2x around the tap.
        draweeView.zoomTo(draweeView.getScale() > 1f ? 1f : 2f, e.getX(), e.getY());
        return true;
    }

    @Override
    public boolean onSingleTapConfirmed(MotionEvent e) {
        // With no listener set, the tap is still consumed.
        if (onSingleClickListener != null) {
            onSingleClickListener.onSingleClick();
        }
        return true;
    }
}
