/*
 * Lets the user pick and crop an identity-card image, preview it, add a description and upload
 * both as a multipart request for account verification. Tapping the select label runs getMedia,
 * which first checks read-storage permission; if the permission is missing, the permission result
 * calls getMedia again once it is granted. The crop library's result arrives in onActivityResult,
 * which shows the image and stores its file path in imagePath, the state shared with the send
 * step. Sending builds the form parts from the current text and that path, shows the progress bar
 * and disables the button until the server answers, then goes back on success.
 */
package com.bravenex.bravenex.main.fragments.setting;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.RequestOptions;
import com.bravenex.bravenex.R;
import com.bravenex.bravenex.api.APIService;
import com.bravenex.bravenex.main.MainActivity;
import com.bravenex.bravenex.models.BasicResponse;
import com.bravenex.bravenex.utility.ProgressRequestBody;
import com.bravenex.bravenex.utility.Utils;
import com.theartofdev.edmodo.cropper.CropImage;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

public class AccountVerificationRequestFragment extends Fragment {

    private MainActivity activity;
    private Button btnSend;
    private EditText edtDescription;
    private ImageView imgIdCard;
    private ProgressBar pbSending;
    private TextView txtSelectIdCard;
    /**
     * Path of the last cropped image, set in onActivityResult; it stays null until an image is
     * picked, and in that case the request goes out with no file part.
     */
    private String imagePath;
    /**
     * Taken in onViewCreated and used both for the permission check and for starting the crop
     * screen.
     */
    private Context context;

    public AccountVerificationRequestFragment() {
    }

    /**
     * Creates the fragment with an empty argument bundle, so no options are passed in.
     */
    public static AccountVerificationRequestFragment newInstance() {
        Bundle args = new Bundle();
        AccountVerificationRequestFragment fragment = new AccountVerificationRequestFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_account_verfy, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        imgIdCard = view.findViewById(R.id.img_id_card);
        edtDescription = view.findViewById(R.id.edt_description);
        pbSending = view.findViewById(R.id.pb_sending);
        btnSend = view.findViewById(R.id.btn_send);
        txtSelectIdCard = view.findViewById(R.id.txt_select_id_card);
        // Cast assumes the host is MainActivity; the send callback uses it to show messages and to
        // go back.
        activity = (MainActivity) getActivity();
        context = getContext();

        txtSelectIdCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getMedia();
            }
        });

        btnSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sendAccountVerificationRequest();
            }
        });
    }

    /**
     * Each tap builds a fresh part map and file list, so the description and image are read at
     * send time rather than when they were entered or picked.
     */
    private void sendAccountVerificationRequest() {
        HashMap<String, RequestBody> partMap = new HashMap<>();
        // Description is trimmed and sent as a plain form field, so a blank box sends an empty
        // string.
        partMap.put("description", RequestBody.create(MultipartBody.FORM, edtDescription.getText().toString().trim()));
        List<MultipartBody.Part> files = new ArrayList<>();
        // Without a chosen image the file list stays empty and only the description is sent.
        if (imagePath != null) {
            File file = new File(imagePath);
            ProgressRequestBody fileBody = new ProgressRequestBody(file, MediaType.parse("image/jpeg"), null);
            // The file goes under the form field id_card_file with its own file name, and its body
            // is labelled image/jpeg.
            files.add(MultipartBody.Part.createFormData("id_card_file", file.getName(), fileBody));
        }

        pbSending.setVisibility(View.VISIBLE);
        // Disabling the button until onResponse stops a second tap from sending a duplicate
        // request while one is in flight.
        btnSend.setEnabled(false);

        APIService.getInstance().simpleUploadRequest("api/request-account-verification", partMap, files, new APIService.BasicResponseListener() {
            @Override
            public void onResponse(BasicResponse basicResponse) {
                pbSending.setVisibility(View.INVISIBLE);
                btnSend.setEnabled(true);
                // Status is compared ignoring case; success shows a long message and goes back,
                // while any other status shows a short message and leaves the form for another
                // try.
                if (basicResponse.getStatus().equalsIgnoreCase("success")) {
                    Utils.showMessage(activity, basicResponse.getMessage(), Toast.LENGTH_LONG);
                    activity.onBackPressed();
                } else {
                    Utils.showMessage(activity, basicResponse.getMessage(), Toast.LENGTH_SHORT);
                }
            }
        });
    }

    // Returns true if storage can already be read; otherwise asks for it and returns false.
    private boolean requestPermission() {
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // The request code 441 is what onRequestPermissionsResult checks to know that an
            // answer belongs to this storage request.
            requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 441);
            return false;
        } else {
            return true;
        }

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only a grant for request 441 restarts the pick flow; a denial, an empty result array or
        // any other request code shows the permission message instead.
        if (requestCode == 441 && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            getMedia();
        } else {
            Utils.showMessage(activity, getString(R.string.give_me_permission), Toast.LENGTH_SHORT);
        }
    }

    private void getMedia() {
        if (requestPermission()) {
            // Crop screen keeps a fixed aspect ratio and is started for this fragment, so its
            // result is delivered to onActivityResult here.
            CropImage.ActivityBuilder builder = CropImage.activity();
            builder.setFixAspectRatio(true);
            builder.start(context, this);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled crops and other request codes are ignored, leaving any earlier preview and
        // path as they were.
        if (resultCode == AppCompatActivity.RESULT_OK && requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {
            CropImage.ActivityResult activityResult = CropImage.getActivityResult(data);
            Glide.with(this)
                    .load(activityResult.getUri())
                    .apply(RequestOptions.bitmapTransform(new RoundedCorners(10)))
                    .into(imgIdCard);
            // Only the URI's path part is kept; sendAccountVerificationRequest turns it back into
            // a File.
            imagePath = activityResult.getUri().getPath();
        }
    }
}
