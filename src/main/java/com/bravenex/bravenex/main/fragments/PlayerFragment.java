/*
 * Shows the player screen. It is a RecyclerView whose row 0 is a detail row with seek bar and time
 * labels, followed by one row per track of the activity's MP playlist, over a blurred cover of the
 * current track. In download mode it reads every Post stored in the default Realm, appends them to
 * MP as the DOWNLOADED playlist and saves covers still given as "http" paths to disk. MP events
 * drive the updates: duration ticks fill row 0's seek bar and times, repeat-mode changes rebind
 * row 0, and item or state changes rebind row 0 and the track's row and reload the background. The
 * app logo is shown while the view exists; outside download mode the playing-item image is hidden,
 * and onDestroyView shows that image and hides the logo again.
 */
package com.bravenex.bravenex.main.fragments;

import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SimpleItemAnimator;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.bravenex.bravenex.R;
import com.bravenex.bravenex.events.player.MPDurationsUpdatedEvent;
import com.bravenex.bravenex.events.player.MPItemOrItemStateChangedEvent;
import com.bravenex.bravenex.events.player.MPRepeatModeChangedEvent;
import com.bravenex.bravenex.main.MainActivity;
import com.bravenex.bravenex.main.adapters.PlayerAdapter;
import com.bravenex.bravenex.models.Post;
import com.bravenex.bravenex.player.MP;
import com.bravenex.bravenex.utility.FilePathUtils;
import com.bravenex.bravenex.utility.ListUtils;
import com.bravenex.bravenex.utility.Utils;

import io.realm.Realm;
import io.realm.RealmResults;

import java.util.ArrayList;

import jp.wasabeef.glide.transformations.BlurTransformation;
import jp.wasabeef.glide.transformations.ColorFilterTransformation;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class PlayerFragment extends Fragment {

    private RecyclerView rvPlayer;
    private LinearLayoutManager layoutManager;
    private PlayerAdapter playerAdapter;
    private MainActivity activity;
    private ImageView imgBackground;
    /**
     * Not stored in the arguments. It outlives recreation only through onSaveInstanceState and
     * onViewCreated.
     */
    private boolean isDownloadFragment = false;

    public PlayerFragment() {
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("isDownloadFragment",isDownloadFragment);
    }

    public static PlayerFragment newInstance(boolean isDownloadFragment) {
        Bundle args = new Bundle();
        PlayerFragment fragment = new PlayerFragment();
        fragment.isDownloadFragment = isDownloadFragment;
        fragment.setArguments(args);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.activity_player, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        if (savedInstanceState != null) {
            isDownloadFragment = savedInstanceState.getBoolean("isDownloadFragment");
        }

        activity = (MainActivity) getActivity();

        imgBackground = view.findViewById(R.id.img_background);
        rvPlayer =  view.findViewById(R.id.rv_player);

        ArrayList<Post> posts = new ArrayList<>();

        // Starts from the playlist MP already holds; stays an empty list when MP is null.
        if (activity.mp != null) posts= activity.mp.getCurrentList();

        // Download mode needs MP. Without it the else branch runs and the plain list is shown.
        if (isDownloadFragment && activity.mp != null) {
            Realm realm = Realm.getDefaultInstance();
            RealmResults<Post> results = realm.where(Post.class).findAll();
            // copyFromRealm returns unmanaged copies detached from the Realm instance, which are
            // handed to MP and the adapter.
            posts = (ArrayList<Post>) realm.copyFromRealm(results);
            activity.mp.append(posts, MP.PlaylistTypes.DOWNLOADED, true);

            for (Post post : posts) {
                // Only covers whose path starts with "http" are passed to saveMusicImageToDisk
                // with the post's id; other paths are left as they are.
                if (post.getImage().startsWith("http"))
                    FilePathUtils.saveMusicImageToDisk(null, this, post.getId());
            }
        }
        else activity.setImgPlayingItemVisibility(View.GONE);

        activity.setImgAppLogoVisibility(View.VISIBLE);

        playerAdapter = new PlayerAdapter(this, activity, posts,isDownloadFragment);
        layoutManager = new LinearLayoutManager(activity);

        rvPlayer.setAdapter(playerAdapter);
        rvPlayer.setLayoutManager(layoutManager);
        ((SimpleItemAnimator)rvPlayer.getItemAnimator()).setSupportsChangeAnimations(false);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The 100 ms delay gives the new views time to be laid out before MP is asked to dispatch
        // its events again, so they receive the current state.
        if (activity.mp == null) return;
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                activity.mp.dispatchNecessaryEvents();
            }
        },100);
    }

    @Override
    public void onStart() {
        super.onStart();
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        activity.setImgPlayingItemVisibility(View.VISIBLE);
        activity.setImgAppLogoVisibility(View.GONE);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMPRepeatModeChangedEvent(MPRepeatModeChangedEvent event){
        // Row 0 is the detail row and is rebound so it reflects the new repeat mode.
        playerAdapter.notifyItemChanged(0);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMPDurationsUpdatedEvent(final MPDurationsUpdatedEvent event) {
        // Updates row 0's views in place rather than rebinding it. If row 0 is scrolled out of
        // view there is nothing to update, and nothing changes unless MP is buffering or playing.
        final View v = layoutManager.findViewByPosition(0);
        if (v == null) return;

        if (activity.mp.isBuffering() || activity.mp.isPlaying()) {
        final   SeekBar seekBar = v.findViewById(R.id.seek_bar);
            seekBar.setMax(event.getTotalDuration());
            seekBar.setSecondaryProgress(event.getBufferedDuration());
            seekBar.setProgress(event.getCurrentDuration());

            final TextView txtCurrentDuration = v.findViewById(R.id.txt_current_duration);
            final TextView txtTotalDuration = v.findViewById(R.id.txt_total_duration);

            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Durations arrive in milliseconds and are divided by 1000 for secondsToTimer:
                    // 125000 becomes 125.
                    txtCurrentDuration.setText(Utils.secondsToTimer(event.getCurrentDuration() / 1000));
                    txtTotalDuration.setText(Utils.secondsToTimer(event.getTotalDuration() / 1000));
                }
            });
        }
    }

    /**
     * Runs on a background thread, so the position lookup happens there, while the adapter and
     * Glide calls are posted to the UI thread.
     */
    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onMPItemOrItemStateChangedEvent(final MPItemOrItemStateChangedEvent event) {
        final int position = ListUtils.findPostPositionInList(activity.mp.getCurrentList(), event.getPost());
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // A change event without a post leaves the rows and background unchanged.
                if (event.getPost() == null) return;
                playerAdapter.notifyItemChanged(0);
                playerAdapter.notifyItemChanged(position + 1); //first item is always player detail item

                try {
                    // The background is the current cover with a translucent white filter (alpha
                    // 50 of 255) and a blur, loaded without animation. Any exception thrown while
                    // starting the load is swallowed so the handler cannot crash.
                    Glide.with(PlayerFragment.this).
                            load(event.getPost().getImage()).
                            apply(new RequestOptions()
                                    .placeholder(R.drawable.lazy_back)
                                    .diskCacheStrategy(DiskCacheStrategy.DATA)
                                    .dontAnimate()
                                    .transforms(new ColorFilterTransformation(Color.argb(50, 255, 255, 255)),
                                            new BlurTransformation()))
                            .into(imgBackground);
                }
                catch (Exception ignored){}
            }
        });
    }

    /**
     * Does nothing until onViewCreated has built the adapter.
     */
    public void notifyDataSetChanged(){
        if (playerAdapter==null) return;
        playerAdapter.notifyDataSetChanged();
    }
}
