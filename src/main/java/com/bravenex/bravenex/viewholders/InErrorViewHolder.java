package com.bravenex.bravenex.viewholders;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;

import com.bravenex.bravenex.R;

/**
 * Footer row shown when a page failed to load; the adapter sets the retry click.
 */
public class InErrorViewHolder extends RecyclerView.ViewHolder {
    public ImageView imgRetry;

    public InErrorViewHolder(View itemView) {
        super(itemView);
        imgRetry = itemView.findViewById(R.id.img_retry);
    }
}
