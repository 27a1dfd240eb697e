/*
 * Displays a bill's id, payment id and amount, then either forwards to RayanPayBillFragment or,
 * for a bill with nothing to pay, returns. The bill arrives through newInstance and survives
 * recreation the same way as on the payment screen: onSaveInstanceState parks state in
 * MainActivity's stack, and onViewCreated restores it by key. setData then fills the labels and
 * may blank the ids, and the button handler reads that result.
 */
package com.bravenex.bravenex.main.fragments.rayan;

import android.annotation.SuppressLint;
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

import com.google.gson.Gson;
import com.bravenex.bravenex.R;
import com.bravenex.bravenex.main.MainActivity;
import com.bravenex.bravenex.models.RayanBillInfo;

public class RayanShowBillInfoFragment extends Fragment {

    private TextView tvBillId;
    private TextView tvPayId;
    private TextView tvAmount;

    private Button btnDoPay;

    private ProgressBar pbIsLoading;

    private RayanBillInfo billInfo;
    private Gson gson = new Gson();
    private MainActivity activity;


    /**
     * The whole Bundle is cloned into MainActivity.putToStack, and only the returned key stays in
     * outState.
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
     * If a saved Bundle exists without a key, billInfo is read from it directly and may become
     * null, in which case setData backs out.
     */
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {

        if (savedInstanceState != null && savedInstanceState.getLong("key") != 0)
            savedInstanceState = MainActivity.getFromStack(savedInstanceState.getLong("key"));
        if (savedInstanceState != null)
            billInfo = savedInstanceState.getParcelable("billInfo");

        tvBillId = view.findViewById(R.id.tv_bill_id);
        tvPayId = view.findViewById(R.id.tv_pay_id);
        tvAmount = view.findViewById(R.id.tv_amount);

        btnDoPay = view.findViewById(R.id.btn_do_pay);

        pbIsLoading = view.findViewById(R.id.pb_is_loading);

        activity = (MainActivity) getActivity();

        btnDoPay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An empty bill id is the marker setData leaves for a missing id or a zero amount.
                // In that case the button acts as return, calling one popLastFragment plus
                // onBackPressed instead of opening the payment screen.
                if (billInfo.getBillId().equals("")) {
                    activity.popLastFragment();
                    activity.onBackPressed();
                } else {
                    activity.showFragment(RayanPayBillFragment.newInstance(billInfo));
                }
            }
        });

        // Called last because it needs activity and all three labels already assigned.
        setData();

    }

    @SuppressLint("SetTextI18n")
    private void setData() {
        // With no bill there is nothing to show, so the screen backs out at once.
        if (billInfo == null) {
            activity.onBackPressed();
            return;
        }

        // A null bill id or an amount of exactly "0.0" means there is nothing to pay. The ids are
        // blanked so the labels show empty values and the click handler takes its return branch,
        // and the button shows the return string. An amount such as "0" or "0.00" does not match
        // this test.
        if (billInfo.getBillId() == null || billInfo.getAmount().equals("0.0")) {
            billInfo.setBillId("");
            billInfo.setPayId("");
            btnDoPay.setText(getString(R.string.rreturn));
        }

        // Each label is a localized prefix, then " : ", then the value.
        tvBillId.setText(getString(R.string.bill_id) + " : " + billInfo.getBillId());
        tvPayId.setText(getString(R.string.pay_id) + " : " + billInfo.getPayId());
        tvAmount.setText(getString(R.string.amount) + " : " + billInfo.getAmount());

    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_rayan_show_bill_info, container, false);
    }

    /**
     * The bill goes on the field rather than into the arguments, which stay an empty Bundle.
     */
    public static RayanShowBillInfoFragment newInstance(RayanBillInfo billInfo) {
        Bundle args = new Bundle();

        RayanShowBillInfoFragment fragment = new RayanShowBillInfoFragment();
        fragment.billInfo = billInfo;
        fragment.setArguments(args);
        return fragment;
    }
}
