/*
 * Collects a free-text description and posts it either as a report against a post or user or as an
 * app issue. newInstance stores the target id and a user flag in the arguments, onViewCreated
 * reads them back and wires the send button, and sendReport picks the endpoint and fields from
 * them. A negative id selects the app-issue request with device details; otherwise the id goes
 * under a user or post key. On success the screen closes through the activity's back handling.
 */
package com.bravenex.bravenex.main.fragments.setting;

import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.bravenex.bravenex.R;
import com.bravenex.bravenex.api.APIService;
import com.bravenex.bravenex.main.MainActivity;
import com.bravenex.bravenex.models.BasicResponse;
import com.bravenex.bravenex.utility.Utils;

import java.util.HashMap;

public class ReportFragment extends Fragment {
    private Button btnSend;
    private EditText edtDescription;
    private ProgressBar pbSending;
    private MainActivity activity;
    /**
     * Read from the arguments that newInstance fills. A negative value selects the app-issue request.
     */
    private int postOrUserId;

    /**
     * Picks user_id over post_id as the key; only consulted when postOrUserId is zero or more.
     */
    private boolean reportingUser;

    public static ReportFragment newInstance(int postOrUserId, boolean reportingUser) {
        Bundle args = new Bundle();
        ReportFragment fragment = new ReportFragment();
        fragment.setArguments(args);
        // The values go in after setArguments, which still works because the fragment keeps this
        // same Bundle object.
        args.putInt("postOrUserId", postOrUserId);
        args.putBoolean("reportingUser", reportingUser);
        return fragment;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_create_issue, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        this.btnSend = view.findViewById(R.id.btn_send);
        this.pbSending = view.findViewById(R.id.pb_sending);
        this.edtDescription = view.findViewById(R.id.edt_description);
        btnSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sendReport();
            }
        });
        activity = (MainActivity) getActivity();
        // Assumes the fragment came from newInstance; without arguments getArguments() returns
        // null and these reads throw.
        postOrUserId = getArguments().getInt("postOrUserId");
        reportingUser = getArguments().getBoolean("reportingUser");
    }

    /**
     * API
     */

    private void sendReport() {
        this.pbSending.setVisibility(View.VISIBLE);
        // Stays disabled until the callback runs, so one tap sends one request.
        this.btnSend.setEnabled(false);
        HashMap<String, String> params = new HashMap<>();
        // a negative id means an app issue rather than a post or user report
        if (postOrUserId < 0) {
            // The description is sent as typed, even when empty.
            params.put("issue", edtDescription.getText().toString());
            // The os field joins the Android release and SDK level with a fixed app version tag.
            params.put("os", "android " + Build.VERSION.RELEASE + " - SDK : " + Build.VERSION.SDK_INT + " - App-Ver:200007");
            params.put("device", Build.MODEL);
        } else {
            // Example: id 42 with reportingUser true sends user_id=42 and the reason to
            // api/do-report; id 0 also takes this branch rather than the app-issue one.
            params.put(reportingUser ? "user_id" : "post_id", String.valueOf(postOrUserId));
            params.put("reason", edtDescription.getText().toString());
        }
        APIService
                .getInstance()
                .simplePostRequest(postOrUserId < 0 ? "api/create-app-issue" : "api/do-report", new HashMap<String, String>(), params, new APIService.BasicResponseListener() {
                    @Override
                    public void onResponse(BasicResponse response) {
                        pbSending.setVisibility(View.INVISIBLE);
                        btnSend.setEnabled(true);
                        // A screen left before the answer came has no activity to show it in or to close.
                        if (!isAdded())
                            return;
                        if (response.getStatus().equalsIgnoreCase("success")) {
                            Utils.showMessage(getActivity(), response.getMessage(), Toast.LENGTH_LONG);
                            activity.onBackPressed();
                        } else {
                            Utils.showMessage(getActivity(), response.getMessage(), Toast.LENGTH_SHORT);
                        }
                    }
                });
    }
}
