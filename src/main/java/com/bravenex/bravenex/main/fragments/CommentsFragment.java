/*
 * Shows the comments of one post, loads them from the server page by page, and posts new ones.
 * loadData queues loadDataFromServer on the RecyclerView, which sends a GET request with a start
 * offset. handleResponse, also queued on the view, either replaces the comment list (offset 0) or
 * appends to it; the adapter uses that same list. A null entry at the end of the list stands for
 * the loading or error footer row, and loadingState decides whether another request may start.
 * setPostComments copies the first few comments and the comment count onto the Post after a send,
 * after a first-page load and before state is saved; the saved state is held on MainActivity's
 * stack, with only its key in the bundle.
 */
package com.bravenex.bravenex.main.fragments;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.MultiAutoCompleteTextView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.bravenex.bravenex.R;
import com.bravenex.bravenex.api.APIService;
import com.bravenex.bravenex.main.MainActivity;
import com.bravenex.bravenex.main.adapters.CommentsAdapter;
import com.bravenex.bravenex.models.BasicResponse;
import com.bravenex.bravenex.models.Comment;
import com.bravenex.bravenex.models.CommentsDatum;
import com.bravenex.bravenex.models.Post;
import com.bravenex.bravenex.models.User;
import com.bravenex.bravenex.types.DataLoadingState;
import com.bravenex.bravenex.utility.AutocompleteFilter;
import com.bravenex.bravenex.utility.CustomTokenizer;
import com.bravenex.bravenex.utility.Utils;

import io.realm.RealmList;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class CommentsFragment extends Fragment implements APIService.DataLoaderListener {
    /**
     * Shared with CommentsAdapter; a trailing null marks the footer row.
     */
    private ArrayList<CommentsDatum> comments = new ArrayList<>();
    private RecyclerView rvComments;
    private Post post;
    private CommentsAdapter adapter;
    private LinearLayoutManager layoutManager;
    private SwipeRefreshLayout srlComments;
    private MainActivity activity;
    private DataLoadingState loadingState;
    private MultiAutoCompleteTextView edtComment;
    private ProgressBar pbSending;
    private ImageView imgSendComment;
    private Gson gson = new Gson();

    public static CommentsFragment newInstance(Post post) {
        Bundle args = new Bundle();
        CommentsFragment fragment = new CommentsFragment();
        // The post is kept in a field, not in the arguments; after recreation it comes back from
        // saved state in onViewCreated.
        fragment.post = post;
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // Copies the preview onto the post first, so the saved post carries the current comments.
        setPostComments(0);
        outState.putParcelableArrayList("comments", comments);
        outState.putParcelable("post", post);
        outState.putSerializable("loadingState", loadingState);
        // The state is kept on the activity's stack; only its key goes into the bundle
        long stackKey = MainActivity.putToStack((Bundle) outState.clone());
        // The clone is taken before the clear, so the stacked copy still holds the comments, post
        // and state.
        outState.clear();
        outState.putLong("key", stackKey);
    }

    /**
     * Copies up to the first four entries, skipping nulls, onto the post as its preview and adds
     * offset to its count. For example, 10 comments and offset 1 give count + 1 and a preview of
     * entries 0 to 3. An empty list resets the count to 0 whatever the offset.
     */
    public void setPostComments(int offset) {
        if (post == null)
            return;
        if (comments.size() > 0) {
            RealmList<Comment> postComments = new RealmList<>();
            for (CommentsDatum c : comments.subList(0, comments.size() <= 4 ? comments.size() : 4)) {
                if (c == null)
                    continue;
                Comment comment = new Comment();
                comment.setComment(c.getComment());
                comment.setCreatedAt(c.getCreatedAt());
                comment.setCurrentUserIsOwner(c.getCurrentUserIsOwner());
                comment.setId(c.getId());
                comment.setPostId(c.getPostId());
                comment.setUsername(c.getUsername());
                postComments.add(comment);
            }
            post.setCommentsCount(post.getCommentsCount() + offset);
            post.setComments(postComments);
        } else {
            post.setCommentsCount(0);
            post.setComments(new RealmList<Comment>());
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        Bundle data = savedInstanceState;
        // Without a nonzero key, the bundle itself is read.
        if (savedInstanceState != null && savedInstanceState.getLong("key") != 0)
            data = MainActivity.getFromStack(savedInstanceState.getLong("key"));

        activity = (MainActivity) getActivity();
        if (data != null) {
            comments = data.getParcelableArrayList("comments");
            post = data.getParcelable("post");
            loadingState = (DataLoadingState) data.getSerializable("loadingState");
            // A restored state that was idle or loading drops its footer and becomes IDLE. An
            // IN_ERROR state keeps its footer so the error row shows again.
            if (loadingState != DataLoadingState.IN_ERROR) {
                if (comments.size() > 0)
                    if (comments.get(comments.size() - 1) == null)
                        comments.remove(comments.size() - 1);
                loadingState = DataLoadingState.IDLE;
            }
        }
        imgSendComment = view.findViewById(R.id.img_send_comment);
        rvComments = view.findViewById(R.id.rv_comments);
        srlComments = view.findViewById(R.id.srl_comments);
        edtComment = view.findViewById(R.id.edt_comment);
        pbSending = view.findViewById(R.id.pb_applying);
        // A half-transparent icon marks empty input; the watcher below switches it to full opacity
        // once the text is not blank.
        imgSendComment.setImageAlpha(125);
        edtComment.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {
                if (edtComment.getText().toString().trim().equalsIgnoreCase(""))
                    imgSendComment.setImageAlpha(125);
                else
                    imgSendComment.setImageAlpha(255);
                // Newlines are removed so the comment stays on one line; setText calls this
                // watcher again, but that pass finds no newline and stops.
                if (s.toString().contains("\n")) {
                    String text = s.toString().replace("\n", "");
                    edtComment.setText(text, TextView.BufferType.EDITABLE);
                    edtComment.setSelection(edtComment.getText().length());
                }
            }
        });
        edtComment.setTokenizer(new CustomTokenizer(new char[]{' ', '\n'}));
        edtComment.setAdapter(new AutocompleteFilter(activity, android.R.layout.simple_dropdown_item_1line, new ArrayList<User>()));
        // A hardware Enter key press sends the comment, and returning true consumes the key so no
        // newline is typed.
        edtComment.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if ((event.getAction() == KeyEvent.ACTION_DOWN) &&
                        (keyCode == KeyEvent.KEYCODE_ENTER)) {
                    sendComment();
                    return true;
                }
                return false;
            }
        });
        imgSendComment.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendComment();
            }
        });
        layoutManager = new LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false);
        // Data is fetched only on first creation; a restored fragment reuses the restored list.
        if (data == null)
            loadData(0);

        srlComments.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A refresh is ignored while a load is running. Otherwise it resets REACHED_END or
                // IN_ERROR to IDLE so loadDataFromServer will proceed, and reloads from offset 0.
                if (loadingState == DataLoadingState.IS_LOADING) return;
                loadingState = DataLoadingState.IDLE;
                loadData(0);
            }
        });
        adapter = new CommentsAdapter(this, comments);
        rvComments.setAdapter(adapter);
        rvComments.setLayoutManager(layoutManager);
        // The tab bar stays hidden while comments show; onDestroy makes it visible again.
        activity.setTabLayoutVisible(false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        activity.setTabLayoutVisible(true);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_comments, container, false);
    }

    /**
     * Blank text is ignored, and so is a send while the spinner shows an earlier one pending. The
     * send icon is replaced by a spinner until the response arrives. Only a success carrying data
     * inserts the comment at the top and raises the post count by 1.
     */
    private synchronized void sendComment() {
        if (edtComment.getText().toString().trim().equalsIgnoreCase("") || pbSending.getVisibility() == View.VISIBLE) {
            return;
        }
        imgSendComment.setVisibility(View.GONE);
        pbSending.setVisibility(View.VISIBLE);
        HashMap<String, String> body = new HashMap<>();
        // Assumes the post and its id are set; loadDataFromServer checks this, but this method
        // does not.
        body.put("post_id", post.getId().toString());
        body.put("text", edtComment.getText().toString().trim());
        APIService.getInstance().simplePostRequest("api/add-comment", new HashMap<String, String>(), body, new APIService.BasicResponseListener() {
            @Override
            public void onResponse(BasicResponse response) {
                if (response.getStatus().equalsIgnoreCase("success")) {
                    if (response.getData() != null) {
                        // The response data is turned back into JSON and then parsed into a
                        // CommentsDatum.
                        CommentsDatum comment = gson.fromJson(gson.toJson(response.getData()), new TypeToken<CommentsDatum>() {
                        }.getType());
                        comments.add(0, comment);
                        adapter.notifyItemInserted(0);
                        rvComments.scrollToPosition(0);
                        edtComment.setText("");
                        // Offset 1 raises the post's comment count for the new comment.
                        setPostComments(1);
                    }
                } else
                    Utils.showMessage(activity, response.getMessage(), Toast.LENGTH_SHORT);
                // The spinner is swapped back for the send icon after both success and failure
                // responses.
                pbSending.setVisibility(View.GONE);
                imgSendComment.setVisibility(View.VISIBLE);
            }
        });
    }

    private synchronized void loadDataFromServer(final int position) {
        if (post == null || post.getId() == null || post.getId() < 1) {
            Utils.showMessage(activity, activity.getString(R.string.selected_post_is_not_valid), Toast.LENGTH_SHORT);
            return;
        }
        // REACHED_END blocks further paging; only a refresh resets it.
        if (loadingState == DataLoadingState.IS_LOADING || loadingState == DataLoadingState.REACHED_END) {
            srlComments.setRefreshing(false);
            return;
        }
        // A null entry shows the loading row at the end of the list
        if (!srlComments.isRefreshing()) {
            // In IN_ERROR the footer already exists and is rebound to show loading again.
            // Otherwise a footer is added unless one is already there. A swipe refresh adds no
            // footer.
            if (loadingState != DataLoadingState.IN_ERROR)
                if (comments.size() == 0 || comments.get(comments.size() - 1) != null)
                    comments.add(null);
            if (loadingState != DataLoadingState.IN_ERROR)
                adapter.notifyItemInserted(comments.size() - 1);
            else
                adapter.notifyItemChanged(comments.size() - 1);
        }

        // Set before the request, so calls made while it is in flight stop at the check above.
        loadingState = DataLoadingState.IS_LOADING;
        HashMap<String, String> query = new HashMap<>();
        query.put("post_id", post.getId().toString());
        query.put("start", String.valueOf(position));
        query.put("start_time", String.valueOf(0));
        APIService.getInstance().simpleGetRequest("api/get-more-comment", query, new APIService.BasicResponseListener() {
            @Override
            public void onResponse(final BasicResponse basicResponse) {
                // The response is handled through the view's queue because it changes views and
                // the adapter.
                rvComments.post(new Runnable() {
                    @Override
                    public void run() {
                        handleResponse(basicResponse, position);
                    }
                });

            }
        });
    }

    private void handleResponse(BasicResponse response, int position) {
        srlComments.setRefreshing(false);

        if (response.getStatus().equalsIgnoreCase("success")) {
            // Offset 0 replaces the whole list, footer included. Later pages first drop the
            // trailing footer: with 10 comments and a footer, the size falls from 11 to 10 and
            // index 10 is reported removed.
            if (position == 0) {
                comments.clear();
                adapter.notifyDataSetChanged();
            } else {
                comments.remove(comments.size() - 1);
                adapter.notifyItemRemoved(comments.size());
            }
            loadingState = DataLoadingState.IDLE;
            if (response.getData() != null) {
                ArrayList<CommentsDatum> loadedComments = gson.fromJson(gson.toJson(response.getData()), new TypeToken<List<CommentsDatum>>() {
                }.getType());
                comments.addAll(loadedComments);
                // With 10 existing comments and 5 loaded, the inserted range starts at index 10
                // and has 5 items.
                adapter.notifyItemRangeInserted(comments.size() - loadedComments.size(), loadedComments.size());
                // An empty page or null data marks the end, so no more pages are requested.
                if (loadedComments.size() == 0)
                    loadingState = DataLoadingState.REACHED_END;
                // After a first-page load the post preview is refreshed without changing its
                // count.
                if (position == 0)
                    setPostComments(0);
            } else
                loadingState = DataLoadingState.REACHED_END;
        } else {
            // Set before the footer is touched, so the rebound footer row shows the error state.
            loadingState = DataLoadingState.IN_ERROR;
            // On failure, the trailing row is kept and rebound after the state becomes IN_ERROR. A
            // swipe refresh added none, so one is added here.
            if (comments.size() == 0 || comments.get(comments.size() - 1) != null) {
                comments.add(null);
                adapter.notifyItemInserted(comments.size() - 1);
            } else
                adapter.notifyItemChanged(comments.size() - 1);
        }
    }

    @Override
    public void loadData(final int position) {
        // Defers the load to the view's message queue, so it runs on the UI thread after the
        // current work.
        rvComments.post(new Runnable() {
            @Override
            public void run() {
                loadDataFromServer(position);
            }
        });
    }

    public DataLoadingState getLoadingState() {
        return loadingState;
    }

    public void addTextToEditText(String text) {
        // Appends the text after a space and adds a trailing space, then puts the cursor at the
        // end.
        edtComment.setText(String.format("%s %s ", edtComment.getText().toString(), text));
        edtComment.requestFocus();
        edtComment.setSelection(edtComment.getText().length());
    }
}
