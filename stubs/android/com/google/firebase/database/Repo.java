// Part of the stand-in for Firebase Realtime Database (com.google.firebase.database): the link to
// the replacement server in stubs/server. Requests, listener polling and change diffing live here.
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.math.BigDecimal;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * All network work runs on one background thread, in the order it was asked for, so a read or
 * listener refresh asked after a write sees that write. Callbacks go to the main thread.
 */
final class Repo {
    private static final Repo INSTANCE = new Repo();
    private static final Charset UTF8 = Charset.forName("UTF-8");
    private static final long POLL_MS = 500;

    /** Firebase key order: keys that are 32-bit integers first, by number; then the rest as text. */
    static final Comparator<String> KEY_ORDER = new Comparator<String>() {
        @Override
        public int compare(String a, String b) {
            Integer ia = asInt(a), ib = asInt(b);
            if (ia != null && ib != null) return ia.compareTo(ib);
            if (ia != null) return -1;
            if (ib != null) return 1;
            return a.compareTo(b);
        }
    };

    private final ScheduledThreadPoolExecutor worker;
    private final List<Registration> registrations = new CopyOnWriteArrayList<>();
    private ScheduledFuture<?> poller;

    private Repo() {
        worker = new ScheduledThreadPoolExecutor(1, r -> {
            Thread t = new Thread(r, "firebase-database-stand-in");
            t.setDaemon(true);
            return t;
        });
        worker.setKeepAliveTime(10, TimeUnit.SECONDS);
        worker.allowCoreThreadTimeOut(true);
    }

    static Repo get() {
        return INSTANCE;
    }

    static String base() {
        return System.getProperty("elbebex.server", "http://203.0.113.10");
    }

    static void onMain(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }

    // ---------------------------------------------------------------- writes

    /** Sends one write, then refreshes the listeners it may touch, then completes the task. */
    Task<Void> write(final String method, final String path, final String json, final List<String> written) {
        final TaskCompletionSource<Void> source = new TaskCompletionSource<>();
        worker.execute(() -> {
            try {
                request(method, path, json);
            } catch (final Exception e) {
                // A write that cannot reach the server fails its task at once. Firebase keeps such
                // a write queued and retries it until the server accepts it.
                onMain(() -> source.setException(DatabaseError.fromException(e).toException()));
                return;
            }
            // Listeners learn of this process's own write only after the server accepts it and a
            // fresh GET returns. Firebase raises local events for its own writes before the server
            // answers.
            refresh(written);
            onMain(() -> source.setResult(null));
        });
        return source.getTask();
    }

    // ---------------------------------------------------------------- listeners

    void addValue(DatabaseReference ref, ValueEventListener listener, boolean once) {
        add(new ValueRegistration(ref, listener, once));
    }

    void addChild(DatabaseReference ref, ChildEventListener listener) {
        add(new ChildRegistration(ref, listener));
    }

    private void add(final Registration r) {
        registrations.add(r);
        if (!r.once) updatePolling();
        worker.execute(() -> {
            if (registrations.contains(r)) refresh(r, new HashMap<String, Object[]>());
        });
    }

    void remove(String path, Object listener) {
        for (Registration r : registrations) {
            if (r.listener == listener && r.ref.path.equals(path)) {
                r.cancelled = true;
                registrations.remove(r);
            }
        }
        updatePolling();
    }

    private synchronized void updatePolling() {
        boolean wanted = false;
        for (Registration r : registrations) wanted |= !r.once;
        if (wanted && poller == null) {
            // Changes from other writers arrive only by polling every POLL_MS over HTTP. A
            // persistent listener therefore sees such a change up to about half a second late.
            // Several changes between two polls reach it as one net state. Firebase instead keeps
            // a live connection and pushes each change.
            poller = worker.scheduleWithFixedDelay(this::poll, POLL_MS, POLL_MS, TimeUnit.MILLISECONDS);
        } else if (!wanted && poller != null) {
            poller.cancel(false);
            poller = null;
        }
    }

    private void poll() {
        Map<String, Object[]> fetched = new HashMap<>();
        for (Registration r : registrations) {
            if (!r.once) refresh(r, fetched);
        }
    }

    /** Refreshes every persistent listener whose path lies on, above or below a written path. */
    private void refresh(List<String> written) {
        Map<String, Object[]> fetched = new HashMap<>();
        for (Registration r : registrations) {
            if (r.once) continue;
            for (String w : written) {
                if (related(r.ref.path, w)) {
                    refresh(r, fetched);
                    break;
                }
            }
        }
    }

    /** Fetches the listener's path (once per path per round, via fetched) and hands on the value. */
    private void refresh(Registration r, Map<String, Object[]> fetched) {
        Object[] result = fetched.get(r.ref.path);
        if (result == null) {
            try {
                result = new Object[]{fromJson(JsonParser.parseString(request("GET", r.ref.path, null))), null};
            } catch (Exception e) {
                result = new Object[]{null, e};
            }
            fetched.put(r.ref.path, result);
        }
        // A persistent listener never receives onCancelled here, even when the server answers with
        // an HTTP error status. Firebase cancels and drops a listener whose read the server
        // denies.
        if (result[1] != null) {
            // A persistent listener just tries again at the next poll.
            if (r.once) {
                registrations.remove(r);
                final DatabaseError error = DatabaseError.fromException((Exception) result[1]);
                final Registration reg = r;
                onMain(() -> {
                    if (!reg.cancelled) reg.cancel(error);
                });
            }
            return;
        }
        if (r.once) registrations.remove(r);
        r.update(result[0]);
    }

    private static boolean related(String a, String b) {
        return a.isEmpty() || b.isEmpty() || a.equals(b) || a.startsWith(b + "/") || b.startsWith(a + "/");
    }

    private abstract static class Registration {
        final DatabaseReference ref;
        final Object listener;
        final boolean once;
        volatile boolean cancelled;
        boolean fetched; // worker thread only
        Object last;     // worker thread only

        Registration(DatabaseReference ref, Object listener, boolean once) {
            this.ref = ref;
            this.listener = listener;
            this.once = once;
        }

        /** Called on the worker thread with the newly fetched value. */
        abstract void update(Object value);

        /** Called on the main thread. */
        abstract void cancel(DatabaseError error);
    }

    private static final class ValueRegistration extends Registration {
        ValueRegistration(DatabaseReference ref, ValueEventListener l, boolean once) {
            super(ref, l, once);
        }

        @Override
        void update(Object value) {
            if (fetched && Objects.equals(last, value)) return;
            fetched = true;
            last = value;
            final DataSnapshot snapshot = new DataSnapshot(ref, value);
            onMain(() -> {
                if (!cancelled) ((ValueEventListener) listener).onDataChange(snapshot);
            });
        }

        @Override
        void cancel(DatabaseError error) {
            ((ValueEventListener) listener).onCancelled(error);
        }
    }

    private static final class ChildRegistration extends Registration {
        ChildRegistration(DatabaseReference ref, ChildEventListener l) {
            super(ref, l, false);
        }

        @Override
        void update(Object value) {
            Map<String, Object> before = fetched ? children(last) : new TreeMap<String, Object>();
            Map<String, Object> after = children(value);
            fetched = true;
            last = value;
            final List<Runnable> events = new ArrayList<>();
            final ChildEventListener l = (ChildEventListener) listener;
            for (Map.Entry<String, Object> e : before.entrySet()) {
                if (!after.containsKey(e.getKey())) {
                    final DataSnapshot s = new DataSnapshot(ref.child(e.getKey()), e.getValue());
                    events.add(() -> l.onChildRemoved(s));
                }
            }
            String previous = null;
            for (Map.Entry<String, Object> e : after.entrySet()) {
                final DataSnapshot s = new DataSnapshot(ref.child(e.getKey()), e.getValue());
                final String prev = previous;
                if (!before.containsKey(e.getKey())) {
                    events.add(() -> l.onChildAdded(s, prev));
                } else if (!Objects.equals(before.get(e.getKey()), e.getValue())) {
                    events.add(() -> l.onChildChanged(s, prev));
                }
                previous = e.getKey();
            }
            if (events.isEmpty()) return;
            onMain(() -> {
                for (Runnable event : events) {
                    if (cancelled) return;
                    event.run();
                }
            });
        }

        @Override
        void cancel(DatabaseError error) {
            ((ChildEventListener) listener).onCancelled(error);
        }
    }

    /** The direct children of a plain value, in key order (a List's keys are its indexes). */
    static Map<String, Object> children(Object value) {
        TreeMap<String, Object> out = new TreeMap<>(KEY_ORDER);
        if (value instanceof Map) {
            for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
                if (e.getValue() != null) out.put(String.valueOf(e.getKey()), e.getValue());
            }
        } else if (value instanceof List) {
            List<?> list = (List<?>) value;
            for (int i = 0; i < list.size(); i++) {
                if (list.get(i) != null) out.put(String.valueOf(i), list.get(i));
            }
        }
        return out;
    }

    private static Integer asInt(String s) {
        if (s.isEmpty() || s.length() > 11) return null;
        if ((s.startsWith("0") && s.length() > 1) || s.startsWith("-0")) return null;
        try {
            return Integer.parseInt(s);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    // ---------------------------------------------------------------- HTTP

    static final class HttpError extends IOException {
        final int code;

        HttpError(int code, String body) {
            super("HTTP " + code + (body == null || body.isEmpty() ? "" : ": " + body));
            this.code = code;
        }
    }

    /** One request to <base>/firebase/db/<path>; returns the response text, throws on non-2xx. */
    static String request(String method, String path, String json) throws IOException {
        URL url = new URL(base() + "/firebase/db/" + encodePath(path));
        HttpURLConnection c = (HttpURLConnection) url.openConnection();
        try {
            c.setConnectTimeout(15000);
            c.setReadTimeout(15000);
            c.setUseCaches(false);
            setMethod(c, method);
            c.setRequestProperty("Accept", "application/json");
            if (json != null) {
                byte[] body = json.getBytes(UTF8);
                c.setDoOutput(true);
                c.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                c.setFixedLengthStreamingMode(body.length);
                OutputStream out = c.getOutputStream();
                out.write(body);
                out.close();
            }
            int code = c.getResponseCode();
            String text = read(code >= 400 ? c.getErrorStream() : c.getInputStream());
            if (code < 200 || code >= 300) throw new HttpError(code, text);
            return text;
        } finally {
            c.disconnect();
        }
    }

    /**
     * The JDK's HttpURLConnection refuses PATCH (Android's accepts it). Then the method field is
     * set directly; where even that is not allowed, the request goes as POST with the usual
     * X-HTTP-Method-Override header.
     */
    private static void setMethod(HttpURLConnection c, String method) throws ProtocolException {
        try {
            c.setRequestMethod(method);
            return;
        } catch (ProtocolException refused) {
            try {
                Field f = HttpURLConnection.class.getDeclaredField("method");
                f.setAccessible(true);
                f.set(c, method);
                return;
            } catch (Exception | LinkageError ignored) {
                // fall through to the override header
            }
        }
        c.setRequestMethod("POST");
        c.setRequestProperty("X-HTTP-Method-Override", method);
    }

    private static String read(InputStream in) throws IOException {
        if (in == null) return "";
        try {
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            byte[] b = new byte[8192];
            for (int n; (n = in.read(b)) > 0; ) buf.write(b, 0, n);
            return new String(buf.toByteArray(), UTF8);
        } finally {
            in.close();
        }
    }

    /** Percent-encodes each segment (everything but unreserved characters). */
    static String encodePath(String path) {
        StringBuilder sb = new StringBuilder();
        for (byte b : path.getBytes(UTF8)) {
            int c = b & 0xff;
            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')
                    || c == '-' || c == '_' || c == '.' || c == '~' || c == '/') {
                sb.append((char) c);
            } else {
                sb.append('%').append(Character.toUpperCase(Character.forDigit(c >> 4, 16)))
                        .append(Character.toUpperCase(Character.forDigit(c & 15, 16)));
            }
        }
        return sb.toString();
    }

    // ---------------------------------------------------------------- JSON

    /** Plain value to JSON text (a null member stays: in an update it removes that path). */
    static String toJson(Object plain) {
        return new GsonBuilder().serializeNulls().create().toJson(toTree(plain));
    }

    private static JsonElement toTree(Object v) {
        if (v == null) return JsonNull.INSTANCE;
        if (v instanceof String) return new JsonPrimitive((String) v);
        if (v instanceof Boolean) return new JsonPrimitive((Boolean) v);
        if (v instanceof Number) return new JsonPrimitive((Number) v);
        if (v instanceof Map) {
            JsonObject o = new JsonObject();
            for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) o.add((String) e.getKey(), toTree(e.getValue()));
            return o;
        }
        JsonArray a = new JsonArray();
        for (Object x : (Collection<?>) v) a.add(toTree(x));
        return a;
    }

    /**
     * JSON to the value types Firebase hands out: Map, List, Long (whole numbers), Double, String,
     * Boolean. Empty objects and arrays are absent (null), and an object whose keys are mostly
     * consecutive small integers comes back as a List, as Firebase does with stored arrays.
     */
    static Object fromJson(JsonElement e) {
        if (e == null || e.isJsonNull()) return null;
        if (e.isJsonPrimitive()) {
            JsonPrimitive p = e.getAsJsonPrimitive();
            if (p.isBoolean()) return p.getAsBoolean();
            if (p.isString()) return p.getAsString();
            BigDecimal d = p.getAsBigDecimal();
            try {
                return d.longValueExact();
            } catch (ArithmeticException notWhole) {
                return d.doubleValue();
            }
        }
        if (e.isJsonArray()) {
            List<Object> list = new ArrayList<>();
            boolean any = false;
            for (JsonElement x : e.getAsJsonArray()) {
                Object v = fromJson(x);
                any |= v != null;
                list.add(v);
            }
            while (!list.isEmpty() && list.get(list.size() - 1) == null) list.remove(list.size() - 1);
            return any ? list : null;
        }
        Map<String, Object> map = new HashMap<>();
        int maxIndex = -1;
        boolean allIndexes = true;
        for (Map.Entry<String, JsonElement> x : e.getAsJsonObject().entrySet()) {
            Object v = fromJson(x.getValue());
            if (v == null) continue;
            map.put(x.getKey(), v);
            Integer i = asInt(x.getKey());
            if (i == null || i < 0) allIndexes = false;
            else maxIndex = Math.max(maxIndex, i);
        }
        if (map.isEmpty()) return null;
        if (allIndexes && maxIndex < 2 * map.size()) {
            List<Object> list = new ArrayList<>();
            for (int i = 0; i <= maxIndex; i++) list.add(map.get(String.valueOf(i)));
            return list;
        }
        return map;
    }
}
