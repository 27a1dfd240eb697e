/*
 * Verification step of the wallet activation. The code typed by the user is posted to the
 * check-activation endpoint. On success the response data is parsed into RayanSecurityInfo, stored
 * through MyApplication.setRayanInfo, and the operations screen is shown. On failure the server's
 * message is shown as a toast. The send button and progress bar are reset in the response handler
 * before the status is checked, so both outcomes leave the form usable again.
 */
package com.bravenex.bravenex.main.fragments.rayan;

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
import com.bravenex.bravenex.models.BasicResponse;
import com.bravenex.bravenex.models.RayanSecurityInfo;
import com.bravenex.bravenex.utility.Utils;

import java.util.HashMap;

public class RayanCheckActivationFragment extends Fragment {
    private Button btnSend;
    private EditText edtCode;
    private ProgressBar pbIsLoading;
    private MainActivity activity;
    private Gson  gson = new Gson();
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        edtCode = view.findViewById(R.id.edt_code);
        btnSend = view.findViewById(R.id.btn_verify_code);
        pbIsLoading = view.findViewById(R.id.pb_is_loading);
        activity = (MainActivity) getActivity();
        btnSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                checkActivation();
            }
        });
    }
    private void checkActivation(){
        // Disabled for the length of the request so a second tap cannot send the code twice.
        btnSend.setEnabled(false);
        pbIsLoading.setVisibility(View.VISIBLE);
        HashMap<String,String> query = new HashMap<>();
        // The text is sent as typed, even when it is empty; only the server judges it.
        query.put("code",edtCode.getText().toString());
        APIService.getInstance().simplePostRequest("api/rayan-wallet-check-activation", new HashMap<String, String>(), query, new APIService.BasicResponseListener() {
            @Override
            public void onResponse(BasicResponse basicResponse) {
                pbIsLoading.setVisibility(View.GONE);
                btnSend.setEnabled(true);
                if(basicResponse.getStatus().equalsIgnoreCase("success")){
                    // The untyped data is written back to JSON and parsed again to get a
                    // RayanSecurityInfo.
                    RayanSecurityInfo securityInfo = gson.fromJson(gson.toJson(basicResponse.getData()),new TypeToken<RayanSecurityInfo>(){}.getType());
                    // Stored app-wide before the screen switch.
                    MyApplication.setRayanInfo(securityInfo);
                    // Called with the two-argument showFragment and false, unlike the one-argument
                    // call used elsewhere for list screens.
                    activity.showFragment(RayanOperationsFragment.newInstance(),false);
                }
                else{
                    // On failure the user stays on this screen and can send again.
                    Utils.showMessage(activity,basicResponse.getMessage(), Toast.LENGTH_SHORT);
                }
            }
        });
    }
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_rayan_check_activation, container,false);
    }
    public static RayanCheckActivationFragment newInstance() {
        Bundle args = new Bundle();
        RayanCheckActivationFragment fragment = new RayanCheckActivationFragment();
        fragment.setArguments(args);
        return fragment;
    }
}
