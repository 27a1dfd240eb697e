/*
 * A menu screen that opens one of five operation screens. It inflates its layout, looks up five
 * clickable rows and their labels, and makes each row's click hand a new fragment to the hosting
 * MainActivity's showFragment. The activity reference is stored during onViewCreated, and the
 * click handlers depend on that field.
 */
package com.bravenex.bravenex.main.fragments.rayan;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.gson.Gson;
import com.bravenex.bravenex.R;
import com.bravenex.bravenex.main.MainActivity;

public class RayanOperationsFragment extends Fragment {

    private LinearLayout llWallet;
    private LinearLayout llCardBalance;
    private LinearLayout llCardTransfer;
    private LinearLayout llBillOperations;
    private LinearLayout llBuyInternetPackage;

    private TextView tvWallet;
    private TextView tvCardBalance;
    private TextView tvCardTransfer;
    private TextView tvBillOperations;
    private TextView tvBuyInternetPackage;

    private ProgressBar pbIsLoading;

    private Gson gson = new Gson();
    private MainActivity activity;

    /**
     * Runs after onCreateView has inflated fragment_rayan_operations, so every findViewById here
     * searches that layout. An id absent from the layout would give null, and the setSelected or
     * setOnClickListener call on it below would throw.
     */
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {

        llWallet = view.findViewById(R.id.ll_wallet);
        llCardBalance = view.findViewById(R.id.ll_card_balance);
        llCardTransfer = view.findViewById(R.id.ll_card_transfer);
        llBillOperations = view.findViewById(R.id.ll_bill_operations);
        llBuyInternetPackage = view.findViewById(R.id.ll_buy_internet_package);

        tvWallet = view.findViewById(R.id.tv_wallet);
        tvCardBalance = view.findViewById(R.id.tv_card_balance);
        tvCardTransfer = view.findViewById(R.id.tv_card_transfer);
        tvBillOperations = view.findViewById(R.id.tv_bill_operations);
        tvBuyInternetPackage = view.findViewById(R.id.tv_buy_internet_package);

        // Android only scrolls a TextView set to marquee ellipsizing while it is selected, so
        // selecting each label lets such labels scroll instead of staying cut off.
        tvWallet.setSelected(true);
        tvCardBalance.setSelected(true);
        tvCardTransfer.setSelected(true);
        tvBillOperations.setSelected(true);
        tvBuyInternetPackage.setSelected(true);


        pbIsLoading = view.findViewById(R.id.pb_is_loading);

        // The cast throws ClassCastException if the host is any other activity; the five click
        // handlers below all call through this field.
        activity = (MainActivity) getActivity();

        // Each click builds a separate new instance through the target's newInstance factory
        // rather than reusing an earlier one.
        llWallet.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.showFragment(RayanWalletOperationsFragment.newInstance());
            }
        });

        llCardBalance.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.showFragment(RayanCardBalanceFragment.newInstance());
            }
        });

        llCardTransfer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.showFragment(RayanCardTransferFragment.newInstance());
            }
        });

        llBillOperations.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.showFragment(RayanBillOperationsFragment.newInstance());
            }
        });

        llBuyInternetPackage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.showFragment(RayanChargeIntrnetPackagesOperatorsFragment.newInstance());
            }
        });

    }

    /**
     * Passing false leaves attaching to the fragment manager, which adds the returned view to
     * container itself.
     */
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_rayan_operations, container, false);
    }

    /**
     * Gives the fragment an empty arguments Bundle, since this screen takes no parameters.
     */
    public static RayanOperationsFragment newInstance() {
        Bundle args = new Bundle();
        RayanOperationsFragment fragment = new RayanOperationsFragment();
        fragment.setArguments(args);
        return fragment;
    }
}
