/*
 * Maps the pager's four positions to newly built pages. The registration and reset flows share the
 * mobile page and the code page. The position constants are public so the pages can pass them to
 * the activity's setCurrentPage. The confirmation page sends the reset flow to position 2 and the
 * registration flow to position 3.
 */
package com.bravenex.bravenex.main.register;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.bravenex.bravenex.main.register.fragments.CodeConfirmationFragment;
import com.bravenex.bravenex.main.register.fragments.CompleteRegistrationFragment;
import com.bravenex.bravenex.main.register.fragments.EnterMobileFragment;
import com.bravenex.bravenex.main.register.fragments.ResetPasswordFragment;

public class RegistrationAndResetAccountVPAdapter extends FragmentStatePagerAdapter {
    /**
     * These values must match the cases in getItem and stay below getCount().
     */
    public static final int ENTER_MOBILE_FRAGMENT = 0;
    public static final int CODE_CONFIRMATION_FRAGMENT = 1;
    public static final int RESET_PASSWORD_FRAGMENT = 2;


    public static final int COMPLETE_REGISTRATION_FRAGMENT = 3;


    public RegistrationAndResetAccountVPAdapter(FragmentManager fragmentManager) {
        super(fragmentManager);
    }

    @Override
    public Fragment getItem(int position) {
        switch (position) {
            case ENTER_MOBILE_FRAGMENT:
                return EnterMobileFragment.newInstance();

            case CODE_CONFIRMATION_FRAGMENT:
                return CodeConfirmationFragment.newInstance();

            case RESET_PASSWORD_FRAGMENT:
                return ResetPasswordFragment.newInstance();


            case COMPLETE_REGISTRATION_FRAGMENT:
                return CompleteRegistrationFragment.newInstance();
        }
        return null;
    }

    @Override
    public int getCount() {
        // Must equal the number of cases handled in getItem.
        return 4;
    }
}
