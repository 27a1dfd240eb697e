/*
 * Reads a payment request from a camera QR scan and submits it to the server. A decoded payload is
 * split on colons into four fields, which are shown on screen and enable the Pay button. doPay
 * posts those fields, and on success parses the returned WalletTransaction and opens the success
 * screen. The scanner preview starts in onViewCreated and onResume, is released in onPause, and
 * restarts when the scanner view is tapped.
 */
package com.bravenex.bravenex.main.fragments.bank;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.budiyev.android.codescanner.CodeScanner;
import com.budiyev.android.codescanner.CodeScannerView;
import com.budiyev.android.codescanner.DecodeCallback;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.google.zxing.Result;
import com.bravenex.bravenex.R;
import com.bravenex.bravenex.api.APIService;
import com.bravenex.bravenex.main.MainActivity;
import com.bravenex.bravenex.models.BasicResponse;
import com.bravenex.bravenex.models.WalletTransaction;
import com.bravenex.bravenex.utility.Utils;

import java.util.HashMap;

public class DoPayFragment extends Fragment {
    private MainActivity activity;
    private Button btnPay;
    private ProgressBar pbPaying;
    private CodeScanner mCodeScanner;
    private TextView tvFactorNumber, tvSellerId, tvAmount, tvDescription;
    /**
     * Empty until a scan with at least four parts fills them. doPay sends whatever these hold at
     * the moment of the tap.
     */
    private String factorNumber = "", amount = "", sellerId = "", description = "";
    private Gson gson = new Gson();
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        activity = (MainActivity) getActivity();
        btnPay = view.findViewById(R.id.btn_pay);
        tvFactorNumber = view.findViewById(R.id.tv_factor_number);
        tvSellerId = view.findViewById(R.id.tv_seller_id);
        tvDescription = view.findViewById(R.id.tv_description);
        tvAmount = view.findViewById(R.id.tv_amount);
        pbPaying = view.findViewById(R.id.pb_paying);

        btnPay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                doPay();
            }
        });

        CodeScannerView scannerView = view.findViewById(R.id.scanner_view);
        mCodeScanner = new CodeScanner(activity, scannerView);
        mCodeScanner.setDecodeCallback(new DecodeCallback() {
            @Override
            public void onDecoded(@NonNull final Result result) {
                // The work is moved to the UI thread because it writes fields and updates views.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // QR payload: factorNumber:amount:sellerId:description
                        String[] parts = result.getText().split(":");
                        // split drops trailing empty strings, so "A1:500:7:" yields three parts
                        // and is ignored. A rejected scan keeps the previous values and button
                        // state. "A1:500:7:tea:hot" yields five parts, and only "tea" becomes the
                        // description.
                        if(parts.length < 4)
                            return;

                        factorNumber = parts[0];
                        amount = parts[1];
                        sellerId = parts[2];
                        description = parts[3];

                        setQrData();
                    }
                });
            }
        });
        scannerView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mCodeScanner.startPreview();
            }
        });

        // Pay stays disabled until setQrData runs after the first valid scan.
        btnPay.setEnabled(false);
        mCodeScanner.startPreview();
    }

    private void setQrData() {
        btnPay.setEnabled(true);
        tvSellerId.setText(getString(R.string.seller_id) + " : " + sellerId);
        tvFactorNumber.setText(getString(R.string.factor_number) + " : " + factorNumber);
        tvAmount.setText(getString(R.string.amount) + " : " + amount);
        tvDescription.setText(getString(R.string.description) + " : " + description);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_do_pay, container, false);
    }

    @Override
    public void onResume() {
        super.onResume();
        mCodeScanner.startPreview();
    }

    @Override
    public void onPause() {
        // The camera is released before super.onPause. onResume starts the preview again when the
        // screen returns.
        mCodeScanner.releaseResources();
        super.onPause();
    }

    private void doPay() {
        pbPaying.setVisibility(View.VISIBLE);
        // Disabled while the request is in flight so that repeated taps cannot resubmit it. The
        // callback enables it again in both branches.
        btnPay.setEnabled(false);
        HashMap<String, String> params = new HashMap<>();
        params.put("factor_number", factorNumber);
        params.put("amount", amount);
        params.put("seller_id", sellerId);
        params.put("description", description);

        APIService api = APIService.getInstance();
        // The first map is empty, and the four scanned fields travel in params.
        api.simplePostRequest("api/wallet-do-pay", new HashMap<String, String>(), params, new APIService.BasicResponseListener() {
            @Override
            public void onResponse(BasicResponse response) {
                pbPaying.setVisibility(View.INVISIBLE);
                btnPay.setEnabled(true);
                if (response.getStatus().equalsIgnoreCase("success")) {
                    Utils.showMessage(getActivity(), response.getMessage(), Toast.LENGTH_LONG);
                    // Round-trips the generic data through JSON so that Gson can build a
                    // WalletTransaction.
                    WalletTransaction transaction = gson.fromJson(gson.toJson(response.getData()), new TypeToken<WalletTransaction>(){}.getType());
                    activity.showFragment(SuccessTransactionFragment.newInstance(transaction), false);
                } else {
                    Utils.showMessage(getActivity(), response.getMessage(), Toast.LENGTH_SHORT);
                }
            }
        });
    }

    public static DoPayFragment newInstance() {

        Bundle args = new Bundle();

        DoPayFragment fragment = new DoPayFragment();
        fragment.setArguments(args);
        return fragment;
    }
}
