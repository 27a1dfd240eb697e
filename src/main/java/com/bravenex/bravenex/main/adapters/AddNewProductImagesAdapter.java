/*
 * Shows the chosen product image Uris as tiles followed by one extra add tile, so the adapter has
 * images.size() + 1 items. Tapping the add tile calls LoadImageListener.getMedia unless five
 * images are already present. Tapping an image's remove icon asks for confirmation, then deletes
 * that Uri from the list and rebinds everything. The constructor keeps a reference to the caller's
 * ArrayList, so removals made here and additions made by the caller act on the same object, and
 * the caller must notify the adapter after adding.
 */
package com.bravenex.bravenex.main.adapters;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.RequestOptions;
import com.bravenex.bravenex.R;
import com.bravenex.bravenex.interfaces.LoadImageListener;
import com.bravenex.bravenex.main.MainActivity;
import com.bravenex.bravenex.utility.Utils;

import java.util.ArrayList;

public class AddNewProductImagesAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * The add tile stops requesting more media once this list holds five entries.
     */
    private ArrayList<Uri> images;
    private MainActivity context;
    private Fragment fragment;

    private LoadImageListener loadImageListener;

    public AddNewProductImagesAdapter(Fragment fragment, ArrayList<Uri> images, LoadImageListener loadImageListener) {
        this.fragment = fragment;
        // The cast throws ClassCastException if the fragment's activity is not a MainActivity.
        context = (MainActivity) fragment.getActivity();
        this.images = images;
        this.loadImageListener = loadImageListener;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater layoutInflater = LayoutInflater.from(context);
        return new NewProductImageViewHolder(layoutInflater
                        .inflate(R.layout.new_product_image_item
                                , parent
                                , false));
    }

    @Override
    public void onBindViewHolder(@NonNull final RecyclerView.ViewHolder holder, final int position) {

        final NewProductImageViewHolder viewHolder = ((NewProductImageViewHolder) holder);

//      in this case show the + icon
        if (position == images.size()) {
            viewHolder.imgProductImage
                    .setImageDrawable(ContextCompat.getDrawable(context, R.drawable.plus_icon));
            viewHolder.imgProductImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The limit is checked at tap time. With exactly five images the tile still
                    // shows but only displays a message; with four it calls getMedia.
                    if (images.size() == 5) {
                        Utils.showMessage(
                                context,
                                context.getString(R.string.maximum_allowed_images_for_new_product_is_5_image),
                                Toast.LENGTH_SHORT
                        );
                        return;
                    }
                    loadImageListener.getMedia();
                }
            });
            // The add tile has nothing to remove, so a remove icon left from a recycled image tile
            // is hidden.
            viewHolder.imgRemove.setVisibility(View.GONE);
        }
//      otherwise show the images of new product
        else {
            // A recycled holder may last have been the add tile, so its remove icon is shown again
            // and its add click listener is cleared.
            viewHolder.imgRemove.setVisibility(View.VISIBLE);
            viewHolder.imgProductImage.setOnClickListener(null);
            Uri uri = images.get(position);
            // Tying Glide to the fragment cancels the load with the fragment's lifecycle.
            // RoundedCorners(10) rounds by 10 pixels, DATA caches the source bytes on disk, and
            // dontAnimate skips the crossfade when tiles rebind.
            Glide.with(fragment)
                    .load(uri)
                    .apply(new RequestOptions()
                            .transform(new RoundedCorners(10))
                            .diskCacheStrategy(DiskCacheStrategy.DATA)
                            .dontAnimate()
                    ).into(viewHolder.imgProductImage);

            viewHolder.imgRemove.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // A new Dialog is built on every tap from the alert_dialog layout, and its
                    // window background is made transparent so only the inflated layout is drawn.
                    final Dialog dialog = new Dialog(context);
                    dialog.setContentView(R.layout.alert_dialog);
                    if (dialog.getWindow() != null)
                        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

                    Button btnOK = dialog.findViewById(R.id.btn_ok);
                    Button btnCancel = dialog.findViewById(R.id.btn_cancel);
                    btnOK.setText(context.getString(R.string.yes));
                    btnCancel.setText(context.getString(R.string.no));
                    TextView txtMessage = dialog.findViewById(R.id.txt_text);
                    txtMessage.setText(context.getString(R.string.are_you_sure_from_exit));

                    btnOK.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // The position is read at confirm time from the holder rather than the
                            // bound position, because earlier removals may have shifted items.
                            // notifyDataSetChanged then rebinds every tile, including the add
                            // tile, whose position has moved.
                            images.remove(viewHolder.getAdapterPosition());
                            AddNewProductImagesAdapter.this.notifyDataSetChanged();
                            dialog.dismiss();
                        }
                    });

                    btnCancel.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            dialog.dismiss();
                        }
                    });

                    dialog.show();
                }
            });
        }
    }

    @Override
    public int getItemCount() {
//      the last item is the + item, hence the added +1
        return images.size() + 1;
    }

    /**
     * The views are looked up once per holder, so binding does not repeat findViewById.
     */
    public static class NewProductImageViewHolder extends RecyclerView.ViewHolder {
        ImageView imgProductImage, imgRemove;
        RelativeLayout rlRoot;

        NewProductImageViewHolder(View view) {
            super(view);
            imgProductImage = view.findViewById(R.id.img_product_image);
            imgRemove = view.findViewById(R.id.img_remove);
            rlRoot = view.findViewById(R.id.rl_root);
        }
    }
}
