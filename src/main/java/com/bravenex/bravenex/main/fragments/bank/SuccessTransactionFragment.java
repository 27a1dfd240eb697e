/*
 * Shows a completed payment: a QR image for the transaction id and the transaction number, factor
 * number and amount. The transaction arrives through newInstance as a field, not through the
 * arguments. On save, the transaction is written as a Parcelable, a clone of the bundle is stored
 * in MainActivity's stack, and only the returned key stays in outState. onViewCreated swaps that
 * key bundle for the stored one before reading the transaction.
 */
package com.bravenex.bravenex.main.fragments.bank;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.bravenex.bravenex.R;
import com.bravenex.bravenex.main.MainActivity;
import com.bravenex.bravenex.models.WalletTransaction;

public class SuccessTransactionFragment extends Fragment {
    private MainActivity activity;
    private ImageView ivQrCode;
    private WalletTransaction transaction;
    private TextView tvTransactionNumber, tvFactorNumber, tvAmount;
    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable("transaction", transaction);
        // Keep the state in the activity's stack and save only its key
        long key = MainActivity.putToStack((Bundle) outState.clone());
        // After this, outState holds only the stack key, and the real state lives in the clone
        // kept by MainActivity.
        outState.clear();
        outState.putLong("key", key);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        // Bundle.getLong returns 0 for a missing key, so 0 means no stack entry to restore.
        if (savedInstanceState != null && savedInstanceState.getLong("key") != 0) {
            savedInstanceState = MainActivity.getFromStack(savedInstanceState.getLong("key"));
        }
        activity = (MainActivity) getActivity();
        // On first display savedInstanceState is null, and the transaction set by newInstance is
        // used unchanged.
        if(savedInstanceState != null)
            transaction = savedInstanceState.getParcelable("transaction");

        ivQrCode = view.findViewById(R.id.iv_qr_code);
        tvTransactionNumber = view.findViewById(R.id.tv_transaction_number);
        tvFactorNumber = view.findViewById(R.id.tv_factor_number);
        tvAmount = view.findViewById(R.id.tv_amount);

        setQrData();
    }

    private void setQrData() {
        // The image is loaded from the server by transaction id, with the logo drawable shown
        // until it arrives.
        String qrUrl = "https://app.example/web/payment-qr?id=" + transaction.getId().toString();
        Glide.with(this)
                .load(qrUrl)
                .apply(new RequestOptions()
                        .placeholder(R.drawable.logo)
                )
                .into(ivQrCode);
        tvTransactionNumber.setText(getString(R.string.transaction_number) + " : " + transaction.getTransactionNumber());
        tvFactorNumber.setText(getString(R.string.factor_number) + " : " + transaction.getFactorNumber());
        tvAmount.setText(getString(R.string.amount) + " : " + transaction.getAmount());
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_success_transaction, container, false);
    }

    public static SuccessTransactionFragment newInstance(WalletTransaction transaction) {

        Bundle args = new Bundle();

        SuccessTransactionFragment fragment = new SuccessTransactionFragment();
        fragment.setArguments(args);
        // Assigned directly while the arguments stay empty, so after recreation the transaction
        // comes back only through onSaveInstanceState.
        fragment.transaction = transaction;
        return fragment;
    }
}
