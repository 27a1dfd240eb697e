/*
 * Takes the mobile number, stores it in the activity for the later pages, and asks the server to
 * send the security SMS. On success it moves the pager to the code page. In reset mode the request
 * also carries reset_account. A helper asks for SMS permission.
 */
package com.bravenex.bravenex.main.register.fragments;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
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
import com.bravenex.bravenex.main.register.RegistrationAndResetAccountActivity;
import com.bravenex.bravenex.main.register.RegistrationAndResetAccountVPAdapter;
import com.bravenex.bravenex.models.BasicResponse;
import com.bravenex.bravenex.utility.Utils;

import java.util.HashMap;

public class EnterMobileFragment extends Fragment {

    /**
     * Package-private and set in onViewCreated. Both the request and its callback use it.
     */
    RegistrationAndResetAccountActivity activity;
    private Button btnSendSecurityCode;
    private EditText edtMobile;
    private ProgressBar pbSending;

    public EnterMobileFragment() {
    }


    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        activity = (RegistrationAndResetAccountActivity) getActivity();
        btnSendSecurityCode = view.findViewById(R.id.btn_send_security_code);
        edtMobile = view.findViewById(R.id.edt_mobile);
        pbSending = view.findViewById(R.id.pb_sending);
        btnSendSecurityCode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sendSecurityCodeRequest();
            }
        });
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_phone, container, false);
    }


    private void sendSecurityCodeRequest() {
        // The button stays disabled until any response arrives, then it is enabled again whatever
        // the result.
        pbSending.setVisibility(View.VISIBLE);
        btnSendSecurityCode.setEnabled(false);

        HashMap<String, String> postParams = new HashMap<>();
        // Stored before the request is sent, so the code page reads the same number even if the
        // request fails. The text is stored as typed, without trimming.
        activity.setMobile(edtMobile.getText().toString());
        postParams.put("mobile", activity.getMobile());

        if (activity.isResettingAccount()) {
            // Inside this branch the flag is true, so "true" is sent. Outside the branch the field
            // is left out.
            postParams.put("reset_account", activity.isResettingAccount() ? "true" : "");
        }

        APIService.getInstance().simplePostRequest("api/send-security-sms", new HashMap<String, String>(), postParams, new APIService.BasicResponseListener() {
            @Override
            public void onResponse(BasicResponse response) {
                pbSending.setVisibility(View.INVISIBLE);
                btnSendSecurityCode.setEnabled(true);

                if (response.getStatus().equalsIgnoreCase("success")) {
                    // Showing position 1 makes that page visible, and its visibility hook starts
                    // the resend countdown.
                    activity.setCurrentPage(RegistrationAndResetAccountVPAdapter.CODE_CONFIRMATION_FRAGMENT);
                } else {
                    Utils.showMessage(getActivity(), response.getMessage(), Toast.LENGTH_SHORT);
                }
            }
        });
    }

    private void requestPermission() {
        // Asks for READ_SMS, with request code 441, only when both READ_SMS and RECEIVE_SMS are
        // missing. If either one is granted, nothing is asked. The result goes to the activity,
        // because the request is made through it.
        if (ActivityCompat.checkSelfPermission(activity, Manifest.permission.READ_SMS) != PackageManager.PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.RECEIVE_SMS) != PackageManager.PERMISSION_GRANTED) {
            String[] permissions = {Manifest.permission.READ_SMS};
            ActivityCompat.requestPermissions(activity, permissions, 441);
        }
    }

    public static EnterMobileFragment newInstance() {
        // The arguments bundle stays empty. The reset flag and the mobile number live in the
        // activity.
        Bundle args = new Bundle();
        EnterMobileFragment fragment = new EnterMobileFragment();
        fragment.setArguments(args);
        return fragment;
    }
}
