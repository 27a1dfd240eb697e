// Stands in for the app's REST backend: posts, likes, listens, comments, search and products for tagging.
package standin.server;

import static standin.server.StubServer.err;
import static standin.server.StubServer.ok;
import static standin.server.StubServer.route;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.ToIntFunction;
import java.util.stream.Collectors;

import standin.server.State.Comment;
import standin.server.State.Post;
import standin.server.State.Product;
import standin.server.State.Tag;
import standin.server.State.User;

final class Posts {
    /** Files fetched by api/upload-file-from-url, waiting for api/add-post's url_id. */
    static final Map<Integer, Post> UPLOADS = new HashMap<>();
    private static int adTurn;

    static void routes() {
        route("api/load-more-posts-with-comments", false, r -> {
            if ("true".equals(r.p("home")))
                return ok("", State.posts(State.newest(p -> p.userId == r.me.id || State.has(State.follows, r.me.id, p.userId)), r));
            User u = State.users.get((int) Double.parseDouble(r.s("user_id")));
            if (u == null) return err("User not found.");
            return ok("", State.canSee(r.me, u) ? State.posts(State.newest(p -> p.userId == u.id), r) : new ArrayList<>());
        });
        route("api/get-one-post", false, r -> {
            Post p = visible(r);
            return ok("", State.post(p, r.me));
        });
        route("api/add-post", false, r -> {
            Req.Part mp3 = r.files.get("mp3_file"), image = r.files.get("image_file");
            Post p = new Post();
            if (!r.s("url_id").isEmpty()) {
                Post draft = UPLOADS.remove((int) Double.parseDouble(r.s("url_id")));
                if (draft == null || draft.userId != r.me.id) return err("Check the link again.");
                p = draft;
            } else if (mp3 != null) {
                p.type = 0;
                p.musicFile = StubServer.store(r.me.id, mp3.filename, mp3.data);
                describe(p, mp3.filename, mp3.data);
            } else if (image != null) {
                p.type = 1;
                p.image = StubServer.store(r.me.id, image.filename, image.data);
            } else return err("Choose a file to post.");
            if (p.type != 1 && image != null) p.image = StubServer.store(r.me.id, image.filename, image.data);
            if (p.image == null) p.image = StubServer.MEDIA_URL + "0/cover.png";
            p.id = State.next();
            p.userId = p.ownerUserId = r.me.id;
            p.time = System.currentTimeMillis();
            p.caption = r.s("caption");
            p.userTags = tags(r.p("user_tagged_items"), true, r.me);
            p.productTags = tags(r.p("product_tagged_items"), false, r.me);
            State.posts.add(p);
            told(p, r.me, new ArrayList<>());
            for (User u : State.mentioned(p.caption)) State.notify(u, r.me, 4, p, "mentioned you in a post.");
            return ok("Your post was published.", null);
        });
        route("api/upload-file-from-url", false, r -> {
            String url = r.s("url"), name = url.replaceAll("[?#].*", "").replaceAll(".*/", ""), ext = name.replaceAll(".*\\.", "").toLowerCase();
            int type = ext.matches("mp3|m4a|ogg|wav|aac") ? 0 : ext.matches("jpe?g|png|gif|webp") ? 1 : ext.matches("mp4|3gp|webm|mkv") ? 2 : -1;
            if (type < 0) return err("Only links to audio, image or video files can be posted.");
            byte[] data = fetch(url);
            Post draft = new Post();
            draft.id = State.next();
            draft.userId = r.me.id;
            draft.type = type;
            String stored = StubServer.store(r.me.id, name, data);
            if (type == 0) {
                draft.musicFile = stored;
                describe(draft, name, data);
            } else if (type == 2) draft.videoFile = stored;
            draft.image = type == 1 ? stored : StubServer.MEDIA_URL + "0/cover.png";
            UPLOADS.put(draft.id, draft);
            return ok("The file was fetched.", State.map("id", draft.id, "image", draft.image, "musicFile", draft.musicFile, "haveCover", type == 1));
        });
        route("api/edit-post", false, r -> {
            Post p = own(r);
            List<Integer> before = p.userTags.stream().map(t -> t.id).collect(Collectors.toList());
            p.caption = r.s("text");
            p.userTags = tags(r.p("user_tagged_items"), true, r.me);
            p.productTags = tags(r.p("product_tagged_items"), false, r.me);
            told(p, r.me, before);
            return ok("The post was edited.", null);
        });
        route("api/delete-post", false, r -> {
            Post p = own(r);
            State.posts.remove(p);
            State.comments.removeIf(c -> c.postId == p.id);
            State.notifs.removeIf(n -> n.postId == p.id);
            return ok("The post was deleted.", null);
        });
        route("api/copy-post", false, r -> {
            Post p = visible(r);
            if (p.userId == r.me.id) return err("This post is already in your posts.");
            Post copy = new Post();
            copy.id = State.next();
            copy.userId = r.me.id;
            copy.ownerUserId = p.ownerUserId;
            copy.type = p.type;
            copy.caption = p.caption;
            copy.image = p.image;
            copy.musicFile = p.musicFile;
            copy.videoFile = p.videoFile;
            copy.duration = p.duration;
            copy.title = p.title;
            copy.artist = p.artist;
            copy.userTags = p.userTags;
            copy.productTags = p.productTags;
            State.posts.add(copy);
            return ok("The post was added to your posts.", null);
        });
        route("api/post/like", false, r -> {
            Post p = visible(r);
            boolean liked = p.likes.add(r.me.id);
            if (!liked) {
                p.likes.remove(r.me.id);
                State.notifs.removeIf(n -> n.type == 1 && n.from == r.me.id && n.postId == p.id);
            } else State.notify(State.users.get(p.userId), r.me, 1, p, "liked your post.");
            return ok(liked ? "post is liked" : "post is unliked", State.map("likesCount", String.valueOf(p.likes.size())));
        });
        route("api/post/listen", false, r -> {
            Post p = visible(r);
            p.listens++;
            p.listeners.add(r.me.id);
            return ok("", State.map("count", String.valueOf(p.listens)));
        });
        route("api/post/video-viewed", false, r -> {
            Post p = visible(r);
            p.views++;
            p.viewers.add(r.me.id);
            return ok("", State.map("count", String.valueOf(p.views)));
        });
        route("api/get-likes", false, r -> ok("", State.users(people(visible(r).likes), r)));
        route("api/get-listeners", false, r -> ok("", State.users(people(visible(r).listeners), r)));
        route("api/get-video-viewers", false, r -> ok("", State.users(people(visible(r).viewers), r)));
        route("api/get-before-music-play-ad", false, r -> ok("", State.ads.isEmpty() ? null : State.ads.get(adTurn++ % State.ads.size())));

        route("api/get-more-comment", false, r -> ok("",
                State.page(State.commentsOf(visible(r)), r).stream().map(c -> State.comment(c, r.me, true)).collect(Collectors.toList())));
        route("api/add-comment", false, r -> {
            Post p = visible(r);
            if (r.s("text").isEmpty()) return err("Write a comment.");
            Comment c = new Comment();
            c.id = State.next();
            c.postId = p.id;
            c.userId = r.me.id;
            c.text = r.s("text");
            State.comments.add(c);
            State.notify(State.users.get(p.userId), r.me, 3, p, "commented: " + c.text);
            for (User u : State.mentioned(c.text))
                if (u.id != p.userId) State.notify(u, r.me, 4, p, "mentioned you in a comment: " + c.text);
            return ok("Your comment was sent.", State.comment(c, r.me, true));
        });
        route("api/delete-comment", false, r -> {
            int id = (int) Double.parseDouble(r.s("comment_id"));
            Comment c = State.comments.stream().filter(x -> x.id == id).findFirst().orElse(null);
            if (c == null) return err("This comment was deleted.");
            Post p = State.post(String.valueOf(c.postId));
            if (c.userId != r.me.id && (p == null || p.userId != r.me.id)) return err("You can delete only your own comments.");
            State.comments.remove(c);
            return ok("The comment was deleted.", null);
        });

        route("api/do-search", false, Posts::search);
        route("api/search-in-users", false, r -> {
            String term = r.s("search_term").replaceFirst("^@", "").toLowerCase();
            List<User> found = State.users.values().stream()
                    .filter(u -> u.username.toLowerCase().contains(term) && !State.blockedEither(r.me, u))
                    .sorted(Comparator.comparing((User u) -> !u.username.toLowerCase().startsWith(term)).thenComparing(u -> u.username.toLowerCase()))
                    .collect(Collectors.toList());
            return ok("", State.users(found, r));
        });

        route("api/get-products-for-tag", false, r -> {
            String term = r.s("search_term").toLowerCase();
            List<Map<String, Object>> mine = State.products.values().stream().filter(p -> p.userId == r.me.id).map(State::product)
                    .filter(m -> ((String) m.get("displayText")).toLowerCase().contains(term)).collect(Collectors.toList());
            Collections.reverse(mine);
            return ok("", State.page(mine, r));
        });
        route("api/add-product-for-tag", false, r -> {
            JsonObject fields = new JsonParser().parse(r.s("productForTag").isEmpty() ? "{}" : r.s("productForTag")).getAsJsonObject();
            if (State.str(fields, "name").trim().isEmpty()) return err("Enter the product's name.");
            if (!State.str(fields, "price").matches("\\d+")) return err("Enter the price in digits.");
            String discount = State.str(fields, "discount").isEmpty() ? "0" : State.str(fields, "discount");
            if (!discount.matches("\\d+") || Integer.parseInt(discount) > 100) return err("A discount is a percentage from 0 to 100.");
            List<Req.Part> images = r.files.entrySet().stream().filter(e -> e.getKey().startsWith("images"))
                    .map(Map.Entry::getValue).collect(Collectors.toList());
            if (images.size() > 5) return err("A product has at most 5 images.");
            Product p = new Product();
            p.id = State.next();
            p.userId = r.me.id;
            p.fields = fields;
            for (Req.Part image : images) p.images.add(StubServer.store(r.me.id, image.filename, image.data));
            if (p.images.isEmpty()) p.images.add(StubServer.MEDIA_URL + "0/cover.png");
            State.products.put(p.id, p);
            return ok("The product was added.", State.product(p));
        });
    }

    private static Object search(Req r) {
        String by = r.s("search_by"), term = r.s("search_term").toLowerCase();
        if (by.equals("users")) {
            List<User> found = State.users.values().stream()
                    .filter(u -> (u.username + " " + u.name).toLowerCase().contains(term) && !State.blockedEither(r.me, u))
                    .sorted(Comparator.comparing(u -> u.username.toLowerCase())).collect(Collectors.toList());
            return ok("", State.users(found, r));
        }
        List<Post> seen = State.newest(p -> State.canSee(r.me, State.users.get(p.userId)));
        if (by.equals("tags")) {
            Map<String, Integer> counts = new TreeMap<>();
            for (Post p : seen) for (String tag : new java.util.HashSet<>(State.hashtags(p.caption))) counts.merge(tag, 1, Integer::sum);
            List<Map<String, Object>> tags = counts.entrySet().stream().filter(e -> e.getKey().contains(term.replaceFirst("^#", "")))
                    .sorted((a, b) -> b.getValue() - a.getValue()).map(e -> State.map("name", e.getKey(), "count", e.getValue()))
                    .collect(Collectors.toList());
            return ok("", State.page(tags, r));
        }
        List<Post> found = seen.stream().filter(p -> {
            User u = State.users.get(p.userId);
            if (by.equals("tag")) return State.hashtags(p.caption).contains(term.replaceFirst("^#", ""));
            return (p.caption + " " + p.title + " " + p.artist + " " + u.username + " " + u.name).toLowerCase().contains(term);
        }).filter(p -> r.s("post_type").isEmpty() || p.type == Integer.parseInt(r.s("post_type")))
                .filter(p -> r.s("user_id").isEmpty() || p.userId == Integer.parseInt(r.s("user_id")))
                .collect(Collectors.toList());
        ToIntFunction<Post> key = r.s("sort_by").equals("listens") ? p -> p.listens + p.views
                : r.s("sort_by").equals("likes") ? p -> p.likes.size() : r.s("sort_by").equals("comments") ? p -> State.commentsOf(p).size() : null;
        if (key != null) found.sort((a, b) -> key.applyAsInt(b) - key.applyAsInt(a));
        return ok("", State.posts(found, r), State.map("ads", State.ads));
    }

    /** The post named by post_id, when the current user may see it. */
    private static Post visible(Req r) throws Exception {
        Post p = State.post(r.s("post_id"));
        if (p == null) throw new Exception("This post was deleted.");
        if (!State.canSee(r.me, State.users.get(p.userId))) throw new Exception("This account is private.");
        return p;
    }

    private static Post own(Req r) throws Exception {
        Post p = visible(r);
        if (p.userId != r.me.id) throw new Exception("This is not your post.");
        return p;
    }

    private static List<User> people(java.util.Set<Integer> ids) {
        List<User> out = ids.stream().map(State.users::get).filter(u -> u != null).collect(Collectors.toList());
        Collections.reverse(out);
        return out;
    }

    private static void describe(Post p, String filename, byte[] data) {
        String[] info = StubServer.mp3Info(data);
        p.title = info[0] != null && !info[0].isEmpty() ? info[0] : filename == null ? "" : filename.replaceAll("\\.[^.]*$", "");
        p.artist = info[1] == null ? "" : info[1];
        p.duration = info[2] == null ? "0" : info[2];
    }

    /** Tags as uploaded: [{"user":{"id":..},"point":{..}}] or [{"productForTag":{"id":..},"point":{..}}]. */
    private static List<Tag> tags(String json, boolean people, User me) throws Exception {
        List<Tag> out = new ArrayList<>();
        if (json == null || json.trim().isEmpty()) return out;
        for (JsonElement e : new JsonParser().parse(json).getAsJsonArray()) {
            Tag t = new Tag();
            t.point = e.getAsJsonObject().get("point");
            for (Map.Entry<String, JsonElement> field : e.getAsJsonObject().entrySet())
                if (!field.getKey().equals("point") && field.getValue().isJsonObject()) {
                    t.id = field.getValue().getAsJsonObject().get("id").getAsInt();
                    break;
                }
            if (people ? !State.users.containsKey(t.id) : !State.products.containsKey(t.id))
                throw new Exception(people ? "A tagged user does not exist." : "A tagged product does not exist.");
            out.add(t);
        }
        if (people && out.size() > 10) throw new Exception("At most 10 people can be tagged.");
        return out;
    }

    /** Notifies the people newly tagged in a post. */
    private static void told(Post p, User me, List<Integer> before) {
        for (Tag t : p.userTags) if (!before.contains(t.id)) State.notify(State.users.get(t.id), me, 6, p, "tagged you in a post.");
    }

    private static byte[] fetch(String url) throws Exception {
        byte[] data = StubServer.stored(url);
        if (data != null) return data;
        URL u = new URL(url);
        try {
            if (!u.getProtocol().startsWith("http") || !InetAddress.getByName(u.getHost()).isLoopbackAddress()) throw new IOException();
        } catch (IOException e) {
            throw new Exception("Only links to this machine can be fetched.");
        }
        URLConnection c = u.openConnection();
        c.setConnectTimeout(10000);
        c.setReadTimeout(30000);
        try (InputStream in = c.getInputStream()) {
            return in.readAllBytes();
        }
    }
}
