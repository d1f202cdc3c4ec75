/*
 * Keeps a grid's column count near a preferred column width. The requested count is stored in
 * columnCount. When the list is attached, and again after its first layout if its width was still
 * zero, computeSpanCount derives an actual count from the list's width and passes it straight to
 * the parent class, leaving columnCount unchanged. The list is held only weakly, and only between
 * attach and detach.
 */
package com.ObvoVio.tamer;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager {
    /**
     * Holds null while detached, so computeSpanCount then just returns the requested count.
     */
    protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<>(null);
    protected int columnCount;
    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
    }
    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        // Only requested counts pass through here; computeSpanCount results go to super, so each
        // computation starts from the requested count.
        this.columnCount = spanCount;
    }
    @Override
    public void onAttachedToWindow(RecyclerView view) {
        super.onAttachedToWindow(view);
        this.recyclerViewRef = new WeakReference<>(view);
        super.setSpanCount(this.computeSpanCount(columnCount));
    }
    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);
        this.recyclerViewRef = new WeakReference<>(null);
    }
    /**
     * Returns defaultSpanCount unless the list is attached, already has a width, and
     * DisplayUtils.useAdaptiveColumns is true; otherwise it tries up to nine counts from
     * defaultSpanCount upward.
     */
    protected final int computeSpanCount(int defaultSpanCount) {
        final int candidateCount = 9;
        final RecyclerView recyclerView = recyclerViewRef.get();
        if (recyclerView == null) {
            return defaultSpanCount;
        }
        if(recyclerView.getWidth() == 0) {
            // Not laid out yet; recompute once the width is known
            recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new ColumnLayoutListener(recyclerView));
            return defaultSpanCount;
        }
        int optimalSpanCount = defaultSpanCount, bestDiff = Integer.MAX_VALUE, lastDiff = Integer.MAX_VALUE;
        final Context context = recyclerView.getContext();
        if (DisplayUtils.useAdaptiveColumns(context)) {
            final int parentWidth = recyclerView.getWidth();
            final int optimalWidth = DisplayUtils.getReferenceWidth(context) / defaultSpanCount;
            // Pick the span count whose column width is closest to the optimal width
            for (int i = 0; i < candidateCount; i++) {
                int spanCount = defaultSpanCount + i;
                int colWidth = parentWidth / spanCount;
                int diff = Math.abs(colWidth - optimalWidth);
                if (diff < bestDiff) {
                    bestDiff = diff;
                    optimalSpanCount = spanCount;
                }
                else {
                    // Column widths never grow as the count rises, so a difference larger than the
                    // last means the optimal width has been passed; equal differences keep
                    // searching.
                    if (diff > lastDiff) {
                        return optimalSpanCount;
                    }
                }
                lastDiff = diff;
            }
        }
        return optimalSpanCount;
    }
    protected final class ColumnLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
        private RecyclerView recyclerView;
        public ColumnLayoutListener(RecyclerView view) {
            this.recyclerView = view;
        }
        @Override
        public final void onGlobalLayout() {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            }
            else {
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
            // Calls the parent's setSpanCount directly so columnCount keeps the requested count as
            // the base for later computations.
            ColumnGridLayoutManager.super.setSpanCount(ColumnGridLayoutManager.this.computeSpanCount(ColumnGridLayoutManager.this.columnCount));
        }
    }
}
