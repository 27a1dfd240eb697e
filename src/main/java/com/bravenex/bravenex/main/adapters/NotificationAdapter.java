/*
 * Shows a paged list of notifications in a RecyclerView, where a null entry in the list marks a
 * trailing row that shows either loading or an error, depending on the fragment's loading state.
 * Each notification row shows an avatar, an optional post thumbnail and HTML text. Pending follow
 * requests also get accept and deny buttons, which change the item at once before a PUT call and
 * change it back when the server answers with an "error" status. Binding a row near the end of the
 * list asks the fragment for more, using the current size as the offset. Taps on a row are posted
 * to the default EventBus.
 */
package com.bravenex.bravenex.main.adapters;

import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.bravenex.bravenex.R;
import com.bravenex.bravenex.api.APIService;
import com.bravenex.bravenex.events.NotificationTextClickedEvent;
import com.bravenex.bravenex.main.MainActivity;
import com.bravenex.bravenex.main.fragments.HomeFragment;
import com.bravenex.bravenex.main.fragments.NotificationListFragment;
import com.bravenex.bravenex.models.BasicResponse;
import com.bravenex.bravenex.models.NotificationDatum;
import com.bravenex.bravenex.models.Post;
import com.bravenex.bravenex.models.ProfileData;
import com.bravenex.bravenex.types.DataLoadingState;
import com.bravenex.bravenex.types.NotificationsType;
import com.bravenex.bravenex.types.RVCommonViewTypes;
import com.bravenex.bravenex.utility.TextUtils;
import com.bravenex.bravenex.utility.Utils;
import com.bravenex.bravenex.viewholders.InErrorViewHolder;
import com.bravenex.bravenex.viewholders.IsLoadingViewHolder;

import java.util.ArrayList;
import java.util.HashMap;

import org.greenrobot.eventbus.EventBus;

public class NotificationAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Held by reference, so whatever the caller puts in this list is what getItemCount and the
     * binders see; a null element stands for the loading or error row.
     */
    private ArrayList<NotificationDatum> notifications;
    private MainActivity context;
    private NotificationListFragment fragment;

    public NotificationAdapter(NotificationListFragment fragment, ArrayList<NotificationDatum> notifications) {
        this.notifications = notifications;
        // The fragment must be attached to a MainActivity when the adapter is built; the cached
        // activity is used for inflation, navigation and toasts.
        this.context = (MainActivity) fragment.getActivity();
        this.fragment = fragment;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(context);

        // getItemViewType returns 0 for real notifications, which falls into the default branch.
        switch (viewType) {
            case RVCommonViewTypes.IS_LOADING:
                return new IsLoadingViewHolder(inflater.inflate(R.layout.is_loading_view, parent, false));
            case RVCommonViewTypes.IN_ERROR:
                return new InErrorViewHolder(inflater.inflate(R.layout.item_refresh_frag, parent, false));
            default:
                return new NotificationViewHolder(inflater.inflate(R.layout.item_notification_fragment, parent, false));
        }
    }

    @Override
    public void onBindViewHolder(@NonNull final RecyclerView.ViewHolder holder, final int position) {
        if (holder instanceof NotificationViewHolder) {

            final NotificationViewHolder viewHolder = (NotificationViewHolder) holder;
            final NotificationDatum notification = notifications.get(position);
            // The href carries the row index, e.g. "notif=4" for position 4, fixed at bind time
            // until the row is bound again.
            final String notificationTextClass = "notif=" + position;
            final String linkHtmlStart = "<a style=\"direction:rtl\" href=\"" + notificationTextClass + "\" >";

            // dontAnimate stops Glide from animating into a recycled view, and the placeholder
            // covers the time before the image arrives.
            Glide.with(fragment)
                    .load(notification.getAvatar())
                    .apply(new RequestOptions()
                            .placeholder(R.drawable.avatar)
                            .circleCrop()
                            .diskCacheStrategy(DiskCacheStrategy.DATA)
                            .dontAnimate())
                    .into(viewHolder.imgAvatar);

            // Opens the sender's profile from a blank ProfileData that carries only the username.
            viewHolder.imgAvatar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    context.showFragment(HomeFragment.newInstance(new ProfileData().initWithBlankData().setUsername(notification.getUsername())));
                }
            });

            // A null or empty image hides the thumbnail; the else branch is needed because a
            // recycled holder may still show an earlier row's image.
            if (notification.getPostImage() != null && !notification.getPostImage().equals("")) {
                Glide.with(fragment)
                        .load(notification.getPostImage())
                        .apply(new RequestOptions()
                                .diskCacheStrategy(DiskCacheStrategy.DATA))
                        .into(viewHolder.imgPostImage);

                viewHolder.imgPostImage.setVisibility(View.VISIBLE);

                viewHolder.imgPostImage.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Opens the post through a blank Post that carries only the post id.
                        context.showFragment(HomeFragment.newInstance(new Post().initWithBlankData().setId(notification.getPostId())));
                    }
                });
            } else {
                viewHolder.imgPostImage.setVisibility(View.GONE);
            }

            // The buttons appear only for FOLLOW items not yet accepted, so once the flag flips
            // and the row is bound again they vanish.
            if (notification.getEventType() == NotificationsType.FOLLOW && !notification.getAccepted()) {
                viewHolder.txtDeny.setVisibility(View.VISIBLE);
                viewHolder.txtAccept.setVisibility(View.VISIBLE);
            } else {
                viewHolder.txtDeny.setVisibility(View.GONE);
                viewHolder.txtAccept.setVisibility(View.GONE);
            }

            String notificationHtml = linkHtmlStart + notification.getDetailedText() + "</a>";

            // The position is read at click time with getAdapterPosition, so it stays right after
            // rows above it are inserted or removed.
            viewHolder.rlRoot.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    EventBus.getDefault().post(new NotificationTextClickedEvent(viewHolder.getAdapterPosition()));
                }
            });

            // The &#x200f; entities are right-to-left marks. They keep the username, text and date
            // in right-to-left order.
            TextUtils.setTextViewHTML(viewHolder.txtNotification,
                    TextUtils.makeLinkUsername(notification.getUsername(), false) + "&#x200f;" +
                            notificationHtml + "&#x200f;" + TextUtils.makeNotificationDate(notification.getCreatedTime()));

            viewHolder.txtAccept.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The flag flips and the row redraws before the request goes out, so the
                    // buttons hide at once; 1 tells the server to accept.
                    notification.setAccepted(!notification.getAccepted());
                    notifyItemChanged(viewHolder.getAdapterPosition());

                    acceptOrRejectFollowRequest(notification, 1, viewHolder.getAdapterPosition());
                }
            });

            viewHolder.txtDeny.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    notification.setAccepted(!notification.getAccepted());
                    notifyItemChanged(viewHolder.getAdapterPosition());

                    // 0 tells the server to reject; the response handler undoes the flip on error,
                    // as for accept.
                    acceptOrRejectFollowRequest(notification, 0, viewHolder.getAdapterPosition());
                }
            });

        }

        // Runs for every bound row, including the loading and error row. With 20 entries, binding
        // position 18 or 19 calls loadData(20). The IDLE check keeps a second request from
        // starting while one is running.
        if (position > notifications.size() - 3 && fragment.getLoadingState() == DataLoadingState.IDLE) {
            fragment.loadData(notifications.size());
        }

        if (holder instanceof InErrorViewHolder) {
            ((InErrorViewHolder) holder).imgRetry.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // With 21 entries whose last is the null error row, this retries from offset
                    // 20.
                    fragment.loadData(notifications.size() - 1);
                }
            });
        }
    }

    /**
     * Sends a PUT to api/do-accept-or-reject/{id}/{accepted} with empty headers and body. Only an
     * "error" status flips the flag back, redraws the row at the position taken at click time, and
     * toasts the server's message.
     */
    private void acceptOrRejectFollowRequest(final NotificationDatum notification, int accepted, final int position) {
        String query = "api/do-accept-or-reject/" + notification.getId() + "/" + accepted;

        APIService.getInstance().simplePutRequest(query, new HashMap<String, String>(), new HashMap<String, String>(), new APIService.BasicResponseListener() {
            @Override
            public void onResponse(BasicResponse response) {
                if (response.getStatus().equals("error")) {
                    notification.setAccepted(!notification.getAccepted());
                    notifyItemChanged(position);
                    Utils.showMessage(context, response.getMessage(), Toast.LENGTH_SHORT);
                }
            }
        });
    }


    @Override
    public int getItemCount() {
        return notifications.size();
    }

    /**
     * A non-null entry is a notification (type 0); a null one becomes the loading row while the
     * fragment is IS_LOADING, and the error row in any other state.
     */
    @Override
    public int getItemViewType(int position) {
        if (notifications.get(position) != null)
            return 0;
        else if (fragment.getLoadingState() == DataLoadingState.IS_LOADING)
            return RVCommonViewTypes.IS_LOADING;
        else
            return RVCommonViewTypes.IN_ERROR;
    }

    /**
     * Looks up each child view once, when the holder is created, so binding does no findViewById
     * calls.
     */
    public class NotificationViewHolder extends RecyclerView.ViewHolder {
        TextView txtNotification;
        ImageView imgAvatar;
        ImageView imgPostImage;
        TextView txtDeny;
        TextView txtAccept;
        RelativeLayout rlRoot;

        NotificationViewHolder(View view) {
            super(view);
            txtNotification = view.findViewById(R.id.txt_notification);
            imgAvatar = view.findViewById(R.id.img_avatar);
            imgPostImage = view.findViewById(R.id.img_post_image);
            txtDeny = view.findViewById(R.id.txt_deny);
            txtAccept = view.findViewById(R.id.txt_accept);
            rlRoot = view.findViewById(R.id.rl_root);
        }
    }
}
