/*
 * Builds the explore tabs from a ViewPager fed by ExploreVPAdapter and a TabLayout bound to it
 * with custom tab views. A search field hands a new SearchFragment to MainActivity. When the view
 * is destroyed, the fragment saves a BackStackEntry in a static field.
 */
package com.bravenex.bravenex.main.fragments;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.bravenex.bravenex.R;
import com.bravenex.bravenex.main.MainActivity;
import com.bravenex.bravenex.main.adapters.ExploreVPAdapter;
import com.jetradar.multibackstack.BackStackEntry;

/**
 * Root of tab 1: the five explore pages in a ViewPager with their tabs, and the way into search.
 */
public class ExploreFragment extends Fragment {
    /**
     * Set in onDestroyView to a BackStackEntry made from this fragment and the activity's fragment
     * manager.
     */
    public static BackStackEntry instance = null;

    private MainActivity activity;

    public static ExploreFragment newInstance() {
        Bundle args = new Bundle();
        ExploreFragment fragment = new ExploreFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_explore, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        activity = (MainActivity) getActivity();
        ViewPager vpExplorePages = view.findViewById(R.id.vp_explore_pages);
        TabLayout tlExplorePages = view.findViewById(R.id.tl_explore_pages);

        // The child fragment manager is used because the pages live inside this fragment's view.
        ExploreVPAdapter adapter = new ExploreVPAdapter(getChildFragmentManager(), activity, null);
        vpExplorePages.setAdapter(adapter);
        // setupWithViewPager rebuilds the tabs from the adapter, so custom views must be set after
        // it. It also makes one tab per page, so getTabAt(i) is non-null for every i below
        // getCount().
        tlExplorePages.setupWithViewPager(vpExplorePages);
        for (int i = 0; i < adapter.getCount(); i++) {
            tlExplorePages.getTabAt(i).setCustomView(adapter.getTabView(i));
        }

        view.findViewById(R.id.txt_search).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each tap makes a fresh SearchFragment.
                activity.showFragment(SearchFragment.newInstance());
            }
        });
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The field is static, so each destroyed view overwrites the entry saved by the previous
        // one. activity must already have been set in onViewCreated.
        instance = BackStackEntry.create(activity.getSupportFragmentManager(), this);
    }
}
