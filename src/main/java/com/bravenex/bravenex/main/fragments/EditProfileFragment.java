/*
 * Loads the user's details into an editable form, then posts the edited values back. onViewCreated
 * binds the views and hides the activity's tab bar, and loadProfile fills the fields from
 * api/get-user-detail. The Apply button runs updateProfile against api/update-profile. Both
 * requests share one progress bar, and the tab bar is shown again in onDestroyView.
 */
package com.bravenex.bravenex.main.fragments;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.bravenex.bravenex.R;
import com.bravenex.bravenex.api.APIService;
import com.bravenex.bravenex.events.ProfileEditedEvent;
import com.bravenex.bravenex.main.MainActivity;
import com.bravenex.bravenex.models.BasicResponse;
import com.bravenex.bravenex.models.ProfileData;
import com.bravenex.bravenex.utility.Utils;

import org.greenrobot.eventbus.EventBus;

import java.util.HashMap;

/**
 * Edits the current user's profile. On success the sticky ProfileEditedEvent makes the profile
 * reload, and the screen closes.
 */
public class EditProfileFragment extends Fragment {

    /**
     * Set in onViewCreated and used by both callbacks and by onDestroyView. The host must be a
     * MainActivity, because the cast throws for any other activity.
     */
    private MainActivity activity;
    private ImageView imgAvatar;
    private EditText edtName, edtUsername, edtBio, edtEmail, edtMobile;
    private RadioButton rbMale, rbFemale;
    private Button btnApply;
    private ProgressBar pbApplying;

    /**
     * Used only to turn the reply's untyped data into JSON and parse it as ProfileData.
     */
    private Gson gson = new Gson();

    /**
     * The arguments Bundle is empty, and nothing in this class reads it.
     */
    public static EditProfileFragment newInstance() {
        Bundle args = new Bundle();
        EditProfileFragment fragment = new EditProfileFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_edit_profile, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        activity = (MainActivity) getActivity();
        imgAvatar = view.findViewById(R.id.img_avatar);
        edtName = view.findViewById(R.id.edt_name);
        edtUsername = view.findViewById(R.id.edt_username);
        edtBio = view.findViewById(R.id.edt_bio);
        edtEmail = view.findViewById(R.id.edt_email);
        edtMobile = view.findViewById(R.id.edt_mobile);
        rbMale = view.findViewById(R.id.rb_male);
        rbFemale = view.findViewById(R.id.rb_female);
        btnApply = view.findViewById(R.id.btn_apply);
        pbApplying = view.findViewById(R.id.pb_applying);

        btnApply.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                updateProfile();
            }
        });
        // Hidden here and shown again in onDestroyView. The two calls must stay paired, or the tab
        // bar stays hidden after the user leaves this screen.
        activity.setTabLayoutVisible(false);
        loadProfile();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        activity.setTabLayoutVisible(true);
    }

    private void loadProfile() {
        pbApplying.setVisibility(View.VISIBLE);
        // No query parameters are sent, and the spinner shows until the reply arrives.
        APIService.getInstance().simpleGetRequest("api/get-user-detail", new HashMap<String, String>(), new APIService.BasicResponseListener() {
            @Override
            public void onResponse(BasicResponse response) {
                pbApplying.setVisibility(View.INVISIBLE);
                // On any status other than success, only the server message is shown and the
                // fields keep their layout values.
                if (!response.getStatus().equalsIgnoreCase("success")) {
                    Utils.showMessage(activity, response.getMessage(), Toast.LENGTH_SHORT);
                    return;
                }
                // data arrives as a generic structure, so it is serialized and parsed again to get
                // a typed ProfileData.
                ProfileData user = gson.fromJson(gson.toJson(response.getData()), new TypeToken<ProfileData>() {
                }.getType());
                edtName.setText(user.getName());
                edtUsername.setText(user.getUsername());
                edtBio.setText(user.getBio());
                edtEmail.setText(user.getEmail());
                edtMobile.setText(user.getMobile());
                // gender is a nullable Boolean: true checks Male, false checks Female, and null
                // leaves both unchecked. Comparing through Boolean.TRUE.equals avoids unboxing a
                // null.
                rbMale.setChecked(Boolean.TRUE.equals(user.getGender()));
                rbFemale.setChecked(Boolean.FALSE.equals(user.getGender()));
                Glide.with(activity).load(user.getAvatar()).into(imgAvatar);
            }
        });
    }

    private void updateProfile() {
        pbApplying.setVisibility(View.VISIBLE);
        // The button stays disabled until a reply comes, so repeated taps cannot send duplicate
        // updates.
        btnApply.setEnabled(false);
        HashMap<String, String> fields = new HashMap<>();
        fields.put("name", edtName.getText().toString());
        fields.put("username", edtUsername.getText().toString());
        fields.put("bio", edtBio.getText().toString());
        fields.put("email", edtEmail.getText().toString());
        fields.put("mobile", edtMobile.getText().toString());
        // A checked Male sends "1" and anything else sends "0", even when neither radio is
        // checked. For example, a profile loaded with a null gender and saved unchanged goes up as
        // gender 0.
        fields.put("gender", rbMale.isChecked() ? "1" : "0");
        // Sent as form fields with an empty header map, and every value is the current text of its
        // view.
        APIService.getInstance().simplePostRequest("api/update-profile", new HashMap<String, String>(), fields, new APIService.BasicResponseListener() {
            @Override
            public void onResponse(BasicResponse response) {
                pbApplying.setVisibility(View.INVISIBLE);
                btnApply.setEnabled(true);
                // The server message is shown on success and on failure alike, and the controls
                // are restored either way.
                Utils.showMessage(activity, response.getMessage(), Toast.LENGTH_SHORT);
                if (response.getStatus().equalsIgnoreCase("success")) {
                    // Posted as sticky, so EventBus keeps the event and delivers it to a
                    // subscriber that registers after this screen has closed.
                    EventBus.getDefault().postSticky(new ProfileEditedEvent());
                    // The screen closes only on success, so after a rejected update the typed
                    // values stay in place.
                    activity.onBackPressed();
                }
            }
        });
    }
}
