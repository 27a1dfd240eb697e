/*
 * Shows suggested users as rows with a circular avatar and a username, and opens a user's profile
 * in a new HomeFragment when their row is tapped. The adapter keeps the caller's list by reference
 * and reads it on every count and bind. setSuggestionList swaps that list without notifying the
 * RecyclerView, so the caller has to trigger the refresh.
 */
package com.bravenex.bravenex.main.adapters;

import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.bravenex.bravenex.R;
import com.bravenex.bravenex.main.MainActivity;
import com.bravenex.bravenex.main.fragments.HomeFragment;
import com.bravenex.bravenex.models.ProfileData;
import com.bravenex.bravenex.models.SuggestionDatum;

import java.util.ArrayList;

public class SuggestionAdapter extends RecyclerView.Adapter<SuggestionAdapter.SuggestionViewHolder> {
    /**
     * Looks up the row's views once per holder, so binding a recycled row does no view searches;
     * an id missing from the layout would leave a null field and make binding throw.
     */
    class SuggestionViewHolder extends RecyclerView.ViewHolder {
        RelativeLayout rlSuggestion;
        ImageView imgSuggestion;
        TextView txtSuggestion;

        SuggestionViewHolder(View viewRoot) {
            super(viewRoot);
            this.imgSuggestion = viewRoot.findViewById(R.id.img_avatar);
            this.txtSuggestion = viewRoot.findViewById(R.id.txt_username);
            this.rlSuggestion = viewRoot.findViewById(R.id.rl_suggestion);
        }
    }

    private ArrayList<SuggestionDatum> suggestionList;
    private MainActivity context;

    public SuggestionAdapter(ArrayList<SuggestionDatum> newSuggestionList, MainActivity newContext) {
        this.suggestionList = newSuggestionList;
        this.context = newContext;
    }

    /**
     * Only replaces the reference; rows already drawn keep their old content until the adapter is
     * notified.
     */
    public void setSuggestionList(ArrayList<SuggestionDatum> suggestionList) {
        this.suggestionList = suggestionList;
    }

    @NonNull
    @Override
    public SuggestionViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Inflates with the application context rather than the activity, so the row views are
        // created with that context.
        LayoutInflater inf = LayoutInflater.from(context.getApplicationContext());
        View newView = inf.inflate(R.layout.item_home_suggestion, parent, false);
        return new SuggestionViewHolder(newView);
    }

    @Override
    public void onBindViewHolder(@NonNull SuggestionViewHolder holder, int position) {
        final SuggestionDatum suggestion = suggestionList.get(position);

        // The request is tied to the activity's lifecycle, shows the default avatar until the
        // image arrives, and caches the fetched data on disk, so the circle crop is applied again
        // on each load.
        RequestBuilder<Drawable> builder =
                Glide.with(context)
                        .load(suggestion.getAvatar())
                        .apply(new RequestOptions()
                                .placeholder(R.drawable.avatar)
                                .circleCrop()
                                .diskCacheStrategy(DiskCacheStrategy.DATA)
                                .dontAnimate());

        builder.into(holder.imgSuggestion);

        holder.txtSuggestion.setText(suggestion.getUsername());

        // Set again on every bind so a recycled row opens the user it now shows, through the final
        // suggestion captured here.
        holder.rlSuggestion.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The profile passed on has blank data with only the id filled in.
                context.showFragment(HomeFragment.newInstance(new ProfileData().initWithBlankData().setId(suggestion.getId())));
            }
        });
    }

    @Override
    public int getItemCount() {
        // One row per entry, with no extra loading or error footer.
        return suggestionList.size();
    }
}
