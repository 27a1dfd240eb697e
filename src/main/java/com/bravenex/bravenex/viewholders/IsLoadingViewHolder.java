package com.bravenex.bravenex.viewholders;

import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Footer row shown while the next page loads.
 */
public class IsLoadingViewHolder extends RecyclerView.ViewHolder {

    public IsLoadingViewHolder(View itemView) {
        super(itemView);
    }
}
