// Stands in for the app's REST backend: an HTTPS server for app.example and media-host.example, state in memory.
package standin.server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class StubServer {
    interface Handler {
        Object handle(Req r) throws Exception;
    }

    static final String MEDIA_URL = "https://media-host.example/posts/";
    static final Gson GSON = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();
    static final SecureRandom RANDOM = new SecureRandom();
    /** Stored files by "userId/name", served under MEDIA_URL. */
    public static final Map<String, byte[]> MEDIA = new ConcurrentHashMap<>();
    private static final Map<String, Handler> ROUTES = new HashMap<>();
    private static final Set<String> OPEN = new HashSet<>();
    private static final Map<String, String> CODES = new ConcurrentHashMap<>();
    private static HttpsServer server;
    /** Who shared the invitation link last opened (https://app.example/invitation/<username>); the next registration takes it. */
    static volatile Integer pendingInviter;

    public static void main(String[] args) throws Exception {
        ads(Paths.get(System.getProperty("standin.ads", "stubs/ads/ads.json")));
        if (!start()) System.exit(1);
        Thread.currentThread().join();
    }

    /** The ads of a run: a list of {id, fileName}, each image a file beside the list, served as media of user 0. */
    private static void ads(Path list) throws IOException {
        for (JsonElement e : new JsonParser().parse(Files.readString(list)).getAsJsonArray()) {
            String image = e.getAsJsonObject().get("fileName").getAsString();
            MEDIA.put("0/" + image, Files.readAllBytes(list.resolveSibling(image)));
            State.ads.add(State.map("id", e.getAsJsonObject().get("id").getAsInt(), "fileName", MEDIA_URL + "0/" + image));
        }
    }

    /** Starts the server once per JVM; returns false (and does nothing) when the port is taken. */
    public static synchronized boolean start() {
        if (server != null) return true;
        System.setProperty("java.awt.headless", "true");
        int port = Integer.getInteger("standin.port", 443);
        try {
            char[] password = System.getProperty("standin.keystorePassword", "changeit").toCharArray();
            KeyStore keys = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(System.getProperty("standin.keystore", "target/standin/standin.jks"))) {
                keys.load(in, password);
            }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(keys, password);
            SSLContext ssl = SSLContext.getInstance("TLS");
            ssl.init(kmf.getKeyManagers(), null, null);
            HttpsServer s = HttpsServer.create(new InetSocketAddress(System.getProperty("standin.host", "127.0.0.1"), port), 64);
            s.setHttpsConfigurator(new HttpsConfigurator(ssl));
            s.createContext("/", StubServer::serve);
            s.setExecutor(Executors.newCachedThreadPool(r -> {
                Thread t = new Thread(r, "standin-server");
                t.setDaemon(true);
                return t;
            }));
            if (ROUTES.isEmpty()) {
                Account.routes();
                Posts.routes();
                Social.routes();
                Wallet.routes();
                MEDIA.put("0/cover.png", png(Color.GRAY));
            }
            s.start();
            server = s;
            System.out.println("Server stand-in on https://127.0.0.1:" + port);
            return true;
        } catch (BindException e) {
            System.out.println("Server stand-in: port " + port + " is taken");
            return false;
        } catch (Exception e) {
            throw new IllegalStateException("Server stand-in could not start", e);
        }
    }

    static void route(String path, boolean open, Handler h) {
        ROUTES.put(path, h);
        if (open) OPEN.add(path);
    }

    static Map<String, Object> ok(String message, Object data) {
        return ok(message, data, null);
    }

    static Map<String, Object> ok(String message, Object data, Object meta) {
        return State.map("status", "success", "message", message, "data", data, "meta", meta);
    }

    static Map<String, Object> err(String message) {
        return State.map("status", "error", "message", message, "data", null, "meta", null);
    }

    static String random(int bytes) {
        byte[] b = new byte[bytes];
        RANDOM.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format("%02x", x));
        return sb.toString();
    }

    /** Makes a 5-digit code for a mobile or e-mail address and "sends" it by printing it. */
    static String sendCode(String how, String to) {
        String code = String.valueOf(10000 + RANDOM.nextInt(90000));
        CODES.put(to, code);
        System.out.println(how + " to " + to + ": " + code);
        return code;
    }

    /** The last code sent to a mobile or e-mail address, or null. */
    public static String lastCode(String to) {
        return CODES.get(to);
    }

    /** Stores a file of a user and gives its media URL. */
    static String store(int userId, String filename, byte[] data) {
        String name = State.next() + "_" + (filename == null ? "file" : filename.replaceAll("[^A-Za-z0-9._-]", "_"));
        MEDIA.put(userId + "/" + name, data);
        return MEDIA_URL + userId + "/" + name;
    }

    /** The stored bytes behind one of this server's media URLs, or null. */
    static byte[] stored(String url) {
        Matcher m = Pattern.compile("https?://(media-host|app)\\.example(:\\d+)?/+posts/(.+)").matcher(url == null ? "" : url);
        return m.matches() ? MEDIA.get(m.group(3)) : null;
    }

    static byte[] png(Color color, String... lines) {
        BufferedImage img = new BufferedImage(400, 400, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(color);
        g.fillRect(0, 0, 400, 400);
        g.setColor(Color.BLACK);
        g.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, 20));
        for (int i = 0; i < lines.length; i++) g.drawString(lines[i], 20, 40 + 30 * i);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(img, "png", out);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return out.toByteArray();
    }

    /** Title, artist and duration in seconds read from an MP3's ID3v2 tag and first frame header (null where unknown). */
    public static String[] mp3Info(byte[] b) {
        String[] out = new String[3];
        int pos = 0;
        if (b.length > 10 && b[0] == 'I' && b[1] == 'D' && b[2] == '3') {
            int end = 10 + syncsafe(b, 6), p = 10;
            while (b[3] >= 3 && p + 10 <= Math.min(end, b.length) && b[p] != 0) {
                String id = new String(b, p, 4, StandardCharsets.ISO_8859_1);
                int size = b[3] == 4 ? syncsafe(b, p + 4) : int32(b, p + 4);
                if (size <= 0 || p + 10 + size > b.length) break;
                if (id.equals("TIT2") || id.equals("TPE1")) out[id.equals("TIT2") ? 0 : 1] = id3Text(b, p + 10, size);
                p += 10 + size;
            }
            pos = end;
        }
        for (; pos + 4 < b.length; pos++) {
            if ((b[pos] & 0xFF) != 0xFF || (b[pos + 1] & 0xE6) != 0xE2) continue;
            int version = (b[pos + 1] >> 3) & 3, rateIndex = (b[pos + 2] >> 2) & 3, bitIndex = (b[pos + 2] >> 4) & 15;
            if (version == 1 || rateIndex == 3 || bitIndex == 0 || bitIndex == 15) continue;
            boolean v1 = version == 3, mono = ((b[pos + 3] >> 6) & 3) == 3;
            int rate = new int[]{44100, 48000, 32000}[rateIndex] / (v1 ? 1 : version == 2 ? 2 : 4);
            int kbps = (v1 ? new int[]{0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320}
                    : new int[]{0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160})[bitIndex];
            int xing = pos + 4 + (v1 ? (mono ? 17 : 32) : (mono ? 9 : 17));
            double seconds = (b.length - pos) * 8.0 / (kbps * 1000);
            if (xing + 12 <= b.length) {
                String tag = new String(b, xing, 4, StandardCharsets.ISO_8859_1);
                if ((tag.equals("Xing") || tag.equals("Info")) && (int32(b, xing + 4) & 1) != 0)
                    seconds = (double) int32(b, xing + 8) * (v1 ? 1152 : 576) / rate;
            }
            out[2] = String.format(Locale.ROOT, "%.1f", seconds);
            break;
        }
        return out;
    }

    private static int syncsafe(byte[] b, int i) {
        return (b[i] & 0x7F) << 21 | (b[i + 1] & 0x7F) << 14 | (b[i + 2] & 0x7F) << 7 | (b[i + 3] & 0x7F);
    }

    private static int int32(byte[] b, int i) {
        return (b[i] & 0xFF) << 24 | (b[i + 1] & 0xFF) << 16 | (b[i + 2] & 0xFF) << 8 | (b[i + 3] & 0xFF);
    }

    private static String id3Text(byte[] b, int from, int size) {
        String cs = new String[]{"ISO-8859-1", "UTF-16", "UTF-16BE", "UTF-8"}[Math.min(b[from] & 0xFF, 3)];
        return new String(b, from + 1, size - 1, java.nio.charset.Charset.forName(cs)).replace("\u0000", "").trim();
    }

    private static void serve(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getRawPath().replaceAll("^/+", "");
            System.out.println(ex.getRequestMethod() + " " + ex.getRequestURI());
            if (path.startsWith("posts/")) media(ex, URLDecoder.decode(path.substring(6), StandardCharsets.UTF_8));
            else if (path.startsWith("web/") || path.startsWith("invitation/")) web(ex, path);
            else api(ex, path);
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        } finally {
            ex.close();
        }
    }

    private static void api(HttpExchange ex, String path) throws IOException {
        Req r = new Req(ex, path);
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        boolean unknownToken = false;
        if (auth != null && auth.startsWith("Bearer ") && !auth.substring(7).trim().isEmpty()) {
            Integer id = State.tokens.get(auth.substring(7).trim());
            unknownToken = id == null;
            r.me = id == null ? null : State.users.get(id);
            if (r.me != null) r.me.lang = r.query.get("lang");
        }
        ex.getResponseHeaders().set("User-Is-Active", unknownToken ? "0" : "1");
        String key = path.startsWith("api/do-accept-or-reject/") ? "api/do-accept-or-reject" : path;
        Handler h = ROUTES.get(key);
        Object answer;
        if (h == null) answer = err("Unknown path: " + path);
        else if (r.me == null && !OPEN.contains(key)) answer = err("Please log in first.");
        else {
            try {
                synchronized (State.class) {
                    answer = h.handle(r);
                }
            } catch (RuntimeException e) {
                e.printStackTrace();
                answer = err("Bad request: " + e.getMessage());
            } catch (Exception e) {
                answer = err(e.getMessage());
            }
        }
        send(ex, 200, "application/json; charset=utf-8", GSON.toJson(answer).getBytes(StandardCharsets.UTF_8));
    }

    /** A stored file, with Content-Length, HEAD and a single byte Range (206). */
    private static void media(HttpExchange ex, String key) throws IOException {
        byte[] b = MEDIA.get(key);
        if (b == null) {
            send(ex, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
            return;
        }
        Headers h = ex.getResponseHeaders();
        String lower = key.toLowerCase();
        h.set("Content-Type", lower.endsWith(".mp3") ? "audio/mpeg" : lower.endsWith(".mp4") ? "video/mp4"
                : lower.endsWith(".png") ? "image/png" : lower.matches(".*\\.jpe?g") ? "image/jpeg" : "application/octet-stream");
        h.set("Accept-Ranges", "bytes");
        int from = 0, to = b.length - 1, code = 200;
        String range = ex.getRequestHeaders().getFirst("Range");
        Matcher m = Pattern.compile("bytes=(\\d*)-(\\d*)").matcher(range == null ? "" : range.trim());
        if (m.matches() && !(m.group(1).isEmpty() && m.group(2).isEmpty())) {
            if (m.group(1).isEmpty()) from = Math.max(0, b.length - Integer.parseInt(m.group(2)));
            else {
                from = Integer.parseInt(m.group(1));
                if (!m.group(2).isEmpty()) to = Math.min(to, Integer.parseInt(m.group(2)));
            }
            if (from > to) {
                h.set("Content-Range", "bytes */" + b.length);
                send(ex, 416, "text/plain", new byte[0]);
                return;
            }
            code = 206;
            h.set("Content-Range", "bytes " + from + "-" + to + "/" + b.length);
        }
        int length = to - from + 1;
        if (ex.getRequestMethod().equalsIgnoreCase("HEAD")) {
            h.set("Content-Length", String.valueOf(length));
            ex.sendResponseHeaders(code, -1);
            return;
        }
        ex.sendResponseHeaders(code, length);
        ex.getResponseBody().write(b, from, length);
    }

    private static void web(HttpExchange ex, String path) throws IOException {
        Map<String, String> q = Req.decode(ex.getRequestURI().getRawQuery());
        if (path.startsWith("invitation/")) {
            State.User inviter = State.byName(path.substring(11));
            pendingInviter = inviter == null ? null : inviter.id;
            send(ex, 200, "text/html; charset=utf-8", ("<p>" + (inviter == null ? "Unknown user" : inviter.username + " invites you")
                    + "</p>").getBytes(StandardCharsets.UTF_8));
        } else if (path.equals("web/get-avatar")) {
            State.User u = State.byName(q.get("username"));
            byte[] avatar = u == null ? null : stored(u.avatar);
            send(ex, 200, avatar == null ? "image/png" : "image/jpeg", avatar == null ? MEDIA.get("0/cover.png") : avatar);
        } else if (path.equals("web/payment-qr")) {
            Map<String, Object> t = Wallet.TRANSACTIONS.get(q.getOrDefault("id", ""));
            if (t == null) send(ex, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
            else send(ex, 200, "image/png", png(Color.WHITE, "Transaction " + t.get("transactionNumber"),
                    "Factor " + t.get("factorNumber"), "Amount " + t.get("amount"), String.valueOf(t.get("createdAt"))));
        } else send(ex, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        ex.getResponseBody().write(body);
    }
}
