// Part of the replacement server (stand-in for the Elbebex driver app's backend): the one JSON tree
// that stands in for the Firebase Realtime Database, with Firebase-like rules (no empty nodes,
// {".sv":"timestamp"} replaced by the server time).
package stubs.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Keys are stored exactly as given, with no check for the characters the Realtime Database rejects
 * in keys, such as '.', '$', '#', '[' and ']'.
 */
public final class FirebaseTree {
    private static final String PUSH_CHARS = "-0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ_abcdefghijklmnopqrstuvwxyz";
    private final SecureRandom random = new SecureRandom();
    private JsonObject root = new JsonObject();
    private long lastPushTime;
    private final int[] lastRand = new int[12];

    static List<String> segments(String path) {
        List<String> out = new ArrayList<>();
        if (path != null) for (String s : path.split("/")) if (!s.isEmpty()) out.add(s);
        return out;
    }

    public synchronized void clear() {
        root = new JsonObject();
    }

    /** Value at path (a copy), JsonNull when absent. */
    public synchronized JsonElement get(String path) {
        JsonElement cur = root;
        for (String s : segments(path)) {
            if (cur == null) break;
            if (cur.isJsonObject()) cur = cur.getAsJsonObject().get(s);
            else if (cur.isJsonArray()) {
                JsonArray a = cur.getAsJsonArray();
                int i = index(s);
                cur = i >= 0 && i < a.size() ? a.get(i) : null;
            } else cur = null;
        }
        return cur == null ? JsonNull.INSTANCE : cur.deepCopy();
    }

    /** Sets the value at path; null, JSON null and empty objects delete. */
    public synchronized void set(String path, JsonElement value) {
        JsonElement v = clean(value, System.currentTimeMillis());
        List<String> segs = segments(path);
        if (segs.isEmpty()) {
            root = v != null && v.isJsonObject() ? v.getAsJsonObject() : new JsonObject();
            return;
        }
        if (v == null) {
            remove(segs);
            return;
        }
        JsonObject cur = root;
        for (int i = 0; i < segs.size() - 1; i++) {
            JsonElement ch = cur.get(segs.get(i));
            JsonObject next;
            if (ch != null && ch.isJsonObject()) next = ch.getAsJsonObject();
            else next = ch != null && ch.isJsonArray() ? arrayToObject(ch.getAsJsonArray()) : new JsonObject();
            cur.add(segs.get(i), next);
            cur = next;
        }
        cur.add(segs.get(segs.size() - 1), v);
    }

    /** Multi-path update: each key of patch is a path relative to path. */
    public synchronized void update(String path, JsonObject patch) {
        String base = String.join("/", segments(path));
        // Entries are applied one by one in the patch's iteration order, so overlapping paths such
        // as a/b and a/b/c both take effect and the later one wins. The Realtime Database instead
        // rejects any update whose paths overlap.
        for (Map.Entry<String, JsonElement> e : patch.entrySet()) set(base + "/" + e.getKey(), e.getValue());
    }

    /** Adds a child under a fresh chronological push key; returns the key. */
    public synchronized String push(String path, JsonElement value) {
        String key = pushKey();
        set(String.join("/", segments(path)) + "/" + key, value);
        return key;
    }

    public synchronized void delete(String path) {
        set(path, null);
    }

    /** Firebase-style 20-character push id (8 time characters + 12 random ones, sortable). */
    public synchronized String pushKey() {
        long now = System.currentTimeMillis();
        boolean same = now == lastPushTime;
        lastPushTime = now;
        char[] t = new char[8];
        for (int i = 7; i >= 0; i--) {
            t[i] = PUSH_CHARS.charAt((int) (now % 64));
            now /= 64;
        }
        if (!same) {
            for (int i = 0; i < 12; i++) lastRand[i] = random.nextInt(64);
        } else {
            int i = 11;
            while (i >= 0 && lastRand[i] == 63) lastRand[i--] = 0;
            if (i >= 0) lastRand[i]++;
        }
        StringBuilder b = new StringBuilder(new String(t));
        for (int r : lastRand) b.append(PUSH_CHARS.charAt(r));
        return b.toString();
    }

    private void remove(List<String> segs) {
        List<JsonObject> chain = new ArrayList<>();
        JsonObject cur = root;
        for (int i = 0; i < segs.size() - 1; i++) {
            chain.add(cur);
            JsonElement ch = cur.get(segs.get(i));
            if (ch != null && ch.isJsonArray()) {
                ch = arrayToObject(ch.getAsJsonArray());
                cur.add(segs.get(i), ch);
            }
            if (ch == null || !ch.isJsonObject()) return;
            cur = ch.getAsJsonObject();
        }
        cur.remove(segs.get(segs.size() - 1));
        for (int i = chain.size() - 1; i >= 0; i--) {
            JsonElement ch = chain.get(i).get(segs.get(i));
            if (ch != null && ch.isJsonObject() && ch.getAsJsonObject().size() == 0) chain.get(i).remove(segs.get(i));
            else break;
        }
    }

    private static JsonObject arrayToObject(JsonArray a) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < a.size(); i++) if (!a.get(i).isJsonNull()) o.add(String.valueOf(i), a.get(i));
        return o;
    }

    private static int index(String s) {
        try {
            return Integer.parseInt(s);
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    /** Copy with server values resolved and empty nodes pruned; null when nothing is left. */
    static JsonElement clean(JsonElement v, long now) {
        if (v == null || v.isJsonNull()) return null;
        if (v.isJsonPrimitive()) return v.deepCopy();
        if (v.isJsonArray()) {
            JsonArray out = new JsonArray();
            boolean any = false;
            for (JsonElement e : v.getAsJsonArray()) {
                JsonElement c = clean(e, now);
                // An array keeps its shape here, with JSON nulls filling the gaps. The Realtime
                // Database instead stores an array as an object keyed by index and drops the null
                // entries.
                out.add(c == null ? JsonNull.INSTANCE : c);
                any |= c != null;
            }
            return any ? out : null;
        }
        JsonObject o = v.getAsJsonObject();
        // Only the timestamp server value is resolved. An increment such as
        // {".sv":{"increment":1}} fails the primitive test and is stored as an ordinary child
        // named .sv, whereas the Realtime Database adds the amount to the stored number.
        if (o.size() == 1 && o.has(".sv")) {
            JsonElement sv = o.get(".sv");
            if (sv.isJsonPrimitive() && "timestamp".equals(sv.getAsString())) return new JsonPrimitive(now);
        }
        JsonObject out = new JsonObject();
        for (Map.Entry<String, JsonElement> e : o.entrySet()) {
            JsonElement c = clean(e.getValue(), now);
            if (c != null) out.add(e.getKey(), c);
        }
        return out.size() == 0 ? null : out;
    }
}
