/*
 * Shows a paged list of tags, each with a hashtag icon, its name and its post count, and opens a
 * HomeFragment searching by that tag when a row is tapped. Paging is driven by binding: binding
 * one of the last two rows while the fragment reports IDLE asks the fragment to load more. A null
 * entry in the shared list stands for the footer, drawn as a spinner while the fragment is loading
 * and as a retry row otherwise. The fragment owns both the list, held here by reference, and the
 * loading state, so what it adds or removes shows once the adapter is notified.
 */
package com.bravenex.bravenex.main.adapters;

import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.bravenex.bravenex.R;
import com.bravenex.bravenex.main.MainActivity;
import com.bravenex.bravenex.main.fragments.HomeFragment;
import com.bravenex.bravenex.main.fragments.TagListFragment;
import com.bravenex.bravenex.models.TagsResult;
import com.bravenex.bravenex.types.DataLoadingState;
import com.bravenex.bravenex.types.RVCommonViewTypes;
import com.bravenex.bravenex.viewholders.InErrorViewHolder;
import com.bravenex.bravenex.viewholders.IsLoadingViewHolder;

import java.util.ArrayList;
import java.util.HashMap;

public class TagsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    public static class TagsViewHolder extends RecyclerView.ViewHolder {
        RelativeLayout rlRoot;
        ImageView imgTag;
        TextView txtTagName, txtPostsCount;

        TagsViewHolder(View viewRoot) {
            super(viewRoot);
            this.rlRoot = viewRoot.findViewById(R.id.rl_root);
            this.imgTag = viewRoot.findViewById(R.id.img_tag);
            this.txtTagName = viewRoot.findViewById(R.id.txt_tag_name);
            this.txtPostsCount = viewRoot.findViewById(R.id.txt_posts_count);
        }
    }

    /**
     * Same list object the fragment passed in; a null entry marks the footer row instead of a tag.
     */
    private ArrayList<TagsResult> tags;
    private MainActivity context;
    /**
     * Source of the loading state and of loadData, used both for paging and for the footer's look.
     */
    private TagListFragment fragment;

    public TagsAdapter(TagListFragment fragment,
                       MainActivity newContext,
                       ArrayList<TagsResult> newTags) {
        this.fragment = fragment;
        context = newContext;
        tags = newTags;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Types 0, IS_LOADING and IN_ERROR are the only ones getItemViewType returns, so the
        // default branch throws only for a type this adapter never produces.
        LayoutInflater inf = LayoutInflater.from(context);
        switch (viewType) {
            case 0:
                return new TagsViewHolder(inf.inflate(R.layout.tag_item, parent, false));
            case RVCommonViewTypes.IS_LOADING:
                return new IsLoadingViewHolder(inf.inflate(R.layout.is_loading_view, parent, false));
            case RVCommonViewTypes.IN_ERROR:
                return new InErrorViewHolder(inf.inflate(R.layout.item_refresh_frag, parent, false));
            default:
                throw new IllegalArgumentException();
        }
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // Fires for the last two positions: with 20 entries, 20 - 3 = 17, so binding 18 or 19
        // triggers it. The IDLE check keeps rebinding during a load from sending duplicate
        // requests. The size passed counts a null footer if one is present.
        if (position > tags.size() - 3) {
            if (fragment.getLoadingState() == DataLoadingState.IDLE) {
                fragment.loadData(tags.size());
            }
        }
        if (holder instanceof InErrorViewHolder) {
            InErrorViewHolder errorHolder = (InErrorViewHolder) holder;

            // Retry passes size - 1; when the footer is the last entry that is the count of real
            // tags, e.g. 21 entries give 20.
            errorHolder.imgRetry.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    fragment.loadData(tags.size() - 1);
                }
            });
        }
        if (holder instanceof TagsViewHolder) {
            final TagsViewHolder tagHolder = (TagsViewHolder) holder;
            final TagsResult tag = tags.get(position);

            // Every row gets the same hashtag drawable, loaded through Glide only so it comes out
            // circle-cropped.
            Glide.with(context)
                    .load(ContextCompat.getDrawable(context, R.drawable.hashtag))
                    .apply(new RequestOptions()
                            .circleCrop())
                    .into(tagHolder.imgTag);

            tagHolder.txtTagName.setText(tag.getName());
            // String.format without a locale uses the device's default locale for the digits.
            tagHolder.txtPostsCount.setText(String.format("%d", tag.getCount()));

            tagHolder.rlRoot.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The tag search is passed as a two-entry map to a new HomeFragment rather
                    // than filtering this list.
                    HashMap<String, String> searchTerm = new HashMap<>();
                    searchTerm.put("search_by", "tag");
                    searchTerm.put("search_term", tag.getName());
                    context.showFragment(HomeFragment.newInstance(true, false, searchTerm, false));
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        // Counts the null footer as a row when one is present.
        return tags.size();
    }

    @Override
    public int getItemViewType(int position) {
        // The footer's type is decided from the fragment's state at the time of this call, so
        // after a state change that position must be notified again to switch between spinner and
        // retry.
        if (tags.get(position) != null) {
            return 0;
        }
        if (fragment.getLoadingState() == DataLoadingState.IS_LOADING) {
            return RVCommonViewTypes.IS_LOADING;
        }
        return RVCommonViewTypes.IN_ERROR;
    }
}
