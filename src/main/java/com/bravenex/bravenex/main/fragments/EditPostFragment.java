/*
 * Edits the caption and tags of an existing post and sends them to the server with a PUT to
 * api/edit-post. The tags are kept in the static lists AddNewPostFragment.selectedUsers and
 * selectedProducts, which onViewCreated fills from the post in pixel positions for the current
 * screen width, and which the apply step converts back to percent. The caption is loaded from HTML
 * into the text field, sent to the server as plain text, and written back to the Post as encoded
 * HTML. On success the Post object is updated in place and the screen is closed.
 */
package com.bravenex.bravenex.main.fragments;

import android.os.Build;
import android.os.Bundle;
import android.os.Process;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.MultiAutoCompleteTextView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.bravenex.bravenex.R;
import com.bravenex.bravenex.api.APIService;
import com.bravenex.bravenex.main.MainActivity;
import com.bravenex.bravenex.models.BasicResponse;
import com.bravenex.bravenex.models.Post;
import com.bravenex.bravenex.types.PostTypes;
import com.bravenex.bravenex.utility.AutocompleteFilter;
import com.bravenex.bravenex.utility.CustomTokenizer;
import com.bravenex.bravenex.utility.TagHelper;
import com.bravenex.bravenex.utility.Utils;

import java.util.ArrayList;
import java.util.HashMap;

public class EditPostFragment extends Fragment {
    private Button btnApply;
    private ProgressBar pbApplying;
    private MultiAutoCompleteTextView edtCaption;
    private TextView tvTagPeople;
    /**
     * Set by newInstance rather than through the arguments, so after recreation it comes only from
     * the saved state.
     */
    private Post post;
    private Gson gson = new Gson();
    private MainActivity activity;
    /**
     * Screen metrics whose widthPixels is the scale for every pixel/percent tag conversion here.
     */
    private DisplayMetrics displayMetrics;

    public static EditPostFragment newInstance(Post post) {
        Bundle args = new Bundle();
        EditPostFragment fragment = new EditPostFragment();
        fragment.post = post;
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // The in-progress caption (as HTML, the form it is loaded in) and tags are written into
        // the post so they survive recreation. The process id tells a restore whether the static
        // tag lists are still this process's.
        post.setCaption(TextUtils.htmlEncode(edtCaption.getText().toString()).replace("\n", "<br>"));
        post.setUserTags(TagHelper.getUserTagsInPercent(AddNewPostFragment.selectedUsers, displayMetrics.widthPixels, true));
        outState.putParcelable("post", post);
        outState.putInt("pid", Process.myPid());
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        activity = (MainActivity) getActivity();

        displayMetrics = new DisplayMetrics();
        // Metrics must be read before the tag conversions below, which all scale by widthPixels.
        activity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

        if (savedInstanceState != null) {
            post = savedInstanceState.getParcelable("post");
            // In the same process the restored post takes its user tags from the static list,
            // which holds any tagging done since the save, rather than from the saved copy. A new
            // process starts with empty lists, so there the saved copy is kept.
            if (savedInstanceState.getInt("pid") == Process.myPid())
                post.setUserTags(TagHelper.getUserTagsInPercent(AddNewPostFragment.selectedUsers, displayMetrics.widthPixels, true));
        }

        // Overwrites both static lists from the post on every view creation, converting its
        // percent positions to pixels for this screen.
        AddNewPostFragment.selectedUsers = TagHelper.getUserTagsInPixel(post.getUserTags(), displayMetrics.widthPixels, true);
        AddNewPostFragment.selectedProducts = TagHelper.getProductTagsInPixel(post.getProductTags(), displayMetrics.widthPixels, true);

        btnApply = view.findViewById(R.id.btn_apply);
        pbApplying = view.findViewById(R.id.pb_applying);
        edtCaption = view.findViewById(R.id.edt_caption);
        tvTagPeople = view.findViewById(R.id.tv_tag_people);

        // Space and newline end a token, so autocomplete works per word; the adapter starts with
        // no suggestions.
        edtCaption.setTokenizer(new CustomTokenizer(new char[]{' ', '\n'}));
        edtCaption.setAdapter(new AutocompleteFilter(activity, android.R.layout.simple_dropdown_item_1line, new ArrayList<>()));

        // The mode argument exists from API 24, and older versions use the one-argument form;
        // entities and <br> in the stored caption become plain characters and line breaks.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
            edtCaption.setText(Html.fromHtml(post.getCaption(), Html.FROM_HTML_MODE_LEGACY), TextView.BufferType.EDITABLE);
        else
            edtCaption.setText(Html.fromHtml(post.getCaption()), TextView.BufferType.EDITABLE);

        tvTagPeople.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                activity.showFragment(TagPeopleFragment.newInstance(post.getImage(), null, false));
            }
        });

        btnApply.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                applyNewCaption();
            }
        });

        // With no tags the label is just the tag_people text; one tag appends " : " and that
        // user's username; two or more append " : " and the num_people text filled with the count.
        StringBuilder names = new StringBuilder(getResources().getString(R.string.tag_people));
        if (AddNewPostFragment.selectedUsers.size() > 1) {
            names.append(" : ");
            names.append(String.format(getResources().getString(R.string.num_people), String.valueOf(AddNewPostFragment.selectedUsers.size())));
        } else if (AddNewPostFragment.selectedUsers.size() == 1) {
            names.append(" : ");
            names.append(AddNewPostFragment.selectedUsers.get(0).getUser().getUsername());
        }
        tvTagPeople.setText(names);

        // Only image posts offer people tagging, though the tag lists are still sent with the edit
        // for every post type.
        if (post.getPostType() != PostTypes.IMAGE)
            tvTagPeople.setVisibility(View.GONE);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_edit_post, container, false);
    }

    /**
     * The button stays disabled and the progress bar visible until the response arrives, so a
     * second tap can't send the edit again.
     */
    private void applyNewCaption() {
        pbApplying.setVisibility(View.VISIBLE);
        btnApply.setEnabled(false);

        HashMap<String, String> postParams = new HashMap<>();
        // The caption goes out as typed text; only the local Post keeps the HTML-encoded form.
        postParams.put("text", edtCaption.getText().toString());
        postParams.put("post_id", String.valueOf(post.getId()));
        // Tags are converted from this screen's pixels back to percent before Gson serializes
        // them.
        postParams.put("user_tagged_items", gson.toJson(TagHelper.getUserTagsInPercent(AddNewPostFragment.selectedUsers, displayMetrics.widthPixels, false)));
        postParams.put("product_tagged_items", gson.toJson(TagHelper.getProductTagsInPercent(AddNewPostFragment.selectedProducts, displayMetrics.widthPixels, false)));

        APIService.getInstance().simplePutRequest("api/edit-post", new HashMap<String, String>(), postParams, new APIService.BasicResponseListener() {
            @Override
            public void onResponse(BasicResponse basicResponse) {
                pbApplying.setVisibility(View.INVISIBLE);
                btnApply.setEnabled(true);
                // On failure only the server's message is shown; the post and the fields stay as
                // they are and the screen stays open.
                if (basicResponse.getStatus().equalsIgnoreCase("success")) {
                    Utils.showMessage(getActivity(), basicResponse.getMessage(), Toast.LENGTH_LONG);
                    // The Post object is updated in place before going back, its caption as HTML
                    // as the server sends it.
                    post.setCaption(TextUtils.htmlEncode(edtCaption.getText().toString()).replace("\n", "<br>"));
                    post.setUserTags(TagHelper.getUserTagsInPercent(AddNewPostFragment.selectedUsers, displayMetrics.widthPixels, true));
                    post.setProductTags(TagHelper.getProductTagsInPercent(AddNewPostFragment.selectedProducts, displayMetrics.widthPixels, true));
                    activity.onBackPressed();
                } else
                    Utils.showMessage(getActivity(), basicResponse.getMessage(), Toast.LENGTH_SHORT);
            }
        });
    }
}
