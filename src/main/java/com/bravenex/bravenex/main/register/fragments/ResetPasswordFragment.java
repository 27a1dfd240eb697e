/*
 * Collects a new password and its confirmation and posts both, with the mobile held by the host
 * activity, to api/reset. A success reply's data is parsed as LoginInfo. A failure shows the
 * server message and re-enables the form.
 */
package com.bravenex.bravenex.main.register.fragments;

import android.content.Intent;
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

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.bravenex.bravenex.MyApplication;
import com.bravenex.bravenex.R;
import com.bravenex.bravenex.api.APIService;
import com.bravenex.bravenex.main.MainActivity;
import com.bravenex.bravenex.main.register.RegistrationAndResetAccountActivity;
import com.bravenex.bravenex.models.BasicResponse;
import com.bravenex.bravenex.models.LoginInfo;
import com.bravenex.bravenex.utility.Utils;

import java.util.HashMap;

/**
 * Last page of the reset path. It sends the new password for the confirmed mobile, and on success
 * stores the returned login info and opens MainActivity, as registration does.
 */
public class ResetPasswordFragment extends Fragment {

    /**
     * The host must be RegistrationAndResetAccountActivity, because the cast in onViewCreated
     * throws otherwise. Its getMobile supplies the number that this page sends.
     */
    private RegistrationAndResetAccountActivity activity;
    private EditText edtPassword;
    private EditText edtPasswordConfirm;
    private Button btnResetPassword;
    private ProgressBar pbResetting;

    private Gson gson = new Gson();

    public static ResetPasswordFragment newInstance() {
        Bundle args = new Bundle();
        ResetPasswordFragment fragment = new ResetPasswordFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_reset_password, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        activity = (RegistrationAndResetAccountActivity) getActivity();
        edtPassword = view.findViewById(R.id.edt_password);
        edtPasswordConfirm = view.findViewById(R.id.edt_password_confirm);
        btnResetPassword = view.findViewById(R.id.btn_reset_password);
        pbResetting = view.findViewById(R.id.pb_resetting);
        btnResetPassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                resetPassword();
            }
        });
    }

    private void resetPassword() {
        pbResetting.setVisibility(View.VISIBLE);
        // The button stays disabled for the whole request, so a second tap cannot post twice.
        btnResetPassword.setEnabled(false);

        HashMap<String, String> postParams = new HashMap<>();
        // Both password fields go up exactly as typed, even when empty or different, because
        // nothing here compares them.
        postParams.put("mobile", activity.getMobile());
        postParams.put("plain_password", edtPassword.getText().toString());
        postParams.put("plain_password_confirmation", edtPasswordConfirm.getText().toString());

        APIService.getInstance().simplePostRequest("api/reset", new HashMap<String, String>(), postParams, new APIService.BasicResponseListener() {
            @Override
            public void onResponse(BasicResponse response) {
                // On success the spinner and the disabled button are left as they are, because the
                // activity closes right after.
                if (response.getStatus().equalsIgnoreCase("success")) {
                    // data is untyped, so it is turned back into JSON and parsed as LoginInfo.
                    LoginInfo loginInfo = gson.fromJson(gson.toJson(response.getData()), new TypeToken<LoginInfo>() {
                    }.getType());
                    // The login info is stored before MainActivity starts. finish then removes
                    // this activity, so Back does not return to the reset pages.
                    MyApplication.setLoginInfo(loginInfo);
                    startActivity(new Intent(activity, MainActivity.class));
                    activity.finish();
                } else {
                    // Only the failure path restores the controls, so the user can edit the
                    // passwords and retry.
                    Utils.showMessage(activity, response.getMessage(), Toast.LENGTH_SHORT);
                    pbResetting.setVisibility(View.INVISIBLE);
                    btnResetPassword.setEnabled(true);
                }
            }
        });
    }
}
