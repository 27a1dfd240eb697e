/*
 * Drives the app's account flows on a simulated Phone against the server's shared State: language
 * choice, login, registration, password reset, token refresh, tab stacks and logout. Each test
 * makes users through the base class, steers the phone with text steps, then checks both the
 * screen and the server's records, such as a user's language or password. Some tests seed a stored
 * login directly, with token, refresh token and saved time, to control how old the session looks
 * before the app starts. The later tests reach private APIService methods by reflection to check
 * header parsing and error answers one rule at a time.
 */
package com.bravenex.bravenex;

import android.support.design.widget.TabLayout;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import com.bravenex.bravenex.api.APIService;
import com.bravenex.bravenex.events.UserLogoutEvent;
import com.bravenex.bravenex.events.VerificationCodeReceivedEvent;
import com.bravenex.bravenex.models.BasicResponse;
import com.bravenex.bravenex.models.LoginInfo;
import com.google.gson.Gson;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.Test;

import java.lang.reflect.Method;
import java.util.Date;

import okhttp3.Headers;
import standin.device.Phone;
import standin.server.State;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Issue 7: language, log in, register, reset, the kept session, tabs and log out; then their rules. */
public class AccountTest extends AppTest {
    /**
     * One day in milliseconds, 24 × 60 × 60 × 1000, so 270 * DAY ages a login by 270 days.
     */
    private static final long DAY = 86400000L;

    /**
     * Simple class name of the shown activity, such as "LoginActivity", compared as text by the
     * asserts.
     */
    private static String screen(Phone phone) {
        return phone.activity().getClass().getSimpleName();
    }

    /**
     * The cast and lookup fail unless the phone shows a FragmentActivity with a fragment in
     * fl_main.
     */
    private static String tabFragment(Phone phone) {
        return ((FragmentActivity) phone.activity()).getSupportFragmentManager().findFragmentById(R.id.fl_main).getClass().getSimpleName();
    }

    /** Stores a login of the user as the app does, saved the given time ago. */
    private static void storedLogin(State.User u, String token, String refresh, long age) {
        // The server must map the token to the user, or requests carrying it are refused.
        State.tokens.put(token, u.id);
        // Gson reads this loose JSON, single quotes and bare names included, into a LoginInfo with
        // token, refresh token and id.
        MyApplication.setLoginInfo(new Gson().fromJson("{token:'" + token + "',refreshToken:'" + refresh + "',id:" + u.id + "}", LoginInfo.class));
        // The saved time is set back by age, so the login looks that old; Date.toString keeps
        // whole seconds only.
        MyApplication.putToPreferences("time", new Date(System.currentTimeMillis() - age).toString());
    }

    @Test
    public void languagePickedBeforeLoginReloadsTheScreenAndGoesWithRequests() throws Exception {
        State.User u = user("lang");
        Phone phone = new Phone().start();
        steps(phone, "tap txt_select_your_preferred_language", "tap rb_english", "tap btn_apply");
        // Labels are matched in brackets, so only the whole "Log in" label counts.
        assertTrue(phone.texts().contains("[Log in]"));
        steps(phone, "tap btn_login", "type edt_username " + u.username, "type edt_password secret", "tap btn_login");
        // The server kept the language the login request carried.
        assertEquals("en", u.lang);
    }

    @Test
    public void loginWithAWrongPasswordStaysThenTheRightOneOpensMain() throws Exception {
        State.User u = user("log");
        Phone phone = new Phone().start();
        steps(phone, "tap btn_login", "type edt_username " + u.username, "type edt_password wrong", "tap btn_login");
        assertTrue(phone.log.toString().contains("toast: Invalid credentials."));
        assertEquals("LoginActivity", screen(phone));
        steps(phone, "type edt_password secret", "tap btn_login");
        assertEquals("MainActivity", screen(phone));
        // The key is "Bearer " plus the token; substring(7) drops those seven characters, leaving
        // the token the server maps to this user.
        assertEquals(u.id, (int) State.tokens.get(MyApplication.getApiKey().substring(7)));
    }

    @Test
    public void registerWithAWrongCodeStaysThenTheRightOneLeadsToMain() throws Exception {
        Phone phone = new Phone().start();
        steps(phone, "tap btn_register", "type edt_mobile 09351234567", "tap btn_send_security_code",
                "type edt_code 1", "tap btn_confirm_security_code");
        // The wrong code keeps the code page on top with a toast.
        assertTrue(phone.log.toString().contains("toast: The code is wrong."));
        assertEquals("CodeConfirmationFragment", phone.topFragment());
        // The license dialog is confirmed with its OK text before registering.
        steps(phone, "code edt_code 09351234567", "tap btn_confirm_security_code",
                "type edt_username newbie", "type edt_password pass1", "tap txt_license_agreement",
                "tap-text " + phone.activity().getString(R.string.oK), "tap btn_register");
        assertEquals("MainActivity", screen(phone));
        assertEquals("newbie", MyApplication.getFromPreferences("userName"));
    }

    @Test
    public void resetPasswordSetsTheNewOne() throws Exception {
        State.User u = user("reset");
        Phone phone = new Phone().start();
        steps(phone, "tap btn_login", "tap txt_reset_account", "type edt_mobile " + u.mobile, "tap btn_send_security_code",
                "code edt_code " + u.mobile, "tap btn_confirm_security_code",
                "type edt_password newpass", "type edt_password_confirm newpass", "tap btn_reset_password");
        assertEquals("MainActivity", screen(phone));
        // The server's record now holds the new password.
        assertEquals("newpass", u.password);
    }

    @Test
    public void aTokenOf270DaysIsRefreshedAndThePushIdSent() throws Exception {
        State.User u = user("keep");
        State.refreshTokens.put("refresh" + u.id, u.id);
        // Exactly 270 days old, the age the refresh rule below treats as due.
        storedLogin(u, "old" + u.id, "refresh" + u.id, 270 * DAY);
        new Phone().start();
        // Startup replaced the old key with a new token for the same user and sent a push id.
        assertNotEquals("Bearer old" + u.id, MyApplication.getApiKey());
        assertEquals(u.id, (int) State.tokens.get(MyApplication.getApiKey().substring(7)));
        assertNotNull(u.pushId);
    }

    @Test
    public void eachTabKeepsItsOwnStack() throws Exception {
        Phone phone = startAs(user("tabs"));
        // Options opens settings inside tab 4; leaving for tab 1 and returning must show settings
        // again.
        steps(phone, "tab 4", "tap img_options", "tab 1");
        assertEquals("ExploreFragment", tabFragment(phone));
        steps(phone, "tab 4");
        assertEquals("SettingFragment", tabFragment(phone));
        // After tab 4 is tapped again and then tab 2, the container holds HomeFragment while
        // position 4 stays selected and the add-post panel shows.
        steps(phone, "tab 4", "tab 2");
        assertEquals("HomeFragment", tabFragment(phone));
        assertEquals(4, ((android.support.design.widget.TabLayout) phone.find("tl_main_navigation")).getSelectedTabPosition());
        assertTrue(phone.find("rl_add_post").isShown());
    }

    @Test
    public void logoutFromSettings() throws Exception {
        Phone phone = startAs(user("out"));
        // The exit row is far down the list, hence four scrolls before tapping it and confirming.
        steps(phone, "tab 4", "tap img_options", "scroll lv_setting", "scroll lv_setting", "scroll lv_setting", "scroll lv_setting", "tap-text " + phone.activity().getString(R.string.exit), "tap btn_ok");
        assertEquals("EnterActivity", screen(phone));
        assertEquals("", MyApplication.getApiKey());
    }

    @Test
    public void logoutWhenTheServerNoLongerKnowsTheToken() throws Exception {
        State.User u = user("forced");
        Phone phone = startAs(u);
        // Removing from the values view drops the one token mapped to this user, so the next
        // request is refused.
        State.tokens.values().remove(u.id);
        steps(phone, "tab 3");
        assertEquals("EnterActivity", screen(phone));
        assertNull(MyApplication.getFromPreferences("Authorization"));
    }

    @Test
    public void refreshWaitsFor270WholeDaysAndKeepsTheTokenOnAnError() {
        State.User u = user("rule");
        State.refreshTokens.put("refresh" + u.id, u.id);
        // One hour short of 270 days: the refresh token must stay unused on the server.
        storedLogin(u, "young" + u.id, "refresh" + u.id, 270 * DAY - 3600000);
        APIService.getInstance().refreshToken();
        new Phone().settle(0);
        assertTrue(State.refreshTokens.containsKey("refresh" + u.id));
        // 300 days old but with a refresh token the server does not know, so the refresh fails.
        storedLogin(u, "aged" + u.id, "unknown", 300 * DAY);
        APIService.getInstance().refreshToken();
        new Phone().settle(0);
        // On that failure both the old key and the stored refresh token are kept.
        assertEquals("Bearer aged" + u.id, MyApplication.getApiKey());
        assertEquals("unknown", MyApplication.getFromPreferences("refresh_token"));
    }

    /**
     * Counts UserLogoutEvent posts; the handler is public, as EventBus needs.
     */
    public static class Logouts {
        int count;

        @Subscribe
        public void on(UserLogoutEvent event) {
            count++;
        }
    }

    @Test
    public void headersLogOutAnInactiveUserAndDropTheChatPasswordOfAnOldKey() throws Exception {
        Method parse = APIService.class.getDeclaredMethod("parseHeaders", Headers.class);
        parse.setAccessible(true);
        Logouts logouts = new Logouts();
        EventBus.getDefault().register(logouts);
        MyApplication.putToPreferences("chatKeyVersion", "v1");
        MyApplication.putToPreferences("chatPassword", "p");
        // "V1" differs from the stored "v1" only by case and the password survives, as it does
        // with no headers at all.
        parse.invoke(APIService.getInstance(), Headers.of("User-Is-Active", "1", "Custom-C-Ver", "V1"));
        parse.invoke(APIService.getInstance(), Headers.of());
        assertEquals(0, logouts.count);
        assertEquals("p", MyApplication.getFromPreferences("chatPassword"));
        // An inactive user posts one logout, and the new version "v2" drops the chat password and
        // is stored.
        parse.invoke(APIService.getInstance(), Headers.of("User-Is-Active", "0", "Custom-C-Ver", "v2"));
        assertEquals(1, logouts.count);
        assertNull(MyApplication.getFromPreferences("chatPassword"));
        assertEquals("v2", MyApplication.getFromPreferences("chatKeyVersion"));
    }

    @Test
    public void errorAnswersTellAConnectionFaultFromAServerFaultInTheStoredLanguage() throws Exception {
        Method error = APIService.class.getDeclaredMethod("getErrorResponse", int.class);
        error.setAccessible(true);
        // Each row is a stored locale, the connection-fault text, then the server-fault text; null
        // stands for no chosen locale.
        String[][] cases = {{null, "اشکال در اتصال به اینترنت", "خطایی رخ داده لطفا بعدا امتحان کنید"},
                {"en", "Please check your internet connection", "In issue; please try again"},
                {"ru", "Ошибка подключения к интернету", "Ошибка при выполнении операции"}};
        for (String[] c : cases) {
            MyApplication.putToPreferences("locale", c[0]);
            // -1 is a connection fault and 500 a server fault; both carry ERROR_RESPONSE, only the
            // message differs.
            BasicResponse connection = (BasicResponse) error.invoke(APIService.getInstance(), -1);
            assertEquals(APIService.ERROR_RESPONSE, connection.getStatus());
            assertEquals(c[1], connection.getMessage());
            assertEquals(c[2], ((BasicResponse) error.invoke(APIService.getInstance(), 500)).getMessage());
        }
    }

    private static int secondsToResend(Phone phone) {
        // Keeps only the digits of the timer text and parses them, so "in 57 s" gives 57; no digit
        // throws.
        return Integer.parseInt(((TextView) phone.find("txt_resend_timer")).getText().toString().replaceAll("\\D", ""));
    }

    @Test
    public void theCodeCountdownStillTicksOnceASecondAfterASwipeAwayAndBack() throws Exception {
        Phone phone = new Phone().start();
        steps(phone, "tap btn_register", "type edt_mobile 09351234568", "tap btn_send_security_code");
        ViewPager pager = (ViewPager) phone.find("vp_register_reset");
        // The code page is left and shown again, which must not add a second countdown.
        pager.setCurrentItem(0, false);
        phone.settle(0);
        pager.setCurrentItem(1, false);
        phone.settle(0);
        int before = secondsToResend(phone);
        long start = System.currentTimeMillis();
        phone.settle(4000);
        long seconds = (System.currentTimeMillis() - start) / 1000;
        // Over about 4 seconds the drop may be at most the whole seconds passed plus one: with
        // seconds = 4, a drop of 6 fails, as two timers would give about 8.
        assertTrue(before - secondsToResend(phone) <= seconds + 1);
    }

    @Test
    public void aResendIsSentAndWhenRefusedTheResendLinkComesBack() throws Exception {
        Phone phone = new Phone().start();
        steps(phone, "tap btn_register", "type edt_mobile 09351234569", "tap btn_send_security_code");
        // A user now holding this mobile makes the server refuse the resend.
        user("taken").mobile = "09351234569"; // the number is registered meanwhile, so the server sends no new code
        View resend = phone.activity().findViewById(R.id.txt_resend_code);
        // Up to 150 × 500 ms, 75 seconds of settling, for the resend link to show.
        for (int i = 0; i < 150 && resend.getVisibility() != View.VISIBLE; i++) phone.settle(500); // the minute's countdown runs on the clock
        steps(phone, "tap txt_resend_code");
        assertTrue(phone.log.toString().contains("toast: This mobile number is already registered."));
        assertEquals(View.VISIBLE, resend.getVisibility());
    }

    @Test
    public void leavingTheCodePageWithTwoBacksEndsItsWaitForACode() throws Exception {
        Phone phone = new Phone().start();
        steps(phone, "tap btn_register", "type edt_mobile 09351234570", "tap btn_send_security_code", "back", "back");
        assertEquals("EnterActivity", screen(phone));
        // The code page's EventBus subscription must be gone once it is left.
        assertFalse(EventBus.getDefault().hasSubscriberForEvent(VerificationCodeReceivedEvent.class));
    }

    @Test
    public void aRecreatedMainScreenStaysOnItsTab() throws Exception {
        Phone phone = startAs(user("turn"));
        steps(phone, "tab 1");
        phone.activity().recreate();
        phone.settle(0);
        assertEquals("ExploreFragment", tabFragment(phone));
        // Both the fragment and the selected tab survive recreation.
        assertEquals(1, ((TabLayout) phone.find("tl_main_navigation")).getSelectedTabPosition());
    }
}
