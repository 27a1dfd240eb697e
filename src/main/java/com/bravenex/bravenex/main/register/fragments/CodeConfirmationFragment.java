/*
 * Confirms the SMS code sent to the mobile number held by the activity. The code is either typed
 * by the user or filled in from an EventBus event that arrives while the page is visible. On
 * success the pager moves to the reset page or the completion page, depending on the activity's
 * reset flag. Each time the page becomes visible, a once-per-second countdown hides the resend
 * link until the count reaches zero. The resend and call-me requests use the same mobile number.
 * The timer posts each tick to the UI thread, so the count and the views change there.
 */
package com.bravenex.bravenex.main.register.fragments;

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
import com.bravenex.bravenex.main.register.RegistrationAndResetAccountActivity;
import com.bravenex.bravenex.main.register.RegistrationAndResetAccountVPAdapter;
import com.bravenex.bravenex.models.BasicResponse;
import com.bravenex.bravenex.utility.Utils;

import java.util.HashMap;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class CodeConfirmationFragment extends Fragment implements View.OnClickListener {

    /**
     * Set in onViewCreated and used by the timer ticks and the request callbacks to read the
     * mobile number and the reset flag.
     */
    private RegistrationAndResetAccountActivity activity;

    private Button btnConfirmSecurityCode;
    private EditText edtCode;
    private ProgressBar pbConfirming;
    private ProgressBar pbCalling;
    private TextView txtResendTimer;
    private TextView txtCallForSaySecurityCode;
    private TextView txtMobile;
    private TextView txtIncorrectMobile;
    private TextView txtResendCode;
    /**
     * Non-null while a countdown runs. It is set back to null when the countdown ends or is
     * stopped.
     */
    private Timer resendCodeTimer;
    /**
     * stopTimer does not reset this count, so a countdown that starts again continues from what
     * was left. Example: if the countdown is stopped at 42, the next visit counts down from 42. It
     * returns to 60 only when a countdown reaches zero.
     */
    private int canResendCodeAfter = 60; // 60 second delay between resend codes.

    public CodeConfirmationFragment() {
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        btnConfirmSecurityCode = view.findViewById(R.id.btn_confirm_security_code);
        edtCode = view.findViewById(R.id.edt_code);
        pbConfirming = view.findViewById(R.id.pb_confirming);
        pbCalling = view.findViewById(R.id.pb_calling);
        txtResendTimer = view.findViewById(R.id.txt_resend_timer);
        txtResendCode = view.findViewById(R.id.txt_resend_code);
        txtCallForSaySecurityCode = view.findViewById(R.id.txt_call_for_say_code);
        txtMobile = view.findViewById(R.id.txt_mobile);
        txtIncorrectMobile = view.findViewById(R.id.txt_incorrect_mobile);
        activity = (RegistrationAndResetAccountActivity) getActivity();
        btnConfirmSecurityCode.setOnClickListener(this);
        txtCallForSaySecurityCode.setOnClickListener(this);
        txtIncorrectMobile.setOnClickListener(this);
        txtResendCode.setOnClickListener(this);
        txtMobile.setText(activity.getMobile());
        // Shows the starting count before the first tick arrives.
        setTimerText();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser) {
            startResendCodeTimer();
            EventBus.getDefault().register(this);
        } else {
            EventBus.getDefault().unregister(this);
        }
    }


    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onVerificationCodeReceivedEvent(VerificationCodeReceivedEvent event) {
        edtCode.setText(event.getCode(), TextView.BufferType.EDITABLE);
        confirmSecurityCode();
    }


    /**
     * Swaps the link for the countdown text, then ticks every 1000 ms, starting 1000 ms from now.
     * Example: from 60, the text reads 59 after one second. On the sixtieth tick the count hits 0,
     * the timer is dropped, the link appears and the count is back at 60.
     */
    private void startResendCodeTimer() {
        txtResendCode.setVisibility(View.INVISIBLE);
        txtResendTimer.setVisibility(View.VISIBLE);
        // A countdown left running by an earlier visit to the page is stopped, so one timer ticks.
        if (resendCodeTimer != null)
            resendCodeTimer.cancel();
        resendCodeTimer = new Timer();
        resendCodeTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // The timer runs on its own thread, and views must be changed on the UI thread.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        canResendCodeAfter--;
                        if (canResendCodeAfter <= 0) {
                            // A tick already posted to the UI thread can run after stopTimer has
                            // cleared the field, so the field is checked before use.
                            if (resendCodeTimer != null) {
                                resendCodeTimer.cancel();
                                resendCodeTimer.purge();
                                resendCodeTimer = null;
                            }
                            txtResendTimer.setVisibility(View.INVISIBLE);
                            txtResendCode.setVisibility(View.VISIBLE);
                            // Reset before setTimerText so the hidden countdown text already shows
                            // 60 for the next run.
                            canResendCodeAfter = 60;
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
        // Locale.US keeps the digits the same whatever the device locale is. The remaining seconds
        // fill the string's integer placeholder.
        txtResendTimer.setText(String.format(Locale.US, activity.getString(R.string.resend_timer_text), canResendCodeAfter));
    }

    private void stopTimer() {
        // Leaves the countdown text showing but frozen, and keeps the count as it is.
        txtResendCode.setVisibility(View.INVISIBLE);
        txtResendTimer.setVisibility(View.VISIBLE);
        if (resendCodeTimer != null) {
            resendCodeTimer.cancel();
            resendCodeTimer.purge();
            resendCodeTimer = null;
        }
    }

    /**
     * Leaving the flow while this page is shown brings no setUserVisibleHint(false), so the
     * subscription and the countdown end here.
     */
    @Override
    public void onDestroy() {
        EventBus.getDefault().unregister(this);
        if (resendCodeTimer != null)
            resendCodeTimer.cancel();
        super.onDestroy();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_code_validation, container, false);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_confirm_security_code:
                confirmSecurityCode();
                break;

            case R.id.txt_call_for_say_code:
                requestCall();
                break;

            case R.id.txt_incorrect_mobile:
                // Stops the countdown before going back, so a fresh countdown starts when this
                // page is shown again.
                stopTimer();
                activity.setCurrentPage(RegistrationAndResetAccountVPAdapter.ENTER_MOBILE_FRAGMENT);
                break;

            case R.id.txt_resend_code:
                resendCode();
                break;
        }
    }

    private void confirmSecurityCode() {
        // The button stays disabled until the server answers, so one press sends one request. On a
        // failure the message is shown and the page stays as it is.
        pbConfirming.setVisibility(View.VISIBLE);
        btnConfirmSecurityCode.setEnabled(false);

        HashMap<String, String> postParams = new HashMap<>();
        postParams.put("mobile", activity.getMobile());
        // Sent exactly as typed, even when empty. No check is made here.
        postParams.put("code", edtCode.getText().toString());

        String apiUrl;

        // The reset flag chooses the endpoint here and again chooses the next page on success.
        if (activity.isResettingAccount()) {
            apiUrl = "api/confirm-account-reset-sms-code";
        } else {
            apiUrl = "api/confirm-registration-sms-code";
        }

        // The empty map is the header set. The mobile and code travel as form fields.
        APIService.getInstance().simplePostRequest(apiUrl, new HashMap<String, String>(), postParams, new APIService.BasicResponseListener() {
            @Override
            public void onResponse(BasicResponse response) {
                pbConfirming.setVisibility(View.INVISIBLE);
                btnConfirmSecurityCode.setEnabled(true);
                if (response.getStatus().equalsIgnoreCase("success")) {
                    if (activity.isResettingAccount()) {
                        activity.setCurrentPage(RegistrationAndResetAccountVPAdapter.RESET_PASSWORD_FRAGMENT);
                    } else {
                        // Jump to registration page
                        activity.setCurrentPage(RegistrationAndResetAccountVPAdapter.COMPLETE_REGISTRATION_FRAGMENT);
                    }
                    // Stops the countdown after moving away, so the frozen text is what shows if
                    // the user comes back.
                    stopTimer();
                } else {
                    Utils.showMessage(getActivity(), response.getMessage(), Toast.LENGTH_SHORT);
                }
            }
        });
    }


    /**
     * The countdown stops before the request, so the link is hidden until the server answers. On
     * success the countdown restarts. On failure the message is shown and the link comes back.
     */
    private void resendCode() {
        stopTimer();
        HashMap<String, String> postParams = new HashMap<>();
        postParams.put("mobile", activity.getMobile());
        // reset_account is "true" in reset mode and absent otherwise: a null value would stop the
        // request before it is sent.
        if (activity.isResettingAccount())
            postParams.put("reset_account", "true");

        // Same endpoint and fields as the first send from the mobile page.
        APIService.getInstance().simplePostRequest("api/send-security-sms", new HashMap<String, String>(), postParams, new APIService.BasicResponseListener() {
            @Override
            public void onResponse(BasicResponse response) {
                if (response.getStatus().equalsIgnoreCase("success")) {
                    startResendCodeTimer();
                } else {
                    txtResendTimer.setVisibility(View.INVISIBLE);
                    txtResendCode.setVisibility(View.VISIBLE);
                    Utils.showMessage(getActivity(), response.getMessage(), Toast.LENGTH_SHORT);
                }
            }
        });
    }

    /**
     * Hides the call link behind a progress bar until the server answers, then brings it back. The
     * mobile number goes as a GET query parameter. The server's message is shown long on success
     * and short on failure.
     */
    private void requestCall() {
        pbCalling.setVisibility(View.VISIBLE);
        txtCallForSaySecurityCode.setVisibility(View.INVISIBLE);
        HashMap<String, String> queryParams = new HashMap<>();
        queryParams.put("mobile", activity.getMobile());
        APIService.getInstance().simpleGetRequest("api/call-for-say-security-code", queryParams, new APIService.BasicResponseListener() {
            @Override
            public void onResponse(BasicResponse response) {
                pbCalling.setVisibility(View.INVISIBLE);
                txtCallForSaySecurityCode.setVisibility(View.VISIBLE);
                if (response.getStatus().equalsIgnoreCase("success")) {
                    Utils.showMessage(getActivity(), response.getMessage(), Toast.LENGTH_LONG);
                } else {
                    Utils.showMessage(getActivity(), response.getMessage(), Toast.LENGTH_SHORT);
                }
            }
        });
    }


    /**
     * The arguments bundle stays empty. The page reads the mobile number and the reset flag from
     * the activity instead.
     */
    public static CodeConfirmationFragment newInstance() {
        Bundle args = new Bundle();
        CodeConfirmationFragment fragment = new CodeConfirmationFragment();
        fragment.setArguments(args);
        return fragment;
    }


}
