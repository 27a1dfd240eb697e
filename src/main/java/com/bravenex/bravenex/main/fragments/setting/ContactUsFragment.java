/*
 * Collects an email address and a message and posts them to the server as a contact request. The
 * send button shows the progress bar and disables itself until the single response callback
 * restores them. A successful answer shows the server's message and goes back; any other answer
 * leaves the form filled for another try.
 */
package com.bravenex.bravenex.main.fragments.setting;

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
import android.widget.Toast;

import com.bravenex.bravenex.R;
import com.bravenex.bravenex.api.APIService;
import com.bravenex.bravenex.main.MainActivity;
import com.bravenex.bravenex.models.BasicResponse;
import com.bravenex.bravenex.utility.Utils;

import java.util.HashMap;

public class ContactUsFragment extends Fragment {

    private EditText edtEmail, edtDescription;
    private Button btnSend;
    private ProgressBar pbSending;
    private MainActivity activity;

    public ContactUsFragment() {
    }

    public static ContactUsFragment newInstance() {
        Bundle args = new Bundle();
        ContactUsFragment fragment = new ContactUsFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        // Cast assumes the host is MainActivity; the response callback uses it for the back press.
        activity = (MainActivity) getActivity();
        btnSend = view.findViewById(R.id.btn_send);
        pbSending = view.findViewById(R.id.pb_sending);
        edtEmail = view.findViewById(R.id.edt_email);
        edtDescription = view.findViewById(R.id.edt_description);

        btnSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sendContactUs();
            }
        });

    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_contact_us, container, false);
    }

    /**
     * Fields are sent exactly as typed, with no trimming, and an empty field is sent as an empty
     * string.
     */
    private void sendContactUs() {
        pbSending.setVisibility(View.VISIBLE);
        btnSend.setEnabled(false);
        HashMap<String, String> partMap = new HashMap<>();
        partMap.put("email", edtEmail.getText().toString());
        partMap.put("description", edtDescription.getText().toString());

        // An empty map fills the call's second map argument; the email and description travel in
        // partMap.
        APIService.getInstance().simplePostRequest("api/contact-us", new HashMap<String, String>(), partMap, new APIService.BasicResponseListener() {
            @Override
            public void onResponse(BasicResponse basicResponse) {
                pbSending.setVisibility(View.INVISIBLE);
                btnSend.setEnabled(true);

                // Status is compared ignoring case; messages use getActivity(), while the back
                // press uses the activity saved in onViewCreated.
                if (basicResponse.getStatus().equalsIgnoreCase("success")) {
                    Utils.showMessage(getActivity(), basicResponse.getMessage(), Toast.LENGTH_LONG);
                    activity.onBackPressed();
                } else {
                    Utils.showMessage(getActivity(), basicResponse.getMessage(), Toast.LENGTH_SHORT);

                }
            }
        });

    }

}
