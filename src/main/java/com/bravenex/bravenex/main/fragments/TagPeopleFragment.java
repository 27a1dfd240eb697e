/*
 * Shows a picked image and lets the user place draggable tooltip tags for users or products on it.
 * A touch on the image records the press point and opens a search list. Choosing an entry adds a
 * tag at that point to AddNewPostFragment's static selectedUsers or selectedProducts, which this
 * fragment shares with that one. Search text drives loadData, which either waits one second
 * through a Handler or posts loadDataFromServer at once; that method adds a null loading row,
 * calls the API and hands the reply to handleResponse on the UI thread. State survives recreation
 * only through MainActivity's stack, keyed by a long that onSaveInstanceState writes and
 * onViewCreated reads back.
 */
package com.bravenex.bravenex.main.fragments;

import android.app.Activity;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.bravenex.bravenex.R;
import com.bravenex.bravenex.api.APIService;
import com.bravenex.bravenex.main.MainActivity;
import com.bravenex.bravenex.main.adapters.ProductForTagsAdapter;
import com.bravenex.bravenex.main.adapters.UsersAdapter;
import com.bravenex.bravenex.models.BasicResponse;
import com.bravenex.bravenex.models.ProductForTag;
import com.bravenex.bravenex.models.ProductTag;
import com.bravenex.bravenex.models.User;
import com.bravenex.bravenex.models.UserTag;
import com.bravenex.bravenex.types.DataLoadingState;
import com.bravenex.bravenex.utility.Backable;
import com.bravenex.bravenex.utility.CustomLinearLayoutManager;
import com.bravenex.bravenex.utility.DoublePoint;
import com.bravenex.bravenex.utility.TagHelper;
import com.bravenex.bravenex.utility.TouchableEditText;
import com.bravenex.bravenex.utility.TouchableImageView;
import com.bravenex.bravenex.utility.Utils;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Serves as the data loader and the loading-state source for whichever adapter is active; it is
 * passed as `this` to both adapter constructors. As a Backable it lets the back key close the
 * result list before the fragment itself is left.
 */
public class TagPeopleFragment extends Fragment implements APIService.DataLoaderListener, APIService.DataLoadingStateGetter, Backable {

    private TouchableEditText etSearchTerm;
    /**
     * One map is reused for every request, and each call overwrites the same four keys.
     */
    private HashMap<String, String> parameters = new HashMap<>();
    private Gson gson = new Gson();
    /**
     * Starts as null, which is neither IS_LOADING nor REACHED_END, so the first loadDataFromServer
     * call goes ahead.
     */
    private DataLoadingState loadingState;
    /**
     * A null element at the end of either list is the loading row that the adapter draws.
     */
    private ArrayList<User> users = new ArrayList<>();
    private ArrayList<ProductForTag> products = new ArrayList<>();
    private TouchableImageView imgImageForTagPeople;
    private Button btnApply;
    private Uri uri;
    private MainActivity activity;
    private UsersAdapter adapter;
    /**
     * Stays (0, 0) until the image is pressed, so a tag chosen from a list reopened after
     * recreation is placed at the top-left corner.
     */
    private Point touchedPosition = new Point(0, 0);
    /**
     * One-shot flag that loadData reads and clears on the same call.
     */
    private boolean loadWithDelay = false;
    private LinearLayoutManager layoutManager;
    private RecyclerView rvItems;
    private TextView txtAddNewProduct;
    private ProductForTagsAdapter productForTagsAdapter;
    private String path;
    private RelativeLayout rlImageForTagPeopleWrapper;
    private boolean isProductTagging;
    /**
     * Read only when restoring, to reopen the list that was visible before recreation.
     */
    private boolean isRVItemsVisible = false;

    @Override
    public void onSaveInstanceState(@NonNull Bundle out) {
        super.onSaveInstanceState(out);
        if (path != null)
            out.putString("path", path);
        if (uri != null)
            out.putString("uri", uri.toString());
        out.putBoolean("isProductTagging", isProductTagging);
        out.putBoolean("isRVItemsVisible", rvItems.getVisibility() == View.VISIBLE);
        // A clone is stored because the next line empties out, and storing out itself would leave
        // an empty entry on the stack.
        long key = MainActivity.putToStack((Bundle) out.clone());
        out.clear();
        out.putLong("key", key);
    }

    /**
     * The values are written straight into fields and not into the arguments Bundle, which stays
     * empty. After recreation they come back only through the key saved in onSaveInstanceState.
     */
    public static TagPeopleFragment newInstance(String path, Uri imageUri, boolean isProductTagging) {
        Bundle args = new Bundle();
        TagPeopleFragment fragment = new TagPeopleFragment();
        fragment.setArguments(args);
        fragment.path = path;
        fragment.uri = imageUri;
        fragment.isProductTagging = isProductTagging;
        return fragment;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);


        // getLong returns 0 when the key is absent, so 0 means there is nothing to restore. On
        // restore the lists keep their current contents; on a fresh start both lists are replaced.
        if (savedInstanceState != null && savedInstanceState.getLong("key") != 0) {
            Bundle args = MainActivity.getFromStack(savedInstanceState.getLong("key"));
            String uriStr = args.getString("uri");
            if (uriStr != null)
                uri = Uri.parse(uriStr);
            path = args.getString("path");
            isProductTagging = args.getBoolean("isProductTagging");
            isRVItemsVisible = args.getBoolean("isRVItemsVisible");
        } else {
            users = new ArrayList<>();
            products = new ArrayList<>();
        }

        // The host must be a MainActivity. The search field belongs to the activity's toolbar, not
        // to this fragment's layout.
        activity = (MainActivity) getActivity();
        etSearchTerm = activity.findViewById(R.id.et_search_term);
        imgImageForTagPeople = view.findViewById(R.id.img_image_for_tag_people);
        btnApply = view.findViewById(R.id.btn_apply);
        rvItems = view.findViewById(R.id.rv_items);
        txtAddNewProduct = view.findViewById(R.id.txt_add_new_product);
        rlImageForTagPeopleWrapper = view.findViewById(R.id.rl_image_for_tag_people_wrapper);
        layoutManager = new CustomLinearLayoutManager(activity);
        // Only the adapter for the current mode is created and the other stays null, so every
        // later adapter call checks isProductTagging first.
        if (isProductTagging) {
            productForTagsAdapter = new ProductForTagsAdapter(this, products, this, this);
            rvItems.setAdapter(productForTagsAdapter);
        } else {
            adapter = new UsersAdapter(this, users, this, this, false);
            rvItems.setAdapter(adapter);
        }

        txtAddNewProduct.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                activity.showFragment(AddNewProductFragment.newInstance());
            }
        });
        rvItems.setLayoutManager(layoutManager);
        btnApply.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Apply only goes back. Each tag was already written to the shared lists when it
                // was added or dragged.
                activity.onBackPressed();
            }
        });

        imgImageForTagPeople.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                // Runs on every touch event, before the press point is stored. When either shared
                // list holds 10 tags, the touch is refused in both modes.
                if (AddNewPostFragment.selectedUsers.size() == 10) {
                    Utils.showMessage(activity, getResources().getString(R.string.maximum_allowed_users_for_tags_is_10_People), Toast.LENGTH_SHORT);
                    return false;
                }
                if (AddNewPostFragment.selectedProducts.size() == 10) {
                    Utils.showMessage(activity, getResources().getString(R.string.maximum_allowed_users_for_tags_is_10_People), Toast.LENGTH_SHORT);
                    return false;
                }
                // Only the press point is kept. userSelected and productSelected place the next
                // tag at this point, in image view coordinates.
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    touchedPosition = new Point((int) event.getX(), (int) event.getY());
                }
                // User mode swaps in the search toolbar. Product mode instead shows the
                // add-new-product link.
                if (!isProductTagging)
                    activity.showToolbar(R.id.rl_search_toolbar);
                rvItems.setVisibility(View.VISIBLE);
                if (isProductTagging)
                    txtAddNewProduct.setVisibility(View.VISIBLE);
                InputMethodManager inputMethodManager = (InputMethodManager)
                        activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
                if (inputMethodManager != null) {
                    inputMethodManager.showSoftInput(etSearchTerm, InputMethodManager.SHOW_IMPLICIT);
                }
                return false;
            }
        });
        etSearchTerm.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Calling setText fires this watcher again with the cleaned text, and the caret is
                // then moved to the end. For example, "ann\n" becomes "ann", and the second pass,
                // with 3 characters, starts a delayed search.
                if (s.toString().contains("\n")) {
                    String str = s.toString().replace("\n", "");
                    etSearchTerm.setText(str, TextView.BufferType.EDITABLE);
                    etSearchTerm.setSelection(etSearchTerm.getText().length());
                } else if (s.toString().trim().length() > 2) {
                    loadWithDelay = true;
                    loadData(0);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        etSearchTerm.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // The keyboard's search action loads at once, without the one-second wait.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    loadWithDelay = false;
                    loadData(0);
                    return true;
                }
                return false;
            }
        });
        etSearchTerm.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                if (event.getAction() == MotionEvent.ACTION_UP) {
                    v.performClick();
                    // Index 2 is the right-hand compound drawable, which must be set. A release
                    // whose raw x lies within that drawable's width from the field's right edge
                    // counts as a tap on the icon and searches at once.
                    if (event.getRawX() >= (etSearchTerm.getRight() - etSearchTerm.getCompoundDrawables()[2].getBounds().width())) {
                        loadWithDelay = false;
                        loadData(0);
                        return true;
                    }
                }
                return false;
            }
        });
        loadData(0);
        activity.setTabLayoutVisible(false);

        //addtags
        rlImageForTagPeopleWrapper.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        // The listener removes itself on its first call, so the saved tags are
                        // drawn once, after the wrapper has been laid out and has a size.
                        rlImageForTagPeopleWrapper.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                        // Tags already in the shared lists are redrawn at their stored tip points,
                        // and each one gets the drag and dismiss handling.
                        if (AddNewPostFragment.selectedUsers.size() > 0)
                            for (int i = 0; i < AddNewPostFragment.selectedUsers.size(); i++) {
                                UserTag userTag = AddNewPostFragment.selectedUsers.get(i);
                                View v = TagHelper.addTag(rlImageForTagPeopleWrapper,
                                        new Point((int) userTag.getPoint().getX(),
                                                (int) userTag.getPoint().getY()), activity,
                                        userTag.getUser(), userTag.getUser().getId(), R.layout.tooltip_layout);
                                addTouchListenerToTooltip(v);
                            }
                        if (AddNewPostFragment.selectedProducts.size() > 0)
                            for (int i = 0; i < AddNewPostFragment.selectedProducts.size(); i++) {
                                ProductTag productTag = AddNewPostFragment.selectedProducts.get(i);
                                View v = TagHelper.addTag(rlImageForTagPeopleWrapper,
                                        new Point((int) productTag.getPoint().getX(),
                                                (int) productTag.getPoint().getY()), activity,
                                        productTag.getProductForTag(), productTag.getProductForTag().getId(), R.layout.product_tooltip_layout);
                                addTouchListenerToTooltip(v);
                            }
                    }
                });

        // A file path is loaded by Glide directly. Otherwise the content URI is read to its end
        // into a byte array first. Failures are only printed, and the placeholder stays.
        // DiskCacheStrategy.NONE keeps the picked image out of Glide's disk cache.
        if (path != null) {
            Glide.with(this).load(path)
                    .apply(new RequestOptions()
                            .placeholder(R.drawable.lazy_back)
                            .diskCacheStrategy(DiskCacheStrategy.NONE))
                    .into(imgImageForTagPeople);
        } else
            try {
                // Without a file path, the URI must be non-null. The stream is closed in the
                // finally block even when a read fails.
                InputStream inputStream = activity.getContentResolver().openInputStream(uri);
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                try {
                    for (int count; (count = inputStream.read(buffer)) != -1; )
                        bytes.write(buffer, 0, count);
                } finally {
                    inputStream.close();
                }
                Glide.with(this).load(bytes.toByteArray())
                        .apply(new RequestOptions()
                                .placeholder(R.drawable.lazy_back)
                                .diskCacheStrategy(DiskCacheStrategy.NONE))
                        .into(imgImageForTagPeople);
            } catch (Exception e) {
                e.printStackTrace();
            }
        // Clearing the text fires the watcher with empty text, which is below the three-character
        // limit and loads nothing.
        etSearchTerm.setText("");
        // When the list was open before recreation, it is shown again with a fresh first page.
        if (isRVItemsVisible) {
            rvItems.setVisibility(View.VISIBLE);
            if (isProductTagging)
                txtAddNewProduct.setVisibility(View.VISIBLE);
            loadData(0);
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_tag_people, container, false);
    }

    /**
     * Skips the call while a request is in flight or after the end was reached. It makes sure one
     * null footer row exists, marks the state IS_LOADING, sends the request, and passes the reply
     * to handleResponse.
     */
    private synchronized void loadDataFromServer(final int position) {
        if (loadingState == DataLoadingState.IS_LOADING || loadingState == DataLoadingState.REACHED_END)
            return;
        if (isProductTagging) {
            // A footer is added only if the last element is not already null, for example after
            // loadData's delayed path has inserted one. After an error the footer is already
            // there, so it is only redrawn.
            if (loadingState != DataLoadingState.IN_ERROR && (products.size() == 0 || products.get(products.size() - 1) != null))
                products.add(null);
            if (loadingState != DataLoadingState.IN_ERROR)
                productForTagsAdapter.notifyItemInserted(products.size() - 1);
            else
                productForTagsAdapter.notifyItemChanged(products.size() - 1);
        } else {
            if (loadingState != DataLoadingState.IN_ERROR && (users.size() == 0 || users.get(users.size() - 1) != null))
                users.add(null);
            if (loadingState != DataLoadingState.IN_ERROR)
                adapter.notifyItemInserted(users.size() - 1);
            else
                adapter.notifyItemChanged(users.size() - 1);
        }
        // The footer row is redrawn after the state change so the adapter can show it as loading.
        loadingState = DataLoadingState.IS_LOADING;
        if (isProductTagging)
            productForTagsAdapter.notifyItemChanged(products.size() - 1);
        else
            adapter.notifyItemChanged(users.size() - 1);

        // "start" is the paging offset passed in as position. The search term is trimmed, and the
        // remaining two values are fixed.
        parameters.put("start", String.valueOf(position));
        parameters.put("for_tag", String.valueOf(true));
        parameters.put("start_time", String.valueOf(0));
        parameters.put("search_term", etSearchTerm.getText().toString().trim());
        APIService.getInstance().simpleGetRequest(
                isProductTagging ? "api/get-products-for-tag" : "api/search-in-users", parameters,
                new APIService.BasicResponseListener() {
                    @Override
                    public void onResponse(final BasicResponse basicResponse) {
                        // The reply is posted to the RecyclerView's message queue, so
                        // handleResponse changes the lists and adapters on the UI thread.
                        rvItems.post(new Runnable() {
                            @Override
                            public void run() {
                                handleResponse(basicResponse, position);
                            }
                        });
                    }
                });
    }

    /**
     * Closes the list and keyboard first. A user whose id is already tagged adds nothing.
     * Otherwise the tag is stored at the press point, which stays until the tooltip is next
     * touched and getTrianglePosition replaces it with the triangle tip.
     */
    public void userSelected(User user) {
        hideInput();
        for (UserTag userTag : AddNewPostFragment.selectedUsers)
            if (userTag.getUser().getId().equals(user.getId()))
                return;
        AddNewPostFragment.selectedUsers.add(new UserTag(user, new DoublePoint(touchedPosition)));
        View v = TagHelper.addTag(rlImageForTagPeopleWrapper, touchedPosition, activity, user, user.getId(), R.layout.tooltip_layout);
        addTouchListenerToTooltip(v);
    }

    /**
     * Same flow as userSelected, for products: duplicates by id are ignored, and a new tag starts
     * at the press point.
     */
    public void productSelected(ProductForTag productForTag) {
        hideInput();
        for (ProductTag tag : AddNewPostFragment.selectedProducts)
            if (tag.getProductForTag().getId().equals(productForTag.getId()))
                return;
        AddNewPostFragment.selectedProducts.add(new ProductTag(productForTag, new DoublePoint(touchedPosition)));
        View v = TagHelper.addTag(rlImageForTagPeopleWrapper, touchedPosition, activity, productForTag, productForTag.getId(), R.layout.product_tooltip_layout);
        addTouchListenerToTooltip(v);
    }

    /**
     * Undoes what the image touch opened: the list, the add-product link, the search toolbar and
     * the soft keyboard.
     */
    private void hideInput() {
        rvItems.setVisibility(View.GONE);
        txtAddNewProduct.setVisibility(View.GONE);
        activity.showToolbar(R.id.rl_normal_toolbar);
        InputMethodManager inputMethodManager = (InputMethodManager)
                activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
        View v = getView();
        if (inputMethodManager != null && v != null) {
            inputMethodManager.hideSoftInputFromWindow(v.getRootView().getWindowToken(), 0);
            v.clearFocus();
        }
    }

    /**
     * Tells a tap from a drag. Down records the grab offsets, and a move of more than 5 px
     * switches to dragging. Up without a drag toggles the dismiss icon. Every up stores the
     * current triangle tip. Returning true keeps the rest of the gesture coming to this listener.
     */
    private void addTouchListenerToTooltip(final View tooltipLayout) {
        tooltipLayout.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(final View v, MotionEvent event) {

                final int X = (int) event.getRawX();
                final int Y = (int) event.getRawY();
                switch (event.getAction() & MotionEvent.ACTION_MASK) {
                    case MotionEvent.ACTION_DOWN:
                        // Offsets from the finger's screen position to the tooltip's position.
                        // They keep the grabbed point under the finger while dragging.
                        _xDelta = (int) (X - v.getX());
                        _yDelta = (int) (Y - v.getY());
                        lastTouchX = event.getX();
                        viewIsMoved = false;
                        break;

                    case MotionEvent.ACTION_UP:
                        final ImageView imgDismiss = v.findViewById(R.id.img_dismiss);

                        if (!viewIsMoved) {
                            if (imgDismiss.getVisibility() == View.VISIBLE)
                                imgDismiss.setVisibility(View.GONE);
                            else {
                                imgDismiss.setVisibility(View.VISIBLE);
                                // The click listener is set again each time the icon is shown,
                                // replacing the earlier one.
                                imgDismiss.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        // The tag id of the user or product is stored as the
                                        // dismiss icon's view tag. Saved tags of both kinds are
                                        // drawn, and only a product tooltip has a price.
                                        int id = (int) view.getTag();
                                        if (v.findViewById(R.id.txt_price) != null) {
                                            int index = getIndexInSelectedProducts(id);
                                            if (index > -1)
                                                AddNewPostFragment.selectedProducts.remove(index);
                                        } else {
                                            int index = getIndexInSelectedUsers(id);
                                            if (index > -1)
                                                AddNewPostFragment.selectedUsers.remove(index);
                                        }
                                        // The view is removed after the shared list is updated, so
                                        // a tap on the dismiss icon deletes both the tag and its
                                        // tooltip.
                                        rlImageForTagPeopleWrapper.removeView(v);
                                    }
                                });
                            }
                        }
                        // Runs on every release, after a drag as well, so the stored point follows
                        // the tooltip's latest position.
                        getTrianglePosition(tooltipLayout);

                        break;

                    case MotionEvent.ACTION_MOVE:
                        float xDistance = Math.abs(v.getX() - (X - _xDelta));
                        float yDistance = Math.abs(v.getY() - (Y - _yDelta));
                        // A drift of 5 px or less on both axes still counts as a tap. Once a drag
                        // has started, every later move follows the finger, even a small one.
                        if (xDistance > 5 || yDistance > 5 || viewIsMoved) {
                            viewIsMoved = true;
                            moveTooltip(v, X, Y, event);
                        }
                        break;
                }
                return true;
            }
        });
    }

    /**
     * Linear search that returns the first match, or -1 when no product tag has this id. The int
     * is boxed before equals is called.
     */
    private int getIndexInSelectedProducts(int id) {
        int index = -1;
        for (int i = 0; i < AddNewPostFragment.selectedProducts.size(); i++) {
            if (AddNewPostFragment.selectedProducts.get(i).getProductForTag().getId().equals(id)) {
                index = i;
                break;
            }
        }
        return index;
    }

    /**
     * Same search over the user tags, returning -1 when there is no match.
     */
    private int getIndexInSelectedUsers(int id) {
        int index = -1;
        for (int i = 0; i < AddNewPostFragment.selectedUsers.size(); i++)
            if (AddNewPostFragment.selectedUsers.get(i).getUser().getId().equals(id)) {
                index = i;
                break;
            }
        return index;
    }

    /**
     * The tip of the visible triangle is computed in wrapper coordinates and stored on the
     * matching tag, a product when the tooltip has a price. For example, with the tooltip at x
     * 100, the triangle at x 40 and a size of 20, x is 100 + 40 + 10 = 150. y is the top edge plus
     * 10 when the top triangle shows, otherwise the bottom edge minus 10.
     */
    public DoublePoint getTrianglePosition(View parent) {
        final ImageView imgDismiss = parent.findViewById(R.id.img_dismiss);
        final ImageView imgTopTriangle = parent.findViewById(R.id.img_top_triangle);
        // Reads the top triangle's x even when the bottom one is showing. moveTooltip copies the
        // bottom triangle's x to the top one, so both give the same value.
        float tipX = parent.getX() + (imgTopTriangle.getX() +
                getResources().getDimensionPixelSize(R.dimen.tooltip_triangle_size) / 2);
        float tipY = imgTopTriangle.getVisibility() == View.VISIBLE ?
                parent.getY() + getResources().getDimensionPixelSize(R.dimen.tooltip_triangle_size) / 2 :
                parent.getY() + parent.getMeasuredHeight() - getResources().getDimensionPixelSize(R.dimen.tooltip_triangle_size) / 2;

        // The id lookup matches the one in the dismiss handler. When no tag matches, nothing is
        // stored, but the point is still returned.
        int id = (int) imgDismiss.getTag();
        if (parent.findViewById(R.id.txt_price) != null) {
            int index = getIndexInSelectedProducts(id);
            if (index > -1)
                AddNewPostFragment.selectedProducts.get(index).setPoint(new DoublePoint(tipX, tipY));
        } else {
            int index = getIndexInSelectedUsers(id);
            if (index > -1)
                AddNewPostFragment.selectedUsers.get(index).setPoint(new DoublePoint(tipX, tipY));
        }

        return new DoublePoint(tipX, tipY);
    }

    /**
     * Drag state shared by every tooltip's listener. It is reset on each ACTION_DOWN, so only one
     * drag is tracked at a time.
     */
    private int _xDelta;

    private int _yDelta;
    /**
     * Last finger x in the tooltip's own coordinates, used for the per-event delta in moveTooltip.
     */
    private float lastTouchX = 0;
    private boolean viewIsMoved = false;

    /**
     * At the image's side edges the tooltip stops and its triangle slides along it, kept 15 px
     * from the tooltip's sides. Otherwise the tooltip follows the finger. It is then kept inside
     * the image, and the triangle flips from top to bottom near the lower edge.
     */
    public void moveTooltip(final View view, final int X, final int Y, MotionEvent event) {
        final ImageView imgDismiss = view.findViewById(R.id.img_dismiss);
        if (imgDismiss.getVisibility() == View.VISIBLE)
            imgDismiss.setVisibility(View.GONE);
        final ImageView imgBottomTriangle = view.findViewById(R.id.img_bottom_triangle);
        final ImageView imgTopTriangle = view.findViewById(R.id.img_top_triangle);

        // Horizontal finger movement since the last event, in tooltip coordinates.
        int delta = (int) (event.getX() - lastTouchX);
        final int triangleSize = getResources().getDimensionPixelOffset(R.dimen.tooltip_triangle_size);
        boolean canMoveView;
        // At the right edge the triangle slides when the finger moves right, or while the triangle
        // stays at or right of centre. _xDelta grows by the same amount so the tooltip does not
        // jump once it moves again. For example, with width 200 and triangle 20 the centre is 90:
        // a triangle at 150 with delta -10 slides to 140, but at 85 the tooltip moves instead.
        if ((view.getX() + view.getMeasuredWidth()) >= imgImageForTagPeople.getMeasuredWidth() &&
                (imgBottomTriangle.getX() + delta + triangleSize) < (view.getMeasuredWidth() - 15)) {
            if (delta > 0 || imgBottomTriangle.getX() + delta >= (view.getMeasuredWidth()) / 2 - triangleSize / 2) {
                _xDelta += delta;
                imgBottomTriangle.setX(imgBottomTriangle.getX() + delta);
                view.setY(Y - _yDelta);
                canMoveView = false;
            } else canMoveView = true;
        } else if (view.getX() <= 0 && imgBottomTriangle.getX() + delta > 15) {
            if (delta < 0 || imgBottomTriangle.getX() + delta <= (view.getMeasuredWidth()) / 2 - triangleSize / 2) {
                _xDelta += delta;
                imgBottomTriangle.setX(imgBottomTriangle.getX() + delta);
                view.setY(Y - _yDelta);
                canMoveView = false;
            } else canMoveView = true;
        } else canMoveView = true;
        lastTouchX = event.getX();

        if (canMoveView) {
            // When no triangle slide happened, the tooltip keeps the grab offsets from
            // ACTION_DOWN.
            view.setX(X - _xDelta);
            view.setY(Y - _yDelta);
        }


        // Limits x to the range 0 to imageWidth - width. Half a triangle may hang over the top and
        // bottom edges of the image.
        if (view.getX() + view.getMeasuredWidth() > imgImageForTagPeople.getMeasuredWidth())
            view.setX(imgImageForTagPeople.getMeasuredWidth() - view.getMeasuredWidth());
        if (view.getX() <= 0)
            view.setX(0);
        if (view.getY() < -(triangleSize / 2))
            view.setY(-(triangleSize / 2));
        if (view.getY() + (view.getMeasuredHeight() - (triangleSize / 2)) >= imgImageForTagPeople.getMeasuredHeight())
            view.setY(imgImageForTagPeople.getMeasuredHeight() - (view.getMeasuredHeight() - (triangleSize / 2)));
        // Away from both side edges, the triangle is centred again: width / 2 - triangleSize / 2.
        if (view.getX() > 0 && (view.getX() + view.getMeasuredWidth()) < imgImageForTagPeople.getMeasuredWidth())
            imgBottomTriangle.setX(view.getMeasuredWidth() / 2 - ((triangleSize / 2)));


        // getTrianglePosition is called here for its value, but each call also stores the tip on
        // the matching tag. Near the bottom, the top triangle is swapped for the bottom one and
        // the view shifts up by triangleSize. _yDelta changes by the same amount so the next move
        // does not jump. The reverse swap uses a threshold 1 px lower.
        if (getTrianglePosition(view).getY() >= imgImageForTagPeople.getMeasuredHeight() - view.getMeasuredHeight() &&
                imgBottomTriangle.getVisibility() == View.GONE) {
            float yTemp = view.getY();
            imgTopTriangle.setVisibility(View.GONE);
            imgBottomTriangle.setVisibility(View.VISIBLE);
            view.setY(yTemp - triangleSize);
            _yDelta += triangleSize;
        } else if (getTrianglePosition(view).getY() < imgImageForTagPeople.getMeasuredHeight() - (view.getMeasuredHeight() - 1) &&
                imgTopTriangle.getVisibility() == View.GONE) {
            float yTemp = view.getY();
            imgTopTriangle.setVisibility(View.VISIBLE);
            imgBottomTriangle.setVisibility(View.GONE);
            view.setY(yTemp + triangleSize);
            _yDelta -= triangleSize;
        }
        // Keeps the top triangle aligned with the bottom one, because getTrianglePosition reads
        // the top triangle's x.
        imgTopTriangle.setX(imgBottomTriangle.getX());
    }

    /**
     * For products, position 0 replaces the list and a later page first drops the footer and then
     * appends. An empty page, or one whose first item is null, sets REACHED_END. User results
     * replace the whole list, and any successful user reply ends at REACHED_END, so more loading
     * waits until loadData resets the state.
     */
    private void handleResponse(BasicResponse basicResponse, int position) {
        if (basicResponse.getStatus().equalsIgnoreCase("success")) {
            loadingState = DataLoadingState.IDLE;
            if (isProductTagging) {
                if (position == 0) {
                    products.clear();
                    productForTagsAdapter.notifyDataSetChanged();
                } else {
                    // After the footer is removed, size() is its old index.
                    products.remove(products.size() - 1);
                    productForTagsAdapter.notifyItemRemoved(products.size());
                }
                // The untyped data is serialised back to JSON and parsed again to get a typed
                // list.
                ArrayList<ProductForTag> productForTags = gson.fromJson(gson.toJson(basicResponse.getData()), new TypeToken<List<ProductForTag>>() {
                }.getType());
                if (productForTags.size() > 0 && productForTags.get(0) != null) {
                    products.addAll(productForTags);
                    // For example, 5 products already in the list plus 10 new ones give a size of
                    // 15, so the range inserted is from 5 with a count of 10.
                    productForTagsAdapter.notifyItemRangeInserted(products.size() - productForTags.size(), productForTags.size());
                } else
                    loadingState = DataLoadingState.REACHED_END;
            } else {
                ArrayList<User> userModels = gson.fromJson(gson.toJson(basicResponse.getData()), new TypeToken<List<User>>() {
                }.getType());
                if (userModels.size() > 0 && userModels.get(0) != null) {
                    users.clear();
                    users.addAll(userModels);
                    adapter.notifyDataSetChanged();
                }
                loadingState = DataLoadingState.REACHED_END;
            }
        } else {
            Utils.showMessage(getActivity(), basicResponse.getMessage(), Toast.LENGTH_SHORT);
            // IN_ERROR leaves the footer in place, so the next loadDataFromServer redraws it
            // rather than adding another.
            loadingState = DataLoadingState.IN_ERROR;
            if (isProductTagging)
                productForTagsAdapter.notifyDataSetChanged();
            else
                adapter.notifyDataSetChanged();
        }
    }

    @Override
    public DataLoadingState getLoadingState() {
        return loadingState;
    }

    /**
     * Runs the delayed search. It clears the placeholder row, sets IDLE so the request is not
     * blocked, and calls loadData with the position carried in msg.obj. loadWithDelay is already
     * false by then, so the request goes out at once. The Handler uses the looper of the thread
     * that creates the fragment.
     */
    private Handler mHandler = new Handler(new Handler.Callback() {

        @Override
        public boolean handleMessage(Message msg) {
            users.clear();
            products.clear();
            if (isProductTagging)
                productForTagsAdapter.notifyDataSetChanged();
            else
                adapter.notifyDataSetChanged();
            loadingState = DataLoadingState.IDLE;
            loadData((Integer) msg.obj);
            return true;
        }
    });

    @Override
    public synchronized void loadData(final int position) {
        if (rvItems == null)
            return;
        if (loadWithDelay) {
            mHandler.removeMessages(200);
            users.clear();
            users.add(null);
            products.clear();
            products.add(null);
            loadingState = DataLoadingState.IS_LOADING;
            if (isProductTagging)
                productForTagsAdapter.notifyDataSetChanged();
            else
                adapter.notifyDataSetChanged();
            // Message code 200 carries the position as a boxed Integer in obj.
            Message msg = mHandler.obtainMessage(200, position);
            mHandler.sendMessageDelayed(msg, 1000);
            loadWithDelay = false;
            return;
        } else if (position == 0) {
            users.clear();
            products.clear();
            if (isProductTagging)
                productForTagsAdapter.notifyDataSetChanged();
            else
                adapter.notifyDataSetChanged();
            loadingState = DataLoadingState.IDLE;
        }
        // The request is posted, so it runs after the adapter notifications above.
        rvItems.post(new Runnable() {
            @Override
            public void run() {
                loadDataFromServer(position);
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        activity.showToolbar(R.id.rl_normal_toolbar);
        activity.setTabLayoutVisible(true);
    }

    @Override
    public boolean canBack() {
        if (rvItems.getVisibility() != View.GONE) {
            rvItems.setVisibility(View.GONE);
            txtAddNewProduct.setVisibility(View.GONE);
            return false;
        }
        return true;
    }
}
