/*
 * Displays a fixed layout and holds no state, listeners or server calls.
 */
package com.bravenex.bravenex.main.fragments.setting;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.bravenex.bravenex.R;

/**
 * Shows the terms and conditions text.
 */
public class TermsAndConditionsFragment extends Fragment {

    /**
     * The Bundle holds no arguments, and the factory follows the same creation pattern as the
     * other screens.
     */
    public static TermsAndConditionsFragment newInstance() {
        Bundle args = new Bundle();
        TermsAndConditionsFragment fragment = new TermsAndConditionsFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the view to the container
        // itself.
        return inflater.inflate(R.layout.fragment_terms_and_conditions, container, false);
    }
}
