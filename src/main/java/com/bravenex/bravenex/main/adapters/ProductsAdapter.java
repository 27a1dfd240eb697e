/*
 * Shows a selected product's details above a list of other products to switch to. Position 0 is
 * always the detail row for the field productForTag, and each position n above 0 shows
 * productForTags[n - 1]. The detail row builds a nested horizontal image strip with a snap helper,
 * and uses a TabLayout as its page indicator. Tapping another product makes it the selected one,
 * reports it through ProductForTagChangeListener, and rebinds every row so the detail row shows
 * it.
 */
package com.bravenex.bravenex.main.adapters;

import android.content.Intent;
import android.graphics.Paint;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.LinearSnapHelper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SnapHelper;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.bravenex.bravenex.R;
import com.bravenex.bravenex.interfaces.ProductForTagChangeListener;
import com.bravenex.bravenex.main.MainActivity;
import com.bravenex.bravenex.models.ProductForTag;

import java.util.ArrayList;

public class ProductsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * The product shown in the detail row; replaced when another row is tapped.
     */
    private ProductForTag productForTag;
    private ArrayList<ProductForTag> productForTags;
    private Fragment fragment;
    private MainActivity context;
    private ProductForTagChangeListener productForTagChangeListener;

    /**
     * Screen width in pixels, read once at construction and passed as the height of every slide in
     * the detail image strip.
     */
    private final int displayWidth;

    public ProductsAdapter(Fragment fragment, ArrayList<ProductForTag> productForTags, ProductForTag productForTag
            , ProductForTagChangeListener productForTagChangeListener) {
        this.fragment = fragment;
        // The fragment must be attached to a MainActivity; that activity's window manager supplies
        // the display metrics.
        this.context = (MainActivity) fragment.getActivity();
        this.productForTags = productForTags;
        this.productForTag = productForTag;
        this.productForTagChangeListener = productForTagChangeListener;

        DisplayMetrics metrics = new DisplayMetrics();
        context.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        displayWidth = metrics.widthPixels;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(context);
        // 0: selected product details, 1: other products
        switch (viewType) {
            case 0:
                return new ProductDetailViewHolder(inflater.inflate(R.layout.product_details_item, parent, false));
            case 1:
                return new ProductOverallInfoViewHolder(inflater.inflate(R.layout.product_overall_info_item, parent, false));
            default:
                throw new IllegalArgumentException();
        }
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {

        if (holder instanceof ProductDetailViewHolder) {

            final ProductDetailViewHolder viewHolder = (ProductDetailViewHolder) holder;
            final LinearLayoutManager layoutManager = new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false);
            // A new layout manager, image adapter and snap helper are made on every bind, so
            // nothing from the previous product's strip is reused.
            final ProductImagesAlbumAdapter adapter = new ProductImagesAlbumAdapter(context, this.productForTag.getImages(), displayWidth);
            SnapHelper snapHelper = new LinearSnapHelper();


            // attachToRecyclerView throws if an OnFlingListener is already set, for example by the
            // SnapHelper from an earlier bind, so it is cleared first. The scroll listeners of an
            // earlier bind (its SnapHelper's and the indicator's) are dropped too.
            viewHolder.rvProductImages.setOnFlingListener(null);
            viewHolder.rvProductImages.clearOnScrollListeners();
            snapHelper.attachToRecyclerView(viewHolder.rvProductImages);

            // One tab per image, cleared first so a product with fewer images keeps no stale tabs;
            // with 4 images the indicator has tabs 0 to 3.
            viewHolder.tlIndicator.removeAllTabs();
            for (int i = 0; i < this.productForTag.getImages().size(); i++) {
                viewHolder.tlIndicator.addTab(viewHolder.tlIndicator.newTab());
            }

            viewHolder.rvProductImages.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                    super.onScrollStateChanged(recyclerView, newState);
                    if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                        // When scrolling stops, the last visible image's position selects the tab;
                        // if the strip settles with image 2 of 4 as the last visible one, tab 2 is
                        // highlighted.
                        viewHolder.tlIndicator.setScrollPosition(layoutManager.findLastVisibleItemPosition(), 0, true);
                    }
                }
            });

            // The new strip starts at image 0, so the indicator is reset to match.
            viewHolder.tlIndicator.setScrollPosition(0, 0, true);

            viewHolder.rvProductImages.setLayoutManager(layoutManager);
            viewHolder.rvProductImages.setAdapter(adapter);

            viewHolder.txtTitle.setText(this.productForTag.getDisplayText());
            viewHolder.txtPrice.setText(String.valueOf(productForTag.getFinalPrice()));
            viewHolder.txtOldPrice.setText(this.productForTag.getPrice());

            viewHolder.txtOldPrice.setPaintFlags(viewHolder.txtOldPrice.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
            // Discount must be an integer string, since Integer.parseInt throws
            // NumberFormatException otherwise. A zero discount hides the struck-through old price
            // and any other value shows it. Visibility is set on every bind because holders are
            // recycled.
            if (Integer.parseInt(productForTag.getDiscount()) == 0) {
                viewHolder.txtOldPrice.setVisibility(View.GONE);
            } else
                viewHolder.txtOldPrice.setVisibility(View.VISIBLE);

            viewHolder.btnViewOnWebsite.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Opens the website link with an app that handles ACTION_VIEW for that URI;
                    // startActivity throws ActivityNotFoundException when no app can.
                    context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(productForTag.getWebsiteLink())));
                }
            });
        } else {

            // Rows after the detail row are offset by one: with 5 products the adapter has 6 rows,
            // and position 3 shows productForTags.get(2).
            final ProductForTag productForTag = productForTags.get(position - 1);
            final ProductOverallInfoViewHolder productHolder = (ProductOverallInfoViewHolder) holder;

            RequestOptions options = new RequestOptions()
                    .placeholder(R.drawable.lazy_back)
                    .diskCacheStrategy(DiskCacheStrategy.DATA)
                    .dontAnimate();

            // The first image is the thumbnail, so each listed product needs at least one image.
            Glide.with(fragment)
                    .load(productForTag.getImages().get(0))
                    .apply(options)
                    .into(productHolder.imgProductImage);

            productHolder.txtTitle.setText(productForTag.getDisplayText());
            productHolder.txtPrice.setText(String.valueOf(productForTag.getFinalPrice()));
            productHolder.txtOldPrice.setText(productForTag.getPrice());

            productHolder.txtOldPrice.setPaintFlags(productHolder.txtOldPrice.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);

            productHolder.llRoot.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // ProductsAdapter.this is needed because the local productForTag shadows the
                    // field. notifyDataSetChanged then rebinds row 0 with the new selection; the
                    // list rows, including the tapped product, keep their contents.
                    ProductsAdapter.this.productForTag = productForTag;
                    productForTagChangeListener.productForTagChanged(productForTag);
                    notifyDataSetChanged();
                }
            });
            if (Integer.parseInt(productForTag.getDiscount()) == 0) {
                productHolder.txtOldPrice.setVisibility(View.GONE);
            } else
                productHolder.txtOldPrice.setVisibility(View.VISIBLE);

        }
    }

    @Override
    public int getItemCount() {
        // The extra row is the detail row, so an empty list still shows the selected product.
        return productForTags.size() + 1;
    }

    @Override
    public int getItemViewType(int position) {
        // Only position 0 gets the detail type; both values match the cases in onCreateViewHolder.
        if (position == 0) return 0;
        else
            return 1;
    }

    public static class ProductOverallInfoViewHolder extends RecyclerView.ViewHolder {
        ImageView imgProductImage;
        TextView txtTitle;
        TextView txtPrice;
        TextView txtOldPrice;
        LinearLayout llRoot;

        ProductOverallInfoViewHolder(View view) {
            super(view);
            imgProductImage = view.findViewById(R.id.img_product_image);
            txtTitle = view.findViewById(R.id.txt_product_title);
            txtPrice = view.findViewById(R.id.txt_price);
            txtOldPrice = view.findViewById(R.id.txt_old_price);
            llRoot = view.findViewById(R.id.ll_root);
        }
    }

    public static class ProductDetailViewHolder extends RecyclerView.ViewHolder {
        RecyclerView rvProductImages;
        TabLayout tlIndicator;
        TextView txtTitle;
        TextView txtPrice;
        TextView txtOldPrice;
        Button btnViewOnWebsite;
        RelativeLayout rlRoot;

        ProductDetailViewHolder(View view) {
            super(view);
            rvProductImages = view.findViewById(R.id.rv_product_images);
            tlIndicator = view.findViewById(R.id.tl_indicator);
            txtTitle = view.findViewById(R.id.txt_product_title);
            txtPrice = view.findViewById(R.id.txt_price);
            txtOldPrice = view.findViewById(R.id.txt_old_price);
            btnViewOnWebsite = view.findViewById(R.id.btn_view_on_website);
            rlRoot = view.findViewById(R.id.rl_root);
        }
    }


}
