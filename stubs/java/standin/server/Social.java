// Stands in for the app's REST backend: follows, blocks, people lists, contacts, notifications and the chat's REST side.
package standin.server;

import static standin.server.StubServer.err;
import static standin.server.StubServer.ok;
import static standin.server.StubServer.route;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import standin.server.State.Notif;
import standin.server.State.User;

final class Social {
    static void routes() {
        route("api/do-follow", false, r -> {
            User u = user(r);
            int me = r.me.id;
            if (u.id == me) return err("You cannot follow yourself.");
            if (State.blockedEither(r.me, u)) return err("You cannot follow this user.");
            if (State.follows.remove(me + ">" + u.id) | State.requests.remove(me + ">" + u.id)) {
                State.notifs.removeIf(n -> n.type == 2 && !n.accepted && n.from == me && n.to == u.id);
                return ok("User unfollowed", null);
            }
            if (u.isPrivate) {
                State.requests.add(me + ">" + u.id);
                State.notify(u, r.me, 2, null, "asked to follow you.");
                State.notifs.get(State.notifs.size() - 1).accepted = false;
                return ok("Follow Requested", null);
            }
            State.follows.add(me + ">" + u.id);
            State.notify(u, r.me, 2, null, "started following you.");
            return ok("User followed", null);
        });
        route("api/get-followers", false, r -> people(r, false));
        route("api/get-followings", false, r -> people(r, true));
        route("api/do-accept-or-reject", false, r -> {
            String[] parts = r.path.split("/");
            int id = (int) Double.parseDouble(parts[parts.length - 2]);
            boolean accept = parts[parts.length - 1].equals("1");
            Notif n = State.notifs.stream().filter(x -> x.id == id && x.to == r.me.id && x.type == 2).findFirst().orElse(null);
            if (n == null || n.accepted || !State.requests.remove(n.from + ">" + n.to)) return err("This request is no longer pending.");
            if (accept) State.follows.add(n.from + ">" + n.to);
            n.accepted = true;
            if (accept) n.text = "started following you.";
            return ok(accept ? "Request accepted." : "Request denied.", null);
        });
        route("api/do-block", false, r -> {
            User u = user(r);
            int me = r.me.id;
            if (u.id == me) return err("You cannot block yourself.");
            if (State.blocks.remove(me + ">" + u.id)) return ok("User unblocked", null);
            State.blocks.add(me + ">" + u.id);
            for (String pair : new String[]{me + ">" + u.id, u.id + ">" + me}) {
                State.follows.remove(pair);
                State.requests.remove(pair);
            }
            return ok("User blocked", null);
        });
        route("api/get-blocked-users", false, r -> ok("", State.users(State.related(State.blocks, r.me.id, true), r)));
        route("api/invites", false, r -> ok("", State.users(State.users.values().stream()
                .filter(u -> u.inviter != null && u.inviter == r.me.id).sorted(Comparator.comparing(u -> u.id)).collect(Collectors.toList()), r)));
        route("api/check-contacts-follow-status", false, r -> {
            List<Map<String, Object>> found = new ArrayList<>();
            List<Integer> seen = new ArrayList<>();
            for (JsonElement e : new JsonParser().parse(r.s("contacts").isEmpty() ? "[]" : r.s("contacts")).getAsJsonArray()) {
                JsonObject contact = e.getAsJsonObject();
                User u = State.byMobile(State.str(contact, "mobile"));
                if (u == null || u.id == r.me.id || seen.contains(u.id) || State.blockedEither(r.me, u)) continue;
                seen.add(u.id);
                Map<String, Object> m = State.user(u, r.me);
                m.put("contactName", State.str(contact, "name"));
                found.add(m);
            }
            return ok("", found);
        });
        route("api/get-congenial-users", false, r -> ok("", State.users.values().stream()
                .filter(u -> u.id != r.me.id && State.followStatus(r.me, u).equals("false") && !State.blockedEither(r.me, u))
                // Those followed by the people I follow first, then the most followed.
                .sorted(Comparator.comparing((User u) -> -State.related(State.follows, u.id, false).stream().filter(f -> f != null && State.has(State.follows, r.me.id, f.id)).count())
                        .thenComparing(u -> -State.related(State.follows, u.id, false).size()).thenComparing(u -> u.id))
                .limit(20).map(u -> State.map("id", u.id, "username", u.username, "avatar", u.avatar)).collect(Collectors.toList())));

        route("api/get-notifications", false, r -> {
            List<Notif> mine = State.notifs.stream().filter(n -> n.to == r.me.id).collect(Collectors.toList());
            java.util.Collections.reverse(mine);
            return ok("", State.page(mine, r).stream().map(State::notif).collect(Collectors.toList()));
        });

        route("api/can-chat", false, r -> {
            User u = State.byName(r.s("username"));
            if (u == null) return err("User not found.");
            return ok("", State.map("canChat", !State.blockedEither(r.me, u)));
        });
        route("api/get-chat-key", false, r -> {
            if (r.me.chatPassword == null) r.me.chatPassword = StubServer.random(12);
            ensureChatAccount(r.me.username, r.me.chatPassword);
            return ok("", r.me.chatPassword);
        });
    }

    /**
     * Makes sure the XMPP server (Prosody, domain chat.example) has this account with this password, by
     * running prosodyctl when it is installed (with -Dstandin.prosodyConfig=<file> when set). Failures are ignored.
     */
    static void ensureChatAccount(String username, String password) {
        if (!new File("/usr/bin/prosodyctl").canExecute()) return;
        List<String> cmd = new ArrayList<>(List.of("prosodyctl"));
        if (System.getProperty("standin.prosodyConfig") != null) cmd.addAll(List.of("--config", System.getProperty("standin.prosodyConfig")));
        cmd.addAll(List.of("register", username.toLowerCase(), "chat.example", password));
        try {
            Process p = new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
            if (!p.waitFor(10, TimeUnit.SECONDS)) p.destroy();
        } catch (Exception e) {
            System.out.println("prosodyctl register " + username + " failed: " + e);
        }
    }

    private static User user(Req r) throws Exception {
        User u = r.s("user_id").isEmpty() ? null : State.users.get((int) Double.parseDouble(r.s("user_id")));
        if (u == null) throw new Exception("User not found.");
        return u;
    }

    private static Object people(Req r, boolean followings) throws Exception {
        User u = user(r);
        if (!State.canSee(r.me, u)) return err("This account is private.");
        return ok("", State.users(State.related(State.follows, u.id, followings), r));
    }
}
