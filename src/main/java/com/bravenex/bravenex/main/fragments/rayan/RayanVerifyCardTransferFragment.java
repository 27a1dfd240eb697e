/*
 * Shows a card-to-card transfer for confirmation and submits it on a tap. Both card numbers, both
 * holder names, PIN, CVV2, expiry and amount arrive prebuilt in a RayanCardsInfoForTransfer passed
 * to newInstance; this screen only displays and sends them. State survives recreation by parking
 * the Bundle in MainActivity's stack under a key, and onViewCreated restores it before setData
 * fills the labels. verifyTransfer encrypts the sensitive fields into one string, posts it, and on
 * success unwinds the screens.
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
import android.widget.Toast;

import com.google.gson.Gson;
import com.bravenex.bravenex.R;
import com.bravenex.bravenex.api.APIService;
import com.bravenex.bravenex.main.MainActivity;
import com.bravenex.bravenex.models.BasicResponse;
import com.bravenex.bravenex.models.RayanCardsInfoForTransfer;
import com.bravenex.bravenex.utility.RSA;
import com.bravenex.bravenex.utility.Utils;

import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;

public class RayanVerifyCardTransferFragment extends Fragment {

    private TextView tvPanFrom;
    private TextView tvPanFromHolderName;
    private TextView tvPanTo;
    private TextView tvPanToHolderName;
    private TextView tvAmount;

    private Button btnVerifyTransfer;

    private ProgressBar pbIsLoading;

    private RayanCardsInfoForTransfer infoForTransfer;
    private Gson gson = new Gson();
    private MainActivity activity;


    /**
     * outState is cloned into MainActivity's stack and then reduced to just the returned key; the
     * restore in onViewCreated reverses this.
     */
    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable("infoForTransfer", infoForTransfer);
        long key = MainActivity.putToStack((Bundle) outState.clone());
        outState.clear();
        outState.putLong("key", key);
    }


    /**
     * A key of 0 means nothing was parked. If a saved Bundle exists without a key, infoForTransfer
     * is read from it directly and may become null, which setData handles by backing out. A null
     * from getFromStack leaves the field as newInstance set it.
     */
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {

        if (savedInstanceState != null && savedInstanceState.getLong("key") != 0)
            savedInstanceState = MainActivity.getFromStack(savedInstanceState.getLong("key"));
        if (savedInstanceState != null)
            infoForTransfer = savedInstanceState.getParcelable("infoForTransfer");

        tvPanFrom = view.findViewById(R.id.tv_pan_from);
        tvPanTo = view.findViewById(R.id.tv_pan_to);
        tvPanFromHolderName = view.findViewById(R.id.tv_pan_from_holder_name);
        tvPanToHolderName = view.findViewById(R.id.tv_pan_to_holder_name);
        tvAmount = view.findViewById(R.id.tv_amount);

        btnVerifyTransfer = view.findViewById(R.id.btn_verify_transfer);

        pbIsLoading = view.findViewById(R.id.pb_is_loading);

        activity = (MainActivity) getActivity();

        btnVerifyTransfer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                verifyTransfer();
            }
        });

        // Called last because it needs activity and all five labels assigned.
        setData();

    }

    /**
     * The button stays disabled and the spinner visible from here until the response listener
     * runs.
     */
    private void verifyTransfer() {

        btnVerifyTransfer.setEnabled(false);
        pbIsLoading.setVisibility(View.VISIBLE);

        HashMap<String, String> _headers = new HashMap<>();

        HashMap<String, String> _data = new HashMap<>();
        _data.put("pan_from", infoForTransfer.getPanFrom());
        _data.put("pan_to", infoForTransfer.getPanTo());
        _data.put("pin2", infoForTransfer.getPin2());
        _data.put("cvv2", infoForTransfer.getCvv2());
        _data.put("exp_date", infoForTransfer.getExpDate());
        // An amount such as "250000.0" becomes "250000"; replace removes every ".0" occurrence in
        // the string.
        _data.put("amount", infoForTransfer.getAmount().replace(".0", ""));

        // Joined with '#' in this order: source card, destination card, amount, PIN, CVV2, expiry,
        // then the time in milliseconds. The amount is therefore sent both here and as a plain
        // field.
        String toBeEncrypted = _data.get("pan_from") + "#" + _data.get("pan_to") + "#" + _data.get("amount") + "#" + _data.get("pin2") + "#" + _data.get("cvv2") + "#" + _data.get("exp_date") + "#" + new Date().getTime();
        // The card numbers, PIN, CVV2 and expiry date are sent only inside the value encrypted with the bank's key
        _data.put("data", RSA.encrypt(toBeEncrypted));
        // removeAll on the key set deletes those entries from the map itself, so only amount and
        // data are posted.
        _data.keySet().removeAll(Arrays.asList("pan_from", "pan_to", "pin2", "cvv2", "exp_date"));

        APIService.getInstance().simplePostRequest("api/rayan-wallet-card-transfer", _headers, _data, new APIService.BasicResponseListener() {
            @Override
            public void onResponse(BasicResponse response) {

                pbIsLoading.setVisibility(View.GONE);
                btnVerifyTransfer.setEnabled(true);

                // The status is matched ignoring case. Any other status shows the server message
                // briefly and keeps this screen, with the button re-enabled for another try.
                if (response.getStatus().equalsIgnoreCase("success")) {
                    Utils.showMessage(activity, response.getMessage(), Toast.LENGTH_LONG);
                    // On success this makes one pop plus a back press, one pop fewer than the bill
                    // payment screen.
                    activity.popLastFragment();
                    activity.onBackPressed();
                } else {
                    Utils.showMessage(activity, response.getMessage(), Toast.LENGTH_SHORT);
                }


            }
        });

    }

    @SuppressLint("SetTextI18n")
    private void setData (){
        // This is null when neither newInstance nor restored state supplied the info, and backing
        // out avoids calling getters on null below.
        if (infoForTransfer == null) {
            activity.onBackPressed();
            return;
        }

        // Each label is a localized prefix, then " : ", then the value, and both holder-name
        // labels share the with_name prefix.
        tvPanFrom.setText(getString(R.string.transfer_from_card) + " : " + infoForTransfer.getPanFrom());
        tvPanFromHolderName.setText(getString(R.string.with_name) + " : " + infoForTransfer.getFromCardHolderName());
        tvPanTo.setText(getString(R.string.transfer_to_card) + " : " + infoForTransfer.getPanTo());
        tvPanToHolderName.setText(getString(R.string.with_name) + " : " + infoForTransfer.getToCardHolderName());
        tvAmount.setText(getString(R.string.amount) + " : " + infoForTransfer.getAmount());
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_rayan_verify_card_transfer, container, false);
    }

    /**
     * The info is held only on the field, and the arguments Bundle stays empty.
     */
    public static RayanVerifyCardTransferFragment newInstance(RayanCardsInfoForTransfer infoForTransfer) {
        Bundle args = new Bundle();

        RayanVerifyCardTransferFragment fragment = new RayanVerifyCardTransferFragment();
        fragment.infoForTransfer = infoForTransfer;
        fragment.setArguments(args);
        return fragment;
    }

}
