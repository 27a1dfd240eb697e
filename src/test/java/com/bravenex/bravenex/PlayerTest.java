/*
 * Robolectric tests that drive the app's playback service, feed rows and download service from a
 * simulated phone against an in-memory server whose state each test seeds. The post helper
 * registers a playable MP3 or MP4 with that server. The steps helper turns scripted taps, waits
 * and notification actions into UI events. Assertions then read the service's state, the playback
 * log, the Realm store, the shadowed Android services and the files the downloads write. The
 * @Before hook runs ahead of every test so no fragment instance or back stack carries over from
 * the previous test.
 */
package com.bravenex.bravenex;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.SeekBar;
import android.widget.TextView;

import com.bravenex.bravenex.main.MainActivity;
import com.bravenex.bravenex.main.fragments.HomeFragment;
import com.bravenex.bravenex.models.Download;
import com.bravenex.bravenex.models.Post;
import com.bravenex.bravenex.player.MP;
import com.bravenex.bravenex.utility.DownloadService;
import com.bravenex.bravenex.utility.FilePathUtils;
import com.bravenex.bravenex.utility.Utils;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;

import io.realm.Realm;
import standin.device.Phone;
import standin.device.PhonePlayer;
import standin.server.State;
import standin.server.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Issue 14: the player, background music and downloads (jobs 9, 10, 44-47). */
@Config(qualifiers = "w360dp-h800dp")
public class PlayerTest extends AppTest {
    static final String MEDIA = "https://media-host.example/posts/";

    /** A post of u's with a file the server serves: an MP3 of 32 kbps frames, or an MP4 with only a movie header. */
    static State.Post post(State.User u, String title, int seconds, boolean video) {
        // The shared post helper takes a type code: 2 for a video post and 0 for an audio one. The
        // title and duration are set on the returned server post.
        State.Post p = post(u, video ? 2 : 0, "");
        p.title = title;
        p.duration = String.valueOf(seconds);
        String name = u.id + "/" + p.id + (video ? ".mp4" : ".mp3");
        // The video payload is a 32-byte mvhd box: size, type, three zero words (version/flags,
        // creation, modification), timescale 1000 and duration seconds*1000, so it reads back as
        // `seconds` seconds. The audio payload is 4000 bytes per second, because 32 kbps is 4000
        // bytes/s; 120 s gives 480000 bytes.
        byte[] b = video ? ByteBuffer.allocate(32).putInt(32).put("mvhd".getBytes()).putInt(0).putInt(0).putInt(0)
                .putInt(1000).putInt(seconds * 1000).array() : new byte[seconds * 4000];
        // A 32 kbps, 44.1 kHz layer 3 frame is 144*32000/44100 ≈ 104 bytes, so a header every 104
        // bytes tiles the file with frames whose count matches the duration. The !video guard
        // skips the loop for MP4 payloads.
        for (int i = 0; !video && i < b.length; i += 104) { // frame headers FF FB 10: MPEG-1 layer 3, 32 kbps, 44.1 kHz
            b[i] = -1;
            b[i + 1] = (byte) 0xFB;
            b[i + 2] = 0x10;
        }
        // The file is keyed by user id and post id, the same path the expected playback strings
        // rebuild.
        StubServer.MEDIA.put(name, b);
        if (video) p.videoFile = MEDIA + name;
        else p.musicFile = MEDIA + name;
        return p;
    }

    /** The app's statics outlive a test in Robolectric's sandbox; each test's phone starts the app afresh. */
    @Before
    public void freshProcess() {
        // Clearing these statics together with the back stack lets the next test's startAs build
        // its fragments anew.
        HomeFragment.homeFragmentInstance = HomeFragment.profileFragmentInstance = null;
        MainActivity.clearBackStack();
    }

    static MP mp(Phone phone) {
        return ((MainActivity) phone.activity()).mp;
    }

    /** Lets the phone run until done holds: the app's network answers and the download run in the background. */
    static void until(Phone phone, BooleanSupplier done) {
        // Each round advances the phone once. Fifty rounds is the cap, so a condition that never
        // holds ends the wait quietly and the test's assertions report the failure instead.
        for (int i = 0; i < 50 && !done.getAsBoolean(); i++) phone.settle(0);
    }

    /** Starts the app as u once u's feed shows. */
    static Phone open(State.User u) {
        Phone phone = startAs(u);
        // The feed shows each poster's username in brackets, so seeing u's name means the first
        // page has loaded.
        until(phone, () -> phone.texts().contains("[" + u.username + "]"));
        return phone;
    }

    static Post stored(int id) {
        // This reads the app's own Realm store, where a finished download saves the post. It
        // returns null until then.
        return Realm.getDefaultInstance().where(Post.class).equalTo("postId", id).findFirst();
    }

    static String playing(MP mp) {
        // It returns null whenever nothing is playing, so a single assertNull covers both pause
        // and stop.
        return mp.isPlaying() ? mp.getPlayingItem().getMusicTitle() : null;
    }

    @Test
    public void job9PlaysAnAudioPostInFullWithTheAdBeforeIt() throws Exception {
        State.User u = user("ali");
        State.Post p = post(u, "Song", 120, false);
        // The ad record has to exist before the app opens so that the feed's first play is
        // preceded by the ad.
        State.ads.add(Map.of("id", 7, "fileName", MEDIA + "0/cover.png"));
        Phone phone = open(u);
        steps(phone, "tap img_play", "press img_double_tap_like_heart");
        assertEquals(Set.of(u.id), p.listeners);
        assertEquals("Song", playing(mp(phone)));
        // The playback log reads as url, request headers, then duration. An empty header map means
        // the whole file was requested, and 120000 ms is the full 120 s.
        assertEquals(MEDIA + u.id + "/" + p.id + ".mp3 {} 120000 ms", PhonePlayer.played);
        // The first intent sent outside the app is the ad's visit link, built from the ad id 7.
        assertEquals("https://social.example/web/visit-advertisement-url/7", phone.outside().get(0).getDataString());
        steps(phone, "tap img_playing_item", "wait 5000"); // the ad's time ends while the feed is left for the player
    }

    @Test
    public void job9PlaysThe30SecondPreviewFromTheMiddleOfTheFile() throws Exception {
        State.User u = user("demo");
        State.Post p = post(u, "Song", 120, false);
        Phone phone = open(u);
        steps(phone, "tap img_play_demo");
        assertTrue(mp(phone).isPlayingDemo());
        assertEquals("Song", playing(mp(phone)));
        // The 120 s file is 480000 bytes, so the preview starts at the middle, 240000, and spans
        // 30 s * 4000 = 120000 bytes, ending at 360000. The player is told 30000 ms.
        assertEquals(MEDIA + u.id + "/" + p.id + ".mp3 {Range=bytes=240000-360000} 30000 ms", PhonePlayer.played);
    }

    @Test
    public void job10PlaysAVideoPostInPlaceOfItsImage() throws Exception {
        State.User u = user("vid");
        State.Post p = post(u, "Clip", 10, true);
        Phone phone = open(u);
        steps(phone, "tap img_play");
        // Playing a video post marks the user as a viewer rather than a listener, unlike job9.
        assertEquals(Set.of(u.id), p.viewers);
        assertTrue(mp(phone).isPlaying());
        assertEquals(MEDIA + u.id + "/" + p.id + ".mp4 {} 10000 ms", PhonePlayer.played);
        assertTrue(phone.find("vv_post_video").isShown());
        // Once the video view takes the row's place, the preview button is hidden.
        assertFalse(phone.activity().findViewById(R.id.img_play_demo).isShown());
    }

    @Test
    public void job44ThePlayerScreenControlsThePlayer() throws Exception {
        State.User u = user("pl");
        // The posts are created as One, Two, Three. The assertions below expect the feed to play
        // the newest first, so the order is Three, Two, One.
        for (String t : new String[]{"One", "Two", "Three"}) post(u, t, 100, false);
        Phone phone = open(u);
        MP mp = mp(phone);
        // Starting from Three, two taps on next land on One.
        steps(phone, "tap img_play", "tap img_playing_item", "tap img_next", "tap img_next");
        assertEquals("One", playing(mp));
        // Previous goes back to Two, then tapping Three's title in the player list jumps straight
        // to it.
        steps(phone, "tap img_prev", "tap-text Three");
        assertEquals("Three", playing(mp));
        steps(phone, "tap img_repeat_mode", "wait 1000", "press seek_bar 50", "wait 1000");
        assertEquals(MP.RepeatModes.ONE, mp.getRepeatMode());
        int at = ((SeekBar) phone.find("seek_bar")).getProgress() / 1000;
        // The seek put playback at 50 s and a further second passed. The range allows for timing
        // slack while still proving the seek took effect.
        assertTrue(at >= 50 && at <= 60);
        steps(phone, "tap img_play");
        assertNull(playing(mp));
    }

    @Test
    public void job45MusicGoesOnWithoutTheAppAndTheNotificationDrivesIt() throws Exception {
        State.User u = user("bg");
        for (String t : new String[]{"One", "Two"}) post(u, t, 100, false);
        Phone phone = open(u);
        MP mp = mp(phone);
        // Back closes the activity, but the service keeps playing Two, the newest post.
        steps(phone, "tap img_play", "back");
        assertNull(phone.activity());
        assertEquals("Two", playing(mp));
        steps(phone, "notification Next");
        assertEquals("One", playing(mp));
        steps(phone, "notification Pause");
        assertNull(playing(mp));
        // Resume plays One again, and Previous from One returns to Two.
        steps(phone, "notification Play", "notification Previous");
        assertEquals("Two", playing(mp));
        steps(phone, "notification Close");
        assertNull(playing(mp));
        // Close both stops playback and removes the notification.
        assertTrue(phone.notifications().isEmpty());
    }

    @Test
    public void job46DownloadsAnAudioPostForOfflineUse() throws Exception {
        State.User u = user("dl");
        State.Post p = post(u, "Song", 20, false);
        Phone phone = open(u);
        steps(phone, "tap img_download");
        until(phone, () -> stored(p.id) != null);
        Post stored = stored(p.id);
        assertTrue(phone.texts().contains(phone.activity().getString(R.string.la_download_completed)));
        assertEquals(FilePathUtils.getMusicFolder() + p.id + ".mp3", stored.getMusicFile());
        // A 20 s post is 20 * 4000 = 80000 bytes, so this length proves the whole file was
        // written.
        assertEquals(80000, new File(stored.getMusicFile()).length());
        assertFalse(phone.activity().findViewById(R.id.img_download).isShown());
        // The completion message offers a show action, which opens the player screen on the
        // downloaded song.
        steps(phone, "tap-text " + phone.activity().getString(R.string.show));
        assertEquals("PlayerFragment", phone.topFragment());
        assertTrue(phone.texts().contains("[Song]"));
    }

    @Test
    public void job47PlaysAndDeletesADownloadedPost() throws Exception {
        State.User u = user("lib");
        State.Post p = post(u, "Kept", 20, false);
        Realm realm = Realm.getDefaultInstance();
        realm.beginTransaction();
        // Emptying the store first leaves the downloaded post as the only entry in the downloads
        // list.
        realm.where(Post.class).findAll().deleteAllFromRealm();
        realm.commitTransaction();
        Phone phone = open(u);
        steps(phone, "tap img_download");
        until(phone, () -> stored(p.id) != null);
        steps(phone, "tab 4", "tap btn_downloads", "tap-text Kept");
        File file = new File(FilePathUtils.getMusicFolder() + p.id + ".mp3");
        // The downloaded copy plays from the local file, so the playback log holds the file path
        // rather than a server URL.
        assertEquals(file + " {} 20000 ms", PhonePlayer.played);
        assertEquals(MP.PlaylistTypes.DOWNLOADED, mp(phone).getCurrentListType());
        steps(phone, "tap img_options", "tap-text " + phone.activity().getString(R.string.delete));
        assertFalse(file.exists());
        assertNull(stored(p.id));
        // Deleting removes the file, the Realm record and the row in the list.
        assertFalse(phone.texts().contains("[Kept]"));
    }

    @Test
    public void completionMovesOnByTheRepeatModeAndPreviousStopsAtTheTop() throws Exception {
        State.User u = user("rep");
        for (String t : new String[]{"One", "Two"}) post(u, t, 100, false);
        Phone phone = open(u);
        MP mp = mp(phone);
        // With only two posts the list type is SINGLE. Finishing Two moves on to One.
        steps(phone, "tap img_play", "play-to-end");
        assertEquals(MP.PlaylistTypes.SINGLE, mp.getCurrentListType());
        assertEquals("One", playing(mp));
        steps(phone, "play-to-end");
        // Once One ends, the list has nowhere left to go in the default repeat mode, so playback
        // stops.
        assertNull(playing(mp));
        mp.setRepeatMode(MP.RepeatModes.ONE);
        mp.play(mp.getPlayingItem());
        // Repeat ONE replays the same song when it ends.
        steps(phone, "play-to-end");
        assertEquals("One", playing(mp));
        mp.setRepeatMode(MP.RepeatModes.ALL);
        steps(phone, "play-to-end");
        // Repeat ALL wraps around from the last item, One, back to Two.
        assertEquals("Two", playing(mp));
        mp.prev();
        // Two is the top of the list, so previous keeps it playing instead of wrapping.
        assertEquals("Two", playing(mp));
    }

    @Test
    public void aFeedOfFiveOrMorePlaysAsHomeAndAProfileAsProfile() throws Exception {
        State.User u = user("five");
        // Five posts is the smallest feed the test's name gives for HOME. Smaller feeds play as
        // SINGLE, as in the test above.
        for (int i = 0; i < 5; i++) post(u, "Song" + i, 100, false);
        Phone phone = open(u);
        steps(phone, "tap img_play");
        assertEquals(MP.PlaylistTypes.HOME, mp(phone).getCurrentListType());
        // Tab 4 is my own profile. Its list view plays from the profile's posts, all five of them.
        steps(phone, "tab 4", "tap btn_list_view", "tap img_play");
        assertEquals(MP.PlaylistTypes.PROFILE, mp(phone).getCurrentListType());
        assertEquals(5, mp(phone).getCurrentList().size());
    }

    @Test
    public void aPreviewThatWouldPassTheEndPlaysTheWholeFile() throws Exception {
        State.User u = user("short");
        State.Post p = post(u, "Short", 40, false);
        Phone phone = open(u);
        steps(phone, "tap img_play_demo");
        // A 40 s file is 160000 bytes. A preview from the middle, 80000 + 120000 = 200000, would
        // pass the end, so the whole 40 s is played with no Range header.
        assertEquals(MEDIA + u.id + "/" + p.id + ".mp3 {} 40000 ms", PhonePlayer.played);
    }

    @Test
    public void secondsToTimerShowsHoursOnlyWhenThereAreAny() {
        assertEquals("00:00", Utils.secondsToTimer(0));
        assertEquals("01:15", Utils.secondsToTimer(75));
        // 3725 s is 1 h 2 min 5 s, so the hour field appears without padding while minutes and
        // seconds stay two digits.
        assertEquals("1:02:05", Utils.secondsToTimer(3725));
    }

    @Test
    public void downloadServiceSavesUnderTheLastUrlSegmentAndReportsProgressUpTo100() {
        State.User u = user("ds");
        State.Post p = post(u, "Song", 50, false);
        List<Integer> progress = new ArrayList<>();
        // Every progress broadcast from the service is recorded, so both the final value and the
        // order can be checked.
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new android.content.BroadcastReceiver() {
            @Override
            public void onReceive(android.content.Context c, Intent i) {
                progress.add(((Download) i.getParcelableExtra("download")).getProgress());
            }
        }, new android.content.IntentFilter(DownloadService.DOWNLOADING_INTENT));
        // The service's handler is called directly on the test thread, so the download finishes
        // before the next line.
        Robolectric.buildService(DownloadService.class).create().get().onHandleIntent(new Intent().putExtra("url", p.musicFile));
        // Idling the main looper delivers the broadcasts the service posted to it.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(100, (int) progress.get(progress.size() - 1));
        // Progress never goes backwards from one broadcast to the next.
        for (int i = 1; i < progress.size(); i++) assertTrue(progress.get(i - 1) <= progress.get(i));
        // 50 s * 4000 = 200000 bytes, saved under the post id taken from the last URL segment.
        assertEquals(200000, new File(FilePathUtils.getMusicFolder(), p.id + ".mp3").length());
    }

    @Test
    public void aDownloadAfterTheMainScreenIsRecreatedReachesOnlyTheNewScreen() throws Exception {
        State.User u = user("turn");
        State.Post p = post(u, "Song", 20, false);
        Phone phone = open(u);
        MainActivity old = (MainActivity) phone.activity();
        // Recreating the activity gives a new MainActivity while the old instance stays reachable
        // for the final check.
        old.recreate();
        until(phone, () -> phone.activity() != old && phone.texts().contains("[" + u.username + "]"));
        steps(phone, "tap img_download");
        until(phone, () -> stored(p.id) != null);
        assertTrue(phone.texts().contains(phone.activity().getString(R.string.la_download_completed)));
        // The old screen's cancel label is unchanged, which shows the completion reached only the
        // new screen.
        assertEquals(old.getString(R.string.cancel), ((TextView) old.findViewById(R.id.txt_cancel_download)).getText().toString());
    }

    /** The service's media player: what it was last handed is what is heard. */
    static android.media.MediaPlayer player(MP mp) throws Exception {
        // MP exposes no getter for its MediaPlayer, so the private field is read by reflection.
        java.lang.reflect.Field f = MP.class.getDeclaredField("player");
        f.setAccessible(true);
        return (android.media.MediaPlayer) f.get(mp);
    }

    static org.robolectric.shadows.ShadowAudioManager audio(MP mp) {
        // The audio shadow records focus requests and abandonments, which the focus tests check.
        return shadowOf((android.media.AudioManager) mp.getSystemService(android.content.Context.AUDIO_SERVICE));
    }

    @Test
    public void aSongThatBrokeOffPlaysAgainWhenTappedAgain() throws Exception {
        State.User u = user("err");
        post(u, "Song", 100, false);
        Phone phone = open(u);
        MP mp = mp(phone);
        steps(phone, "tap img_play");
        // Firing the error listener imitates a stream that breaks off during playback.
        shadowOf(player(mp)).invokeErrorListener(android.media.MediaPlayer.MEDIA_ERROR_UNKNOWN, 0); // the stream breaks off
        assertNull(playing(mp));
        steps(phone, "tap img_play");
        assertEquals("Song", playing(mp));
    }

    @Test
    public void playAsksForTheSoundAgainOnceAnotherAppTookItForGood() throws Exception {
        State.User u = user("focus");
        post(u, "Song", 100, false);
        Phone phone = open(u);
        MP mp = mp(phone);
        steps(phone, "tap img_play");
        org.robolectric.shadows.ShadowAudioManager.AudioFocusRequest asked = audio(mp).getLastAudioFocusRequest();
        asked.listener.onAudioFocusChange(android.media.AudioManager.AUDIOFOCUS_LOSS); // another app takes the sound for good
        assertNull(playing(mp));
        steps(phone, "tap img_play");
        assertEquals("Song", playing(mp));
        // A fresh focus request must be made after the loss; reusing the old one fails this check.
        assertNotSame(asked, audio(mp).getLastAudioFocusRequest());
    }

    @Test
    public void aPreviewTappedBeforeTheLastOneStartedPlaysTheLaterOne() throws Exception {
        State.User u = user("two");
        for (String t : new String[]{"One", "Two"}) post(u, t, 120, false);
        Phone phone = open(u);
        MP mp = mp(phone);
        steps(phone, "tap img_play");
        // EMULATE makes the shadow enforce MediaPlayer's state rules, so a call in the wrong state
        // surfaces as it would on a device.
        shadowOf(player(mp)).setInvalidStateBehavior(org.robolectric.shadows.ShadowMediaPlayer.InvalidStateBehavior.EMULATE); // strict, as a phone's
        List<Post> list = mp.getCurrentList();
        // Passing true starts a preview, which first fetches the file header over the network.
        mp.play(list.get(1), true);
        // Its header request is answered, and the answer waits for the main thread.
        while (Thread.getAllStackTraces().keySet().stream().anyMatch(t -> t.getName().startsWith("OkHttp http")
                || t.getName().equals("OkHttp Dispatcher") && t.getState() == Thread.State.RUNNABLE)) Thread.sleep(10);
        mp.play(list.get(0), true);
        // Settling runs the stale answer after the later request. The check below then expects the
        // later preview's file to be the player's source.
        phone.settle(0);
        assertEquals(org.robolectric.shadows.util.DataSource.toDataSource(list.get(0).getMusicFile()), shadowOf(player(mp)).getDataSource());
    }

    @Test
    public void leavingTheAppWithTheSongPausedFreesThePlayerAndTheSound() throws Exception {
        State.User u = user("bye");
        post(u, "Song", 100, false);
        Phone phone = open(u);
        MP mp = mp(phone);
        // The app sees MP among the running services only through this faked list.
        android.app.ActivityManager.RunningServiceInfo running = new android.app.ActivityManager.RunningServiceInfo(); // the phone lists the started player
        running.service = new android.content.ComponentName(mp, MP.class);
        shadowOf((android.app.ActivityManager) mp.getSystemService(android.content.Context.ACTIVITY_SERVICE)).setServices(List.of(running));
        // Play, pause, then back: leaving the app with the song paused.
        steps(phone, "tap img_play", "tap img_play", "back");
        // The END state means the player was released, not merely stopped.
        assertEquals(org.robolectric.shadows.ShadowMediaPlayer.State.END, shadowOf(player(mp)).getState());
        assertNotNull(audio(mp).getLastAbandonedAudioFocusRequest());
    }

    @Test
    public void aDownloadTheServerDoesNotHaveIsReportedAsAnError() {
        List<String> got = new ArrayList<>();
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new android.content.BroadcastReceiver() {
            @Override
            public void onReceive(android.content.Context c, Intent i) {
                got.add(i.getAction());
            }
        }, new android.content.IntentFilter("err"));
        // No media is stored under this key, so the server fails the request.
        Robolectric.buildService(DownloadService.class).create().get().onHandleIntent(new Intent().putExtra("url", MEDIA + "0/gone.mp3"));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // Exactly one broadcast, with the action "err", is expected.
        assertEquals(List.of("err"), got);
    }

    @Test
    public void theAdsEndRestoresNoImageInARowThatShowsAnotherPostByThen() throws Exception {
        State.User u = user("row");
        // A solid red bitmap is used so the check at the end can tell a red post's image from
        // anything else at a glance.
        android.graphics.Bitmap red = android.graphics.Bitmap.createBitmap(40, 40, android.graphics.Bitmap.Config.ARGB_8888);
        red.eraseColor(android.graphics.Color.RED);
        java.io.ByteArrayOutputStream png = new java.io.ByteArrayOutputStream();
        red.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, png);
        StubServer.MEDIA.put(u.id + "/red.png", png.toByteArray());
        // Seven image posts are older than the song, giving enough rows to scroll the song's row
        // out of view and have it reused.
        for (int i = 0; i < 7; i++) AppTest.post(u, 1, "red " + i).image = MEDIA + u.id + "/red.png";
        post(u, "Song", 120, false); // grey, the newest
        State.ads.add(Map.of("id", 7, "fileName", MEDIA + "0/cover.png"));
        Phone phone = open(u);
        // The reference is taken before playing, so it is the song row's view, later reused for a
        // red post.
        android.widget.ImageView image = (android.widget.ImageView) phone.find("img_post_image");
        steps(phone, "tap img_play");
        android.support.v7.widget.RecyclerView list = (android.support.v7.widget.RecyclerView) phone.find("rv_posts");
        // Scrolling three list heights recycles the song's row for a red post.
        list.scrollBy(0, list.getHeight() * 3); // the song's row is used for a red post
        phone.settle(0);
        // Five seconds lets the ad's timer run out while the row shows the red post.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(5));
        phone.settle(0);
        assertTrue(image.isShown());
        android.graphics.Bitmap shown = ((android.graphics.drawable.BitmapDrawable) image.getDrawable()).getBitmap();
        // The reused row still shows red at its centre, so the ad's end did not put the song's
        // image back.
        assertEquals(android.graphics.Color.RED, shown.getPixel(shown.getWidth() / 2, shown.getHeight() / 2));
    }

    @Test
    public void aVideoRowHoldsOneSurfaceCallbackHoweverOftenPlayIsTapped() throws Exception {
        State.User u = user("clips");
        post(u, "Clip", 10, true);
        Phone phone = open(u);
        steps(phone, "tap img_play", "tap img_play", "tap img_play");
        android.view.SurfaceView video = (android.view.SurfaceView) phone.activity().findViewById(R.id.vv_post_video);
        // Three taps on the same row leave exactly one SurfaceHolder callback, not one per tap.
        assertEquals(1, shadowOf(video).getFakeSurfaceHolder().getCallbacks().size());
    }
}
