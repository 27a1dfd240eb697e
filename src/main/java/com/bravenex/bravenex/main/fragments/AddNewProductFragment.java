/*
 * Lets the user build a new product entry: text fields describe it, and a horizontal list holds
 * cropped images picked through the image cropper. The adapter calls back into getMedia, which
 * first asks for storage read permission and then starts the cropper; each cropped result is
 * appended to the shared images list that the adapter displays. postData packs the fields as JSON
 * plus each image as a multipart file, uploads them, and leaves the screen on success. The image
 * list survives recreation by being parked in MainActivity's stack, with only a key kept in the
 * saved state.
 */
package com.bravenex.bravenex.main.fragments;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.google.gson.Gson;
import com.bravenex.bravenex.R;
import com.bravenex.bravenex.api.APIService;
import com.bravenex.bravenex.interfaces.LoadImageListener;
import com.bravenex.bravenex.main.MainActivity;
import com.bravenex.bravenex.main.adapters.AddNewProductImagesAdapter;
import com.bravenex.bravenex.models.BasicResponse;
import com.bravenex.bravenex.models.ProductForTag;
import com.bravenex.bravenex.utility.ProgressRequestBody;
import com.bravenex.bravenex.utility.Utils;
import com.theartofdev.edmodo.cropper.CropImage;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

public class AddNewProductFragment extends Fragment implements ProgressRequestBody.UploadCallbacks, LoadImageListener {
    private RecyclerView rvImages;
    private MainActivity activity;
    private EditText edtProductName,
            edtBrand,
            edtModel,
            edtPrice,
            edtDiscount,
            edtProducingCountry,
            edtWebsiteLink;
    private Button btnSend;
    private ProgressBar pbSending;
    private LinearLayoutManager layoutManager;
    private AddNewProductImagesAdapter adapter;
    /**
     * Shared by reference with the adapter, so adding to it and calling notifyDataSetChanged is
     * enough to show new images; reassigning it after the adapter exists would detach the two.
     */
    private ArrayList<Uri> images = new ArrayList<>();
    private Gson gson = new Gson();

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable("images", images);
        long key = MainActivity.putToStack((Bundle) outState.clone());
        outState.clear();
        outState.putLong("key", key);
    }

    public static AddNewProductFragment newInstance() {
        AddNewProductFragment addNewProductFragment = new AddNewProductFragment();
        Bundle args = new Bundle();
        addNewProductFragment.setArguments(args);
        return addNewProductFragment;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_add_new_product, container, false);

    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        // getLong returns 0 when the key is absent, so 0 counts as nothing saved.
        if (savedInstanceState != null &&
                savedInstanceState.getLong("key") != 0) {
            Bundle bundle = MainActivity.getFromStack(savedInstanceState.getLong("key"));
            // Images must be restored before the adapter is built below, since the adapter is
            // handed this exact list instance.
            images = (ArrayList<Uri>) bundle.getSerializable("images");
        }

        activity = (MainActivity) getActivity();

        rvImages = view.findViewById(R.id.rv_images);
        edtProductName = view.findViewById(R.id.edt_product_name);
        edtBrand = view.findViewById(R.id.edt_brand);
        edtModel = view.findViewById(R.id.edt_model);
        edtPrice = view.findViewById(R.id.edt_price);
        edtDiscount = view.findViewById(R.id.edt_discount);
        edtProducingCountry = view.findViewById(R.id.edt_producing_country);
        edtWebsiteLink = view.findViewById(R.id.edt_website_link);
        btnSend = view.findViewById(R.id.btn_send);
        pbSending = view.findViewById(R.id.pb_sending);

        layoutManager = new LinearLayoutManager(activity, LinearLayoutManager.HORIZONTAL, false);
        // The fragment is passed both as the host and as the LoadImageListener, so image-picking
        // requests from the adapter land in getMedia.
        adapter = new AddNewProductImagesAdapter(this, images, this);

        rvImages.setLayoutManager(layoutManager);
        rvImages.setAdapter(adapter);

        btnSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                postData();
            }
        });

        // The tab layout stays hidden while this screen exists; onDestroy shows it again.
        activity.setTabLayoutVisible(false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        activity.setTabLayoutVisible(true);
    }

    /**
     * Sends the form as one multipart request: the field values go as a JSON string under
     * "productForTag", and image i goes under the part name "images[i]" with the last segment of
     * its URI path as the filename, so a path "/cache/crop1.jpg" gives "crop1.jpg". Each image
     * body reports upload progress and errors back to this fragment.
     */
    private void postData() {
        HashMap<String, RequestBody> data = new HashMap<>();
        ProductForTag productForTag = new ProductForTag(edtProductName.getText().toString(),
                edtBrand.getText().toString(),
                edtModel.getText().toString(),
                edtPrice.getText().toString(),
                edtDiscount.getText().toString(),
                edtProducingCountry.getText().toString(),
                edtWebsiteLink.getText().toString());
        data.put("productForTag", RequestBody.create(MultipartBody.FORM, gson.toJson(productForTag)));

        List<MultipartBody.Part> files = new ArrayList<>();

        for (int i = 0; i < images.size(); i++) {
            Uri uri = images.get(i);
            FileInputStream inputStream;
            try {
                inputStream = (FileInputStream) activity.getContentResolver().openInputStream(uri);
                ProgressRequestBody requestBody = new ProgressRequestBody(inputStream, MediaType.parse("image/jpeg"), this);
                MultipartBody.Part file = MultipartBody.Part.createFormData("images[" + i + "]",
                        uri.getPath().split("/")[uri.getPath().split("/").length - 1],
                        requestBody);
                files.add(file);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
        }

        // Disabled until the response arrives to stop a second submit; it is enabled again only on
        // an error status, since success leaves the screen.
        btnSend.setEnabled(false);
        pbSending.setVisibility(View.VISIBLE);

        APIService.getInstance().simpleUploadRequest("api/add-product-for-tag", data, files, new APIService.BasicResponseListener() {
            @Override
            public void onResponse(BasicResponse response) {
                if (response.getStatus().equalsIgnoreCase("error")) {
                    Utils.showMessage(activity, response.getMessage(), Toast.LENGTH_SHORT);
                    btnSend.setEnabled(true);
                    pbSending.setVisibility(View.GONE);
                } else {
                    activity.onBackPressed();
                }
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only successful results from the cropper are kept; a cancelled crop leaves the list
        // unchanged.
        if (resultCode == Activity.RESULT_OK &&
                requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {
            CropImage.ActivityResult result = CropImage.getActivityResult(data);
            images.add(result.getUri());
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onProgressUpdate(int percentage) {

    }

    @Override
    public void onError() {
        Utils.showMessage(activity, activity.getString(R.string.upload_error), Toast.LENGTH_SHORT);
    }

    @Override
    public void onFinish() {

    }

    /**
     * Returns true when read access is already granted; otherwise it starts the system request
     * with code 441 and returns false, and the answer arrives in onRequestPermissionsResult.
     */
    private boolean requestPermission() {
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 441);
            return false;
        }

        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // On a grant, getMedia runs again, now passes the permission check and opens the cropper;
        // a denial or an empty result array shows a hint instead.
        if (requestCode == 441 && grantResults.length > 0 &&
                grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            getMedia();
        } else {
            Utils.showMessage(activity, getString(R.string.give_me_permission), Toast.LENGTH_SHORT);
        }
    }

    @Override
    public void getMedia() {
        if (requestPermission()) {
            // Started from the fragment, so the crop result is delivered to this fragment's
            // onActivityResult; the aspect ratio is locked.
            CropImage.activity().setFixAspectRatio(true).start(activity, this);
        }
    }

    private boolean fileIsValid(String path) {
        if (path == null || !(new File(path)).exists()) {
            Utils.showMessage(activity, activity.getString(R.string.file_does_not_exists), Toast.LENGTH_SHORT);
            return false;
        }

        return true;
    }
}
