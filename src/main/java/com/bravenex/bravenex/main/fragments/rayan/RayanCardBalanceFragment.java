/*
 * Shows a card's available balance after the user enters the card number and PIN.
 * requestCardBalance joins the two values with a timestamp, encrypts them with RSA.encrypt, posts
 * them, and writes the returned amount into tvBalance. The parsed result is kept in cardBalance,
 * so the balance shown survives recreation. onSaveInstanceState stores it in MainActivity's static
 * stack under a key, and onViewCreated restores it before wiring the button. Errors show the
 * server's message as a short toast.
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
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.bravenex.bravenex.R;
import com.bravenex.bravenex.api.APIService;
import com.bravenex.bravenex.main.MainActivity;
import com.bravenex.bravenex.models.BasicResponse;
import com.bravenex.bravenex.models.RayanCardBalance;
import com.bravenex.bravenex.utility.RSA;
import com.bravenex.bravenex.utility.Utils;

import java.util.Date;
import java.util.HashMap;

public class RayanCardBalanceFragment extends Fragment {

    private EditText edtPan;
    private EditText edtPin2;
    private TextView tvBalance;
    private Button btnSend;
    private ProgressBar pbIsLoading;
    private Gson gson = new Gson();
    private MainActivity activity;
    /**
     * This is null until a request succeeds, and each success replaces it. It is the only value
     * saved across recreation.
     */
    private RayanCardBalance cardBalance;

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);

        // The state is kept in MainActivity's stack; only its key is saved in the bundle
        outState.putParcelable("cardBalance", cardBalance);
        // The bundle is cloned before it is cleared, so the stacked copy keeps cardBalance while
        // outState holds just the long key.
        long currentTempKey = MainActivity.putToStack((Bundle) outState.clone());
        outState.clear();
        outState.putLong("key", currentTempKey);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {

        // tvBalance is bound before restore because the restored amount is written into it right
        // away.
        tvBalance = view.findViewById(R.id.tv_available_balance);

        // An absent key reads as 0, so a key of 0 is treated as "nothing stacked" and the bundle
        // is used as-is.
        if (savedInstanceState != null && savedInstanceState.getLong("key") != 0) {
            savedInstanceState = MainActivity.getFromStack(savedInstanceState.getLong("key"));
        }

        if(savedInstanceState != null){
            cardBalance = savedInstanceState.getParcelable("cardBalance");

            // If no balance was fetched before recreation, the text view keeps whatever the layout
            // defines.
            if(cardBalance != null){
                tvBalance.setText(cardBalance.getAmount());
            }
        }

        edtPan = view.findViewById(R.id.edt_pan);
        edtPin2 = view.findViewById(R.id.edt_pin2);
        btnSend = view.findViewById(R.id.btn_get_balance);
        pbIsLoading = view.findViewById(R.id.pb_is_loading);
        activity = (MainActivity) getActivity();

        btnSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                requestCardBalance();
            }
        });
    }

    private void requestCardBalance() {

        // The button stays disabled until the response comes back, and both branches enable it
        // again.
        btnSend.setEnabled(false);
        pbIsLoading.setVisibility(View.VISIBLE);

        HashMap<String, String> params = new HashMap<>();
        params.put("pan", edtPan.getText().toString());
        params.put("pin2", edtPin2.getText().toString());

        // The plaintext layout is pan#pin2#epoch-millis. The time part makes each request's
        // plaintext unique.
        String toBeEncrypted = params.get("pan") + "#" + params.get("pin2") + "#" + new Date().getTime();
        // The card's number and PIN are sent only inside the value encrypted with the bank's key
        params.put("data", RSA.encrypt(toBeEncrypted));
        // After these removals, the request body carries only the encrypted "data" entry.
        params.remove("pan");
        params.remove("pin2");

        APIService.getInstance().simplePostRequest("api/rayan-wallet-card-balance", new HashMap<String, String>(), params, new APIService.BasicResponseListener() {
            @Override
            public void onResponse(BasicResponse response) {

                pbIsLoading.setVisibility(View.GONE);
                btnSend.setEnabled(true);

                if(response.getStatus().equalsIgnoreCase("success")){

                    // The untyped data is re-serialized and parsed as RayanCardBalance. Storing it
                    // in the field is what makes it available to onSaveInstanceState.
                    cardBalance = gson.fromJson(gson.toJson(response.getData()),
                            new TypeToken<RayanCardBalance>() {}.getType());
                    tvBalance.setText(cardBalance.getAmount());
                } else {
                    Utils.showMessage(activity, response.getMessage(), Toast.LENGTH_SHORT);
                }
            }
        });
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_rayan_card_balance, container, false);
    }

    /**
     * The arguments bundle is empty, because the screen starts with no input.
     */
    public static RayanCardBalanceFragment newInstance(){

        Bundle args = new Bundle();
        RayanCardBalanceFragment fragment = new RayanCardBalanceFragment();

        fragment.setArguments(args);
        return fragment;
    }
}
