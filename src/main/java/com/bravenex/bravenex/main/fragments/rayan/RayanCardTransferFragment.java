/*
 * Runs the first step of a card-to-card transfer, collecting both card numbers, the PIN, CVV2,
 * expiry date and amount. checkTransfer posts only the two card numbers to look up the holders'
 * names. The rest of the input is stored in a RayanCardsInfoForTransfer object. On success, both
 * names are added to that object and it is passed to RayanVerifyCardTransferFragment, which
 * carries the transfer forward. Failures show the server's message as a short toast, and this
 * screen saves no state of its own.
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
import com.google.gson.reflect.TypeToken;
import com.bravenex.bravenex.R;
import com.bravenex.bravenex.api.APIService;
import com.bravenex.bravenex.main.MainActivity;
import com.bravenex.bravenex.models.BasicResponse;
import com.bravenex.bravenex.models.RayanCardHolderNameForTransfer;
import com.bravenex.bravenex.models.RayanCardsInfoForTransfer;
import com.bravenex.bravenex.utility.Utils;

import java.util.HashMap;

public class RayanCardTransferFragment extends Fragment {

    private EditText edtPanFrom;
    private EditText edtPanTo;
    private EditText edtPin2;
    private EditText edtCvv2;
    private EditText edtExpDate;
    private EditText edtAmount;
    private Button btnCheckTransfer;
    private ProgressBar pbIsLoading;
    private Gson gson = new Gson();
    private MainActivity activity;
    /**
     * This holds the latest name lookup. Each success overwrites it, and it is read only to copy
     * the names into the transfer object.
     */
    private RayanCardHolderNameForTransfer cardHolderNameForTransfer;

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {

        edtPanFrom = view.findViewById(R.id.edt_pan_from);
        edtPanTo = view.findViewById(R.id.edt_pan_to);
        edtPin2 = view.findViewById(R.id.edt_pin2);
        edtCvv2 = view.findViewById(R.id.edt_cvv2);
        edtExpDate = view.findViewById(R.id.edt_exp_date);
        edtAmount = view.findViewById(R.id.edt_amount);
        btnCheckTransfer = view.findViewById(R.id.btn_check_transfer);
        pbIsLoading = view.findViewById(R.id.pb_is_loading);
        activity = (MainActivity) getActivity();

        btnCheckTransfer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                checkTransfer();
            }
        });
    }

    private void checkTransfer() {

        // The button stays disabled while the lookup is in flight, which prevents duplicate
        // requests, and both branches enable it again.
        btnCheckTransfer.setEnabled(false);
        pbIsLoading.setVisibility(View.VISIBLE);

        // Only the source and destination card numbers are sent in this request. PIN, CVV2, expiry
        // date and amount are not sent here.
        HashMap<String, String> params = new HashMap<>();
        params.put("pan_from", edtPanFrom.getText().toString());
        params.put("pan_to", edtPanTo.getText().toString());

        // The object is built before the request and declared final so the anonymous callback can
        // capture it. It holds the field values as they were at tap time, so later edits are not
        // reflected.
        final RayanCardsInfoForTransfer cardsInfoForTransfer = new RayanCardsInfoForTransfer();
        cardsInfoForTransfer.setPanFrom(edtPanFrom.getText().toString());
        cardsInfoForTransfer.setPanTo(edtPanTo.getText().toString());
        cardsInfoForTransfer.setPin2(edtPin2.getText().toString());
        cardsInfoForTransfer.setCvv2(edtCvv2.getText().toString());
        cardsInfoForTransfer.setExpDate(edtExpDate.getText().toString());
        cardsInfoForTransfer.setAmount(edtAmount.getText().toString());

        APIService.getInstance().simplePostRequest("api/rayan-wallet-get-card-holder-name-for-transfer", new HashMap<String, String>(), params, new APIService.BasicResponseListener() {
            @Override
            public void onResponse(BasicResponse response) {

                pbIsLoading.setVisibility(View.GONE);
                btnCheckTransfer.setEnabled(true);

                // The status is compared ignoring case, and any other value goes to the error
                // toast.
                if(response.getStatus().equalsIgnoreCase("success")){

                    // The untyped data is round-tripped through JSON to get the typed
                    // RayanCardHolderNameForTransfer model.
                    cardHolderNameForTransfer = gson.fromJson(gson.toJson(response.getData()),
                            new TypeToken<RayanCardHolderNameForTransfer>() {}.getType());

                    // Both names are copied into the transfer object so the next screen receives
                    // the card details and the holders' names together.
                    cardsInfoForTransfer.setFromCardHolderName(cardHolderNameForTransfer.getFromCardHolderName());
                    cardsInfoForTransfer.setToCardHolderName(cardHolderNameForTransfer.getToCardHolderName());

                    activity.showFragment(RayanVerifyCardTransferFragment.newInstance(cardsInfoForTransfer));

                } else {
                    Utils.showMessage(activity, response.getMessage(), Toast.LENGTH_SHORT);
                }
            }
        });
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_rayan_card_transfer, container, false);
    }

    /**
     * The arguments bundle is empty, because this screen starts with blank fields.
     */
    public static RayanCardTransferFragment newInstance(){

        Bundle args = new Bundle();
        RayanCardTransferFragment fragment = new RayanCardTransferFragment();

        fragment.setArguments(args);
        return fragment;
    }
}
