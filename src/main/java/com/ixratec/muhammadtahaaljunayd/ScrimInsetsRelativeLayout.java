/*
 * A RelativeLayout that paints a drawable over the system-window insets at its edges. The drawable
 * is read from the insetForeground attribute of the shared ScrimInsetsFrameLayout styleable.
 * fitSystemWindows records the insets and enables drawing, and draw paints top, bottom, left and
 * right bands after the children. With no insets or no drawable, nothing extra is painted.
 */
package com.ixratec.muhammadtahaaljunayd;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class ScrimInsetsRelativeLayout extends RelativeLayout {
    
    private Drawable scrimDrawable;
    private Rect insetsRect;
    private Rect tempRect = new Rect();
    private OnInsetsCallback insetsCallback;


    public ScrimInsetsRelativeLayout(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        applyAttributes(context, attributeSet, 0);
    }

    public ScrimInsetsRelativeLayout(Context context, AttributeSet attributeSet, int defStyle) {
        super(context, attributeSet, defStyle);
        applyAttributes(context, attributeSet, defStyle);
    }

    private void applyAttributes(Context context, AttributeSet attributeSet, int defStyle) {
        
        TypedArray a = context.obtainStyledAttributes(attributeSet, R.styleable.ScrimInsetsFrameLayout, defStyle, 0);
        if (a == null) {
            return;
        }
        
        // Null when the attribute is not set.
        scrimDrawable = a.getDrawable(R.styleable.ScrimInsetsFrameLayout_insetForeground);

        // give the typed array back to Android Resource system for reuse
        a.recycle();

        // Drawing stays off until fitSystemWindows provides insets and finds a drawable.
        setWillNotDraw(true);
    }

    
    @Override
    public void draw(Canvas canvas) {
        
        super.draw(canvas);
        
        final int width = getWidth();
        final int height = getHeight();
        
        if (insetsRect != null && scrimDrawable != null) {
            int count = canvas.save();
            // The translation by the scroll offset keeps the bands on the visible edges. The saved
            // count restores the canvas afterwards.
            canvas.translate(getScrollX(), getScrollY());

            // draw top
            tempRect.set(0, 0, width, insetsRect.top);
            scrimDrawable.setBounds(tempRect);
            scrimDrawable.draw(canvas);

            // draw bottom
            tempRect.set(0, height - insetsRect.bottom, width, height);
            scrimDrawable.setBounds(tempRect);
            scrimDrawable.draw(canvas);

            // draw left
            tempRect.set(0, insetsRect.top, insetsRect.left, height - insetsRect.bottom);
            scrimDrawable.setBounds(tempRect);
            scrimDrawable.draw(canvas);

            // draw right
            tempRect.set(width - insetsRect.right, insetsRect.top, width, height - insetsRect.bottom);
            scrimDrawable.setBounds(tempRect);
            scrimDrawable.draw(canvas);

            canvas.restoreToCount(count);
        }
    }

    
    @SuppressWarnings("deprecation")
    @Override
    protected boolean fitSystemWindows(Rect rect) {
        // The superclass is skipped, so the insets are not turned into padding. Returning true
        // marks them consumed.
        insetsRect = new Rect(rect);
        setWillNotDraw(scrimDrawable == null);
        
        android.support.v4.view.ViewCompat.postInvalidateOnAnimation(this);

        return true;
    }

    
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (scrimDrawable != null) {
            // Registers this view so the drawable's invalidations redraw it. Detaching removes the
            // registration.
            scrimDrawable.setCallback(this);
        }
    }

    
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (scrimDrawable != null) {
            scrimDrawable.setCallback(null);
        }
    }

    
    public void setOnInsetsCallback(OnInsetsCallback onInsetsCallback) {
        insetsCallback = onInsetsCallback;
    }

    
    public static interface OnInsetsCallback {
    }
}
