/*
 * Lets the user confirm an email address with a verification code, typed in or delivered as an
 * EventBus VerificationCodeReceivedEvent, and then opens the business page request screen for the
 * chosen account type. onViewCreated reads the email and account type from the arguments. onStart
 * starts a one-second countdown and registers for events, and onStop unregisters. While the
 * countdown runs the resend link is hidden; it appears when canResendCodeAfter reaches zero.
 * Resending hides the link again, and only a successful resend restarts the countdown. A
 * successful confirmation opens the next screen and then stops the countdown.
 */
package com.bravenex.bravenex.main.fragments.setting.email;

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

import com.bravenex.bravenex.R;
import com.bravenex.bravenex.api.APIService;
import com.bravenex.bravenex.events.VerificationCodeReceivedEvent;
import com.bravenex.bravenex.main.MainActivity;
import com.bravenex.bravenex.main.fragments.setting.business.RequestBusinessPageLegalAccountFragment;
import com.bravenex.bravenex.main.fragments.setting.business.RequestBusinessPageRealAccountFragment;
import com.bravenex.bravenex.models.BasicResponse;
import com.bravenex.bravenex.types.BusinessPageAccountTypes;
import com.bravenex.bravenex.utility.Utils;

import java.util.HashMap;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class ConfirmEmailVerificationCodeFragment extends Fragment implements View.OnClickListener {


    private Button btnConfirmSecurityCode;
    private EditText edtCode;

    private MainActivity activity;

    private ProgressBar pbConfirming;

    public ConfirmEmailVerificationCodeFragment() {
    }


    /**
     * `email` and `accountType` go into the arguments bundle, so a fragment rebuilt from it keeps
     * them.
     */
    public static ConfirmEmailVerificationCodeFragment newInstance(String email, int accountType) {
        Bundle args = new Bundle();
        ConfirmEmailVerificationCodeFragment fragment = new ConfirmEmailVerificationCodeFragment();
        fragment.setArguments(args);
        args.putString("email", email);
        args.putInt("accountType", accountType);
        return fragment;
    }

    private String email;
    /**
     * Any value other than BusinessPageAccountTypes.REAL leads to the legal account screen after
     * confirmation. onViewCreated also falls back to REAL when the argument is absent.
     */
    private int accountType = BusinessPageAccountTypes.REAL;

    private Timer resendCodeTimer;
    /**
     * Seconds left before the resend link appears. Each timer tick lowers it by one on the UI
     * thread, so 120 ticks at one second each take about two minutes. It is set back to 120 when
     * it reaches zero.
     */
    private int canResendCodeAfter = 120;

    private TextView txtResendTimer, txtResendCode;

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {

        btnConfirmSecurityCode = view.findViewById(R.id.btn_confirm_security_code);
        edtCode = view.findViewById(R.id.edt_code);
        pbConfirming = view.findViewById(R.id.pb_confirming);
        txtResendTimer = view.findViewById(R.id.txt_resend_timer);
        txtResendCode = view.findViewById(R.id.txt_resend_code);


        // The fragment must be hosted by MainActivity, or this cast throws ClassCastException.
        activity = (MainActivity) getActivity();
        email = getArguments().getString("email");
        accountType = getArguments().getInt("accountType", BusinessPageAccountTypes.REAL);

        btnConfirmSecurityCode.setOnClickListener(this);
        txtResendCode.setOnClickListener(this);

        // Shows the starting count at once, because the first timer tick only comes one second
        // later.
        setTimerText();

    }

    @Override
    public void onStart() {
        super.onStart();
        startResendCodeTimer();
        // Registering in onStart and unregistering in onStop means code events reach this fragment
        // only while it is started.
        EventBus.getDefault().register(this);

    }

    @Override
    public void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onVerificationCodeReceivedEvent(VerificationCodeReceivedEvent event) {
        edtCode.setText(event.getCode(), TextView.BufferType.EDITABLE);
        confirmSecurityCode();
    }

    private void startResendCodeTimer() {
        txtResendCode.setVisibility(View.INVISIBLE);
        txtResendTimer.setVisibility(View.VISIBLE);
        // a timer left over from an earlier start would keep counting down as well
        if (resendCodeTimer != null) {
            resendCodeTimer.cancel();
            resendCodeTimer.purge();
        }
        resendCodeTimer = new Timer();
        // The delay and period are both 1000 ms, so the first decrement happens one second after
        // the start. Timer runs its tasks on its own thread, so the counter and the views are
        // changed only inside runOnUiThread.
        resendCodeTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        canResendCodeAfter--;
                        // At zero the timer is cancelled and dropped, and the link replaces the
                        // countdown text. The counter goes back to 120 so that the next start
                        // counts the full time again.
                        if (canResendCodeAfter <= 0) {
                            if (resendCodeTimer != null) {
                                resendCodeTimer.cancel();
                                resendCodeTimer.purge();
                                resendCodeTimer = null;
                            }
                            txtResendTimer.setVisibility(View.INVISIBLE);
                            txtResendCode.setVisibility(View.VISIBLE);
                            canResendCodeAfter = 120;
                            setTimerText();
                        } else {
                            setTimerText();
                        }

                    }
                });


            }
        }, 1000, 1000);
    }

    private void setTimerText() {
        // resend_timer_text is used as a format string filled with the remaining seconds.
        // Locale.US fixes the number formatting whatever the device locale is.
        txtResendTimer.setText(String.format(Locale.US, activity.getString(R.string.resend_timer_text), canResendCodeAfter));
    }

    /**
     * Despite its name, this also shows the countdown text and hides the resend link. This means
     * the link can't be tapped again while a resend request is pending.
     */
    private void stopTimer() {
        txtResendCode.setVisibility(View.INVISIBLE);
        txtResendTimer.setVisibility(View.VISIBLE);
        if (resendCodeTimer != null) {
            resendCodeTimer.cancel();
            resendCodeTimer.purge();
            resendCodeTimer = null;
        }
    }


    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_confirm_email_verification_code, container, false);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_confirm_security_code:
                confirmSecurityCode();
                break;
            case R.id.txt_resend_code:
                resendCode();
                break;
        }
    }


    private void confirmSecurityCode() {

        // The button stays disabled until a response arrives, so a second tap can't send another
        // request meanwhile.
        pbConfirming.setVisibility(View.VISIBLE);
        btnConfirmSecurityCode.setEnabled(false);

        HashMap<String, String> queryParams = new HashMap<>();

        HashMap<String, String> params = new HashMap<>();
        params.put("email", email);
        // The code is sent exactly as typed, with no trimming or length check. An empty field is
        // sent as an empty string.
        params.put("code", edtCode.getText().toString());


        APIService.getInstance().simplePutRequest("api/confirm-email-verification-code", queryParams, params, new APIService.BasicResponseListener() {
            @Override
            public void onResponse(BasicResponse response) {

                pbConfirming.setVisibility(View.INVISIBLE);
                btnConfirmSecurityCode.setEnabled(true);
                // A screen left before the answer came has no activity to show it in or to leave.
                if (!isAdded())
                    return;

                // The status is compared without regard to case. Any status other than "success"
                // shows the server's message and leaves the user on this screen.
                if (response.getStatus().equalsIgnoreCase("success")) {
                    if (accountType == BusinessPageAccountTypes.REAL) {
                        activity.showFragment(RequestBusinessPageRealAccountFragment.newInstance(email));
                    } else {
                        activity.showFragment(RequestBusinessPageLegalAccountFragment.newInstance(email));
                    }

                    stopTimer();
                } else {
                    Utils.showMessage(getActivity(), response.getMessage(), Toast.LENGTH_SHORT);
                }
            }
        });


    }

    private void resendCode() {

        // This hides the link before the request goes out, so repeated taps can't queue several
        // resends.
        stopTimer();

        HashMap<String, String> queryParams = new HashMap<>();

        HashMap<String, String> params = new HashMap<>();
        params.put("email", email);

        APIService.getInstance().simplePostRequest("api/send-email-verification-code", queryParams, params, new APIService.BasicResponseListener() {
            @Override
            public void onResponse(BasicResponse response) {
                if (!isAdded())
                    return;
                if (response.getStatus().equalsIgnoreCase("success")) {
                    // startResendCodeTimer cancels any earlier timer before it schedules a new
                    // one, so only one countdown runs.
                    startResendCodeTimer();
                } else {
                    // The link shows again so that the user can ask once more.
                    txtResendTimer.setVisibility(View.INVISIBLE);
                    txtResendCode.setVisibility(View.VISIBLE);
                    Utils.showMessage(getActivity(), response.getMessage(), Toast.LENGTH_SHORT);
                }

            }
        });
    }


}
