/*
 * Feeds a RecyclerView from one list of Post objects. Position 0 is a header row: a suggestions
 * strip, a slider strip or profile details, picked by currentViewType. Later positions are posts,
 * shown as full rows or as grid thumbnails, or as loading and error rows when the entry is not a
 * usable post. Binding wires each row to the shared player on MainActivity (context.mp), to
 * APIService calls for likes, follows, deletes and ads, and to navigation through
 * context.showFragment. Long-pressing a thumbnail opens a PeekAndPop preview whose
 * hold-and-release buttons act on the previewed post.
 */
package com.bravenex.bravenex.main.adapters;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.LinearSnapHelper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SnapHelper;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.google.gson.Gson;
import com.google.gson.internal.LinkedTreeMap;
import com.google.gson.reflect.TypeToken;
import com.bravenex.bravenex.MyApplication;
import com.bravenex.bravenex.R;
import com.bravenex.bravenex.api.APIService;
import com.bravenex.bravenex.chat.XMPP;
import com.bravenex.bravenex.events.PostRemovedEvent;
import com.bravenex.bravenex.main.MainActivity;
import com.bravenex.bravenex.main.fragments.ChatFragment;
import com.bravenex.bravenex.main.fragments.ChatListFragment;
import com.bravenex.bravenex.main.fragments.CommentsFragment;
import com.bravenex.bravenex.main.fragments.EditPostFragment;
import com.bravenex.bravenex.main.fragments.EditProfileFragment;
import com.bravenex.bravenex.main.fragments.HomeFragment;
import com.bravenex.bravenex.main.fragments.PlayerFragment;
import com.bravenex.bravenex.main.fragments.ProductsListFragment;
import com.bravenex.bravenex.main.fragments.UsersListFragment;
import com.bravenex.bravenex.main.fragments.setting.ReportFragment;
import com.bravenex.bravenex.models.BasicResponse;
import com.bravenex.bravenex.models.Comment;
import com.bravenex.bravenex.models.DatumSlider;
import com.bravenex.bravenex.models.Post;
import com.bravenex.bravenex.models.ProductForTag;
import com.bravenex.bravenex.models.ProductTag;
import com.bravenex.bravenex.models.ProfileData;
import com.bravenex.bravenex.models.SuggestionDatum;
import com.bravenex.bravenex.player.MP;
import com.bravenex.bravenex.types.DataLoadingState;
import com.bravenex.bravenex.types.PostTypes;
import com.bravenex.bravenex.types.RVCommonViewTypes;
import com.bravenex.bravenex.utility.CircularTextView;
import com.bravenex.bravenex.utility.CustomBounceInterpolator;
import com.bravenex.bravenex.utility.ListUtils;
import com.bravenex.bravenex.utility.TagHelper;
import com.bravenex.bravenex.utility.TextUtils;
import com.bravenex.bravenex.utility.TouchableImageView;
import com.bravenex.bravenex.utility.Utils;
import com.bravenex.bravenex.viewholders.InErrorViewHolder;
import com.bravenex.bravenex.viewholders.IsLoadingViewHolder;
import com.peekandpop.shalskar.peekandpop.PeekAndPop;
import com.tooltip.Tooltip;

import io.github.douglasjunior.androidSimpleTooltip.SimpleTooltip;
import io.realm.Realm;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import jp.wasabeef.glide.transformations.BlurTransformation;
import jp.wasabeef.glide.transformations.ColorFilterTransformation;
import jp.wasabeef.glide.transformations.GrayscaleTransformation;

import org.greenrobot.eventbus.EventBus;

/**
 * Row positions map one to one onto dataList. When currentViewType is one of the three header
 * types, entry 0 is shadowed by the header row, and its Post content is never bound.
 */
public class HomeMLRecyclerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Square placeholder built once in the constructor for grid thumbnails. It has the same pixel
     * size as the Glide override in bindThumbnailData, so a loading cell does not change size when
     * its image arrives.
     */
    private final BitmapDrawable placeHolder;
    private ArrayList<Post> dataList;
    /**
     * The header types are negative, so they stay apart from 0 (full post row) and 1 (thumbnail),
     * which getItemViewType returns for posts.
     */
    public final static int PROFILE_VIEW_TYPE = -12;
    public final static int SUGGESTIONS_VIEW_TYPE = -11;
    public final static int NORMAL_VIEW_TYPE = -10;
    public final static int SLIDER_VIEW_TYPE = -13;
    private MainActivity context;
    private int displayWidth = 0;
    private int displayHeight = 0;
    private HomeFragment homeFragment;
    /**
     * Chooses the header kind at position 0. It starts as suggestions and changes only through
     * setCurrentViewType.
     */
    private int currentViewType = SUGGESTIONS_VIEW_TYPE;

    private Realm realm;
    private SuggestionAdapter suggestionAdapter;
    private SliderAdapter sliderAdapter;
    private ProfileData profileData;
    private float density;

    private PeekAndPop peekAndPop;
    private View peekView;
    /**
     * Written in onPeek and read in onRelease, so the hold-and-release actions apply to the post
     * that was being previewed.
     */
    private int peekViewSelectedPosition = 0;
    private ImageView peekViewAvatar;
    private ImageView peekViewPostImage;
    private TextView peekViewUsername;
    private TextView peekViewOwnerUsername;
    private TextView peekViewCreatedAt;
    private ImageView peekViewImgLike;
    private SimpleTooltip simpleTooltip;
    /**
     * Length of the haptic pulse in milliseconds, used for both peek and hold.
     */
    private int vibrateDuration = 30;
    private Tooltip tooltip;
    /**
     * One shared Gson instance, used to turn the ad payload of an API response into a DatumSlider.
     */
    private Gson gson = new Gson();
    /**
     * Ad shared by every row. The pre-play ad response sets it, and a 5000 ms timer clears it.
     * While it is set, the row of the post that is playing shows its image and opens its page on a
     * single tap.
     */
    private DatumSlider advertisement;

    /**
     * Fills the shared peek view with a post's image, avatar, names, time and like state. onPeek
     * calls it each time a preview opens, so the views always show the latest previewed post.
     */
    public void setData(Post item) {
        Glide.with(homeFragment)
                .load(item.getImage())
                .apply(new RequestOptions()
                        .placeholder(R.drawable.lazy_back)
                        .diskCacheStrategy(DiskCacheStrategy.DATA)
                        .dontAnimate()
                )
                .into(peekViewPostImage);

        Glide.with(homeFragment)
                .load(item.getAvatar())
                .apply(new RequestOptions()
                        .placeholder(R.drawable.avatar)
                        .circleCrop()
                        .diskCacheStrategy(DiskCacheStrategy.DATA)
                        .dontAnimate()
                )
                .into(peekViewAvatar);
        peekViewUsername.setText(item.getUsername());
        // The owner line appears only when the poster and the owner differ, compared ignoring
        // case.
        if (!item.getUsername().equalsIgnoreCase(item.getOwnerUsername())) {
            peekViewOwnerUsername.setVisibility(View.VISIBLE);
            peekViewOwnerUsername.setText(item.getOwnerUsername());
        } else peekViewOwnerUsername.setVisibility(View.GONE);
        peekViewCreatedAt.setText(item.getCreatedTime());
        // Besides the icon, the like button's content description is set to the action a tap would
        // take. onHold uses that description as tooltip text, so holding the button reads "unlike"
        // on a liked post.
        if (item.getIsLiked()){
            peekViewImgLike.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_like));
            peekViewImgLike.setContentDescription(context.getString(R.string.unlike));
        }else{
            peekViewImgLike.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_like_blank));
            peekViewImgLike.setContentDescription(context.getString(R.string.like));
        }
    }

    /**
     * Caches screen size and density, builds the thumbnail placeholder, and looks up the peek
     * view's children once. setData and the peek listeners then reuse these references instead of
     * searching again.
     */
    public HomeMLRecyclerAdapter(HomeFragment homeFragment, MainActivity context, ArrayList<Post> data, PeekAndPop peekAndPop) {
        super();
        this.dataList = data;
        this.context = context;
        this.homeFragment = homeFragment;
        // Realm instance used in bindData to check whether an audio post is already stored
        // locally.
        this.realm = Realm.getDefaultInstance();
        // Both header adapters start empty. setSuggestions and setSliders fill them later and
        // rebind row 0.
        suggestionAdapter = new SuggestionAdapter(new ArrayList<>(), context);
        sliderAdapter = new SliderAdapter(context, new ArrayList<>());
        DisplayMetrics displaymetrics = new DisplayMetrics();
        context.getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        displayWidth = displaymetrics.widthPixels;
        displayHeight = displaymetrics.heightPixels;
        density = context.getResources().getDisplayMetrics().density;
        // Scales the lazy_back bitmap to a square one third of the screen width. For example, a
        // 1080 px wide display gives a 360 x 360 placeholder.
        Bitmap originalImage = ((BitmapDrawable) ContextCompat.getDrawable(context, R.drawable.lazy_back)).getBitmap();
        int newWidth = displayWidth / 3;
        int newHeight = newWidth;
        Bitmap finalImage = Bitmap.createScaledBitmap(originalImage, newWidth, newHeight, false);
        placeHolder = new BitmapDrawable(context.getResources(), finalImage);
        this.peekAndPop = peekAndPop;
        this.peekView = this.peekAndPop.getPeekView();
        peekViewAvatar = peekView.findViewById(R.id.img_avatar);
        peekViewPostImage = peekView.findViewById(R.id.img_post_image);
        // Preview image height is the screen width minus 16 dp. For example, 1080 - 3.0 * 16 =
        // 1032 px at density 3.
        peekViewPostImage.getLayoutParams().height = (int) (displayWidth - density * 16);
        peekViewUsername = peekView.findViewById(R.id.txt_username);
        peekViewOwnerUsername = peekView.findViewById(R.id.txt_owner_username);
        peekViewCreatedAt = peekView.findViewById(R.id.txt_created_at);
        peekViewImgLike = peekView.findViewById(R.id.img_like);
        // Must run after the peek view fields above are assigned, because the listeners it
        // installs write to them.
        setupPeekView();
    }

    /**
     * Registers the four preview buttons that react to hold and release, and installs the
     * listeners for peek, pop, hold, leave and release.
     */
    private void setupPeekView() {
        peekAndPop.addHoldAndReleaseView(R.id.img_like);
        peekAndPop.addHoldAndReleaseView(R.id.img_view_profile);
        peekAndPop.addHoldAndReleaseView(R.id.img_view_post);
        peekAndPop.addHoldAndReleaseView(R.id.img_options);
        peekAndPop.setOnGeneralActionListener(new PeekAndPop.OnGeneralActionListener() {
            @Override
            public void onPeek(View rootView, int position) {
                // Positions come from addLongClickView at bind time and can fall outside the list
                // after items are removed. Such a peek is ignored, and the previously selected
                // position is kept.
                if (position < 0 || position >= dataList.size()) return;
                peekViewSelectedPosition = position;
                setData(dataList.get(position));
                Vibrator v = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
                // API 26 and up take a VibrationEffect one-shot at default amplitude. Older
                // versions take a plain duration.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    v.vibrate(VibrationEffect.createOneShot(vibrateDuration, VibrationEffect.DEFAULT_AMPLITUDE));
                } else {
                    //deprecated in API 26
                    v.vibrate(vibrateDuration);
                }
            }

            @Override
            public void onPop(View rootView, int position) {
                releaseToolTip();
            }
        });
        peekAndPop.setOnHoldAndReleaseListener(new PeekAndPop.OnHoldAndReleaseListener() {
            @Override
            public void onHold(View mainView, int id) {
                // A tooltip is built only if none is showing. Every leave, release and pop goes
                // through releaseToolTip, which nulls it, so the next hold can show a new one.
                if (simpleTooltip == null) {
                    simpleTooltip = new SimpleTooltip.Builder(context)
                            .anchorView(mainView)
                            .text(mainView.getContentDescription().toString())
                            .gravity(Gravity.TOP)
                            .animated(true)
                            .arrowColor(ContextCompat.getColor(context, R.color.simple_tooltip_color))
                            .padding(0f)
                            .margin(0f)
                            .contentView(R.layout.simple_tooltip_layout, R.id.txt_text)
                            .textColor(Color.WHITE)
                            .transparentOverlay(false)
                            .build();
                    simpleTooltip.show();
                }
                Vibrator v = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    v.vibrate(VibrationEffect.createOneShot(vibrateDuration, VibrationEffect.DEFAULT_AMPLITUDE));
                } else {
                    //deprecated in API 26
                    v.vibrate(vibrateDuration);
                }
            }

            @Override
            public void onLeave(View mainView, int id) {
                releaseToolTip();
            }

            @Override
            public void onRelease(View mainView, int id) {
                releaseToolTip();
                // Acts on the stored peek position, not on the view that was released. A null
                // entry at that position ends the action.
                Post selectedPost = dataList.get(peekViewSelectedPosition);
                if (selectedPost == null) return;
                if (mainView.getId() == R.id.img_like) {
                    HashMap<String, String> params = new HashMap<>();
                    params.put("post_id", selectedPost.getId().toString());
                    // The liked flag flips on the model before the request. Only the model changes
                    // here; the row's views show the new state when the row is next bound.
                    selectedPost.setIsLiked(!selectedPost.getIsLiked());
                    APIService.getInstance().simpleGetRequest("api/post/like", params, new APIService.BasicResponseListener() {
                        @Override
                        public void onResponse(BasicResponse response) {
                            // On an error status the flag flips back, so the model again matches
                            // the server.
                            if (response.getStatus().equalsIgnoreCase("error")) {
                                selectedPost.setIsLiked(!selectedPost.getIsLiked());
                                Utils.showMessage(context, response.getMessage(), Toast.LENGTH_SHORT);
                            } else {
                                Utils.showMessage(context, response.getMessage(), Toast.LENGTH_LONG);
                                // On success the server's likesCount replaces the local count.
                                // Gson delivers the untyped data as a LinkedTreeMap, and the count
                                // is parsed from its string form.
                                LinkedTreeMap data = (LinkedTreeMap) response.getData();
                                selectedPost.setLikesCount(Integer.parseInt(data.get("likesCount").toString()));
                            }
                        }
                    });
                } else if (mainView.getId() == R.id.img_view_profile) {
                    // Opens the profile by username on a blank ProfileData, while the post item
                    // opens with the Post itself.
                    context.showFragment(HomeFragment.newInstance(new ProfileData().initWithBlankData().setUsername(selectedPost.getUsername())));
                } else if (mainView.getId() == R.id.img_view_post) {
                    context.showFragment(HomeFragment.newInstance(selectedPost));
                } else if (mainView.getId() == R.id.img_options) {
                    showPostOptionsDialog(selectedPost, peekViewSelectedPosition);
                }
            }
        });
    }

    /**
     * Replaces the strip's data and rebinds row 0 so the header adapter is reattached. setSliders
     * does the same for the slider strip.
     */
    public void setSuggestions(ArrayList<SuggestionDatum> suggestions){
        suggestionAdapter.setSuggestionList(suggestions);
        notifyItemChanged(0);
    }
    public void setSliders(ArrayList<DatumSlider> sliders){
        sliderAdapter.setSliders(sliders);
        notifyItemChanged(0);
    }

    /**
     * Dismisses and nulls both tooltip kinds, so onHold can build a fresh one. Calling it with
     * nothing shown is harmless.
     */
    private void releaseToolTip(){
        if (tooltip != null)tooltip.dismiss();
        tooltip = null;
        if (simpleTooltip != null) simpleTooltip.dismiss();
        simpleTooltip = null;
    }

    @Override
    public int getItemViewType(int position) {
        if (position == 0 && currentViewType == SUGGESTIONS_VIEW_TYPE) return SUGGESTIONS_VIEW_TYPE;
        else if (position == 0 && currentViewType == SLIDER_VIEW_TYPE) return SLIDER_VIEW_TYPE;
        else if (position == 0 && currentViewType == PROFILE_VIEW_TYPE) return PROFILE_VIEW_TYPE;
        // A null Post or a null post type falls through to the loading or error row instead of
        // being bound as a post.
        if (dataList.get(position) != null && dataList.get(position).getPostType()!= null && (dataList.get(position).getPostType().intValue() == PostTypes.MUSIC || dataList.get(position).getPostType().intValue() == PostTypes.IMAGE || dataList.get(position).getPostType().intValue() == PostTypes.VIDEO)) {
            if (homeFragment.isGridView()) return 1;
            return 0;
        }
        if (homeFragment.getLoadingState() == DataLoadingState.IS_LOADING) {
            return RVCommonViewTypes.IS_LOADING;
        }
        return RVCommonViewTypes.IN_ERROR;
    }

    @Override
    public long getItemId(int position) {
        // The id is the position itself, so ids move with the items when the list shifts.
        return position;
    }

    @Override
    @NonNull
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view;
        LayoutInflater inflater = LayoutInflater.from(context);
        switch (viewType) {
            case SLIDER_VIEW_TYPE:
                view = inflater.inflate(R.layout.rv_suggestions, parent, false);
                return new HomeMLRecyclerAdapter.HeaderRecyclerViewViewHolder(view);
            case 0:
                view = inflater.inflate(R.layout.item_home_audio_frag, parent, false);
                return new PostViewHolder(view);
            case SUGGESTIONS_VIEW_TYPE:
                view = inflater.inflate(R.layout.rv_suggestions, parent, false);
                return new HomeMLRecyclerAdapter.HeaderRecyclerViewViewHolder(view);
            case 1:
                view = inflater.inflate(R.layout.item_search_posts, parent, false);
                return new HomeMLRecyclerAdapter.ThumbnailViewHolder(view);
            case PROFILE_VIEW_TYPE:
                view = inflater.inflate(R.layout.profile_details_item, parent, false);
                return new ProfileDetailsViewHolder(view);
            case RVCommonViewTypes.IS_LOADING:
                view = inflater.inflate(R.layout.is_loading_view, parent, false);
                return new IsLoadingViewHolder(view);
            case RVCommonViewTypes.IN_ERROR:
                view = inflater.inflate(R.layout.item_refresh_frag, parent, false);
                return new InErrorViewHolder(view);
            default:
                throw new IllegalArgumentException();
        }
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // Header holders are told apart by currentViewType, because suggestions and slider share
        // one holder class. The suggestions strip gets a plain horizontal LinearLayoutManager.
        if (holder instanceof HeaderRecyclerViewViewHolder && currentViewType == SUGGESTIONS_VIEW_TYPE) {
            ((HomeMLRecyclerAdapter.HeaderRecyclerViewViewHolder) holder).rvHeaderItems.setAdapter(suggestionAdapter);
            ((HomeMLRecyclerAdapter.HeaderRecyclerViewViewHolder) holder).rvHeaderItems.setOnFlingListener(null);
            ((HomeMLRecyclerAdapter.HeaderRecyclerViewViewHolder) holder).rvHeaderItems.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false));
            suggestionAdapter.notifyDataSetChanged();
        }else if (holder instanceof HeaderRecyclerViewViewHolder && currentViewType == SLIDER_VIEW_TYPE) {
            ((HomeMLRecyclerAdapter.HeaderRecyclerViewViewHolder) holder).rvHeaderItems.setAdapter(sliderAdapter);
            // The fling listener is cleared first, because attaching a SnapHelper to a
            // RecyclerView that already has an OnFlingListener throws IllegalStateException. A
            // recycled header may still carry the helper from an earlier bind.
            SnapHelper snapHelper = new LinearSnapHelper();
            ((HomeMLRecyclerAdapter.HeaderRecyclerViewViewHolder) holder).rvHeaderItems.setOnFlingListener(null);
            snapHelper.attachToRecyclerView(((HeaderRecyclerViewViewHolder) holder).rvHeaderItems);
            // A horizontal GridLayoutManager with one span lays the slides out as a single row.
            // The slider adapter gets both the RecyclerView and this manager.
            GridLayoutManager gridLayoutManager = new GridLayoutManager(context, 1, LinearLayoutManager.HORIZONTAL, false);
            ((HomeMLRecyclerAdapter.HeaderRecyclerViewViewHolder) holder).rvHeaderItems.setLayoutManager(gridLayoutManager);
            sliderAdapter.setRVAndLayoutManager(((HomeMLRecyclerAdapter.HeaderRecyclerViewViewHolder) holder).rvHeaderItems, gridLayoutManager);
            sliderAdapter.notifyDataSetChanged();
        }else if (holder instanceof PostViewHolder) {
            // Post and thumbnail rows read the Post at the same position. Profile details read
            // only the profileData field.
            bindData(holder, dataList.get(position), position);
        } else if (holder instanceof HomeMLRecyclerAdapter.ThumbnailViewHolder) {
            bindThumbnailData((ThumbnailViewHolder) holder, dataList.get(position), position);
        }else if (holder instanceof HomeMLRecyclerAdapter.ProfileDetailsViewHolder) {
            bindProfileDetailsData((ProfileDetailsViewHolder) holder);
        }else if (holder instanceof InErrorViewHolder) {
            ((InErrorViewHolder) holder).imgRetry.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The retry button asks the fragment to load again, passing the list size
                    // minus two.
                    homeFragment.loadData(dataList.size() - 2);
                }
            });
        }
    }

    public int getItemCount() {
        // Includes the header entry at index 0 and any loading or error entry, since each is a
        // list element.
        return dataList.size();
    }

    /**
     * Builds a two-line label: the count in countColor, then the title at 0.8 size. For example,
     * "12" and "Posts" give "12\nPosts", with the color on characters 0 to 2 and the size span
     * from 2 to 8, which covers the newline and the title.
     */
    private SpannableString getFormattedCounts(String count, String fieldTitle, int countColor) {
        SpannableString formattedCount = new SpannableString(count + "\n" + fieldTitle);
        formattedCount.setSpan(new ForegroundColorSpan(countColor), 0, count.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        formattedCount.setSpan(new RelativeSizeSpan(0.8f), count.length(), (count + "\n" + fieldTitle).length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        return formattedCount;
    }

    /**
     * Binds the profile header from profileData, which setProfileData must have set before row 0
     * is bound. It also wires the follow, chat, layout and download buttons.
     */
    private void bindProfileDetailsData(final ProfileDetailsViewHolder holder) {
        Glide.with(homeFragment)
                .load(this.profileData.getAvatar())
                .apply(new RequestOptions()
                        .placeholder(R.drawable.avatar)
                        .circleCrop()
                        .diskCacheStrategy(DiskCacheStrategy.DATA)
                        .dontAnimate())
                .into(holder.imgAvatar);
        // The formatted name ends with a space, which sits between the name and the verified badge
        // drawn at its right.
        holder.txtUsername.setText(String.format("%s ", profileData.getUsername()));
        TextUtils.setTextViewHTML(holder.txtBio, profileData.getBio());
        holder.txtPostsCount.setText(getFormattedCounts(profileData.getPostsCount(), context.getString(R.string.posts), ContextCompat.getColor(context, R.color.player_item_bg_color)));
        holder.txtFollowersCount.setText(getFormattedCounts(profileData.getFollowersCount(), context.getString(R.string.followers_count), Color.WHITE));
        holder.txtFollowingCount.setText(getFormattedCounts(profileData.getFollowingsCount(), context.getString(R.string.following_count), Color.WHITE));
        if (profileData.getIsVerified()) {
            holder.txtUsername.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.account_is_verified, 0);
        } else {
            holder.txtUsername.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        }
        // The empty-posts notice shows when posts cannot be loaded (private, blocked either way,
        // or count "0"), but only once followStatus is non-empty. For example, a public profile
        // with "0" posts and status "false" shows it, while status "" hides it. The
        // private-account text is set only in the private case; otherwise the text is left
        // unchanged.
        if ((!profileData.isCanLoadPostsBasedOnPrivacyState() || profileData.getIsBlocked() || profileData.getIsBlockedByCurrentUser() || profileData.getPostsCount().equalsIgnoreCase("0")) && !profileData.getFollowStatus().equalsIgnoreCase("")) {
            holder.imgNoAnyPost.setVisibility(View.VISIBLE);
            holder.txtNoAnyPost.setVisibility(View.VISIBLE);
            if (!profileData.isCanLoadPostsBasedOnPrivacyState()) {
                holder.txtNoAnyPost.setText(context.getString(R.string.account_private));
            }
        } else {
            holder.imgNoAnyPost.setVisibility(View.GONE);
            holder.txtNoAnyPost.setVisibility(View.GONE);
        }
        // Follower and following lists open on click only when privacy allows loading this
        // profile's posts. Each click passes the list endpoint and user id to UsersListFragment.
        if (profileData.isCanLoadPostsBasedOnPrivacyState()) {

            holder.txtFollowersCount.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    HashMap<String, String> params = new HashMap<>();
                    params.put("url", "api/get-followers");
                    params.put("user_id", profileData.getId().toString());
                    context.showFragment(UsersListFragment.newInstance(params));
                }
            });
            holder.txtFollowingCount.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    HashMap<String, String> params = new HashMap<>();
                    params.put("url", "api/get-followings");
                    params.put("user_id", profileData.getId().toString());
                    context.showFragment(UsersListFragment.newInstance(params));
                }
            });
        }
        // Draws the follow button from the current followStatus before the click handler is wired.
        setBtnFollowStatus(holder.rlFollow, holder.txtFollow, holder.txtChat, holder.txtUnreadMessagesCount);
        // The activated state acts as an in-flight guard. Setting it to true on every bind
        // re-enables the button for a newly bound profile.
        holder.rlFollow.setActivated(true);
        holder.rlFollow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Own profile, recognised by status "self" or by the current user id, opens
                // profile editing instead of sending a follow request.
                if (profileData.getFollowStatus().equalsIgnoreCase("self") || profileData.getId().equals(MyApplication.getCurrentUserId())) {
                    context.showFragment(EditProfileFragment.newInstance());
                } else {
                    // Repeated taps are dropped while a follow request is pending. The response
                    // turns the guard back on before anything else.
                    if (!holder.rlFollow.isActivated()) return;
                    holder.rlFollow.setActivated(false);
                    HashMap<String, String> params = new HashMap<>();
                    params.put("user_id", profileData.getId().toString());
                    APIService.getInstance().simplePutRequest("api/do-follow", params, new HashMap<>(), new APIService.BasicResponseListener() {
                        @Override
                        public void onResponse(BasicResponse response) {
                            holder.rlFollow.setActivated(true);
                            // The reply message is mapped to followStatus: "Follow Requested" to
                            // requested, "User followed" to true, "User unfollowed" to false, and
                            // anything else to error. The button is then redrawn from it.
                            if (response.getMessage().equalsIgnoreCase("Follow Requested")) {
                                profileData.setFollowStatus("requested");
                            } else if (response.getMessage().equalsIgnoreCase("User followed")) {
                                profileData.setFollowStatus("true");
                            } else if (response.getMessage().equalsIgnoreCase("User unfollowed")) {
                                profileData.setFollowStatus("false");
                            } else {
                                profileData.setFollowStatus("error");
                            }
                            setBtnFollowStatus(holder.rlFollow, holder.txtFollow, holder.txtChat, holder.txtUnreadMessagesCount);
                            if (response.getStatus().equalsIgnoreCase("error"))
                                Utils.showMessage(context, response.getMessage(), Toast.LENGTH_SHORT);
                        }
                    });
                }
            }
        });
        holder.rlChat.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // On one's own profile the chat button opens the chat list. On someone else's, it
                // opens a chat with that username.
                if (profileData.getFollowStatus().equalsIgnoreCase("self") || profileData.getId().equals(Integer.parseInt(MyApplication.getFromPreferences("user_id")))) {
                    context.showFragment(ChatListFragment.newInstance());
                } else {
                    context.showFragment(ChatFragment.newInstance(profileData.getUsername()));
                }

            }
        });
        // Sets the two layout buttons' icons from the fragment's current grid flag.
        setViewTypeButtonImage(holder.btnListView, holder.btnThumbView);
        holder.btnListView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setViewTypeButtonImage(holder.btnListView, holder.btnThumbView);
                homeFragment.setGridView(false);
            }
        });
        holder.btnThumbView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setViewTypeButtonImage(holder.btnListView, holder.btnThumbView);
                homeFragment.setGridView(true);
            }
        });
        // Opens PlayerFragment with true, for the downloads button.
        holder.btnDownloads.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                context.showFragment(PlayerFragment.newInstance(true));
            }
        });
    }

    /**
     * Stores the profile and rebinds row 0. getItemViewType only yields the profile row if
     * currentViewType is PROFILE_VIEW_TYPE.
     */
    public void setProfileData(ProfileData data) {
        this.profileData = data;
        notifyItemChanged(0);
    }

    /**
     * Does not notify the adapter, so the header kind changes only when row 0 is next rebound, for
     * example by setSliders or setProfileData.
     */
    public void setCurrentViewType(int currentViewType) {
        this.currentViewType = currentViewType;
    }

    /**
     * The colored icon marks the active layout: layout_1_color in grid mode, layout_2_color in
     * list mode.
     */
    private void setViewTypeButtonImage(ImageButton btnListView, ImageButton btnThumbView) {
        if (homeFragment.isGridView()) {
            btnListView.setImageResource(R.drawable.layout_2);
            btnThumbView.setImageResource(R.drawable.layout_1_color);
        } else {
            btnListView.setImageResource(R.drawable.layout_2_color);
            btnThumbView.setImageResource(R.drawable.layout_1);
        }
    }


    /**
     * Sets the follow and chat buttons by relationship. One's own profile shows chat list, edit
     * profile and the total unread count on gray. Otherwise the unread count for that username and
     * a label for following, requested, error or not following are shown.
     */
    private void setBtnFollowStatus(RelativeLayout rlFollow, TextView txtFollow, TextView txtChat, CircularTextView txtUnreadMessagesCount) {
        if (profileData.getFollowStatus().equalsIgnoreCase("self") || profileData.getId().equals(MyApplication.getCurrentUserId())) {
            txtChat.setText(context.getString(R.string.chat_list));
            // A null username asks XMPP for the unread count across all chats.
            txtUnreadMessagesCount.setNotificationText(XMPP.getInstance().getUnreadMessagesCount(null));
            txtFollow.setText(context.getString(R.string.edit_profile));
            txtFollow.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_cog, 0, 0, 0);
            rlFollow.setBackgroundColor(Color.GRAY);
        } else {
            // An empty username skips the unread lookup, so the badge keeps its earlier text.
            if (!profileData.getUsername().equals("")) {
                txtUnreadMessagesCount.setNotificationText(XMPP.getInstance().getUnreadMessagesCount(profileData.getUsername()));
            }
            txtFollow.setCompoundDrawablesWithIntrinsicBounds(ContextCompat.getDrawable(context, R.drawable.ic_user_plus), null, null, null);
            // The error state changes only the label. Background and text color stay as they were.
            if (profileData.getFollowStatus().equalsIgnoreCase("true")) {
                rlFollow.setBackground(ContextCompat.getDrawable(context, R.drawable.follow_btn_filled_home));
                txtFollow.setText(context.getString(R.string.following));
            } else if (profileData.getFollowStatus().equalsIgnoreCase("requested")) {
                rlFollow.setBackground(ContextCompat.getDrawable(context, R.drawable.follow_btn_border_home));
                txtFollow.setText(context.getString(R.string.requested));
            } else if (profileData.getFollowStatus().equalsIgnoreCase("error")) {
                txtFollow.setText(context.getString(R.string.error));
            } else {
                rlFollow.setBackground(ContextCompat.getDrawable(context, R.drawable.follow_btn_border_home));
                txtFollow.setText(context.getString(R.string.follow));
                txtFollow.setTextColor(ContextCompat.getColor(context, R.color.white));
            }
        }
    }

    /**
     * Binds one full post row: counts, images, player controls, tags, comments, download state and
     * every click handler. The Post and its position are captured in the listeners, so a handler
     * acts on the post the row held at bind time.
     */
    private void bindData(final RecyclerView.ViewHolder holder, final Post audioPost, final int position) {
        // Prefetches when the row is one of the last two. For example, with 20 entries, positions
        // 18 and 19 pass the test (position > 17) and call loadData(19), but only while the
        // fragment is IDLE, so one load runs at a time.
        if (position > dataList.size() - 3 && this.homeFragment.getLoadingState() == DataLoadingState.IDLE) {
            this.homeFragment.loadData(dataList.size() - 1);
        }
        final PostViewHolder postViewHolder = (PostViewHolder) holder;
        postViewHolder.txtUsername.setText(audioPost.getUsername());
        postViewHolder.txtCreatedAt.setText(audioPost.getCreatedTime());
        // Locale.US keeps the counts in ASCII digits whatever the device locale.
        postViewHolder.txtLikesCount.setText(String.format(Locale.US, "%d", audioPost.getLikesCount()));
        postViewHolder.txtCommentsCount.setText(String.format(Locale.US, "%d", audioPost.getCommentsCount()));
        // Video posts show an eye icon with view count. Other posts show a headphone icon with
        // listen count.
        if (audioPost.getPostType().intValue() == PostTypes.VIDEO) {
            postViewHolder.txtListensCount.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_eye, 0);
            postViewHolder.txtListensCount.setText(String.format(Locale.US, "%d", audioPost.getVideoViewsCount()));
        } else {
            postViewHolder.txtListensCount.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_headphone, 0);
            postViewHolder.txtListensCount.setText(String.format(Locale.US, "%d", audioPost.getListenCount()));
        }
        // The row background is the post image darkened with a 150-alpha black filter, then
        // blurred and greyscaled. It is delivered through a SimpleTarget because it goes onto
        // rlRoot as a background, not into an ImageView.
        Glide.with(homeFragment)
                .load(audioPost.getImage())
                .apply(new RequestOptions()
                        .transforms(new ColorFilterTransformation(Color.argb(150, 0, 0, 0)), new BlurTransformation(), new GrayscaleTransformation())
                        .diskCacheStrategy(DiskCacheStrategy.DATA)
                        .dontAnimate()
                )
                .into(new SimpleTarget<Drawable>() {
                    @Override
                    public void onResourceReady(@NonNull Drawable resource, Transition<? super Drawable> transition) {
                        postViewHolder.rlRoot.setBackground(resource);
                    }
                });
        // If the player is on this post while an ad is set, the main image shows the ad file.
        // Otherwise it shows the post image.
        if (context.mp != null && advertisement != null && context.mp.playingItemIsSameWith(audioPost)) {
            Glide.with(homeFragment)
                    .load(advertisement.getFileName())
                    .apply(new RequestOptions()
                            .placeholder(R.drawable.lazy_back)
                            .diskCacheStrategy(DiskCacheStrategy.DATA)
                            .dontAnimate()
                    )
                    .into(postViewHolder.imgPostImage);
        } else {
            Glide.with(homeFragment)
                    .load(audioPost.getImage())
                    .apply(new RequestOptions()
                            .placeholder(R.drawable.lazy_back)
                            .diskCacheStrategy(DiskCacheStrategy.DATA)
                            .dontAnimate()
                    )
                    .into(postViewHolder.imgPostImage);
        }
        Glide.with(homeFragment)
                .load(audioPost.getAvatar())
                .apply(new RequestOptions()
                        .placeholder(R.drawable.avatar)
                        .diskCacheStrategy(DiskCacheStrategy.DATA)
                        .circleCrop()
                        .dontAnimate()
                )
                .into(postViewHolder.imgAvatar);
        // A row whose post is not playing gets a zeroed bar with max 0. With max 0, both seek
        // handlers below do nothing.
        if (context.mp != null && !context.mp.playingItemIsSameWith(audioPost)) {
            postViewHolder.seekBar.setProgress(0);
            postViewHolder.seekBar.setSecondaryProgress(0);
            postViewHolder.seekBar.setMax(0);
        }
        postViewHolder.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only user drags seek the player. Progress set from code, and bars with max 0,
                // are ignored.
                if (fromUser && seekBar.getMax() > 0) {
                    context.mp.seekTo(progress);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // Touching a live bar first drops progress to 0.
                if (seekBar.getMax() > 0) {
                    seekBar.setProgress(0);
                }
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        // The shared-by label appears only when the owner differs from the poster, ignoring case.
        if (audioPost.getOwnerUsername().equalsIgnoreCase(audioPost.getUsername())) {
            postViewHolder.txtOwnerUsername.setVisibility(View.GONE);
        } else {
            postViewHolder.txtOwnerUsername.setVisibility(View.VISIBLE);
            postViewHolder.txtOwnerUsername.setText(String.format("Shared : %s", audioPost.getOwnerUsername()));
        }

        // Username and avatar open the poster's profile by id. The shared label opens the original
        // owner's profile.
        postViewHolder.txtUsername.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                context.showFragment(HomeFragment.newInstance(new ProfileData().initWithBlankData().setId(audioPost.getUserId())));
            }
        });
        postViewHolder.txtOwnerUsername.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                context.showFragment(HomeFragment.newInstance(new ProfileData().initWithBlankData().setId(audioPost.getOwnerUserId())));
            }
        });
        postViewHolder.imgAvatar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                context.showFragment(HomeFragment.newInstance(new ProfileData().initWithBlankData().setId(audioPost.getUserId())));
            }
        });
        postViewHolder.imgOptions.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPostOptionsDialog(audioPost, position);
            }
        });
        postViewHolder.imgDownload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only one download runs at a time. While any post downloads, taps elsewhere do
                // nothing; otherwise the button gives way to a spinner.
                if (context.getDownloadingPost() != null) return;
                postViewHolder.imgDownload.setVisibility(View.INVISIBLE);
                postViewHolder.pbDownloading.setVisibility(View.VISIBLE);
                context.startDownload(audioPost);
            }
        });
        // Tags start hidden and empty on every bind, so a recycled row shows none of the previous
        // post's tags.
        postViewHolder.rlTagsWrapper.removeAllViews();
        postViewHolder.rlTagsWrapper.setAlpha(0f);
        postViewHolder.imgDoubleTapLikeHeart.setOnTouchListener(new View.OnTouchListener() {
            // A double tap on the overlay likes the post. A confirmed single tap toggles tag
            // bubbles, or, on a post without tags, opens the current ad when this post is playing.
            private GestureDetector gestureDetector = new GestureDetector(context,
                    new GestureDetector.SimpleOnGestureListener() {
                        @Override
                        public boolean onDoubleTap(MotionEvent e) {
                            // Passes force = true, so doLike plays the heart animation and never
                            // unlikes.
                            doLike(audioPost, postViewHolder.imgDoubleTapLikeHeart, postViewHolder.imgLike, postViewHolder.txtLikesCount, true);
                            return super.onDoubleTap(e);
                        }

                        @Override
                        public boolean onSingleTapConfirmed(MotionEvent e) {
                            // With no user or product tags, a tap can only open the ad page, built
                            // from the ad id, and only while this post is the one playing.
                            if (audioPost.getUserTags().size() == 0 && audioPost.getProductTags().size() == 0) {
                                if (advertisement != null && context.mp != null && context.mp.playingItemIsSameWith(audioPost)) {
                                    context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://social.example/web/visit-advertisement-url/" + advertisement.getId().toString())));
                                }
                                return super.onSingleTapConfirmed(e);
                            }
                            // Full alpha means the tags are showing. They fade out over 300 ms and
                            // are removed at the end, so the next tap rebuilds them.
                            if (postViewHolder.rlTagsWrapper.getAlpha() == 1f) {
                                postViewHolder.rlTagsWrapper.animate().alpha(0f).setDuration(300).withEndAction(new Runnable() {
                                    @Override
                                    public void run() {
                                        postViewHolder.rlTagsWrapper.removeAllViews();
                                    }
                                });
                                return super.onSingleTapConfirmed(e);
                            }
                            // Fades in over 300 ms and adds the tags. Percentage points become
                            // pixels using the wrapper's measured width.
                            postViewHolder.rlTagsWrapper.animate().setDuration(300).alpha(1f);
                            if (audioPost.getUserTags().size() > 0) {
                                for (int i = 0; i < audioPost.getUserTags().size(); i++) {
                                    final int finalI = i;
                                    // Each user bubble opens that user's profile by username. The
                                    // loop index is copied to a final local so the click listener
                                    // can capture it.
                                    TagHelper.addTag(
                                            postViewHolder.rlTagsWrapper,
                                            TagHelper.convertPercentagePointToPixel(audioPost.getUserTags().get(i).getPoint(), postViewHolder.rlTagsWrapper.getMeasuredWidth()),
                                            context,
                                            audioPost.getUserTags().get(i).getUser(),
                                            i,
                                            R.layout.tooltip_layout
                                    ).setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            context.showFragment(HomeFragment.newInstance(new ProfileData().initWithBlankData().setUsername(audioPost.getUserTags().get(finalI).getUser().getUsername())));
                                        }
                                    });
                                }
                            }
                            if (audioPost.getProductTags().size() > 0) {
                                for (int i = 0; i < audioPost.getProductTags().size(); i++) {
                                    final int finalI = i;
                                    TagHelper.addTag(
                                            postViewHolder.rlTagsWrapper,
                                            TagHelper.convertPercentagePointToPixel(audioPost.getProductTags().get(i).getPoint(), postViewHolder.rlTagsWrapper.getMeasuredWidth()),
                                            context,
                                            audioPost.getProductTags().get(i).getProductForTag(),
                                            i,
                                            R.layout.product_tooltip_layout
                                    ).setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            // Builds the list from every product tag of the post
                                            // and opens it on the product whose bubble was tapped.
                                            ArrayList<ProductForTag> products = new ArrayList<>();
                                            for (ProductTag u : audioPost.getProductTags()) {
                                                products.add(u.getProductForTag());
                                            }
                                            context.showFragment(ProductsListFragment.newInstance(products, products.get(finalI)));
                                        }
                                    });
                                }
                            }
                            return super.onSingleTapConfirmed(e);
                        }
                    });

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Every event goes to the detector. Returning true keeps the whole gesture on this
                // view, and performClick is called on each event.
                gestureDetector.onTouchEvent(event);
                v.performClick();
                return true;
            }
        });
        postViewHolder.imgPlayDemo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The demo button calls play with a second argument of true; the main button calls
                // play without it.
                context.mp.play(audioPost, true);
            }
        });
        postViewHolder.imgPlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Video posts skip playlist setup and the ad request, and end the handler after
                // play. Showing the frames is left to the surface callback.
                if (audioPost.getPostType().intValue() == PostTypes.VIDEO) {
                    context.mp.play(audioPost);
                    // The player gets the display only once the surface exists. When the surface
                    // is destroyed, playback pauses if needed and the still image comes back. The
                    // callback of an earlier tap, maybe for another post of this row, goes first.
                    postViewHolder.vvPostVideo.getHolder().removeCallback(postViewHolder.surfaceCallback);
                    postViewHolder.vvPostVideo.getHolder().addCallback(postViewHolder.surfaceCallback = new SurfaceHolder.Callback() {
                        @Override
                        public void surfaceCreated(SurfaceHolder holder) {
                            context.mp.setDisplay(holder);
                        }

                        @Override
                        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

                        }

                        @Override
                        public void surfaceDestroyed(SurfaceHolder holder) {
                            if (context.mp != null)
                                context.mp.pauseIfNeed();
                            postViewHolder.imgPostImage.setVisibility(View.VISIBLE);
                            postViewHolder.vvPostVideo.setVisibility(View.GONE);
                            setPlayButtonStatus(postViewHolder.pbBuffering, postViewHolder.pbBufferingDemo, postViewHolder.imgPlay, postViewHolder.imgPlayDemo, audioPost);
                        }
                    });
                    return;
                }
                // Picks the player's list. On a profile, the rows are appended as the PROFILE list
                // when the player's owner id differs from this profile. Without a profile, a music
                // post in a list of under five entries, for example three, becomes a SINGLE list,
                // and anything else plays from HOME.
                if (profileData != null && !context.mp.getProfileListOwnerId().equals(profileData.getId())) {
                    context.mp.setProfileListOwnerId(audioPost.getUserId());
                    context.mp.append(dataList, MP.PlaylistTypes.PROFILE, true);
                    context.mp.setCurrentListType(MP.PlaylistTypes.PROFILE);
                } else if (profileData != null) {
                    context.mp.setCurrentListType(MP.PlaylistTypes.PROFILE);
                } else if (dataList.size() < 5 && audioPost.getPostType().intValue() == PostTypes.MUSIC) {
                    context.mp.append(dataList, MP.PlaylistTypes.SINGLE, true);
                    context.mp.setCurrentListType(MP.PlaylistTypes.SINGLE);
                } else {
                    context.mp.setCurrentListType(MP.PlaylistTypes.HOME);
                }
                // The ad request runs asynchronously. play below starts at once, without waiting
                // for it.
                APIService.getInstance().simpleGetRequest("api/get-before-music-play-ad", new HashMap<>(), new APIService.BasicResponseListener() {
                    @Override
                    public void onResponse(BasicResponse response) {
                        if (response.getStatus().equalsIgnoreCase("success")) {
                            if (response.getData() == null) return;
                            // response.getData() comes back as a generic map. Converting it to
                            // JSON and back produces a typed DatumSlider.
                            advertisement = gson.fromJson(gson.toJson(response.getData()), new TypeToken<DatumSlider>() {
                            }.getType());
                            // A row rebound to another post meanwhile keeps its image; the row of
                            // this post shows the ad when bound.
                            if (ListUtils.findPostPositionInList(dataList, audioPost) == postViewHolder.getAdapterPosition()) {
                                Glide.with(homeFragment)
                                        .load(advertisement.getFileName())
                                        .apply(new RequestOptions()
                                                .placeholder(R.drawable.lazy_back)
                                                .diskCacheStrategy(DiskCacheStrategy.DATA)
                                                .dontAnimate()
                                        )
                                        .into(postViewHolder.imgPostImage);
                            }
                            // After 5000 ms the post image is restored, in a row that still
                            // shows this post, and advertisement is cleared. That ends both the
                            // ad image in bindData and the ad link on single tap.
                            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    if (ListUtils.findPostPositionInList(dataList, audioPost) == postViewHolder.getAdapterPosition()) {
                                        Glide.with(postViewHolder.imgPostImage)
                                                .load(audioPost.getImage())
                                                .apply(new RequestOptions()
                                                        .placeholder(R.drawable.lazy_back)
                                                        .diskCacheStrategy(DiskCacheStrategy.DATA)
                                                        .dontAnimate()
                                                )
                                                .into(postViewHolder.imgPostImage);
                                    }
                                    advertisement = null;
                                }
                            }, 5000);
                        }
                    }
                });

                // Starts playback of this post on the shared player right after the list choice.
                context.mp.play(audioPost);
            }
        });

        postViewHolder.imgLike.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                doLike(audioPost, postViewHolder.imgDoubleTapLikeHeart, postViewHolder.imgLike, postViewHolder.txtLikesCount, false);
            }
        });
        // Reflects the post's liked flag so a recycled row does not keep the previous post's
        // state.
        postViewHolder.imgLike.setActivated(audioPost.getIsLiked());
        // Shows up to three preview comments.
        showAudioComments(audioPost.getComments(), postViewHolder, position);
        // The caption is rendered as HTML, prefixed with the poster's username as a link.
        TextUtils.setTextViewHTML(postViewHolder.txtCaption, TextUtils.makeLinkUsername(audioPost.getUsername(), false) + audioPost.getCaption());
        postViewHolder.txtLikesCount.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                HashMap<String, String> params = new HashMap<>();
                // The likes count opens the users who liked the post.
                params.put("url", "api/get-likes");
                params.put("post_id", audioPost.getId().toString());
                context.showFragment(UsersListFragment.newInstance(params));
            }
        });
        postViewHolder.txtListensCount.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                HashMap<String, String> params = new HashMap<>();
                // The endpoint depends on type: video viewers for video, listeners for other
                // posts.
                if (audioPost.getPostType().intValue() == PostTypes.VIDEO) {
                    params.put("url", "api/get-video-viewers");
                } else {
                    params.put("url", "api/get-listeners");
                }
                params.put("post_id", audioPost.getId().toString());
                context.showFragment(UsersListFragment.newInstance(params));
            }
        });
        postViewHolder.txtCommentsCount.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                context.showFragment(CommentsFragment.newInstance(audioPost));
            }
        });

        // Image posts hide every playback and download control, and remove the seek bar from
        // layout (GONE).
        if (audioPost.getPostType().intValue() == PostTypes.IMAGE) {
            postViewHolder.txtListensCount.setVisibility(View.INVISIBLE);
            postViewHolder.imgPlay.setVisibility(View.INVISIBLE);
            postViewHolder.imgPlayDemo.setVisibility(View.INVISIBLE);
            postViewHolder.pbBuffering.setVisibility(View.INVISIBLE);
            postViewHolder.pbBufferingDemo.setVisibility(View.INVISIBLE);
            postViewHolder.pbDownloading.setVisibility(View.INVISIBLE);
            postViewHolder.imgPlayDemo.setVisibility(View.INVISIBLE);
            postViewHolder.seekBar.setVisibility(View.GONE);
            postViewHolder.imgDownload.setVisibility(View.INVISIBLE);
            postViewHolder.imgVideoSign.setVisibility(View.INVISIBLE);
        } else {
            postViewHolder.txtListensCount.setVisibility(View.VISIBLE);
            postViewHolder.seekBar.setVisibility(View.VISIBLE);
            // Music and video rows pass the image and surface, so setPlayButtonStatus can swap
            // them when a video is playing.
            setPlayButtonStatus(postViewHolder.pbBuffering, postViewHolder.pbBufferingDemo, postViewHolder.imgPlay, postViewHolder.imgPlayDemo, audioPost, postViewHolder.imgPostImage, postViewHolder.vvPostVideo);
            if (audioPost.getPostType().intValue() == PostTypes.VIDEO) {
                postViewHolder.imgDownload.setVisibility(View.INVISIBLE);
                postViewHolder.pbDownloading.setVisibility(View.INVISIBLE);
                postViewHolder.imgVideoSign.setVisibility(View.VISIBLE);
            } else {
                postViewHolder.imgVideoSign.setVisibility(View.INVISIBLE);
                // An audio post found in Realm by postId is already saved, so neither the download
                // button nor the spinner shows.
                if (realm.where(Post.class).equalTo("postId", audioPost.getPostId()).findFirst() != null) {
                    postViewHolder.imgDownload.setVisibility(View.INVISIBLE);
                    postViewHolder.pbDownloading.setVisibility(View.INVISIBLE);
                } else {
                    // The spinner shows only for the post currently downloading, matched by id.
                    // Other posts show the download button.
                    if (context.getDownloadingPost() != null && context.getDownloadingPost().getId().equals(audioPost.getId())) {
                        postViewHolder.imgDownload.setVisibility(View.INVISIBLE);
                        postViewHolder.pbDownloading.setVisibility(View.VISIBLE);
                    } else {
                        postViewHolder.pbDownloading.setVisibility(View.INVISIBLE);
                        postViewHolder.imgDownload.setVisibility(View.VISIBLE);
                    }
                }
            }
        }
    }

    /**
     * Binds a grid cell. It uses the same prefetch rule as bindData, opens the post on tap, and
     * registers the cell for the long-press preview.
     */
    private void bindThumbnailData(ThumbnailViewHolder holder, final Post post, int position) {
        if (position > dataList.size() - 3 && homeFragment.getLoadingState() == DataLoadingState.IDLE) {
            homeFragment.loadData(dataList.size() - 1);
        }
        // override with one size yields a square of a third of the screen width, matching the
        // prebuilt placeholder.
        Glide.with(homeFragment)
                .load(post.getImage())
                .apply(new RequestOptions()
                        .placeholder(placeHolder)
                        .diskCacheStrategy(DiskCacheStrategy.DATA)
                        .override(displayWidth / 3)
                )
                .into(holder.imgPostImage);
        // Only video posts show the video sign.
        holder.imgVideoSign.setVisibility(post.getPostType().intValue() == PostTypes.VIDEO ? View.VISIBLE : View.INVISIBLE);
        holder.imgPostImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                context.showFragment(HomeFragment.newInstance(post));
            }
        });
        // Registers the cell with its position at bind time. onPeek checks that value against
        // dataList before use.
        peekAndPop.addLongClickView(holder.imgPostImage, position);
    }

    /**
     * Animates the like and sends the like request. Double tap passes force and only likes. A
     * button tap toggles. The view and model flip at once and flip back if the request fails.
     */
    private void doLike(final Post selectedPost, ImageView imgDoubleTapLikeHeart, final ImageView imgLike, final TextView txtLikesCount, boolean force) {
        if (force) {
            // The heart grows from 0 to 0.3 scale over 600 ms and plays back once. With fillAfter
            // it stays at scale 0, so it vanishes again.
            imgDoubleTapLikeHeart.setAlpha(0.8f);
            ScaleAnimation anim = new ScaleAnimation(0, .3f, 0, .3f, Animation.RELATIVE_TO_SELF, .5f, Animation.RELATIVE_TO_SELF, .5f);
            anim.setDuration(600);
            anim.setInterpolator(new CustomBounceInterpolator());
            anim.setRepeatMode(Animation.REVERSE);
            anim.setRepeatCount(1);
            anim.setFillAfter(true);
            imgDoubleTapLikeHeart.startAnimation(anim);
        }
        // The like button pulses to 4x and back over two 200 ms passes, and ends at its normal
        // size.
        ScaleAnimation anim = new ScaleAnimation(1, 4f, 1, 4f, Animation.RELATIVE_TO_SELF, .5f, Animation.RELATIVE_TO_SELF, .5f);
        anim.setDuration(200);
        anim.setInterpolator(new CustomBounceInterpolator(10, 0.1));
        anim.setFillAfter(true);
        anim.setRepeatMode(Animation.REVERSE);
        anim.setRepeatCount(1);
        imgLike.startAnimation(anim);
        // A double tap on an already liked post stops here, after the animations and before any
        // request.
        if (selectedPost.getIsLiked() && force) return;
        // The button and the model flip before the request, so the icon changes at once.
        imgLike.setActivated(!imgLike.isActivated());
        selectedPost.setIsLiked(!selectedPost.getIsLiked());
        HashMap<String, String> params = new HashMap<>();
        params.put("post_id", selectedPost.getId().toString());
        APIService.getInstance().simpleGetRequest("api/post/like", params, new APIService.BasicResponseListener() {
            @Override
            public void onResponse(BasicResponse response) {
                // On success, the server's count is shown. The button's state is set from the
                // reply message, "post is liked" meaning liked, not from the local flip.
                if (response.getStatus().equalsIgnoreCase("success")) {
                    LinkedTreeMap data = (LinkedTreeMap) response.getData();
                    selectedPost.setLikesCount(Integer.parseInt(data.get("likesCount").toString()));
                    txtLikesCount.setText(String.format(Locale.US, "%d", selectedPost.getLikesCount()));
                    if (response.getMessage().equalsIgnoreCase("post is liked")) {
                        imgLike.setActivated(true);
                    } else {
                        imgLike.setActivated(false);
                    }
                } else {
                    // On failure, both flips are undone and the error message is shown.
                    Utils.showMessage(context, response.getMessage(), Toast.LENGTH_SHORT);
                    imgLike.setActivated(!imgLike.isActivated());
                    selectedPost.setIsLiked(!selectedPost.getIsLiked());
                }
            }
        });
    }

    /**
     * Shows the post's action list. Each choice is handled by matching its label text, because the
     * set and order of items depend on ownership.
     */
    private void showPostOptionsDialog(final Post selectedPost, final int arrayPosition) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.CustomAlertDialog);
        ArrayList<String> items = new ArrayList<>();
        // Owners get edit and delete, matched by user id against the stored preference. Everyone
        // else gets report and add-to-my-posts.
        if (String.valueOf(selectedPost.getUserId()).equals(MyApplication.getFromPreferences("user_id"))) {
            items.add(context.getString(R.string.edit));
            items.add(context.getString(R.string.delete));
        } else {
            items.add(context.getString(R.string.report));
            items.add(context.getString(R.string.add_to_my_posts));
        }
        // Share, copy link and cancel are always offered. Cancel has no branch and only dismisses.
        items.add(context.getString(R.string.share));
        items.add(context.getString(R.string.copy_share_link));
        items.add(context.getString(R.string.cancel));
        final ArrayAdapter arrayAdapter = ListUtils.getArrayAdapter(context, items);
        arrayAdapter.addAll(items);
        builder.setAdapter(arrayAdapter, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String strName = (String) arrayAdapter.getItem(which);
                if (strName.equals(context.getString(R.string.delete))) {
                    HashMap<String, String> params = new HashMap<>();
                    params.put("post_id", selectedPost.getId().toString());
                    APIService.getInstance().simpleDeleteRequest("api/delete-post", params, new APIService.BasicResponseListener() {
                        @Override
                        public void onResponse(BasicResponse response) {
                            if (response.getStatus().equalsIgnoreCase("success")) {
                                // Removes by the position captured when the dialog was opened.
                                // notifyItemRemoved then shifts the rows below.
                                dataList.remove(arrayPosition);
                                notifyItemRemoved(arrayPosition);
                                // A sticky event keeps the removal available to subscribers that
                                // register later. homeFragment is also told directly.
                                EventBus.getDefault().postSticky(new PostRemovedEvent(selectedPost));
                                homeFragment.postRemoved();
                            } else {
                                Utils.showMessage(context, response.getMessage(), Toast.LENGTH_SHORT);
                            }
                        }
                    });
                } else if (strName.equals(context.getString(R.string.edit))) {
                    context.showFragment(EditPostFragment.newInstance(selectedPost));
                } else if (strName.equals(context.getString(R.string.share))) {
                    Utils.showShareDialog(context, selectedPost.getId().toString());
                } else if (strName.equals(context.getString(R.string.add_to_my_posts))) {
                    HashMap<String, String> params = new HashMap<>();
                    params.put("post_id", selectedPost.getId().toString());
                    // Copies the post to the user's own posts. The reply message is shown either
                    // way, longer on success.
                    APIService.getInstance().simplePostRequest("api/copy-post", new HashMap<>(), params, new APIService.BasicResponseListener() {
                        @Override
                        public void onResponse(BasicResponse response) {
                            Utils.showMessage(context, response.getMessage(), response.getStatus().equalsIgnoreCase("success") ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT);
                        }
                    });
                } else if (strName.equals(context.getString(R.string.report))) {
                    // Opens the report screen with the post id as an int and false.
                    context.showFragment(ReportFragment.newInstance(selectedPost.getId().intValue(), false));
                } else if (strName.equalsIgnoreCase(context.getString(R.string.copy_share_link))) {
                    // Puts the post's share link, built from its id, on the clipboard and confirms
                    // with a toast.
                    ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
                    ClipData clip = ClipData.newPlainText("PostShare", "https://social.example/find?share_url=" + selectedPost.getId());
                    clipboard.setPrimaryClip(clip);
                    Utils.showMessage(context, context.getString(R.string.operation_was_successful), Toast.LENGTH_LONG);
                }
                // Runs after every choice, including cancel and the asynchronous ones, whose
                // replies arrive after the dialog is gone.
                dialog.dismiss();
            }

        });
        AlertDialog alert = builder.create();
        // Gray one-pixel dividers separate the items. An empty footer view is added with footer
        // dividers turned off.
        alert.getListView().setDivider(new ColorDrawable(Color.GRAY));
        alert.getListView().setDividerHeight(1);
        alert.getListView().setFooterDividersEnabled(false);
        alert.getListView().addFooterView(new View(context));
        alert.show();
    }

    /**
     * Overload without image or surface, so only the buttons and spinners change. The
     * surface-destroyed callback uses it and sets the two views' visibility itself.
     */
    public void setPlayButtonStatus(ProgressBar pbBuffering, ProgressBar pbBufferingDemo, ImageView imgPlay, ImageView imgPlayDemo, Post audioPost) {
        setPlayButtonStatus(pbBuffering, pbBufferingDemo, imgPlay, imgPlayDemo, audioPost, null, null);
    }

    /**
     * Fits the video into the screen while keeping its aspect ratio, then offsets the surface
     * vertically against the post image.
     */
    private void setSurfaceViewSize(SurfaceView vv, ImageView imgPostImage) {
        int videoWidth = context.mp.getVideoWidth();
        int videoHeight = context.mp.getVideoHeight();
        // Skipped until the player reports both dimensions, so no ratio is built from a zero.
        if (videoHeight == 0 || videoWidth == 0) return;
        float videoProportion = (float) videoWidth / videoHeight;
        float screenProportion = (float) displayWidth / displayHeight;
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) vv.getLayoutParams();
        // The wider of the two ratios sets the bound. For example, a 1920x1080 video (1.78) on a
        // 1080x1920 screen (0.5625) gets width 1080 and height 1080 / 1.78 = 607.
        if (videoProportion > screenProportion) {
            lp.width = displayWidth;
            lp.height = (int) ((float) displayWidth / videoProportion);
        } else {
            lp.width = (int) (videoProportion * displayHeight);
            lp.height = displayHeight;
        }
        // The margin is half the height difference, made positive. With height 607 and an image
        // 1080 high, (607 - 1080) / 2 truncates to -236, so the margin is 236.
        lp.topMargin = Math.abs((lp.height - imgPostImage.getHeight()) / 2);
        vv.setLayoutParams(lp);
    }

    /**
     * Sets the play controls from the player's state for this post: buffering, playing, or
     * anything else (idle). The demo flag decides whether the main or the demo button shows the
     * spinner or pause icon. When image and surface are given, video rows swap the still image for
     * the surface while playing.
     */
    public void setPlayButtonStatus(ProgressBar pbBuffering, ProgressBar pbBufferingDemo, ImageView imgPlay, ImageView imgPlayDemo, Post audioPost, ImageView imgPostImage, SurfaceView vv) {
        // Without a player, the controls stay as they were.
        if (context.mp == null) return;
        // Buffering this post shows a spinner in place of the button that is in use, and resets
        // the other button to its play icon.
        if (context.mp.playingItemIsSameWith(audioPost) && context.mp.isBuffering()) {
            if (context.mp.isPlayingDemo()) {
                imgPlayDemo.setVisibility(View.INVISIBLE);
                pbBufferingDemo.setVisibility(View.VISIBLE);
                imgPlay.setImageDrawable(ResourcesCompat.getDrawable(context.getResources(), R.drawable.ic_play, null));
                pbBuffering.setVisibility(View.INVISIBLE);
                imgPlay.setVisibility(View.VISIBLE);
            } else {
                imgPlay.setVisibility(View.INVISIBLE);
                pbBuffering.setVisibility(View.VISIBLE);
                imgPlayDemo.setImageDrawable(ResourcesCompat.getDrawable(context.getResources(), R.drawable.ic_sample_play_purple, null));
                pbBufferingDemo.setVisibility(View.INVISIBLE);
                imgPlayDemo.setVisibility(View.VISIBLE);
            }
            // Video posts never show the demo button or its spinner, in any state.
            if (audioPost.getPostType().intValue() == PostTypes.VIDEO) {
                imgPlayDemo.setVisibility(View.INVISIBLE);
                pbBufferingDemo.setVisibility(View.INVISIBLE);

            }
        } else if (context.mp.playingItemIsSameWith(audioPost) && context.mp.isPlaying()) {
            // Playing a demo shows pause on the demo button. Full playback shows pause on the main
            // button. The other button always returns to its play icon.
            if (context.mp.isPlayingDemo()) {
                imgPlayDemo.setImageDrawable(ResourcesCompat.getDrawable(context.getResources(), R.drawable.ic_pause, null));
                pbBufferingDemo.setVisibility(View.INVISIBLE);
                imgPlayDemo.setVisibility(View.VISIBLE);

                imgPlay.setImageDrawable(ResourcesCompat.getDrawable(context.getResources(), R.drawable.ic_play, null));
                pbBuffering.setVisibility(View.INVISIBLE);
                imgPlay.setVisibility(View.VISIBLE);
            } else {
                imgPlay.setImageDrawable(ResourcesCompat.getDrawable(context.getResources(), R.drawable.ic_pause, null));
                pbBuffering.setVisibility(View.INVISIBLE);
                imgPlay.setVisibility(View.VISIBLE);

                imgPlayDemo.setImageDrawable(ResourcesCompat.getDrawable(context.getResources(), R.drawable.ic_sample_play_purple, null));
                pbBufferingDemo.setVisibility(View.INVISIBLE);
                imgPlayDemo.setVisibility(View.VISIBLE);
            }
            if (audioPost.getPostType().intValue() == PostTypes.VIDEO) {
                imgPlayDemo.setVisibility(View.INVISIBLE);
                pbBufferingDemo.setVisibility(View.INVISIBLE);
            }
            // The surface replaces the image and is resized only while a video plays and both
            // views are passed in.
            if (audioPost.getPostType().intValue() == PostTypes.VIDEO && imgPostImage != null && vv != null) {
                imgPostImage.setVisibility(View.INVISIBLE);
                vv.setVisibility(View.VISIBLE);
                setSurfaceViewSize(vv, imgPostImage);
            }

        } else {
            // Idle state: both buttons show play icons and no spinner. The demo button shows only
            // for non-video posts.
            imgPlay.setImageDrawable(ResourcesCompat.getDrawable(context.getResources(), R.drawable.ic_play, null));
            imgPlayDemo.setImageDrawable(ResourcesCompat.getDrawable(context.getResources(), R.drawable.ic_sample_play_purple, null));
            pbBuffering.setVisibility(View.INVISIBLE);
            pbBufferingDemo.setVisibility(View.INVISIBLE);
            imgPlay.setVisibility(View.VISIBLE);
            if (audioPost.getPostType().intValue() == PostTypes.VIDEO) imgPlayDemo.setVisibility(View.INVISIBLE);
            else imgPlayDemo.setVisibility(View.VISIBLE);
            // An idle video row with views passed in hides the surface and shows the still image
            // again.
            if (audioPost.getPostType().intValue() == PostTypes.VIDEO && imgPostImage != null && vv != null) {
                vv.setVisibility(View.INVISIBLE);
                imgPostImage.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Shows the first comments, at most three, as HTML with clickable usernames. Unused slots are
     * hidden, and null counts as no comments.
     */
    private void showAudioComments(List<Comment> comments, PostViewHolder postViewHolder, int position) {
        if (comments == null) {
            postViewHolder.txtFirstComment.setVisibility(View.GONE);
            postViewHolder.txtSecondComment.setVisibility(View.GONE);
            postViewHolder.txtThirdComment.setVisibility(View.GONE);
            return;
        }
        switch (comments.size()) {
            case 0:
                postViewHolder.txtFirstComment.setVisibility(View.GONE);
                postViewHolder.txtSecondComment.setVisibility(View.GONE);
                postViewHolder.txtThirdComment.setVisibility(View.GONE);
                break;
            case 1:
                postViewHolder.txtFirstComment.setVisibility(View.VISIBLE);
                postViewHolder.txtSecondComment.setVisibility(View.GONE);
                postViewHolder.txtThirdComment.setVisibility(View.GONE);
                TextUtils.setTextViewHTML(postViewHolder.txtFirstComment, comments.get(0).getCommentWithClickableUsername());
                break;
            case 2:
                postViewHolder.txtFirstComment.setVisibility(View.VISIBLE);
                postViewHolder.txtSecondComment.setVisibility(View.VISIBLE);
                postViewHolder.txtThirdComment.setVisibility(View.GONE);
                TextUtils.setTextViewHTML(postViewHolder.txtFirstComment, comments.get(0).getCommentWithClickableUsername());
                TextUtils.setTextViewHTML(postViewHolder.txtSecondComment, comments.get(1).getCommentWithClickableUsername());
                break;
            // Three or more comments fill all three slots. Any beyond the third are not shown.
            default:
                postViewHolder.txtFirstComment.setVisibility(View.VISIBLE);
                postViewHolder.txtSecondComment.setVisibility(View.VISIBLE);
                postViewHolder.txtThirdComment.setVisibility(View.VISIBLE);
                TextUtils.setTextViewHTML(postViewHolder.txtFirstComment, comments.get(0).getCommentWithClickableUsername());
                TextUtils.setTextViewHTML(postViewHolder.txtSecondComment, comments.get(1).getCommentWithClickableUsername());
                TextUtils.setTextViewHTML(postViewHolder.txtThirdComment, comments.get(2).getCommentWithClickableUsername());
                break;
        }
    }

    public ProfileData getProfileData() {
        return profileData;
    }

    /**
     * Holds the horizontal strip. Both the suggestions and slider headers use it, each with its
     * own adapter.
     */
    class HeaderRecyclerViewViewHolder extends RecyclerView.ViewHolder {
        RecyclerView rvHeaderItems;

        HeaderRecyclerViewViewHolder(View itemView) {
            super(itemView);
            rvHeaderItems = itemView.findViewById(R.id.rv_suggestions);
        }
    }


    /**
     * Grid cell with only the image and the video sign.
     */
    class ThumbnailViewHolder extends RecyclerView.ViewHolder {
        private ImageView imgPostImage;
        private ImageView imgVideoSign;

        ThumbnailViewHolder(View itemView) {
            super(itemView);
            imgPostImage = itemView.findViewById(R.id.img_post_image);
            imgVideoSign = itemView.findViewById(R.id.img_video_sign);
        }
    }


    /**
     * Views of the profile header. bindProfileDetailsData fills them and sets their handlers.
     */
    class ProfileDetailsViewHolder extends RecyclerView.ViewHolder {
        ImageView imgAvatar;
        ImageView imgNoAnyPost;
        TextView txtUsername;
        TextView txtChat;
        CircularTextView txtUnreadMessagesCount;
        TextView txtFollow;
        TextView txtBio;
        TextView txtPostsCount;
        TextView txtFollowersCount;
        TextView txtFollowingCount;
        TextView txtNoAnyPost;
        RelativeLayout rlChat;
        RelativeLayout rlFollow;
        ImageButton btnThumbView;
        ImageButton btnListView;
        ImageButton btnDownloads;

        ProfileDetailsViewHolder(View itemView) {
            super(itemView);
            imgAvatar = itemView.findViewById(R.id.img_avatar);
            imgNoAnyPost = itemView.findViewById(R.id.img_no_any_post);
            txtUsername = itemView.findViewById(R.id.txt_username);
            txtChat = itemView.findViewById(R.id.txt_chat);
            txtUnreadMessagesCount = itemView.findViewById(R.id.txt_badge);
            txtFollow = itemView.findViewById(R.id.txt_follow);
            txtBio = itemView.findViewById(R.id.txt_bio);
            txtPostsCount = itemView.findViewById(R.id.txt_posts_count);
            txtFollowersCount = itemView.findViewById(R.id.txt_followers_count);
            txtFollowingCount = itemView.findViewById(R.id.txt_following_count);
            txtNoAnyPost = itemView.findViewById(R.id.txt_no_any_post);
            rlChat = itemView.findViewById(R.id.rl_chat);
            rlFollow = itemView.findViewById(R.id.rl_follow);
            btnThumbView = itemView.findViewById(R.id.btn_thumb_view);
            btnListView = itemView.findViewById(R.id.btn_list_view);
            btnDownloads = itemView.findViewById(R.id.btn_downloads);
        }
    }

    /**
     * Views of a full post row. surfaceCallback persists across binds so the next play tap can
     * remove it.
     */
    public class PostViewHolder extends RecyclerView.ViewHolder {
        SeekBar seekBar;
        ImageView imgPlay;
        ProgressBar pbBuffering;
        ProgressBar pbBufferingDemo;
        ProgressBar pbDownloading;
        ImageView imgPlayDemo;
        TouchableImageView imgDoubleTapLikeHeart;
        ImageView imgOptions;
        SurfaceView vvPostVideo;
        // The one surface callback of the row, set by the last play tap.
        SurfaceHolder.Callback surfaceCallback;
        TextView txtOwnerUsername;
        TextView txtUsername;
        TextView txtCreatedAt;
        TextView txtCaption;
        TextView txtFirstComment;
        TextView txtSecondComment;
        TextView txtThirdComment;
        TextView txtLikesCount;
        TextView txtCommentsCount;
        TextView txtListensCount;
        ImageView imgVideoSign;
        ImageView imgPostImage;
        RelativeLayout rlTagsWrapper;
        ImageView imgLike;
        ImageView imgDownload;
        RelativeLayout rlRoot;
        ImageView imgAvatar;

        public PostViewHolder(View itemView) {
            super(itemView);
            this.seekBar = itemView.findViewById(R.id.seek_bar);
            this.imgPlay = itemView.findViewById(R.id.img_play);
            this.pbBuffering = itemView.findViewById(R.id.pb_buffering);
            this.pbBufferingDemo = itemView.findViewById(R.id.pb_buffering_demo);
            this.pbDownloading = itemView.findViewById(R.id.pb_downloading);
            this.imgPlayDemo = itemView.findViewById(R.id.img_play_demo);
            this.imgDoubleTapLikeHeart = itemView.findViewById(R.id.img_double_tap_like_heart);
            this.imgOptions = itemView.findViewById(R.id.img_options);
            this.vvPostVideo = itemView.findViewById(R.id.vv_post_video);
            this.txtOwnerUsername = itemView.findViewById(R.id.txt_owner_username);
            this.txtUsername = itemView.findViewById(R.id.txt_username);
            this.txtCreatedAt = itemView.findViewById(R.id.txt_created_at);
            this.txtCaption = itemView.findViewById(R.id.txt_caption);
            this.txtFirstComment = itemView.findViewById(R.id.txt_first_comment);
            this.txtSecondComment = itemView.findViewById(R.id.txt_second_comment);
            this.txtThirdComment = itemView.findViewById(R.id.txt_third_comment);
            this.txtLikesCount = itemView.findViewById(R.id.txt_likes_count);
            this.txtCommentsCount = itemView.findViewById(R.id.txt_comments_count);
            this.txtListensCount = itemView.findViewById(R.id.txt_listens_count);
            this.imgVideoSign = itemView.findViewById(R.id.img_video_sign);
            this.imgPostImage = itemView.findViewById(R.id.img_post_image);
            this.rlTagsWrapper = itemView.findViewById(R.id.rl_tags_wrapper);
            this.imgLike = itemView.findViewById(R.id.img_like);
            this.imgDownload = itemView.findViewById(R.id.img_download);
            this.imgAvatar = itemView.findViewById(R.id.img_avatar);
            this.rlRoot = itemView.findViewById(R.id.rl_root);
            // Image, double-tap overlay and tag layer are all made squares of screen width. Tag
            // points, converted with the wrapper's width, therefore land on the image.
            this.imgPostImage.getLayoutParams().height = displayWidth;
            this.imgDoubleTapLikeHeart.getLayoutParams().height = displayWidth;
            this.rlTagsWrapper.getLayoutParams().height = displayWidth;
        }
    }
}
