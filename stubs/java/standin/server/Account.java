// Stands in for the app's REST backend: accounts, profiles, settings and business-page requests.
package standin.server;

import static standin.server.StubServer.err;
import static standin.server.StubServer.ok;
import static standin.server.StubServer.route;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import standin.server.State.User;

final class Account {
    /** What the app lets a user pick as loved styles, and the categories of business pages. */
    static final List<String> STYLES = Arrays.asList("Pop", "Rock", "Jazz", "Classical", "Traditional", "Hip hop", "Electronic", "Podcast");
    static final List<String> CATEGORIES = Arrays.asList("Music", "Clothing", "Books", "Electronics", "Food", "Art", "Sports", "Services");

    static void routes() {
        route("api/send-security-sms", true, r -> {
            String mobile = r.s("mobile");
            boolean reset = "true".equals(r.p("reset_account"));
            if (!mobile.matches("\\+?\\d{7,15}")) return err("Enter a valid mobile number.");
            if (!reset && State.byMobile(mobile) != null) return err("This mobile number is already registered.");
            if (reset && State.byMobile(mobile) == null) return err("No account is registered with this mobile number.");
            StubServer.sendCode("SMS", mobile);
            return ok("The code was sent to " + mobile + ".", null);
        });
        route("api/call-for-say-security-code", true, r -> {
            String mobile = r.s("mobile"), code = StubServer.lastCode(mobile);
            if (code == null) return err("Ask for a code by SMS first.");
            System.out.println("Call to " + mobile + ": " + code);
            return ok("You will get a call with the code in a moment.", null);
        });
        route("api/confirm-registration-sms-code", true, r -> confirm(r, State.registrable));
        route("api/confirm-account-reset-sms-code", true, r -> confirm(r, State.resettable));
        route("api/register", true, r -> {
            String mobile = r.s("mobile"), name = r.s("username"), password = r.p("plain_password");
            if (!State.registrable.contains(mobile)) return err("Confirm your mobile number first.");
            if (!"accept".equals(r.p("license_agreement"))) return err("You must accept the licence agreement.");
            if (!name.matches("[A-Za-z0-9_.]{3,30}")) return err("A username has 3 to 30 letters, digits, '_' or '.'.");
            if (State.byName(name) != null) return err("This username is taken.");
            if (password == null || password.length() < 4) return err("A password has at least 4 characters.");
            User u = new User();
            u.id = State.next();
            u.username = name;
            u.mobile = mobile;
            u.password = password;
            u.inviter = StubServer.pendingInviter;
            StubServer.pendingInviter = null;
            State.users.put(u.id, u);
            State.registrable.remove(mobile);
            return ok("Welcome " + name + ".", login(u, "Registered."));
        });
        route("api/login_check", true, r -> {
            User u = State.byName(r.s("_username"));
            if (u == null) u = State.byMobile(r.s("_username"));
            if (u == null || !u.password.equals(r.p("_password")))
                return State.map("status", "error", "message", "Invalid credentials.", "token", null, "refreshToken", null, "id", null, "username", null);
            return login(u, "Logged in.");
        });
        route("api/token/refresh", true, r -> {
            Integer id = State.refreshTokens.remove(r.s("refresh_token"));
            if (id == null || !State.users.containsKey(id))
                return State.map("status", "error", "message", "Invalid refresh token.", "token", null, "refreshToken", null, "id", null, "username", null);
            return login(State.users.get(id), "Token refreshed.");
        });
        route("api/reset", true, r -> {
            String mobile = r.s("mobile");
            String password = r.p("plain_password");
            String again = r.p("plain_password_confirmation");
            if (!State.resettable.contains(mobile)) return err("Confirm your mobile number first.");
            if (password == null || password.length() < 4) return err("A password has at least 4 characters.");
            if (again != null && !again.equals(password)) return err("The two passwords differ.");
            User u = State.byMobile(mobile);
            if (u == null) return err("No account is registered with this mobile number.");
            u.password = password;
            State.resettable.remove(mobile);
            State.tokens.values().removeIf(id -> id == u.id);
            return ok("Your password was changed.", login(u, "Password changed."));
        });
        route("api/set-push-notification-player-id", false, r -> {
            r.me.pushId = r.s("push_notification_id");
            return ok("Saved.", null);
        });

        route("api/get-user-profile-info", false, r -> {
            User u = r.s("user_id").isEmpty() ? State.byName(r.s("username")) : State.users.get((int) Double.parseDouble(r.s("user_id")));
            return u == null ? err("User not found.") : ok("", State.profile(u, r.me));
        });
        route("api/get-user-detail", false, r -> ok("", State.profile(r.me, r.me)));
        route("api/update-profile", false, r -> {
            User me = r.me;
            String name = r.p("username");
            if (name != null && !name.trim().equalsIgnoreCase(me.username)) {
                if (!name.trim().matches("[A-Za-z0-9_.]{3,30}")) return err("A username has 3 to 30 letters, digits, '_' or '.'.");
                if (State.byName(name) != null) return err("This username is taken.");
                me.username = name.trim();
            }
            if (r.p("email") != null && !r.s("email").isEmpty() && !r.s("email").matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+"))
                return err("Enter a valid e-mail address.");
            if (r.p("name") != null) me.name = r.s("name");
            if (r.p("bio") != null) me.bio = r.s("bio");
            if (r.p("email") != null) me.email = r.s("email");
            if (r.p("mobile") != null) me.mobile = r.s("mobile");
            if (r.p("gender") != null) me.gender = r.s("gender").equals("1") || r.s("gender").equalsIgnoreCase("true");
            for (Req.Part part : r.files.values()) me.avatar = StubServer.store(me.id, part.filename, part.data);
            return ok("Your profile was updated.", State.profile(me, me));
        });

        route("api/update-security", false, r -> {
            r.me.isPrivate = r.s("private").equals("1") || r.s("private").equalsIgnoreCase("true");
            return ok(r.me.isPrivate ? "Your account is private." : "Your account is public.", null);
        });
        route("api/update-password", false, r -> {
            String first = r.p("user[plain_password][first]");
            if (!r.me.password.equals(r.p("user[currentPassword]"))) return err("The current password is wrong.");
            if (first == null || first.length() < 4) return err("A password has at least 4 characters.");
            if (!first.equals(r.p("user[plain_password][second]"))) return err("The two new passwords differ.");
            r.me.password = first;
            return ok("Your password was changed.", null);
        });
        route("api/set-notifications-for-push", false, r -> {
            String kinds = r.s("notifications_for_push");
            for (String k : kinds.split(","))
                if (!k.isEmpty() && !Arrays.asList(State.PUSH_KINDS.split(",")).contains(k)) return err("Unknown notification kind: " + k);
            r.me.pushKinds = kinds;
            return ok("Saved.", null);
        });
        route("api/contact-us", false, r -> {
            if (!r.s("email").matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) return err("Enter a valid e-mail address.");
            if (r.s("description").isEmpty()) return err("Write your message.");
            return received(r, "contact", "Your message was sent.", "email", "description");
        });
        route("api/do-report", false, r -> {
            if (r.s("reason").isEmpty()) return err("Write the reason.");
            if (!r.s("post_id").isEmpty() ? State.post(r.s("post_id")) == null : State.users.get((int) Double.parseDouble(r.s("user_id"))) == null)
                return err("Nothing to report.");
            return received(r, "report", "Your report was sent.", "post_id", "user_id", "reason");
        });
        route("api/create-app-issue", false, r -> r.s("issue").isEmpty() ? err("Describe the issue.")
                : received(r, "app issue", "Your report was sent.", "issue", "os", "device"));
        route("api/request-account-verification", false, r -> {
            if (r.s("description").isEmpty() && r.files.isEmpty()) return err("Describe your account or add your ID card.");
            Map<String, Object> m = received(r, "verification", "Your request was sent.", "description");
            Req.Part card = r.files.get("id_card_file");
            if (card != null) State.inbox.get(State.inbox.size() - 1).put("id_card_file", StubServer.store(r.me.id, card.filename, card.data));
            return m;
        });
        route("api/get-lovable-items", false, r -> ok("", items(null),
                State.map("lovedItems", items(r.me.loved))));
        route("api/update-loved-items", false, r -> {
            List<Integer> ids = new ArrayList<>();
            for (JsonElement e : new JsonParser().parse(r.s("loved_items").isEmpty() ? "[]" : r.s("loved_items")).getAsJsonArray()) {
                int id = e.getAsInt();
                if (id < 1 || id > STYLES.size()) return err("Unknown item " + id + ".");
                ids.add(id);
            }
            r.me.loved = ids;
            return ok("Saved.", null);
        });

        route("api/send-email-verification-code", false, r -> {
            String email = r.s("email");
            if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) return err("Enter a valid e-mail address.");
            if (r.me.emails.contains(email.toLowerCase())) return ok("This address is confirmed.", State.map("isConfirmed", true));
            StubServer.sendCode("E-mail", email);
            return ok("The code was sent to " + email + ".", State.map("isConfirmed", false));
        });
        route("api/confirm-email-verification-code", false, r -> {
            String email = r.s("email"), code = StubServer.lastCode(email);
            if (code == null || !code.equals(r.s("code"))) return err("The code is wrong.");
            r.me.emails.add(email.toLowerCase());
            r.me.email = email;
            return ok("Your e-mail address is confirmed.", null);
        });
        route("api/get-business-page-real-account-info", false, r -> ok("", r.me.realPage, State.map("categories", categories())));
        route("api/get-business-page-legal-account-info", false, r -> ok("", r.me.legalPage, State.map("categories", categories())));
        route("api/request-business-page-real-account", false, r -> businessPage(r, true));
        route("api/request-business-page-legal-account", false, r -> businessPage(r, false));
    }

    private static Object confirm(Req r, java.util.Set<String> confirmed) {
        String mobile = r.s("mobile"), code = StubServer.lastCode(mobile);
        if (code == null || !code.equals(r.s("code"))) return err("The code is wrong.");
        confirmed.add(mobile);
        return ok("Your mobile number is confirmed.", null);
    }

    /** A LoginInfo with fresh tokens. */
    static Map<String, Object> login(User u, String message) {
        String token = StubServer.random(24), refresh = StubServer.random(32);
        State.tokens.put(token, u.id);
        State.refreshTokens.put(refresh, u.id);
        return State.map("status", "success", "message", message, "token", token, "refreshToken", refresh, "id", u.id, "username", u.username);
    }

    private static Map<String, Object> received(Req r, String kind, String message, String... keys) {
        Map<String, Object> m = State.map("kind", kind, "userId", r.me.id);
        for (String k : keys) m.put(k, r.p(k));
        State.inbox.add(m);
        System.out.println("Received " + kind + " from " + r.me.username + ": " + m);
        return ok(message, null);
    }

    private static List<Map<String, Object>> items(List<Integer> only) {
        List<Map<String, Object>> out = new ArrayList<>();
        for (int i = 0; i < STYLES.size(); i++) if (only == null || only.contains(i + 1)) out.add(State.map("id", i + 1, "title", STYLES.get(i)));
        return out;
    }

    private static List<Map<String, Object>> categories() {
        List<Map<String, Object>> out = new ArrayList<>();
        for (int i = 0; i < CATEGORIES.size(); i++) out.add(State.map("id", i + 1, "name", CATEGORIES.get(i)));
        return out;
    }

    /** Stores the request as sent, with the selected categories and the URLs of its images. */
    private static Object businessPage(Req r, boolean real) {
        JsonObject page = new JsonParser().parse(r.s("businessPageRequest").isEmpty() ? "{}" : r.s("businessPageRequest")).getAsJsonObject();
        String email = State.str(page, "email");
        if (!r.me.emails.contains(email.toLowerCase())) return err("Confirm your e-mail address first.");
        if (State.str(page, "pageName").isEmpty()) return err("Enter the page name.");
        JsonArray chosen = new JsonParser().parse(r.s("productTaggingCategories").isEmpty() ? "[]" : r.s("productTaggingCategories")).getAsJsonArray();
        if (chosen.size() == 0) return err("Choose at least one category.");
        JsonObject old = real ? r.me.realPage : r.me.legalPage;
        List<String> images = real ? Arrays.asList("nationalCardImage", "businessLicenseImage")
                : Arrays.asList("signatureNationalCardImage", "foundedAdImage", "brandRegistrationImage");
        for (String key : images) {
            Req.Part part = r.files.get(key);
            if (part != null) page.addProperty(key, StubServer.store(r.me.id, part.filename, part.data));
            else if (old != null && old.has(key)) page.add(key, old.get(key));
        }
        page.add("selectedCategories", chosen);
        if (real) r.me.realPage = page;
        else r.me.legalPage = page;
        System.out.println("Business page request from " + r.me.username + ": " + page);
        return ok(old == null ? "Your request was sent." : "Your request was updated.", null);
    }
}
