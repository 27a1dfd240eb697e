/*
 * First step of the wallet activation. Each time the view is created it asks the server for the
 * user's activation info while a full overlay with a spinner covers the form. A non-empty public
 * key sends the user straight to the operations screen. Otherwise the overlay is hidden, showing
 * the create button, which posts create-activation and, on success, opens the code entry screen. A
 * failed info request swaps the spinner for a retry button that runs the same check again.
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
import com.bravenex.bravenex.models.RayanSecurityInfo;
import com.bravenex.bravenex.utility.Utils;

import java.util.HashMap;

public class RayanCreateActivationFragment extends Fragment {
    private Button btnCreateActivation;
    private ProgressBar pbIsLoading;
    private ProgressBar pbGettingData;
    private RelativeLayout rlGettingData;
    private Button btnRetry;
    private MainActivity activity;
    private Gson gson = new Gson();
    /**
     * The last parsed activation info; only written and read inside checkActivationInfo.
     */
    private RayanSecurityInfo securityInfo;
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        btnCreateActivation = view.findViewById(R.id.btn_create_activation);
        pbIsLoading = view.findViewById(R.id.pb_is_loading);
        activity = (MainActivity) getActivity();
        btnRetry = view.findViewById(R.id.btn_retry);
        rlGettingData = view.findViewById(R.id.rl_getting_data);
        pbGettingData = view.findViewById(R.id.pb_getting_data);
        btnCreateActivation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                createActivation();
            }
        });
        btnRetry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                checkActivationInfo();
            }
        });
        // Runs on every view creation, including after a restore, so the server is always asked
        // again.
        checkActivationInfo();
    }
    private void checkActivationInfo(){
        // Each attempt, including a retry, starts by showing the overlay and spinner and hiding
        // the retry button.
        rlGettingData.setVisibility(View.VISIBLE);
        btnRetry.setVisibility(View.GONE);
        pbGettingData.setVisibility(View.VISIBLE);
        // Both the header and query maps are empty; the request sends no parameters.
        APIService.getInstance().simplePostRequest("api/rayan-wallet-get-user-activation-info", new HashMap<String, String>(), new HashMap<String, String>(), new APIService.BasicResponseListener() {
            @Override
            public void onResponse(BasicResponse basicResponse) {
                if(basicResponse.getStatus().equalsIgnoreCase("success")){
                    securityInfo = gson.fromJson(gson.toJson(basicResponse.getData()),new TypeToken<RayanSecurityInfo>(){}.getType());
                    // An existing public key means the wallet is already activated
                    if(!securityInfo.getPublicPemKey().equals("")){
                        MyApplication.setRayanInfo(securityInfo);
                        activity.showFragment(RayanOperationsFragment.newInstance(),false);
                    }
                    else
                        rlGettingData.setVisibility(View.GONE);
                }
                else{
                    // On failure the overlay stays up, so the form cannot be used until a retry
                    // succeeds.
                    pbGettingData.setVisibility(View.GONE);
                    btnRetry.setVisibility(View.VISIBLE);
                    Utils.showMessage(activity,basicResponse.getMessage(), Toast.LENGTH_SHORT);
                }
            }
        });
    }
    private void createActivation(){
        // Disabled during the request and re-enabled in the response before the status check.
        btnCreateActivation.setEnabled(false);
        pbIsLoading.setVisibility(View.VISIBLE);
        // No parameters are sent here either.
        APIService.getInstance().simplePostRequest("api/rayan-wallet-create-activation", new HashMap<String, String>(), new HashMap<String, String>(), new APIService.BasicResponseListener() {
            @Override
            public void onResponse(BasicResponse basicResponse) {
                pbIsLoading.setVisibility(View.GONE);
                btnCreateActivation.setEnabled(true);
                if(basicResponse.getStatus().equalsIgnoreCase("success")){
                    // The next step is RayanCheckActivationFragment, where the code is entered.
                    activity.showFragment(RayanCheckActivationFragment.newInstance(),false);
                }
                else{
                    Utils.showMessage(activity,basicResponse.getMessage(), Toast.LENGTH_SHORT);
                }
            }
        });
    }
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_rayan_create_activation, container,false);
    }
    public static RayanCreateActivationFragment newInstance() {
        Bundle args = new Bundle();
        RayanCreateActivationFragment fragment = new RayanCreateActivationFragment();
        fragment.setArguments(args);
        return fragment;
    }
}
