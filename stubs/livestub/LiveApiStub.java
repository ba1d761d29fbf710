/*
 * Stand-in for the app's live API, which can't be had here: a small HTTP server on 127.0.0.1 at the
 * port that the build's http.proxyPort names. Every request of the app arrives as a proxy request,
 * whatever its host, and is answered by its path. API calls speak ApiClient's wire format both ways
 * and are answered from a data file (stubs/live.json by default), read again on each request. Any
 * other path is a redirect that the data lists (302) or a file of the www folder beside the data:
 * stream playlists and pages.
 */
package livestub;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONObject;

public final class LiveApiStub {
    private static final byte[] KEY = "0123456789abcdef".getBytes(StandardCharsets.ISO_8859_1);
    private static final Pattern STREAM_URL = Pattern.compile("https?://[^\\s\"'<>]+");

    /** One request as the stand-in received it. */
    public static final class Request {
        public final String method, path, host, userAgent;
        public final Headers headers;
        public final JSONObject body;

        Request(HttpExchange exchange, JSONObject body) {
            method = exchange.getRequestMethod();
            path = exchange.getRequestURI().getPath();
            headers = exchange.getRequestHeaders();
            host = headers.getFirst("Host");
            userAgent = headers.getFirst("User-Agent");
            this.body = body;
        }
    }

    private final Path data;
    private final HttpServer server;
    /** Its own threads, so that a redirect lookup can ask this same server. */
    private final ExecutorService threads = Executors.newCachedThreadPool();
    private final List<Request> requests = new ArrayList<>();

    private LiveApiStub(Path data) throws IOException {
        this.data = data;
        int port = Integer.parseInt(System.getProperty("http.proxyPort", "18787"));
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 16);
        server.createContext("/", this::handle);
        server.setExecutor(threads);
    }

    /** Starts serving the data file, or stubs/live.json when it is null. */
    public static LiveApiStub start(Path data) throws IOException {
        LiveApiStub stub = new LiveApiStub(data != null ? data : Paths.get("stubs", "live.json"));
        stub.server.start();
        return stub;
    }

    public void stop() {
        server.stop(0);
        threads.shutdownNow();
    }

    public synchronized List<Request> requests() {
        return new ArrayList<>(requests);
    }

    /** The requests whose path ends with the given text. */
    public synchronized List<Request> requests(String pathEnd) {
        List<Request> out = new ArrayList<>();
        for (Request r : requests) if (r.path.endsWith(pathEnd)) out.add(r);
        return out;
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            byte[] raw = exchange.getRequestBody().readAllBytes();
            String path = exchange.getRequestURI().getPath();
            String call = path.substring(path.lastIndexOf('/') + 1);
            if (!"POST".equals(exchange.getRequestMethod()) || !isCall(call)) {
                record(exchange, null);
                serveFile(exchange, path);
                return;
            }
            JSONObject body;
            try {
                body = new JSONObject(decrypt(new String(raw, StandardCharsets.UTF_8)));
            } catch (Exception e) {
                record(exchange, null);
                send(exchange, 400, "text/plain", "Bad request".getBytes(StandardCharsets.UTF_8));
                return;
            }
            record(exchange, body);
            JSONObject answer = answer(call, body, new JSONObject(Files.readString(data)));
            send(exchange, 200, "text/plain", encrypt(answer.toString()).getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            send(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    private static boolean isCall(String call) {
        switch (call) {
            case "getSettings": case "getliveTopics": case "getLiveByTopic": case "getLiveById":
            case "getLiveAllStreamsById": case "getLiveByRedirect": case "getLiveByDoubleRedirect":
                return true;
            default:
                return false;
        }
    }

    private static JSONObject answer(String call, JSONObject body, JSONObject db) throws Exception {
        JSONObject out = new JSONObject().put("result", 0);
        JSONArray channels = db.optJSONArray("channels");
        switch (call) {
            case "getSettings":
                return out.put("settings", new JSONObject().put("serverSettingsModel", db.getJSONObject("settings")));
            case "getliveTopics": {
                JSONArray topics = new JSONArray();
                JSONArray all = db.optJSONArray("topics");
                for (int i = 0; all != null && i < all.length(); i++) {
                    JSONObject t = all.getJSONObject(i);
                    if (t.optString("type").equals(body.optString("type"))) {
                        topics.put(new JSONObject().put("id_topic", t.get("id_topic")).put("name_topic", t.get("name_topic")));
                    }
                }
                if (topics.length() == 0) {
                    return failure(new JSONObject().put("en", "No topics of type " + body.optString("type"))
                            .put("ar", "لا توجد أقسام من نوع " + body.optString("type")));
                }
                return out.put("live_topics", topics);
            }
            case "getLiveByTopic": {
                JSONArray live = new JSONArray();
                for (int i = 0; channels != null && i < channels.length(); i++) {
                    JSONObject ch = channels.getJSONObject(i);
                    if (ch.optString("topic").equals(body.optString("topic"))) live.put(liveRecord(ch));
                }
                return out.put("result", live.length() == 0 ? 1 : 0).put("live", live);
            }
            case "getLiveById": {
                JSONArray live = new JSONArray();
                JSONArray ids = body.getJSONArray("id");
                for (int i = 0; i < ids.length(); i++) {
                    JSONObject ch = channel(channels, ids.getString(i));
                    if (ch != null) live.put(liveRecord(ch));
                }
                return out.put("result", live.length() == 0 ? 1 : 0).put("live", live);
            }
            case "getLiveByRedirect": {
                String location = location(body.getString("url"));
                if (location == null) return failure("No redirect at " + body.getString("url"));
                return out.put("data", new JSONObject().put("id_live", body.optString("id")).put("url", location).put("agent", "").toString());
            }
            case "getLiveByDoubleRedirect": {
                Matcher m = STREAM_URL.matcher(body.optString("raw_data"));
                if (!m.find()) return failure("No stream in the page");
                return out.put("data", new JSONObject().put("id_live", body.optString("id")).put("url", m.group()).put("agent", "").toString());
            }
            default: {
                JSONObject ch = channel(channels, body.optString("id"));
                if (ch == null) return failure("No channel " + body.optString("id"));
                JSONObject streams = ch.optJSONObject("streams");
                JSONObject live = streams != null ? streams : ch;
                return out.put("live", new JSONObject().put("url", live.optString("url"))
                        .put("agent", live.optString("agent")).put("backup", live.optString("backup")));
            }
        }
    }

    /** A non-zero result with the server's message: a text, or one text per language. */
    private static JSONObject failure(Object message) throws Exception {
        return new JSONObject().put("result", 2).put("message", message);
    }

    /** Requests url as a redirect service would, without following it, and returns its Location. */
    private static String location(String url) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        try {
            c.setInstanceFollowRedirects(false);
            int status = c.getResponseCode();
            return status >= 300 && status < 400 ? c.getHeaderField("Location") : null;
        } finally {
            c.disconnect();
        }
    }

    private void serveFile(HttpExchange exchange, String path) throws Exception {
        JSONObject redirects = new JSONObject(Files.readString(data)).optJSONObject("redirects");
        if (redirects != null && redirects.has(path)) {
            exchange.getResponseHeaders().set("Location", redirects.getString(path));
            send(exchange, 302, "text/plain", new byte[0]);
            return;
        }
        Path www = data.toAbsolutePath().getParent().resolve("www").normalize();
        Path file = www.resolve(path.substring(1)).normalize();
        if (!file.startsWith(www) || !Files.isRegularFile(file)) {
            send(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
            return;
        }
        String name = file.getFileName().toString();
        String type = name.endsWith(".m3u8") ? "application/vnd.apple.mpegurl" : name.endsWith(".mpd") ? "application/dash+xml"
                : name.endsWith(".html") ? "text/html; charset=utf-8" : "application/octet-stream";
        send(exchange, 200, type, Files.readAllBytes(file));
    }

    private static JSONObject channel(JSONArray channels, String id) {
        for (int i = 0; channels != null && i < channels.length(); i++) {
            if (channels.optJSONObject(i).optString("id_live").equals(id)) return channels.optJSONObject(i);
        }
        return null;
    }

    private static JSONObject liveRecord(JSONObject ch) throws Exception {
        JSONObject out = new JSONObject();
        for (String key : new String[] {"id_live", "name", "url", "agent", "backup"}) out.put(key, ch.optString(key));
        return out;
    }

    private synchronized void record(HttpExchange exchange, JSONObject body) {
        requests.add(new Request(exchange, body));
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] bytes) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        // Says that it honours the client's "Connection: close", so that the client keeps no such
        // connection for a later request.
        if ("close".equalsIgnoreCase(exchange.getRequestHeaders().getFirst("Connection"))) {
            exchange.getResponseHeaders().set("Connection", "close");
        }
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) { out.write(bytes); }
    }

    /** base64(AES/CBC/PKCS5Padding ciphertext) + ":" + base64(iv); the base64 may hold line breaks. */
    static String encrypt(String clear) throws Exception {
        byte[] iv = new byte[16];
        new SecureRandom().nextBytes(iv);
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(KEY, "AES"), new IvParameterSpec(iv));
        Base64.Encoder b64 = Base64.getMimeEncoder();
        return b64.encodeToString(cipher.doFinal(clear.getBytes(StandardCharsets.UTF_8))) + ":" + b64.encodeToString(iv);
    }

    static String decrypt(String value) throws Exception {
        int split = value.indexOf(':');
        if (split < 1) throw new IllegalArgumentException("no iv");
        Base64.Decoder b64 = Base64.getMimeDecoder();
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(KEY, "AES"), new IvParameterSpec(b64.decode(value.substring(split + 1).trim())));
        return new String(cipher.doFinal(b64.decode(value.substring(0, split))), StandardCharsets.UTF_8);
    }
}
