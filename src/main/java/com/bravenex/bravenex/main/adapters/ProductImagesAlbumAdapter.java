/*
 * Shows a horizontal strip of product images from a list of URLs, one ImageView per entry, each
 * forced to the height given at construction. ProductsAdapter builds a new one on each detail bind
 * and passes the screen width as that height.
 */
package com.bravenex.bravenex.main.adapters;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.bravenex.bravenex.R;

import java.util.ArrayList;

public class ProductImagesAlbumAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private Context context;
    private ArrayList<String> images;
    private int imagesHeight;

    /**
     * Swaps the list by reference and does not notify, so rows change only after the caller
     * notifies the adapter.
     */
    public void setSliders(ArrayList<String> images){
        this.images = images;
    }

    public ProductImagesAlbumAdapter(Context context, ArrayList<String> images, int imagesHeight) {
        this.context = context;
        this.images = images;
        this.imagesHeight = imagesHeight;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

        LayoutInflater inflater = LayoutInflater.from(context.getApplicationContext());

        return new SliderViewHolder(inflater.inflate(R.layout.item_slider, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {

        SliderViewHolder sliderViewHolder = (SliderViewHolder) holder;

        // Caches the downloaded source data on disk, so a revisited product's images can load
        // without a new download.
        Glide.with(context)
                .load(images.get(position))
                .apply(new RequestOptions()
                        .diskCacheStrategy(DiskCacheStrategy.DATA))
                .into(sliderViewHolder.sliderImage);


    }

    @Override
    public int getItemCount() {
        return images.size();
    }

    @Override
    public int getItemViewType(int position) {
        return 0;
    }

    class SliderViewHolder extends RecyclerView.ViewHolder {

        private ImageView sliderImage;

        SliderViewHolder(View view) {
            super(view);
            sliderImage = view.findViewById(R.id.img_slider_image);
            // The height goes on the layout params before the first layout, so each slide is
            // imagesHeight pixels tall whatever the layout file says.
            sliderImage.getLayoutParams().height = imagesHeight;
        }
    }

}
