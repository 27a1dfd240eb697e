/*
 * Shows a paged list of users for several fragments, with a row button that either follows or
 * unfollows, or blocks or unblocks, through a PUT request. Paging works by binding: a bind among
 * the last two rows asks the loader listener for more when the state getter reports IDLE, and a
 * null entry is the footer, drawn as a spinner or a retry row. A button tap disables the button
 * and shows the operating spinner until the response comes back. The response updates the User
 * object in the list and redraws the row only if that row still shows the same user. The fragment
 * type also shapes the rows: TagPeopleFragment hides the button and receives row taps, and
 * ContactsFragment shows the contact name.
 */
package com.bravenex.bravenex.main.adapters;

import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.bravenex.bravenex.MyApplication;
import com.bravenex.bravenex.R;
import com.bravenex.bravenex.api.APIService;
import com.bravenex.bravenex.main.MainActivity;
import com.bravenex.bravenex.main.fragments.ContactsFragment;
import com.bravenex.bravenex.main.fragments.HomeFragment;
import com.bravenex.bravenex.main.fragments.TagPeopleFragment;
import com.bravenex.bravenex.models.BasicResponse;
import com.bravenex.bravenex.models.ProfileData;
import com.bravenex.bravenex.models.User;
import com.bravenex.bravenex.types.DataLoadingState;
import com.bravenex.bravenex.types.RVCommonViewTypes;
import com.bravenex.bravenex.utility.Utils;
import com.bravenex.bravenex.viewholders.InErrorViewHolder;
import com.bravenex.bravenex.viewholders.IsLoadingViewHolder;

import java.util.ArrayList;
import java.util.HashMap;

public class UsersAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    public static class UserViewHolder extends RecyclerView.ViewHolder {
        RelativeLayout rlOperating;
        RelativeLayout rlRoot;
        LinearLayout llFollow;
        /**
         * txtFollow is the button label in both modes, reading follow states or block and unblock.
         */
        TextView txtUsername, txtFollow, txtContactName;
        ImageView imgAvatar;

        UserViewHolder(View viewRoot) {
            super(viewRoot);
            this.imgAvatar = viewRoot.findViewById(R.id.img_avatar);
            this.txtUsername = viewRoot.findViewById(R.id.txt_username);
            this.txtContactName = viewRoot.findViewById(R.id.txt_contact_name);
            this.txtFollow = viewRoot.findViewById(R.id.txt_follow);
            this.llFollow = viewRoot.findViewById(R.id.ll_follow);
            this.rlOperating = viewRoot.findViewById(R.id.rl_operating);
            this.rlRoot = viewRoot.findViewById(R.id.rl_root);
        }
    }

    /**
     * Same list object the fragment passed in; a null entry marks the footer row.
     */
    private ArrayList<User> users;
    private MainActivity context;
    /**
     * Paging state and loading come through these two interfaces, so any fragment that supplies
     * them can use the adapter.
     */
    private APIService.DataLoadingStateGetter loadingStateGetter;
    private Fragment fragment;
    private APIService.DataLoaderListener loaderListener;
    /**
     * Picks block mode or follow mode for every row of this adapter.
     */
    private boolean showBlockUnBlockBtn;

    public UsersAdapter(Fragment newFragment,
                        ArrayList<User> newUsers,
                        APIService.DataLoaderListener newLoaderListener,
                        APIService.DataLoadingStateGetter newLoadingStateGetter,
                        boolean showBlockUnBlockBtn) {
        fragment = newFragment;
        // The fragment must already be attached to a MainActivity here, because getActivity() is
        // cast straight to MainActivity and kept for the adapter's whole life.
        context = (MainActivity) newFragment.getActivity();
        users = newUsers;
        loaderListener = newLoaderListener;
        loadingStateGetter = newLoadingStateGetter;
        this.showBlockUnBlockBtn = showBlockUnBlockBtn;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Types 0, IS_LOADING and IN_ERROR are the only ones getItemViewType returns.
        LayoutInflater inf = LayoutInflater.from(context);
        switch (viewType) {
            case 0:
                return new UserViewHolder(inf.inflate(R.layout.user_item, parent, false));
            case RVCommonViewTypes.IS_LOADING:
                return new IsLoadingViewHolder(inf.inflate(R.layout.is_loading_view, parent, false));
            case RVCommonViewTypes.IN_ERROR:
                return new InErrorViewHolder(inf.inflate(R.layout.item_refresh_frag, parent, false));
            default:
                throw new IllegalArgumentException();
        }
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // Fires for the last two positions: with 30 entries, 30 - 3 = 27, so positions 28 and 29
        // trigger it, and only while the state is IDLE, so rebinding during a load sends no second
        // request. The size passed counts a null footer if present.
        if (position > users.size() - 3) {
            if (loadingStateGetter.getLoadingState() == DataLoadingState.IDLE) {
                loaderListener.loadData(users.size());
            }
        }
        if (holder instanceof InErrorViewHolder) {
            InErrorViewHolder errorHolder = (InErrorViewHolder) holder;

            errorHolder.imgRetry.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Retry passes size - 1, which is the count of real users when the footer is
                    // the last entry.
                    loaderListener.loadData(users.size() - 1);
                }
            });
        }
        if (holder instanceof UserViewHolder) {
            final UserViewHolder viewHolder = (UserViewHolder) holder;

            // Visibility is set in both branches because holders are recycled; this also undoes
            // setBtnFollowStatus hiding the button for an unknown status on an earlier bind.
            if (fragment instanceof TagPeopleFragment) {
                viewHolder.llFollow.setVisibility(View.GONE);
            } else {
                viewHolder.llFollow.setVisibility(View.VISIBLE);
            }

            final User user = users.get(position);

            // Ties the image load to the fragment's lifecycle rather than the activity's.
            RequestBuilder<Drawable> builder =
                    Glide.with(fragment)
                            .load(user.getAvatar())
                            .apply(new RequestOptions()
                                    .placeholder(R.drawable.avatar)
                                    .circleCrop()
                                    .diskCacheStrategy(DiskCacheStrategy.DATA)
                                    .dontAnimate());
            builder.into(viewHolder.imgAvatar);
            // The trailing space places the verified badge, drawn at the text's end, one space
            // after the name.
            viewHolder.txtUsername.setText(String.format("%s ", users.get(position).getUsername()));

            if (user.getIsVerified()) {
                // Cleared in the else branch so a recycled row does not keep another user's badge.
                viewHolder.txtUsername.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.account_is_verified, 0);
            } else {
                viewHolder.txtUsername.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            }

            if (showBlockUnBlockBtn) {
                changeBtnBlockUnBlockStatus(user, viewHolder.txtFollow);
                // Being activated serves as the idle flag: a tap is ignored while the row is not
                // activated, which blocks a second request while one is pending.
                viewHolder.llFollow.setActivated(true);
                viewHolder.rlOperating.setVisibility(View.GONE);
                viewHolder.llFollow.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (!viewHolder.llFollow.isActivated()) {
                            return;
                        }
                        viewHolder.llFollow.setActivated(false);
                        viewHolder.rlOperating.setVisibility(View.VISIBLE);
                        HashMap<String, String> postBody = new HashMap<>();
                        // The request body holds only the user's id; the headers map passed next
                        // is empty.
                        postBody.put("user_id", user.getId().toString());

                        APIService.getInstance().simplePutRequest("api/do-block", postBody, new HashMap<String, String>(), new APIService.BasicResponseListener() {
                            @Override
                            public void onResponse(BasicResponse basicResponse) {
                                // The button is re-enabled whatever the outcome. On success the
                                // local flag flips, so the one endpoint acts as a toggle. A row
                                // rebound to another user meanwhile is left as its bind set it.
                                boolean sameRow = users.indexOf(user) == viewHolder.getAdapterPosition();
                                if (sameRow) {
                                    viewHolder.llFollow.setActivated(true);
                                    viewHolder.rlOperating.setVisibility(View.GONE);
                                }
                                // On an error status the server's message is shown and the block
                                // flag stays as it was.
                                if (basicResponse.getStatus().equalsIgnoreCase("error")) {
                                    Utils.showMessage(context, basicResponse.getMessage(), Toast.LENGTH_SHORT);
                                } else {
                                    user.setBlockedByCurrentUser(!user.getBlockedByCurrentUser());
                                    if (sameRow)
                                        changeBtnBlockUnBlockStatus(user, viewHolder.txtFollow);
                                }
                            }
                        });
                    }
                });
            } else {
                // Sets the label, background and idle state from the user's current follow status
                // before any tap.
                setBtnFollowStatus(user, viewHolder.llFollow, viewHolder.rlOperating, viewHolder.txtFollow);
                viewHolder.llFollow.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // A tap on your own row opens your profile instead of sending a request.
                        // The id is compared with the stored user_id preference parsed as an int,
                        // so a stored value that is not a number makes parseInt throw.
                        if (user.getFollowStatus().equalsIgnoreCase("self") || user.getId().equals(Integer.parseInt(MyApplication.getFromPreferences("user_id")))) {
                            context.showFragment(HomeFragment.newInstance(new ProfileData().initWithBlankData().setId(user.getId())));
                            return;
                        }
                        // Ignores taps while a follow request for this row is pending.
                        if (!viewHolder.llFollow.isActivated()) {
                            return;
                        }
                        viewHolder.llFollow.setActivated(false);
                        viewHolder.rlOperating.setVisibility(View.VISIBLE);
                        HashMap<String, String> postBody = new HashMap<>();
                        postBody.put("user_id", user.getId().toString());

                        // The same endpoint is used to follow and to unfollow; the response
                        // message tells which one happened.
                        APIService.getInstance().simplePutRequest("api/do-follow", postBody, new HashMap<String, String>(), new APIService.BasicResponseListener() {
                            @Override
                            public void onResponse(BasicResponse basicResponse) {
                                // The status comes from the exact server message text, ignoring
                                // case. Any other text, failures included, yields "error".
                                // setBtnFollowStatus then re-enables the button and hides the
                                // spinner, unless the row shows another user by now.
                                if (basicResponse.getMessage().equalsIgnoreCase("Follow Requested")) {
                                    user.setFollowStatus("requested");
                                } else if (basicResponse.getMessage().equalsIgnoreCase("User followed")) {
                                    user.setFollowStatus("true");
                                } else if (basicResponse.getMessage().equalsIgnoreCase("User unfollowed")) {
                                    user.setFollowStatus("false");
                                } else {
                                    user.setFollowStatus("error");
                                }
                                if (users.indexOf(user) == viewHolder.getAdapterPosition())
                                    setBtnFollowStatus(user, viewHolder.llFollow, viewHolder.rlOperating, viewHolder.txtFollow);
                                // The toast comes after the row was already redrawn, so a failed
                                // request shows both the error label and the server's message.
                                if (basicResponse.getStatus().equalsIgnoreCase("error")) {
                                    Utils.showMessage(context, basicResponse.getMessage(), Toast.LENGTH_SHORT);
                                }
                            }
                        });
                    }
                });
            }

            // Inside TagPeopleFragment a row tap hands the user back to that fragment; everywhere
            // else it opens the user's profile.
            viewHolder.rlRoot.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (fragment instanceof TagPeopleFragment) {
                        ((TagPeopleFragment) fragment).userSelected(user);
                    } else {
                        context.showFragment(HomeFragment.newInstance(new ProfileData().initWithBlankData().setId(user.getId())));
                    }
                }
            });

            // The fragment is fixed for each adapter, so all rows take the same branch and a
            // recycled row never has to hide a contact name shown earlier.
            if (fragment instanceof ContactsFragment) {
                viewHolder.txtContactName.setText(user.getContactName());
                viewHolder.txtContactName.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Only the label changes with the block flag; the background and visibility stay as set
     * elsewhere.
     */
    private void changeBtnBlockUnBlockStatus(User user, TextView txtFollowBtn) {
        if (user.getBlockedByCurrentUser()) {
            txtFollowBtn.setText(R.string.unblock);
        } else {
            txtFollowBtn.setText(R.string.block);
        }
    }

    /**
     * Always re-enables the button and hides the spinner first, then styles it. Being your own
     * user wins over any status; otherwise, for example, "true" gives the filled background and
     * "following", and "false" gives the border and "follow".
     */
    private void setBtnFollowStatus(User user, LinearLayout llFollow, RelativeLayout rlOperating, TextView txtFollowBtn) {
        llFollow.setActivated(true);
        rlOperating.setVisibility(View.GONE);
        // Your own user is recognised either by the "self" status or by an id equal to
        // MyApplication.getCurrentUserId().
        if (user.getFollowStatus().equalsIgnoreCase("self") || user.getId().equals(MyApplication.getCurrentUserId())) {
            llFollow.setBackground(ContextCompat.getDrawable(context, R.drawable.follow_btn_border));
            txtFollowBtn.setText(context.getString(R.string.home));
        } else if (user.getFollowStatus().equalsIgnoreCase("requested")) {
            llFollow.setBackground(ContextCompat.getDrawable(context, R.drawable.follow_btn_border));
            txtFollowBtn.setText(context.getString(R.string.requested));
        } else if (user.getFollowStatus().equalsIgnoreCase("true")) {
            llFollow.setBackground(ContextCompat.getDrawable(context, R.drawable.follow_btn_filled));
            txtFollowBtn.setText(context.getString(R.string.following));
        } else if (user.getFollowStatus().equalsIgnoreCase("false")) {
            llFollow.setBackground(ContextCompat.getDrawable(context, R.drawable.follow_btn_border));
            txtFollowBtn.setText(context.getString(R.string.follow));
        } else if (user.getFollowStatus().equalsIgnoreCase("error")) {
            // "error" changes only the text, so the background from the last state stays.
            txtFollowBtn.setText(context.getString(R.string.error));
        } else {
            // Any other status hides the whole button; the next bind shows it again through the
            // visibility set earlier in onBindViewHolder.
            llFollow.setVisibility(View.GONE);
        }
    }

    @Override
    public int getItemCount() {
        // Counts the null footer as a row when one is present.
        return users.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Non-null entries are user rows; a null entry is drawn as a spinner while loading and as
        // a retry row otherwise, based on the state at this call.
        if (users.get(position) != null) {
            return 0;
        }
        if (loadingStateGetter.getLoadingState() == DataLoadingState.IS_LOADING) {
            return RVCommonViewTypes.IS_LOADING;
        }
        return RVCommonViewTypes.IN_ERROR;
    }
}
