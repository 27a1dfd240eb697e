/*
 * Backs the player screen's RecyclerView. Position 0 is a header: the full player controls, or an
 * empty view when the adapter lists downloaded items. Each later position i shows items.get(i -
 * 1). The header and rows read playback state from the activity's MP instance (context.mp) and
 * pass taps to it for play, next, previous, seek and repeat mode, and each binder returns early
 * while mp is null. An options dialog for a post can be opened from the header and from each row.
 * It lets the user open, share or copy a link to the post, and copy it to their own posts through
 * a POST call. In the downloaded list it can also delete the local files and the Realm record.
 * Because of the header, adapter positions are one more than list indexes throughout.
 */
package com.bravenex.bravenex.main.adapters;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.bravenex.bravenex.MyApplication;
import com.bravenex.bravenex.R;
import com.bravenex.bravenex.api.APIService;
import com.bravenex.bravenex.main.MainActivity;
import com.bravenex.bravenex.main.fragments.HomeFragment;
import com.bravenex.bravenex.main.fragments.PlayerFragment;
import com.bravenex.bravenex.models.BasicResponse;
import com.bravenex.bravenex.models.Post;
import com.bravenex.bravenex.player.MP;
import com.bravenex.bravenex.utility.ListUtils;
import com.bravenex.bravenex.utility.Utils;

import io.realm.Realm;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

public class PlayerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private MainActivity context;
    private PlayerFragment fragment;
    private ArrayList<Post> items;
    private boolean isDownloadListAdapter;
    /**
     * Screen width in pixels, read once in the constructor; the player header uses it to size its
     * cover image.
     */
    private int displayWidth;

    public PlayerAdapter(PlayerFragment fragment, MainActivity context, ArrayList<Post> items, boolean isDownloadListAdapter) {
        this.context = context;
        this.fragment = fragment;
        this.items = items;
        this.isDownloadListAdapter = isDownloadListAdapter;
        // Read from the activity's default display when the adapter is built, so later size
        // changes are not picked up here.
        DisplayMetrics displayMetrics = new DisplayMetrics();
        this.context.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        displayWidth = displayMetrics.widthPixels;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(context);
        RecyclerView.ViewHolder viewHolder;

        // The values match getItemViewType: 0 empty header, 1 player header, 2 list row; any other
        // value throws.
        switch (viewType) {
            case 0:
                viewHolder = new EmptyViewViewHolder(inflater.inflate(R.layout.empty_view, viewGroup, false));
                break;
            case 1:
                viewHolder = new PlayerViewHolder(inflater.inflate(R.layout.player_header, viewGroup, false));
                break;
            case 2:
                viewHolder = new PlayerItemViewHolder(inflater.inflate(R.layout.item_music_player_recycler, viewGroup, false));
                break;
            default:
                throw new IllegalArgumentException();
        }

        return viewHolder;
    }

    @Override
    public void onBindViewHolder(@NonNull final RecyclerView.ViewHolder viewHolder, int position) {

        if (viewHolder instanceof PlayerItemViewHolder) {
            // Subtracts one to step over the header, e.g. adapter position 1 shows items.get(0).
            final Post post = items.get(position - 1);
            bindItemData(((PlayerItemViewHolder) viewHolder), post);

        } else if (viewHolder instanceof PlayerViewHolder) {
            bindPlayerData(((PlayerViewHolder) viewHolder));
        }

    }

    /**
     * Track details are filled only when mp has a nearly playing item, but button state and all
     * listeners are set even without one. The listeners call mp when tapped, not when bound.
     */
    private void bindPlayerData(final PlayerViewHolder viewHolder) {
        if (context.mp == null)
            return;

        final Post post = context.mp.getNearlyPlayingItem();

        if (post != null) {
            Glide.with(fragment)
                    .load(post.getImage())
                    .apply(new RequestOptions()
                            .placeholder(R.drawable.lazy_back)
                            .diskCacheStrategy(DiskCacheStrategy.DATA)
                            .dontAnimate())
                    .into(viewHolder.imgPostImage);

            viewHolder.txtArtist.setText(post.getMusicArtist());
            viewHolder.txtMusicTitle.setText(post.getMusicTitle());

            // The current time starts at zero on each bind. The total comes from the duration
            // string parsed as a double and cut to whole seconds, e.g. "215.7" gives 215; a null
            // or non-numeric duration makes parseDouble throw.
            viewHolder.txtCurrentDuration.setText(Utils.secondsToTimer(0));
            viewHolder.txtTotalDuration.setText(Utils.secondsToTimer((long) Double.parseDouble(post.getDuration())));
        }

        // These two are public and take the views as arguments, so they can also be called on a
        // header that is already bound.
        setImgPlayBtnStatus(viewHolder.imgPlay, viewHolder.pbBuffering);

        setImgRepeatModeStatus(viewHolder.imgRepeatMode);

        viewHolder.imgPlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Passes mp its nearly playing music item and whether a demo is playing, both read
                // at the time of the tap.
                context.mp.play(context.mp.getNearlyPlayingMusicItem(), context.mp.isPlayingDemo());
            }
        });

        viewHolder.imgNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                context.mp.next();
            }
        });

        viewHolder.imgPrev.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                context.mp.prev();
            }
        });

        viewHolder.imgOptions.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // post is captured at bind time and is null when nothing was playing, so the tap
                // then does nothing. The position is -1 for the header. The delete option that
                // uses it is listed only when isDownloadListAdapter is set, and in that case
                // position 0 is the empty view instead of this header.
                if (post != null)
                    showPostOptionsDialog(post, viewHolder.getAdapterPosition() - 1);
            }
        });

        viewHolder.imgRepeatMode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                context.mp.exchangeRepeatMode();
            }
        });

        viewHolder.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only drags by the user seek, and only while playing; progress set from code
                // (fromUser false) never goes back to mp.
                if (context.mp.isPlaying() && fromUser) {
                    context.mp.seekTo(progress);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

    }

    /**
     * Buffering is checked first, so it wins if mp also reports playing. INVISIBLE keeps the
     * button's space while the spinner shows. When mp is playing the button shows pause, and in
     * any other state it shows play.
     */
    public void setImgPlayBtnStatus(ImageView imgPlay, ProgressBar pbBuffering) {
        if (context.mp == null)
            return;

        if (context.mp.isBuffering()) {
            imgPlay.setVisibility(View.INVISIBLE);
            pbBuffering.setVisibility(View.VISIBLE);
        } else if (context.mp.isPlaying()) {
            pbBuffering.setVisibility(View.GONE);
            imgPlay.setVisibility(View.VISIBLE);
            imgPlay.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_pause_rounded));
        } else {
            pbBuffering.setVisibility(View.GONE);
            imgPlay.setVisibility(View.VISIBLE);
            imgPlay.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_play_rounded));
        }
    }

    /**
     * Each of the four repeat modes gets its own icon; a mode outside them leaves the current
     * drawable as it is.
     */
    public void setImgRepeatModeStatus(ImageView imgRepeatMode) {
        if (context.mp == null)
            return;

        if (context.mp.getRepeatMode() == MP.RepeatModes.ONE)
            imgRepeatMode.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_repeat_once));
        else if (context.mp.getRepeatMode() == MP.RepeatModes.ALL)
            imgRepeatMode.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_repeat_all));
        else if (context.mp.getRepeatMode() == MP.RepeatModes.NONE)
            imgRepeatMode.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_repeat_none));
        else if (context.mp.getRepeatMode() == MP.RepeatModes.SHUFFLE)
            imgRepeatMode.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_repeat_shuffle));
    }

    private void bindItemData(final PlayerItemViewHolder viewHolder, final Post post) {
        if (context.mp == null)
            return;

        // Uses the activity for Glide here, while the header uses the fragment, so row loads
        // follow the activity's lifecycle.
        Glide.with(context)
                .load(post.getImage())
                .apply(new RequestOptions()
                        .placeholder(R.drawable.lazy_back)
                        .diskCacheStrategy(DiskCacheStrategy.DATA)
                        .dontAnimate())
                .into(viewHolder.imgPostImage);

        viewHolder.rlRoot.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Plays the tapped post. In the downloaded list it then switches mp's playlist
                // type to DOWNLOADED if it is not already.
                context.mp.play(post);
                if (context.mp.getCurrentListType() != MP.PlaylistTypes.DOWNLOADED &&
                        isDownloadListAdapter)
                    context.mp.setCurrentListType(MP.PlaylistTypes.DOWNLOADED);
            }
        });

        // A row is highlighted only when its post id equals the playing item's id and mp is
        // playing or buffering, so a paused track looks like any other row. The else branch resets
        // recycled rows.
        if (context.mp.getPlayingItem() != null && (context.mp.isPlaying() || context.mp.isBuffering()) && context.mp.getPlayingItem().getId().equals(post.getId())) {
            viewHolder.rlRoot.setBackgroundColor(ContextCompat.getColor(context, R.color.playing_item_bg_color));
        } else {
            viewHolder.rlRoot.setBackgroundColor(ContextCompat.getColor(context, R.color.player_item_bg_color));
        }

        viewHolder.txtArtist.setText(post.getMusicArtist());
        viewHolder.txtMusicTitle.setText(post.getMusicTitle());
        // Locale.US keeps ASCII digits whatever the device locale is.
        viewHolder.txtListensCount.setText(String.format(Locale.US, "%d", post.getListenCount()));
        viewHolder.txtDuration.setText(Utils.secondsToTimer((long) Double.parseDouble(post.getDuration())));

        viewHolder.imgOptions.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Adapter position minus one gives the list index that delete removes, e.g.
                // position 3 removes items[2].
                showPostOptionsDialog(post, viewHolder.getAdapterPosition() - 1);
            }
        });

    }

    @Override
    public int getItemViewType(int position) {
        // The header takes position 0: type 0 (empty view) in the downloaded list, type 1 (player
        // controls) otherwise; every later row is type 2.
        if (position == 0) {
            if (isDownloadListAdapter)
                return 0;
            else
                return 1;
        }
        return 2;
    }

    @Override
    public int getItemCount() {
        // One extra slot for the header, so an empty list still shows one row.
        return items.size() + 1;
    }

    public class PlayerViewHolder extends RecyclerView.ViewHolder {
        ImageView imgPostImage;
        TextView txtArtist;
        TextView txtMusicTitle;
        TextView txtCurrentDuration;
        TextView txtTotalDuration;
        SeekBar seekBar;
        ImageView imgPlay;
        ImageView imgPrev;
        ImageView imgNext;
        ImageView imgOptions;
        ImageView imgRepeatMode;
        ProgressBar pbBuffering;

        PlayerViewHolder(View view) {
            super(view);
            imgPostImage = view.findViewById(R.id.img_post_image);
            txtArtist = view.findViewById(R.id.txt_artist);
            txtMusicTitle = view.findViewById(R.id.txt_music_title);
            txtCurrentDuration = view.findViewById(R.id.txt_current_duration);
            txtTotalDuration = view.findViewById(R.id.txt_total_duration);
            seekBar = view.findViewById(R.id.seek_bar);
            imgPlay = view.findViewById(R.id.img_play);
            imgPrev = view.findViewById(R.id.img_prev);
            imgNext = view.findViewById(R.id.img_next);
            imgOptions = view.findViewById(R.id.img_options);
            imgRepeatMode = view.findViewById(R.id.img_repeat_mode);
            pbBuffering = view.findViewById(R.id.pb_buffering);

            // Sets the cover's height once, when the holder is created, from the screen width
            // minus the standard margin, e.g. 1080 px with a 32 px margin gives 1048 px.
            imgPostImage.getLayoutParams().height = displayWidth - context.getResources().getDimensionPixelSize(R.dimen.standard_margin);
        }
    }

    public class PlayerItemViewHolder extends RecyclerView.ViewHolder {
        ImageView imgPostImage;
        ImageView imgOptions;
        TextView txtArtist;
        TextView txtMusicTitle;
        TextView txtListensCount;
        TextView txtDuration;
        RelativeLayout rlRoot;
        View vPlayingItemIndicator;

        PlayerItemViewHolder(View view) {
            super(view);
            imgPostImage = view.findViewById(R.id.img_post_image);
            imgOptions = view.findViewById(R.id.img_options);
            txtArtist = view.findViewById(R.id.txt_artist);
            txtMusicTitle = view.findViewById(R.id.txt_music_title);
            txtListensCount = view.findViewById(R.id.txt_listens_count);
            txtDuration = view.findViewById(R.id.txt_duration);
            rlRoot = view.findViewById(R.id.rl_root);
            vPlayingItemIndicator = view.findViewById(R.id.v_playing_item_indicator);
        }
    }

    public class EmptyViewViewHolder extends RecyclerView.ViewHolder {
        EmptyViewViewHolder(View view) {
            super(view);
        }
    }

    /**
     * Labels are built per post and the chosen one is matched by its text. "Show post" always
     * comes first, "delete" only in the downloaded list, and "add to my posts" only when the user
     * is neither the poster nor the owner. Share, copy link and cancel always close the list.
     * Cancel matches no branch and only dismisses.
     */
    private void showPostOptionsDialog(final Post post, final int position) {
        AlertDialog.Builder dialog = new AlertDialog.Builder(context, R.style.CustomAlertDialog);
        ArrayList<String> items = new ArrayList<>();

        items.add(context.getString(R.string.show_post));

        if (isDownloadListAdapter)
            items.add(context.getString(R.string.delete));

        // The user id is stored as a string in preferences; parseInt throws if it is missing or
        // not numeric.
        int userId = Integer.parseInt(MyApplication.getFromPreferences("user_id"));
        if (!post.getUserId().equals(userId) && !post.getOwnerUserId().equals(userId))
            items.add(context.getString(R.string.add_to_my_posts));

        items.add(context.getString(R.string.share));
        items.add(context.getString(R.string.copy_share_link));
        items.add(context.getString(R.string.cancel));

        final ArrayAdapter<String> arrayAdapter = ListUtils.getArrayAdapter(context, items);
        arrayAdapter.addAll(items);

        dialog.setAdapter(arrayAdapter, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // Matching by displayed text needs every label to differ from the others.
                String selectedItem = arrayAdapter.getItem(i);
                if (selectedItem.equals(context.getString(R.string.delete))) {
                    // The audio file is deleted first. The image file is deleted only when its
                    // path does not start with "http", since a remote URL is not a local file.
                    File audioFile = new File(post.getMusicFile());
                    if (audioFile.exists()) // Deleting Audio File
                        audioFile.delete();
                    if (!post.getImage().startsWith("http")) { // Deleting image file
                        File imageFile = new File(post.getImage());
                        if (imageFile.exists())
                            imageFile.delete();
                    }

                    // The lookup and the delete share one transaction; when findFirst finds no
                    // record by postId, the commit changes nothing.
                    Realm realm = Realm.getDefaultInstance();
                    realm.beginTransaction();
                    Post downloadedPost = realm.where(Post.class).equalTo("postId", post.getId()).findFirst();
                    if (downloadedPost != null)
                        downloadedPost.deleteFromRealm();

                    realm.commitTransaction();

                    // position is already a list index here; notifyDataSetChanged redraws every
                    // row, the header included.
                    PlayerAdapter.this.items.remove(position);
                    notifyDataSetChanged();

                } else if (selectedItem.equals(context.getString(R.string.show_post))) {
                    context.showFragment(HomeFragment.newInstance(new Post().initWithBlankData().setId(post.getId())));
                } else if (selectedItem.equals(context.getString(R.string.share))) {
                    Utils.showShareDialog(context, post.getId().toString());
                } else if (selectedItem.equals(context.getString(R.string.add_to_my_posts))) {
                    HashMap<String, String> postData = new HashMap<>();
                    // The body carries only the post id; copying happens on the server.
                    postData.put("post_id", post.getId().toString());

                    APIService.getInstance().simplePostRequest("api/copy-post", new HashMap<String, String>(), postData, new APIService.BasicResponseListener() {
                        @Override
                        public void onResponse(BasicResponse response) {
                            // The long toast when the status is "success" in any letter case, the
                            // short one otherwise.
                            Utils.showMessage(context, response.getMessage(), response.getStatus().equalsIgnoreCase("success") ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT);
                        }
                    });

                } else if (selectedItem.equalsIgnoreCase(context.getString(R.string.copy_share_link))) {
                    ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
                    // Puts a share link built from the post id on the clipboard as plain text,
                    // then confirms with a long toast.
                    ClipData clip = ClipData.newPlainText("Bravenex", "https://share.example/find?share_url=" + post.getId());
                    clipboard.setPrimaryClip(clip);
                    Utils.showMessage(context, context.getString(R.string.operation_was_successful), Toast.LENGTH_LONG);
                }

                // Every choice dismisses the dialog, cancel included.
                dialogInterface.dismiss();
            }
        });

        AlertDialog alert = dialog.create();
        // Runs after create(), since the dialog's list view is built there; it adds gray 1 px
        // dividers and an empty footer view with footer dividers off.
        alert.getListView().setDivider(new ColorDrawable(Color.GRAY));
        alert.getListView().setDividerHeight(1);
        alert.getListView().setFooterDividersEnabled(false);
        alert.getListView().addFooterView(new View(context));
        alert.show();
    }

}
