/*
 * Robolectric tests for the explore tab and search, run as scripted steps on a Phone against the
 * shared State. Tests add users, posts and ads to State, open tab 1 and check the number of
 * explore tabs, the screen texts, which views exist and the intents sent to other apps. The shows
 * helper turns a failed lookup into false, so a test can assert that a view is not on screen.
 */
package com.bravenex.bravenex;

import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.widget.EditText;
import android.widget.TextView;


import org.junit.Test;

import java.util.HashMap;
import java.util.Map;

import standin.device.Phone;
import standin.server.State;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Issue 12: explore (job 35) and search (job 36). */
public class ExploreTest extends AppTest {

    static boolean shows(Phone phone, String id) {
        try {
            // A lookup that finds no view throws IllegalStateException, which the helper reports
            // as not shown.
            return phone.find(id) != null;
        } catch (IllegalStateException e) {
            return false;
        }
    }

    @Test
    public void exploreShowsFivePagesWithTheAdsSliderAndAGridOfPosts() throws Exception {
        State.User sara = user("sara");
        State.Post song = post(sara, 0, "song of " + sara.username);
        Map<String, Object> ad = new HashMap<>();
        ad.put("id", sara.id);
        ad.put("fileName", song.image);
        // Inserting at index 0 puts this ad first, so it is the one the slider image shows.
        State.ads.add(0, ad);
        Phone phone = startAs(user("me"));
        steps(phone, "tab 1");
        assertEquals(5, ((TabLayout) phone.find("tl_explore_pages")).getTabCount());
        steps(phone, "tap img_slider_image", "tap img_post_image");
        // The slider tap leaves the app with an intent whose data ends in the advertisement path
        // and the advertiser's id.
        assertTrue(phone.outside().get(0).getDataString().endsWith("/visit-advertisement-url/" + sara.id));
        assertTrue(phone.texts().contains(song.caption));
    }

    @Test
    public void searchFindsPostsTagsAndUsersByTheTypedTerm() throws Exception {
        State.User sara = user("sara");
        State.Post p = post(sara, 1, "sunset #" + sara.username);
        Phone phone = startAs(user("me"));
        // The wait lets the delayed search run; the term is the username, which the caption
        // carries as a hashtag.
        steps(phone, "tab 1", "tap txt_search", "type et_search_term " + sara.username, "wait 2500", "tap img_post_image");
        assertTrue(phone.texts().contains(p.caption));
        steps(phone, "back", "tap-text " + phone.activity().getString(R.string.tags), "wait 2500", "tap txt_tag_name", "tap img_post_image");
        assertTrue(phone.texts().contains(p.caption));
        steps(phone, "back", "back", "tap-text " + phone.activity().getString(R.string.users), "wait 2500", "tap txt_username");
        // The user's profile shows a post count of 1 above the posts label.
        assertTrue(phone.texts().contains("1\n" + phone.activity().getString(R.string.posts)));
    }

    @Test
    public void eachExplorePageShowsThePostsOfItsFilter() throws Exception {
        State.User sara = user("sara"), podcaster = user("cast");
        // The user is moved to id 785: the old key is removed first so State.users holds him only
        // once.
        State.users.remove(podcaster.id);
        podcaster.id = 785;
        State.users.put(785, podcaster);
        State.Post podcast = post(podcaster, 0, "podcast " + sara.id), top = post(sara, 1, "top " + sara.id);
        // A very high listen count puts this post first on the top page, as the firsts array
        // expects.
        top.listens = 1000000000;
        State.Post image = post(sara, 1, "image " + sara.id), video = post(sara, 2, "video " + sara.id), music = post(sara, 0, "music " + sara.id);
        // firsts[i] is the post expected first on the page titled titles[i].
        State.Post[] firsts = {music, video, image, podcast, top};
        int[] titles = {R.string.explore_tab_music, R.string.explore_tab_video, R.string.explore_tab_image, R.string.explore_tab_podcast, R.string.explore_tab_top};
        Phone phone = startAs(user("me"));
        steps(phone, "tab 1");
        for (int i = 0; i < 5; i++) {
            steps(phone, "tap-text " + phone.activity().getString(titles[i]));
            // Only a visible fragment's children are searched, and only the page with the
            // user-visible hint is clicked, so exactly the page in view opens its first post.
            for (Fragment f : ((FragmentActivity) phone.activity()).getSupportFragmentManager().getFragments())
                for (Fragment page : f.isVisible() ? f.getChildFragmentManager().getFragments() : new java.util.ArrayList<Fragment>())
                    if (page.getUserVisibleHint()) page.getView().findViewById(R.id.img_post_image).performClick(); // the page in view
            // Lets the click's navigation finish before the texts are read.
            phone.settle(0);
            assertTrue(phone.texts().contains(firsts[i].caption));
            // Going back returns to explore, ready for the next tab.
            steps(phone, "back");
        }
    }

    @Test
    public void searchListsAskASecondAfterTheTermChangesWithTheTermWithoutNewlines() throws Exception {
        State.User sara = user("sara");
        post(sara, 1, "#" + sara.username);
        Phone phone = startAs(user("me"));
        steps(phone, "tab 1", "tap txt_search", "tap-text " + phone.activity().getString(R.string.users));
        EditText term = (EditText) phone.find("et_search_term");
        term.setText(sara.username.substring(0, 2) + "\n" + sara.username.substring(2));
        phone.settle(0);
        // The newline is removed from the term, joining the two halves back into the username.
        assertEquals(sara.username, term.getText().toString());
        // Before the delay passes, no user result is shown yet.
        assertFalse(shows(phone, "txt_username"));
        steps(phone, "wait 2500");
        // The username in the result carries a trailing space.
        assertEquals(sara.username + " ", ((TextView) phone.find("txt_username")).getText().toString());
        // The delay counts from the term's change, so a page opened after it loads at once.
        steps(phone, "tap-text " + phone.activity().getString(R.string.tags));
        assertEquals(sara.username, ((TextView) phone.find("txt_tag_name")).getText().toString());
    }
}
