/*
 * Collects a bill id and a payment id, posts them to the bill-info endpoint and, on success, opens
 * RayanShowBillInfoFragment with the parsed result. onCreateView inflates the layout,
 * onViewCreated binds the widgets and wires the button, and inquireBill sends the request. From
 * the click until the response arrives, the button is disabled and the progress bar is shown. Any
 * other status shows the server's message as a short toast.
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
import com.bravenex.bravenex.R;
import com.bravenex.bravenex.api.APIService;
import com.bravenex.bravenex.main.MainActivity;
import com.bravenex.bravenex.models.BasicResponse;
import com.bravenex.bravenex.models.RayanBillInfo;
import com.bravenex.bravenex.utility.Utils;

import java.util.HashMap;

public class RayanBillInquiryFragment extends Fragment {

    private EditText edtBillId;
    private EditText edtPayId;
    private Button btnInquiry;
    private ProgressBar pbIsLoading;
    private Gson gson = new Gson();
    private MainActivity activity;
    /**
     * Holds the result of the latest successful inquiry. Each success overwrites it, and it is not
     * kept across state saving.
     */
    private RayanBillInfo billInfo;

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {

        edtBillId = view.findViewById(R.id.edt_bill_id);
        edtPayId = view.findViewById(R.id.edt_pay_id);
        btnInquiry = view.findViewById(R.id.btn_inquiry_bill);
        pbIsLoading = view.findViewById(R.id.pb_is_loading);
        // The cast requires the host to be MainActivity, since both showFragment and
        // Utils.showMessage are called on it.
        activity = (MainActivity) getActivity();

        btnInquiry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                inquireBill();
            }
        });
    }

    private void inquireBill() {

        // Disabling the button blocks repeat taps while a request is in flight, and both branches
        // of the callback enable it again.
        btnInquiry.setEnabled(false);
        pbIsLoading.setVisibility(View.VISIBLE);

        HashMap<String, String> params = new HashMap<>();
        // Text is sent exactly as typed, with no trimming or checks, so an empty field sends an
        // empty string.
        params.put("bill_id", edtBillId.getText().toString());
        params.put("pay_id", edtPayId.getText().toString());

        APIService.getInstance().simplePostRequest("api/rayan-wallet-get-bill-info", new HashMap<String, String>(), params, new APIService.BasicResponseListener() {
            @Override
            public void onResponse(BasicResponse response) {

                pbIsLoading.setVisibility(View.GONE);
                btnInquiry.setEnabled(true);

                // The status is compared ignoring case, so "SUCCESS" also counts. Any other value,
                // including an empty one, takes the error branch.
                if(response.getStatus().equalsIgnoreCase("success")){

                    // The untyped data is turned back into JSON and parsed as RayanBillInfo, which
                    // converts Gson's generic map form into the typed model.
                    billInfo = gson.fromJson(gson.toJson(response.getData()),
                            new TypeToken<RayanBillInfo>() {}.getType());
                    activity.showFragment(RayanShowBillInfoFragment.newInstance(billInfo));

                } else {
                    Utils.showMessage(activity, response.getMessage(), Toast.LENGTH_SHORT);
                }
            }
        });
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_rayan_bill_inquiry, container, false);
    }

    /**
     * The arguments bundle is left empty, because this screen needs no input to start.
     */
    public static RayanBillInquiryFragment newInstance(){

        Bundle args = new Bundle();
        RayanBillInquiryFragment fragment = new RayanBillInquiryFragment();

        fragment.setArguments(args);
        return fragment;
    }
}
