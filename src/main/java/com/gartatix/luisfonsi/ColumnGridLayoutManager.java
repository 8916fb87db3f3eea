package com.gartatix.luisfonsi;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/** Adjusts the number of grid columns to the attached RecyclerView's width */
public class ColumnGridLayoutManager extends GridLayoutManager {
    
    /** The attached RecyclerView */
    protected WeakReference<RecyclerView> recyclerRef = new WeakReference<RecyclerView>(null);
    
    /**
     * The span count given to setSpanCount, serving as the base column count from which
     * proportional counts are computed; these go to the superclass alone.
     */
    protected int spanCount;

    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
    }
    
    protected final class SpanCountUpdater implements ViewTreeObserver.OnGlobalLayoutListener {
        private RecyclerView recycler;

        public SpanCountUpdater(RecyclerView recyclerView) {
            recycler = recyclerView;
        }

        @SuppressWarnings("deprecation")
        @Override
        public final void onGlobalLayout() {
            // The listener removes itself on its first call, so it recomputes the span count once
            // for each time it is registered.
            // Before API 16 only the deprecated removeGlobalOnLayoutListener exists.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                recycler.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                recycler.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
            // Recompute the span count now that the width is known
            ColumnGridLayoutManager.super.setSpanCount(
                    computeSpanCount(ColumnGridLayoutManager.this.spanCount));
        }
    }
    
    protected final int computeSpanCount(int spanCount) {
        final RecyclerView recycler = this.recyclerRef.get();
        if (recycler == null) {
            return spanCount;
        }
        // A width of 0 means the view has not been laid out yet; the count is recomputed on the
        // next global layout.
        if (recycler.getWidth() == 0) {
            // So that we get the recycler view's width, we use a ViewTreeObserver.
            final ViewTreeObserver vto = recycler.getViewTreeObserver();
            vto.addOnGlobalLayoutListener(new SpanCountUpdater(recycler));
            return spanCount;
        }
        Context context = recycler.getContext();
        if (ScreenUtils.isLargeScreen(context)) {
            // Find the proportional grid columns for the current View:
            // first take the view width...
            int width = recycler.getWidth();
            // ... calculate the width that a single column would take up
            // on a normal-sized screen...
            int pageColumnWidth = ScreenUtils.getScreenWidth(context) / spanCount;
            // ... and find any grid column count that results in a width that
            // will best match the column width on a normal-sized screen.
            int minColumnDifference = Integer.MAX_VALUE;
            int prevDifference = minColumnDifference;
            final int limiter = 9;
            int adjustedSpanCount = spanCount;
            // This tries spanCount through spanCount+8 and keeps the count whose column width lies
            // nearest the target; with width 2000 and target 400, 5 columns give a difference of
            // 0.
            for (int i=0; i<limiter; i++) {
                int difference = Math.abs(width / (spanCount + i) - pageColumnWidth);
                if (difference < minColumnDifference) {
                    adjustedSpanCount = spanCount + i;
                    minColumnDifference = difference;
                } else if (difference > prevDifference) {
                    // Optimization: bail early if the current
                    // difference is growing larger than the
                    // previous one (we are near the optimum)
                    break;
                }
                prevDifference = difference;
            }
            return adjustedSpanCount;
        } else {
            return spanCount;
        }
    }
    
    @Override
    public void onAttachedToWindow(RecyclerView recyclerView) {
        super.onAttachedToWindow(recyclerView);
        // A weak reference keeps the manager from holding a detached RecyclerView in memory.
        this.recyclerRef = new WeakReference<RecyclerView>(recyclerView);
        super.setSpanCount(this.computeSpanCount(this.spanCount));
    }
    
    @Override
    public void onDetachedFromWindow(RecyclerView recyclerView, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(recyclerView, recycler);
        this.recyclerRef = new WeakReference<RecyclerView>(null);
    }
    
    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        this.spanCount = spanCount;
    }

}
