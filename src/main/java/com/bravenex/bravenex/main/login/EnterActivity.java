/*
 * Entry screen that offers login, registration and a language chooser. onCreate applies the saved
 * language, inflates the layout and places LanguageSelectionFragment in fl_enter. The fragment
 * holder and rlEnter are toggled so that one of them shows, and tapping the language text switches
 * between them. Back closes the chooser before leaving the activity.
 */
package com.bravenex.bravenex.main.login;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.bravenex.bravenex.MyApplication;
import com.bravenex.bravenex.R;
import com.bravenex.bravenex.main.fragments.setting.LanguageSelectionFragment;
import com.bravenex.bravenex.main.register.RegistrationAndResetAccountActivity;

public class EnterActivity extends AppCompatActivity implements View.OnClickListener {


    private FrameLayout flEnter;
    private RelativeLayout rlFragmentHolder;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The language has to be applied before setContentView so that the layout's strings are
        // loaded in that language.
        MyApplication.setLanguageFromPref(this);
        setContentView(R.layout.activity_enter);

        languageSelectionFragment = LanguageSelectionFragment.newInstance();

        flEnter = findViewById(R.id.fl_enter);
        rlFragmentHolder = findViewById(R.id.rl_fragment_holder);
        rlEnter = findViewById(R.id.rlEnter);

        findViewById(R.id.btn_login).setOnClickListener(this);
        findViewById(R.id.btn_register).setOnClickListener(this);
        findViewById(R.id.txt_select_your_preferred_language).setOnClickListener(this);

        replaceFragmentToLanguageSelection();

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_login:
                startActivity(new Intent(this, LoginActivity.class));
                // Finishing here means back from the login screen doesn't land on this activity.
                // LoginActivity starts a new EnterActivity instead.
                finish();
                break;
            case R.id.btn_register:
                startActivity(new Intent(this, RegistrationAndResetAccountActivity.class));
                finish();
                break;
            case R.id.txt_select_your_preferred_language:
                changeFragmentVisibility();
                break;
        }
    }

    private LanguageSelectionFragment languageSelectionFragment;
    private RelativeLayout rlEnter;

    private void changeFragmentVisibility() {
        // After each call exactly one of rlFragmentHolder and rlEnter is visible.
        if (rlFragmentHolder.getVisibility() == View.VISIBLE) {

            rlFragmentHolder.setVisibility(View.GONE);
            rlEnter.setVisibility(View.VISIBLE);
        } else {
            rlFragmentHolder.setVisibility(View.VISIBLE);
            rlEnter.setVisibility(View.GONE);
        }
    }

    private void replaceFragmentToLanguageSelection() {
        flEnter.setVisibility(View.VISIBLE);
        // Runs any queued fragment transactions first, so the replace below applies on top of
        // them.
        getSupportFragmentManager().executePendingTransactions();
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        fragmentTransaction.replace(R.id.fl_enter, languageSelectionFragment);
        // Unlike commit, this doesn't throw if the activity state has already been saved. In that
        // case the transaction can be lost when the state is restored.
        fragmentTransaction.commitAllowingStateLoss();
    }

    @Override
    public void onBackPressed() {

        // While the chooser is open, back only closes it and shows the entry buttons again.
        if (rlFragmentHolder.getVisibility() == View.VISIBLE) {

            rlFragmentHolder.setVisibility(View.GONE);
            rlEnter.setVisibility(View.VISIBLE);
        } else {
            super.onBackPressed();
        }
    }
}
