/*
 * Stand-in for the OTT backend, its config host and the Prismic CMS, which cannot be had here.
 * It answers, on 127.0.0.1, the REST calls of backend/rest/api/IApi.java that the app makes (under
 * "v1/"), the config endpoint "v1/android/config", the stream playlists and segments, the thumbnails
 * ("tumblrs/..."), the system update ("latest.json", "ota/...") and the CMS calls "api/v2" and "api/v2/documents/search". Each answer is computed
 * from the request and the JSON files of stubs/backend-data/; it never calls out.
 * Plain JDK (com.sun.net.httpserver) and Gson 2.8.9. Tests: start(0, dataDir); beside the app:
 * main(port [dataDir]). The app's base_url preference is apiBaseUrl(), i.e. baseUrl() + "v1/".
 */
package backendstub;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static backendstub.Catalog.now;
import static backendstub.Catalog.str;

public final class BackendServer {
    private static final String JSON = "application/json; charset=utf-8";
    private static final Pattern DOC_TYPE = Pattern.compile("at\\(document\\.type,\\s*\"?([\\w-]+)\"?\\)");

    private final HttpServer http;
    private final ExecutorService pool;
    private final Catalog cat;
    private final String ver;
    private final Gson gson = new GsonBuilder().disableHtmlEscaping().create();
    private final Map<String, User> users = new LinkedHashMap<>();
    private final Map<String, Session> sessions = new HashMap<>();

    /** A user of users.json with the state the app changes: password, PIN, saved settings, tokens. */
    private static final class User {
        final JsonObject data;
        String password, lockedPin;
        JsonObject deviceSettings = new JsonObject(), defaults;
        final List<String> tokens = new ArrayList<>();

        User(JsonObject d) {
            data = d;
            password = str(d, "password");
            lockedPin = str(d, "pin");
            defaults = d.getAsJsonObject("defaults").deepCopy();
        }

        boolean active() { return "active".equals(str(data, "subscription")); }

        int access(JsonObject channel) {
            return active() && data.getAsJsonArray("packages").contains(channel.get("package")) ? 1 : 0;
        }
    }

    private static final class Session {
        final User user;
        final long expires;
        Session(User u, long e) { user = u; expires = e; }
    }

    /** An error answer: the HTTP status and the ErrorBody the app parses (subcode, error_info.description). */
    private static final class Fail extends RuntimeException {
        final int http, subcode;
        private static final long serialVersionUID = 1L;
        Fail(int http, int subcode, String msg) { super(msg); this.http = http; this.subcode = subcode; }
    }

    private static final class Reply {
        final int status; final String type; final byte[] body;
        Reply(int status, String type, byte[] body) { this.status = status; this.type = type; this.body = body; }
        Reply(String type, String text) { this(200, type, text.getBytes(StandardCharsets.UTF_8)); }
    }

    /** The parts of a request the answers need; root and api are the URLs as the client reached us. */
    private final class Req {
        final String method, path, body, token, root, api, range;
        final Map<String, String> query = new HashMap<>();

        Req(HttpExchange ex) throws IOException {
            method = ex.getRequestMethod();
            path = ex.getRequestURI().getPath();
            String raw = ex.getRequestURI().getRawQuery();
            if (raw != null) for (String kv : raw.split("&")) {
                int i = kv.indexOf('=');
                query.put(dec(i < 0 ? kv : kv.substring(0, i)), i < 0 ? "" : dec(kv.substring(i + 1)));
            }
            body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            String auth = ex.getRequestHeaders().getFirst("Authorization");
            token = auth != null && auth.startsWith("Bearer ") ? auth.substring(7).trim() : query.get("access_token");
            range = ex.getRequestHeaders().getFirst("Range");
            String host = ex.getRequestHeaders().getFirst("Host");
            root = "http://" + (host != null ? host : "127.0.0.1:" + getPort()) + "/";
            api = root + ver + "/";
        }

        JsonObject json() {
            try {
                JsonElement e = JsonParser.parseString(body);
                return e.isJsonObject() ? e.getAsJsonObject() : new JsonObject();
            } catch (RuntimeException e) {
                return new JsonObject();
            }
        }

        long num(String key, long dflt) {
            try { return Long.parseLong(query.get(key)); } catch (RuntimeException e) { return dflt; }
        }
    }

    private static String dec(String s) { return URLDecoder.decode(s, StandardCharsets.UTF_8); }

    private BackendServer(int port, File dataDir) throws IOException {
        cat = new Catalog(dataDir);
        ver = str(cat.config, "apiVersion");
        for (JsonElement e : cat.users) users.put(str(e.getAsJsonObject(), "username"), new User(e.getAsJsonObject()));
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        pool = Executors.newCachedThreadPool(r -> { Thread t = new Thread(r, "backendstub"); t.setDaemon(true); return t; });
        http.setExecutor(pool);
        http.createContext("/", this::handle);
        http.start();
    }

    /** Starts the stand-in on 127.0.0.1:port (0 for a free port), reading its data from dataDir. */
    public static BackendServer start(int port, File dataDir) {
        try {
            return new BackendServer(port, dataDir);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public int getPort() { return http.getAddress().getPort(); }

    /** The server root, e.g. "http://127.0.0.1:PORT/". */
    public String baseUrl() { return "http://127.0.0.1:" + getPort() + "/"; }

    /** The REST root the app keeps in its base_url preference, e.g. "http://127.0.0.1:PORT/v1/". */
    public String apiBaseUrl() { return baseUrl() + ver + "/"; }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
    }

    /** Args: port (0 for a free one), optional data dir (default stubs/backend-data). Runs until killed. */
    public static void main(String[] args) throws InterruptedException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 0;
        File dir = new File(args.length > 1 ? args[1] : "stubs/backend-data");
        BackendServer s = start(port, dir);
        System.out.println(s.baseUrl());
        System.err.println("backend stand-in: base_url preference " + s.apiBaseUrl() + ", data " + dir.getAbsolutePath());
        new CountDownLatch(1).await();
    }

    private void handle(HttpExchange ex) {
        Reply reply;
        try {
            Req r = new Req(ex);
            synchronized (this) {
                reply = route(r);
            }
        } catch (Fail f) {
            JsonObject b = new JsonObject(), info = new JsonObject();
            info.addProperty("description", f.getMessage());
            b.addProperty("status", f.http);
            b.addProperty("subcode", f.subcode);
            b.add("error_info", info);
            reply = new Reply(f.http, JSON, gson.toJson(b).getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            reply = new Reply(500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
        try {
            if (reply.type != null) ex.getResponseHeaders().set("Content-Type", reply.type);
            ex.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
            if (reply.body.length > 0) try (OutputStream o = ex.getResponseBody()) { o.write(reply.body); }
        } catch (IOException ignored) {
            // the client went away
        } finally {
            ex.close();
        }
    }

    private Reply json(JsonElement e) { return new Reply(JSON, gson.toJson(e)); }

    /** The usual envelope: {"status": 200, "data": ...}. */
    private Reply data(JsonElement e) {
        JsonObject o = new JsonObject();
        o.addProperty("status", 200);
        o.add("data", e);
        return json(o);
    }

    /** Void calls: 200 with no body (the app treats any other empty answer as an error). */
    private static Reply ok() { return new Reply(200, null, new byte[0]); }

    private static Fail notFound(String what) { return new Fail(404, 0, "Not found: " + what); }

    private Reply route(Req r) {
        if (r.path.equals("/v1/android/config")) return config(r);
        if (r.path.equals("/api/v2")) return json(cmsRefs());
        if (r.path.equals("/api/v2/documents/search")) return cmsSearch(r);
        if (!r.path.startsWith("/" + ver + "/")) throw notFound(r.path);
        String p = r.path.substring(ver.length() + 2);
        String[] s = p.split("/");
        if (s[0].equals("playlists")) return stream(r, s);
        if (s[0].equals("tumblrs")) return new Reply(200, "image/png", Media.png(p));
        if (p.equals("latest.json") || s[0].equals("ota")) return ota(r, p);
        if (r.method.equals("POST") && p.equals("users/login")) return login(r);
        User u = auth(r.token, p.equals("users/check"));
        switch (r.method + " " + p) {
            case "GET users/check": return ok();
            case "GET channels": return channels(r, u);
            case "GET channels/categories": return data(cat.channels.get("categories"));
            case "GET users/me/device_settings": {
                JsonObject o = u.deviceSettings.deepCopy();
                o.addProperty("server_time", now());
                return data(o);
            }
            case "POST users/me/device_settings": u.deviceSettings = r.json(); return ok();
            case "GET users/me/channelSettings": {
                JsonObject o = new JsonObject();
                o.addProperty("lockedPIN", u.lockedPin);
                o.addProperty("defaultPIN", str(u.data, "pin"));
                return data(o);
            }
            case "POST users/me/channelSettings": {
                String pin = str(r.json(), "lockedPIN");
                if (pin != null) u.lockedPin = pin;
                return ok();
            }
            case "GET users/me": return data(u.defaults);
            case "POST users/me":
                for (Map.Entry<String, JsonElement> e : r.json().entrySet()) u.defaults.add(e.getKey(), e.getValue());
                return ok();
            case "POST users/me/changepassword": return changePassword(r, u);
            case "GET config/audiolangs": return data(cat.config.get("audiolangs"));
            case "GET config/sublangs": return data(cat.config.get("sublangs"));
            case "GET config/resolutions": return data(cat.config.get("resolutions"));
            case "GET epgs/changes": {
                // Every laid-out programme carries the start of today as its change stamp.
                long when = r.num("when", 0), stamp = Catalog.dayStart();
                return epgs(stamp > when ? cat.programmes() : new ArrayList<>());
            }
            case "GET epgs/byField/eventid": return epgs(byEventId(r.query.getOrDefault("term", "")));
            case "GET epgs/categories": return data(Catalog.categoryMap(cat.epg.getAsJsonArray("categories")));
            case "GET metrics/top": return epgs(mostWatched());
            case "GET users/me/lastContent": return epgs(lastContent(u));
            case "GET search": return epgs(search(r.query.getOrDefault("query", "")));
            case "GET epgs/vod/categories": return data(Catalog.categoryMap(cat.vod.getAsJsonArray("categories")));
            case "POST epgs/vod/subcategories/many": return vodMany(r, u);
            case "GET epgs/vod/byField/baseContentId": {
                String term = r.query.getOrDefault("term", "");
                return data(vodItems(u, it -> term.equals(str(it, "baseContentId"))));
            }
            default: break;
        }
        // epgs/categories/{c}/subcategories/{s}, epgs/vod/categories/{id}/subcategories[/{sub}]
        if (r.method.equals("GET") && s.length == 5 && p.startsWith("epgs/categories/") && s[3].equals("subcategories"))
            return epgs(filtered(s[2], s[4]));
        if (r.method.equals("GET") && s.length >= 5 && p.startsWith("epgs/vod/categories/") && s[4].equals("subcategories")) {
            JsonObject c = Catalog.find(cat.vod.getAsJsonArray("categories"), "id", s[3]);
            if (c == null) throw notFound("VOD category " + s[3]);
            JsonArray subs = c.getAsJsonArray("subcategories");
            if (s.length == 5) {
                JsonArray out = new JsonArray();
                for (JsonElement e : subs) {
                    JsonObject o = new JsonObject();
                    for (String k : new String[]{"id", "name", "minor_category"}) o.add(k, e.getAsJsonObject().get(k));
                    out.add(o);
                }
                return data(out);
            }
            if (s.length == 6 && Catalog.find(subs, "id", s[5]) != null) return data(vodItems(u, it -> inSub(it, s[5])));
            throw notFound("VOD subcategory " + p);
        }
        throw notFound(p);
    }

    private Reply config(Req r) {
        JsonObject d = new JsonObject();
        d.addProperty("baseUrl", r.root.substring(0, r.root.length() - 1));
        d.addProperty("apiVersion", ver);
        d.addProperty("server_time", now());
        for (String k : new String[]{"loginDomain", "hockeyAppId", "devPIN"}) d.add(k, cat.config.get(k));
        return data(d);
    }

    /** Checks user and password and hands out a bearer token (LoginResponse: data = LoginData). */
    private Reply login(Req r) {
        JsonObject b = r.json();
        String name = str(b, "email") != null ? str(b, "email") : str(b, "username");
        String domain = "@" + str(cat.config, "loginDomain");
        if (name != null && name.endsWith(domain)) name = name.substring(0, name.length() - domain.length());
        if (name == null || name.isEmpty() || name.contains(" ")) throw new Fail(400, 200001, "Invalid e-mail address");
        User u = users.get(name);
        if (u == null || !u.password.equals(str(b, "password"))) throw new Fail(400, 200036, "Wrong username or password");
        String token = UUID.randomUUID().toString().replace("-", "");
        long life = cat.num("tokenLifetimeSeconds");
        sessions.put(token, new Session(u, now() + life));
        u.tokens.add(token);
        JsonObject d = new JsonObject();
        d.addProperty("access_token", token);
        d.addProperty("expires_in", life);
        d.addProperty("token_type", "Bearer");
        d.addProperty("scope", "user");
        d.addProperty("forced_expire", 0);
        return data(d);
    }

    /**
     * The user of a bearer token. Unknown: sub-code 200004, expired: 200020 (ARestService logs in again
     * silently on both); pushed out by newer sessions over the user's maxSessions (counting otherSessions,
     * sessions elsewhere): 200021 (session-limit screen). The status is 401, except for users/check, which
     * LoginActivity and LauncherViewModel call without default handling and read the body of only on a 400.
     */
    private User auth(String token, boolean check) {
        int http = check ? 400 : 401;
        Session s = token == null ? null : sessions.get(token);
        if (s == null) throw new Fail(http, 200004, "Invalid access token");
        if (s.expires <= now()) throw new Fail(http, 200020, "Access token expired");
        User u = s.user;
        int allowed = u.data.get("maxSessions").getAsInt() - u.data.get("otherSessions").getAsInt();
        if (u.tokens.indexOf(token) < u.tokens.size() - allowed) throw new Fail(http, 200021, "Session limit exceeded");
        return u;
    }

    private Reply changePassword(Req r, User u) {
        JsonObject b = r.json();
        if (!u.password.equals(str(b, "oldpass"))) throw new Fail(400, 200019, "Wrong current password");
        String pw = str(b, "password");
        if (pw == null || pw.isEmpty() || !pw.equals(str(b, "repeatPassword"))) throw new Fail(400, 200003, "Passwords do not match");
        u.password = pw;
        return ok();
    }

    private Reply channels(Req r, User u) {
        JsonObject out = new JsonObject();
        long now = now();
        List<JsonObject> progs = cat.programmes();
        for (JsonObject c : cat.channelList()) {
            String id = str(c, "id");
            JsonObject o = c.deepCopy();
            o.remove("package");
            o.addProperty("access", u.access(c));
            o.addProperty("lockedPIN", u.lockedPin);
            o.addProperty("changets", Catalog.dayStart());
            for (JsonObject p : progs)
                if (id.equals(str(p, "chan_id")) && start(p) <= now && now < stop(p)) o.add("currentepg", Catalog.epgOut(p));
            JsonObject img = new JsonObject();
            img.addProperty("baseURL", r.api + "tumblrs/logos/");
            img.addProperty("png350White", "png/350w/white/" + id + ".png");
            img.addProperty("png350LeftWhite", "png/350w/left-white/" + id + ".png");
            img.addProperty("png700White", "png/700w/white/" + id + ".png");
            o.add("images", img);
            o.addProperty("logos", r.api + "tumblrs/logos/png/350w/left-white/" + id + ".png");
            o.addProperty("tumblrurl", r.api + "tumblrs/" + id + "/");
            o.addProperty("thumbnail", r.api + "tumblrs/" + id + "/" + (now - 10));
            out.add(id, o);
        }
        return data(out);
    }

    private static long start(JsonObject p) { return p.get("start").getAsLong(); }
    private static long stop(JsonObject p) { return p.get("stop").getAsLong(); }

    private Reply epgs(List<JsonObject> list) {
        JsonArray a = new JsonArray();
        for (JsonObject p : list) a.add(Catalog.epgOut(p));
        return data(a);
    }

    /** The occurrence of a programme (by its id in epg.json) that started last, else the next one. */
    private List<JsonObject> byEventId(String term) {
        JsonObject started = null, next = null;
        long now = now();
        for (JsonObject p : cat.programmes()) {
            if (!term.equals(str(p, "id"))) continue;
            if (start(p) <= now) { if (started == null || start(p) > start(started)) started = p; }
            else if (next == null || start(p) < start(next)) next = p;
        }
        List<JsonObject> out = new ArrayList<>();
        if (started != null || next != null) out.add(started != null ? started : next);
        return out;
    }

    /** Programmes of an EPG category and subcategory that have started, newest first. */
    private List<JsonObject> filtered(String catId, String subId) {
        JsonObject c = Catalog.find(cat.epg.getAsJsonArray("categories"), "id", catId);
        JsonObject sub = c == null ? null : Catalog.find(c.getAsJsonArray("subcategories"), "id", subId);
        if (sub == null) throw notFound("category " + catId + "/" + subId);
        JsonElement minor = sub.get("minor_category");
        long now = now();
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject p : cat.programmes())
            if (catId.equals(str(p, "majorId")) && p.has("categories") && p.getAsJsonArray("categories").contains(minor) && start(p) <= now)
                out.add(p);
        out.sort((a, b) -> Long.compare(start(b), start(a)));
        return out;
    }

    /** The last finished occurrence of each programme, most viewed first ("views" in epg.json). */
    private List<JsonObject> mostWatched() {
        Map<String, JsonObject> last = new LinkedHashMap<>();
        long now = now();
        for (JsonObject p : cat.programmes())
            if (stop(p) <= now && (!last.containsKey(str(p, "id")) || start(p) > start(last.get(str(p, "id"))))) last.put(str(p, "id"), p);
        List<JsonObject> out = new ArrayList<>(last.values());
        out.sort((a, b) -> Integer.compare(views(b), views(a)));
        return out.subList(0, Math.min(20, out.size()));
    }

    private static int views(JsonObject p) { return p.has("views") ? p.get("views").getAsInt() : 0; }

    /** The last finished programme of each channel the user can watch back (not live-only), newest first. */
    private List<JsonObject> lastContent(User u) {
        Map<String, JsonObject> last = new LinkedHashMap<>();
        long now = now();
        for (JsonObject c : cat.channelList())
            if (u.access(c) == 1 && !(c.has("liveOnly") && c.get("liveOnly").getAsBoolean())) last.put(str(c, "id"), null);
        for (JsonObject p : cat.programmes()) {
            String ch = str(p, "chan_id");
            if (last.containsKey(ch) && stop(p) <= now && (last.get(ch) == null || start(p) > start(last.get(ch)))) last.put(ch, p);
        }
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject p : last.values()) if (p != null) out.add(p);
        out.sort((a, b) -> Long.compare(stop(b), stop(a)));
        return out;
    }

    /** Programmes still available whose title contains the query (any case), by start time. */
    private List<JsonObject> search(String q) {
        List<JsonObject> out = new ArrayList<>();
        String needle = q.trim().toLowerCase(Locale.ROOT);
        if (needle.isEmpty()) return out;
        long now = now();
        for (JsonObject p : cat.programmes())
            if (str(p, "title").toLowerCase(Locale.ROOT).contains(needle) && p.get("valid").getAsLong() > now) out.add(p);
        out.sort((a, b) -> Long.compare(start(a), start(b)));
        return out;
    }

    private static boolean inSub(JsonObject item, String subId) {
        for (JsonElement e : item.getAsJsonArray("subcategories")) if (e.getAsString().equals(subId)) return true;
        return false;
    }

    private JsonArray vodItems(User u, Predicate<JsonObject> f) {
        JsonArray out = new JsonArray();
        for (JsonElement e : cat.vod.getAsJsonArray("items"))
            if (f.test(e.getAsJsonObject())) out.add(cat.vodItem(e.getAsJsonObject(), u.active() ? 1 : 0));
        return out;
    }

    /** {"subcategories": [{id, offset, count}]} to {"data": {"<id>": [items]}}. */
    private Reply vodMany(Req r, User u) {
        JsonObject out = new JsonObject();
        JsonArray req = r.json().getAsJsonArray("subcategories");
        if (req != null) for (JsonElement e : req) {
            JsonObject q = e.getAsJsonObject();
            String id = str(q, "id");
            int offset = q.has("offset") ? q.get("offset").getAsInt() : 0, count = q.has("count") ? q.get("count").getAsInt() : 20;
            JsonArray all = vodItems(u, it -> inSub(it, id)), page = new JsonArray();
            for (int i = offset; i < Math.min(all.size(), offset + count); i++) page.add(all.get(i));
            out.add(id, page);
        }
        return data(out);
    }

    /**
     * playlists/{channel}/playlist.m3u8?begin=S[&end=E], playlists/vod/{id}/playlist.m3u8 and their
     * segments/N.ts. A request with a valid bearer token for something the user may not watch gets a
     * 400, on which the player re-reads the channels (and may show the subscription screen).
     */
    private Reply stream(Req r, String[] s) {
        boolean vod = s.length > 1 && s[1].equals("vod");
        int k = vod ? 2 : 1;
        if (s.length < k + 2) throw notFound(String.join("/", s));
        User u;
        try { u = auth(r.token, false); } catch (Fail f) { u = null; }
        long begin, end;
        if (vod) {
            JsonObject part = cat.vodPart(s[k], 1);
            if (part == null) throw notFound("VOD " + s[k]);
            if (u != null && !u.active()) throw new Fail(400, 0, "No subscription");
            begin = 0;
            end = Catalog.seconds(str(part, "duration"));
        } else {
            JsonObject c = cat.channel(s[k]);
            if (c == null) throw notFound("channel " + s[k]);
            if (u != null && u.access(c) == 0) throw new Fail(400, 0, "No access to channel");
            begin = r.num("begin", now());
            end = r.num("end", 0);
        }
        if (s[k + 1].equals("playlist.m3u8"))
            return new Reply("application/vnd.apple.mpegurl", Media.playlist(begin, end, cat.num("segmentSeconds"), now()));
        if (s.length == k + 3 && s[k + 1].equals("segments") && s[k + 2].matches("\\d+\\.ts"))
            return new Reply(200, "video/mp2t", Media.segment(Long.parseLong(s[k + 2].replace(".ts", ""))));
        throw notFound(String.join("/", s));
    }

    /**
     * The system update (ota.json: version, code, packageBytes, optional md5). latest.json is the
     * VersionInfo of UpdateApi; ota/update-{version}.zip is the package (a zip built from the
     * version, answering "Range: bytes=N-" with 206) and ota/update-{version}.zip.md5 its MD5,
     * ota.json's "md5" when given (to publish a wrong one), else the package's own.
     */
    private Reply ota(Req r, String p) {
        if (cat.ota == null) throw notFound(p);
        String version = str(cat.ota, "version"), name = "ota/update-" + version + ".zip";
        if (p.equals("latest.json")) {
            JsonObject o = new JsonObject();
            o.addProperty("version", version);
            o.addProperty("code", cat.ota.get("code").getAsInt());
            o.addProperty("downloadUrl", r.api + name);
            return json(o);
        }
        byte[] zip = Media.otaPackage(version, cat.ota.get("packageBytes").getAsInt());
        if (p.equals(name + ".md5")) {
            String md5 = cat.ota.has("md5") ? str(cat.ota, "md5") : Media.md5(zip);
            return new Reply("text/plain", md5 + "  update.zip\n");
        }
        if (!p.equals(name)) throw notFound(p);
        long from = 0;
        String range = r.range;
        if (range != null && range.matches("bytes=\\d+-")) from = Long.parseLong(range.substring(6, range.length() - 1));
        if (from <= 0 || from >= zip.length) return new Reply(200, "application/zip", zip);
        return new Reply(206, "application/zip", java.util.Arrays.copyOfRange(zip, (int) from, zip.length));
    }

    /**
     * The API root answer here holds only refs, unlike the Prismic API root, which also lists the
     * repository's types, tags, languages and search forms.
     */
    private JsonObject cmsRefs() {
        JsonObject o = new JsonObject();
        o.add("refs", cat.cms.get("refs"));
        return o;
    }

    /** api/v2/documents/search?ref=R&q=[[at(document.type, "T")]]: the documents of type T. */
    private Reply cmsSearch(Req r) {
        if (Catalog.find(cat.cms.getAsJsonArray("refs"), "ref", r.query.getOrDefault("ref", "")) == null)
            throw new Fail(400, 0, "Unknown ref");
        // Only the first at(document.type, ...) predicate in q is read and every other predicate
        // is ignored, so a query without one gets every document; the Prismic API, unlike this
        // stub, applies each predicate it is given.
        Matcher m = DOC_TYPE.matcher(r.query.getOrDefault("q", ""));
        String type = m.find() ? m.group(1) : null;
        JsonArray results = new JsonArray();
        for (JsonElement e : cat.cms.getAsJsonArray("documents")) {
            JsonObject d = e.getAsJsonObject();
            if (type != null && !type.equals(str(d, "type"))) continue;
            String text = gson.toJson(d).replace("{base}", r.api).replace("{root}", r.root);
            JsonObject o = JsonParser.parseString(text).getAsJsonObject();
            String q = "[[at(document.id,\"" + str(d, "id") + "\")]]";
            o.addProperty("href", r.root + "api/v2/documents/search?ref=" + r.query.get("ref") + "&q=" + URLEncoder.encode(q, StandardCharsets.UTF_8));
            results.add(o);
        }
        JsonObject o = new JsonObject();
        // Every match comes back on a single page whatever page or pageSize the request asks for,
        // unlike the Prismic API, which splits results into pages of the requested size.
        o.addProperty("page", 1);
        o.addProperty("resultsPerPage", 20);
        o.addProperty("resultsSize", results.size());
        o.addProperty("totalResults", results.size());
        o.addProperty("totalPages", 1);
        o.add("results", results);
        return json(o);
    }
}
