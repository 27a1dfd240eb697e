/*
 * Checks business page requests from settings: the e-mail confirmation code, the real-person and
 * legal-entity forms, how they are saved on the server and shown again. Each test opens the
 * business account row through business(), whose optional steps, such as picking the legal type,
 * run before the e-mail is sent. Saved requests are read back from the server's user fields as
 * JSON. The rule tests cover the resend countdown, the type carried past the code screen, saved
 * categories, and forms left for another tab.
 */
package com.bravenex.bravenex;

import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.CompoundButton;

import com.bravenex.bravenex.main.MainActivity;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Test;

import java.util.Locale;

import standin.device.Phone;
import standin.server.State;
import standin.server.StubServer;

import static com.bravenex.bravenex.SettingsTest.picture;
import static com.bravenex.bravenex.SettingsTest.row;
import static com.bravenex.bravenex.SettingsTest.settings;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

/** Issue 17: business page requests (jobs 64-66) and the rules they rest on. */
public class BusinessTest extends AppTest {

    /** Settings → business account, the e-mail typed and sent. */
    private static Phone business(State.User u, String email, String... before) throws Exception {
        // Opens settings as the user and taps the business account row.
        Phone phone = settings(u);
        row(phone, R.string.business_account);
        // These run before the e-mail is typed, so a type picked here applies to the whole
        // request.
        steps(phone, before);
        steps(phone, "type edt_email " + email, "tap btn_send_security_code");
        return phone;
    }

    /** A saved request as the server keeps it (its JSON classes are outside the app's sandbox). */
    private static JsonObject saved(State.User u, String field) throws Exception {
        // Reads a public field of the server's user by reflection and parses its text as JSON; a
        // field never saved gives "null", which is no object, so the call fails.
        return new JsonParser().parse(String.valueOf(State.User.class.getField(field).get(u))).getAsJsonObject();
    }

    private static String categories(Phone phone, int count) {
        // Built from the same two strings and the count, in Locale.US so the number keeps ASCII
        // digits.
        return String.format(Locale.US, "[%s : %d %s]", phone.activity().getString(R.string.select_category), count, phone.activity().getString(R.string.category));
    }

    @Test
    public void anEmailIsConfirmedByTheMailedCodeAndThenSkipsIt() throws Exception {
        State.User u = user("mail");
        String email = u.username + "@mail.example";
        Phone phone = business(u, email);
        steps(phone, "type edt_code 1", "tap btn_confirm_security_code");
        assertTrue(phone.log.toString().contains("toast: The code is wrong."));
        assertEquals("ConfirmEmailVerificationCodeFragment", phone.topFragment());
        // lastCode gives the code the server mailed to this address.
        steps(phone, "type edt_code " + StubServer.lastCode(email), "tap btn_confirm_security_code");
        assertEquals("RequestBusinessPageRealAccountFragment", phone.topFragment());
        // Sending the now confirmed address again skips the code screen.
        steps(phone, "back", "back", "tap btn_send_security_code");
        assertEquals("RequestBusinessPageRealAccountFragment", phone.topFragment());
    }

    @Test
    public void aRealPersonRequestIsSentWithItsImagesAndShownAgain() throws Exception {
        State.User u = user("real");
        // An address already on the user's list is confirmed, so sending it leads straight to the
        // form.
        u.emails.add("shop@mail.example");
        Phone phone = business(u, "shop@mail.example");
        // Storage permission is granted once, at the first pick; the second pick needs no grant.
        steps(phone, "type edt_name Ali", "type edt_family Rezaei", "type edt_national_code 0012345678", "type edt_page_name alishop",
                "tap tv_select_categories", "tap-text Music", "tap-text Books", "tap btn_ok",
                "tap tv_select_national_card_image", "grant android.permission.READ_EXTERNAL_STORAGE", "pick " + picture(),
                "tap tv_select_business_license_image", "pick " + picture(), "tap btn_send");
        JsonObject page = saved(u, "realPage");
        assertEquals("alishop", page.get("pageName").getAsString());
        assertEquals("shop@mail.example", page.get("email").getAsString());
        assertEquals(2, page.getAsJsonArray("selectedCategories").size());
        // Picked images are uploaded and saved as media URLs.
        assertTrue(page.get("nationalCardImage").getAsString().startsWith("https://media-host.example/posts/"));
        assertTrue(page.has("businessLicenseImage"));
        // Sending again reopens the form filled from the saved request.
        steps(phone, "back", "tap btn_send_security_code");
        assertTrue(phone.texts().contains("[Rezaei]"));
    }

    @Test
    public void aLegalEntityRequestKeepsItsCompanyTypeAndThreeImages() throws Exception {
        State.User u = user("legal");
        u.emails.add("firm@mail.example");
        Phone phone = business(u, "firm@mail.example", "tap rb_legal");
        assertEquals("RequestBusinessPageLegalAccountFragment", phone.topFragment());
        steps(phone, "tap rb_mahdud", "type edt_company_name Firm", "type edt_page_name firm",
                "tap tv_select_categories", "tap-text Clothing", "tap btn_ok",
                "tap tv_select_signature_national_card_image", "grant android.permission.READ_EXTERNAL_STORAGE", "pick " + picture(),
                "tap tv_select_founded_ad_image", "pick " + picture(), "tap tv_select_brand_registration_image", "pick " + picture(), "tap btn_send");
        JsonObject page = saved(u, "legalPage");
        // The rb_mahdud choice is saved as company type 3.
        assertEquals(3, page.get("companyType").getAsInt());
        for (String image : new String[]{"signatureNationalCardImage", "foundedAdImage", "brandRegistrationImage"}) assertTrue(image, page.has(image));
        steps(phone, "back", "tap btn_send_security_code");
        // Reopening restores the checked company type and the company name.
        assertTrue(((CompoundButton) phone.find("rb_mahdud")).isChecked());
        assertTrue(phone.texts().contains("[Firm]"));
    }

    // Rules

    @Test
    public void resendShowsWhenTheCountdownEndsAndStartsItAgain() throws Exception {
        State.User u = user("count");
        String email = u.username + "@mail.example";
        Phone phone = business(u, email);
        // full is the timer text at its starting 120 seconds, formatted as the screen does.
        String first = StubServer.lastCode(email), full = String.format(Locale.US, phone.activity().getString(R.string.resend_timer_text), 120);
        View link = phone.activity().findViewById(R.id.txt_resend_code);
        phone.step("wait 1500");
        assertFalse(link.isShown());
        // After 1.5 seconds the link is still hidden and the timer has left its starting value.
        assertFalse(phone.texts().contains(full));
        Fragment code = ((MainActivity) phone.activity()).getSupportFragmentManager().findFragmentById(R.id.fl_main);
        java.lang.reflect.Field left = code.getClass().getDeclaredField("canResendCodeAfter");
        left.setAccessible(true);
        // Setting the private count to 1 ends the countdown on the next tick instead of after two
        // minutes.
        left.setInt(code, 1);
        steps(phone, "wait 1500", "tap txt_resend_code");
        // Resend made the server issue a new code, hid the link and restarted the timer.
        assertNotEquals(first, StubServer.lastCode(email));
        assertFalse(link.isShown());
        assertTrue(phone.find("txt_resend_timer").isShown());
    }

    @Test
    public void theLegalTypeLeadsTheCodeScreenToTheLegalForm() throws Exception {
        State.User u = user("type");
        String email = u.username + "@mail.example";
        Phone phone = business(u, email, "tap rb_legal");
        // The type picked before the e-mail is kept past the code screen.
        steps(phone, "type edt_code " + StubServer.lastCode(email), "tap btn_confirm_security_code");
        assertEquals("RequestBusinessPageLegalAccountFragment", phone.topFragment());
    }

    @Test
    public void savedCategoriesAreTickedByIdAndUntickingDropsThem() throws Exception {
        State.User u = user("cats");
        u.emails.add("cats@mail.example");
        Phone phone = business(u, "cats@mail.example");
        steps(phone, "type edt_page_name cats", "tap tv_select_categories", "tap-text Music", "tap-text Books", "tap btn_ok", "tap btn_send",
                "back", "tap btn_send_security_code");
        assertTrue(phone.texts().contains(categories(phone, 2)));
        phone.step("tap tv_select_categories");
        // Ticks come from the saved category ids: Books was saved, Clothing was not.
        assertTrue(((CompoundButton) phone.findText("Books")).isChecked());
        assertFalse(((CompoundButton) phone.findText("Clothing")).isChecked());
        steps(phone, "tap-text Music", "tap btn_ok");
        // Unticking Music and confirming leaves one category.
        assertTrue(phone.texts().contains(categories(phone, 1)));
    }

    @Test
    public void theCodeScreenAndTheLegalFormLeftForAnotherTabKeepTheEmailAndTheType() throws Exception {
        State.User u = user("away");
        String email = u.username + "@mail.example";
        Phone phone = business(u, email, "tap rb_legal");
        // Leaving for tab 0 and returning must keep the e-mail and the legal type.
        steps(phone, "tab 0", "tab 4", "type edt_code " + StubServer.lastCode(email), "tap btn_confirm_security_code");
        assertEquals("RequestBusinessPageLegalAccountFragment", phone.topFragment());
        steps(phone, "tab 0", "tab 4", "type edt_page_name away", "tap tv_select_categories", "tap-text Music", "tap btn_ok", "tap btn_send");
        assertEquals(email, saved(u, "legalPage").get("email").getAsString());
    }

    @Test
    public void theRealPersonFormLeftForAnotherTabKeepsTheEmail() throws Exception {
        State.User u = user("back");
        u.emails.add("back@mail.example");
        Phone phone = business(u, "back@mail.example");
        steps(phone, "tab 0", "tab 4", "type edt_page_name back", "tap tv_select_categories", "tap-text Music", "tap btn_ok", "tap btn_send");
        // Leaving and returning still sends the e-mail typed before.
        assertEquals("back@mail.example", saved(u, "realPage").get("email").getAsString());
    }
}
