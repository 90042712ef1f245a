/*
 * Part of the stand-in for the OTT backend that cannot be had here (see BackendServer).
 * Reads the data files of stubs/backend-data/ and computes programmes, channels and VOD items
 * in the JSON shapes of backend/rest/model (their @SerializedName names).
 */
package backendstub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.List;

final class Catalog {
    final JsonObject config, channels, epg, vod, cms, ota;
    final JsonArray users;

    Catalog(File dir) {
        config = read(dir, "config.json").getAsJsonObject();
        users = read(dir, "users.json").getAsJsonArray();
        channels = read(dir, "channels.json").getAsJsonObject();
        epg = read(dir, "epg.json").getAsJsonObject();
        vod = read(dir, "vod.json").getAsJsonObject();
        cms = read(dir, "cms.json").getAsJsonObject();
        ota = new File(dir, "ota.json").exists() ? read(dir, "ota.json").getAsJsonObject() : null;
    }

    private static JsonElement read(File dir, String name) {
        try {
            return JsonParser.parseString(new String(Files.readAllBytes(new File(dir, name).toPath()), StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new IllegalStateException("cannot read " + new File(dir, name), e);
        }
    }

    int num(String key) { return config.get(key).getAsInt(); }

    /** Start of the current day in the default time zone, in seconds. Also the change stamp of the guide. */
    static long dayStart() {
        return LocalDate.now().atStartOfDay(ZoneId.systemDefault()).toEpochSecond();
    }

    static long now() { return System.currentTimeMillis() / 1000; }

    List<JsonObject> channelList() {
        List<JsonObject> out = new ArrayList<>();
        for (JsonElement e : channels.getAsJsonArray("channels")) out.add(e.getAsJsonObject());
        return out;
    }

    JsonObject channel(String id) {
        for (JsonObject c : channelList()) if (c.get("id").getAsString().equals(id)) return c;
        return null;
    }

    /**
     * Lays out each channel's programme list from the start of every day (pastDays before today to
     * futureDays after), repeating it until the day is full, so one programme of each channel is on now.
     * Each item keeps its template id under "id" (the event id); the caller strips it.
     */
    List<JsonObject> programmes() {
        long today = dayStart();
        long keep = num("archiveDays") * 86400L;
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject ch : channelList()) {
            String chanId = ch.get("id").getAsString();
            JsonArray list = epg.getAsJsonObject("programmes").getAsJsonArray(chanId);
            if (list == null || list.size() == 0) continue;
            for (int d = -num("pastDays"); d <= num("futureDays"); d++) {
                long t = today + d * 86400L, end = t + 86400;
                for (int i = 0; t < end; i = (i + 1) % list.size()) {
                    JsonObject p = list.get(i).getAsJsonObject().deepCopy();
                    long stop = Math.min(end, t + p.remove("minutes").getAsLong() * 60);
                    p.addProperty("start", t);
                    p.addProperty("stop", stop);
                    p.addProperty("valid", stop + keep);
                    p.addProperty("chan_id", chanId);
                    p.addProperty("chan_name", ch.get("name").getAsString());
                    if (p.has("majorId")) p.addProperty("major_category", categoryName(p.get("majorId").getAsInt()));
                    out.add(p);
                    t = stop;
                }
            }
        }
        return out;
    }

    private String categoryName(int id) {
        for (JsonElement c : epg.getAsJsonArray("categories"))
            if (c.getAsJsonObject().get("id").getAsInt() == id) return c.getAsJsonObject().get("name").getAsString();
        return "";
    }

    /** The programme as the app reads it: internal keys removed. */
    static JsonObject epgOut(JsonObject p) {
        JsonObject o = p.deepCopy();
        o.remove("id");
        o.remove("views");
        return o;
    }

    /** Categories as a map keyed by id, as CategoryResponse / VodCategoryResponse read them. */
    static JsonObject categoryMap(JsonArray cats) {
        JsonObject m = new JsonObject();
        for (JsonElement c : cats) {
            JsonObject o = c.getAsJsonObject().deepCopy();
            m.add(o.get("id").getAsString(), o);
        }
        return m;
    }

    static JsonObject find(JsonArray arr, String key, String value) {
        for (JsonElement e : arr)
            if (e.getAsJsonObject().has(key) && e.getAsJsonObject().get(key).getAsString().equals(value)) return e.getAsJsonObject();
        return null;
    }

    /**
     * A VOD item as EPGVOD: dates counted back from today, and "epgs" holding the playable parts
     * (one for a movie, one per episode for a series) whose ids are the ids of the VOD stream URLs.
     */
    JsonObject vodItem(JsonObject item, int access) {
        long added = dayStart() - item.get("addedDaysAgo").getAsLong() * 86400, valid = dayStart() + 365 * 86400L;
        String base = item.get("baseContentId").getAsString();
        JsonObject o = item.deepCopy();
        for (String k : new String[]{"subcategories", "addedDaysAgo", "episodes"}) o.remove(k);
        JsonArray parts = new JsonArray();
        JsonArray eps = item.getAsJsonArray("episodes");
        if (eps == null) {
            parts.add(vodPart(o.deepCopy(), base + "-1", added, valid, access));
        } else {
            for (JsonElement e : eps) {
                JsonObject ep = e.getAsJsonObject(), p = new JsonObject();
                String s = ep.get("season").getAsString(), n = ep.get("episode").getAsString();
                p.addProperty("title", ep.get("title").getAsString());
                p.addProperty("duration", ep.get("duration").getAsString());
                JsonObject num = new JsonObject();
                num.addProperty("EpisodeNumber", n);
                num.addProperty("SeasonNumber", s);
                p.add("numeration", num);
                parts.add(vodPart(p, base + "-s" + s + "e" + n, added, valid, access));
            }
            o.addProperty("duration", parts.get(0).getAsJsonObject().get("duration").getAsString());
        }
        vodPart(o, base, added, valid, access).add("epgs", parts);
        return o;
    }

    private static JsonObject vodPart(JsonObject p, String id, long added, long valid, int access) {
        p.addProperty("id", id);
        p.addProperty("contentId", id);
        p.addProperty("addts", added);
        p.addProperty("changets", added);
        p.addProperty("validFrom", added);
        p.addProperty("valid", valid);
        p.addProperty("start", added);
        p.addProperty("stop", added + seconds(p.has("duration") ? p.get("duration").getAsString() : "0:0:0"));
        p.addProperty("access", access);
        return p;
    }

    /** "H:M:S" to seconds. */
    static long seconds(String hms) {
        String[] a = hms.split(":");
        long s = 0;
        for (String x : a) s = s * 60 + Long.parseLong(x.trim());
        return s;
    }

    /** The playable VOD part with this id (movie or episode), or null. */
    JsonObject vodPart(String id, int access) {
        for (JsonElement e : vod.getAsJsonArray("items"))
            for (JsonElement p : vodItem(e.getAsJsonObject(), access).getAsJsonArray("epgs"))
                if (p.getAsJsonObject().get("id").getAsString().equals(id)) return p.getAsJsonObject();
        return null;
    }

    static String str(JsonObject o, String key) {
        return o != null && o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : null;
    }
}
