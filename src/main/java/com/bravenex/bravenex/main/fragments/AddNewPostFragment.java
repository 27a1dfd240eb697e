/*
 * Builds and uploads a new post from a local image or audio file, a content uri, or a remote URL,
 * sending caption and tag data to "api/add-post". The factory methods put the media reference and
 * post type straight into fields; onSaveInstanceState parks them in MainActivity's stack under a
 * long key that onViewCreated reads back. URL posts take two presses of send: the first checks the
 * URL with "api/upload-file-from-url" and keeps the returned UploadFromUrl, the second posts with
 * its id. Audio posts show embedded artwork or let the user crop a cover after the storage
 * permission is granted, and that cover is sent as the image part. ProgressRequestBody callbacks
 * drive the upload bar, and the cancel button stops the running request.
 */
package com.bravenex.bravenex.main.fragments;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.MultiAutoCompleteTextView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.RequestOptions;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.bravenex.bravenex.MyApplication;
import com.bravenex.bravenex.R;
import com.bravenex.bravenex.api.APIService;
import com.bravenex.bravenex.main.MainActivity;
import com.bravenex.bravenex.models.BasicResponse;
import com.bravenex.bravenex.models.ProductTag;
import com.bravenex.bravenex.models.ProfileData;
import com.bravenex.bravenex.models.UploadFromUrl;
import com.bravenex.bravenex.models.User;
import com.bravenex.bravenex.models.UserTag;
import com.bravenex.bravenex.types.PostTypes;
import com.bravenex.bravenex.utility.AutocompleteFilter;
import com.bravenex.bravenex.utility.CustomTokenizer;
import com.bravenex.bravenex.utility.ProgressRequestBody;
import com.bravenex.bravenex.utility.TagHelper;
import com.bravenex.bravenex.utility.Utils;
import com.theartofdev.edmodo.cropper.CropImage;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import retrofit2.Call;

public class AddNewPostFragment extends Fragment implements ProgressRequestBody.UploadCallbacks {

	private ImageView imgPostImage;
	private EditText edtRemoteURL;
	private MultiAutoCompleteTextView edtCaption;
	private ProgressBar pbUploading;
	private Button btnSend;
	private Button btnCancel;
	private MainActivity activity;
	private Context context;
	/**
	 * Rounding passed to RoundedCorners for every preview this screen loads.
	 */
	private int cornerRadius = 10;
	/**
	 * Local file path of the chosen media; null when the fragment was created from a uri or a
	 * remote URL.
	 */
	private String path;
	/**
	 * One of the PostTypes values; decides the URL check flow, which multipart parts are built and
	 * whether tag options are shown.
	 */
	private int type;
	private Uri uri;
	/**
	 * Set only for FROM_URL posts and prefilled into the URL field.
	 */
	private String remoteURL;
	/**
	 * Path of the image returned by the cropper; once set it is sent as image_file in place of
	 * path.
	 */
	private String mp3CoverPath;
	private TextView txtSelectCover;
	/**
	 * The running add-post call, kept so the cancel button can stop it.
	 */
	private Call request;
	/**
	 * Set by cancel so the following error response shows a different message; reset after that
	 * response is handled.
	 */
	private boolean requestIsCanceled = false;
	/**
	 * False until the URL check succeeds; while false, send performs the check instead of posting.
	 */
	private boolean urlIsChecked = false;
	private Gson gson = new Gson();
	/**
	 * Filled from the URL check response; its id is sent as url_id.
	 */
	private UploadFromUrl uploadFromUrl;
	private ProgressBar pbSending;
	private TextView tvTagPeople;
	/**
	 * Static, so code outside this instance can fill them; a fresh onViewCreated replaces them
	 * with empty lists, and postData serializes them into the tag fields.
	 */
	public static ArrayList<UserTag> selectedUsers = new ArrayList<>();
	public static ArrayList<ProductTag> selectedProducts = new ArrayList<>();
	private TextView tvTagProduct;

	@Override
	public void onSaveInstanceState(@NonNull Bundle _outState) {
		super.onSaveInstanceState(_outState);
		// Only path, uri and type are saved here; remoteURL, mp3CoverPath and the URL check state
		// are not.
		if (path != null) {
			_outState.putString("path", path);
		}
		if (uri != null) {
			_outState.putString("uri", uri.toString());
		}
		_outState.putInt("type", type);

		// The full bundle is copied into MainActivity's stack and replaced by its key alone;
		// onViewCreated treats a key of 0 as nothing saved.
		long key = MainActivity.putToStack((Bundle) _outState.clone());
		_outState.clear();
		_outState.putLong("key", key);
	}

	/**
	 * @param _remoteUrlOrPath
	 * @param _type
	 * @return AddNewPostFragment
	 */
	public static AddNewPostFragment newInstance(String _remoteUrlOrPath, int _type) {
		// The arguments bundle stays empty; values go into fields, so after recreation they come
		// back only through the saved key. FROM_URL stores the string as remoteURL, any other type
		// as path.
		Bundle args = new Bundle();

		AddNewPostFragment fragment = new AddNewPostFragment();
		fragment.setArguments(args);
		if (_type == PostTypes.FROM_URL) {
			fragment.remoteURL = _remoteUrlOrPath;
		} else {
			fragment.path = _remoteUrlOrPath;
		}
		fragment.type = _type;
		return fragment;
	}

	/**
	 * @param _uri
	 * @param _type
	 * @return AddNewPostFragment
	 */
	public static AddNewPostFragment newInstance(Uri _uri, int _type) {
		Bundle args = new Bundle();

		AddNewPostFragment fragment = new AddNewPostFragment();
		fragment.setArguments(args);
		fragment.uri = _uri;
		fragment.type = _type;
		return fragment;
	}

	@Override
	public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {

		// A restored key brings back uri, path and type; otherwise the static tag selections are
		// cleared so tags from an earlier post are not reused.
		if (savedInstanceState != null && savedInstanceState.getLong("key") != 0) {
			Bundle bundle = MainActivity.getFromStack(savedInstanceState.getLong("key"));
			String tempUri = bundle.getString("uri");
			if (tempUri != null) {
				this.uri = Uri.parse(tempUri);
			}
			this.path = bundle.getString("path");
			this.type = bundle.getInt("type");
		} else {
			selectedUsers = new ArrayList<>();
			selectedProducts = new ArrayList<>();
		}

		activity = (MainActivity) getActivity();
		context = getContext();
		imgPostImage = view.findViewById(R.id.img_post_image);
		edtRemoteURL = view.findViewById(R.id.edt_remote_url);
		edtCaption = view.findViewById(R.id.edt_caption);
		pbUploading = view.findViewById(R.id.pb_uploading);
		btnSend = view.findViewById(R.id.btn_send);
		btnCancel = view.findViewById(R.id.btn_cancel);
		txtSelectCover = view.findViewById(R.id.txt_select_cover);
		pbSending = view.findViewById(R.id.pb_sending);
		tvTagPeople = view.findViewById(R.id.tv_tag_people);
		tvTagProduct = view.findViewById(R.id.tv_tag_product);
		edtRemoteURL.setText(remoteURL);
		pbUploading.setMax(100);
		pbUploading.setProgress(0);
		// Caption tokens split on space and newline; the autocomplete adapter starts with no
		// users.
		edtCaption.setTokenizer(new CustomTokenizer(new char[]{' ', '\n'}));
		edtCaption.setAdapter(new AutocompleteFilter(activity,android.R.layout.simple_dropdown_item_1line,new ArrayList<User>()));

		tvTagPeople.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				activity.showFragment(TagPeopleFragment.newInstance(path, uri, false));
			}
		});

		tvTagProduct.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				activity.showFragment(TagPeopleFragment.newInstance(path, uri, true));
			}
		});

		btnSend.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				postData();
			}
		});

		btnCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (request != null) {
					requestIsCanceled = true;
					request.cancel();
					request = null;
				}
			}
		});

		txtSelectCover.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getMedia();
			}
		});

		// URL posts show the URL field and label send as the check step.
		if (type == PostTypes.FROM_URL) {
			edtRemoteURL.setVisibility(View.VISIBLE);
			btnSend.setText(activity.getString(R.string.check));
		} else {
			// fileIsValid also shows a toast when path is missing and there is no uri.
			if (fileIsValid(path) || uri != null) {
				if (type == PostTypes.MUSIC) {
					// audio post: show the embedded artwork, or let the user pick a cover
					if (!exportMetaData(path, uri)) {
						txtSelectCover.setVisibility(View.VISIBLE);
					}
				} else {
					if (path != null) {
						Glide.with(this).load(path).apply(new RequestOptions()
						.placeholder(R.drawable.lazy_back)
						.diskCacheStrategy(DiskCacheStrategy.NONE)
						.transform(new RoundedCorners(cornerRadius)))
						.into(imgPostImage);
					} else {
						// Reads the whole stream into memory in 4096-byte chunks and hands the
						// bytes to Glide; any failure only prints the stack trace and the preview
						// is not loaded.
						try {
							InputStream iStream =   activity.getContentResolver().openInputStream(uri);
							ByteArrayOutputStream inputData = new ByteArrayOutputStream();
							byte[] buffer = new byte[4096];
							try {
								for (int count; (count = iStream.read(buffer)) != -1; )
									inputData.write(buffer, 0, count);
							} finally {
								iStream.close();
							}

							Glide.with(this).load(inputData.toByteArray()).apply(new RequestOptions()
									.placeholder(R.drawable.lazy_back)
									.diskCacheStrategy(DiskCacheStrategy.NONE)
									.transform(new RoundedCorners(cornerRadius)))
									.into(imgPostImage);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
			}
		}

		// Label rule: more than one user gives the count text (3 users formats num_people with
		// "3"), exactly one gives that username, none leaves the plain label.
		StringBuilder tags = new StringBuilder(getResources().getString(R.string.tag_people));
		if (selectedUsers.size() > 1) {
			tags.append(" : ").append(String.format(getResources().getString(R.string.num_people), String.valueOf(selectedUsers.size())));
		} else if (selectedUsers.size() == 1) {
			tags.append(" : ").append(selectedUsers.get(0).getUser().getUsername());
		}

		tvTagPeople.setText(tags);

		tags = new StringBuilder(getResources().getString(R.string.tag_product));
		if (selectedProducts.size() > 0) {
			tags.append(" : ").append(String.format(getResources().getString(R.string.num_products), String.valueOf(selectedProducts.size())));
		}

		tvTagProduct.setText(tags);

		// Tagging people and products is offered only for image posts.
		if (type != PostTypes.IMAGE) {
			tvTagProduct.setVisibility(View.GONE);
			tvTagPeople.setVisibility(View.GONE);
		}

		// The tab bar is hidden while this screen exists and shown again in onDestroy.
		activity.setTabLayoutVisible(false);
	}

	@Nullable
	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {


		return inflater.inflate(R.layout.fragment_post, container, false);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		activity.setTabLayoutVisible(true);
	}

	/**
	 * export metadata
	 * @param _path
	 * @param _uri
	 * @return true if an embedded picture was found and shown
	 */
	private boolean exportMetaData(String _path, Uri _uri) {

		// Path takes priority over uri; returns false when neither is set or no embedded picture
		// exists, and the caller then shows the cover picker.
		if (_path == null && _uri == null)
			return false;

		MediaMetadataRetriever mmr = new MediaMetadataRetriever();
		if (_path != null) {
			mmr.setDataSource(_path);
		} else {
			mmr.setDataSource(activity, _uri);
		}

		if (mmr.getEmbeddedPicture() == null || mmr.getEmbeddedPicture().length < 1)
			return false;

		Glide.with(this).load(mmr.getEmbeddedPicture()).apply(new RequestOptions()
				.placeholder(R.drawable.lazy_back)
				.diskCacheStrategy(DiskCacheStrategy.NONE)
				.transform(new RoundedCorners(cornerRadius)))
				.into(imgPostImage);

		return true;
	}

	private void postData() {

		if (type == PostTypes.FROM_URL) { // this post have a remote url
			// Rejects URLs of four characters or fewer, e.g. "abcd".
			if (edtRemoteURL.getText().toString().length() <= 4) {
				Utils.showMessage(activity, activity.getString(R.string.url_is_not_valid), Toast.LENGTH_SHORT);
				return;
			}
			if (!urlIsChecked) {
				// First press sends the trimmed URL for checking and blocks send with a spinner;
				// on success it previews the returned image, relabels send, shows the cover picker
				// if there is no cover, locks the URL field and marks it checked. Send is
				// re-enabled on either outcome.
				HashMap<String, RequestBody> bodies = new HashMap<>();
				bodies.put("url", RequestBody.create(MultipartBody.FORM, edtRemoteURL.getText().toString().trim()));
				pbSending.setVisibility(View.VISIBLE);
				btnSend.setEnabled(false);
				APIService.getInstance().simpleUploadRequest("api/upload-file-from-url", bodies, new ArrayList<>(), 60, new APIService.BasicResponseListener() {
					@Override
					public void onResponse(BasicResponse response) {
						if (response.getStatus().equalsIgnoreCase("success")) {
							uploadFromUrl = gson.fromJson(gson.toJson(response.getData()), new TypeToken<UploadFromUrl>() {}.getType());
							Glide.with(AddNewPostFragment.this).load(uploadFromUrl.getImage()).apply(new RequestOptions()
							.placeholder(R.drawable.lazy_back)
							.diskCacheStrategy(DiskCacheStrategy.NONE)
							.transform(new RoundedCorners(cornerRadius)))
							.into(imgPostImage);
							btnSend.setText(activity.getString(R.string.send));
							if (!uploadFromUrl.isHaveCover()) {
								txtSelectCover.setVisibility(View.VISIBLE);
							}
							edtRemoteURL.setEnabled(false);
							urlIsChecked = true;
						} else {
							Utils.showMessage(activity, response.getMessage(), Toast.LENGTH_SHORT);
						}
						btnSend.setEnabled(true);
						pbSending.setVisibility(View.GONE);
					}
				});
				// The check press ends here, so a post is only sent on a later press after a
				// successful check.
				return;
			}
		} else {
			// Non-URL posts need an existing file or a uri, and a chosen cover must still exist on
			// disk.
			if (!fileIsValid(path) && uri == null) {
				return;
			}

			if (mp3CoverPath != null && !fileIsValid(mp3CoverPath)) { // if user change the photo, we check if the path is valid
				return;
			}
		}

		//region Prepare data for upload
		MultipartBody.Part audioPart = null;
		// Audio goes as mp3_file; a uri source is opened through the content resolver and named
		// after the last segment of the uri path, e.g. ".../media/42" gives "42". A
		// FileNotFoundException leaves the part null.
		if (type == PostTypes.MUSIC) // mp3 file
		{
			if (path != null) {
				File audioFile = new File(path);
				MediaType audioType = MediaType.parse("audio/mpeg3");
				ProgressRequestBody audioBody = new ProgressRequestBody(audioFile, audioType, this);
				audioPart = MultipartBody.Part.createFormData("mp3_file", audioFile.getName(), audioBody);

			} else {
				FileInputStream fileInputStream = null;
				try {
					fileInputStream = (FileInputStream) activity.getContentResolver().openInputStream(uri);
					MediaType audioType = MediaType.parse("audio/mpeg3");
					ProgressRequestBody audioBody = new ProgressRequestBody(fileInputStream, audioType, this);
					audioPart = MultipartBody.Part.createFormData("mp3_file", uri.getPath().split("/")[uri.getPath().split("/").length - 1], audioBody);
				} catch (FileNotFoundException e) {
				}
			}
		}

		MultipartBody.Part imagePart = null;
		// A cropped cover is sent as image_file; path keeps the audio file for a later send.
		if (type == PostTypes.IMAGE || mp3CoverPath != null) {
			// The cover path wins over path; for audio posts the cover body gets no callback, so
			// only the audio upload moves the progress bar.
			String imagePath = (mp3CoverPath != null) ? mp3CoverPath : path;
			if (imagePath != null) {
				File imageFile = new File(imagePath);
				MediaType imageType = MediaType.parse("image/jpeg");
				ProgressRequestBody imageBody = new ProgressRequestBody(imageFile, imageType, (type == PostTypes.MUSIC) ? null : this);
				imagePart = MultipartBody.Part.createFormData("image_file", imageFile.getName(), imageBody);
			} else {
				FileInputStream fileInputStream = null;
				try {
					fileInputStream = (FileInputStream) activity.getContentResolver().openInputStream(uri);
					MediaType imageType = MediaType.parse("image/jpeg");
					ProgressRequestBody imageBody = new ProgressRequestBody(fileInputStream, imageType, this);
					imagePart = MultipartBody.Part.createFormData("image_file", uri.getPath().split("/")[uri.getPath().split("/").length - 1], imageBody);
				} catch (FileNotFoundException e) {
				}
			}
		}

		HashMap<String, RequestBody> bodies = new HashMap<>();

		// Caption is trimmed before sending.
		bodies.put("caption", RequestBody.create(MultipartBody.FORM, edtCaption.getText().toString().trim()));

		// URL posts reference the checked upload by id and show only the spinner; file posts show
		// the progress bar and the cancel button.
		if (type == PostTypes.FROM_URL) {
			bodies.put("url_id", RequestBody.create(MultipartBody.FORM, uploadFromUrl.getId().toString()));
			pbSending.setVisibility(View.VISIBLE);
		} else {
			pbUploading.setVisibility(View.VISIBLE);
			btnCancel.setVisibility(View.VISIBLE);
		}

		// Screen width in pixels is passed to TagHelper together with the selections, and the
		// results are JSON-encoded into the two tagged-items fields.
		DisplayMetrics metrics = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);

		List<MultipartBody.Part> dataParts = new ArrayList<>();
		bodies.put("user_tagged_items", RequestBody.create(MultipartBody.FORM,gson.toJson(TagHelper.getUserTagsInPercent(selectedUsers, metrics.widthPixels, false))));
		bodies.put("product_tagged_items", RequestBody.create(MultipartBody.FORM,gson.toJson(TagHelper.getProductTagsInPercent(selectedProducts, metrics.widthPixels, false))));
		// Both parts are added even when null, e.g. an image post has no audio part.
		dataParts.add(audioPart);
		dataParts.add(imagePart);
		//endregion

		btnSend.setEnabled(false);
		// A status of "error" (any case) restores the send UI and clears the cancel flag, showing
		// the success-text message when the error followed a cancel; any other status opens
		// HomeFragment for the stored user name and then pops the last fragment.
		request = APIService.getInstance().simpleUploadRequest("api/add-post", bodies, dataParts, new APIService.BasicResponseListener() {
			@Override
			public void onResponse(BasicResponse response) {
				if (response.getStatus().equalsIgnoreCase("error")) {
					if (requestIsCanceled) {
						Utils.showMessage(activity, activity.getString(R.string.operation_was_successful), Toast.LENGTH_LONG);
					} else {
						Utils.showMessage(activity, response.getMessage(), Toast.LENGTH_SHORT);
					}
					btnSend.setEnabled(true);
					pbUploading.setProgress(0);
					btnCancel.setVisibility(View.GONE);
					pbUploading.setVisibility(View.GONE);
					pbSending.setVisibility(View.GONE);
					requestIsCanceled = false;
				} else {
					activity.showFragment(HomeFragment.newInstance(new ProfileData().initWithBlankData().setUsername(MyApplication.getFromPreferences("userName"))));
					activity.popLastFragment();
				}
			}
		});
	}

	@Override
	public void onActivityResult(int _requestCode, int _resultCode, Intent _data) {
		super.onActivityResult(_requestCode, _resultCode, _data);

		if (_resultCode == Activity.RESULT_OK) {
			if (_requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {
				CropImage.ActivityResult result = CropImage.getActivityResult(_data);
				Glide.with(this).load(result.getUri()).apply(new RequestOptions()
						.placeholder(R.drawable.lazy_back)
						.diskCacheStrategy(DiskCacheStrategy.NONE)
						.transform(new RoundedCorners(cornerRadius)))
						.into(imgPostImage);
				mp3CoverPath = result.getUri().getPath();
			}
		}
	}

	@Override
	public void onProgressUpdate(int percentage) {
		pbUploading.setProgress(percentage);
	}

	@Override
	public void onError() {
		// Upload failure resets the bar to zero and tells the user.
		Utils.showMessage(activity, activity.getString(R.string.upload_error), Toast.LENGTH_SHORT);
		pbUploading.setProgress(0);
	}

	@Override
	public void onFinish() {
		pbUploading.setProgress(100);
	}

	private boolean requestPermission() {
		// Returns true when storage read access is already granted; otherwise asks with request
		// code 441 and returns false, and the flow continues in onRequestPermissionsResult.
		if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 441);
			return false;
		}

		return true;
	}

	@Override
	public void onRequestPermissionsResult(int _requestCode, @NonNull String[] _permissions, @NonNull int[] _grantResults) {
		super.onRequestPermissionsResult(_requestCode, _permissions, _grantResults);

		// Any other request code, an empty result or a denial shows the permission message.
		if (_requestCode == 441 && _grantResults.length > 0 && _grantResults[0] == PackageManager.PERMISSION_GRANTED) {
			getMedia();
		} else {
			Utils.showMessage(activity, getString(R.string.give_me_permission), Toast.LENGTH_SHORT);
		}
	}

	private void getMedia() {
		if (requestPermission()) {
			// Opens the cropper with a fixed aspect ratio; its result arrives in this fragment's
			// onActivityResult.
			CropImage.activity().setFixAspectRatio(true).start(activity, this);
		}
	}

	private boolean fileIsValid(String _path) {
		// True only for a non-null path to an existing file.
		if (_path != null && new File(_path).exists()) {
			return true;
		}
		// The toast is shown only when there is no uri and the post is not a URL post, so a
		// uri-based post fails quietly here and callers accept it through their own uri check.
		if (uri == null && type != PostTypes.FROM_URL) {
			Utils.showMessage(activity, activity.getString(R.string.file_does_not_exists), Toast.LENGTH_SHORT);
		}
		return false;
	}
}
