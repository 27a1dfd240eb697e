package com.bravenex.bravenex.main.adapters;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.bravenex.bravenex.R;
import com.bravenex.bravenex.models.DatumSlider;

import java.util.ArrayList;

/**
 * Shows advertisement slides. Tapping one opens its visit URL in whatever app handles ACTION_VIEW.
 */
public class SliderAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private ArrayList<DatumSlider> sliders;
    private Context context;
    /**
     * The auto-scroll chain of the last call; a chain that is no longer this one ends at its next
     * tick.
     */
    private Runnable autoScroll;
    /**
     * Starts auto-scrolling. Each call replaces the chain of the call before. The chain reposts
     * itself through the RecyclerView every interval, so it waits while the view is off the
     * window and ends with it. It does nothing for null arguments or fewer than two slides.
     */
    public void setRVAndLayoutManager(final RecyclerView recyclerView, final GridLayoutManager layoutManager) {
        if (recyclerView == null || layoutManager == null)
            return;

        // In milliseconds, so 7000 means one slide every seven seconds.
        final int timeInterval = 7000;
        if (sliders.size() < 2) {
            return;
        }

        // Scrolls to the next slide right away, then again every interval, wrapping to the first one
        autoScroll = new Runnable() {
            @Override
            public void run() {
                if (autoScroll != this)
                    return;
                // NO_POSITION (-1) before layout gives next slide 0. With 3 slides, a first
                // visible position of 2 gives 3, which wraps to 0.
                int firstItemPos = layoutManager.findFirstVisibleItemPosition();
                int nextSlidePos = firstItemPos + 1;
                if (nextSlidePos < sliders.size()) {
                    recyclerView.smoothScrollToPosition(nextSlidePos);
                } else {
                    recyclerView.smoothScrollToPosition(0);
                }
                // sliders is read on each tick, so a list swapped in by setSliders is used from
                // the next tick.
                recyclerView.postDelayed(this, timeInterval);
            }
        };
        autoScroll.run();
    }

    public SliderAdapter(Context context, ArrayList<DatumSlider> newSliders){

        this.context = context;
        this.sliders = newSliders;
    }

    /**
     * This only replaces the list; the caller must notify the adapter.
     */
    public void setSliders(ArrayList<DatumSlider> sliders) {
        this.sliders = sliders;
    }

    @Override
    public int getItemViewType(int position) {
        return 0;
    }
    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inf = LayoutInflater.from(context.getApplicationContext());
        View newView = inf.inflate(R.layout.item_slider,parent, false);
        return new SliderViewHolder(newView);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof SliderViewHolder && context != null) {
            final DatumSlider slider = sliders.get(position);

            RequestBuilder<Drawable> builder =
                    Glide.with(context)
                            .load(slider.getFileName())
                            .apply(new RequestOptions()
                                    .diskCacheStrategy(DiskCacheStrategy.DATA));

            SliderViewHolder sliderHolder = (SliderViewHolder) holder;
            builder.into(sliderHolder.sliderImage);

            sliderHolder.sliderImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    context.startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse("https://social-app.example/web/visit-advertisement-url/" + slider.getId().toString())));
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        return sliders.size();
    }

    class SliderViewHolder extends RecyclerView.ViewHolder{
        private ImageView sliderImage;

        SliderViewHolder(View itemView) {
            super(itemView);
            this.sliderImage = itemView.findViewById(R.id.img_slider_image);
        }
    }
}
