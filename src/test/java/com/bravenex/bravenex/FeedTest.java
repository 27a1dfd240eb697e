/*
 * Robolectric tests for the home feed and the post cards, followed by tests of the rules they rely
 * on. Each scenario test seeds users, follows, posts, tags, products or notifications into the
 * shared State, starts the app as one user, drives it with text steps and checks the screen, the
 * feed adapter or State itself. Removing the current user from State.users makes the server refuse
 * requests, which lets tests trigger failed loads and rolled-back likes. The rule tests call the
 * adapter, HomeFragment and TagHelper directly.
 */
package com.bravenex.bravenex;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.bravenex.bravenex.main.adapters.HomeMLRecyclerAdapter;
import com.bravenex.bravenex.main.fragments.AddNewPostFragment;
import com.bravenex.bravenex.main.fragments.HomeFragment;
import com.bravenex.bravenex.models.User;
import com.bravenex.bravenex.models.UserTag;
import com.bravenex.bravenex.types.DataLoadingState;
import com.bravenex.bravenex.utility.DoublePoint;
import com.bravenex.bravenex.utility.TagHelper;
import com.google.gson.Gson;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.robolectric.shadows.ShadowProcess;

import java.util.ArrayList;
import java.util.Collections;

import standin.device.Phone;
import standin.server.State;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Issue 8: the home feed and what a post card offers (jobs 8, 11-19), then the rules they rest on. */
public class FeedTest extends AppTest {

    /**
     * The point is built as lenient JSON such as "{x:80,y:5}"; JsonParser accepts the unquoted
     * keys.
     */
    private static State.Tag tag(int id, int x, int y) {
        State.Tag t = new State.Tag();
        t.id = id;
        t.point = new JsonParser().parse("{x:" + x + ",y:" + y + "}");
        return t;
    }

    private static void follow(State.User a, State.User b) {
        // Same "follower>followee" key format the feed reads from State.follows.
        State.follows.add(a.id + ">" + b.id);
    }

    private static String text(Phone phone, String id) {
        return ((TextView) phone.find(id)).getText().toString();
    }

    private static String option(Phone phone, int id) {
        // Builds a tap-text step from a string resource, the label of a card option.
        return "tap-text " + phone.activity().getString(id);
    }

    private static HomeMLRecyclerAdapter list(Phone phone) {
        return (HomeMLRecyclerAdapter) ((RecyclerView) phone.find("rv_posts")).getAdapter();
    }

    private static HomeFragment feed(Phone phone) {
        // The fragment in fl_main is cast to HomeFragment, so this holds only while the home tab
        // is showing.
        return (HomeFragment) ((android.support.v4.app.FragmentActivity) phone.activity()).getSupportFragmentManager()
                .findFragmentById(R.id.fl_main);
    }

    @Test
    public void homeFeedShowsFollowedPostsNewestFirstPagedWithRetryRefreshAndSuggestions() throws Exception {
        State.User me = user("me"), friend = user("friend"), stranger = user("stranger");
        follow(me, friend);
        follow(friend, stranger); // suggested first: a friend follows him
        post(stranger, 1, "not followed");
        // Even i goes to friend and odd i to me, so post10 is friend's and the newest.
        for (int i = 0; i < 11; i++) post(i % 2 == 0 ? friend : me, 1, "post" + i);
        Phone phone = startAs(me);
        assertTrue(phone.texts().contains(friend.username + " : post10"));
        State.users.remove(me.id); // the server turns the next page down
        // With the user gone every next-page load fails, so the swipes end at the retry button.
        for (int i = 0; i < 10; i++) phone.step("swipe rv_posts up");
        State.users.put(me.id, me);
        steps(phone, "tap img_retry", "swipe rv_posts up");
        assertTrue(phone.texts().contains(friend.username + " : post0"));
        // 12 items are one header row plus the 11 posts from me and friend; the stranger's post is
        // not in the feed.
        assertEquals(12, list(phone).getItemCount());
        steps(phone, "tab 0");
        post(friend, 1, "fresh");
        // A downward swipe refreshes, bringing in the post made after the feed loaded.
        steps(phone, "swipe rv_posts down");
        assertTrue(phone.texts().contains(friend.username + " : fresh"));
        // The stranger is tapped by name in the suggestions, where he shows because a friend
        // follows him.
        steps(phone, "tap-text " + stranger.username);
        // The profile's username text carries a trailing space.
        assertEquals(stranger.username + " ", text(phone, "txt_username"));
    }

    @Test
    public void heartLikesAndUnlikesWhileADoubleTapOnlyLikes() throws Exception {
        State.User me = user("me");
        State.Post p = post(me, 1, "mine");
        Phone phone = startAs(me);
        steps(phone, "tap img_like");
        assertEquals("1", text(phone, "txt_likes_count"));
        assertTrue(phone.find("img_like").isActivated() && p.likes.contains(me.id));
        steps(phone, "tap img_like");
        assertEquals("0", text(phone, "txt_likes_count"));
        assertTrue(p.likes.isEmpty());
        // Two double taps leave one like: a double tap never removes a like, unlike the heart.
        steps(phone, "double-tap img_double_tap_like_heart", "double-tap img_double_tap_like_heart");
        assertEquals("1", text(phone, "txt_likes_count"));
        assertTrue(p.likes.contains(me.id));
    }

    @Test
    public void aTapOnAnImageShowsItsTagsThatOpenTheProfileOrTheProducts() throws Exception {
        State.User me = user("me"), tagged = user("tagged");
        State.Product lamp = new State.Product();
        lamp.id = State.next();
        lamp.userId = me.id;
        lamp.fields = new JsonParser().parse("{name:'Lamp',brand:'Acme',model:'L1',price:'100',discount:'10'}").getAsJsonObject();
        lamp.images.add("https://media-host.example/posts/0/cover.png");
        State.products.put(lamp.id, lamp);
        State.Post p = post(me, 1, "tagged");
        // Tag points are percentages of the image width: the user tag sits at x 80, y 5 and the
        // product tag at x 20, y 90.
        p.userTags.add(tag(tagged.id, 80, 5));
        p.productTags.add(tag(lamp.id, 20, 90));
        Phone phone = startAs(me);
        // Pressing the image shows its tags, and the tag label with the username opens that
        // profile.
        steps(phone, "press img_double_tap_like_heart", "tap-text " + tagged.username);
        assertEquals(tagged.username + " ", text(phone, "txt_username"));
        // The product tag is labelled with the name, brand and model joined by spaces.
        steps(phone, "back", "press img_double_tap_like_heart", "tap-text Lamp Acme L1");
        assertEquals("ProductsListFragment", phone.topFragment());
        // The list shows 90 next to the price of 100, which is that price less the discount of 10.
        assertTrue(phone.texts().contains("[90] [100]"));
    }

    @Test
    public void aNotificationOpensOnePostAndAHeldThumbnailPeeksAndLikes() throws Exception {
        State.User me = user("me"), friend = user("friend");
        State.Post p = post(me, 1, "liked one");
        p.likes.add(friend.id);
        State.Notif n = new State.Notif();
        n.id = State.next();
        n.to = me.id;
        n.from = friend.id;
        n.type = 1;
        n.postId = p.id;
        n.text = "liked your post.";
        State.notifs.add(n);
        Phone phone = startAs(me);
        // Tab 3 lists the notification; tapping its image opens a list with one header row and the
        // one post.
        steps(phone, "tab 3", "tap img_post_image");
        assertTrue(phone.texts().contains(me.username + " : liked one"));
        assertEquals(2, list(phone).getItemCount());
        // On the profile grid, holding a thumbnail opens a peek that shows the owner.
        steps(phone, "tab 4", "finger-down img_post_image");
        assertTrue(phone.texts().contains("[" + me.username + "]"));
        // Sliding onto the like icon while still holding shows the like label; lifting the finger
        // does the like.
        steps(phone, "slide img_like");
        assertTrue(phone.texts().contains(phone.activity().getString(R.string.like)));
        steps(phone, "lift");
        assertTrue(p.likes.contains(me.id));
    }

    @Test
    public void deletingMyPostTakesItOutOfEveryList() throws Exception {
        State.User me = user("me");
        State.Post p = post(me, 1, "going");
        Phone phone = startAs(me);
        steps(phone, "tab 4", "tab 0");
        // Two items are the header row and the one post.
        assertEquals(2, list(phone).getItemCount());
        steps(phone, "tap img_options", option(phone, R.string.delete));
        assertFalse(State.posts.contains(p));
        assertEquals(1, list(phone).getItemCount());
        steps(phone, "tab 4");
        // The profile list has dropped the post too, not just the home feed.
        assertEquals(1, list(phone).getItemCount());
    }

    @Test
    public void editingMyPostChangesItsCaptionAndKeepsItsTags() throws Exception {
        State.User me = user("me"), tagged = user("tagged");
        State.Post p = post(me, 1, "old words");
        p.userTags.add(tag(tagged.id, 25, 75));
        Phone phone = startAs(me);
        steps(phone, "tap img_options", option(phone, R.string.edit), "type edt_caption new words", "tap btn_apply");
        assertEquals("new words", p.caption);
        assertEquals(tagged.id, p.userTags.get(0).id);
        // The x stays within 0.5 of 25 after the tag goes through pixels and back.
        assertEquals(25, p.userTags.get(0).point.getAsJsonObject().get("x").getAsDouble(), 0.5);
        assertTrue(phone.texts().contains(me.username + " : new words"));
    }

    @Test
    public void reportingAPostSendsTheReason() throws Exception {
        State.User me = user("me"), friend = user("friend");
        follow(me, friend);
        State.Post p = post(friend, 1, "rude");
        Phone phone = startAs(me);
        steps(phone, "tap img_options", option(phone, R.string.report), "type edt_description spam", "tap btn_send");
        assertEquals("HomeFragment", phone.topFragment());
        // The report reaches the server's inbox with the reason and the post id as a string.
        assertTrue(State.inbox.stream().anyMatch(m -> m.get("reason").equals("spam") && m.get("post_id").equals(String.valueOf(p.id))));
    }

    @Test
    public void repostingAddsTheOwnersPostToMine() throws Exception {
        State.User me = user("me"), friend = user("friend");
        follow(me, friend);
        post(friend, 1, "worth it");
        Phone phone = startAs(me);
        steps(phone, "tap img_options", option(phone, R.string.add_to_my_posts), "tab 4", "tap img_post_image");
        assertTrue(phone.texts().contains("Shared : " + friend.username));
        // The repost is a new post owned by me, added last in State.posts.
        assertEquals(me.id, State.posts.get(State.posts.size() - 1).userId);
    }

    @Test
    public void sharingHandsTheLinkToAnotherAppAndCopyingPutsItOnTheClipboard() throws Exception {
        State.User me = user("me");
        State.Post p = post(me, 1, "look");
        Phone phone = startAs(me);
        steps(phone, "tap img_options", option(phone, R.string.share), "tap img_options", option(phone, R.string.copy_share_link));
        // Share hands a chooser to another app; the send intent it wraps holds the link text
        // ending with the post id.
        Intent send = phone.outside().get(0).getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).endsWith("share_url=" + p.id));
        ClipboardManager clipboard = (ClipboardManager) phone.activity().getSystemService(Context.CLIPBOARD_SERVICE);
        assertTrue(clipboard.getPrimaryClip().getItemAt(0).getText().toString().endsWith("share_url=" + p.id));
    }

    @Test
    public void aHashtagOpensTheTagsPostsAndAMentionTheProfile() throws Exception {
        State.User me = user("me"), friend = user("friend");
        post(friend, 1, "about #cats");
        post(friend, 1, "about dogs");
        post(me, 1, "hi @" + friend.username + " see #cats");
        Phone phone = startAs(me);
        steps(phone, "tap-link #cats");
        // Three items are the header row and the two posts with #cats; "about dogs" is left out.
        assertEquals(3, list(phone).getItemCount());
        steps(phone, "back", "tap-link @" + friend.username);
        assertEquals(friend.username + " ", text(phone, "txt_username"));
    }

    // Rules

    @Test
    public void theListHasAHeaderRowThenPostsAsCardsOnHomeAndAsAGridOnAProfile() throws Exception {
        State.User me = user("me");
        post(me, 1, "one");
        Phone phone = startAs(me);
        // Row 0 is a header row of suggestions on home, and posts use view type 0 there.
        assertEquals(HomeMLRecyclerAdapter.SUGGESTIONS_VIEW_TYPE, list(phone).getItemViewType(0));
        assertEquals(0, list(phone).getItemViewType(1));
        steps(phone, "tab 4");
        assertEquals(HomeMLRecyclerAdapter.PROFILE_VIEW_TYPE, list(phone).getItemViewType(0));
        // On a profile the header is the profile row, and posts use view type 1, the grid.
        assertEquals(1, list(phone).getItemViewType(1));
    }

    @Test
    public void aLikeTheServerRefusesIsRolledBack() throws Exception {
        State.User me = user("me");
        State.Post p = post(me, 1, "soon gone");
        Phone phone = startAs(me);
        // With the post gone from State the server refuses the like, so the optimistic like is
        // undone.
        State.posts.remove(p);
        steps(phone, "tap img_like");
        assertFalse(phone.find("img_like").isActivated());
        assertEquals("0", text(phone, "txt_likes_count"));
    }

    @Test
    public void anEmptyPageStopsPaging() throws Exception {
        State.User me = user("me");
        post(me, 1, "only");
        Phone phone = startAs(me);
        // The first page already returned everything, so the feed is at its end right after start.
        assertEquals(DataLoadingState.REACHED_END, feed(phone).getLoadingState());
        post(me, 1, "later");
        steps(phone, "swipe rv_posts up");
        // Paging has stopped, so the later post is not fetched: still the header row and one post.
        assertEquals(2, list(phone).getItemCount());
    }

    @Test
    public void tagPointsGoBetweenPixelsAndPercentOfTheImageWidth() {
        // Both axes scale by the width: 33.3 percent of 1080 is 359.64, given as 359, and 50
        // percent is 540.
        assertEquals(new Point(359, 540), TagHelper.convertPercentagePointToPixel(new DoublePoint(33.3, 50), 1080));
        // 270 and 540 over a width of 1080 give 25 and 50 percent.
        DoublePoint percent = TagHelper.convertPixelPointToPercentage(new Point(270, 540), 1080);
        assertEquals(25, percent.getX(), 0);
        assertEquals(50, percent.getY(), 0);
        // Pixel point (540, 108) on a width of 1080 becomes (50, 10) percent; the upload copy
        // keeps the user's id 7 but not the username.
        ArrayList<UserTag> upload = TagHelper.getUserTagsInPercent(new ArrayList<>(Collections.singletonList(
                new UserTag(new Gson().fromJson("{id:7,username:'ann'}", User.class), new DoublePoint(540, 108)))), 1080, false);
        assertEquals(7, upload.get(0).getUser().getId().intValue());
        assertEquals(null, upload.get(0).getUser().getUsername());
        assertEquals(10, upload.get(0).getPoint().getY(), 0);
    }

    @Test
    public void editingAfterTheSystemEndedTheAppKeepsTheSavedTags() throws Exception {
        State.User me = user("me"), tagged = user("tagged");
        State.Post p = post(me, 1, "tagged");
        p.userTags.add(tag(tagged.id, 25, 75));
        Phone phone = startAs(me);
        steps(phone, "tap img_options", option(phone, R.string.edit), "tap tv_tag_people");
        AddNewPostFragment.selectedUsers = new ArrayList<>(); // the system ends the app: a new process starts with empty lists
        // From here on Robolectric reports a different process id, as it would after the system
        // restarted the app.
        ShadowProcess.setPid(android.os.Process.myPid() + 1);
        steps(phone, "back", "tap btn_apply");
        assertEquals(tagged.id, p.userTags.get(0).id);
    }

    @Test
    public void aCaptionWithBreaksAndMarksStaysAsTypedWhenEditedAgain() throws Exception {
        State.User me = user("me");
        State.Post p = post(me, 1, "plain");
        Phone phone = startAs(me);
        // A caption with a newline, an ampersand and a tag-like mark is shown exactly as typed.
        steps(phone, "tap img_options", option(phone, R.string.edit), "type edt_caption x <b> & y\nz", "tap btn_apply");
        assertTrue(phone.texts().contains(me.username + " : x <b> & y\nz"));
        steps(phone, "tap img_options", option(phone, R.string.edit), "tap btn_apply");
        // Saving again without changes keeps the caption unchanged, with no escaping added on the
        // second round.
        assertEquals("x <b> & y\nz", p.caption);
    }

    @Test
    public void aFailedRefreshShowsRetryThatLoadsTheNextPageKeepingEveryPost() throws Exception {
        State.User me = user("me");
        for (int i = 0; i < 11; i++) post(me, 1, "post" + i);
        Phone phone = startAs(me);
        State.users.remove(me.id); // the server turns the refresh down
        // The refresh fails while the user is missing, leaving the feed at its first page.
        steps(phone, "swipe rv_posts down");
        State.users.put(me.id, me);
        for (int i = 0; i < 10; i++) phone.step("swipe rv_posts up");
        steps(phone, "tap img_retry");
        // The retry loads the next page: one header row plus all 11 posts, none lost by the failed
        // refresh.
        assertEquals(12, list(phone).getItemCount());
        assertTrue(phone.texts().contains(me.username + " : post0"));
    }
}
