/*
 * Feeds a paged comment list to a CommentsFragment. A null entry in the shared comments list
 * stands for a footer row, which shows a spinner or a retry button depending on the fragment's
 * loading state. Binding a row near the end asks the fragment for the next page, so scrolling
 * drives the paging. Comment rows show avatar, name, HTML text and creation time, and link the
 * avatar and name to the author's profile. They also open an options dialog with reply, cancel
 * and, for the owner, delete; a successful delete removes the row locally and reports -1 to the
 * fragment.
 */
package com.bravenex.bravenex.main.adapters;

import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.support.annotation.NonNull;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.bravenex.bravenex.R;
import com.bravenex.bravenex.api.APIService;
import com.bravenex.bravenex.main.MainActivity;
import com.bravenex.bravenex.main.fragments.CommentsFragment;
import com.bravenex.bravenex.main.fragments.HomeFragment;
import com.bravenex.bravenex.models.BasicResponse;
import com.bravenex.bravenex.models.CommentsDatum;
import com.bravenex.bravenex.models.ProfileData;
import com.bravenex.bravenex.types.DataLoadingState;
import com.bravenex.bravenex.utility.ListUtils;
import com.bravenex.bravenex.utility.TextUtils;
import com.bravenex.bravenex.utility.Utils;
import com.bravenex.bravenex.viewholders.InErrorViewHolder;
import com.bravenex.bravenex.viewholders.IsLoadingViewHolder;

import java.util.ArrayList;
import java.util.HashMap;

public class CommentsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * The footer types are negative, so they cannot collide with the comment type 0.
     * onCreateViewHolder throws for any value other than these three.
     */
    private static final int VIEW_TYPE_COMMENT = 0;
    private static final int VIEW_TYPE_LOADING = -1;
    private static final int VIEW_TYPE_IN_ERROR = -2;

    private MainActivity context;
    private CommentsFragment fragment;
    /**
     * Shared with the fragment, which appends pages and null footer entries to it; all positions
     * here index straight into it.
     */
    private ArrayList<CommentsDatum> comments;

    public CommentsAdapter(CommentsFragment fragment, ArrayList<CommentsDatum> comments) {
        this.fragment = fragment;
        this.comments = comments;
        this.context = (MainActivity) fragment.getActivity();
    }


    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(context);
        switch (viewType) {
            case VIEW_TYPE_COMMENT:
                return new ViewHolder(inflater.inflate(R.layout.item_comments_rc, parent, false));
            case VIEW_TYPE_LOADING:
                return new IsLoadingViewHolder(inflater.inflate(R.layout.is_loading_view, parent, false));
            case VIEW_TYPE_IN_ERROR:
                return new InErrorViewHolder(inflater.inflate(R.layout.item_refresh_frag, parent, false));
        }
        throw new IllegalArgumentException();
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {

        // This triggers for the last two positions. Example: with 20 entries, binding position 18
        // or 19 (greater than 17) calls loadData(20) while the fragment is IDLE. The state check
        // stops repeated binds from firing a second request while one is in flight.
        if (position > comments.size() - 3) {
            if (fragment.getLoadingState() == DataLoadingState.IDLE) {
                fragment.loadData(comments.size());
            }
        }

        if (holder instanceof InErrorViewHolder) {
            ((InErrorViewHolder) holder).imgRetry.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The offset is one below the list size, leaving out the null entry that backs
                    // this error row.
                    fragment.loadData(comments.size() - 1);
                }
            });
        }

        if (holder instanceof ViewHolder) {

            final CommentsDatum comment = comments.get(position);
            final ViewHolder viewHolder = (ViewHolder) holder;

            // The last comment hides its separator unless the fragment is IN_ERROR; in that case
            // the separator stays visible.
            if (position == comments.size() - 1 && fragment.getLoadingState() != DataLoadingState.IN_ERROR) {
                viewHolder.separator.setVisibility(View.GONE);
            } else {
                viewHolder.separator.setVisibility(View.VISIBLE);
            }

            // Loads the comment's own avatar URL with a placeholder, a circle crop and no
            // transition, tied to the fragment's lifecycle.
            Glide.with(fragment)
                    .load(comment.getAvatar())
                    .apply(new RequestOptions()
                            .placeholder(R.drawable.avatar)
                            .circleCrop()
                            .diskCacheStrategy(DiskCacheStrategy.DATA)
                            .dontAnimate())
                    .into(viewHolder.imgAvatar);

            viewHolder.txtUsername.setText(comments.get(position).getUsername());
            viewHolder.txtComment.setText(comments.get(position).getComment());
            viewHolder.txtCreatedAt.setText(comments.get(position).getCreatedAt());


            viewHolder.imgAvatar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Both the avatar and the username open the author's profile from blank
                    // profile data that carries only the user id.
                    context.showFragment(HomeFragment.newInstance(
                            new ProfileData()
                                    .initWithBlankData()
                                    .setId(comment.getUserId()))
                    );
                }
            });

            viewHolder.txtUsername.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    context.showFragment(HomeFragment.newInstance(
                            new ProfileData()
                                    .initWithBlankData()
                                    .setId(comment.getUserId()))
                    );
                }
            });

            // Replaces the plain text set above with HTML rendered by TextUtils.
            TextUtils.setTextViewHTML(viewHolder.txtComment, comments.get(position).getComment());

            viewHolder.imgOptions.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The position is read when the click happens, not when the row was bound, so
                    // it follows any shifts in the list since then.
                    showCommentOptionsDialog(comment, viewHolder.getAdapterPosition());
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        return comments.size();
    }

    @Override
    public int getItemViewType(int position) {
        // The footer kind is chosen from the fragment's state at the moment of the call, so after
        // a state change the fragment has to notify the adapter for the row to switch. Any state
        // other than IS_LOADING, IDLE included, gives the retry row.
        if (comments.get(position) != null) {
            return VIEW_TYPE_COMMENT;
        } else {
            if (fragment.getLoadingState() == DataLoadingState.IS_LOADING) {
                return VIEW_TYPE_LOADING;
            } else {
                return VIEW_TYPE_IN_ERROR;
            }
        }
    }

    /**
     * Builds and shows the options dialog for one comment. Options are matched by their displayed
     * text, so delete, reply and cancel must be different strings.
     */
    private void showCommentOptionsDialog(final CommentsDatum comment, final int position) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.CustomAlertDialog);
        final ArrayList<String> itemList = new ArrayList<>();
        // Delete is offered only when the current user owns the comment.
        if (comment.getCurrentUserIsOwner()) {
            itemList.add(context.getString(R.string.delete));
        }
        itemList.add(context.getString(R.string.reply));
        itemList.add(context.getString(R.string.cancel));
        final ArrayAdapter<String> arrayAdapter = ListUtils.getArrayAdapter(context, itemList);
        arrayAdapter.addAll(itemList);
        builder.setAdapter(arrayAdapter,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String strName = arrayAdapter.getItem(which);
                        if (strName == null) {
                            dialog.dismiss();
                            return;
                        }
                        if (strName.equals(context.getString(R.string.delete))) {

                            HashMap<String, String> params = new HashMap<>();
                            // The server identifies the comment by its id, so getId() must be
                            // non-null.
                            params.put("comment_id", comment.getId().toString());

                            APIService.getInstance().simpleDeleteRequest("api/delete-comment", params, new APIService.BasicResponseListener() {
                                @Override
                                public void onResponse(BasicResponse response) {
                                    // The status is compared case-insensitively and must not be
                                    // null.
                                    if (response.getStatus().equalsIgnoreCase("success")) {
                                        // Found again, as rows above it may have gone meanwhile.
                                        int at = comments.indexOf(comment);
                                        // If the comment is already gone from the list, nothing is
                                        // removed or notified, but the fragment still gets -1.
                                        if (at >= 0) {
                                            comments.remove(at);
                                            notifyItemRemoved(at);
                                        }
                                        fragment.setPostComments(-1);
                                    } else {
                                        // On failure the server's message is shown as a short
                                        // toast, and the list stays as it is.
                                        Utils.showMessage(context, response.getMessage(), Toast.LENGTH_SHORT);
                                    }
                                }
                            });

                        } else if (strName.equals(context.getString(R.string.reply))) {
                            // Reply only puts "@" and the author's username into the fragment's
                            // input field; nothing is sent.
                            fragment.addTextToEditText("@" + comment.getUsername());
                        }
                        dialog.dismiss();
                    }
                });

        final AlertDialog dialog = builder.create();
        //to add custom diviver
        dialog.getListView().setDivider(new ColorDrawable(Color.GRAY)); // set color
        dialog.getListView().setDividerHeight(1); // set height
        //to fix devider
        dialog.getListView().setFooterDividersEnabled(false);
        dialog.getListView().addFooterView(new View(context));

        dialog.show();
    }

    /**
     * Caches the comment row's views once per inflation.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {

        ImageView imgOptions;
        ImageView imgAvatar;
        TextView txtComment;
        TextView txtUsername;
        TextView txtCreatedAt;
        View separator;

        public ViewHolder(View itemView) {
            super(itemView);

            imgAvatar = itemView.findViewById(R.id.img_avatar);
            imgOptions = itemView.findViewById(R.id.img_options);
            txtUsername = itemView.findViewById(R.id.txt_username);
            txtComment = itemView.findViewById(R.id.txt_comment);
            separator = itemView.findViewById(R.id.v_separator);
            txtCreatedAt = itemView.findViewById(R.id.txt_created_at);
        }
    }
}
