/*
 * Exercises the settings screens and the rules behind them by scripting a Phone and reading what
 * StubServer stored in State. Most tests reach settings through settings(), which opens the
 * own-profile tab and its cog; row() then scrolls the list until a row's title shows and taps it.
 * Results are checked either on the user record (password, privacy, push kinds, loved items) or on
 * the last entry of State.inbox, where messages to the operators land. The rule tests near the end
 * check how stored values are split and joined, how a report chooses between user and post, and
 * that a stored locale is applied at start.
 */
package com.bravenex.bravenex;

import android.content.Intent;
import android.widget.CompoundButton;

import com.bravenex.bravenex.main.MainActivity;
import com.bravenex.bravenex.main.fragments.setting.ReportFragment;

import org.junit.Test;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import standin.device.Phone;
import standin.server.State;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** Issue 16: settings (jobs 52-60, 62) and the rules they rest on. */
public class SettingsTest extends AppTest {

    /** The app started as the user, on own profile → cog. */
    static Phone settings(State.User u) throws Exception {
        // Tab 4 is the own-profile tab; img_options is only present there, so the order of the two
        // steps matters.
        Phone phone = startAs(u);
        steps(phone, "tab 4", "tap img_options");
        return phone;
    }

    /** Taps a row of the settings list, swiping the list up until it shows. */
    static void row(Phone phone, int title) throws Exception {
        // The row title comes from the app's resources, so this works in whatever language the
        // screen is in.
        String text = phone.activity().getString(title);
        // texts() puts each shown text in brackets, so the bracketed form matches a whole row
        // title, not part of a longer one; after eight scrolls the tap below fails with the
        // view-not-found error.
        for (int i = 0; i < 8 && !phone.texts().contains("[" + text + "]"); i++) phone.step("scroll lv_setting");
        phone.step("tap-text " + text);
    }

    /** A picture in a file, as the phone's gallery holds it. */
    static String picture() throws Exception {
        File f = File.createTempFile("picture", ".png");
        // A blank 60x40 RGB image is enough for the crop screen to load; its content does not
        // matter.
        ImageIO.write(new BufferedImage(60, 40, BufferedImage.TYPE_INT_RGB), "png", f);
        return f.getPath();
    }

    static boolean on(Phone phone, String id) {
        // Throws ClassCastException if the id is not a switch, checkbox or other CompoundButton.
        return ((CompoundButton) phone.find(id)).isChecked();
    }

    static Map<String, Object> lastInbox() {
        // Assumes at least one message was stored; with an empty inbox the index is -1 and get
        // throws.
        return State.inbox.get(State.inbox.size() - 1);
    }

    @Test
    public void changePasswordChecksTheCurrentAndTheRepeatThenTheNewOneLogsIn() throws Exception {
        State.User u = user("pw");
        Phone phone = settings(u);
        row(phone, R.string.change_password);
        // The repeat differs from the new password, so apply must refuse and stay on
        // ChangePasswordFragment.
        steps(phone, "type edt_current_password secret", "type edt_new_password newpass", "type edt_re_new_password other", "tap btn_apply");
        assertEquals("ChangePasswordFragment", phone.topFragment());
        // Only the repeat is retyped; the current and new fields keep what was typed before.
        steps(phone, "type edt_re_new_password newpass", "tap btn_apply");
        assertEquals("SettingFragment", phone.topFragment());
        // The server record now holds the new password, which is what a later login checks
        // against.
        assertEquals("newpass", u.password);
    }

    @Test
    public void privacyMakesTheAccountPrivate() throws Exception {
        State.User u = user("priv");
        Phone phone = settings(u);
        row(phone, R.string.privacy_setting);
        // The switch alone changes nothing on the server; btn_apply sends it.
        steps(phone, "tap sw_privacy_state", "tap btn_apply");
        assertTrue(u.isPrivate);
    }

    @Test
    public void pushKindsAreSavedAndShownAgain() throws Exception {
        State.User u = user("push");
        Phone phone = settings(u);
        row(phone, R.string.notifications_setting);
        // All kinds start on; turning likes off must send the other five joined with commas in a
        // fixed order.
        steps(phone, "tap sw_likes", "tap btn_apply");
        assertEquals("follows,comments,mentions,tags,messages", u.pushKinds);
        // Opening the row again reloads the switches from the server's string, not from the
        // earlier screen.
        row(phone, R.string.notifications_setting);
        assertFalse(on(phone, "sw_likes"));
        assertTrue(on(phone, "sw_comments"));
    }

    @Test
    public void verificationRequestSendsTheCroppedIdCard() throws Exception {
        Phone phone = settings(user("tick"));
        row(phone, R.string.account_verification_request);
        // The storage permission must be granted before pick, because the picker is only started
        // once the request is answered.
        steps(phone, "type edt_description It is me", "tap txt_select_id_card", "grant android.permission.READ_EXTERNAL_STORAGE",
                "pick " + picture(), "tap btn_send");
        // After sending, the screen returns to the settings list.
        assertEquals("SettingFragment", phone.topFragment());
        assertEquals("It is me", lastInbox().get("description"));
        assertNotNull(lastInbox().get("id_card_file"));
    }

    @Test
    public void blockedUsersAreListedAndUnblocked() throws Exception {
        State.User u = user("blk"), bob = user("bob");
        // A block is stored as blocker id, '>', blocked id, so this line makes u block bob.
        State.blocks.add(u.id + ">" + bob.id);
        Phone phone = settings(u);
        row(phone, R.string.blocked_users);
        assertTrue(phone.texts().contains(bob.username));
        // The unblock button sits on bob's row; after the tap that row must offer block instead.
        phone.step("tap-text " + phone.activity().getString(R.string.unblock));
        assertFalse(State.blocks.contains(u.id + ">" + bob.id));
        assertTrue(phone.texts().contains(phone.activity().getString(R.string.block)));
    }

    @Test
    public void inviteSharesTheLinkAndTheNewRowsOpenInvitedFriendsAndContacts() throws Exception {
        State.User u = user("inv"), bob = user("bob");
        // Setting inviter on bob makes him one of u's invited friends for the list below.
        bob.inviter = u.id;
        Phone phone = settings(u);
        row(phone, R.string.invite_friends);
        // The invite row does not open a screen; it hands a share intent to another app, which
        // Phone collects in outside().
        Intent share = phone.outside().get(phone.outside().size() - 1);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // The shared text ends with the inviter's username, so each user shares a link of their
        // own.
        assertEquals("https://app.example/invitation/" + u.username, share.getStringExtra(Intent.EXTRA_TEXT));
        row(phone, R.string.invited_friends);
        assertEquals("UsersListFragment", phone.topFragment());
        assertTrue(phone.texts().contains(bob.username));
        // back returns to the settings list so the contacts row can be reached.
        phone.step("back");
        row(phone, R.string.contacts);
        // The contacts screen only opens once the contacts permission is answered.
        phone.step("grant android.permission.READ_CONTACTS");
        assertEquals("ContactsFragment", phone.topFragment());
    }

    @Test
    public void languageChangeReloadsTheAppInIt() throws Exception {
        Phone phone = settings(user("lang"));
        row(phone, R.string.language_selection);
        // The chosen language is stored under the locale preference and the app reloads in it.
        steps(phone, "tap rb_english", "tap btn_apply");
        assertEquals("en", MyApplication.getFromPreferences("locale"));
        // After the reload the profile tab title is shown in English.
        assertTrue(phone.texts().contains("[Profile]"));
    }

    @Test
    public void appIssueAndContactUsReachTheOperators() throws Exception {
        Phone phone = settings(user("issue"));
        row(phone, R.string.report_app_issue);
        steps(phone, "type edt_description It crashes", "tap btn_send");
        // The app-issue form and the contact form store different kinds and keys in the inbox.
        assertEquals("app issue", lastInbox().get("kind"));
        assertEquals("It crashes", lastInbox().get("issue"));
        row(phone, R.string.contact_us);
        // The contact form adds an email field that the app-issue form lacks.
        steps(phone, "type edt_email me@mail.example", "type edt_description Hello", "tap btn_send");
        assertEquals(Arrays.asList("contact", "me@mail.example", "Hello"),
                Arrays.asList(lastInbox().get("kind"), lastInbox().get("email"), lastInbox().get("description")));
    }

    @Test
    public void infoScreenOpensTheTerms() throws Exception {
        // The info screen is reached from the main screen, not from the settings list.
        Phone phone = startAs(user("info"));
        steps(phone, "tap img_info", "tap btn_term_and_conditions");
        assertEquals("TermsAndConditionsFragment", phone.topFragment());
        assertTrue(phone.texts().contains(phone.activity().getString(R.string.terms_and_conditions)));
        phone.step("back");
        // back from the terms returns to the info screen, not further.
        assertEquals("InfoFragment", phone.topFragment());
    }

    @Test
    public void lovedItemsAreKeptBetweenVisits() throws Exception {
        State.User u = user("love");
        Phone phone = settings(u);
        row(phone, R.string.loved_styles);
        // Checking Rock and applying stores the list of chosen ids, here exactly [2].
        steps(phone, "tap-text Rock", "tap btn_apply");
        assertEquals(Collections.singletonList(2), u.loved);
        row(phone, R.string.loved_styles);
        // Reopening reloads the choices from the server: Rock stays checked and Pop stays
        // unchecked.
        assertTrue(((CompoundButton) phone.findText("Rock")).isChecked());
        assertFalse(((CompoundButton) phone.findText("Pop")).isChecked());
    }

    // Rules

    @Test
    public void reportWithAnIdReportsAUserOrAPost() throws Exception {
        State.User bob = user("bob");
        State.Post post = new State.Post();
        post.id = State.next();
        // The post is bob's, so its report and bob's report name different ids.
        post.userId = post.ownerUserId = bob.id;
        State.posts.add(post);
        Phone phone = startAs(user("rep"));
        MainActivity main = (MainActivity) phone.activity();
        for (boolean reportingUser : new boolean[]{true, false}) {
            // The fragment is shown directly, once for a user and once for a post, with the same
            // form.
            main.showFragment(ReportFragment.newInstance(reportingUser ? bob.id : post.id, reportingUser));
            // wait 0 lets the shown fragment attach before its fields are typed into.
            steps(phone, "wait 0", "type edt_description Spam", "tap btn_send");
            assertEquals("report", lastInbox().get("kind"));
            // The id is stored as a string under user_id or post_id depending on which kind was
            // reported.
            assertEquals(String.valueOf(reportingUser ? bob.id : post.id), lastInbox().get(reportingUser ? "user_id" : "post_id"));
        }
    }

    @Test
    public void pushKindsAreSplitOnLoadAndAllOffJoinsToNothing() throws Exception {
        State.User u = user("kinds");
        // The server holds a single kind, so the screen must split the string and turn on only
        // comments.
        u.pushKinds = "comments";
        Phone phone = settings(u);
        row(phone, R.string.notifications_setting);
        List<String> ids = Arrays.asList("sw_followers", "sw_comments", "sw_likes", "sw_mentions", "sw_tags", "sw_direct_messages");
        // The assertion message is the switch id, so a failure names the switch that is wrong.
        for (String id : ids) assertEquals(id, id.equals("sw_comments"), on(phone, id));
        steps(phone, "tap sw_comments", "tap btn_apply");
        // With every switch off the joined string is empty, not a separator or a null.
        assertEquals("", u.pushKinds);
    }

    @Test
    public void aStoredLanguageIsAppliedWhenTheAppStarts() throws Exception {
        // The locale is stored before the app starts, so it must be read during start-up.
        MyApplication.putToPreferences("locale", "ru");
        Phone phone = startAs(user("ru"));
        // The profile tab title must be in Russian from the first screen.
        assertTrue(phone.texts().contains("[Профиль]"));
    }

    @Test
    public void anAppIssueLeftForAnotherTabIsStillSentAsAnIssue() throws Exception {
        Phone phone = settings(user("away"));
        row(phone, R.string.report_app_issue);
        // Switching to tab 0 and back to tab 4 must keep the issue form, so its send still goes as
        // an app issue.
        steps(phone, "tab 0", "tab 4", "type edt_description It hangs", "tap btn_send");
        assertEquals("It hangs", lastInbox().get("issue"));
    }
}
