/*
 * Shows a paged list of products to pick in a tag screen, with one row per non-null entry and a
 * footer row for a null entry. The caller owns the list and appends pages and a null placeholder
 * to it. Binding rows near the end asks loaderListener for the next page. loadingStateGetter
 * decides whether to ask, and whether the footer shows a spinner or a retry button. A tap on a
 * product row goes to the owning fragment only when it is a TagPeopleFragment.
 */
package com.bravenex.bravenex.main.adapters;

import android.graphics.Paint;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.RequestOptions;
import com.bravenex.bravenex.R;
import com.bravenex.bravenex.api.APIService;
import com.bravenex.bravenex.main.MainActivity;
import com.bravenex.bravenex.main.fragments.TagPeopleFragment;
import com.bravenex.bravenex.models.ProductForTag;
import com.bravenex.bravenex.types.DataLoadingState;
import com.bravenex.bravenex.types.RVCommonViewTypes;
import com.bravenex.bravenex.viewholders.InErrorViewHolder;
import com.bravenex.bravenex.viewholders.IsLoadingViewHolder;

import java.util.ArrayList;

public class ProductForTagsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {


    /**
     * Held by reference, so entries the caller adds or replaces show up once it notifies this
     * adapter; a null element stands for the footer row.
     */
    private ArrayList<ProductForTag> productForTags;
    private APIService.DataLoaderListener loaderListener;
    private APIService.DataLoadingStateGetter loadingStateGetter;
    private Fragment fragment;
    private MainActivity context;

    public ProductForTagsAdapter(Fragment fragment, ArrayList<ProductForTag> productForTags
            , APIService.DataLoaderListener loaderListener, APIService.DataLoadingStateGetter loadingStateGetter) {
        this.fragment = fragment;
        // The fragment must be attached to a MainActivity when the adapter is built, or this cast
        // fails; that activity inflates every row.
        this.context = (MainActivity) fragment.getActivity();
        this.productForTags = productForTags;
        this.loaderListener = loaderListener;
        this.loadingStateGetter = loadingStateGetter;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(context);

        // -2: error row, -1: loading row, 0: product row
        switch (viewType) {
            case RVCommonViewTypes.IN_ERROR:
                return new InErrorViewHolder(inflater.inflate(R.layout.item_refresh_frag, parent, false));
            case RVCommonViewTypes.IS_LOADING:
                return new IsLoadingViewHolder(inflater.inflate(R.layout.is_loading_view, parent, false));
            case 0:
                return new ProductForTagViewHolder(inflater.inflate(R.layout.product_for_tag_item, parent, false));
            default:
                throw new IllegalArgumentException();
        }
    }

    @Override
    public void onBindViewHolder(@NonNull final RecyclerView.ViewHolder holder, int position) {

        // Prefetch: once one of the last two positions binds and no load is running, the next page
        // is requested from offset size. With 20 entries, binding position 18 or 19 calls
        // loadData(20); the IDLE check keeps rebinds from asking again while a load runs.
        if (position > productForTags.size() - 3 && loadingStateGetter.getLoadingState() == DataLoadingState.IDLE) {
            loaderListener.loadData(productForTags.size());
        }

        if (holder instanceof InErrorViewHolder) {
            ((InErrorViewHolder) holder).imgRetry.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The last entry is the null footer, so size - 1 is the count of real
                    // products; with 20 products plus the footer, retry reloads from offset 20.
                    loaderListener.loadData(productForTags.size() - 1);
                }
            });

        }

        if (holder instanceof ProductForTagViewHolder) {

            final ProductForTagViewHolder productHolder = (ProductForTagViewHolder) holder;
            // Reached only for non-null entries, since null entries get the loading or error
            // types; the product needs at least one image for get(0).
            final ProductForTag productForTag = productForTags.get(position);

            // Rounds corners with a radius of 10 pixels, shows a placeholder while loading, caches
            // the source data on disk and skips Glide's crossfade.
            RequestOptions options = new RequestOptions()
                    .transform(new RoundedCorners(10))
                    .placeholder(R.drawable.lazy_back)
                    .diskCacheStrategy(DiskCacheStrategy.DATA)
                    .dontAnimate();

            // Glide.with(fragment) ties the request to the fragment's lifecycle.
            Glide.with(fragment)
                    .load(productForTag.getImages().get(0))
                    .apply(options)
                    .into(productHolder.imgProductImage);

            productHolder.txtTitle.setText(productForTags.get(position).getDisplayText());
            productHolder.txtPrice.setText(String.valueOf(productForTags.get(position).getFinalPrice()));
            productHolder.txtOldPrice.setText(productForTags.get(position).getPrice());
            productHolder.txtOldPrice.setPaintFlags(productHolder.txtOldPrice.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);

            productHolder.rlRoot.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // With any owner other than TagPeopleFragment the tap does nothing.
                    if(fragment instanceof TagPeopleFragment) ((TagPeopleFragment) fragment).productSelected(productForTag);
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        return productForTags.size();
    }

    @Override
    public int getItemViewType(int position) {

        // A null entry is the footer: a spinner while a load is running, and a retry row in every
        // other state, including IDLE.
        if (productForTags.get(position) != null) {
            return 0;
        } else {
            if (loadingStateGetter.getLoadingState() == DataLoadingState.IS_LOADING) {
                return RVCommonViewTypes.IS_LOADING;
            } else
                return RVCommonViewTypes.IN_ERROR;
        }
    }


    public static class ProductForTagViewHolder extends RecyclerView.ViewHolder {
        ImageView imgProductImage;
        TextView txtTitle;
        TextView txtPrice;
        TextView txtOldPrice;
        RelativeLayout rlRoot;

        ProductForTagViewHolder(View view) {
            super(view);
            imgProductImage = view.findViewById(R.id.img_product_image);
            txtTitle = view.findViewById(R.id.txt_title);
            txtPrice = view.findViewById(R.id.txt_price);
            txtOldPrice = view.findViewById(R.id.txt_old_price);
            rlRoot = view.findViewById(R.id.rl_root);
        }
    }
}
