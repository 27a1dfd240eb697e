/*
 * Hosts a four-page ViewPager for the flow: enter a mobile number, confirm the SMS code, then
 * either reset the password or finish registration. The pages read and write the mobile number and
 * the reset flag kept here, and switch pages by calling setCurrentPage. The reset flag comes from
 * the launching intent's "isResettingAccount" extra and is false when the extra is absent.
 * Pressing back twice within two seconds leaves the flow for the entry screen.
 */
package com.bravenex.bravenex.main.register;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.widget.Toast;

import com.bravenex.bravenex.R;
import com.bravenex.bravenex.main.login.EnterActivity;
import com.bravenex.bravenex.utility.Utils;

public class RegistrationAndResetAccountActivity extends AppCompatActivity {
    private ViewPager vpRegistration;
    /**
     * Set by the first back press and cleared 2000 ms later by a delayed task. A second press
     * while it is still true leaves the flow.
     */
    private boolean doubleBackToExitPressedOnce = false;
    private boolean isResettingAccount = false;


    /**
     * Empty until the mobile-entry page stores what the user typed. The later pages send it as
     * their "mobile" request field.
     */
    private String mobile = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sign_up);
        vpRegistration = findViewById(R.id.vp_register_reset);
        isResettingAccount = getIntent().getBooleanExtra("isResettingAccount", false);

        // Keeps the page on each side of the current one alive. The state adapter destroys pages
        // further away and builds fresh instances when they are needed again.
        vpRegistration.setOffscreenPageLimit(1);
        RegistrationAndResetAccountVPAdapter adapter = new RegistrationAndResetAccountVPAdapter(getSupportFragmentManager());
        vpRegistration.setAdapter(adapter);
    }

    public void setCurrentPage(int page) {
        // page is expected to be one of the adapter's position constants.
        vpRegistration.setCurrentItem(page);
    }


    @Override
    public void onBackPressed() {
        if (doubleBackToExitPressedOnce) {
            // Opens the entry screen and finishes this activity, so the flow's mobile and reset
            // flag are discarded.
            startActivity(new Intent(this, EnterActivity.class));
            finish();
            return;
        }
        doubleBackToExitPressedOnce = true;

        Utils.showMessage(this, getString(R.string.press_again_to_exit), Toast.LENGTH_LONG);
        // Example: a press at 0 s shows the message, and a press at 1.5 s leaves the flow. If the
        // second press comes at 2.5 s, the flag was already cleared at 2 s, so that press only
        // shows the message again.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                doubleBackToExitPressedOnce = false;
            }
        }, 2000);
    }

    public boolean isResettingAccount() {
        return isResettingAccount;
    }

    public void setResettingAccount(boolean resettingAccount) {
        isResettingAccount = resettingAccount;
    }

    public String getMobile() {
        return mobile;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }
}
