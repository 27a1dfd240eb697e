/*
 * Collects an email address and an account type (real or legal) and asks the server to send a
 * verification code. The reply decides the next screen. An address the server reports as already
 * confirmed goes straight to the business page request fragment for the selected type. Otherwise
 * ConfirmEmailVerificationCodeFragment opens with the address and the type. The button and the
 * email field are locked while the request is pending.
 */
package com.bravenex.bravenex.main.fragments.setting.email;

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
import android.widget.RadioButton;
import android.widget.Toast;

import com.google.gson.internal.LinkedTreeMap;
import com.bravenex.bravenex.R;
import com.bravenex.bravenex.api.APIService;
import com.bravenex.bravenex.main.MainActivity;
import com.bravenex.bravenex.main.fragments.setting.business.RequestBusinessPageLegalAccountFragment;
import com.bravenex.bravenex.main.fragments.setting.business.RequestBusinessPageRealAccountFragment;
import com.bravenex.bravenex.models.BasicResponse;
import com.bravenex.bravenex.types.BusinessPageAccountTypes;
import com.bravenex.bravenex.utility.Utils;

import java.util.HashMap;

public class EnterEmailFragment extends Fragment {


    private Button btnSendSecurityCode;
    private EditText edtEmail;

    private RadioButton rbAccountTypeReal, rbAccountTypeLegal;

    public EnterEmailFragment() {
    }


    private MainActivity activity;
    private ProgressBar pbSending;

    public static EnterEmailFragment newInstance() {
        Bundle args = new Bundle();
        EnterEmailFragment fragment = new EnterEmailFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {

        // The fragment must be hosted by MainActivity, or this cast throws ClassCastException.
        activity = (MainActivity) getActivity();
        rbAccountTypeReal = view.findViewById(R.id.rb_real);
        rbAccountTypeLegal = view.findViewById(R.id.rb_legal);
        edtEmail = view.findViewById(R.id.edt_email);
        btnSendSecurityCode = view.findViewById(R.id.btn_send_security_code);
        pbSending = view.findViewById(R.id.pb_sending);

        btnSendSecurityCode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendSecurityCodeRequest();
            }
        });
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_enter_email, container, false);
    }

    private void sendSecurityCodeRequest() {

        pbSending.setVisibility(View.VISIBLE);
        btnSendSecurityCode.setEnabled(false);

        HashMap<String, String> queryParams = new HashMap<>();

        HashMap<String, String> params = new HashMap<>();
        params.put("email", edtEmail.getText().toString());

        // The field is locked because the response handler reads edtEmail again. Keeping it
        // unchanged means the next screen gets the same address that was sent.
        edtEmail.setEnabled(false);

        APIService.getInstance().simplePostRequest("api/send-email-verification-code", queryParams, params, new APIService.BasicResponseListener() {
            @Override
            public void onResponse(BasicResponse response) {
                pbSending.setVisibility(View.INVISIBLE);
                btnSendSecurityCode.setEnabled(true);
                if (response.getStatus().equalsIgnoreCase("success")) {
                    // The data is expected to be a Gson LinkedTreeMap holding a Boolean
                    // isConfirmed. Any other shape, or a missing key, makes these casts or the
                    // unboxing throw.
                    LinkedTreeMap dataMap = (LinkedTreeMap) response.getData();
                    if ((Boolean) dataMap.get("isConfirmed")) {
                        // If the real option is not checked, the legal screen is chosen, including
                        // when neither option is checked.
                        if (rbAccountTypeReal.isChecked()) {
                            activity.showFragment(RequestBusinessPageRealAccountFragment.newInstance(edtEmail.getText().toString()));
                        } else {
                            activity.showFragment(RequestBusinessPageLegalAccountFragment.newInstance(edtEmail.getText().toString()));
                        }
                    } else {
                        // The radio choice is passed on as a BusinessPageAccountTypes constant, so
                        // the confirm screen can pick the same destination later.
                        activity.showFragment(ConfirmEmailVerificationCodeFragment.newInstance(edtEmail.getText().toString(), rbAccountTypeReal.isChecked() ? BusinessPageAccountTypes.REAL : BusinessPageAccountTypes.LEGAL));
                    }

                } else {
                    Utils.showMessage(getActivity(), response.getMessage(), Toast.LENGTH_SHORT);
                }
                // The field is unlocked after every response, whether it succeeded or failed.
                edtEmail.setEnabled(true);

            }
        });
    }


}
