/*
 * Shows a form for requesting a legal-entity business page, fills it from the server, and uploads
 * it with up to three cropped document images. onViewCreated binds the views and listeners, then
 * calls getInitialData. That method loads the category list and any saved account, and passes the
 * account to setInitialData. Each image picker sets selectingImageType and goes through the
 * storage-permission check in getMedia; onActivityResult then stores the cropped Uri in images
 * under a form field name. sendRequest packs the form, the chosen categories and those images into
 * one multipart upload.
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
import android.widget.RadioButton;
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
import com.bravenex.bravenex.models.BusinessPageLegalAccount;
import com.bravenex.bravenex.models.ProductCategory;
import com.bravenex.bravenex.types.BusinessPageLegalAccountImageTypes;
import com.bravenex.bravenex.types.CompanyTypes;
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

/**
 * Implements the upload callbacks because sendRequest passes this fragment to every
 * ProgressRequestBody it builds for an image.
 */
public class RequestBusinessPageLegalAccountFragment extends Fragment implements ProgressRequestBody.UploadCallbacks {

    private RelativeLayout rlGettingData;
    private ProgressBar pbGettingData;
    private Button btnRetry, btnSend;
    private ProgressBar pbSending;
    /**
     * Set in onViewCreated by casting the host activity, so the fragment must be hosted by
     * MainActivity. Used as the context for dialogs, toasts, the content resolver and the cropper.
     */
    private MainActivity activity;
    private RadioButton rbKhas, rbAmm, rbMahdud, rbTaavoni;
    private EditText edtCompanyName, edtRegistrationNumber, edtSignatureName, edtSignatureFamily, edtSignatureNationalCode, edtSignaturePosition, edtInterfaceName, edtInterfaceFamily, edtInterfaceMobile, edtEconomicCode, edtNationalIdentity, edtTelephone, edtWebsite, edtAddress, edtPageName;
    private TextView tvSelectCategories, tvSelectSignatureNationalCardImage, tvSelectFoundedAdImage, tvSelectBrandRegistrationImage;
    private ImageView imgSignatureNationalCardImage, imgFoundedAdImage, imgBrandRegistrationImage;
    private CategorySelectorAdapter categorySelectorAdapter;
    /**
     * Read from the arguments written by newInstance. There is no form field for it; it is sent as
     * part of the request object.
     */
    private String email;

    private Gson gson = new Gson();

    /**
     * Maps a multipart field name to the cropped image chosen for it. Picking the same image kind
     * again replaces the earlier Uri, so each of the three keys holds at most one image.
     */
    private HashMap<String, Uri> images = new HashMap<>();

    /**
     * Records which of the three image slots the next crop result belongs to. A click handler sets
     * it before getMedia, and it is still in place when the permission callback or
     * onActivityResult reads it.
     */
    private BusinessPageLegalAccountImageTypes selectingImageType = BusinessPageLegalAccountImageTypes.SIGNATURE_NATIONAL_CARD_IMAGE;

    /**
     * Holds every category the server offers, filled on a successful initial load.
     */
    private ArrayList<ProductCategory> productCategories = new ArrayList<>();
    /**
     * Holds the categories the user has chosen. It is shown as a count in tvSelectCategories and
     * sent as JSON.
     */
    private ArrayList<ProductCategory> selectedProductCategories = new ArrayList<>();

    /**
     * Replaced by the server's saved account on load and used only to fill the form. sendRequest
     * builds a fresh object from the fields instead.
     */
    private BusinessPageLegalAccount businessPageLegalAccount = new BusinessPageLegalAccount();

    public static RequestBusinessPageLegalAccountFragment newInstance(String email) {
        Bundle args = new Bundle();
        RequestBusinessPageLegalAccountFragment fragment = new RequestBusinessPageLegalAccountFragment();
        fragment.setArguments(args);
        args.putString("email", email);
        return fragment;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        // The cast and the arguments read happen before any listener can fire, because every
        // handler below relies on activity and email.
        activity = (MainActivity) getActivity();
        email = getArguments().getString("email");

        btnSend = view.findViewById(R.id.btn_send);
        pbSending = view.findViewById(R.id.pb_sending);
        rbKhas = view.findViewById(R.id.rb_khas);
        rbAmm = view.findViewById(R.id.rb_amm);
        rbMahdud = view.findViewById(R.id.rb_mahdud);
        rbTaavoni = view.findViewById(R.id.rb_taavoni);
        edtCompanyName = view.findViewById(R.id.edt_company_name);
        edtRegistrationNumber = view.findViewById(R.id.edt_registration_number);
        edtSignatureName = view.findViewById(R.id.edt_signature_name);
        edtSignatureFamily = view.findViewById(R.id.edt_signature_family);
        edtSignatureNationalCode = view.findViewById(R.id.edt_signature_national_code);
        edtSignaturePosition = view.findViewById(R.id.edt_signature_position);
        edtInterfaceName = view.findViewById(R.id.edt_interface_name);
        edtInterfaceFamily = view.findViewById(R.id.edt_interface_family);
        edtInterfaceMobile = view.findViewById(R.id.edt_interface_mobile);
        edtEconomicCode = view.findViewById(R.id.edt_economic_code);
        edtNationalIdentity = view.findViewById(R.id.edt_national_identity);
        edtTelephone = view.findViewById(R.id.edt_telephone);
        edtWebsite = view.findViewById(R.id.edt_website);
        edtAddress = view.findViewById(R.id.edt_address);
        edtPageName = view.findViewById(R.id.edt_page_name);
        tvSelectCategories = view.findViewById(R.id.tv_select_categories);
        tvSelectSignatureNationalCardImage = view.findViewById(R.id.tv_select_signature_national_card_image);
        tvSelectFoundedAdImage = view.findViewById(R.id.tv_select_founded_ad_image);
        tvSelectBrandRegistrationImage = view.findViewById(R.id.tv_select_brand_registration_image);
        imgSignatureNationalCardImage = view.findViewById(R.id.img_signature_national_card_image);
        imgFoundedAdImage = view.findViewById(R.id.img_founded_ad_image);
        imgBrandRegistrationImage = view.findViewById(R.id.img_brand_registration_image);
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

        // Both category lists are passed to the adapter by reference. For this reason
        // setInitialData refills selectedProductCategories in place instead of assigning a new
        // list.
        categorySelectorAdapter = new CategorySelectorAdapter(RequestBusinessPageLegalAccountFragment.this, productCategories, selectedProductCategories);

        tvSelectCategories.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectCategories();
            }
        });

        tvSelectSignatureNationalCardImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectingImageType = BusinessPageLegalAccountImageTypes.SIGNATURE_NATIONAL_CARD_IMAGE;
                getMedia();
            }
        });

        tvSelectFoundedAdImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectingImageType = BusinessPageLegalAccountImageTypes.FOUNDED_AD_IMAGE;
                getMedia();
            }
        });

        tvSelectBrandRegistrationImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectingImageType = BusinessPageLegalAccountImageTypes.BRAND_REGISTRATION_IMAGE;
                getMedia();
            }
        });

        // Starts the first load only after the views are bound and the adapter exists, since the
        // response handler writes into the same lists and views.
        getInitialData();
    }

    /**
     * Shows the loading overlay with the spinner and hides Retry. On failure it swaps the spinner
     * for Retry, and on success it hides the whole overlay.
     */
    private void getInitialData() {
        rlGettingData.setVisibility(View.VISIBLE);
        btnRetry.setVisibility(View.GONE);
        pbGettingData.setVisibility(View.VISIBLE);

        APIService.getInstance().simpleGetRequest("api/get-business-page-legal-account-info", new HashMap<>(), new APIService.BasicResponseListener() {
            @Override
            public void onResponse(BasicResponse response) {
                if (response.getStatus().equalsIgnoreCase("success")) {
                    // Gson maps untyped JSON objects to LinkedTreeMap, so the meta block is read
                    // as a map. Its categories entry is turned back into JSON and parsed again
                    // with a TypeToken to get typed ProductCategory objects.
                    LinkedTreeMap metaData = (LinkedTreeMap) response.getMeta();
                    ArrayList<ProductCategory> productCategoriesFromJson = gson.fromJson(gson.toJson(metaData.get("categories")), new TypeToken<ArrayList<ProductCategory>>() {
                    }.getType());
                    productCategories.addAll(productCategoriesFromJson);

                    // If the data block is missing, fails to parse, or setInitialData throws, the
                    // exception is swallowed. The form then keeps whatever it already shows, and
                    // the overlay is still hidden below.
                    try {
                        businessPageLegalAccount = gson.fromJson(gson.toJson(response.getData()), new TypeToken<BusinessPageLegalAccount>() {
                        }.getType());
                        setInitialData();
                    } catch (Exception e) {
                    }

                    rlGettingData.setVisibility(View.GONE);
                } else {
                    pbGettingData.setVisibility(View.GONE);
                    btnRetry.setVisibility(View.VISIBLE);
                    Utils.showMessage(activity, response.getMessage(), Toast.LENGTH_SHORT);
                }
            }
        });
    }

    private void setInitialData() {
        // Matches the saved integer type against the CompanyTypes constants. A value matching none
        // of them leaves every radio button as it was.
        switch (businessPageLegalAccount.getCompanyType()) {
            case CompanyTypes.COMPANY_TYPE_KHAS:
                rbKhas.setChecked(true);
                break;
            case CompanyTypes.COMPANY_TYPE_AMM:
                rbAmm.setChecked(true);
                break;
            case CompanyTypes.COMPANY_TYPE_MAHDUD:
                rbMahdud.setChecked(true);
                break;
            case CompanyTypes.COMPANY_TYPE_TAAVONI:
                rbTaavoni.setChecked(true);
                break;
        }
        edtCompanyName.setText(businessPageLegalAccount.getCompanyName());
        edtRegistrationNumber.setText(businessPageLegalAccount.getRegistrationNumber());
        edtSignatureName.setText(businessPageLegalAccount.getSignatureName());
        edtSignatureFamily.setText(businessPageLegalAccount.getSignatureFamily());
        edtSignatureNationalCode.setText(businessPageLegalAccount.getSignatureNationalCode());
        edtSignaturePosition.setText(businessPageLegalAccount.getSignaturePosition());
        edtInterfaceName.setText(businessPageLegalAccount.getInterfaceName());
        edtInterfaceFamily.setText(businessPageLegalAccount.getInterfaceFamily());
        edtInterfaceMobile.setText(businessPageLegalAccount.getInterfaceMobile());
        edtEconomicCode.setText(businessPageLegalAccount.getEconomicCode());
        edtNationalIdentity.setText(businessPageLegalAccount.getNationalIdentity());
        edtTelephone.setText(businessPageLegalAccount.getTelephone());
        edtWebsite.setText(businessPageLegalAccount.getWebsite());
        edtAddress.setText(businessPageLegalAccount.getAddress());
        edtPageName.setText(businessPageLegalAccount.getPageName());
        // Clears and refills the existing list rather than assigning a new one, so the adapter
        // built in onViewCreated still sees the same list.
        selectedProductCategories.clear();
        selectedProductCategories.addAll(businessPageLegalAccount.getSelectedCategories());
        // Loads each saved image with 10-pixel rounded corners and no disk cache, so each load
        // fetches the image again instead of reading a stored copy.
        Glide.with(RequestBusinessPageLegalAccountFragment.this).load(businessPageLegalAccount.getSignatureNationalCardImage()).apply(new RequestOptions().transform(new RoundedCorners(10)).diskCacheStrategy(DiskCacheStrategy.NONE).dontAnimate()).into(imgSignatureNationalCardImage);
        Glide.with(RequestBusinessPageLegalAccountFragment.this).load(businessPageLegalAccount.getFoundedAdImage()).apply(new RequestOptions().transform(new RoundedCorners(10)).diskCacheStrategy(DiskCacheStrategy.NONE).dontAnimate()).into(imgFoundedAdImage);
        Glide.with(RequestBusinessPageLegalAccountFragment.this).load(businessPageLegalAccount.getBrandRegistrationImage()).apply(new RequestOptions().transform(new RoundedCorners(10)).diskCacheStrategy(DiskCacheStrategy.NONE).dontAnimate()).into(imgBrandRegistrationImage);

        // Updates the category label to the count just loaded.
        setTvSelectCategoriesText();
    }

    /**
     * Builds a new dialog on every call but reuses the one adapter, so choices made in the list
     * carry over between openings.
     */
    private void selectCategories() {
        final Dialog dialog = new Dialog(activity);
        dialog.setContentView(R.layout.recycler_view_dialog);
        if (dialog.getWindow() != null)
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        RecyclerView rvItems = dialog.findViewById(R.id.rv_items);
        rvItems.setLayoutManager(new LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false));
        rvItems.setAdapter(categorySelectorAdapter);

        Button btnOk = dialog.findViewById(R.id.btn_ok);
        btnOk.setText(activity.getString(R.string.confirm));
        // OK dismisses the dialog, so the label is refreshed by the click and again by the dismiss
        // listener. The dismiss listener also covers closing by back press or a touch outside.
        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setTvSelectCategoriesText();
                dialog.dismiss();
            }
        });
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                setTvSelectCategoriesText();
            }
        });

        dialog.show();
    }

    /**
     * With no selection the label is just the select_category string. With three selected it reads
     * "<select_category> : 3 <category>". Locale.US keeps the digits Western whatever the device
     * locale.
     */
    private void setTvSelectCategoriesText() {
        if (selectedProductCategories.size() == 0)
            tvSelectCategories.setText(getString(R.string.select_category));
        else
            tvSelectCategories.setText(String.format(Locale.US, "%s : %d %s", getString(R.string.select_category), selectedProductCategories.size(), getString(R.string.category)));
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Passes false for attachToRoot because the fragment manager attaches the returned view
        // itself.
        return inflater.inflate(R.layout.fragment_request_business_page_legal_account, container, false);
    }

    /**
     * Shows the spinner and disables Send for the whole request; both are restored only when the
     * response listener runs.
     */
    private void sendRequest() {
        HashMap<String, RequestBody> formData = new HashMap<>();
        pbSending.setVisibility(View.VISIBLE);
        btnSend.setEnabled(false);
        // company type codes: 1 khas, 2 amm, 3 mahdud, otherwise 4 taavoni
        int companyType;
        // The radio buttons are checked in a fixed order, and if none is checked the request falls
        // back to the taavoni type.
        if (rbKhas.isChecked()) {
            companyType = CompanyTypes.COMPANY_TYPE_KHAS;
        } else if (rbAmm.isChecked()) {
            companyType = CompanyTypes.COMPANY_TYPE_AMM;
        } else if (rbMahdud.isChecked()) {
            companyType = CompanyTypes.COMPANY_TYPE_MAHDUD;
        } else {
            companyType = CompanyTypes.COMPANY_TYPE_TAAVONI;
        }

        // The email comes from the arguments newInstance fills, not from a form field.
        BusinessPageLegalAccount businessPageLegalAccountRequest = new BusinessPageLegalAccount(companyType, edtCompanyName.getText().toString(), edtRegistrationNumber.getText().toString(), edtSignatureName.getText().toString(), edtSignatureFamily.getText().toString(), edtSignatureNationalCode.getText().toString(), edtSignaturePosition.getText().toString(), edtInterfaceName.getText().toString(), edtInterfaceFamily.getText().toString(), edtInterfaceMobile.getText().toString(), edtEconomicCode.getText().toString(), edtNationalIdentity.getText().toString(), edtTelephone.getText().toString(), email, edtWebsite.getText().toString(), edtAddress.getText().toString(), edtPageName.getText().toString());

        // The account and the selected categories are sent as two JSON text fields beside the
        // image parts.
        formData.put("businessPageRequest", RequestBody.create(MultipartBody.FORM, gson.toJson(businessPageLegalAccountRequest)));
        formData.put("productTaggingCategories", RequestBody.create(MultipartBody.FORM, gson.toJson(selectedProductCategories)));

        List<MultipartBody.Part> parts = new ArrayList<>();
        // Only images picked in this session are attached. Images that were only loaded from the
        // server are shown but not sent again.
        for (Map.Entry<String, Uri> entry : images.entrySet()) {
            try {
                // Opens the cropped file through the content resolver and labels it image/jpeg
                // whatever its real format. If the file cannot be opened, that image is logged and
                // skipped, and the request is still sent without it.
                ProgressRequestBody progressRequestBody = new ProgressRequestBody(((FileInputStream) activity.getContentResolver().openInputStream(entry.getValue())), MediaType.parse("image/jpeg"), this);
                // The part's filename is the last path segment. For example, "/a/b/photo.jpg"
                // splits into "", "a", "b", "photo.jpg", and "photo.jpg" is used.
                parts.add(MultipartBody.Part.createFormData(entry.getKey(), entry.getValue().getPath().split("/")[entry.getValue().getPath().split("/").length - 1], progressRequestBody));
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
        }

        btnSend.setEnabled(false);
        pbSending.setVisibility(View.VISIBLE);
        // Sends the form fields and image parts together as one multipart upload.
        APIService.getInstance().simpleUploadRequest("api/request-business-page-legal-account", formData, parts, new APIService.BasicResponseListener() {
            @Override
            public void onResponse(BasicResponse response) {
                if (response.getStatus().equalsIgnoreCase("success")) {
                    Utils.showMessage(activity, response.getMessage(), Toast.LENGTH_LONG);
                } else {
                    Utils.showMessage(activity, response.getMessage(), Toast.LENGTH_SHORT);
                }
                // Send is enabled again and the spinner hidden whether the server reports success
                // or not. Success gets a long toast, anything else a short one.
                btnSend.setEnabled(true);
                pbSending.setVisibility(View.GONE);
            }
        });
    }


    @Override
    public void onProgressUpdate(int percentage) {
    }

    @Override
    public void onError() {
    }

    @Override
    public void onFinish() {
    }

    /**
     * Returns true when read-storage access is already granted. Otherwise it asks for it under
     * request code 441 and returns false, so the caller waits for onRequestPermissionsResult.
     */
    private boolean requestPermission() {
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            this.requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 441);
            return false;
        }
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // On a grant for code 441, getMedia runs again and now passes the check.
        // selectingImageType still holds the slot clicked before the prompt. Any other request
        // code, or a denial, shows the permission message.
        if (requestCode == 441 && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            getMedia();
        } else {
            Utils.showMessage(activity, getString(R.string.give_me_permission), Toast.LENGTH_SHORT);
        }
    }

    public void getMedia() {
        if (requestPermission()) {
            // Launches the cropper with a fixed aspect ratio, passing this fragment so the result
            // reaches its onActivityResult.
            CropImage.activity().setFixAspectRatio(true).start(activity, this);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Acts only on a successful cropper result; cancelled crops and other request codes are
        // ignored.
        if (resultCode == Activity.RESULT_OK && requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {
            CropImage.ActivityResult result = CropImage.getActivityResult(data);
            // Routes the cropped Uri by selectingImageType to its multipart field name and
            // preview. Any type other than the first two falls to the brand-registration branch.
            if (selectingImageType == BusinessPageLegalAccountImageTypes.SIGNATURE_NATIONAL_CARD_IMAGE) {
                images.put("signatureNationalCardImage", result.getUri());
                Glide.with(RequestBusinessPageLegalAccountFragment.this).load(result.getUri()).apply(new RequestOptions().transform(new RoundedCorners(10)).diskCacheStrategy(DiskCacheStrategy.NONE).dontAnimate()).into(imgSignatureNationalCardImage);
            } else if (selectingImageType == BusinessPageLegalAccountImageTypes.FOUNDED_AD_IMAGE) {
                images.put("foundedAdImage", result.getUri());
                Glide.with(RequestBusinessPageLegalAccountFragment.this).load(result.getUri()).apply(new RequestOptions().transform(new RoundedCorners(10)).diskCacheStrategy(DiskCacheStrategy.NONE).dontAnimate()).into(imgFoundedAdImage);
            } else {
                images.put("brandRegistrationImage", result.getUri());
                Glide.with(RequestBusinessPageLegalAccountFragment.this).load(result.getUri()).apply(new RequestOptions().transform(new RoundedCorners(10)).diskCacheStrategy(DiskCacheStrategy.NONE).dontAnimate()).into(imgBrandRegistrationImage);
            }
        }
    }

}
