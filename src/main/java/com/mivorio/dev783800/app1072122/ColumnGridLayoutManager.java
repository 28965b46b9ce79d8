package com.mivorio.dev783800.app1072122;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * A {@link GridLayoutManager} that dynamically determines the span count by trying to keep the width of the grid cells
 * as close to a standard width as possible.
 */
public class ColumnGridLayoutManager extends GridLayoutManager {

    /**
     * The desired number of columns set for the grid
     */
    protected int spanCount;

    /**
     * A reference to the {@link RecyclerView} set for this {@link ColumnGridLayoutManager} instance
     */
    protected WeakReference<RecyclerView> recyclerRef = new WeakReference<>(null);

    /**
     * GridLayoutManager's constructor calls the overridden setSpanCount, which fills spanCount
     * before this class's field initialisers run. spanCount has no initialiser, so that value
     * survives; recyclerRef is set afterwards.
     */
    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
    }

    /**
     * Picks the count from spanCount to spanCount + 8 whose cell width is closest to the grid
     * width divided by spanCount; spanCount must be positive. Without an attached, laid-out view
     * or a fixed column width, spanCount is returned unchanged.
     */
    protected final int computeSpanCount(int spanCount) {
        int result = spanCount;
        RecyclerView recyclerView = recyclerRef.get();
        if (recyclerView == null) {
            // The RecyclerView hasn't been attached yet so we can't update the number of columns
            result = spanCount;
        } else if (recyclerView.getWidth() == 0) {
            // The RecyclerView hasn't been laid out yet so we can't update the span count yet
            recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(
                    new SpanCountUpdater(recyclerView));
        } else {
            Context context = recyclerView.getContext();
            if (ThemeUtils.isFixedColumnWidth(context)) {
                int width = recyclerView.getWidth();
                // Example: width 1080, grid width 600 and spanCount 2 give a desired width of 300.
                // Counts 2, 3, 4 and 5 give 540, 360, 270 and 216, so the loop stops at 5 and
                // returns 4.
                final int desiredWidth = ThemeUtils.getGridWidth(context) / spanCount;
                final int numTries = 9;
                int nextSpanCount;
                int cellWidth;
                int delta;

                int bestDelta = Integer.MAX_VALUE;
                result = spanCount;
                for (int i = 0; i < numTries; i++) {
                    nextSpanCount = spanCount + i;
                    cellWidth = width / nextSpanCount;
                    delta = Math.abs(cellWidth - desiredWidth);
                    // On an equal difference the smaller count is kept and the search goes on.
                    if (delta < bestDelta) {
                        bestDelta = delta;
                        result = nextSpanCount;
                    } else if (delta > bestDelta) {
                        // The difference from the desired width has increased
                        // so stop looking
                        break;
                    }
                }
            } else {
                // There is no fixed column width for the grid
                // so pass the request on
                result = spanCount;
            }
        }
        return result;
    }

    @Override
    public void onAttachedToWindow(RecyclerView recyclerView) {
        super.onAttachedToWindow(recyclerView);
        recyclerRef = new WeakReference<>(recyclerView);
        // The computed count bypasses setSpanCount, so spanCount keeps the desired count.
        super.setSpanCount(computeSpanCount(spanCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);
        // With the reference cleared, computeSpanCount returns spanCount unchanged and the
        // detached view is not held.
        recyclerRef = new WeakReference<>(null);
    }

    /**
     * Sets the desired number of columns
     *
     * @param spanCount the desired number of columns
     */
    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        this.spanCount = spanCount;
    }

    /**
     * A {@link android.view.ViewTreeObserver.OnGlobalLayoutListener} that sets the {@link GridLayoutManager#setSpanCount(int)} of a
     * {@link RecyclerView} to update the number of columns shown.
     */
    protected final class SpanCountUpdater implements ViewTreeObserver.OnGlobalLayoutListener {

        private RecyclerView recyclerView;

        public SpanCountUpdater(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @SuppressWarnings("deprecation")
        @Override
        public final void onGlobalLayout() {
            // The listener removes itself before recomputing, so it runs once per registration.
            // removeOnGlobalLayoutListener exists only from API 16, hence the version check.
            final View layout = recyclerView;
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                // Take the deprecated path of removing the listener
                // from the view tree observer of the layout.
                final ViewTreeObserver observer = layout.getViewTreeObserver();
                observer.removeGlobalOnLayoutListener(this);
            } else {
                // Take the non-deprecated path of removing the listener
                // from the view tree observer of the layout.
                final ViewTreeObserver observer = layout.getViewTreeObserver();
                observer.removeOnGlobalLayoutListener(this);
            }
            ColumnGridLayoutManager.super.setSpanCount(computeSpanCount(spanCount));
        }
    }
}
