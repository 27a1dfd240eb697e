/*
 * Collects a username and password for the confirmed mobile number and posts them to the register
 * endpoint. License acceptance is added to the request when the checkbox is ticked. On success the
 * returned login data is stored application-wide, and the main screen replaces the whole flow. The
 * license dialog sets the checkbox: OK ticks it and Cancel clears it. Spaces in the username turn
 * into underscores as they are typed.
 */
package com.bravenex.bravenex.main.register.fragments;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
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

public class CompleteRegistrationFragment extends Fragment implements View.OnClickListener {


    private RegistrationAndResetAccountActivity activity;

    private Button btnRegister;
    private EditText edtUsername;
    private EditText edtPassword;
    private CheckBox chkLicenseAgreement;
    private TextView txtAgreement;
    private ProgressBar pbRegistring;

    /**
     * One instance, reused to turn the response data into a LoginInfo.
     */
    private Gson gson = new Gson();


    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        btnRegister = view.findViewById(R.id.btn_register);
        edtUsername = view.findViewById(R.id.edt_username);
        edtPassword = view.findViewById(R.id.edt_password);
        chkLicenseAgreement = view.findViewById(R.id.chk_license_agreement);
        txtAgreement = view.findViewById(R.id.txt_license_agreement);
        pbRegistring = view.findViewById(R.id.pb_registring);
        activity = (RegistrationAndResetAccountActivity) getActivity();
        btnRegister.setOnClickListener(this);
        txtAgreement.setOnClickListener(this);

        edtUsername.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Calling setText here runs this watcher again. That second pass finds no spaces
                // and stops, so it does not loop. Example: typing "john doe" becomes "john_doe".
                if (editable.toString().contains(" ")) {
                    edtUsername.setText(editable.toString().replace(" ", "_"), TextView.BufferType.EDITABLE);
                    // setText moves the cursor back to the start, so it is placed at the end
                    // again.
                    edtUsername.setSelection(edtUsername.getText().length());
                }
            }
        });
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_registration, container, false);
    }


    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_register:
                completeRegistration();
                break;

            case R.id.txt_license_agreement:
                showLicenseAgreement();
                break;
        }
    }


    /**
     * Ticking the checkbox through OK and unticking it through Cancel keeps the checkbox in step
     * with the user's last answer in the dialog.
     */
    private void showLicenseAgreement() {
        AlertDialog dialog;
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(R.string.terms_and_conditions);
        builder.setPositiveButton(R.string.oK, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int i) {
                chkLicenseAgreement.setChecked(true);
                dialog.dismiss();
            }
        });
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int i) {
                chkLicenseAgreement.setChecked(false);
                dialog.dismiss();
            }
        });

        dialog = builder.create();
        dialog.show();
    }

    private void completeRegistration() {
        // Shows progress and disables the button while the request is pending. Both are restored
        // only on failure, because on success the activity finishes.
        pbRegistring.setVisibility(View.VISIBLE);
        btnRegister.setEnabled(false);

        HashMap<String, String> postParams = new HashMap<>();
        postParams.put("mobile", activity.getMobile());
        postParams.put("username", edtUsername.getText().toString());
        // The password is sent as typed, under the "plain_password" field.
        postParams.put("plain_password", edtPassword.getText().toString());

        // When the box is unticked, the field is left out rather than sent with another value.
        if (chkLicenseAgreement.isChecked()) {
            postParams.put("license_agreement", "accept");
        }

        APIService.getInstance().simplePostRequest("api/register", new HashMap<String, String>(), postParams, new APIService.BasicResponseListener() {
            @Override
            public void onResponse(BasicResponse response) {
                if (response.getStatus().equalsIgnoreCase("success")) {
                    // The data is written back to JSON and parsed as LoginInfo, which turns the
                    // generic structure from the response into the typed model.
                    LoginInfo loginInfo = gson.fromJson(gson.toJson(response.getData()), new TypeToken<LoginInfo>() {
                    }.getType());

                    MyApplication.setLoginInfo(loginInfo);
                    startActivity(new Intent(activity, MainActivity.class));
                    // Finishing the activity removes the flow from the back stack, so pressing
                    // back from the main screen does not return here.
                    activity.finish();
                } else {
                    Utils.showMessage(activity, response.getMessage(), Toast.LENGTH_SHORT);
                    pbRegistring.setVisibility(View.INVISIBLE);
                    btnRegister.setEnabled(true);
                }
            }
        });
    }


    /**
     * The arguments bundle stays empty. The mobile number comes from the activity.
     */
    public static CompleteRegistrationFragment newInstance() {
        Bundle args = new Bundle();
        CompleteRegistrationFragment fragment = new CompleteRegistrationFragment();
        fragment.setArguments(args);
        return fragment;
    }
}
