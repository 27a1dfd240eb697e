/*
 * Shows the wallet balance fetched from the server and offers two entry points, one to the pay
 * screen and one to the transaction list. getInitialData runs when the view is created, when the
 * retry button is tapped and on swipe-to-refresh. It covers the screen with a loading overlay, and
 * on success fills the balance text and hides the overlay. On failure it swaps the spinner for the
 * retry button. Opening the pay screen needs the camera permission: if it is missing, the system
 * dialog is shown and onRequestPermissionsResult finishes the navigation.
 */
package com.bravenex.bravenex.main.fragments.bank;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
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
import com.bravenex.bravenex.models.WalletBalance;
import com.bravenex.bravenex.utility.Utils;

import java.util.HashMap;

public class BankOperationsFragment extends Fragment {
    /**
     * Set only after a successful balance response, and read by setInitialData right after it is
     * assigned.
     */
    private WalletBalance walletBalance;
    private Gson gson = new Gson();
    private TextView tvAvailableBalance;
    private MainActivity activity;
    private Button btnRetry;
    private RelativeLayout rlGettingData;
    private ProgressBar pbGettingData;
    private SwipeRefreshLayout refreshLayout;
    private LinearLayout llDoPay, llTransactions;
    /**
     * Request code that onRequestPermissionsResult matches to recognise the answer to the camera
     * permission dialog.
     */
    public static final int CAMERA_REQ = 142;
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        tvAvailableBalance = view.findViewById(R.id.tv_available_balance);
        refreshLayout = view.findViewById(R.id.refreshLayout);
        llDoPay = view.findViewById(R.id.ll_do_pay);
        llTransactions = view.findViewById(R.id.ll_transactions);
        btnRetry = view.findViewById(R.id.btn_retry);
        rlGettingData = view.findViewById(R.id.rl_getting_data);
        pbGettingData = view.findViewById(R.id.pb_getting_data);
        // The host must be MainActivity, otherwise this cast throws ClassCastException.
        activity = (MainActivity) getActivity();

        btnRetry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getInitialData();
            }
        });

        // Loads straight away, so the overlay is visible before the user does anything.
        getInitialData();

        llDoPay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // requestPermission returns true only when the camera permission is already
                // granted. Otherwise the dialog is shown, and navigation is left to
                // onRequestPermissionsResult.
                if(requestPermission())
                    activity.showFragment(DoPayFragment.newInstance());
            }
        });

        llTransactions.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                activity.showFragment(WalletTransactionsFragment.newInstance());
            }
        });

        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                getInitialData();
            }
        });
    }

    private void getInitialData() {
        // Puts the overlay back into its loading look, so a retry after a failure shows the
        // spinner again instead of the retry button.
        rlGettingData.setVisibility(View.VISIBLE);
        btnRetry.setVisibility(View.GONE);
        pbGettingData.setVisibility(View.VISIBLE);

        APIService api = APIService.getInstance();
        HashMap<String, String> params = new HashMap<>();
        api.simpleGetRequest("api/wallet-get-balance", params, new APIService.BasicResponseListener() {
            @Override
            public void onResponse(BasicResponse response) {

                // Stops the pull-to-refresh spinner for both success and failure.
                refreshLayout.setRefreshing(false);

                // Case-insensitive, so a status of "SUCCESS" also counts as success.
                if (response.getStatus().equalsIgnoreCase("success")) {
                    // The generic data object is serialised back to JSON and parsed again so that
                    // Gson can build a WalletBalance from it.
                    walletBalance = gson.fromJson(gson.toJson(response.getData()), new TypeToken<WalletBalance>(){}.getType());
                    setInitialData();

                    // The overlay is hidden only on success. On failure it stays, showing the
                    // retry button in place of the progress bar.
                    rlGettingData.setVisibility(View.GONE);
                } else {
                    pbGettingData.setVisibility(View.GONE);
                    btnRetry.setVisibility(View.VISIBLE);
                    Utils.showMessage(activity, response.getMessage(), Toast.LENGTH_SHORT);
                }
            }
        });
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_bank_operations, container, false);
    }

    private void setInitialData() {
        tvAvailableBalance.setText(walletBalance.getBalance());
    }

    public static BankOperationsFragment newInstance() {

        Bundle args = new Bundle();

        BankOperationsFragment fragment = new BankOperationsFragment();
        // The arguments bundle is empty, because the screen needs no parameters.
        fragment.setArguments(args);
        return fragment;
    }

    private boolean requestPermission() {
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {

            requestPermissions(new String[]{Manifest.permission.CAMERA},
                    CAMERA_REQ);
            return false;
        } else
            return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // grantResults can be empty when the permission request is interrupted, so the length is
        // checked before index 0 is read. Any other outcome, including a different request code,
        // shows the permission message.
        if (requestCode == CAMERA_REQ && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            activity.showFragment(DoPayFragment.newInstance());
        } else {
            Utils.showMessage(activity, getString(R.string.give_me_permission), Toast.LENGTH_SHORT);
        }
    }
}
