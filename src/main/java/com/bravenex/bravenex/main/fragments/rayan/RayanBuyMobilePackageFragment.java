/*
 * Buys the mobile package that newInstance hands in, using the card number, PIN and mobile number
 * typed on this screen. buyPackage joins these with the package's amount and type and a timestamp,
 * encrypts the result with RSA.encrypt, and posts it. On success it unwinds the fragment stack.
 * The package is held in a field rather than in the arguments bundle. For that reason,
 * onSaveInstanceState parks it in MainActivity's static stack, and onViewCreated fetches it back
 * by key before the view is used.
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
import com.bravenex.bravenex.models.RayanChargeInternetPackage;
import com.bravenex.bravenex.utility.RSA;
import com.bravenex.bravenex.utility.Utils;

import java.util.Date;
import java.util.HashMap;

public class RayanBuyMobilePackageFragment extends Fragment {

    private EditText edtPan;
    private EditText edtPin2;
    private EditText edtCvv2;
    private EditText edtExpDate;
    private EditText edtMobile;
    private Button btnPayBill;
    private ProgressBar pbIsLoading;
    private Gson gson = new Gson();
    private MainActivity activity;
    /**
     * This field is set only by newInstance or by state restore. buyPackage reads it with no null
     * check, so one of these must have set it before the button is tapped.
     */
    private RayanChargeInternetPackage internetPackage;

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);

        // The state is kept in MainActivity's stack; only its key is saved in the bundle
        outState.putParcelable("internetPackage", internetPackage);
        // The bundle is cloned before it is cleared, so the copy on the stack keeps
        // internetPackage while outState carries only the long key.
        long currentTempKey = MainActivity.putToStack((Bundle) outState.clone());
        outState.clear();
        outState.putLong("key", currentTempKey);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {

        // getLong returns 0 when "key" is absent, so 0 means "no stacked state" and the bundle is
        // read directly.
        if (savedInstanceState != null && savedInstanceState.getLong("key") != 0) {
            savedInstanceState = MainActivity.getFromStack(savedInstanceState.getLong("key"));
        }

        // On first creation, or if the stack lookup gives null, this step is skipped and the value
        // set by newInstance stays.
        if(savedInstanceState != null){
            internetPackage = savedInstanceState.getParcelable("internetPackage");
        }

        edtPan = view.findViewById(R.id.edt_pan);
        edtPin2 = view.findViewById(R.id.edt_pin2);
        edtMobile = view.findViewById(R.id.edt_mobile);
        btnPayBill = view.findViewById(R.id.btn_pay_bill);
        pbIsLoading = view.findViewById(R.id.pb_is_loading);
        activity = (MainActivity) getActivity();

        btnPayBill.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                buyPackage();
            }
        });
    }

    private void buyPackage() {

        btnPayBill.setEnabled(false);
        pbIsLoading.setVisibility(View.VISIBLE);

        HashMap<String, String> params = new HashMap<>();
        params.put("pan", edtPan.getText().toString());
        params.put("pin2", edtPin2.getText().toString());
        params.put("mobile", edtMobile.getText().toString());
        // replace strips every ".0" it finds, not just a trailing one. For example, "15000.0"
        // becomes "15000", and the type field is handled the same way.
        params.put("amount", internetPackage.getAmountAff().replace(".0", ""));
        params.put("type", internetPackage.getChargeType().replace(".0", ""));

        // The plaintext layout is pan#pin2#amount#type#mobile#epoch-millis. The appended time
        // makes each request's plaintext differ even for identical input.
        String toBeEncrypted = params.get("pan") + "#" + params.get("pin2") + "#" + params.get("amount") + "#" + params.get("type") + "#" + params.get("mobile") + "#" + new Date().getTime();
        // The card's number and PIN are sent only inside the value encrypted with the bank's key
        params.put("data", RSA.encrypt(toBeEncrypted));
        // Once the plaintext card fields are removed, the request carries mobile, amount, type and
        // data.
        params.remove("pan");
        params.remove("pin2");

        APIService.getInstance().simplePostRequest("api/rayan-wallet-buy-package", new HashMap<String, String>(), params, new APIService.BasicResponseListener() {
            @Override
            public void onResponse(BasicResponse response) {

                pbIsLoading.setVisibility(View.GONE);
                btnPayBill.setEnabled(true);

                if(response.getStatus().equalsIgnoreCase("success")){

                    Utils.showMessage(activity, response.getMessage(), Toast.LENGTH_LONG);
                    // On success, two entries are popped through MainActivity and then a back
                    // press is sent, leaving this screen and the ones opened before it.
                    activity.popLastFragment();
                    activity.popLastFragment();
                    activity.onBackPressed();

                } else {
                    Utils.showMessage(activity, response.getMessage(), Toast.LENGTH_SHORT);
                }
            }
        });
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_rayan_buy_mobile_package, container, false);
    }

    public static RayanBuyMobilePackageFragment newInstance(RayanChargeInternetPackage internetPackage){

        Bundle args = new Bundle();
        RayanBuyMobilePackageFragment fragment = new RayanBuyMobilePackageFragment();

        // The package goes into a field, not into the bundle, which is why state saving goes
        // through MainActivity's stack.
        fragment.internetPackage = internetPackage;
        fragment.setArguments(args);
        return fragment;
    }
}
