/*
 * A RecyclerView that lets go of its adapter each time it leaves its window; the constructors only
 * forward to RecyclerView.
 */
package com.NorriRix.healty.chudev;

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
    protected void onDetachedFromWindow() {
        // Once the view is attached again, it shows nothing until a new adapter is set.
        super.onDetachedFromWindow();

        // drop the adapter and recycle its views so they can be garbage collected
        swapAdapter(null, true);

    }

}
