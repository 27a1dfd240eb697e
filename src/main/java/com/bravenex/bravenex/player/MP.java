/*
 * Runs a media player inside an Android service that plays posts from one of four playlists and
 * reports its state over the default EventBus. Callers reach the service through the binder or the
 * static instance, fill the lists with append, choose the active list, and call play. A new item
 * resets the shared MediaPlayer and prepares it asynchronously, and onPrepared then calls start.
 * start takes audio focus, begins playback, publishes progress every second and, for music, shows
 * a foreground notification. Completion, focus changes and notification buttons, which return
 * through onStartCommand, drive next, prev, pause and the repeat modes.
 */
package com.bravenex.bravenex.player;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.view.SurfaceHolder;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.google.gson.internal.LinkedTreeMap;
import com.bravenex.bravenex.R;
import com.bravenex.bravenex.api.APIService;
import com.bravenex.bravenex.events.player.MPDurationsUpdatedEvent;
import com.bravenex.bravenex.events.player.MPItemOrItemStateChangedEvent;
import com.bravenex.bravenex.events.player.MPRepeatModeChangedEvent;
import com.bravenex.bravenex.main.MainActivity;
import com.bravenex.bravenex.models.BasicResponse;
import com.bravenex.bravenex.models.Post;
import com.bravenex.bravenex.player.MediaPlayer.DemoPlayer;
import com.bravenex.bravenex.types.PostTypes;
import com.bravenex.bravenex.utility.ListUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Implements the listener interfaces of both MediaPlayer and DemoPlayer. The DemoPlayer callbacks
 * below forward to the MediaPlayer handlers and pass the service's own player, so both sources
 * share one state machine.
 */
public class MP extends Service implements
        MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener,
        MediaPlayer.OnErrorListener,
        MediaPlayer.OnBufferingUpdateListener,

        DemoPlayer.OnPreparedListener,
        DemoPlayer.OnCompletionListener,
        DemoPlayer.OnErrorListener,
        DemoPlayer.OnBufferingUpdateListener {


    private static MP mp;
    /**
     * Holds one list per PlaylistTypes value. The constructor creates all four, so a lookup by any
     * key returns a list. currentListType selects the list that next, prev and getCurrentList use.
     */
    private HashMap<PlaylistTypes, ArrayList<Post>> musicList = new HashMap<PlaylistTypes, ArrayList<Post>>();
    private PlaylistTypes currentListType = PlaylistTypes.HOME;
    /**
     * exchangeRepeatMode cycles this through NONE, ONE and ALL. SHUFFLE can only be set through
     * setRepeatMode, and on completion it stops without advancing.
     */
    private RepeatModes repeatMode = RepeatModes.NONE;

    /**
     * onError releases this instance and puts a new one in its place, so other code must not keep
     * a reference to it.
     */
    private MediaPlayer player = new MediaPlayer();
    /**
     * prevItem is the item that was playing before the latest switch in play.
     * prevPlayingItemIndexInList looks it up.
     */
    private Post playingItem, prevItem;
    private Integer profileListOwnerId = -1;
    private double duration = 0, currentTime = 0;
    /**
     * isInterrupted marks a pause caused by losing audio focus, which a later gain resumes.
     * autoplay decides whether completion moves on to another item. isBuffering is true from
     * loading a new item until start or pause clears it.
     */
    private boolean isInterrupted = false, isPlayingDemo = false, isBuffering = false, autoplay = true, isFinished = false;
    private Handler handler = new Handler();
    /**
     * Estimated buffered length in milliseconds, set by onBufferingUpdate and reset to 0 in start.
     */
    private int bufferedDuration = 0;
    /**
     * Set true by start and false when a new item is loaded or an error occurs. play uses it to
     * choose between toggling the current item and reloading it.
     */
    private boolean playingItemIsPrepared = false;
    private boolean mAudioFocusGranted = false;

    private AudioManager.OnAudioFocusChangeListener mOnAudioFocusChangeListener;
    private AudioAttributes audioAttributes;
    private AudioFocusRequest focusRequest;
    /**
     * Non-null only while progress is being published. The runnable checks this field before it
     * reposts itself, so setting it to null ends the loop.
     */
    private Runnable durationPublisher;
    private LocalBinder binder = new LocalBinder();
    private NotificationManager mNotificationManager;
    /**
     * Created on the first music start. updateNotification rewrites its second action in place, so
     * the order in which createNotification adds actions matters.
     */
    private NotificationCompat.Builder builder;
    /**
     * The same id is used for startForeground, notify and cancel, so all three act on one
     * notification.
     */
    private int notificationId = 1;

    public PlaylistTypes getCurrentListType() {
        return currentListType;
    }

    public void setCurrentListType(PlaylistTypes currentListType) {
        this.currentListType = currentListType;
    }

    /**
     * Runs before the service has a Context, so only player setup happens here. Creating all four
     * lists means getCurrentList and append never receive null for any PlaylistTypes.
     */
    public MP() {
        initPlayer();
        musicList.put(PlaylistTypes.HOME, new ArrayList<>());
        musicList.put(PlaylistTypes.PROFILE, new ArrayList<>());
        musicList.put(PlaylistTypes.SINGLE, new ArrayList<>());
        musicList.put(PlaylistTypes.DOWNLOADED, new ArrayList<>());
    }

    public boolean isPlayingDemo() {
        return isPlayingDemo;
    }

    /**
     * Registers this service on the current player and builds the audio attributes and, from API
     * 26, the focus request. It runs again from onError for each replacement player.
     */
    private void initPlayer() {
        player.setOnPreparedListener(this);
        player.setOnErrorListener(this);
        player.setOnCompletionListener(this);
        player.setOnBufferingUpdateListener(this);
        createAudioFocusChangeListenerIfNeed();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            audioAttributes = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                    .build();
            player.setAudioAttributes(audioAttributes);
        } else player.setAudioStreamType(AudioManager.STREAM_MUSIC);

        // Because the request accepts delayed gain, the system may answer with
        // AUDIOFOCUS_REQUEST_DELAYED. requestAudioFocus counts only AUDIOFOCUS_REQUEST_GRANTED as
        // granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            focusRequest =
                    new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                            .setAudioAttributes(audioAttributes)
                            .setAcceptsDelayedFocusGain(true)
                            .setOnAudioFocusChangeListener(mOnAudioFocusChangeListener)
                            .build();
        }
    }

    /**
     * abandonAudioFocus sets the listener to null, and requestAudioFocus calls this method so that
     * a listener exists again before focus is requested.
     */
    private void createAudioFocusChangeListenerIfNeed() {
        if (mOnAudioFocusChangeListener != null) return;
        mOnAudioFocusChangeListener = new AudioManager.OnAudioFocusChangeListener() {
            @Override
            public void onAudioFocusChange(int focusChange) {
                // Loss and transient loss pause while keeping the notification, and mark the pause
                // as interrupted. Loss for good also drops the grant, so the next start asks again.
                // Gain resumes only such a pause, never one the user made. Ducking leaves playback
                // unchanged.
                switch (focusChange) {
                    case AudioManager.AUDIOFOCUS_GAIN:
                        if (!isInterrupted) return;
                        isInterrupted = false;
                        start();
                        break;
                    case AudioManager.AUDIOFOCUS_LOSS:
                        mAudioFocusGranted = false;
                        if (isPlaying()) {
                            isInterrupted = true;
                            pause(false);
                        }
                        break;
                    case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                        break;
                    case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                        if (isPlaying()) {
                            isInterrupted = true;
                            pause(false);
                        }
                        break;
                }

            }
        };
    }

    /**
     * The running service, set in onCreate and cleared in onDestroy; null while none runs.
     */
    public static MP getInstance() {
        return mp;
    }

    public Post getPlayingItem() {
        return playingItem;
    }

    /**
     * Plays the post as a full item, not a demo.
     */
    public void play(Post post) {
        play(post, false);
    }

    public boolean isBuffering() {
        return isBuffering;
    }

    /**
     * Two outcomes. If the same item is already prepared in the same demo mode, the call toggles
     * it, and a null post stands for the current item. Otherwise any non-image post replaces the
     * current one and is prepared asynchronously. A null post with nothing prepared, or an image
     * post, does nothing.
     */
    public void play(final Post post, boolean isDemoPlay) {
        isInterrupted = false;
        // Example: the notification's play button calls play(null, isPlayingDemo), which lands
        // here and pauses or resumes the loaded item. Each resume reports another listen or view.
        if (playingItem != null && (post == null || playingItem.getId().equals(post.getId())) && isPlayingDemo == isDemoPlay && playingItemIsPrepared) {
            if (isPlaying()) pause();
            else {
                start();
                sendListenOrViewRequest(playingItem);
            }

        } else if (post != null && post.getPostType() != PostTypes.IMAGE) {
            sendListenOrViewRequest(post);
            // The old item is paused before the switch. For a new video the notification is
            // removed. Otherwise it is kept and refreshed while playingItem still holds the old
            // item.
            pause(post.getPostType() == PostTypes.VIDEO);
            isPlayingDemo = isDemoPlay;
            // Only a full music play advances on completion. Videos and demos stop at their end.
            autoplay = post.getPostType() == PostTypes.MUSIC && !isPlayingDemo;
            isBuffering = true;
            prevItem = playingItem;
            playingItem = post;
            playingItemIsPrepared = false;
            // reset returns the player to its idle state so a new data source can be set. Clearing
            // the display detaches any surface left over from an earlier video.
            player.reset();
            player.setDisplay(null);

            try {
                if (isPlayingDemo) {

                    //creating headers part
                    String[] musicFileParams = post.getMusicFile().replace("https://media-host.example/posts/", "").split("/");
                    // The callback runs later on, so by then the user may have chosen another
                    // item.
                    APIService.getInstance().createService(APIService.Services.class).getMusicFileHeaders(musicFileParams[0], musicFileParams[1]).enqueue(new Callback<Void>() {
                        @Override
                        public void onResponse(@NonNull Call<Void> call, @NonNull final Response<Void> response) {
                            // An answer for an item that is no longer the playing one is dropped.
                            if (post != playingItem) return;

                            // Without a file size no demo window can be computed, so the demo is
                            // stopped.
                            if (response.headers().get("Content-Length") == null) {
                                pause();
                                return;
                            }
                            final int fileSize = Integer.parseInt(response.headers().get("Content-Length"));
                            // Bytes per 30 duration units. For example, 6,000,000 bytes over a
                            // duration of "300" gives 600,000. The product is computed in long,
                            // so a file of over Integer.MAX_VALUE / 30 bytes does not overflow.
                            final int demoWindowLength = (int) ((long) fileSize * 30 / Double.parseDouble(post.getDuration()));
                            // The window starts at the middle of the file. Example: 6,000,000
                            // bytes and a window of 600,000 give start 3,000,000 and end
                            // 3,600,000, so the header is "bytes=3000000-3600000". If end passes
                            // fileSize, no Range header is sent and the whole file streams.
                            final int start = fileSize / 2, end = start + demoWindowLength;
                            Map<String, String> headers = new HashMap<>();
                            if (end <= fileSize) headers.put("Range", "bytes=" + (start) + "-" + (end));
                            try {
                                // The overload with a Context is used so the Range header goes out
                                // with the media request.
                                player.setDataSource(MP.this, Uri.parse(post.getPostType() == PostTypes.MUSIC ? post.getMusicFile() : post.getVideoFile()), headers);
                                player.prepareAsync();
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }

                        @Override
                        public void onFailure(@NonNull Call<Void> call, @NonNull Throwable t) {
                            if (post == playingItem) pause();
                        }
                    });

                } else {
                    // A full play streams the whole file. prepareAsync ends in onPrepared, which
                    // calls start.
                    player.setDataSource((post.getPostType() == PostTypes.MUSIC ? post.getMusicFile() : post.getVideoFile()));
                    player.prepareAsync();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Posted at once so listeners can show the new item as buffering before it is
            // prepared.
            EventBus.getDefault().post(new MPItemOrItemStateChangedEvent(playingItem));

        }
    }

    /**
     * Does nothing when there is no following item, which includes reaching the end of the list.
     */
    public void next() {
        int nextId = getNextId();
        if (nextId > -1 && nextId < getCurrentList().size())
            play(getCurrentList().get(nextId));
    }

    public void prev() {
        int prevId = getPrevId();
        if (prevId > -1 && prevId < getCurrentList().size())
            play(getCurrentList().get(prevId));
    }

    /**
     * Example: in a list of 3 with the playing item at index 2, 3 is not below 3, so the result is
     * -1. When the playing item is not in the list its index is -1, and this returns 0, the first
     * item.
     */
    public int getNextId() {
        if (musicList.get(currentListType).size() > (playingItemIndexInList() + 1))
            return (playingItemIndexInList() + 1);
        else return -1;
    }

    /**
     * Example: index 2 gives 1. An item missing from the list gives -2, which prev rejects along
     * with -1.
     */
    public int getPrevId() {
        if (playingItemIndexInList() != 0 && musicList.get(currentListType).size() > 0)
            return (playingItemIndexInList() - 1);
        else return -1;
    }

    /**
     * Compares by id, not by reference, so a different Post object with the same id counts as the
     * playing item.
     */
    public int playingItemIndexInList() {
        if (playingItem == null) return -1;
        ArrayList<Post> list = musicList.get(currentListType);
        for (int i = 0; i < list.size(); i++)
            if (playingItem.getId().equals(list.get(i).getId())) return i;

        return -1;
    }

    public int prevPlayingItemIndexInList() {
        if (prevItem == null) return -1;
        ArrayList<Post> list = musicList.get(currentListType);
        for (int i = 0; i < list.size(); i++)
            if (prevItem.getId().equals(list.get(i).getId())) return i;
        return -1;
    }

    /**
     * Removes the notification entirely.
     */
    public void pause() {
        pause(true);
    }

    /**
     * Always clears the buffering flag, stops progress publishing and posts a state event, even
     * when nothing was playing. With clearNotification false the service leaves the foreground but
     * keeps the notification, and updateNotification marks it non-ongoing with a Play button so
     * the user can dismiss it.
     */
    public void pause(boolean clearNotification) {
        if (isPlaying())
            player.pause();
        isBuffering = false;
        stopPublishDuration();
        EventBus.getDefault().post(new MPItemOrItemStateChangedEvent(playingItem));
        if (clearNotification) {
            stopForeground(true);
        } else {
            stopForeground(false);
            updateNotification();
        }
    }

    /**
     * Asks the system only while no grant is held. Otherwise it returns the grant it already has.
     */
    private boolean requestAudioFocus() {
        createAudioFocusChangeListenerIfNeed();
        if (!mAudioFocusGranted) {
            final AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            int result;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                result = am.requestAudioFocus(focusRequest);
            else
                result = am.requestAudioFocus(mOnAudioFocusChangeListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
            if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                mAudioFocusGranted = true;
            }
        }
        return mAudioFocusGranted;
    }


    /**
     * Called from onDestroy. Setting the listener to null makes the next requestAudioFocus build a
     * new one.
     */
    private void abandonAudioFocus() {
        final AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        int result;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            result = am.abandonAudioFocusRequest(focusRequest);
        else
            result = (mOnAudioFocusChangeListener != null) ? am.abandonAudioFocus(mOnAudioFocusChangeListener) : AudioManager.AUDIOFOCUS_REQUEST_GRANTED;

        if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
            mAudioFocusGranted = false;
        }
        mOnAudioFocusChangeListener = null;
    }

    public int getVideoWidth() {
        return player.getVideoWidth();
    }

    public int getVideoHeight() {
        return player.getVideoHeight();
    }

    /**
     * Needs a non-null playingItem, which it dereferences. If focus is denied it returns before
     * playingItemIsPrepared is set, so a later play call reloads the item instead of toggling it.
     */
    public void start() {
        if (!mAudioFocusGranted) {
            if (!requestAudioFocus()) {
                pause(false);
                return;
            }
        }
        // The screen stays on only for video.
        player.setScreenOnWhilePlaying(playingItem.getPostType() == PostTypes.VIDEO);
        playingItemIsPrepared = true;
        player.start();
        isBuffering = false;
        bufferedDuration = 0;
        startPublishDuration();
        EventBus.getDefault().post(new MPItemOrItemStateChangedEvent(playingItem));
        // Only music puts the service in the foreground. Video keeps running without a
        // notification.
        if (playingItem.getPostType() == PostTypes.MUSIC) {
            if (builder == null) createNotification();
            updateNotification();
            startForeground(notificationId, builder.build());
        }
    }

    public void setDisplay(SurfaceHolder sh) {
        player.setDisplay(sh);
    }

    /**
     * Cycles NONE, ONE, ALL and back to NONE. SHUFFLE is left unchanged, but the event is still
     * posted.
     */
    public void exchangeRepeatMode() {
        switch (repeatMode) {
            case NONE:
                repeatMode = RepeatModes.ONE;
                break;
            case ONE:
                repeatMode = RepeatModes.ALL;
                break;
            case ALL:
                repeatMode = RepeatModes.NONE;
                break;
        }
        EventBus.getDefault().post(new MPRepeatModeChangedEvent(repeatMode));
    }

    /**
     * Picks the video-view or listen endpoint by post type. On success it writes the returned
     * count into the post in place and posts an event for that post, which may no longer be the
     * playing one.
     */
    private void sendListenOrViewRequest(final Post post) {
        HashMap<String, String> params = new HashMap<>();
        params.put("post_id", post.getId().toString());
        APIService.getInstance().simpleGetRequest((post.getPostType() == PostTypes.VIDEO ? "api/post/video-viewed" : "api/post/listen"), params, new APIService.BasicResponseListener() {
            @Override
            public void onResponse(BasicResponse response) {
                if (response != null && response.getStatus() != null && response.getStatus().equalsIgnoreCase("success")) {
                    // Gson parses untyped JSON numbers as doubles, so the count is read as a
                    // double and truncated. Example: "12.0" becomes 12.
                    LinkedTreeMap data = (LinkedTreeMap) response.getData();
                    if (post.getPostType() == PostTypes.VIDEO)
                        post.setVideoViewsCount((int) Double.parseDouble(data.get("count").toString()));
                    else
                        post.setListenCount((int) Double.parseDouble(data.get("count").toString()));
                    EventBus.getDefault().post(new MPItemOrItemStateChangedEvent(post));

                }
            }
        });
    }


    public ArrayList<Post> getCurrentList() {
        return musicList.get(currentListType);
    }

    public boolean isPlaying() {
        return player.isPlaying();
    }

    /**
     * The position is in milliseconds and passes straight to MediaPlayer.seekTo.
     */
    public void seekTo(int duration) {
        player.seekTo(duration);
    }

    public void append(List<Post> list, PlaylistTypes targetListType) {
        append(list, targetListType, false);
    }

    /**
     * Adds only non-null music posts with an id of 1 or more that are not already in the target
     * list. Duplicates inside the input are skipped too, because the list grows while it is
     * scanned. Example: A (music, id 5), B (video), A again adds only one A.
     */
    public void append(List<Post> list, PlaylistTypes targetListType, boolean clearOld) {
        if (clearOld)
            musicList.get(targetListType).clear();

        ArrayList<Post> targetList = musicList.get(targetListType);
        for (Post post : list)
            if (post != null && post.getId() != null && post.getId() >= 1 && post.getPostType() == PostTypes.MUSIC && ListUtils.findPostPositionInList(targetList, post) == -1)
                targetList.add(post);
    }

    /**
     * postItem must not be null, since its id is read whenever an item is playing.
     */
    public boolean playingItemIsSameWith(Post postItem) {
        return playingItem != null && playingItem.getId().equals(postItem.getId());
    }

    /**
     * pause() runs first, so the notification and the progress loop end on every completion. With
     * autoplay, NONE advances if it can, ONE replays the item, ALL wraps to the first item after
     * the last one, and SHUFFLE stops.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        pause();
        if (!autoplay) return;
        EventBus.getDefault().post(new MPItemOrItemStateChangedEvent(playingItem));
        switch (repeatMode) {
            case NONE:
                next();
                break;
            case ONE:
                // Rewinding the completed player and starting it again replays the item without
                // preparing it again.
                player.seekTo(0);
                this.start();
                break;
            case ALL:
                if (getNextId() > -1) next();
                else if (getCurrentList().size() > 0) play(getCurrentList().get(0));
                break;
            case SHUFFLE:
                break;
        }
    }

    /**
     * Does nothing if a loop is already running or a demo is playing. The sticky post means a
     * subscriber that registers late still receives the latest positions.
     */
    private void startPublishDuration() {
        if (durationPublisher != null || isPlayingDemo) return;

        durationPublisher = new Runnable() {
            @Override
            public void run() {
                EventBus.getDefault().postSticky(new MPDurationsUpdatedEvent(playingItem, bufferedDuration, player.getCurrentPosition(), player.getDuration()));
                if (durationPublisher != null)
                    handler.postDelayed(durationPublisher, 1000);
            }
        };
        // The first event comes one second after start, not at once.
        handler.postDelayed(durationPublisher, 1000);
    }

    private void stopPublishDuration() {
        if (durationPublisher == null) return;
        handler.removeCallbacks(durationPublisher);
        durationPublisher = null;
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // A player in the error state is released and replaced, so the item must be prepared
        // again. initPlayer registers this service as the listener of the new player.
        player.reset();
        pause(false);
        isBuffering = false;
        playingItemIsPrepared = false;
        player.release();
        player = new MediaPlayer();
        initPlayer();
        stopPublishDuration();
        EventBus.getDefault().post(new MPItemOrItemStateChangedEvent(playingItem));
        return false;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        start();
    }

    @Override
    public void onBufferingUpdate(MediaPlayer mp, int percent) {
        // Example: duration "200" and percent 50 give 200 × 1000 × 50 / 100 = 100,000 ms. Needs a
        // playingItem whose duration parses as a number.
        bufferedDuration = (int) Double.parseDouble(playingItem.getDuration()) * 1000 * percent / 100;
    }


    public Integer getProfileListOwnerId() {
        return profileListOwnerId;
    }

    public void setProfileListOwnerId(Integer profileListOwnerId) {
        this.profileListOwnerId = profileListOwnerId;
    }

    public RepeatModes getRepeatMode() {
        return this.repeatMode;
    }

    public void setRepeatMode(RepeatModes repeatMode) {
        this.repeatMode = repeatMode;
        EventBus.getDefault().post(new MPRepeatModeChangedEvent(repeatMode));
    }

    /**
     * Re-posts the current state for a screen that has just subscribed. With nothing loaded it
     * reports the first item of the current list, and with an empty list only the repeat mode.
     */
    public void dispatchNecessaryEvents() {
        if (playingItem != null || getCurrentList().size() > 0)
            EventBus.getDefault().post(new MPItemOrItemStateChangedEvent(playingItem != null ? playingItem : getCurrentList().get(0)));
        EventBus.getDefault().post(new MPRepeatModeChangedEvent(repeatMode));
    }

    public Post getNearlyPlayingItem() {
        // Returns the playing item, else the first item of the current list, else null.
        return (getPlayingItem() != null ? getPlayingItem() : getCurrentList().size() > 0 ? getCurrentList().get(0) : null);
    }

    public Post getNearlyPlayingMusicItem() {
        // Like getNearlyPlayingItem, except that a playing item that is not music is passed over
        // in favor of the list's first item.
        return (getPlayingItem() != null && getPlayingItem().getPostType() == PostTypes.MUSIC ? getPlayingItem() : getCurrentList().size() > 0 ? getCurrentList().get(0) : null);
    }

    public void pauseIfNeed() {
        // Pauses only a video that is playing, and removes the notification.
        if (playingItem != null && playingItem.getPostType() == PostTypes.VIDEO && isPlaying())
            pause();
    }

    @Override
    public void onPrepared(DemoPlayer player) {
        // Ignores the DemoPlayer that is passed in and handles the event for the service's
        // MediaPlayer.
        onPrepared(this.player);
    }

    @Override
    public void onCompletion(DemoPlayer player) {
        onCompletion(this.player);
    }

    @Override
    public void onBufferingUpdate(DemoPlayer player, int percent) {
        onBufferingUpdate(this.player, percent);
    }

    @Override
    public boolean onError(DemoPlayer player, int what, int extra) {
        onError(this.player, what, extra);
        // Returns false whatever the forwarded handler does.
        return false;
    }

    public enum RepeatModes {NONE, ONE, ALL, SHUFFLE}

    /**
     * The keys of musicList. The constructor creates one list for each.
     */
    public enum PlaylistTypes {HOME, PROFILE, SINGLE, DOWNLOADED}

    public enum MediaProgress {TOTAL_DURATION, BUFFERED_PERCENT, CURRENT_DURATION}

    /**
     * Hands the running service to clients that bind from the same process.
     */
    public class LocalBinder extends Binder {
        public MP getService() {
            return MP.this;
        }
    }

    /**
     * Intent actions that the notification buttons send back to this service. onStartCommand
     * handles the previous, play, next and close actions.
     */
    public interface ACTION {
        String PREV_ACTION = "com.bravenex.bravenex.action.prev";
        String PLAY_ACTION = "com.bravenex.bravenex.action.play";
        String NEXT_ACTION = "com.bravenex.bravenex.action.next";
        String CLOSE_ACTION = "com.bravenex.bravenex.action.close";
        String STOP_ACTION = "com.bravenex.bravenex.action.stop";

    }


    @Override
    @Nullable
    public IBinder onBind(Intent intent) {
        return binder;
    }

    /**
     * Notification buttons arrive here as start commands. PLAY_ACTION pauses while keeping the
     * notification, or resumes the loaded item through play(null, isPlayingDemo).
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && intent.getAction() != null) {
            switch (intent.getAction()) {
                case ACTION.NEXT_ACTION:
                    next();
                    break;
                case ACTION.PLAY_ACTION:
                    if (isPlaying()) pause(false);
                    else play(null, isPlayingDemo);
                    break;
                case ACTION.PREV_ACTION:
                    prev();
                    break;
                case ACTION.CLOSE_ACTION:
                    pause(true);
                    break;
            }
        }
        // From API 26, createNotification creates its channel through this manager, so the service
        // must have been started, not only bound, before the first music start. updateNotification
        // returns early while the manager is null.
        if (mNotificationManager==null)
            mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // START_STICKY asks the system to recreate the service after killing it. The intent may
        // then be null, which the check above allows for.
        return START_STICKY;
    }

    /**
     * The four button PendingIntents all use request code 0 but differ by action, so each one
     * stays distinct. The content intent reopens MainActivity without stacking a new copy on top.
     */
    private void createNotification() {

        String channelId = getPackageName();

        // Create Notification using NotificationCompat.Builder
        Intent notificationIntent = new Intent(getApplicationContext(), MainActivity.class);
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, (int) System.currentTimeMillis(),
                notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        Intent previousIntent = new Intent(this, MP.class);
        previousIntent.setAction(ACTION.PREV_ACTION);
        PendingIntent ppreviousIntent = PendingIntent.getService(this, 0,
                previousIntent, 0);

        Intent nextIntent = new Intent(this, MP.class);
        nextIntent.setAction(ACTION.NEXT_ACTION);
        PendingIntent pnextIntent = PendingIntent.getService(this, 0,
                nextIntent, 0);

        Intent iplayIntent = new Intent(this, MP.class);
        iplayIntent.setAction(ACTION.PLAY_ACTION);
        PendingIntent pplayIntent = PendingIntent.getService(this, 0,
                iplayIntent, 0);

        Intent icloseIntent = new Intent(this, MP.class);
        icloseIntent.setAction(ACTION.CLOSE_ACTION);
        PendingIntent pcloseIntent = PendingIntent.getService(this, 0,
                icloseIntent, 0);


        // The channel id is the package name. The channel is made silent, with no vibration,
        // lights or badge, and is created only while no builder exists yet.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && builder == null) {
            final NotificationChannel notificationChannel = new NotificationChannel(channelId, channelId, NotificationManager.IMPORTANCE_DEFAULT);

            notificationChannel.setDescription(channelId);
            notificationChannel.setSound(null, null);
            notificationChannel.enableVibration(false);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            mNotificationManager.createNotificationChannel(notificationChannel);
        }
        // Huawei devices on Android 5.0/5.1 don't get the media style
        boolean isHuawei = (android.os.Build.VERSION.SDK_INT == android.os.Build.VERSION_CODES.LOLLIPOP_MR1 || android.os.Build.VERSION.SDK_INT == android.os.Build.VERSION_CODES.LOLLIPOP) && Build.MANUFACTURER.toLowerCase(Locale.getDefault()).contains("huawei");


        // Action order matters: index 1 is the play or pause button that updateNotification
        // rewrites, and the compact view shows indexes 0 to 2.
        builder = new NotificationCompat.Builder(this, channelId)
                .setOngoing(true)
                .addAction(R.drawable.i_prev_notification_white, "Previous", ppreviousIntent)
                .addAction(R.drawable.i_pause_notification_white, "Pause", pplayIntent)
                .addAction(R.drawable.i_next_notification_white, "Next", pnextIntent)
                .addAction(R.drawable.i_close_notification_white, "Close", pcloseIntent)
                .setSmallIcon(R.drawable.ic_player_notification)
                .setContentIntent(pendingIntent)
                .setChannelId(channelId)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setDefaults(64)
                .setVibrate(new long[]{0})
                .setSound(null);


        if (!isHuawei) {
            builder.setStyle(new android.support.v4.media.app.NotificationCompat.MediaStyle()
                    .setShowActionsInCompactView(0, 1, 2));
        }

    }

    /**
     * Needs a non-null playingItem. It posts the notification at once, then again when Glide has
     * loaded the artwork. That second post uses whatever state the builder holds at that moment.
     */
    private void updateNotification() {

        if (builder == null || mNotificationManager == null) return;

        // A playing notification stays ongoing and shows Pause. A paused one becomes dismissible
        // and shows Play.
        if (isPlaying()) {
            builder.setOngoing(true);
            builder.mActions.get(1).icon = R.drawable.i_pause_notification_white;
            builder.mActions.get(1).title = "Pause";
        } else {
            builder.setOngoing(false);
            builder.mActions.get(1).icon = R.drawable.i_play_notification_white;
            builder.mActions.get(1).title = "Play";
        }

        // The title is the artist followed by a fixed label, and the text is the track title.
        builder.setContentTitle(getPlayingItem().getMusicArtist() + " - " + "Bravenex")
                .setContentText(getPlayingItem().getMusicTitle());
        mNotificationManager.notify(notificationId, builder.build());

        try {
            Glide.with(this)
                    .asBitmap()
                    .load(getPlayingItem().getImage())
                    .into(new SimpleTarget<Bitmap>() {
                        @Override
                        public void onResourceReady(@NonNull Bitmap resource, Transition<? super Bitmap> transition) {
                            builder.setLargeIcon(resource);
                            mNotificationManager.notify(notificationId, builder.build());
                        }
                    });
        } catch (Exception ignored) {
        }

    }


    @Override
    public void onCreate() {
        super.onCreate();
        // Publishes this instance for getInstance.
        mp = this;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        stopForeground(true);
        if (mNotificationManager != null) mNotificationManager.cancel(notificationId);
        stopPublishDuration();
        player.release();
        abandonAudioFocus();
        // Clears the static reference only if it still points to this instance, so a newer service
        // is not cleared.
        if (mp == this) mp = null;
    }

}
