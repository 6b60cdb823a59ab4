package com.mivorio.dev841869.app994360;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

/**
 * A RecyclerView which releases its adapter upon detach.
 */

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

    /**
     * The base detach runs before the adapter is dropped; passing true also removes and recycles
     * the current item views.
     */
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        // release (possibly retained) adapter to free up resources
        swapAdapter(null, true);
    }
}
