/*
 * Tests the notification tab (index 3): the list and what each row opens, follow requests on a
 * private account, the badge counter driven by push messages, and taps on system notifications. as
 * performs another user's action against the server State, so the list has real entries when the
 * app loads. badge reads the counter view inside the tab's custom view. Failures are simulated by
 * removing the current user from State.users and putting them back before the retry.
 */
package com.bravenex.bravenex;

import android.support.design.widget.TabLayout;
import android.view.View;
import android.widget.TextView;


import org.junit.Test;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.UUID;

import standin.device.Phone;
import standin.server.State;

import static com.bravenex.bravenex.ExploreTest.post;
import static com.bravenex.bravenex.ExploreTest.shows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Issue 15: the notification list (48), follow requests (49), push (50) and notification taps (51). */
public class NotificationsTest extends AppTest {

    /** What another user does through the server, as their app would ask it. */
    static void as(State.User u, String pathAndQuery) throws Exception {
        // A fresh random token is mapped to the user's id, so the server attributes the request to
        // that user without a login.
        String token = UUID.randomUUID().toString();
        State.tokens.put(token, u.id);
        HttpURLConnection c = (HttpURLConnection) new URL("https://app.example/" + pathAndQuery).openConnection();
        c.setRequestProperty("Authorization", "Bearer " + token);
        // Reading the response sends the request. HttpURLConnection throws on an error status, so
        // a refused action fails the test.
        c.getInputStream().close();
    }

    static TextView badge(Phone phone) {
        // Throws if the tab has no custom view, so the badge must live in tab 3's custom layout.
        return ((TabLayout) phone.find("tl_main_navigation")).getTabAt(3).getCustomView().findViewById(R.id.txt_badge);
    }

    @Test
    public void theListShowsWhatOthersDidAndEachRowOpensItsSubject() throws Exception {
        State.User me = user("me"), bob = user("bob"), sara = user("sara");
        State.Post p = post(me, 1, "my picture " + me.id);
        as(bob, "api/post/like?post_id=" + p.id);
        as(sara, "api/do-follow?user_id=" + me.id);
        Phone phone = startAs(me);
        steps(phone, "tab 3");
        assertTrue(phone.texts().contains("liked your post.") && phone.texts().contains("started following you."));
        // The tapped row is expected to open sara's profile, then the post row to open the liked
        // picture.
        steps(phone, "tap rl_root");
        assertTrue(phone.texts().contains(sara.username));
        steps(phone, "back", "tap img_post_image");
        assertTrue(phone.texts().contains(p.caption));
    }

    @Test
    public void acceptingARequestMakesTheFollowRealAndDenyingDropsIt() throws Exception {
        State.User me = user("me"), sara = user("sara"), bob = user("bob");
        me.isPrivate = true;
        as(sara, "api/do-follow?user_id=" + me.id);
        as(bob, "api/do-follow?user_id=" + me.id);
        Phone phone = startAs(me);
        // The asserts show that the accept tap reached bob's row and the deny tap sara's. Follows
        // and requests are keyed as "follower>followed".
        steps(phone, "tab 3", "tap txt_accept", "tap txt_deny");
        assertFalse(shows(phone, "txt_accept"));
        assertTrue(State.follows.contains(bob.id + ">" + me.id));
        assertFalse(State.follows.contains(sara.id + ">" + me.id) || State.requests.contains(sara.id + ">" + me.id));
    }

    @Test
    public void aPushCountsOnTheBadgeUntilTheListOpens() throws Exception {
        Phone phone = startAs(user("me"));
        steps(phone, "push type=notifications data=0");
        assertEquals("1", badge(phone).getText().toString());
        steps(phone, "tab 3");
        // Opening the list resets the badge to INVISIBLE rather than GONE.
        assertEquals(View.INVISIBLE, badge(phone).getVisibility());
    }

    @Test
    public void aNotificationTapOpensItsPost() throws Exception {
        State.User me = user("me");
        State.Post p = post(user("bob"), 1, "picture " + me.id);
        Phone phone = startAs(me);
        steps(phone, "push type=showPost data=" + p.id + " username=bob", "tap-notification");
        assertTrue(phone.texts().contains(p.caption));
    }

    @Test
    public void chatMessagesAndUntypedPushesDoNotCountOnTheBadge() throws Exception {
        Phone phone = startAs(user("me"));
        // Of four pushes, only showProfile and notifications count, giving "2". A chat message and
        // a push without a type add nothing.
        steps(phone, "push type=directMessageNotification username=bob", "push data=1", "push type=showProfile data=1", "push type=notifications data=0");
        assertEquals("2", badge(phone).getText().toString());
    }

    @Test
    public void anAdminRowWithALinkOpensItAndShowsNoThumbnailNorButtons() throws Exception {
        State.User me = user("me");
        State.Notif n = new State.Notif();
        n.id = State.next();
        n.to = me.id;
        n.type = 5;
        n.text = "news";
        n.url = "https://example.com/news/" + me.id;
        State.notifs.add(n);
        Phone phone = startAs(me);
        steps(phone, "tab 3", "tap rl_root");
        assertFalse(shows(phone, "img_post_image") || shows(phone, "txt_accept"));
        // Type 5 rows with a url open it as the first intent sent outside the app.
        assertEquals(n.url, phone.outside().get(0).getDataString());
    }

    @Test
    public void aNotificationTapOpensTheScreenItsTypeNames() throws Exception {
        State.User me = user("me"), bob = user("bob");
        State.Post p = post(bob, 1, "picture " + me.id);
        Phone phone = startAs(me);
        // Each case gives a push, the fragment expected on top after tapping it, and a text
        // expected on screen. An unknown type opens the notification list, and adminNotifications
        // with a post id opens that post.
        String[][] cases = {{"type=notifications data=0", "NotificationListFragment", ""}, {"type=anything", "NotificationListFragment", ""},
                {"type=showProfile data=" + bob.id, "HomeFragment", bob.username}, {"type=adminNotifications data=" + p.id, "HomeFragment", p.caption},
                {"type=directMessageNotification username=" + bob.username, "ChatFragment", bob.username}};
        for (String[] c : cases) {
            steps(phone, "push " + c[0], "tap-notification");
            assertEquals(c[1], phone.topFragment());
            assertTrue(phone.texts().contains(c[2]));
            // Going back between cases returns to the same starting point for the next push.
            steps(phone, "back");
        }
        // adminNotifications whose data is a URL opens it outside the app instead of as a post.
        steps(phone, "push type=adminNotifications data=https://example.com/" + me.id, "tap-notification");
        assertEquals("https://example.com/" + me.id, phone.outside().get(0).getDataString());
    }

    @Test
    public void aFailedRefreshShowsRetryThatLoadsTheNextPageKeepingEveryNotification() throws Exception {
        State.User me = user("me"), bob = user("bob");
        for (int i = 0; i < 13; i++) {
            State.Notif n = new State.Notif();
            n.id = State.next();
            n.to = me.id;
            n.from = bob.id;
            n.type = 3;
            n.text = "note " + i;
            State.notifs.add(n);
        }
        Phone phone = startAs(me);
        steps(phone, "tab 3");
        // The refresh is refused while the user is missing. The two scrolls reach the end of the
        // list, where img_retry loads the next page, and all 13 rows must remain.
        State.users.remove(me.id); // the server turns the refresh down
        steps(phone, "swipe rv_notifications down");
        State.users.put(me.id, me);
        steps(phone, "scroll rv_notifications", "scroll rv_notifications", "tap img_retry");
        assertEquals(13, ((android.support.v7.widget.RecyclerView) phone.find("rv_notifications")).getAdapter().getItemCount());
    }
}
