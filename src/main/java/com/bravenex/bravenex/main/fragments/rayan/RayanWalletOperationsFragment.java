/*
 * Shows the user's wallet balance, points and wallet id, and opens the deposit, withdraw and
 * transfer screens for that wallet. Once the view exists it wires the click, refresh and retry
 * handlers and calls getInitialData. That method posts to the customer-information endpoint and,
 * on success, stores the parsed RayanCustomerInformation and lets setInitialData fill the labels.
 * The stored customerInformation is shared state: the three navigation handlers read its wallet
 * id, so they rely on a load having succeeded first. A failed load leaves the loading overlay up
 * with a retry button, and swipe-to-refresh and retry both rerun the same load.
 */
package com.bravenex.bravenex.main.fragments.rayan;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.bravenex.bravenex.R;
import com.bravenex.bravenex.api.APIService;
import com.bravenex.bravenex.main.MainActivity;
import com.bravenex.bravenex.models.BasicResponse;
import com.bravenex.bravenex.models.RayanCustomerInformation;
import com.bravenex.bravenex.utility.Utils;

import java.util.HashMap;

public class RayanWalletOperationsFragment extends Fragment {

    private LinearLayout llWalletDeposit;
    private LinearLayout llWalletWithdraw;
    private LinearLayout llWalletTransfer;
    private TextView tvWalletDeposit;
    private TextView tvWalletWithdraw;
    private TextView tvWalletTransfer;
    private TextView tvWalletBalance;
    private TextView tvPoints;
    private TextView tvWalletId;
    private ProgressBar pbIsLoading;
    private Button btnRetry;
    private RelativeLayout rlGettingData;
    private ProgressBar pbGettingData;
    private SwipeRefreshLayout refreshLayout;
    private MainActivity activity;
    private Gson gson = new Gson();
    /**
     * Set only by a successful load in getInitialData; it stays null until then and is replaced on
     * each successful refresh.
     */
    private RayanCustomerInformation customerInformation;

    public RayanWalletOperationsFragment() {
    }

    /**
     * The arguments bundle is empty, since the fragment loads everything it shows itself.
     */
    public static RayanWalletOperationsFragment newInstance() {
        Bundle args = new Bundle();
        RayanWalletOperationsFragment fragment = new RayanWalletOperationsFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        llWalletDeposit = view.findViewById(R.id.ll_wallet_deposit);
        llWalletWithdraw = view.findViewById(R.id.ll_wallet_withdraw);
        llWalletTransfer = view.findViewById(R.id.ll_wallet_transfer);
        tvWalletDeposit = view.findViewById(R.id.tv_wallet_deposit);
        tvWalletWithdraw = view.findViewById(R.id.tv_wallet_withdraw);
        tvWalletTransfer = view.findViewById(R.id.tv_wallet_transfer);
        tvWalletBalance = view.findViewById(R.id.tv_wallet_balance);
        tvPoints = view.findViewById(R.id.tv_points);
        tvWalletId = view.findViewById(R.id.tv_wallet_id);
        btnRetry = view.findViewById(R.id.btn_retry);
        rlGettingData = view.findViewById(R.id.rl_getting_data);
        pbGettingData = view.findViewById(R.id.pb_getting_data);
        refreshLayout = view.findViewById(R.id.refreshLayout);

        // Marks the three labels as selected, so any selected-state behaviour the layout declares
        // for them applies without user focus.
        tvWalletDeposit.setSelected(true);
        tvWalletWithdraw.setSelected(true);
        tvWalletTransfer.setSelected(true);

        pbIsLoading = view.findViewById(R.id.pb_is_loading);
        // The hosting activity must be a MainActivity, because the handlers below navigate through
        // its showFragment.
        activity = (MainActivity) getActivity();

        // Each navigation handler passes the wallet id of the last loaded customer, so the next
        // screen acts on that wallet.
        llWalletDeposit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.showFragment(RayanWalletDepositFragment.newInstance(customerInformation.getWalletId()));
            }
        });

        llWalletWithdraw.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.showFragment(RayanWalletWithdrawFragment.newInstance(customerInformation.getWalletId()));
            }
        });

        llWalletTransfer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.showFragment(RayanWalletTransferFragment.newInstance(customerInformation.getWalletId()));
            }
        });

        // Pull-to-refresh reruns the full load, and the refresh spinner is stopped in
        // getInitialData's response handler whether the load succeeds or fails.
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                getInitialData();
            }
        });

        btnRetry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getInitialData();
            }
        });

        getInitialData();
    }

    /**
     * Shows the overlay with its progress bar and hides retry before posting, so a retry press
     * swaps the button back for the spinner. The request sends empty header and body maps. On
     * success the overlay is hidden after the labels are filled. On failure the spinner gives way
     * to the retry button and the server's message is shown.
     */
    private void getInitialData() {
        rlGettingData.setVisibility(View.VISIBLE);
        btnRetry.setVisibility(View.GONE);
        pbGettingData.setVisibility(View.VISIBLE);
        APIService.getInstance().simplePostRequest("api/rayan-wallet-get-customer-information", new HashMap<>(), new HashMap<>(), new APIService.BasicResponseListener() {
            @Override
            public void onResponse(BasicResponse res) {
                refreshLayout.setRefreshing(false);
                if (res.getStatus().equalsIgnoreCase("success")) {
                    // Serialises the response payload to JSON and parses it back as
                    // RayanCustomerInformation, which maps the generic data onto the model's
                    // fields.
                    customerInformation = gson.fromJson(gson.toJson(res.getData()), new TypeToken<RayanCustomerInformation>() {
                    }.getType());
                    setInitialData();
                    rlGettingData.setVisibility(View.GONE);
                } else {
                    pbGettingData.setVisibility(View.GONE);
                    btnRetry.setVisibility(View.VISIBLE);
                    Utils.showMessage(activity, res.getMessage(), Toast.LENGTH_SHORT);
                }
            }
        });
    }

    /**
     * Each label is the localized prefix, a " : " separator and the raw value; for example, a
     * prefix of Points and a point value of 12 give "Points : 12". The lint check for concatenated
     * text is suppressed because of this.
     */
    @SuppressLint("SetTextI18n")
    private void setInitialData() {
        tvWalletBalance.setText(getString(R.string.wallet_balance) + " : " + customerInformation.getWallet());
        tvPoints.setText(getString(R.string.points) + " : " + customerInformation.getPoint());
        tvWalletId.setText(getString(R.string.wallet_id) + " : " + customerInformation.getWalletId());
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_rayan_wallet_operations, container, false);
    }
}
