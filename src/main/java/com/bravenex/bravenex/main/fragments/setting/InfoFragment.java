/*
 * Shows the info screen, whose buttons open the contact, app issue report and terms screens inside
 * MainActivity. onClick maps each button id to a new fragment, and ids not listed do nothing. The
 * fragment also takes part in back handling through canBack and, when destroyed, shows the toolbar
 * and tab layout again.
 */
package com.bravenex.bravenex.main.fragments.setting;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.bravenex.bravenex.R;
import com.bravenex.bravenex.main.MainActivity;
import com.bravenex.bravenex.utility.Backable;
import com.bravenex.bravenex.utility.ExtendedPaperOnboardingEngine;

public class InfoFragment extends Fragment implements View.OnClickListener, ExtendedPaperOnboardingEngine.IntroductionDisplayedListener, Backable {

    private MainActivity activity;
    private RelativeLayout rlIntroRootView;
    private ExtendedPaperOnboardingEngine paperBoard;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_info, container, false);
        // Activity is cast in onCreateView, before any click can arrive, so showFragment has a
        // host.
        activity = (MainActivity) getActivity();
        view.findViewById(R.id.btn_contact_us).setOnClickListener(this);
        view.findViewById(R.id.btn_report_app_issue).setOnClickListener(this);
        view.findViewById(R.id.btn_term_and_conditions).setOnClickListener(this);
        rlIntroRootView = view.findViewById(R.id.onboardingRootView);

        return view;
    }

    @Override
    public void onClick(View view) {
        // One listener serves all three buttons, so the view id decides which screen is opened.
        switch (view.getId()) {
            case R.id.btn_contact_us:
                activity.showFragment(ContactUsFragment.newInstance());
                break;
            case R.id.btn_report_app_issue:
                activity.showFragment(ReportFragment.newInstance(-1, false));
                break;
            case R.id.btn_term_and_conditions:
                activity.showFragment(TermsAndConditionsFragment.newInstance());
                break;
        }
    }

    @Override
    public void onDestroy() {

        super.onDestroy();
        // Leaving this screen makes the toolbar and tabs visible again for the screen shown next.
        activity.setToolbarVisible(true);
        activity.setTabLayoutVisible(true);
    }

    @Override
    public void introductionWasFinished() {
        paperBoard.toggleVisibility();
    }

    @Override
    public boolean canBack() {
        // With no onboarding engine, the back press is allowed to go through.
        if (paperBoard == null) {
            return true;
        } else {
            // A visible onboarding view takes the first back press by hiding itself and returns
            // false; the next press finds it hidden and returns true.
            if (!paperBoard.isHidden()) {
                paperBoard.toggleVisibility();
                return false;
            } else {
                return true;
            }
        }
    }
}
