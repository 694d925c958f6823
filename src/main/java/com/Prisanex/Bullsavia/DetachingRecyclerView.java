/*
 * A RecyclerView that removes its adapter each time it leaves the window, so its item views are
 * released instead of staying bound.
 */
package com.Prisanex.Bullsavia;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

public class DetachingRecyclerView extends RecyclerView {
    public DetachingRecyclerView(final Context context) {
        super(context);
    }

    public DetachingRecyclerView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    public DetachingRecyclerView(final Context context, final AttributeSet attrs,
                                 final int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void onDetachedFromWindow() {
        // The base detach runs first; passing true tells swapAdapter to remove and recycle the
        // current item views.
        super.onDetachedFromWindow();

        // force detaching all ViewHolders
        swapAdapter(null, true);
    }
}
