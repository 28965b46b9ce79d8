/*
 * A RecyclerView that clears its adapter whenever it is detached from the window, so a detached
 * list holds neither the adapter nor its item views.
 */
package com.mivorio.dev783800.app1072122;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

public class DetachingRecyclerView extends RecyclerView {
    public DetachingRecyclerView(Context context) {
        super(context);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void onDetachedFromWindow() {
        // The second argument, true, also removes and recycles the child views that the old
        // adapter created.
        super.onDetachedFromWindow();
        // Drop the adapter once the view leaves the window.
        swapAdapter(null, true);
    }
}
