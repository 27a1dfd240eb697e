/*
 * Sends the current password and the new password typed twice to the server as a form post, then
 * reports the server's message. The apply button runs changePassword, which shows the progress bar
 * and disables the button until the single response callback restores them. On success the screen
 * is left with a back press; otherwise it stays open so the user can correct the fields.
 */
package com.bravenex.bravenex.main.fragments.setting;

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

public class ChangePasswordFragment extends Fragment {

    private EditText edtCurrentPassword, edtNewPassword, edtReNewPassword;
    private ProgressBar pbApplying;
    private MainActivity activity;
    private Button btnApply;

    public ChangePasswordFragment() {
    }

    public static ChangePasswordFragment newInstance() {
        Bundle args = new Bundle();
        ChangePasswordFragment fragment = new ChangePasswordFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_change_password, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        // Cast assumes the host is MainActivity; the response callback uses it to go back.
        activity = (MainActivity) getActivity();
        btnApply = view.findViewById(R.id.btn_apply);
        edtCurrentPassword = view.findViewById(R.id.edt_current_password);
        edtNewPassword = view.findViewById(R.id.edt_new_password);
        edtReNewPassword = view.findViewById(R.id.edt_re_new_password);
        pbApplying = view.findViewById(R.id.pb_applying);

        btnApply.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                changePassword();
            }
        });

    }

    /**
     * Field text is sent as typed, without trimming, so leading or trailing spaces stay part of
     * each password.
     */
    private void changePassword() {
        pbApplying.setVisibility(View.VISIBLE);
        btnApply.setEnabled(false);
        HashMap<String, String> partMap = new HashMap<>();
        // Keys are nested bracket form names, with the new password under first and its repeat
        // under second.
        partMap.put("user[currentPassword]", edtCurrentPassword.getText().toString());
        partMap.put("user[plain_password][first]", edtNewPassword.getText().toString());
        partMap.put("user[plain_password][second]", edtReNewPassword.getText().toString());
        // An empty map fills the call's second map argument; all the fields travel in partMap.
        APIService.getInstance().simplePostRequest("api/update-password", new HashMap<String, String>(), partMap, new APIService.BasicResponseListener() {
            @Override
            public void onResponse(BasicResponse basicResponse) {
                // Progress bar and button are reset first, whatever the outcome.
                pbApplying.setVisibility(View.INVISIBLE);
                btnApply.setEnabled(true);
                // A screen left before the answer came has no activity to show it in or to close.
                if (!isAdded())
                    return;

                // Status is compared ignoring case; success shows a long message and goes back,
                // while any other status shows a short message and keeps the entered text.
                if (basicResponse.getStatus().equalsIgnoreCase("success")) {
                    Utils.showMessage(getActivity(), basicResponse.getMessage(), Toast.LENGTH_LONG);
                    activity.onBackPressed();
                } else {
                    Utils.showMessage(getActivity(), basicResponse.getMessage(), Toast.LENGTH_SHORT);
                }

            }
        });
    }
}
