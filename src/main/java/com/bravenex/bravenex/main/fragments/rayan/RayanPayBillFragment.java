/*
 * Collects a card number and second PIN for a bill passed in as a RayanBillInfo, then submits the
 * payment to the server. newInstance stores the bill on a field. onSaveInstanceState parks the
 * saved Bundle in MainActivity's stack under a numeric key, and onViewCreated swaps that key back
 * for the parked Bundle before reading the bill. On a tap, payBill builds the request fields,
 * packs the secret ones into one RSA-encrypted string and posts it. On success it calls
 * popLastFragment twice and then onBackPressed.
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
import com.bravenex.bravenex.R;
import com.bravenex.bravenex.api.APIService;
import com.bravenex.bravenex.main.MainActivity;
import com.bravenex.bravenex.models.BasicResponse;
import com.bravenex.bravenex.models.RayanBillInfo;
import com.bravenex.bravenex.utility.RSA;
import com.bravenex.bravenex.utility.Utils;

import java.util.Date;
import java.util.HashMap;

public class RayanPayBillFragment extends Fragment {

    private EditText edtPan;
    private EditText edtPin2;
    private EditText edtCvv2;
    private EditText edtExpDate;

    private Button btnPayBill;

    private ProgressBar pbIsLoading;

    private RayanBillInfo billInfo;
    private Gson gson = new Gson();
    private MainActivity activity;

    /**
     * The full state, including the Parcelable bill, is cloned into MainActivity's stack, and
     * outState is cleared so that it ends up holding a single long under "key".
     */
    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable("billInfo", billInfo);
        long key = MainActivity.putToStack((Bundle) outState.clone());
        outState.clear();
        outState.putLong("key", key);
    }


    /**
     * A key of 0, which is getLong's default when the key is absent, counts as nothing parked. A
     * saved Bundle without a key has billInfo read straight from it. If getFromStack returns null,
     * billInfo keeps the value newInstance set.
     */
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {

        if (savedInstanceState != null && savedInstanceState.getLong("key") != 0)
            savedInstanceState = MainActivity.getFromStack(savedInstanceState.getLong("key"));
        if (savedInstanceState != null)
            billInfo = savedInstanceState.getParcelable("billInfo");

        edtPan = view.findViewById(R.id.edt_pan);
        edtPin2 = view.findViewById(R.id.edt_pin2);

        btnPayBill = view.findViewById(R.id.btn_pay_bill);

        pbIsLoading = view.findViewById(R.id.pb_is_loading);

        activity = (MainActivity) getActivity();

        btnPayBill.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                payBill();
            }
        });

    }

    /**
     * The button stays disabled and the spinner visible until the response listener reverses both,
     * so a second tap cannot start another payment while one is pending.
     */
    private void payBill() {

        btnPayBill.setEnabled(false);
        pbIsLoading.setVisibility(View.VISIBLE);

        HashMap<String, String> _headers = new HashMap<>();

        HashMap<String, String> _data = new HashMap<>();
        _data.put("pan", edtPan.getText().toString());
        _data.put("pin2", edtPin2.getText().toString());
        // An amount stored as "12000.0" is sent as "12000".
        _data.put("amount", billInfo.getAmount().replace(".0", ""));
        _data.put("bill_id", billInfo.getBillId());
        _data.put("pay_id", billInfo.getPayId());

        // Fields are joined with '#' in the order pan, pin2, bill_id, pay_id, then the current
        // time in milliseconds, so the input to encryption differs on every request.
        String toBeEncrypted = _data.get("pan") + "#" + _data.get("pin2") + "#" + _data.get("bill_id") + "#" + _data.get("pay_id") + "#" + new Date().getTime();
        // The card's number and PIN are sent only inside the value encrypted with the bank's key
        _data.put("data", RSA.encrypt(toBeEncrypted));
        // After these removals the posted map holds exactly amount, bill_id, pay_id and data.
        _data.remove("pan");
        _data.remove("pin2");

        // The headers map is sent empty; the endpoint path is relative to whatever base APIService
        // uses.
        APIService.getInstance().simplePostRequest("api/rayan-wallet-pay-bill", _headers, _data, new APIService.BasicResponseListener() {
            @Override
            public void onResponse(BasicResponse response) {

                pbIsLoading.setVisibility(View.GONE);
                btnPayBill.setEnabled(true);

                // The status comparison ignores case, so "SUCCESS" and "success" both count.
                if (response.getStatus().equalsIgnoreCase("success")) {
                    Utils.showMessage(activity, response.getMessage(), Toast.LENGTH_LONG);
                    // RayanShowBillInfoFragment is the screen shown here that opens this one; two
                    // pops plus a back press step further back than the transfer screen, which
                    // pops once.
                    activity.popLastFragment();
                    activity.popLastFragment();
                    activity.onBackPressed();
                } else {
                    // On failure the typed values stay in the form, and the button is already
                    // re-enabled above, so the user can correct them and tap again.
                    Utils.showMessage(activity, response.getMessage(), Toast.LENGTH_SHORT);
                }


            }
        });

    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_rayan_pay_bill, container, false);
    }

    /**
     * The bill goes on the field rather than into the arguments Bundle, so after recreation it
     * returns only through onSaveInstanceState and MainActivity's stack.
     */
    public static RayanPayBillFragment newInstance(RayanBillInfo billInfo) {
        Bundle args = new Bundle();

        RayanPayBillFragment fragment = new RayanPayBillFragment();
        fragment.billInfo = billInfo;
        fragment.setArguments(args);
        return fragment;
    }

}
