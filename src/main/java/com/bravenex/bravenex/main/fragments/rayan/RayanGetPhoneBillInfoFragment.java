/*
 * Asks for a phone number and requests its bill from the server for the bill type this fragment
 * was created with. On success the response data is parsed into RayanBillInfo and a
 * RayanShowBillInfoFragment is opened with it. On failure the server's message is shown and the
 * user stays on the form. The type is kept in a field set by newInstance and saved with the state
 * under a key, in the same way as the package list.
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
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.bravenex.bravenex.R;
import com.bravenex.bravenex.api.APIService;
import com.bravenex.bravenex.main.MainActivity;
import com.bravenex.bravenex.models.BasicResponse;
import com.bravenex.bravenex.models.RayanBillInfo;
import com.bravenex.bravenex.utility.Utils;

import java.util.HashMap;

public class RayanGetPhoneBillInfoFragment extends Fragment {
    /**
     * Set by newInstance instead of the arguments bundle, so it survives recreation only through
     * onSaveInstanceState.
     */
    private String type;
    private EditText edtPhone;
    private Button btnGetBillInfo;
    private ProgressBar pbIsLoading;
    private MainActivity activity;
    private Gson gson = new Gson();
    /**
     * Overwritten on each successful request and handed to the next screen.
     */
    private RayanBillInfo billInfo;
    private TextView tvBalance;

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("type",type);
        // The state is parked in MainActivity's stack; only its key goes into the bundle
        long key = MainActivity.putToStack((Bundle) outState.clone());
        // The clone already holds type, so the framework bundle keeps only the key.
        outState.clear();
        outState.putLong("key", key);
    }
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        // A bundle without a key gives 0 and is read directly.
        if (savedInstanceState != null && savedInstanceState.getLong("key") != 0)
            savedInstanceState = MainActivity.getFromStack(savedInstanceState.getLong("key"));
        // Only the type is restored; the phone field is left to the view's own state.
        if(savedInstanceState != null){
            type = savedInstanceState.getString("type");
        }
        edtPhone = view.findViewById(R.id.edt_phone);
        btnGetBillInfo = view.findViewById(R.id.btn_get_bill_info);
        pbIsLoading = view.findViewById(R.id.pb_is_loading);
        activity = (MainActivity) getActivity();
        btnGetBillInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                requestBillInfo();
            }
        });
    }

    private void requestBillInfo(){
        // Disabled while waiting so repeated taps do not send several requests.
        btnGetBillInfo.setEnabled(false);
        pbIsLoading.setVisibility(View.VISIBLE);
        final HashMap<String,String> query = new HashMap<>();
        query.put("phone",edtPhone.getText().toString());
        // The type sent here is the one from newInstance or the restored state.
        query.put("type",type);
        APIService.getInstance().simplePostRequest("api/rayan-wallet-get-phone-bill", new HashMap<String, String>(), query, new APIService.BasicResponseListener() {
            @Override
            public void onResponse(BasicResponse basicResponse) {
                pbIsLoading.setVisibility(View.GONE);
                btnGetBillInfo.setEnabled(true);
                if(basicResponse.getStatus().equalsIgnoreCase("success")){
                    // The untyped data is written back to JSON and parsed again into
                    // RayanBillInfo.
                    billInfo = gson.fromJson(gson.toJson(basicResponse.getData()),new TypeToken<RayanBillInfo>(){}.getType());
                    activity.showFragment(RayanShowBillInfoFragment.newInstance(billInfo));
                }
                else{
                    // On failure the button is enabled again above, so the user can correct the
                    // number and retry.
                    Utils.showMessage(activity,basicResponse.getMessage(), Toast.LENGTH_SHORT);
                }
            }
        });
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_rayan_get_phone_bill_info, container,false);
    }
    /**
     * The type is set on the instance directly; the arguments bundle stays empty.
     */
    public static RayanGetPhoneBillInfoFragment newInstance(String type) {
        Bundle args = new Bundle();
        RayanGetPhoneBillInfoFragment fragment = new RayanGetPhoneBillInfoFragment();
        fragment.setArguments(args);
        fragment.type = type;
        return fragment;
    }
}
