/*
 * Shows three operator tiles. A tap on one opens the package list for that operator, passing the
 * operator code "MCI", "MTN" or "RAY" through RayanChargeInternetPackagesFragment.newInstance. The
 * fragment keeps no state besides the view references found in onViewCreated.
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
import android.widget.TextView;

import com.bravenex.bravenex.R;
import com.bravenex.bravenex.main.MainActivity;

public class RayanChargeIntrnetPackagesOperatorsFragment extends Fragment{
    private LinearLayout llRay;
    private LinearLayout llMtn;
    private LinearLayout llMci;
    private TextView tvRay;
    private TextView tvMtn;
    private TextView tvMci;
    private MainActivity activity;
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        llMci = view.findViewById(R.id.ll_mci);
        llMtn = view.findViewById(R.id.ll_mtn);
        llRay = view.findViewById(R.id.ll_rightel);
        tvMci = view.findViewById(R.id.tv_mci);
        tvMtn = view.findViewById(R.id.tv_mtn);
        tvRay = view.findViewById(R.id.tv_rightel);
        // Marks each label selected; a TextView runs a marquee only while selected, if its layout
        // sets one.
        tvMci.setSelected(true);
        tvMtn.setSelected(true);
        tvRay.setSelected(true);
        // Cast once here and read later by the click listeners when they open the package list.
        activity = (MainActivity) getActivity();
        llMci.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The code passed must equal the operator type values in the server data exactly,
                // because the package list filters with equals.
                activity.showFragment(RayanChargeInternetPackagesFragment.newInstance("MCI"));
            }
        });
        llMtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                activity.showFragment(RayanChargeInternetPackagesFragment.newInstance("MTN"));
            }
        });
        llRay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                activity.showFragment(RayanChargeInternetPackagesFragment.newInstance("RAY"));
            }
        });
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_rayan_charge_internet_packages_operators, container,false);
    }
    /**
     * The arguments bundle stays empty; nothing is passed in.
     */
    public static RayanChargeIntrnetPackagesOperatorsFragment newInstance() {
        Bundle args = new Bundle();
        RayanChargeIntrnetPackagesOperatorsFragment fragment = new RayanChargeIntrnetPackagesOperatorsFragment();
        fragment.setArguments(args);
        return fragment;
    }

}
