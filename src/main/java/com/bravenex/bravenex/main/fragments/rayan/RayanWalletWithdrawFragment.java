/*
 * Withdraws an amount from the wallet whose id the fragment was created with to a card number
 * typed by the user. The wallet id lives in a field set by newInstance and is carried across
 * recreation through MainActivity's stack, under the key saved in onSaveInstanceState. withdraw
 * posts the amount in plain form along with an RSA-encrypted summary of the amount, wallet id and
 * card number. On success it goes back to the previous screen, and on failure it shows the
 * server's message.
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

import java.util.Date;
import java.util.HashMap;

public class RayanWalletWithdrawFragment extends Fragment {

    private EditText edtPan;
    private EditText edtAmount;
    private Button btnWithdraw;
    private ProgressBar pbIsLoading;
    private MainActivity activity;
    /**
     * Held in a field and not in the arguments bundle, so it survives recreation only through the
     * save and restore steps below.
     */
    private String WalletId;
    private Gson gson = new Gson();
    public RayanWalletWithdrawFragment() {
    }

    public static RayanWalletWithdrawFragment newInstance(String walletId) {
        Bundle args = new Bundle();
        RayanWalletWithdrawFragment fragment = new RayanWalletWithdrawFragment();
        fragment.setArguments(args);
        fragment.WalletId = walletId;
        return fragment;
    }


    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("WalletId", WalletId);
        // The state is kept in MainActivity's stack; only its key is saved
        long key = MainActivity.putToStack((Bundle) outState.clone());
        // Cloning before clearing keeps WalletId in the stored copy, while the bundle handed back
        // to the system holds just the key.
        outState.clear();
        outState.putLong("key", key);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        Bundle bundle = savedInstanceState;
        // A missing key reads as 0, so a bundle without one is used as it is; when there is a key,
        // the stacked copy replaces it. On a fresh start savedInstanceState is null and the id
        // from newInstance is kept.
        if (bundle != null && bundle.getLong("key") != 0) {
            bundle = MainActivity.getFromStack(bundle.getLong("key"));
        }
        if (bundle != null) {
            WalletId = bundle.getString("WalletId");
        }

        edtPan = view.findViewById(R.id.edt_pan);
        edtAmount = view.findViewById(R.id.edt_amount);
        btnWithdraw = view.findViewById(R.id.btn_withdraw);
        pbIsLoading = view.findViewById(R.id.pb_is_loading);
        activity = (MainActivity) getActivity();

        btnWithdraw.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                withdraw();
            }
        });
    }

    private void withdraw() {
        // The button stays disabled until the response arrives, which blocks a second submission
        // of the same withdrawal.
        btnWithdraw.setEnabled(false);
        pbIsLoading.setVisibility(View.VISIBLE);

        // The encrypted value joins these fields with #: the current time in milliseconds, a 0,
        // the amount, the wallet id, a 0, the card number and three more 0 fields. For example,
        // time 1000, amount 50, wallet W1 and card P1 give "1000#0#50#W1#0#P1#0#0#0".
        HashMap<String, String> params = new HashMap<>();
        params.put("pan", edtPan.getText().toString());
        params.put("amount", edtAmount.getText().toString());
        // The source wallet's id and the card number are sent only inside the value encrypted with the bank's key
        params.put("data", RSA.encrypt(new Date().getTime() + "#0#" + params.get("amount") + "#" + WalletId + "#0#" + params.get("pan") + "#0#0#0"));
        // The card number is removed only after the encrypted value has read it, so the plain
        // request fields carry just the amount and the encrypted data.
        params.remove("pan");
        APIService.getInstance().simplePostRequest("api/rayan-wallet-withdraw", new HashMap<>(), params, new APIService.BasicResponseListener() {
            @Override
            public void onResponse(BasicResponse res) {
                // Progress and the button are reset first, so the form is usable again on either
                // outcome. Success shows the message for longer and then goes back.
                pbIsLoading.setVisibility(View.GONE);
                btnWithdraw.setEnabled(true);
                if (res.getStatus().equalsIgnoreCase("success")) {
                    Utils.showMessage(activity, res.getMessage(), Toast.LENGTH_LONG);
                    activity.onBackPressed();
                } else {
                    Utils.showMessage(activity, res.getMessage(), Toast.LENGTH_SHORT);
                }
            }
        });
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_rayan_wallet_withdraw, container, false);
    }
}
