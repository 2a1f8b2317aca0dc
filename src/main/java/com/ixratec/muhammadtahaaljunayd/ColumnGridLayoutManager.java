package com.ixratec.muhammadtahaaljunayd;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * A GridLayoutManager that, given a base span count, adapts the span count to the
 * width of its RecyclerView so that the columns keep about the width they have
 * at the reference width.
 * <p/>
 * The span count is recomputed when the manager is attached to a RecyclerView,
 * and once more after the first layout if the RecyclerView had no width yet.
 */
public class ColumnGridLayoutManager extends GridLayoutManager {
    /**
     * Weak so that the manager does not keep a detached RecyclerView alive.
     */
    protected WeakReference<RecyclerView> recyclerViewRef;
    /**
     * The base count given to the constructor, kept by the first setSpanCount call, so each
     * recomputation starts from it and never goes below it.
     */
    protected int columns;

    public ColumnGridLayoutManager(Context context, int columns) {
        super(context, columns);
        this.recyclerViewRef = new WeakReference<>(null);
    }

    /** Recomputes the span count once the RecyclerView has been laid out. */
    protected final class ColumnLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
        private RecyclerView recyclerView;
        public ColumnLayoutListener(RecyclerView rv) {
            this.recyclerView = rv;
        }
        @Override
        public final void onGlobalLayout() {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                // Before API 16 the method has this older name. The listener removes itself, so it
                // fires once.
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
            GridLayoutManager glm = (GridLayoutManager) recyclerView.getLayoutManager();
            // Assumes the RecyclerView still uses a GridLayoutManager.
            glm.setSpanCount(computeSpanCount(columns));
        }
    }

    /**
     * The given column count is used as the starting point (minimum column
     * count). Up to eight extra columns are tried, and the count whose column
     * width comes closest to the reference column width is chosen. The value
     * returned cannot be less than {@code minCols}.
     * @param minCols
     *            The minimum column count.
     * @return The chosen number of columns. If we don't have a view to work off,
     *         or its width is not known yet, just return {@code minCols}.
     */
    protected final int computeSpanCount(final int minCols) {
        RecyclerView recyclerView = recyclerViewRef.get();
        if (recyclerView == null) {
            return minCols;
        }
        int viewWidth = recyclerView.getWidth();
        if (viewWidth == 0) {
            // Width is 0 before the first layout. Every such call registers another one-shot
            // listener to retry afterwards.
            recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new ColumnLayoutListener(recyclerView));
            return minCols;
        }

        final Context context = recyclerView.getContext();
        if (ScreenUtils.useAdaptiveColumns(context)) {
            // Example: reference width 1080 with minCols 2 gives 540. For a width of 1920, 2
            // columns deviate by 420, 3 by 100, 4 by 60 and 5 by 156. The loop stops at 5 and
            // picks 4. minCols must not be 0, since it is a divisor.
            final int minColWidth = ScreenUtils.getReferenceWidth(context) / minCols;
            int bestCols = minCols;
            int minVariance = Integer.MAX_VALUE;
            int lastVariance = minVariance;
            // At most nine counts are tried, minCols through minCols + 8.
            for (int extraCols = 0; extraCols < 9; ++extraCols) {
                final int potCols = minCols + extraCols;
                final int colWidth = viewWidth / potCols;
                int variance = Math.abs(colWidth - minColWidth);
                if (variance < minVariance) {
                    minVariance = variance;
                    bestCols = potCols;
                } else if (variance > lastVariance) {
                    // The deviation started growing again
                    break;
                }
                lastVariance = variance;
            }
            return bestCols;
        } else {
            return minCols;
        }
    }

    @Override
    public void onAttachedToWindow(RecyclerView v) {
        super.onAttachedToWindow(v);
        this.recyclerViewRef = new WeakReference<>(v);
        setSpanCount(computeSpanCount(columns));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView v, RecyclerView.Recycler r) {
        super.onDetachedFromWindow(v, r);
        this.recyclerViewRef = new WeakReference<>(null);
    }

    @Override
    public void setSpanCount(int count) {
        super.setSpanCount(count);
        if (this.columns == 0) {
            this.columns = count;
        }
    }
}
