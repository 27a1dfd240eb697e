/*
 * Robolectric tests for a post's comments. Most tests seed users, a followed post and comments
 * into the shared static State, start the app as one user and drive it with text steps such as
 * taps, typing, scrolls and waits. They then check the screen texts, the comment list's adapter
 * count or State.comments, which the helpers below write to and count. Other tests call the app's
 * classes directly: the mention tokenizer and autocomplete filter, the HTML link spans that post
 * click events on the default EventBus, and a CommentsFragment that mirrors comments and their
 * count into a Post model.
 */
package com.bravenex.bravenex;

import android.support.v7.widget.RecyclerView;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.widget.TextView;

import com.bravenex.bravenex.events.HashTagAndMentionClickedEvent;
import com.bravenex.bravenex.main.MainActivity;
import com.bravenex.bravenex.main.fragments.CommentsFragment;
import com.bravenex.bravenex.models.Comment;
import com.bravenex.bravenex.models.Post;
import com.bravenex.bravenex.models.User;
import com.bravenex.bravenex.utility.AutocompleteFilter;
import com.bravenex.bravenex.utility.CustomTokenizer;
import com.bravenex.bravenex.utility.TextUtils;
import com.google.gson.Gson;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import standin.device.Phone;
import standin.server.State;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Issue 11: a post's comments, read, written and deleted (jobs 32-34). */
public class CommentsTest extends AppTest {

    /** A post of bob's that me follows, with comments "bob says 0".."bob says n-1", the last newest. */
    private static State.Post postWithComments(State.User me, State.User bob, int n) {
        // The follow is stored as a "follower-id>followee-id" string, so bob's post reaches me's
        // feed, where the tests tap its comments count.
        State.follows.add(me.id + ">" + bob.id);
        State.Post p = post(bob, 1, "");
        // Comments are appended in order, so "bob says n-1" is the last one in State.comments.
        for (int i = 0; i < n; i++) comment(p, bob, "bob says " + i);
        return p;
    }

    private static State.Comment comment(State.Post p, State.User u, String text) {
        State.Comment c = new State.Comment();
        c.id = State.next();
        c.postId = p.id;
        c.userId = u.id;
        c.text = text;
        State.comments.add(c);
        return c;
    }

    private static long commentsOn(State.Post p) {
        // Counts every comment on the post, whoever wrote it.
        return State.comments.stream().filter(c -> c.postId == p.id).count();
    }

    @Test
    public void job32CommentsArePagedNewestFirst() throws Exception {
        State.User me = user("me"), bob = user("bob");
        postWithComments(me, bob, 13);
        Phone phone = startAs(me);
        steps(phone, "tap txt_comments_count");
        assertEquals("CommentsFragment", phone.topFragment());
        // The newest comment, "bob says 12", is on the first page.
        assertTrue(phone.texts().contains("[" + bob.username + "] [bob says 12]"));
        RecyclerView list = (RecyclerView) phone.find("rv_comments");
        // Only the first page is loaded at first, and it holds State.PAGE comments out of the 13.
        assertEquals(State.PAGE, list.getAdapter().getItemCount());
        steps(phone, "scroll rv_comments", "scroll rv_comments", "scroll rv_comments");
        // Three scrolls load the remaining pages until all 13 are listed.
        assertEquals(13, list.getAdapter().getItemCount());
    }

    @Test
    public void job33ABlankCommentIsNotSentAndAMentionIsCompleted() throws Exception {
        State.User me = user("me"), bob = user("bob");
        State.Post p = postWithComments(me, bob, 1);
        Phone phone = startAs(me);
        // The typed text is only spaces, so send does nothing and the post keeps its single
        // comment.
        steps(phone, "tap txt_comments_count", "type edt_comment    ", "tap img_send_comment");
        assertEquals(1, commentsOn(p));
        // The wait lets the autocomplete list offer bob's username; tapping it completes the
        // mention. The stored text has no trailing space, although a completion ends with one.
        steps(phone, "type edt_comment nice @" + bob.username, "wait 1500", "tap-text " + bob.username, "tap img_send_comment");
        assertEquals("nice @" + bob.username, State.comments.get(State.comments.size() - 1).text);
        assertTrue(phone.texts().contains("[" + me.username + "] [nice @" + bob.username + "]"));
        steps(phone, "tap img_options", "tap-text " + phone.activity().getString(R.string.reply));
        // Reply on my own comment puts a mention of its author into the input.
        assertTrue(phone.texts().contains("[ @" + me.username + " ]"));
    }

    @Test
    public void job34IDeleteMyCommentButOthersOfferNoDelete() throws Exception {
        State.User me = user("me"), bob = user("bob");
        State.Post p = postWithComments(me, bob, 1);
        // My comment is added last, so it is the newest and is listed first, where the first
        // options button belongs to it.
        comment(p, me, "mine");
        Phone phone = startAs(me);
        String delete = phone.activity().getString(R.string.delete);
        steps(phone, "tap txt_comments_count", "tap img_options", "tap-text " + delete);
        assertEquals(1, commentsOn(p));
        assertFalse(phone.texts().contains("[mine]"));
        // The options of bob's remaining comment offer no delete.
        steps(phone, "tap img_options");
        assertFalse(phone.texts().contains(delete));
    }

    @Test
    public void theFirstFourCommentsAndTheCountAreMirroredIntoThePost() throws Exception {
        State.User me = user("me"), bob = user("bob");
        State.Post p = postWithComments(me, bob, 6);
        Phone phone = startAs(me);
        // A blank Post model with the server post's id; its count is set by hand because only the
        // fragment updates it from here on.
        Post post = new Post().initWithBlankData().setId(p.id);
        post.setCommentsCount(6);
        ((MainActivity) phone.activity()).showFragment(CommentsFragment.newInstance(post));
        phone.settle(500);
        // The fragment copies the newest four of the six comments into the model, newest first.
        assertEquals(Arrays.asList("bob says 5", "bob says 4", "bob says 3", "bob says 2"), texts(post.getComments()));
        steps(phone, "type edt_comment hi", "tap img_send_comment");
        assertEquals(7, (int) post.getCommentsCount());
        // Sending adds one to the count and puts the new comment in front, dropping "bob says 2"
        // so only four remain.
        assertEquals(Arrays.asList("hi", "bob says 5", "bob says 4", "bob says 3"), texts(post.getComments()));
        steps(phone, "tap img_options", "tap-text " + phone.activity().getString(R.string.delete));
        assertEquals(6, (int) post.getCommentsCount());
    }

    private static List<String> texts(List<Comment> comments) {
        List<String> out = new ArrayList<>();
        // The greedy pattern removes everything up to the last closing anchor tag, leaving just
        // the text after the username link.
        for (Comment c : comments) out.add(c.getCommentWithClickableUsername().replaceAll(".*</a>", ""));
        return out;
    }

    @Test
    public void mentionsAreTheTokenAtTheCursorAndCompleteToTheUsername() {
        CustomTokenizer tokenizer = new CustomTokenizer(new char[]{' ', '\n'});
        // In "nice @bo" with the cursor at 8, the token starts at 5, the index of '@', just after
        // the space at 4.
        assertEquals(5, tokenizer.findTokenStart("nice @bo", 8));
        // From 5 the token runs to 8, the space before "more".
        assertEquals(8, tokenizer.findTokenEnd("nice @bo more", 5));
        assertEquals("@bob ", tokenizer.terminateToken("@bob"));
        User bob = new Gson().fromJson("{id:2,username:'bob',isVerified:false}", User.class);
        // The null entry checks that a missing user yields an empty string instead of a
        // completion.
        AutocompleteFilter users = new AutocompleteFilter(RuntimeEnvironment.getApplication(), 0, new ArrayList<>(Arrays.asList(bob, null)));
        assertEquals("@bob ", users.getItem(0));
        assertEquals("", users.getItem(1));
    }

    public static class Clicks {
        /**
         * Each click event is kept as "hashtag|mention", in the order it arrived.
         */
        final List<String> seen = new ArrayList<>();

        @Subscribe
        public void on(HashTagAndMentionClickedEvent e) {
            // A part the event lacks shows up as "null".
            seen.add(e.getHashTag() + "|" + e.getMention());
        }
    }

    @Test
    public void hashtagAndMentionLinksPostWhatWasTapped() {
        TextView view = new TextView(RuntimeEnvironment.getApplication());
        TextUtils.setTextViewHTML(view, TextUtils.makeLinkUsername("bob", false)
                + "hi <a href='https://app.example/search?search_by=tag&term=#sun'>#sun</a> <a href='/@carol'>@carol</a>");
        Clicks clicks = new Clicks();
        EventBus.getDefault().register(clicks);
        for (ClickableSpan span : ((Spanned) view.getText()).getSpans(0, view.length(), ClickableSpan.class)) span.onClick(view);
        // The default EventBus is shared by the whole process, so the subscriber is removed before
        // the assertion can fail.
        EventBus.getDefault().unregister(clicks);
        // Each span posts one event: the username link and the "/@carol" path give mentions, while
        // the tag search link gives the tag without its '#'.
        assertEquals(Arrays.asList("null|bob", "sun|null", "null|carol"), clicks.seen);
    }

    @Test
    public void aFailedRefreshShowsRetryThatLoadsTheNextPageKeepingEveryComment() throws Exception {
        State.User me = user("me"), bob = user("bob");
        postWithComments(me, bob, 13);
        Phone phone = startAs(me);
        steps(phone, "tap txt_comments_count");
        State.users.remove(me.id); // the server turns the refresh down
        // This refresh fails because the server no longer knows the user.
        steps(phone, "swipe rv_comments down");
        State.users.put(me.id, me);
        steps(phone, "scroll rv_comments", "scroll rv_comments", "tap img_retry");
        // The retry after the failed refresh loads the next page, leaving all 13 comments, none
        // lost or repeated.
        assertEquals(13, ((RecyclerView) phone.find("rv_comments")).getAdapter().getItemCount());
    }
}
