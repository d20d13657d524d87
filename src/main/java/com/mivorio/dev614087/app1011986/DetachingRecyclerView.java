/*
 * A RecyclerView that gives up its adapter when it is detached from its window, so neither the
 * adapter nor its bound item views are held while the view is off screen.
 */
package com.mivorio.dev614087.app1011986;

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

    public DetachingRecyclerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void onDetachedFromWindow() {
        // Passing true to swapAdapter also removes and recycles the item views now shown, instead
        // of keeping them for the next adapter.
        super.onDetachedFromWindow();

        // Drop the adapter once the view leaves the window
        swapAdapter(null, true);
    }
}
