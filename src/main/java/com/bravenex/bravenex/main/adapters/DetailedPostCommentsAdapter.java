/*
 * Lists a post's comments as single-line rows. Each row is rendered by TextUtils.setTextViewHTML
 * from the comment's text with a clickable username, and there is only one row type and no click
 * handling here.
 */
package com.bravenex.bravenex.main.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bravenex.bravenex.R;
import com.bravenex.bravenex.models.Comment;
import com.bravenex.bravenex.utility.TextUtils;

import java.util.List;

public class DetailedPostCommentsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private Context context;
    private List<Comment> comments;

    public DetailedPostCommentsAdapter(Context context, List<Comment> comments) {
        this.context = context;
        this.comments = comments;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflates with the application context rather than the context passed in.
        LayoutInflater inflater = LayoutInflater.from(context.getApplicationContext());
        View view = inflater.inflate(R.layout.single_line_comment, parent, false);
        return new CommentViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast holds because getItemViewType always returns one type, so every holder comes
        // from onCreateViewHolder.
        CommentViewHolder commentViewHolder = (CommentViewHolder) holder;
        Comment comment = comments.get(position);
        TextUtils.setTextViewHTML(commentViewHolder.txtComment, comment.getCommentWithClickableUsername());
    }

    @Override
    public int getItemCount() {
        return comments.size();
    }

    @Override
    public int getItemViewType(int position) {
        // A constant 0 matches the one holder type created above.
        return 0;
    }

    public class CommentViewHolder extends RecyclerView.ViewHolder {
        TextView txtComment;

        public CommentViewHolder(View itemView) {
            super(itemView);
            txtComment = itemView.findViewById(R.id.txt_comment);
        }
    }
}
