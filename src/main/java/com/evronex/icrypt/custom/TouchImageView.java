/*
 * Lets the user zoom and pan an image by keeping its own matrix and applying it through the MATRIX
 * scale type. Touch events go to a pinch detector and a gesture detector. Pinches and double taps
 * change the zoom through zoom, drags translate the matrix, and both end in keepInView so the
 * image cannot drift off-screen. A new bitmap or a new view size resets everything through
 * fitImage, and scale records the zoom relative to that fitted state.
 */
package com.evronex.icrypt.custom;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * An ImageView the user can zoom with two fingers or a double tap and pan with one finger.
 */
public class TouchImageView extends ImageView {
    private static final float MAX_SCALE = 4f;
    private Matrix matrix;
    /**
     * Zoom relative to the fitted image, kept between 1 and MAX_SCALE by zoom.
     */
    private float scale = 1f;
    private ScaleGestureDetector scaleDetector;
    private GestureDetector gestureDetector;

    public TouchImageView(Context context) {
        super(context);
        init(context);
    }

    public TouchImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        matrix = new Matrix();
        setScaleType(ScaleType.MATRIX);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                zoom(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
                return true;
            }
        });
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDoubleTap(MotionEvent e) {
                if (scale > 1f)
                    fitImage();
                else
                    zoom(2f, e.getX(), e.getY());
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                // The scroll distances are the previous position minus the current one, so
                // negating them moves the image along with the finger.
                matrix.postTranslate(-distanceX, -distanceY);
                keepInView();
                return true;
            }
        });
    }

    @Override
    public void setImageBitmap(Bitmap bm) {
        super.setImageBitmap(bm);
        fitImage();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        fitImage();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        scaleDetector.onTouchEvent(event);
        gestureDetector.onTouchEvent(event);
        // Returning true keeps the rest of each gesture coming to this view.
        return true;
    }

    // Shows the whole image centred, unzoomed
    private void fitImage() {
        scale = 1f;
        Drawable d = getDrawable();
        // Leaves the matrix alone until there is a drawable and the view has been laid out, and
        // onSizeChanged calls this again once the view has a size. The matrix check covers calls
        // made before init has created it. scale is reset to 1 in every case.
        if (matrix == null || d == null || getWidth() == 0 || getHeight() == 0)
            return;
        matrix.setRectToRect(new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight()),
                new RectF(0, 0, getWidth(), getHeight()), Matrix.ScaleToFit.CENTER);
        setImageMatrix(matrix);
    }

    private void zoom(float factor, float x, float y) {
        // Clamps the new total zoom and applies only its ratio to the current one. At scale 3 a
        // factor of 2 gives s = 4, so the matrix is scaled by 4/3 around the focus point.
        float s = Math.max(1f, Math.min(MAX_SCALE, scale * factor));
        matrix.postScale(s / scale, s / scale, x, y);
        scale = s;
        keepInView();
    }

    // Centres the image along a side where it is smaller than the view, else leaves no gap at the edges
    private void keepInView() {
        Drawable d = getDrawable();
        if (d == null)
            return;
        RectF r = new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
        matrix.mapRect(r);
        matrix.postTranslate(offset(r.left, r.right, getWidth()), offset(r.top, r.bottom, getHeight()));
        setImageMatrix(matrix);
    }

    /**
     * Works out the shift along one axis from where the image spans and from the view size. A
     * 600-wide image at 100..700 in a 1000-wide view moves by (1000 - 600) / 2 - 100 = 100, so it
     * sits at 200..800. A larger image spanning -600..900 moves by 100, so its right edge meets
     * the view's.
     */
    private static float offset(float start, float end, int size) {
        if (end - start <= size)
            return (size - (end - start)) / 2 - start;
        if (start > 0)
            return -start;
        if (end < size)
            return size - end;
        return 0;
    }
}
