/*
 * Shows a menu of three bill-inquiry entries, each of which opens a further screen through
 * MainActivity.showFragment. onCreateView inflates the layout, and onViewCreated binds the rows
 * and their title views and attaches one click listener per row. Two of the rows open the same
 * phone-bill screen with a different type string. The third row opens the general bill inquiry
 * screen, which takes no arguments. The screen itself keeps no state of its own and makes no
 * network request.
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

public class RayanBillOperationsFragment extends Fragment {

    private LinearLayout llMciBillInquiry;
    private LinearLayout llTciBillInquiry;
    private TextView tvMciBillInquiry;
    private TextView tvTciBillInquiry;
    private LinearLayout llBillInquiry;
    private TextView tvBillInquiry;
    private ProgressBar pbIsLoading;
    private MainActivity activity;
    private Gson gson = new Gson();

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {

        // The clickable targets are the LinearLayout rows, not the TextViews, so a tap anywhere on
        // a row opens its screen.
        llMciBillInquiry = view.findViewById(R.id.ll_mci_bill_inquiry);
        llTciBillInquiry = view.findViewById(R.id.ll_tci_bill_inquiry);
        llBillInquiry = view.findViewById(R.id.ll_bill_inquiry);
        tvMciBillInquiry = view.findViewById(R.id.tv_mci_bill_inquiry);
        tvTciBillInquiry = view.findViewById(R.id.tv_tci_bill_inquiry);
        tvBillInquiry = view.findViewById(R.id.tv_bill_inquiry);

        // Selected state lets long titles scroll (marquee)
        tvMciBillInquiry.setSelected(true);
        tvTciBillInquiry.setSelected(true);
        tvBillInquiry.setSelected(true);

        pbIsLoading = view.findViewById(R.id.pb_is_loading);
        // The cast requires the host to be MainActivity, since all three listeners call
        // showFragment on it.
        activity = (MainActivity) getActivity();

        // The string "mci" is passed unchanged to RayanGetPhoneBillInfoFragment, which chooses
        // which phone bill it handles.
        llMciBillInquiry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                activity.showFragment(
                        RayanGetPhoneBillInfoFragment.newInstance("mci")
                );
            }
        });

        // The same screen as the row above, but given the string "tci" instead.
        llTciBillInquiry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                activity.showFragment(
                        RayanGetPhoneBillInfoFragment.newInstance("tci")
                );
            }
        });

        // This row opens the bill inquiry screen, which asks for a bill id and a payment id rather
        // than a phone type.
        llBillInquiry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                activity.showFragment(
                        RayanBillInquiryFragment.newInstance()
                );
            }
        });
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_rayan_bill_operations, container, false);
    }

    /**
     * The arguments bundle is empty, because the menu needs no input to start.
     */
    public static RayanBillOperationsFragment newInstance(){

        Bundle args = new Bundle();
        RayanBillOperationsFragment fragment = new RayanBillOperationsFragment();

        fragment.setArguments(args);
        return fragment;
    }
}
