// Stand-in for Firebase's com.google.firebase.database.DatabaseReference (part of the stand-in
// that talks to the replacement server in stubs/server: GET/PUT/PATCH/DELETE <base>/firebase/db/<path>).
package com.google.firebase.database;

import com.google.android.gms.tasks.Task;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** A location in the database, identified by a slash-separated path ("" is the root). */
public class DatabaseReference {
    private static final String PUSH_CHARS =
            "-0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ_abcdefghijklmnopqrstuvwxyz";
    private static final SecureRandom RANDOM = new SecureRandom();
    private static final int[] lastRandom = new int[12];
    private static long lastPushTime;

    final String path;

    DatabaseReference(String path) {
        this.path = path;
    }

    public DatabaseReference child(String pathString) {
        if (pathString == null) throw new NullPointerException("Can't pass null for argument 'pathString' in child()");
        String rel = normalize(pathString);
        if (rel.isEmpty()) return this;
        return new DatabaseReference(join(path, rel));
    }

    /** A child with a new key made on the device: 8 characters of time, then 12 random ones. */
    public DatabaseReference push() {
        return new DatabaseReference(join(path, nextPushId()));
    }

    /** The last path segment, or null at the root. */
    public String getKey() {
        return path.isEmpty() ? null : path.substring(path.lastIndexOf('/') + 1);
    }

    /** Replaces the value here; null removes it. */
    public Task<Void> setValue(Object value) {
        Object plain = Mapper.toPlain(value);
        if (plain == null) return removeValue();
        return Repo.get().write("PUT", path, Repo.toJson(plain), single(path));
    }

    public Task<Void> removeValue() {
        return Repo.get().write("DELETE", path, null, single(path));
    }

    /**
     * Sets several locations in one request. Keys are paths relative to this reference; empty
     * segments (as in "//chat/1/key") are ignored. A null value removes that location.
     */
    public Task<Void> updateChildren(Map<String, Object> update) {
        Map<String, Object> body = new LinkedHashMap<>();
        List<String> written = new ArrayList<>();
        for (Map.Entry<String, Object> e : update.entrySet()) {
            String rel = normalize(e.getKey());
            body.put(rel, Mapper.toPlain(e.getValue()));
            written.add(join(path, rel));
        }
        return Repo.get().write("PATCH", path, Repo.toJson(body), written);
    }

    public ValueEventListener addValueEventListener(ValueEventListener listener) {
        Repo.get().addValue(this, listener, false);
        return listener;
    }

    public void addListenerForSingleValueEvent(ValueEventListener listener) {
        Repo.get().addValue(this, listener, true);
    }

    public ChildEventListener addChildEventListener(ChildEventListener listener) {
        Repo.get().addChild(this, listener);
        return listener;
    }

    public void removeEventListener(ValueEventListener listener) {
        Repo.get().remove(path, listener);
    }

    public void removeEventListener(ChildEventListener listener) {
        Repo.get().remove(path, listener);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof DatabaseReference && ((DatabaseReference) o).path.equals(path);
    }

    @Override
    public int hashCode() {
        return path.hashCode();
    }

    @Override
    public String toString() {
        return Repo.base() + "/firebase/db/" + path;
    }

    private static List<String> single(String p) {
        List<String> l = new ArrayList<>();
        l.add(p);
        return l;
    }

    static String join(String parent, String rel) {
        return parent.isEmpty() ? rel : rel.isEmpty() ? parent : parent + "/" + rel;
    }

    /** Drops empty segments and checks that no segment holds a character keys may not contain. */
    static String normalize(String p) {
        StringBuilder sb = new StringBuilder();
        for (String seg : p.split("/")) {
            if (seg.isEmpty()) continue;
            for (int i = 0; i < seg.length(); i++) {
                char c = seg.charAt(i);
                if (c == '.' || c == '#' || c == '$' || c == '[' || c == ']' || c < 0x20 || c == 0x7f) {
                    throw new DatabaseException("Invalid path: '" + p + "'. Paths must not contain '.', '#', '$', '[', or ']'");
                }
            }
            if (sb.length() > 0) sb.append('/');
            sb.append(seg);
        }
        return sb.toString();
    }

    private static synchronized String nextPushId() {
        long now = System.currentTimeMillis();
        boolean sameMs = now == lastPushTime;
        lastPushTime = now;
        char[] id = new char[20];
        for (int i = 7; i >= 0; i--) {
            id[i] = PUSH_CHARS.charAt((int) (now % 64));
            now /= 64;
        }
        if (!sameMs) {
            for (int i = 0; i < 12; i++) lastRandom[i] = RANDOM.nextInt(64);
        } else {
            // Same millisecond: count the random part up by one so keys stay in creation order.
            int i = 11;
            while (i >= 0 && lastRandom[i] == 63) lastRandom[i--] = 0;
            if (i >= 0) lastRandom[i]++;
        }
        for (int i = 0; i < 12; i++) id[8 + i] = PUSH_CHARS.charAt(lastRandom[i]);
        return new String(id);
    }
}
