// Part of the replacement server (stand-in for the Elbebex driver app's backend): HTTP server,
// encrypted envelope, routing of the app endpoints, balance-sheet and support pages, images,
// the Firebase stand-in (database tree and file storage) and the customer/office control routes.
package stubs.server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import javax.imageio.ImageIO;

public final class StubServer {
    static final Gson GSON = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();
    private static final String[] API_PREFIXES = {"/api/v1.0/driver/", "/api/v2.0/delivery/driver/"};

    private final HttpServer http;
    private final ExecutorService pool;
    private final State state = new State();
    private final Map<String, byte[]> pngCache = new HashMap<>();
    /** Logs each app call to stderr when true (main turns it on). */
    public volatile boolean verbose;

    private StubServer(HttpServer http, ExecutorService pool) {
        this.http = http;
        this.pool = pool;
    }

    /** Starts on 127.0.0.1:port (0 = any free port) with the seed state loaded. */
    public static StubServer start(int port) {
        return start("127.0.0.1", port);
    }

    public static StubServer start(String host, int port) {
        try {
            HttpServer http = HttpServer.create(new InetSocketAddress(host, port), 0);
            ExecutorService pool = Executors.newCachedThreadPool(r -> {
                Thread t = new Thread(r, "stub-server");
                t.setDaemon(true);
                return t;
            });
            StubServer s = new StubServer(http, pool);
            http.createContext("/", s::handle);
            http.setExecutor(pool);
            http.start();
            return s;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public String url() {
        InetSocketAddress a = http.getAddress();
        return "http://" + a.getAddress().getHostAddress() + ":" + a.getPort();
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
    }

    /** Reloads the seed state (drivers, requests, bids, ledger, outboxes, Firebase tree and files, settings). */
    public void reset() {
        synchronized (state) {
            state.load();
        }
    }

    // ------------------------------------------------------------------ settings

    /** Lowest accepted app version (seed: "3.0.9"); lower versions get body.status 426. */
    public void setMinVersion(String v) {
        synchronized (state) {
            state.minVersion = v;
        }
    }

    public String getMinVersion() {
        synchronized (state) {
            return state.minVersion;
        }
    }

    public void setOtpTtlMillis(long ms) {
        synchronized (state) {
            state.otpTtlMillis = ms;
        }
    }

    /** Share of the delivery fee posted as commission on delivery (seed: 0.10). */
    public void setCommissionRate(double rate) {
        synchronized (state) {
            state.commissionRate = rate;
        }
    }

    // ------------------------------------------------------------------ in-process access for tests

    /** SMS outbox ({"to","text","code"} for OTPs, {"to","text","password"} for resets), emptied. */
    public List<JsonObject> takeSms() {
        synchronized (state) {
            return state.take(state.sms);
        }
    }

    /** Driver pushes ({"token","driver_id","data":{"status","title","body"}}), emptied. */
    public List<JsonObject> takePushes() {
        synchronized (state) {
            return state.take(state.pushes);
        }
    }

    /** Notes meant for the customer app (bids, status steps, chat forwards), emptied. */
    public List<JsonObject> takeCustomerNotes() {
        synchronized (state) {
            return state.take(state.customerOutbox);
        }
    }

    /** The device token the driver's app last sent (verifyOTP, updateDeviceToken), or null. */
    public String deviceToken(long driverId) {
        synchronized (state) {
            JsonObject d = state.drivers.get(driverId);
            return d == null || !d.has("device_token") ? null : d.get("device_token").getAsString();
        }
    }

    public JsonElement db(String path) {
        return state.db.get(path);
    }

    public void dbSet(String path, JsonElement v) {
        state.db.set(path, v);
    }

    /** Runs a control action (acceptBid, rejectBid, cancelRequest, officeCancel, newRequest, chat); IllegalArgumentException on refusal. */
    public JsonObject control(String action, JsonObject args) {
        java.util.function.Function<JsonObject, JsonObject> f = state.controls.get(action);
        if (f == null) throw new IllegalArgumentException("unknown control action " + action);
        synchronized (state) {
            return f.apply(args == null ? new JsonObject() : args);
        }
    }

    /** Calls an app endpoint by name without the cipher; returns INNER {"output_code","displayMessage","body"}. */
    public JsonObject call(String endpoint, JsonObject request, String lang) {
        return run(endpoint, request, lang, url());
    }

    /** Current state of one request (by _id or order number) as the app would see it, or null. */
    public JsonObject request(String id) {
        synchronized (state) {
            JsonObject q = state.request(id);
            return q == null ? null : state.reqOut(q, false);
        }
    }

    /** The ledger balance of a driver (positive = the driver owes the company). */
    public double balance(long driverId) {
        synchronized (state) {
            return state.balance(driverId);
        }
    }

    private JsonObject run(String endpoint, JsonObject request, String lang, String base) {
        State.Handler h = state.endpoints.get(endpoint);
        State.Req r = new State.Req(request, lang, base);
        State.Out out;
        if (h == null) out = new State.Out(0, "Unknown service", "خدمة غير معروفة", null);
        else synchronized (state) {
            out = h.handle(r);
        }
        return State.o("output_code", out.code, "displayMessage", r.ar ? out.ar : out.en, "body", out.body);
    }

    // ------------------------------------------------------------------ HTTP

    private void handle(HttpExchange ex) {
        try {
            route(ex);
        } catch (Throwable t) {
            t.printStackTrace();
            try {
                send(ex, 500, "text/plain; charset=utf-8", ("server error: " + t).getBytes(StandardCharsets.UTF_8));
            } catch (IOException ignored) {
                // the connection is gone
            }
        } finally {
            ex.close();
        }
    }

    private void route(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        byte[] body = ex.getRequestBody().readAllBytes();
        for (String p : API_PREFIXES) {
            if (path.startsWith(p)) {
                api(ex, path.substring(p.length()).replaceAll("/+$", ""), body);
                return;
            }
        }
        if (path.equals("/generate_204")) {
            ex.sendResponseHeaders(204, -1);
        } else if (path.equals("/driver/payment/portal")) {
            portal(ex);
        } else if (path.startsWith("/chat/")) {
            supportPage(ex);
        } else if (path.startsWith("/storage/")) {
            image(ex, path.substring("/storage/".length()));
        } else if (path.equals("/firebase/db") || path.startsWith("/firebase/db/")) {
            firebaseDb(ex, path.substring("/firebase/db".length()), body);
        } else if (path.startsWith("/firebase/storage/")) {
            firebaseStorage(ex, path.substring("/firebase/storage/".length()), body);
        } else if (path.startsWith("/control/")) {
            control(ex, path.substring("/control/".length()).replaceAll("/+$", ""), body);
        } else {
            send(ex, 404, "text/plain; charset=utf-8", "not found".getBytes(StandardCharsets.UTF_8));
        }
    }

    private String base(HttpExchange ex) {
        String host = ex.getRequestHeaders().getFirst("Host");
        return host == null || host.isEmpty() ? url() : "http://" + host;
    }

    static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw == null) return q;
        for (String part : raw.split("[&?]")) {
            if (part.isEmpty()) continue;
            int i = part.indexOf('=');
            q.put(decode(i < 0 ? part : part.substring(0, i)), i < 0 ? "" : decode(part.substring(i + 1)));
        }
        return q;
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return s;
        }
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        if (type != null) ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        if (body.length > 0) try (OutputStream os = ex.getResponseBody()) {
            os.write(body);
        }
    }

    private static void sendJson(HttpExchange ex, int code, JsonElement e) throws IOException {
        send(ex, code, "application/json; charset=utf-8", GSON.toJson(e).getBytes(StandardCharsets.UTF_8));
    }

    private static void sendHtml(HttpExchange ex, int code, String html) throws IOException {
        send(ex, code, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
    }

    // ------------------------------------------------------------------ encrypted app endpoints

    private void api(HttpExchange ex, String name, byte[] body) throws IOException {
        String message = query(ex.getRequestURI().getRawQuery()).get("message");
        if (message == null && body.length > 0) message = query(new String(body, StandardCharsets.UTF_8)).get("message");
        String lang = ex.getRequestHeaders().getFirst("LANGUAGE");
        JsonObject inner;
        JsonObject request = null;
        try {
            JsonElement e = JsonParser.parseString(Codec.decrypt(message));
            if (e.isJsonObject()) request = e.getAsJsonObject();
        } catch (RuntimeException e) {
            request = null;
        }
        if (request == null) {
            boolean ar = "ar".equalsIgnoreCase(lang == null ? "" : lang.trim());
            inner = State.o("output_code", 0, "displayMessage", ar ? "طلب غير صالح" : "Invalid request", "body", new JsonObject());
        } else {
            inner = run(name, request, lang, base(ex));
        }
        if (verbose) System.err.println("[api] " + name + " " + (request == null ? "<undecodable>" : GSON.toJson(request))
                + " -> " + inner.get("output_code") + " " + inner.get("displayMessage"));
        sendJson(ex, 200, State.o("code", 200, "message", Codec.encrypt(GSON.toJson(inner))));
    }

    // ------------------------------------------------------------------ pages and images

    static String md5(String s) {
        try {
            StringBuilder b = new StringBuilder();
            for (byte x : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8))) b.append(String.format("%02x", x));
            return b.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    static boolean tokenOk(String token) {
        if (token == null) return false;
        DateTimeFormatter f = DateTimeFormatter.ofPattern("yyyyMMdd");
        for (int d = -1; d <= 1; d++) if (md5(LocalDate.now().plusDays(d).format(f)).equalsIgnoreCase(token.trim())) return true;
        return false;
    }

    private void portal(HttpExchange ex) throws IOException {
        Map<String, String> q = query(ex.getRequestURI().getRawQuery());
        boolean ar = "ar".equalsIgnoreCase(q.getOrDefault("lang", "en"));
        if (!tokenOk(q.get("token"))) {
            sendHtml(ex, 403, "<!DOCTYPE html><html><body><h3>" + (ar ? "غير مصرح" : "Forbidden") + "</h3></body></html>");
            return;
        }
        Double id = State.parseNum(q.get("driver_id"));
        Double off = State.parseNum(q.getOrDefault("offset", "0"));
        String html = null;
        synchronized (state) {
            if (id != null && state.drivers.containsKey((long) Math.floor(id)))
                html = state.portal((long) Math.floor(id), ar, off == null ? 0 : (int) Math.floor(off));
        }
        if (html == null) sendHtml(ex, 404, "<!DOCTYPE html><html><body><h3>" + (ar ? "السائق غير موجود" : "Driver not found") + "</h3></body></html>");
        else sendHtml(ex, 200, html);
    }

    private void supportPage(HttpExchange ex) throws IOException {
        Map<String, String> q = query(ex.getRequestURI().getRawQuery());
        boolean ar = "ar".equalsIgnoreCase(q.getOrDefault("ptl", "en"));
        String name = q.getOrDefault("ptn", "").trim(), phone = q.getOrDefault("ptp", "").trim();
        StringBuilder h = new StringBuilder("<!DOCTYPE html><html lang='").append(ar ? "ar' dir='rtl'" : "en' dir='ltr'")
                .append("><head><meta charset='utf-8'><meta name='viewport' content='width=device-width, initial-scale=1'><title>")
                .append(ar ? "الدعم" : "Support").append("</title><style>body{font-family:sans-serif;margin:16px}</style></head><body><h2>")
                .append(ar ? "دعم السائقين" : "Driver support").append("</h2><p>")
                .append(ar ? "مرحباً " : "Hello ").append(State.esc(name.isEmpty() ? (ar ? "كابتن" : "captain") : name)).append("</p><p>")
                .append(ar ? "فريق الدعم متاح من 8 صباحاً حتى 12 منتصف الليل. اتصل بنا على 920000000"
                        : "Our support team is available from 8 am to midnight. Call us on 920000000")
                .append("</p>");
        if (!phone.isEmpty()) h.append("<p>").append(ar ? "رقمك: " : "Your number: ").append(State.esc(phone)).append("</p>");
        sendHtml(ex, 200, h.append("</body></html>").toString());
    }

    private void image(HttpExchange ex, String file) throws IOException {
        byte[] png = null;
        synchronized (pngCache) {
            boolean known;
            synchronized (state) {
                known = state.seedImages.contains(file);
            }
            if (known) png = pngCache.computeIfAbsent(file, StubServer::png);
        }
        if (png == null) send(ex, 404, "text/plain; charset=utf-8", "not found".getBytes(StandardCharsets.UTF_8));
        else send(ex, 200, "image/png", png);
    }

    /** A small generated picture (64x64, colour taken from the name). */
    static byte[] png(String name) {
        int h = name.hashCode(), w = 64;
        int bg = 0xFF000000 | (h & 0x7F7F7F) + 0x404040, fg = 0xFFFFFFFF;
        BufferedImage img = new BufferedImage(w, w, BufferedImage.TYPE_INT_ARGB);
        for (int y = 0; y < w; y++)
            for (int x = 0; x < w; x++) {
                int dx = x - w / 2, dy = y - w / 2;
                img.setRGB(x, y, dx * dx + dy * dy < 18 * 18 ? fg : bg);
            }
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(img, "png", out);
            return out.toByteArray();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    // ------------------------------------------------------------------ Firebase stand-in

    private static String method(HttpExchange ex) {
        String m = ex.getRequestMethod().toUpperCase();
        String o = ex.getRequestHeaders().getFirst("X-HTTP-Method-Override");
        if (o == null) o = query(ex.getRequestURI().getRawQuery()).get("x-http-method-override");
        return "POST".equals(m) && o != null && !o.isEmpty() ? o.toUpperCase() : m;
    }

    /**
     * Paths here are taken with or without a trailing .json and need no auth parameter, so every
     * read and write is allowed, unlike the hosted Realtime Database REST API, where security
     * rules decide each request. Query options such as shallow, orderBy or limitToFirst are
     * ignored, so GET always returns the whole subtree at the path.
     */
    private void firebaseDb(HttpExchange ex, String path, byte[] body) throws IOException {
        if (path.endsWith(".json")) path = path.substring(0, path.length() - 5);
        String text = new String(body, StandardCharsets.UTF_8).trim();
        JsonElement value;
        try {
            value = text.isEmpty() ? JsonNull.INSTANCE : JsonParser.parseString(text);
        } catch (JsonParseException e) {
            sendJson(ex, 400, State.o("error", "invalid JSON: " + e.getMessage()));
            return;
        }
        switch (method(ex)) {
            case "GET":
                sendJson(ex, 200, state.db.get(path));
                return;
            case "PUT":
                state.db.set(path, value);
                break;
            case "PATCH":
                if (!value.isJsonObject()) {
                    sendJson(ex, 400, State.o("error", "PATCH needs a JSON object"));
                    return;
                }
                state.db.update(path, value.getAsJsonObject());
                break;
            case "DELETE":
                state.db.delete(path);
                break;
            case "POST":
                sendJson(ex, 200, State.o("name", state.db.push(path, value)));
                return;
            default:
                sendJson(ex, 405, State.o("error", "method not allowed"));
                return;
        }
        // PUT, PATCH and DELETE all answer with an empty JSON object here. The hosted Realtime
        // Database answers PUT and PATCH with the data that was written, and DELETE with null.
        sendJson(ex, 200, new JsonObject());
    }

    private void firebaseStorage(HttpExchange ex, String rawPath, byte[] body) throws IOException {
        String path = String.join("/", FirebaseTree.segments(rawPath));
        if (path.isEmpty()) {
            sendJson(ex, 400, State.o("error", "missing path"));
            return;
        }
        Object[] file;
        switch (method(ex)) {
            case "PUT":
            case "POST":
                String type = ex.getRequestHeaders().getFirst("Content-Type");
                synchronized (state) {
                    state.uploads.put(path, new Object[] {body, type == null ? "application/octet-stream" : type});
                }
                StringBuilder url = new StringBuilder(base(ex)).append("/firebase/storage");
                for (String s : FirebaseTree.segments(path))
                    url.append('/').append(URLEncoder.encode(s, StandardCharsets.UTF_8).replace("+", "%20"));
                sendJson(ex, 200, State.o("downloadUrl", url.toString()));
                return;
            case "GET":
                synchronized (state) {
                    file = state.uploads.get(path);
                }
                if (file == null) sendJson(ex, 404, State.o("error", "not found"));
                else send(ex, 200, (String) file[1], (byte[]) file[0]);
                return;
            case "DELETE":
                synchronized (state) {
                    file = state.uploads.remove(path);
                }
                sendJson(ex, file == null ? 404 : 200, file == null ? State.o("error", "not found") : new JsonObject());
                return;
            default:
                sendJson(ex, 405, State.o("error", "method not allowed"));
        }
    }

    // ------------------------------------------------------------------ control routes

    private void control(HttpExchange ex, String action, byte[] body) throws IOException {
        switch (action) {
            case "outbox/sms":
                sendJson(ex, 200, array(takeSms()));
                return;
            case "outbox/push":
                sendJson(ex, 200, array(takePushes()));
                return;
            case "outbox/customer":
                sendJson(ex, 200, array(takeCustomerNotes()));
                return;
            case "reset":
                reset();
                sendJson(ex, 200, State.o("ok", true));
                return;
            default:
                break;
        }
        JsonObject args;
        try {
            String text = new String(body, StandardCharsets.UTF_8).trim();
            args = text.isEmpty() ? new JsonObject() : JsonParser.parseString(text).getAsJsonObject();
        } catch (RuntimeException e) {
            sendJson(ex, 400, State.o("ok", false, "error", "body must be a JSON object"));
            return;
        }
        if (action.equals("minVersion")) {
            if (!args.has("version")) {
                sendJson(ex, 400, State.o("ok", false, "error", "version is required"));
                return;
            }
            setMinVersion(args.get("version").getAsString());
            sendJson(ex, 200, State.o("ok", true, "min_version", getMinVersion()));
            return;
        }
        if (!state.controls.containsKey(action)) {
            sendJson(ex, 404, State.o("ok", false, "error", "unknown control action " + action));
            return;
        }
        try {
            JsonObject out = control(action, args);
            out.addProperty("ok", true);
            sendJson(ex, 200, out);
        } catch (IllegalArgumentException | IllegalStateException | ClassCastException | UnsupportedOperationException e) {
            sendJson(ex, 400, State.o("ok", false, "error", String.valueOf(e.getMessage())));
        }
    }

    private static JsonArray array(List<JsonObject> l) {
        JsonArray a = new JsonArray();
        l.forEach(a::add);
        return a;
    }

    public static void main(String[] args) throws InterruptedException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        String host = args.length > 1 ? args[1] : "127.0.0.1";
        StubServer s = start(host, port);
        s.verbose = true;
        System.out.println(s.url());
        System.out.flush();
        CountDownLatch done = new CountDownLatch(1);
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            s.stop();
            done.countDown();
        }));
        done.await();
    }
}
