/*
 * Charges a card to top up the wallet identified by WalletId. The user types card number, second
 * PIN, CVV2, expiry and amount, and deposit sends them to the server inside one RSA-encrypted
 * string. The wallet id comes from newInstance and is kept across recreation with the same scheme
 * as the other rayan screens: onSaveInstanceState parks the Bundle in MainActivity's stack, and
 * onViewCreated restores it by key. On success the screen shows a message and closes with
 * onBackPressed; on failure the form stays filled.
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
import com.bravenex.bravenex.utility.RSA;
import com.bravenex.bravenex.utility.Utils;

import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;

public class RayanWalletDepositFragment extends Fragment {

    private EditText edtPan;
    private EditText edtPin2;
    private EditText edtCvv2;
    private EditText edtExpDate;
    private EditText edtAmount;

    private Button btnDeposit;

    private ProgressBar pbIsLoading;

    private String WalletId;
    private Gson gson = new Gson();
    private MainActivity activity;

    /**
     * Only a String needs saving, yet the whole Bundle still goes through putToStack so that
     * outState holds just the key.
     */
    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("WalletId", WalletId);
        long key = MainActivity.putToStack((Bundle) outState.clone());
        outState.clear();
        outState.putLong("key", key);
    }


    /**
     * If a saved Bundle exists without a key, WalletId is read from it directly and may become
     * null; a null from getFromStack leaves the value newInstance set.
     */
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {

        if (savedInstanceState != null && savedInstanceState.getLong("key") != 0)
            savedInstanceState = MainActivity.getFromStack(savedInstanceState.getLong("key"));
        if (savedInstanceState != null)
            WalletId = savedInstanceState.getString("WalletId");

        edtPan = view.findViewById(R.id.edt_pan);
        edtPin2 = view.findViewById(R.id.edt_pin2);
        edtCvv2 = view.findViewById(R.id.edt_cvv2);
        edtExpDate = view.findViewById(R.id.edt_exp_date);
        edtAmount = view.findViewById(R.id.edt_amount);

        btnDeposit = view.findViewById(R.id.btn_deposit);

        pbIsLoading = view.findViewById(R.id.pb_is_loading);

        activity = (MainActivity) getActivity();

        btnDeposit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                deposit();
            }
        });

    }

    /**
     * All card data is read from the form at tap time and sent as typed, so an empty field becomes
     * an empty segment between '#' separators.
     */
    private void deposit() {

        btnDeposit.setEnabled(false);
        pbIsLoading.setVisibility(View.VISIBLE);

        HashMap<String, String> _headers = new HashMap<>();

        HashMap<String, String> _data = new HashMap<>();
        _data.put("pan", edtPan.getText().toString());
        _data.put("pin2", edtPin2.getText().toString());
        _data.put("cvv2", edtCvv2.getText().toString());
        _data.put("exp_date", edtExpDate.getText().toString());
        // A typed "50000.0" becomes "50000", while a plain "50000" passes through unchanged.
        _data.put("amount", edtAmount.getText().toString().replace(".0", ""));

        // The layout differs from the other screens: time in milliseconds comes first, then a
        // literal 0, amount, wallet id, another literal 0, then card number, PIN, CVV2 and expiry,
        // all joined by '#'.
        String toBeEncrypted = new Date().getTime() + "#0#" + _data.get("amount") + "#" + WalletId + "#0#" + _data.get("pan") + "#" + _data.get("pin2") + "#" + _data.get("cvv2") + "#" + _data.get("exp_date");
        // The wallet id and the card's number, PIN, CVV2 and expiry date are sent only inside the value encrypted with the bank's key
        _data.put("data", RSA.encrypt(toBeEncrypted));
        // This drops the four card fields from the map, so only amount and data are posted; the
        // wallet id is never a plain field.
        _data.keySet().removeAll(Arrays.asList("pan", "pin2", "cvv2", "exp_date"));

        APIService.getInstance().simplePostRequest("api/rayan-wallet-deposit", _headers, _data, new APIService.BasicResponseListener() {
            @Override
            public void onResponse(BasicResponse response) {

                pbIsLoading.setVisibility(View.GONE);
                btnDeposit.setEnabled(true);

                // On success the screen shows the message and goes back once, with no
                // popLastFragment call here.
                if (response.getStatus().equalsIgnoreCase("success")) {
                    Utils.showMessage(activity, response.getMessage(), Toast.LENGTH_LONG);
                    activity.onBackPressed();
                } else {
                    Utils.showMessage(activity, response.getMessage(), Toast.LENGTH_SHORT);
                }


            }
        });

    }


    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_rayan_wallet_deposit, container, false);
    }

    /**
     * The wallet id is set after setArguments and kept only on the field, so it reaches saved
     * state only through onSaveInstanceState.
     */
    public static RayanWalletDepositFragment newInstance(String WalletId) {
        Bundle args = new Bundle();
        RayanWalletDepositFragment fragment = new RayanWalletDepositFragment();
        fragment.setArguments(args);
        fragment.WalletId = WalletId;
        return fragment;
    }
}
