/*
 * Talks to a remote JSON service over HTTP. Every request body is the encrypted JSON of a shared
 * device payload plus call-specific fields, and every reply is decrypted back into JSON.
 * refreshSettings tries each fixed main base in turn and, on the first usable reply, sets the
 * main, live and redirect bases that later calls post to. These three volatile fields are the only
 * shared mutable state, so calls made before a successful refresh use the defaults. The listing
 * calls go through post and then accept arrays or strings for their results, while redirect and
 * doubleRedirect resolve a stream address; doubleRedirect first fetches a URL itself and forwards
 * the extracted text.
 */
package dev.evrerix.live;

import android.app.UiModeManager;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.provider.Settings;
import android.util.Base64;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Iterator;
import java.util.Locale;
import java.util.TimeZone;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONObject;

final class ApiClient {
    /**
     * Tried in this order by refreshSettings; index 0 is also the main base until a refresh
     * succeeds.
     */
    private static final String[] MAIN_BASES = {
            "http://main.primary-host.example/api/live/livedrama/v13.0.0/",
            "http://main.second-host.example/api/live/livedrama/v13.0.0/",
            "http://main.third-host.example/api/live/livedrama/v13.0.0/",
            "http://203.0.113.10:8787/api/live/livedrama/v13.0.0/",
            "http://fourth-host.example:8787/api/live/livedrama/v13.0.0/"
    };
    private static final String DEFAULT_LIVE = "http://live.primary-host.example/api/live/livedrama/v13.0.0/";
    private static final String KEY = "0123456789abcdef";
    private static final String IV = "fedcba9876543210";

    private final Context context;
    /**
     * Volatile so a refresh on one thread is seen by calls on others, but each field is written
     * separately, so a reader may see a new main base alongside an old live base.
     */
    private volatile String mainBase = MAIN_BASES[0];
    private volatile String liveBase = DEFAULT_LIVE;
    private volatile String redirectBase = "http://redirect.primary-host.example/redirect/";

    ApiClient(Context context) {
        // Only the application context is kept, so a passed-in activity is not retained; it serves
        // the ANDROID_ID lookup and the UI mode check.
        this.context = context.getApplicationContext();
    }

    String liveBase() {
        return liveBase;
    }

    /**
     * Stops at the first base whose reply has result 0 and usable settings; an exception, a
     * non-zero result or missing settings moves on to the next base. If every base fails, the
     * fields keep their previous values and nothing is thrown.
     */
    void refreshSettings() {
        for (String base : MAIN_BASES) {
            try {
                // Each attempt reports the candidate base as mainServer, not the current mainBase.
                JSONObject response = post(base + "getSettings", payload(base));
                if (response.optInt("result", -1) != 0) continue;
                JSONObject settings = response.optJSONObject("settings");
                // Settings may arrive as a nested object or as a JSON string; a string that is not
                // valid JSON throws and moves on to the next base.
                if (settings == null) {
                    String raw = response.optString("settings", "");
                    if (!raw.isEmpty()) settings = new JSONObject(raw);
                }
                if (settings == null) continue;
                JSONObject server = settings.optJSONObject("serverSettingsModel");
                if (server != null) {
                    String m = normalizedBase(server.optString("server_url", ""));
                    String l = normalizedBase(server.optString("live_url", ""));
                    String r = normalizedBase(server.optString("redirect_url", ""));
                    mainBase = m.isEmpty() ? base : m;
                    if (!l.isEmpty()) liveBase = l;
                    if (!r.isEmpty()) redirectBase = r;
                } else {
                    mainBase = base;
                }
                return;
            } catch (Exception ignored) {
            }
        }
    }

    JSONArray topics(String type) throws Exception {
        JSONObject body = payload(mainBase);
        body.put("type", type);
        // Posts to liveBase, while the payload still names mainBase as its main server.
        JSONObject response = post(liveBase + "getliveTopics", body);
        ensureSuccess(response);
        // Only result 0 is accepted here, unlike channels and liveByIds, which also accept 1.
        return arrayField(response, "live_topics");
    }

    JSONArray channels(String type, String topic) throws Exception {
        JSONObject body = payload(mainBase);
        body.put("type", type);
        body.put("topic", topic);
        JSONObject response = post(liveBase + "getLiveByTopic", body);
        // Result 1 passes as well as 0, and with either value a missing or blank "live" field
        // yields an empty array rather than an error.
        ensureSuccessOrEmpty(response);
        return arrayField(response, "live");
    }

    JSONArray liveByIds(JSONArray ids) throws Exception {
        JSONObject body = payload(mainBase);
        body.put("id", ids);
        JSONObject response = post(liveBase + "getLiveById", body);
        ensureSuccessOrEmpty(response);
        return arrayField(response, "live");
    }

    JSONObject allStreams(String id) throws Exception {
        JSONObject body = payload(mainBase);
        body.put("id", id);
        JSONObject response = post(liveBase + "getLiveAllStreamsById", body);
        int result = response.optInt("result", -1);
        // Accepts result 0 or 1, then returns null when "live" is absent, is an empty array, or
        // has a non-object first element; from an array only the first element is used.
        if (result != 0 && result != 1) throw new Exception(message(response));
        Object live = response.opt("live");
        if (live instanceof JSONObject) return (JSONObject) live;
        if (live instanceof String) {
            String s = (String) live;
            if (s.trim().startsWith("{")) return new JSONObject(s);
            if (s.trim().startsWith("[")) {
                JSONArray a = new JSONArray(s);
                if (a.length() > 0 && a.optJSONObject(0) != null) return a.optJSONObject(0);
            }
        }
        return null;
    }

    /**
     * Only result 0 is accepted; a reply without "data" returns an empty string.
     */
    String redirect(String id, String url, String agent) throws Exception {
        JSONObject body = payload(mainBase);
        body.put("id", id);
        body.put("url", url);
        body.put("agent", agent);
        JSONObject response = post(redirectBase + "getLiveByRedirect", body);
        if (response.optInt("result", -1) != 0) throw new Exception(message(response));
        return response.optString("data", "");
    }

    /**
     * spec must be a JSON object string with a required url and optional data, headers, returnFrom
     * and returnTo; invalid JSON throws. The whole spec is sent back to the server as "url".
     */
    String doubleRedirect(String id, String spec, String agent) throws Exception {
        JSONObject cfg = new JSONObject(spec);
        String target = cfg.optString("url", "");
        if (target.isEmpty()) throw new Exception("Invalid redirect");
        String data = cfg.optString("data", "");
        JSONObject headers = cfg.optJSONObject("headers");
        String raw = rawRequest(target, data, headers);
        String from = cfg.optString("returnFrom", "");
        String to = cfg.optString("returnTo", "");
        // Keep only the text between the returnFrom and returnTo markers, if both are found
        if (!from.isEmpty() && !to.isEmpty()) {
            // Example: raw "a<x>VAL</x>b", from "<x>", to "</x>": a is 1, the search for to starts
            // at 4 and finds b at 7, so raw becomes "VAL". If either marker is missing, raw is
            // kept whole.
            int a = raw.indexOf(from);
            int b = a < 0 ? -1 : raw.indexOf(to, a + from.length());
            if (a >= 0 && b > a) raw = raw.substring(a + from.length(), b);
        }
        JSONObject body = payload(mainBase);
        body.put("id", id);
        body.put("url", spec);
        body.put("agent", agent);
        body.put("raw_data", raw);
        JSONObject response = post(redirectBase + "getLiveByDoubleRedirect", body);
        if (response.optInt("result", -1) != 0) throw new Exception(message(response));
        return response.optString("data", "");
    }

    /**
     * Unlike post, the body goes out as plain text with only the caller's headers and no
     * encryption. A 4xx or 5xx reply returns its error body as text rather than throwing, and an
     * empty data string makes the request a GET.
     */
    private String rawRequest(String target, String data, JSONObject headers) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(target).openConnection();
        try {
            boolean hasBody = data != null && !data.isEmpty();
            c.setRequestMethod(hasBody ? "POST" : "GET");
            c.setConnectTimeout(8000);
            c.setReadTimeout(10000);
            c.setUseCaches(false);
            c.setInstanceFollowRedirects(true);
            if (headers != null) {
                Iterator<String> keys = headers.keys();
                while (keys.hasNext()) {
                    String k = keys.next();
                    // Non-string header values are sent in their string form.
                    c.setRequestProperty(k, headers.optString(k, ""));
                }
            }
            if (hasBody) {
                c.setDoOutput(true);
                byte[] bytes = data.getBytes(StandardCharsets.UTF_8);
                try (OutputStream out = c.getOutputStream()) { out.write(bytes); }
            }
            int status = c.getResponseCode();
            // getErrorStream can be null when the reply has no body, which is reported as the
            // status alone.
            InputStream in = status >= 200 && status < 400 ? c.getInputStream() : c.getErrorStream();
            if (in == null) throw new Exception("HTTP " + status);
            return readAll(in);
        } finally {
            c.disconnect();
        }
    }

    /**
     * Properties and the fixed length must be set before getOutputStream, and getResponseCode
     * completes the exchange. The body is read even for a failed status, which then throws; a 3xx
     * that was not followed also fails at the 2xx check.
     */
    JSONObject post(String url, JSONObject body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        try {
            c.setRequestMethod("POST");
            c.setConnectTimeout(12000);
            c.setReadTimeout(18000);
            c.setDoOutput(true);
            c.setUseCaches(false);
            c.setInstanceFollowRedirects(true);
            c.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            c.setRequestProperty("Accept", "*/*");
            c.setRequestProperty("Connection", "close");
            byte[] bytes = encrypt(body.toString()).getBytes(StandardCharsets.UTF_8);
            // The fixed length equals the encoded byte count, so the body is streamed without
            // buffering.
            c.setFixedLengthStreamingMode(bytes.length);
            try (OutputStream out = c.getOutputStream()) { out.write(bytes); }
            int status = c.getResponseCode();
            InputStream stream = status >= 200 && status < 400 ? c.getInputStream() : c.getErrorStream();
            if (stream == null) throw new Exception("HTTP " + status);
            String raw = readAll(stream);
            if (status < 200 || status >= 300) throw new Exception("HTTP " + status);
            // Trimming drops any trailing newline before the split on ':'.
            String clear = decrypt(raw.trim());
            if (clear == null || clear.trim().isEmpty()) throw new Exception("Empty response");
            return new JSONObject(clear);
        } finally {
            c.disconnect();
        }
    }

    /**
     * A missing ANDROID_ID falls back to a fixed string, and user_id is a hash of the ID, so one
     * device sends the same user_id on every call.
     */
    private JSONObject payload(String activeMain) throws Exception {
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        if (androidId == null || androidId.isEmpty()) androidId = "evrerix-live";
        JSONObject body = new JSONObject();
        body.put("user_id", "evrerix_" + shortHash(androidId));
        body.put("device_id", androidId);
        body.put("device_api", Integer.toString(Build.VERSION.SDK_INT));
        body.put("version_name", "187");
        body.put("language", Locale.getDefault().getLanguage());
        body.put("timezone", TimeZone.getDefault().getID());
        body.put("device_type", isTv() ? "tv" : "phone");
        body.put("KEY_ACTIVATED_TYPE", "202122");
        body.put("store", "direct");
        body.put("isStoreVersion", false);
        body.put("isPremium", false);
        body.put("isCoupon_active", false);
        body.put("hideAds", true);
        // appCount is sent as a string that holds JSON, not as a nested object.
        body.put("appCount", "{\"runCount\":1,\"adsLoaded\":0,\"adsShowed\":0,\"adsFailed\":0}");
        body.put("mainServer", activeMain);
        return body;
    }

    private boolean isTv() {
        UiModeManager ui = (UiModeManager) context.getSystemService(Context.UI_MODE_SERVICE);
        // A null UiModeManager reports "phone".
        return ui != null && ui.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION;
    }

    private static void ensureSuccess(JSONObject o) throws Exception {
        if (o.optInt("result", -1) != 0) throw new Exception(message(o));
    }

    private static void ensureSuccessOrEmpty(JSONObject o) throws Exception {
        int r = o.optInt("result", -1);
        if (r != 0 && r != 1) throw new Exception(message(o));
    }

    /**
     * message may be a map of language codes; with a device language of "fr" and only an "en"
     * entry, the English text is returned, and with neither entry, "Server error". Non-object
     * values are stringified.
     */
    private static String message(JSONObject o) {
        Object m = o.opt("message");
        if (m instanceof JSONObject) {
            JSONObject j = (JSONObject) m;
            return j.optString(Locale.getDefault().getLanguage(), j.optString("en", "Server error"));
        }
        return m != null ? String.valueOf(m) : "Server error";
    }

    /**
     * Never returns null: a JSON array is returned as is, an object string is wrapped in a
     * one-element array, and other strings give an empty array. Malformed JSON inside brackets
     * throws.
     */
    private static JSONArray arrayField(JSONObject o, String key) throws Exception {
        Object v = o.opt(key);
        if (v instanceof JSONArray) return (JSONArray) v;
        if (v instanceof String) {
            String s = ((String) v).trim();
            if (s.isEmpty()) return new JSONArray();
            if (s.startsWith("[")) return new JSONArray(s);
            if (s.startsWith("{")) {
                JSONArray out = new JSONArray();
                out.put(new JSONObject(s));
                return out;
            }
        }
        return new JSONArray();
    }

    private static String normalizedBase(String value) {
        if (value == null) return "";
        String s = value.trim();
        if (s.isEmpty()) return "";
        // The trailing slash lets endpoint names be appended directly, as in base + "getSettings".
        return s.endsWith("/") ? s : s + "/";
    }

    private static String readAll(InputStream input) throws Exception {
        StringBuilder out = new StringBuilder();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(input, StandardCharsets.UTF_8))) {
            char[] buffer = new char[8192];
            int n;
            while ((n = reader.read(buffer)) != -1) {
                out.append(buffer, 0, n);
                // Checked after each chunk, so a reply over 4,000,000 characters fails as soon as
                // a read crosses the limit.
                if (out.length() > 4_000_000) throw new Exception("Response too large");
            }
        }
        return out.toString();
    }

    // Wire format: base64(ciphertext) + ":" + base64(iv)
    private static String encrypt(String clear) throws Exception {
        // Key and IV bytes come from ISO-8859-1, one byte per character. Base64.DEFAULT inserts
        // line breaks, which Base64.decode accepts on the other side.
        byte[] key = KEY.getBytes(StandardCharsets.ISO_8859_1);
        byte[] iv = IV.getBytes(StandardCharsets.ISO_8859_1);
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
        String encrypted = Base64.encodeToString(cipher.doFinal(clear.getBytes(StandardCharsets.UTF_8)), Base64.DEFAULT);
        String iv64 = Base64.encodeToString(iv, Base64.DEFAULT);
        return encrypted + ":" + iv64;
    }

    private static String decrypt(String value) throws Exception {
        int split = value.indexOf(':');
        // split < 1 rejects both a missing ':' and an empty ciphertext part; the IV comes from the
        // reply itself, not from the constant.
        if (split < 1) throw new Exception("Invalid encrypted response");
        byte[] key = KEY.getBytes(StandardCharsets.ISO_8859_1);
        byte[] iv = Base64.decode(value.substring(split + 1), Base64.DEFAULT);
        byte[] encrypted = Base64.decode(value.substring(0, split), Base64.DEFAULT);
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
        // A wrong key or corrupt padding makes doFinal throw, and that exception propagates out of
        // post.
        return new String(cipher.doFinal(encrypted), StandardCharsets.UTF_8);
    }

    private static String shortHash(String input) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(input.getBytes(StandardCharsets.UTF_8));
            StringBuilder out = new StringBuilder();
            // Uses the first 8 digest bytes as 16 lowercase hex digits; for example, byte 0x0a
            // becomes "0a".
            for (int i = 0; i < 8 && i < digest.length; i++) out.append(String.format(Locale.US, "%02x", digest[i] & 0xff));
            return out.toString();
        } catch (Exception e) {
            // If SHA-256 is unavailable, the hex of String.hashCode is used instead, which is a
            // shorter and different ID.
            return Integer.toHexString(input.hashCode());
        }
    }
}
