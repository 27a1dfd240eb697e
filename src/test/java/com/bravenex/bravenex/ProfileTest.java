/*
 * Robolectric tests of profiles, following, people lists, profile options, profile editing and
 * contacts, run through a simulated phone against an in-memory server. The server holds follows,
 * requests and blocks as "a>b" strings (a acts on b). Tests seed these sets before starting the
 * app, and some change them mid-run to force a different server answer. The assertions check the
 * bracketed screen texts, list row counts and the server sets after each step.
 */
package com.bravenex.bravenex;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;

import org.junit.Test;

import standin.device.Phone;
import standin.server.State;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Issue 10: profiles, follows, people lists, profile options, editing my profile and contacts (jobs 27-31, 61). */
public class ProfileTest extends AppTest {

    /** Opens my profile tab, then the profile of one of my followers. */
    private static Phone profileOf(State.User me, State.User follower) throws Exception {
        // Making the other user my follower lets the test reach their profile through my followers
        // list.
        State.follows.add(follower.id + ">" + me.id);
        Phone phone = startAs(me);
        steps(phone, "tab 4", "tap txt_followers_count", "tap-text " + follower.username);
        return phone;
    }

    private static String s(Phone phone, int id) {
        // Expected texts are read from string resources, so the checks hold whatever the locale's
        // wording.
        return phone.activity().getString(id);
    }

    private static int rows(Phone phone, String list) {
        // This counts the adapter's rows, not the visible children, so rows loaded but off screen
        // are included.
        return ((RecyclerView) phone.find(list)).getAdapter().getItemCount();
    }

    @Test
    public void job27ProfilesShowTheServersCountsAndThePostsOfAPublicAccount() throws Exception {
        State.User me = user("me"), bob = user("bob");
        post(bob, 1, "sunny day");
        Phone phone = profileOf(me, bob);
        // Bob has one post, no followers and follows only me. The counts are joined to their
        // labels with a newline.
        assertTrue(phone.texts().contains("[1\n" + s(phone, R.string.posts) + "] [0\n" + s(phone, R.string.followers_count)
                + "] [1\n" + s(phone, R.string.following_count) + "] [" + bob.username + " ]"));
        steps(phone, "tap btn_list_view");
        assertTrue(phone.texts().contains("sunny day"));
        steps(phone, "tab 4");
        // Back on my own profile the counts flip: no posts and one follower, with the edit button
        // in place of follow.
        assertTrue(phone.texts().contains("[0\n" + s(phone, R.string.posts) + "] [1\n" + s(phone, R.string.followers_count) + "]"));
        assertTrue(phone.texts().contains(s(phone, R.string.edit_profile)));
    }

    @Test
    public void aPrivateAccountShowsItsPostsOnlyToItsFollowers() throws Exception {
        State.User me = user("me"), carol = user("carol");
        carol.isPrivate = true;
        post(carol, 1, "secret");
        Phone phone = profileOf(me, carol);
        assertTrue(phone.texts().contains(s(phone, R.string.account_private)));
        // While carol is private and not followed her post is hidden. The count rises by one once
        // her single post shows.
        assertEquals(1, rows(phone, "rv_posts"));
        State.follows.add(me.id + ">" + carol.id);
        // Going back and reopening reloads the profile, so the new follow is seen.
        steps(phone, "back", "tap-text " + carol.username);
        assertFalse(phone.texts().contains(s(phone, R.string.account_private)));
        assertEquals(2, rows(phone, "rv_posts"));
    }

    @Test
    public void job28FollowAndUnfollowFromAProfileAndRequestToFollowAPrivateOne() throws Exception {
        State.User me = user("me"), bob = user("bob"), carol = user("carol");
        carol.isPrivate = true;
        // Carol follows me so that her private profile is reachable from my followers list.
        State.follows.add(carol.id + ">" + me.id);
        Phone phone = profileOf(me, bob);
        steps(phone, "tap rl_follow");
        assertTrue(phone.texts().contains(s(phone, R.string.following)) && State.follows.contains(me.id + ">" + bob.id));
        steps(phone, "tap rl_follow");
        assertTrue(phone.texts().contains(s(phone, R.string.follow)) && !State.follows.contains(me.id + ">" + bob.id));
        steps(phone, "back", "tap-text " + carol.username, "tap rl_follow");
        // Following a private account leaves a pending request, not a follow.
        assertTrue(phone.texts().contains(s(phone, R.string.requested)) && State.requests.contains(me.id + ">" + carol.id));
    }

    @Test
    public void aListsFollowButtonTakesItsStateFromTheServersText() throws Exception {
        State.User me = user("me"), bob = user("bob"), carol = user("carol"), dan = user("dan");
        carol.isPrivate = true;
        for (State.User u : new State.User[]{bob, carol, dan}) State.follows.add(u.id + ">" + me.id);
        Phone phone = startAs(me);
        String follow = s(phone, R.string.follow);
        steps(phone, "tab 4", "tap txt_followers_count");
        // Dan is deleted after the list loads, so his row's follow gets a different answer from
        // the server.
        State.users.remove(dan.id); // gone meanwhile: the server answers another text
        State.follows.remove(dan.id + ">" + me.id);
        steps(phone, "tap-text " + follow, "tap-text " + follow, "tap-text " + follow);
        // Rows show the button state before each username: following for bob, requested for
        // private carol and an error for dan.
        assertTrue(phone.texts().contains("[" + s(phone, R.string.following) + "] [" + bob.username + " ] [" + s(phone, R.string.requested)
                + "] [" + carol.username + " ] [" + s(phone, R.string.error) + "] [" + dan.username + " ]"));
        assertTrue(phone.log.toString().contains("toast: User not found."));
    }

    @Test
    public void job29PeopleListsArePagedAndTheBlockedOnesCanBeUnblocked() throws Exception {
        State.User me = user("me"), bob = user("bob"), eve = user("eve");
        // Each call makes a new user, giving bob twelve distinct followers.
        for (int i = 0; i < 12; i++) State.follows.add(user("fan").id + ">" + bob.id);
        State.blocks.add(me.id + ">" + eve.id);
        Phone phone = profileOf(me, bob);
        steps(phone, "tap txt_followers_count");
        // The first load fills one server page. Scrolling fetches the rest, twelve in all.
        assertEquals(State.PAGE, rows(phone, "rc_list"));
        steps(phone, "scroll rc_list");
        assertEquals(12, rows(phone, "rc_list"));
        // The blocked list is reached through my profile's settings, which need scrolling to show
        // the entry.
        steps(phone, "tab 4", "tap img_options", "scroll lv_setting", "tap-text " + s(phone, R.string.blocked_users));
        assertTrue(phone.texts().contains("[" + s(phone, R.string.unblock) + "] [" + eve.username + " ]"));
        steps(phone, "tap-text " + s(phone, R.string.unblock));
        assertTrue(phone.texts().contains(s(phone, R.string.block)) && !State.blocks.contains(me.id + ">" + eve.id));
    }

    @Test
    public void job30ProfileOptionsShareCopyBlockUnblockAndReport() throws Exception {
        State.User me = user("me"), bob = user("bob");
        Phone phone = profileOf(me, bob);
        // The share link is the app's base link plus the username, and both copy and share must
        // carry it.
        String link = "https://app.example/" + bob.username;
        steps(phone, "tap img_options", "tap-text " + s(phone, R.string.copy_share_link));
        ClipboardManager clipboard = (ClipboardManager) phone.activity().getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(link, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        steps(phone, "tap img_options", "tap-text " + s(phone, R.string.share));
        // Share goes out as a chooser, so the shared text sits in the wrapped intent.
        Intent shared = phone.outside().get(phone.outside().size() - 1).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(link, shared.getStringExtra(Intent.EXTRA_TEXT));
        steps(phone, "tap img_options", "tap-text " + s(phone, R.string.block));
        // Blocking also removes bob's follow of me.
        assertTrue(State.blocks.contains(me.id + ">" + bob.id) && !State.follows.contains(bob.id + ">" + me.id));
        steps(phone, "tap img_options", "tap-text " + s(phone, R.string.unblock));
        assertFalse(State.blocks.contains(me.id + ">" + bob.id));
        steps(phone, "tap img_options", "tap-text " + s(phone, R.string.report));
        assertEquals("ReportFragment", phone.topFragment());
    }

    @Test
    public void job31MyProfileShowsWhatIEdited() throws Exception {
        State.User me = user("me");
        Phone phone = startAs(me);
        // On my own profile the follow button opens the editor.
        steps(phone, "tab 4", "tap rl_follow", "type edt_name Me Myself", "type edt_bio Singing all day", "tap btn_apply");
        assertEquals("Singing all day", me.bio);
        assertEquals("Me Myself", me.name);
        assertEquals("HomeFragment", phone.topFragment());
        assertTrue(phone.texts().contains("[Singing all day]"));
    }

    @Test
    public void job61FindsFriendsAmongThePhonesContacts() throws Exception {
        State.User me = user("me"), dan = user("dan");
        Phone phone = startAs(me);
        // Dan's number is split after four digits, so matching must tolerate the space. The second
        // contact matches no user.
        steps(phone, "contact Dan Friend " + dan.mobile.substring(0, 4) + " " + dan.mobile.substring(4), "contact No Body 0999 111 2222", "tap img_show_contacts_list",
                "grant android.permission.READ_CONTACTS", "wait 3000");
        assertEquals("ContactsFragment", phone.topFragment());
        assertTrue(phone.texts().contains("[" + s(phone, R.string.follow) + "] [" + dan.username + " ] [Dan Friend]"));
        steps(phone, "tap-text " + s(phone, R.string.follow));
        assertTrue(State.follows.contains(me.id + ">" + dan.id));
    }

    @Test
    public void contactsGoInBatchesOf200UntilThirtyUsersAreFound() throws Exception {
        Phone phone = startAs(user("me"));
        for (int i = 0; i < 230; i++) phone.contacts().add(new String[]{"Friend " + i, user("pal").mobile});
        steps(phone, "tap img_show_contacts_list", "grant android.permission.READ_CONTACTS", "wait 3000");
        // All 230 contacts are users, so the first batch of 200 already finds thirty or more and
        // no second batch is sent.
        assertEquals(200, rows(phone, "rc_list"));
    }

    @Test
    public void aFailedRefreshOfAPeopleListShowsRetryThatLoadsItAgain() throws Exception {
        State.User me = user("me"), bob = user("bob");
        State.follows.add(bob.id + ">" + me.id);
        Phone phone = startAs(me);
        steps(phone, "tab 4", "tap txt_followers_count");
        // With me gone from the server, the pull-to-refresh is refused.
        State.users.remove(me.id); // the server turns the refresh down
        steps(phone, "swipe rc_list down");
        // Restoring me before the retry lets the reload succeed.
        State.users.put(me.id, me);
        steps(phone, "tap img_retry");
        assertTrue(phone.texts().contains("[" + bob.username + " ]"));
    }

    @Test
    public void aFollowAnsweredAfterItsRowShowsAnotherUserChangesOnlyItsUser() throws Exception {
        State.User me = user("me");
        // Thirty followers take several pages, loaded by the three scrolls below.
        for (int i = 0; i < 30; i++) State.follows.add(user("fan").id + ">" + me.id);
        Phone phone = startAs(me);
        steps(phone, "tab 4", "tap txt_followers_count", "scroll rc_list", "scroll rc_list", "scroll rc_list");
        RecyclerView list = (RecyclerView) phone.find("rc_list");
        list.scrollToPosition(0);
        phone.settle(0);
        android.view.View row = list.getChildAt(0);
        // The follow is sent for the first fan while the row is still bound to them.
        row.findViewById(R.id.ll_follow).performClick();
        // Before the answer comes, the list moves on until the row shows another fan.
        for (int i = 0; i < 30 && (row.getParent() == null || list.getChildAdapterPosition(row) == 0); i++) list.scrollBy(0, row.getHeight());
        phone.settle(0);
        // The late answer must not mark whichever fan the reused row now shows.
        assertFalse(phone.texts().contains(s(phone, R.string.following)));
        list.scrollToPosition(0);
        phone.settle(0);
        // Back at the top, the first fan shows as followed.
        assertTrue(phone.texts().contains(s(phone, R.string.following)));
    }

    @Test
    public void aShownBadgeAsksForNoLayoutAtEachDraw() throws Exception {
        Phone phone = startAs(user("me"));
        // The push makes the notifications tab badge appear. Tab index 3 holds that badge.
        steps(phone, "tab 4", "push type=notifications data=0");
        android.view.View badge = ((android.support.design.widget.TabLayout) phone.find("tl_main_navigation")).getTabAt(3).getCustomView().findViewById(R.id.txt_badge);
        android.graphics.Canvas screen = new android.graphics.Canvas(android.graphics.Bitmap.createBitmap(64, 64, android.graphics.Bitmap.Config.ARGB_8888));
        // Two draws with a settle between them give any layout request from the first draw time to
        // run.
        badge.draw(screen); // a frame, then the next one
        phone.settle(0);
        badge.draw(screen);
        assertTrue(badge.isShown());
        // A badge that asked for layout while drawing would leave this flag set after the second
        // frame.
        assertFalse(badge.isLayoutRequested());
    }
}
