/*
 * A TextView that always reports focus and passes on only focus gains, never losses, from the view
 * and the window. The text therefore keeps scrolling without real focus.
 */
package com.ixratec.muhammadtahaaljunayd;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.TextView;

public class ScrollingTextView extends TextView {

    public ScrollingTextView(Context context) {
        super(context);
    }

    public ScrollingTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ScrollingTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    // always report focus so the text keeps scrolling
    @Override
    public boolean isFocused() {
        return true;
    }

    @Override
    protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
        // Focus losses are dropped, so TextView never handles losing focus.
        if(focused) {
            super.onFocusChanged(focused, direction, previouslyFocusedRect);
        }
    }

    @Override
    public void onWindowFocusChanged(boolean windowFocused) {
        // Window focus losses are dropped too, so when the window loses focus the text is left as
        // it was.
        if(windowFocused) {
            super.onWindowFocusChanged(windowFocused);
        }
    }

}
