/*
 * Runs a form where a user asks for a business page as a real person: it loads categories and any
 * saved request from the API, lets the user edit text fields, pick categories in a dialog and crop
 * two ID images, then uploads everything as one multipart request. getInitialData fills
 * productCategories and, when the server returns a saved request, the form fields through
 * setInitialData. Image picking goes getMedia, then the permission check, then the cropper, then
 * onActivityResult, with selectingImageType set beforehand by the tapped label. sendRequest reads
 * the current field values, the selected categories and the images map at send time.
 */
package com.bravenex.bravenex.main.fragments.setting.business;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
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
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.RequestOptions;
import com.google.gson.Gson;
import com.google.gson.internal.LinkedTreeMap;
import com.google.gson.reflect.TypeToken;
import com.bravenex.bravenex.R;
import com.bravenex.bravenex.api.APIService;
import com.bravenex.bravenex.main.MainActivity;
import com.bravenex.bravenex.main.adapters.CategorySelectorAdapter;
import com.bravenex.bravenex.models.BasicResponse;
import com.bravenex.bravenex.models.BusinessPageRealAccount;
import com.bravenex.bravenex.models.ProductCategory;
import com.bravenex.bravenex.types.BusinessPageRealAccountImageTypes;
import com.bravenex.bravenex.utility.ProgressRequestBody;
import com.bravenex.bravenex.utility.Utils;
import com.theartofdev.edmodo.cropper.CropImage;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

public class RequestBusinessPageRealAccountFragment extends Fragment implements ProgressRequestBody.UploadCallbacks {
    private MainActivity activity;
    private Gson gson = new Gson();

    private RelativeLayout rlGettingData;
    private ProgressBar pbGettingData;
    private Button btnRetry;

    private Button btnSend;
    private ProgressBar pbSending;
    private EditText edtName;
    private EditText edtFamily;
    private EditText edtNationalCode;
    private EditText edtTelephone;
    private EditText edtWebsite;
    private EditText edtAddress;
    private EditText edtPageName;
    private TextView tvSelectCategories;
    private TextView tvSelectNationalCardImage;
    private TextView tvSelectBusinessLicenseImage;
    private ImageView imgNationalCardImage;
    private ImageView imgBusinessLicenseImage;

    /**
     * Cropped image URIs keyed by the multipart form field name they are uploaded under, so
     * picking the same image type twice replaces the earlier URI and at most one file per type is
     * sent.
     */
    private HashMap<String, Uri> images = new HashMap<>();
    /**
     * Records which image slot the next crop result belongs to; the label click handlers set it
     * before calling getMedia, and onActivityResult reads it.
     */
    private BusinessPageRealAccountImageTypes selectingImageType = BusinessPageRealAccountImageTypes.NATIONAL_CARD_IMAGE;

    /**
     * Both lists are handed to CategorySelectorAdapter by reference, so they are filled or changed
     * in place (addAll, clear) rather than reassigned, to keep the adapter and this fragment
     * looking at the same objects.
     */
    private ArrayList<ProductCategory> productCategories = new ArrayList<>();
    private ArrayList<ProductCategory> selectedProductCategories = new ArrayList<>();

    private CategorySelectorAdapter categorySelectorAdapter;

    private String email;

    private BusinessPageRealAccount businessPageRealAccount = new BusinessPageRealAccount();

    /**
     * The fragment must be created through this method, because onViewCreated reads the "email"
     * argument without a null check.
     */
    public static RequestBusinessPageRealAccountFragment newInstance(String email){
        Bundle args = new Bundle();
        RequestBusinessPageRealAccountFragment fragment = new RequestBusinessPageRealAccountFragment();
        fragment.setArguments(args);
        // Adding the email after setArguments still works, since the fragment keeps a reference to
        // this same Bundle object.
        args.putString("email", email);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_request_business_page_real_account, container, false);
    }

    @Override
    public void onViewCreated(@NonNull final View view, @Nullable Bundle savedInstanceState) {
        activity = ((MainActivity) getActivity());
        email = getArguments().getString("email");

        btnSend = view.findViewById(R.id.btn_send);
        pbSending = view.findViewById(R.id.pb_sending);
        edtName = view.findViewById(R.id.edt_name);
        edtFamily = view.findViewById(R.id.edt_family);
        edtNationalCode = view.findViewById(R.id.edt_national_code);
        edtTelephone = view.findViewById(R.id.edt_telephone);
        edtWebsite = view.findViewById(R.id.edt_website);
        edtAddress = view.findViewById(R.id.edt_address);
        edtPageName = view.findViewById(R.id.edt_page_name);
        tvSelectCategories = view.findViewById(R.id.tv_select_categories);
        tvSelectNationalCardImage = view.findViewById(R.id.tv_select_national_card_image);
        tvSelectBusinessLicenseImage = view.findViewById(R.id.tv_select_business_license_image);
        imgNationalCardImage = view.findViewById(R.id.img_national_card_image);
        imgBusinessLicenseImage = view.findViewById(R.id.img_business_license_image);
        rlGettingData = view.findViewById(R.id.rl_getting_data);
        pbGettingData = view.findViewById(R.id.pb_getting_data);
        btnRetry = view.findViewById(R.id.btn_retry);
        btnRetry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getInitialData();
            }
        });



        btnSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendRequest();
            }
        });

        // The adapter is built while productCategories is still empty; the categories added later
        // by getInitialData show up through the shared list reference.
        categorySelectorAdapter = new CategorySelectorAdapter(this, productCategories, selectedProductCategories);

        tvSelectCategories.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectCategories();
            }
        });

        tvSelectNationalCardImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectingImageType = BusinessPageRealAccountImageTypes.NATIONAL_CARD_IMAGE;
                getMedia();
            }
        });

        tvSelectBusinessLicenseImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectingImageType = BusinessPageRealAccountImageTypes.BUSINESS_LICENSE_IMAGE;
                getMedia();
            }
        });

        getInitialData();
    }

    /**
     * Shows the loading overlay with its spinner and hides the retry button, then requests the
     * saved data. On failure the overlay stays up with the spinner swapped for the retry button,
     * which calls this method again.
     */
    private void getInitialData(){
        rlGettingData.setVisibility(View.VISIBLE);
        btnRetry.setVisibility(View.GONE);
        pbGettingData.setVisibility(View.VISIBLE);
        APIService.getInstance().simpleGetRequest("api/get-business-page-real-account-info", new HashMap<String, String>(), new APIService.BasicResponseListener() {
            @Override
            public void onResponse(BasicResponse response) {
                if(response.getStatus().equalsIgnoreCase("success")){
                    // Meta and data arrive as generic Gson structures, so each is turned back into
                    // JSON and parsed again into its typed model.
                    LinkedTreeMap metas = (LinkedTreeMap) response.getMeta();
                    ArrayList<ProductCategory> categories = gson.fromJson(gson.toJson(metas.get("categories")), new TypeToken<ArrayList<ProductCategory>>(){}.getType());
                    productCategories.addAll(categories);

                    // A missing or unparseable saved request is ignored and leaves the form empty;
                    // the categories above are already loaded either way.
                    try {
                        businessPageRealAccount = gson.fromJson(gson.toJson(response.getData()),new TypeToken<BusinessPageRealAccount>(){}.getType());
                        setInitialData();
                    }catch (Exception e){}

                    rlGettingData.setVisibility(View.GONE);
                }else {
                    pbGettingData.setVisibility(View.GONE);
                    btnRetry.setVisibility(View.VISIBLE);
                    Utils.showMessage(activity, response.getMessage(), Toast.LENGTH_SHORT);
                }
            }
        });
    }

    /**
     * Copies the server's saved request into the form. The two images shown here are loaded only
     * for display and are not put into the images map, so sendRequest does not re-upload them.
     */
    private void setInitialData(){
        edtName.setText(businessPageRealAccount.getName());
        edtFamily.setText(businessPageRealAccount.getFamily());
        edtNationalCode.setText(businessPageRealAccount.getNationalCode());
        edtTelephone.setText(businessPageRealAccount.getTelephone());
        edtWebsite.setText(businessPageRealAccount.getWebsite());
        edtAddress.setText(businessPageRealAccount.getAddress());
        edtPageName.setText(businessPageRealAccount.getPageName());
        // Cleared and refilled in place instead of reassigned, so the adapter keeps pointing at
        // the list this fragment reads.
        selectedProductCategories.clear();
        selectedProductCategories.addAll(businessPageRealAccount.getSelectedCategories());
        Glide.with(this).load(businessPageRealAccount.getNationalCardImage()).apply(new RequestOptions().transform(new RoundedCorners(10)).diskCacheStrategy(DiskCacheStrategy.NONE).dontAnimate()).into(imgNationalCardImage);
        Glide.with(this).load(businessPageRealAccount.getBusinessLicenseImage()).apply(new RequestOptions().transform(new RoundedCorners(10)).diskCacheStrategy(DiskCacheStrategy.NONE).dontAnimate()).into(imgBusinessLicenseImage);
        setTvSelectCategoriesText();
    }

    /**
     * Builds a new dialog on each call but reuses the single adapter, so choices made earlier
     * carry over between openings.
     */
    private void selectCategories(){
        final Dialog dialog = new Dialog(activity);
        dialog.setContentView(R.layout.recycler_view_dialog);
        if(dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        RecyclerView rvItems = dialog.findViewById(R.id.rv_items);
        rvItems.setLayoutManager(new LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false));
        rvItems.setAdapter(categorySelectorAdapter);

        Button btnOk = dialog.findViewById(R.id.btn_ok);
        btnOk.setText(activity.getString(R.string.confirm));

        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setTvSelectCategoriesText();
                dialog.dismiss();
            }
        });

        // Dismissing by back press or an outside tap skips the OK handler, so the label is
        // refreshed here too; after OK it is simply refreshed twice.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                setTvSelectCategoriesText();
            }
        });

        dialog.show();
    }

    /**
     * With no categories selected the label shows only the select_category string; with 3 selected
     * it reads "<select_category> : 3 <category>". Locale.US keeps the count in ASCII digits.
     */
    private void setTvSelectCategoriesText(){
        if(selectedProductCategories.size() == 0){
            tvSelectCategories.setText(getString(R.string.select_category));
        }else {
            tvSelectCategories.setText(String.format(Locale.US, "%s : %d %s", getString(R.string.select_category), selectedProductCategories.size(), getString(R.string.category)));
        }
    }

    /**
     * These upload callbacks are empty, so no per-file progress is shown; pbSending stays visible
     * until the API response arrives.
     */
    @Override
    public void onError() {

    }

    @Override
    public void onProgressUpdate(int percentage) {

    }

    @Override
    public void onFinish() {

    }

    /**
     * Disables the send button and shows its spinner, then builds one multipart request. A new
     * local BusinessPageRealAccount is made from the current field text plus the email argument;
     * it hides the field of the same name, which stays as the copy loaded from the server.
     */
    private void sendRequest(){
        final HashMap<String, RequestBody> bodies = new HashMap<>();
        pbSending.setVisibility(View.VISIBLE);
        btnSend.setEnabled(false);

        BusinessPageRealAccount businessPageRealAccount = new BusinessPageRealAccount(
                edtName.getText().toString(), edtFamily.getText().toString(),
                edtNationalCode.getText().toString(), edtTelephone.getText().toString(),
                email, edtWebsite.getText().toString(), edtAddress.getText().toString(),
                edtPageName.getText().toString()
        );

        // The request model and the selected categories each travel as a JSON string in their own
        // form part.
        bodies.put("businessPageRequest", RequestBody.create(MultipartBody.FORM, gson.toJson(businessPageRealAccount)));
        bodies.put("productTaggingCategories", RequestBody.create(MultipartBody.FORM, gson.toJson(selectedProductCategories)));

        List<MultipartBody.Part> imageParts = new ArrayList<>();
        // Only images cropped since the fragment opened are attached, each labelled image/jpeg
        // whatever its real format.
        for (Map.Entry<String, Uri> entry : images.entrySet()) {
            ProgressRequestBody progressRequestBody = null;
            try {
                progressRequestBody = new ProgressRequestBody((FileInputStream) activity.getContentResolver().openInputStream(entry.getValue()), MediaType.parse("image/jpeg"),this);
                // The file name sent is the last segment of the URI path, so ".../cache/crop.jpg"
                // is sent as "crop.jpg".
                imageParts.add(MultipartBody.Part.createFormData(entry.getKey(), entry.getValue().getPath().split("/")[entry.getValue().getPath().split("/").length - 1], progressRequestBody));
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
        }

        btnSend.setEnabled(false);
        pbSending.setVisibility(View.VISIBLE);
        APIService.getInstance().simpleUploadRequest("api/request-business-page-real-account", bodies, imageParts, new APIService.BasicResponseListener() {
            @Override
            public void onResponse(BasicResponse response) {
                // Success and failure both just show the server's message, with success shown for
                // longer; the button is re-enabled in both cases so the user can send again.
                if(response.getStatus().equalsIgnoreCase("success")){
                    Utils.showMessage(activity, response.getMessage(), Toast.LENGTH_LONG);
                }else {
                    Utils.showMessage(activity, response.getMessage(), Toast.LENGTH_SHORT);
                }
                btnSend.setEnabled(true);
                pbSending.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Returns true when read access is already granted. Otherwise it asks with request code 441
     * and returns false, and getMedia is retried from onRequestPermissionsResult.
     */
    private boolean requestPermission(){
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 441);
            return false;
        }

        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only a grant for code 441 reopens the picker. A denial, or an empty result array as when
        // the prompt is cancelled, shows the permission message instead.
        if(requestCode == 441 && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){
            getMedia();
        }else {
            Utils.showMessage(activity, getString(R.string.give_me_permission), Toast.LENGTH_SHORT);
        }
    }

    public void getMedia(){
        if(requestPermission()){
            // Starting the cropper with this fragment sends its result to this fragment's
            // onActivityResult rather than to the activity's; the crop frame keeps a fixed aspect
            // ratio.
            CropImage.activity().setFixAspectRatio(true).start(activity, this);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A cancelled or failed crop is ignored, so any image chosen before for that slot stays in
        // the map and on screen.
        if(resultCode == Activity.RESULT_OK && requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE){
            CropImage.ActivityResult result = CropImage.getActivityResult(data);
            // Any type other than the national card goes to the business license slot.
            if(selectingImageType == BusinessPageRealAccountImageTypes.NATIONAL_CARD_IMAGE){
                images.put("nationalCardImage", result.getUri());
                Glide.with(this).load(result.getUri()).apply(new RequestOptions().transform(new RoundedCorners(10)).diskCacheStrategy(DiskCacheStrategy.NONE).dontAnimate()).into(imgNationalCardImage);
            }else {
                images.put("businessLicenseImage", result.getUri());
                Glide.with(this).load(result.getUri()).apply(new RequestOptions().transform(new RoundedCorners(10)).diskCacheStrategy(DiskCacheStrategy.NONE).dontAnimate()).into(imgBusinessLicenseImage);
            }
        }
    }
}
