// Stands in for the app's REST backend: the server stand-in's in-memory state and the JSON views the app reads.
package standin.server;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.security.KeyPair;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

public final class State {
    public static final int PAGE = 10;
    public static final String PUSH_KINDS = "follows,comments,likes,mentions,tags,messages";

    public static final class User {
        public int id;
        public String username, mobile, password, name = "", bio = "", email, avatar = "", pushKinds = PUSH_KINDS, pushId, chatPassword, lang;
        public Boolean gender;
        public boolean isPrivate, isVerified;
        public Integer inviter;
        public List<Integer> loved = new ArrayList<>();
        public Set<String> emails = new HashSet<>();
        public JsonObject realPage, legalPage;
        public long balance, points;
        public KeyPair rsa;
        public String rayanToken;
    }

    public static final class Tag {
        public int id;
        public JsonElement point;
    }

    public static final class Post {
        public int id, userId, ownerUserId, type, listens, views;
        public String caption = "", image, musicFile, videoFile, duration = "0", title = "", artist = "";
        public long time = System.currentTimeMillis();
        public Set<Integer> likes = new LinkedHashSet<>(), listeners = new LinkedHashSet<>(), viewers = new LinkedHashSet<>();
        public List<Tag> userTags = new ArrayList<>(), productTags = new ArrayList<>();
    }

    public static final class Comment {
        public int id, postId, userId;
        public String text;
        public long time = System.currentTimeMillis();
    }

    public static final class Notif {
        public int id, to, from, type, postId = -1;
        public String text, url;
        public boolean accepted = true;
        public long time = System.currentTimeMillis();
    }

    public static final class Product {
        public int id, userId;
        public JsonObject fields;
        public List<String> images = new ArrayList<>();
    }

    public static final Map<Integer, User> users = new ConcurrentHashMap<>();
    public static final Map<String, Integer> tokens = new ConcurrentHashMap<>(), refreshTokens = new ConcurrentHashMap<>();
    public static final List<Post> posts = new ArrayList<>();
    public static final List<Comment> comments = new ArrayList<>();
    public static final List<Notif> notifs = new ArrayList<>();
    public static final Map<Integer, Product> products = new LinkedHashMap<>();
    /** "a>b" pairs: a follows b, a asked to follow b, a blocked b. */
    public static final Set<String> follows = new HashSet<>(), requests = new HashSet<>(), blocks = new HashSet<>();
    public static final Set<String> registrable = new HashSet<>(), resettable = new HashSet<>();
    /** Ads (DatumSlider maps {id, fileName}); the stand-in has no endpoint that makes them, a test may add some. */
    public static final List<Map<String, Object>> ads = new ArrayList<>();
    /** What users sent to the operators: reports, app issues, contact messages, verification requests. */
    public static final List<Map<String, Object>> inbox = new ArrayList<>();
    private static int seq;

    public static synchronized int next() {
        return ++seq;
    }

    static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    static String digits(String s) {
        return s == null ? "" : s.replaceAll("\\D", "");
    }

    static User byName(String name) {
        if (name == null) return null;
        String n = name.trim().replaceFirst("^@", "");
        return users.values().stream().filter(u -> u.username.equalsIgnoreCase(n)).findFirst().orElse(null);
    }

    static User byMobile(String mobile) {
        String d = digits(mobile);
        if (d.length() < 7) return null;
        String tail = d.substring(Math.max(0, d.length() - 10));
        return users.values().stream().filter(u -> digits(u.mobile).endsWith(tail)).findFirst().orElse(null);
    }

    static Post post(String id) {
        int i = (int) Double.parseDouble(id);
        return posts.stream().filter(p -> p.id == i).findFirst().orElse(null);
    }

    static boolean has(Set<String> rel, int a, int b) {
        return rel.contains(a + ">" + b);
    }

    static boolean blockedEither(User a, User b) {
        return a != null && b != null && (has(blocks, a.id, b.id) || has(blocks, b.id, a.id));
    }

    static boolean canSee(User viewer, User author) {
        if (viewer != null && viewer.id == author.id) return true;
        if (blockedEither(viewer, author)) return false;
        return !author.isPrivate || (viewer != null && has(follows, viewer.id, author.id));
    }

    static String followStatus(User viewer, User u) {
        if (viewer == null) return "false";
        if (viewer.id == u.id) return "self";
        return has(follows, viewer.id, u.id) ? "true" : has(requests, viewer.id, u.id) ? "requested" : "false";
    }

    /** The users a relation names on one side of a, ordered by id. */
    static List<User> related(Set<String> rel, int a, boolean outgoing) {
        List<User> out = new ArrayList<>();
        for (String pair : rel) {
            String[] ab = pair.split(">");
            if (Integer.parseInt(ab[outgoing ? 0 : 1]) == a) out.add(users.get(Integer.parseInt(ab[outgoing ? 1 : 0])));
        }
        out.sort((x, y) -> x.id - y.id);
        return out;
    }

    /** Posts newest first that pass the filter. */
    static List<Post> newest(Predicate<Post> filter) {
        List<Post> out = posts.stream().filter(filter).collect(Collectors.toList());
        Collections.reverse(out);
        return out;
    }

    static <T> List<T> page(List<T> all, Req r) {
        int start = r.p("start") == null || r.p("start").isEmpty() ? 0 : (int) Double.parseDouble(r.p("start"));
        return all.subList(Math.min(Math.max(start, 0), all.size()), Math.min(Math.max(start, 0) + PAGE, all.size()));
    }

    static String ago(long time) {
        long s = (System.currentTimeMillis() - time) / 1000;
        if (s < 60) return "just now";
        if (s < 3600) return s / 60 + " minutes ago";
        if (s < 86400) return s / 3600 + " hours ago";
        return s / 86400 + " days ago";
    }

    static List<String> hashtags(String text) {
        List<String> out = new ArrayList<>();
        Matcher m = Pattern.compile("#([\\p{L}\\p{N}_]+)").matcher(text == null ? "" : text);
        while (m.find()) out.add(m.group(1).toLowerCase());
        return out;
    }

    /** Users named by @mentions in a text. */
    static Set<User> mentioned(String text) {
        Set<User> out = new LinkedHashSet<>();
        Matcher m = Pattern.compile("@([\\p{L}\\p{N}_.]+)").matcher(text == null ? "" : text);
        while (m.find()) if (byName(m.group(1)) != null) out.add(byName(m.group(1)));
        return out;
    }

    static void notify(User to, User from, int type, Post post, String text) {
        if (to == null || from == null || to.id == from.id) return;
        Notif n = new Notif();
        n.id = next();
        n.to = to.id;
        n.from = from.id;
        n.type = type;
        n.postId = post == null ? -1 : post.id;
        n.text = text;
        notifs.add(n);
    }

    // JSON views: keys are the field names of the app's models.

    static Map<String, Object> user(User u, User viewer) {
        return map("id", u.id, "username", u.username, "avatar", u.avatar, "isVerified", u.isVerified,
                "followStatus", followStatus(viewer, u), "blockedByCurrentUser", viewer != null && has(blocks, viewer.id, u.id),
                "contactName", null);
    }

    static List<Map<String, Object>> users(List<User> list, Req r) {
        return page(list, r).stream().map(u -> user(u, r.me)).collect(Collectors.toList());
    }

    static Map<String, Object> profile(User u, User viewer) {
        boolean self = viewer != null && viewer.id == u.id;
        return map("id", u.id, "username", u.username, "avatar", u.avatar, "name", u.name, "bio", u.bio,
                "followersCount", String.valueOf(related(follows, u.id, false).size()),
                "followingsCount", String.valueOf(related(follows, u.id, true).size()),
                "postsCount", String.valueOf(posts.stream().filter(p -> p.userId == u.id).count()),
                "followStatus", followStatus(viewer, u),
                "isBlocked", viewer != null && has(blocks, u.id, viewer.id),
                "isBlockedByCurrentUser", viewer != null && has(blocks, viewer.id, u.id),
                "isPrivate", u.isPrivate, "isVerified", u.isVerified,
                "notificationsForPush", self ? u.pushKinds : "", "canReceiveNotificationsFor", Arrays.asList(PUSH_KINDS.split(",")),
                "email", self ? u.email : null, "gender", u.gender, "mobile", self ? u.mobile : null);
    }

    static Map<String, Object> product(Product p) {
        JsonObject f = p.fields;
        long price = (long) num(f, "price"), discount = (long) num(f, "discount");
        String display = (str(f, "name") + " " + str(f, "brand") + " " + str(f, "model")).trim().replaceAll("\\s+", " ");
        return map("id", p.id, "name", str(f, "name"), "brand", str(f, "brand"), "model", str(f, "model"),
                "price", String.valueOf(price), "discount", String.valueOf(discount), "finalPrice", String.valueOf(price - price * discount / 100),
                "producingCountry", str(f, "producingCountry"), "websiteLink", str(f, "websiteLink"),
                "displayText", display, "images", p.images);
    }

    static String str(JsonObject o, String k) {
        return o.has(k) && !o.get(k).isJsonNull() ? o.get(k).getAsString() : "";
    }

    static double num(JsonObject o, String k) {
        try {
            return Double.parseDouble(str(o, k).replaceAll("[^\\d.]", ""));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    static Map<String, Object> comment(Comment c, User viewer, boolean full) {
        User u = users.get(c.userId);
        Map<String, Object> m = map("id", c.id, "postId", c.postId, "username", u.username, "comment", html(c.text),
                "createdAt", ago(c.time), "currentUserIsOwner", viewer != null && viewer.id == c.userId);
        if (full) {
            m.put("userId", u.id);
            m.put("avatar", u.avatar);
        }
        return m;
    }

    static List<Comment> commentsOf(Post p) {
        List<Comment> out = comments.stream().filter(c -> c.postId == p.id).collect(Collectors.toList());
        Collections.reverse(out);
        return out;
    }

    static Map<String, Object> post(Post p, User viewer) {
        User u = users.get(p.userId), owner = users.get(p.ownerUserId);
        List<Comment> cs = commentsOf(p);
        List<Map<String, Object>> userTags = new ArrayList<>(), productTags = new ArrayList<>();
        for (Tag t : p.userTags)
            if (users.containsKey(t.id)) userTags.add(map("user", user(users.get(t.id), viewer), "point", t.point));
        for (Tag t : p.productTags)
            if (products.containsKey(t.id)) productTags.add(map("productForTag", product(products.get(t.id)), "point", t.point));
        return map("id", p.id, "postId", p.id, "postType", p.type, "userId", u.id, "username", u.username, "avatar", u.avatar,
                "ownerUserId", owner.id, "ownerUsername", owner.username, "caption", html(p.caption), "image", p.image,
                "musicFile", p.musicFile, "videoFile", p.videoFile, "duration", p.duration, "musicTitle", p.title,
                "musicArtist", p.artist, "createdTime", ago(p.time), "likesCount", p.likes.size(), "commentsCount", cs.size(),
                "listenCount", p.listens, "videoViewsCount", p.views, "isLiked", viewer != null && p.likes.contains(viewer.id),
                "comments", cs.subList(0, Math.min(3, cs.size())).stream().map(c -> comment(c, viewer, false)).collect(Collectors.toList()),
                "userTags", userTags, "productTags", productTags);
    }

    /** A caption as the app shows it: HTML, each #hashtag a link to the tag's feed, each @mention one to the profile. */
    static String html(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\n", "<br>")
                .replaceAll("#([\\p{L}\\p{N}_]+)", "<a href='/?search_by=tag&amp;term=$1'>#$1</a>")
                .replaceAll("@([\\p{L}\\p{N}_.]+)", "<a href='/@$1'>@$1</a>");
    }

    static List<Map<String, Object>> posts(List<Post> list, Req r) {
        return page(list, r).stream().map(p -> post(p, r.me)).collect(Collectors.toList());
    }

    static Map<String, Object> notif(Notif n) {
        User from = users.get(n.from);
        Post p = posts.stream().filter(x -> x.id == n.postId).findFirst().orElse(null);
        return map("id", n.id, "eventType", n.type, "username", from == null ? "" : from.username, "avatar", from == null ? "" : from.avatar,
                "detailedText", n.text, "createdTime", ago(n.time), "postImage", p == null ? "" : p.image,
                "postId", p == null ? -1 : p.id, "url", n.url, "accepted", n.accepted);
    }
}
