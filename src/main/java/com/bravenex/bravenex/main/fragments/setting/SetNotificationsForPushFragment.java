/*
 * Lets the user pick which kinds of activity trigger push notifications, shown as six switches.
 * getCurrentNotificationsForPush fetches the user's profile and turns on each switch whose keyword
 * appears in its notificationsForPush value, offering a retry button on failure. The apply button
 * runs updateNotificationsForPush, which joins the checked switches' keywords into one
 * comma-separated string and sends it in a PUT request. On a successful update the screen closes
 * through the activity's back handling, and a progress bar with a disabled apply button marks the
 * request in flight.
 */
package com.bravenex.bravenex.main.fragments.setting;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.bravenex.bravenex.MyApplication;
import com.bravenex.bravenex.R;
import com.bravenex.bravenex.api.APIService;
import com.bravenex.bravenex.main.MainActivity;
import com.bravenex.bravenex.models.BasicResponse;
import com.bravenex.bravenex.models.ProfileData;
import com.bravenex.bravenex.utility.Utils;

import java.util.HashMap;

public class SetNotificationsForPushFragment extends Fragment {

    private SwitchCompat swFollows;
    private SwitchCompat swComments;
    private SwitchCompat swLikes;
    private SwitchCompat swMentions;
    private SwitchCompat swTags;
    private SwitchCompat swDirectMessages;
    private Button btnApply;
    private Button btnRetry;
    private ProgressBar pbApplying;
    private ProgressBar pbGettingData;
    private RelativeLayout rlGettingData;
    private MainActivity activity;
    /**
     * Profile from the last successful fetch; only that callback writes it.
     */
    private ProfileData user;
    /**
     * Used by the fetch callback for the JSON round trip into ProfileData.
     */
    private Gson gson = new Gson();

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        this.rlGettingData = view.findViewById(R.id.rl_getting_data);
        this.btnRetry = view.findViewById(R.id.btn_retry);
        this.pbApplying = view.findViewById(R.id.pb_applying);
        this.pbGettingData = view.findViewById(R.id.pb_getting_data);
        this.btnApply = view.findViewById(R.id.btn_apply);
        this.swFollows = view.findViewById(R.id.sw_followers);
        this.swComments = view.findViewById(R.id.sw_comments);
        this.swLikes = view.findViewById(R.id.sw_likes);
        this.swMentions = view.findViewById(R.id.sw_mentions);
        this.swTags = view.findViewById(R.id.sw_tags);
        this.swDirectMessages = view.findViewById(R.id.sw_direct_messages);
        this.activity = ((MainActivity) getActivity());

        // Switch labels take the app's sans typeface, looked up through the activity.
        swFollows.setTypeface(MyApplication.getSansTypeFace(activity));
        swComments.setTypeface(MyApplication.getSansTypeFace(activity));
        swLikes.setTypeface(MyApplication.getSansTypeFace(activity));
        swMentions.setTypeface(MyApplication.getSansTypeFace(activity));
        swDirectMessages.setTypeface(MyApplication.getSansTypeFace(activity));

        btnApply.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                updateNotificationsForPush();
            }
        });
        btnRetry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getCurrentNotificationsForPush();
            }
        });
        // Loads the current settings as soon as the view exists; the overlay covers the switches
        // until it succeeds.
        getCurrentNotificationsForPush();
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_change_notification, container, false);
    }

    private void updateNotificationsForPush() {
        // Each checked switch adds its keyword and a comma in a fixed order: follows, comments,
        // likes, mentions, tags, messages. Example: follows and likes checked give
        // "follows,likes," trimmed to "follows,likes"; nothing checked leaves the empty string,
        // which is still sent.
        String notifiesFor = "";
        if (swFollows.isChecked()) {
            notifiesFor += "follows" + ",";
        }
        if (swComments.isChecked()) {
            notifiesFor += "comments" + ",";
        }
        if (swLikes.isChecked()) {
            notifiesFor += "likes" + ",";
        }
        if (swMentions.isChecked()) {
            notifiesFor += "mentions" + ",";
        }
        if (swTags.isChecked()) {
            notifiesFor += "tags" + ",";
        }
        if (swDirectMessages.isChecked()) {
            notifiesFor += "messages" + ",";
        }
        // drop the trailing comma
        notifiesFor = notifiesFor.length() != 0 ? notifiesFor.substring(0, notifiesFor.length() - 1) : notifiesFor;
        this.pbApplying.setVisibility(View.VISIBLE);
        // Apply stays disabled until the callback re-enables it, whatever the outcome.
        this.btnApply.setEnabled(false);
        HashMap<String, String> params = new HashMap<>();
        params.put("notifications_for_push", notifiesFor);
        APIService
                .getInstance()
                .simplePutRequest("api/set-notifications-for-push", params, new HashMap<String, String>(), new APIService.BasicResponseListener() {
                    @Override
                    public void onResponse(BasicResponse response) {
                        pbApplying.setVisibility(View.INVISIBLE);
                        btnApply.setEnabled(true);
                        // Status is compared ignoring case, so "success" in any casing counts.
                        if (response.getStatus().equalsIgnoreCase("success")) {
                            Utils.showMessage(activity, response.getMessage(), Toast.LENGTH_LONG);
                            activity.onBackPressed();
                        } else {
                            Utils.showMessage(activity, response.getMessage(), Toast.LENGTH_SHORT);
                        }
                    }
                });
    }

    private void getCurrentNotificationsForPush() {
        // Resets the overlay to its loading state, since a previous failure left the retry button
        // showing and the spinner hidden.
        this.rlGettingData.setVisibility(View.VISIBLE);
        this.btnRetry.setVisibility(View.GONE);
        this.pbGettingData.setVisibility(View.VISIBLE);
        APIService
                .getInstance()
                .simpleGetRequest("api/get-user-detail", new HashMap<String, String>(), new APIService.BasicResponseListener() {
                    @Override
                    public void onResponse(BasicResponse response) {
                        if (response.getStatus().equalsIgnoreCase("success")) {
                            // Round-trips the generic response data through JSON to get a typed
                            // ProfileData.
                            user = gson.fromJson(gson.toJson(response.getData()), new TypeToken<ProfileData>() {
                            }.getType());
                            // Switches are only ever turned on here; one whose keyword is absent
                            // keeps whatever state it already had, such as the layout's default on
                            // first load or a value set before a retry.
                            if (user.getNotificationsForPush().contains("follows"))
                                swFollows.setChecked(true);
                            if (user.getNotificationsForPush().contains("comments"))
                                swComments.setChecked(true);
                            if (user.getNotificationsForPush().contains("likes"))
                                swLikes.setChecked(true);
                            if (user.getNotificationsForPush().contains("mentions"))
                                swMentions.setChecked(true);
                            if (user.getNotificationsForPush().contains("tags"))
                                swTags.setChecked(true);
                            if (user.getNotificationsForPush().contains("messages"))
                                swDirectMessages.setChecked(true);
                            // The overlay is hidden only on success; on failure it stays with the
                            // retry button in place of the spinner.
                            rlGettingData.setVisibility(View.GONE);
                        } else {
                            pbGettingData.setVisibility(View.GONE);
                            btnRetry.setVisibility(View.VISIBLE);
                            Utils.showMessage(activity, response.getMessage(), Toast.LENGTH_SHORT);
                        }

                    }
                });
    }

    /**
     * The arguments are an empty Bundle; nothing here reads them.
     */
    public static SetNotificationsForPushFragment newInstance() {
        Bundle args = new Bundle();
        SetNotificationsForPushFragment fragment = new SetNotificationsForPushFragment();
        fragment.setArguments(args);
        return fragment;
    }
}
