/*
 * Loads the user's profile to show whether the account is private, lets the user flip a switch,
 * and posts the new state back. onViewCreated starts the load at once; while it runs, an overlay
 * with a spinner covers the form. On failure the spinner gives way to a retry button that repeats
 * the same load, and a successful load fills the switch from the parsed profile and hides the
 * overlay. Applying sends the switch as "1" or "0", disables the button until the reply arrives,
 * and goes back on success.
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

public class ChangePrivacyStateFragment extends Fragment {

    private MainActivity activity;
    private SwitchCompat swPrivacyState;
    private Button btnApply, btnRetry;
    private ProgressBar pbApplying, pbGettingData;
    private RelativeLayout rlGettingData;
    /**
     * Gson instance used to turn the response data into ProfileData by writing it to JSON and
     * reading it back.
     */
    private Gson gson = new Gson();
    /**
     * Profile from the last successful load; only its private flag is read here.
     */
    private ProfileData user;

    public ChangePrivacyStateFragment() {
    }

    public static ChangePrivacyStateFragment newInstance() {
        Bundle args = new Bundle();
        ChangePrivacyStateFragment fragment = new ChangePrivacyStateFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_change_security, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        rlGettingData = view.findViewById(R.id.rl_getting_data);
        swPrivacyState = view.findViewById(R.id.sw_privacy_state);
        btnApply = view.findViewById(R.id.btn_apply);
        btnRetry = view.findViewById(R.id.btn_retry);
        pbApplying = view.findViewById(R.id.pb_applying);
        pbGettingData = view.findViewById(R.id.pb_getting_data);
        activity = (MainActivity) getActivity();

        btnApply.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                changePrivacyState();
            }
        });

        btnRetry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getCurrentPrivacyState();
            }
        });
        // Load starts as soon as the views are bound, so the overlay is already showing when the
        // screen first appears.
        getCurrentPrivacyState();
        swPrivacyState.setTypeface(MyApplication.getSansTypeFace(activity));

    }

    private void changePrivacyState() {
        pbApplying.setVisibility(View.VISIBLE);
        btnApply.setEnabled(false);
        HashMap<String, String> partMap = new HashMap<>();
        // Switch state maps to "1" when checked and "0" otherwise; for example, an unchecked
        // switch sends private=0.
        partMap.put("private", swPrivacyState.isChecked() ? "1" : "0");
        APIService.getInstance().simplePostRequest("api/update-security", new HashMap<String, String>(), partMap, new APIService.BasicResponseListener() {
            @Override
            public void onResponse(BasicResponse basicResponse) {
                pbApplying.setVisibility(View.INVISIBLE);
                btnApply.setEnabled(true);
                // Status is compared ignoring case; success shows a long message and goes back,
                // while any other status shows a short message and keeps the switch as set.
                if (basicResponse.getStatus().equalsIgnoreCase("success")) {
                    Utils.showMessage(activity, basicResponse.getMessage(), Toast.LENGTH_LONG);
                    activity.onBackPressed();
                } else {
                    Utils.showMessage(activity, basicResponse.getMessage(), Toast.LENGTH_SHORT);
                }
            }
        });
    }

    private void getCurrentPrivacyState() {
        // Each call resets the overlay to its loading look (overlay shown, retry hidden, spinner
        // shown), so a retry tap starts from the same state as the first load.
        rlGettingData.setVisibility(View.VISIBLE);
        btnRetry.setVisibility(View.GONE);
        pbGettingData.setVisibility(View.VISIBLE);
        APIService.getInstance().simpleGetRequest("api/get-user-detail", new HashMap<String, String>(), new APIService.BasicResponseListener() {
            @Override
            public void onResponse(BasicResponse basicResponse) {

                if (basicResponse.getStatus().equalsIgnoreCase("success")) {
                    // The data is written back to JSON and parsed with a TypeToken for
                    // ProfileData, converting whatever structure the response holds into the
                    // model.
                    user = gson.fromJson(gson.toJson(basicResponse.getData()), new TypeToken<ProfileData>() {
                    }.getType());
                    swPrivacyState.setChecked(user.getIsPrivate());
                    // Hiding the whole overlay also hides the spinner inside it, so the spinner
                    // itself is not touched on success.
                    rlGettingData.setVisibility(View.GONE);
                } else {
                    // On failure the overlay stays over the form, with the spinner swapped for the
                    // retry button so the user can load again.
                    pbGettingData.setVisibility(View.GONE);
                    btnRetry.setVisibility(View.VISIBLE);
                    Utils.showMessage(activity, basicResponse.getMessage(), Toast.LENGTH_SHORT);
                }
            }
        });
    }
}
