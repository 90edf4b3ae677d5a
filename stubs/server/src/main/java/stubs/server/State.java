// Part of the replacement server (stand-in for the Elbebex driver app's backend): the in-memory
// data (drivers, customers, requests, bids, ledger, cards, shops, plans, outboxes) and the logic of
// every endpoint the app calls, plus the customer/office control actions. Callers synchronize on it.
package stubs.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.YearMonth;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Function;

public final class State {
    // Order status codes (shared table with the app's EnumHelper).
    public static final int SUBMITTED = 0, HAS_BIDS = 1, HAS_ENOUGH_BIDS = 2, ACCEPTED = 3, ARRIVED_TO_STORE = 4,
            ON_THE_WAY = 5, ARRIVED_TO_CLIENT = 6, DELIVERED = 7, CANCELLED_BY_OFFICE = 8, CANCELLED_BY_CUSTOMER = 9,
            BID_REJECTED = 10;
    // Bid states (the app never reads them).
    public static final int BID_PENDING = 0, BID_ACCEPTED = 1, BID_LOST = 2, BID_CANCELLED = 3, BID_CLOSED = 4;

    /**
     * Timestamps are stored as text in this zero-padded pattern, so plain string comparison orders
     * them by time; driverOrders sorts by updated_at this way, and getBonusPlan compares plan
     * dates this way.
     */
    static final DateTimeFormatter TS = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    /**
     * RADIUS_KM limits getRequests to stores within 50 km of the driver. SPEED_KMH turns distance
     * into minutes, so 10 km at 30 km/h gives 20 minutes.
     */
    static final double RADIUS_KM = 50, SPEED_KMH = 30;

    /** One decrypted app call: its JSON, the LANGUAGE header and this server's base URL. */
    static final class Req {
        /**
         * Never null: a missing body becomes an empty object, so every lookup on it simply returns
         * null.
         */
        final JsonObject j;
        /**
         * True only when the LANGUAGE header is "ar" in any letter case after trimming; an absent
         * header or any other value means English.
         */
        final boolean ar;
        final String base;

        Req(JsonObject j, String lang, String base) {
            this.j = j == null ? new JsonObject() : j;
            this.ar = "ar".equalsIgnoreCase(lang == null ? "" : lang.trim());
            this.base = base;
        }

        /**
         * A primitive comes back as trimmed text, an object or array as its JSON text, and an
         * absent key or JSON null as null.
         */
        String str(String k) {
            JsonElement e = j.get(k);
            if (e == null || e.isJsonNull()) return null;
            return e.isJsonPrimitive() ? e.getAsString().trim() : e.toString();
        }

        /**
         * Floors the parsed number, so "12.9" gives 12 and "-1.5" gives -2; a missing or
         * unparsable value gives null.
         */
        Long id(String k) {
            Double d = num(k);
            return d == null ? null : (long) Math.floor(d);
        }

        /**
         * Goes through parseNum, so Arabic-Indic digits and a comma used as the decimal mark are
         * accepted.
         */
        Double num(String k) {
            return parseNum(str(k));
        }
    }

    /** Reply of an endpoint: output_code, displayMessage in both languages, body. */
    static final class Out {
        /**
         * 1 means success and 0 failure, but some endpoints use other values: sendOtp uses -1 for
         * an unknown phone, and chargeCard uses -2, -1 or the credited amount.
         */
        final int code;
        final String en, ar;
        final JsonObject body;

        Out(int code, String en, String ar, JsonObject body) {
            this.code = code;
            this.en = en;
            this.ar = ar;
            // The body is never null, so callers can always add to it or serialise it.
            this.body = body == null ? new JsonObject() : body;
        }
    }

    interface Handler {
        Out handle(Req r);
    }

    /**
     * Maps the endpoint name to its handler. HashMap keys are case-sensitive, so names such as
     * "EditInvoice" and "CollectCash" must match the app's spelling exactly.
     */
    final Map<String, Handler> endpoints = new HashMap<>();
    /**
     * Customer- and office-side actions take a JSON argument object and return JSON; they signal
     * bad input by throwing IllegalArgumentException rather than returning an Out.
     */
    final Map<String, Function<JsonObject, JsonObject>> controls = new HashMap<>();
    /**
     * Written through set(path, value) by the cancellation, new-request and chat actions below,
     * and emptied by load().
     */
    final FirebaseTree db = new FirebaseTree();
    final Map<String, Object[]> uploads = new HashMap<>(); // Firebase storage path -> {bytes, content type}
    /**
     * Filled from the seed's storage_images list on each load().
     */
    final List<String> seedImages = new ArrayList<>();
    private final SecureRandom random = new SecureRandom();

    String minVersion;
    /**
     * Fraction of the delivery fee charged on each delivery; with 0.1 a 15 SR fee posts 1.5 to the
     * driver's ledger.
     */
    double commissionRate;
    /**
     * Five minutes, that is 300000 ms, from sendOtp until verifyOtp treats the code as expired.
     */
    long otpTtlMillis = 5 * 60 * 1000L;
    /**
     * LinkedHashMap keeps seed and insertion order, which is the order in which lists, pushes and
     * liveBid scans meet the records.
     */
    final Map<Long, JsonObject> drivers = new LinkedHashMap<>();
    final Map<Long, JsonObject> customers = new LinkedHashMap<>();
    /**
     * Keyed by the string _id. The numeric order_id is found by the linear scan in request().
     */
    final Map<String, JsonObject> requests = new LinkedHashMap<>();
    final Map<String, JsonObject> bids = new LinkedHashMap<>();
    /**
     * Keyed by the digits-only card number, so chargeCard finds a card whatever separators the
     * driver typed.
     */
    final Map<String, JsonObject> cards = new LinkedHashMap<>();
    /**
     * Append-only. A driver's balance is the sum of their entries: positive amounts are owed to
     * the company and negative ones are credit to the driver.
     */
    final List<JsonObject> ledger = new ArrayList<>();
    /**
     * Outboxes collect messages that would go out by SMS, push or to the customer; take() hands
     * each batch out once and empties the list.
     */
    final List<JsonObject> sms = new ArrayList<>(), pushes = new ArrayList<>(), customerOutbox = new ArrayList<>();
    JsonArray shops, bonusPlans;
    JsonObject referralPlan;
    /**
     * Reset to 0 by load(). Each newId() call increments it, so ids made in one run differ in
     * their last part.
     */
    long idCounter;

    State() {
        endpoints.put("checkAppVersion", this::checkAppVersion);
        endpoints.put("sendOTP", this::sendOtp);
        endpoints.put("verifyOTP", this::verifyOtp);
        // goOnline and goOffline share setOnline; the lambdas fix the flag.
        endpoints.put("goOnline", r -> setOnline(r, 1));
        endpoints.put("goOffline", r -> setOnline(r, 0));
        endpoints.put("getStatus", this::getStatus);
        endpoints.put("getActiveBid", this::getActiveBid);
        endpoints.put("getRequests", this::getRequests);
        endpoints.put("getETA", this::getEta);
        endpoints.put("getRequest", this::getRequest);
        endpoints.put("makeBid", this::makeBid);
        endpoints.put("editBid", this::editBid);
        endpoints.put("cancelBid", this::cancelBid);
        endpoints.put("arrivedToStore", this::arrivedToStore);
        // setActualCost and EditInvoice share setCost. The edit flag additionally requires that an
        // invoice already exists.
        endpoints.put("setActualCost", r -> setCost(r, false));
        endpoints.put("EditInvoice", r -> setCost(r, true));
        endpoints.put("leftStore", this::leftStore);
        endpoints.put("reachedClient", this::reachedClient);
        endpoints.put("orderDelivered", this::orderDelivered);
        endpoints.put("CollectCash", this::collectCash);
        endpoints.put("BadOrderByCustomer", this::badOrder);
        // acceptCancel and rejectCancel share answerCancel; getCurrentRequests and
        // getCompletedRequests likewise share driverOrders.
        endpoints.put("acceptCancel", r -> answerCancel(r, true));
        endpoints.put("rejectCancel", r -> answerCancel(r, false));
        endpoints.put("ChatNotification", this::chatNotification);
        endpoints.put("getCurrentRequests", r -> driverOrders(r, true));
        endpoints.put("getCompletedRequests", r -> driverOrders(r, false));
        endpoints.put("getBalance", this::getBalance);
        endpoints.put("GetBonusPlan", this::getBonusPlan);
        endpoints.put("GetReferralPlan", this::getReferralPlan);
        endpoints.put("chargeCard", this::chargeCard);
        endpoints.put("listCardsLocations", this::listCardsLocations);
        endpoints.put("resetPassword", this::resetPassword);
        endpoints.put("updateDeviceToken", this::updateDeviceToken);

        controls.put("acceptBid", this::ctlAcceptBid);
        controls.put("rejectBid", this::ctlRejectBid);
        controls.put("cancelRequest", this::ctlCancelRequest);
        controls.put("officeCancel", this::ctlOfficeCancel);
        controls.put("newRequest", this::ctlNewRequest);
        controls.put("chat", this::ctlChat);
        // load() also serves as the reset: it clears every collection before filling them again
        // from the seed.
        load();
    }

    // ------------------------------------------------------------------ seed

    void load() {
        JsonObject seed;
        // The seed is read from the classpath root. A missing resource or a read error throws
        // IllegalStateException, so a State cannot be built without it.
        try (InputStream in = State.class.getResourceAsStream("/seed.json")) {
            if (in == null) throw new IllegalStateException("seed.json missing from the classpath");
            seed = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        // Reading and parsing happen before this point, so a seed that cannot be read leaves the
        // previous data untouched. A seed that lacks a later key fails after the clear, and then
        // only part of the data is refilled.
        drivers.clear(); customers.clear(); requests.clear(); bids.clear(); cards.clear(); ledger.clear();
        sms.clear(); pushes.clear(); customerOutbox.clear(); uploads.clear(); seedImages.clear();
        db.clear();
        idCounter = 0;
        minVersion = seed.get("min_version").getAsString();
        commissionRate = seed.get("commission_rate").getAsDouble();
        // One timestamp is shared by all seeded requests and cards.
        String now = now();
        for (JsonElement e : seed.getAsJsonArray("drivers")) {
            JsonObject d = e.getAsJsonObject().deepCopy();
            long id = d.get("id").getAsLong();
            // Stored phones are normalised so that driverByPhone can compare them directly; "+966
            // 50 123 4567" becomes "501234567".
            d.addProperty("phone", phone(d.get("phone").getAsString()));
            // Every driver starts offline after a load, whatever the seed says.
            d.addProperty("online", 0);
            // The seed balance is removed from the record and posted as a ledger adjustment, so
            // balance() is computed from the ledger alone. A zero opening balance posts nothing.
            double opening = d.has("balance") ? d.remove("balance").getAsDouble() : 0;
            drivers.put(id, d);
            if (opening != 0) post(id, "adjustment", opening, null, "Opening balance", "الرصيد الافتتاحي");
        }
        for (JsonElement e : seed.getAsJsonArray("customers")) {
            JsonObject c = e.getAsJsonObject().deepCopy();
            c.addProperty("phone", onlyDigits(c.get("phone").getAsString())); // dialled as tel:+<phone>
            customers.put(c.get("id").getAsLong(), c);
        }
        for (JsonElement e : seed.getAsJsonArray("requests")) {
            // The seed request passes through the same defaults and checks as requests created by
            // ctlNewRequest.
            JsonObject q = newRequestRecord(e.getAsJsonObject(), now);
            requests.put(q.get("_id").getAsString(), q);
        }
        for (JsonElement e : seed.getAsJsonArray("cards")) {
            JsonObject c = e.getAsJsonObject().deepCopy();
            c.addProperty("number", onlyDigits(c.get("number").getAsString()));
            // A card seeded as already used gets a used_at time so that it looks like one redeemed
            // through chargeCard.
            if (c.has("used_by") && !c.has("used_at")) c.addProperty("used_at", now);
            cards.put(c.get("number").getAsString(), c);
        }
        shops = seed.getAsJsonArray("shops").deepCopy();
        bonusPlans = seed.getAsJsonArray("bonus_plans").deepCopy();
        referralPlan = seed.getAsJsonObject("referral_plan").deepCopy();
        for (JsonElement e : seed.getAsJsonArray("storage_images")) seedImages.add(e.getAsString());
    }

    /** Builds a full request record (every key of server.md §3.2) from a partial description. */
    JsonObject newRequestRecord(JsonObject in, String now) {
        JsonObject q = new JsonObject();
        String id = in.has("_id") ? in.get("_id").getAsString() : newId();
        int orderId = in.has("order_id") ? in.get("order_id").getAsInt() : nextOrderId();
        long clientId = in.has("client_id") ? in.get("client_id").getAsLong() : customers.keySet().iterator().next();
        if (!customers.containsKey(clientId)) throw new IllegalArgumentException("unknown client_id " + clientId);
        q.addProperty("_id", id);
        q.addProperty("order_id", orderId);
        q.addProperty("status", SUBMITTED);
        q.addProperty("client_id", clientId);
        q.addProperty("store_name", text(in, "store_name", "Store"));
        q.addProperty("store_address", text(in, "store_address", ""));
        q.addProperty("delivery_address", text(in, "delivery_address", ""));
        // These default coordinates put the store and the destination about 3 km apart: 0.02
        // degrees north and 0.02 degrees east.
        q.add("source_location", location(in, "source_location", "store_lat", "store_lng", 24.7136, 46.6753));
        q.add("dest_location", location(in, "dest_location", "dest_lat", "dest_lng", 24.7336, 46.6953));
        JsonElement details = in.get("order_details");
        // order_details is always stored as a string. An array or object becomes its JSON text,
        // and a missing value becomes "[]".
        q.addProperty("order_details", details == null || details.isJsonNull() ? "[]"
                : details.isJsonPrimitive() ? details.getAsString() : details.toString());
        q.add("order_comments", in.has("order_comments") ? in.get("order_comments") : JsonNull.INSTANCE);
        q.addProperty("order_estimated_price", text(in, "order_estimated_price", "0"));
        String pay = text(in, "payment_type", "1");
        // Only "1" (cash) and "2" (card) are valid; orderDelivered later treats "2" as paid at
        // once.
        if (!pay.equals("1") && !pay.equals("2")) throw new IllegalArgumentException("payment_type must be \"1\" (cash) or \"2\" (card)");
        q.addProperty("payment_type", pay);
        q.addProperty("payment_card", text(in, "payment_card", ""));
        q.addProperty("promo_code", text(in, "promo_code", ""));
        q.add("promo_id", JsonNull.INSTANCE);
        q.addProperty("city", text(in, "city", "Riyadh"));
        q.addProperty("request_time", now);
        q.addProperty("created_at", now);
        q.addProperty("updated_at", now);
        q.addProperty("drivers_count", 0);
        q.addProperty("nofBids", 0);
        q.add("driver_id", JsonNull.INSTANCE);
        // Bid limits default to 10 and 30. A lower limit of 0, or a higher limit of 5 with a lower
        // limit of 10, is rejected.
        double lo = in.has("lower_limit") ? in.get("lower_limit").getAsDouble() : 10;
        double hi = in.has("higher_limit") ? in.get("higher_limit").getAsDouble() : 30;
        if (lo <= 0 || hi < lo) throw new IllegalArgumentException("need 0 < lower_limit <= higher_limit");
        q.addProperty("lower_limit", lo);
        q.addProperty("higher_limit", hi);
        q.add("accepted_bid", JsonNull.INSTANCE);
        q.addProperty("delivery_charges", 0.0);
        q.add("actual_cost", JsonNull.INSTANCE);
        q.addProperty("taxes", 0.0);
        q.add("total_invoice", JsonNull.INSTANCE);
        q.addProperty("is_paid", 0);
        q.add("arrived_location", JsonNull.INSTANCE);
        q.add("reached_location", JsonNull.INSTANCE);
        q.addProperty("arrived_time", 0);
        q.addProperty("left_store_time", 0);
        q.addProperty("reached_time", 0);
        q.addProperty("delivery_time", 0);
        q.addProperty("cancellation_requested", 0);
        q.addProperty("customer_no_show", 0);
        // The restaurant is copied only when it is a JSON object; anything else becomes null.
        q.add("restaurant", in.has("restaurant") && in.get("restaurant").isJsonObject() ? in.get("restaurant").deepCopy() : JsonNull.INSTANCE);
        // x_history holds status changes for this server only. Its "x_" prefix makes reqOut leave
        // it out of replies.
        JsonArray history = new JsonArray();
        history.add(o("status", SUBMITTED, "at", now));
        q.add("x_history", history);
        return q;
    }

    /**
     * A missing key or JSON null gives def, and def may itself be null, as profile() uses for the
     * token fields.
     */
    private static String text(JsonObject in, String k, String def) {
        JsonElement e = in.get(k);
        return e == null || e.isJsonNull() ? def : e.getAsString();
    }

    /**
     * Input is tried in this order: a GeoJSON object, whose coordinates are [lng, lat], then flat
     * lat and lng keys, then the given default.
     */
    private static JsonObject location(JsonObject in, String key, String latKey, String lngKey, double lat, double lng) {
        JsonElement e = in.get(key);
        if (e != null && e.isJsonObject() && e.getAsJsonObject().has("coordinates")) {
            JsonArray c = e.getAsJsonObject().getAsJsonArray("coordinates");
            return point(c.get(1).getAsDouble(), c.get(0).getAsDouble());
        }
        if (in.has(latKey) && in.has(lngKey)) return point(in.get(latKey).getAsDouble(), in.get(lngKey).getAsDouble());
        return point(lat, lng);
    }

    /**
     * Returns the highest existing order_id plus one, never less than 1001. With no requests the
     * result is 1001; if the highest is 1005 it is 1006.
     */
    private int nextOrderId() {
        int max = 1000;
        for (JsonObject q : requests.values()) max = Math.max(max, q.get("order_id").getAsInt());
        return max + 1;
    }

    String newId() {
        // The id is 24 hex characters: 8 for epoch seconds, 6 random, then a 10-digit counter. The
        // first id of a run ends in "0000000001".
        return String.format("%08x%06x%010x", System.currentTimeMillis() / 1000, random.nextInt(1 << 24), ++idCounter);
    }

    // ------------------------------------------------------------------ small helpers

    static JsonObject o(Object... kv) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < kv.length; i += 2) {
            Object v = kv[i + 1];
            String k = (String) kv[i];
            if (v == null) o.add(k, JsonNull.INSTANCE);
            else if (v instanceof JsonElement) o.add(k, (JsonElement) v);
            else if (v instanceof Number) o.addProperty(k, (Number) v);
            else if (v instanceof Boolean) o.addProperty(k, (Boolean) v);
            else o.addProperty(k, v.toString());
        }
        return o;
    }

    /**
     * ok gives output_code 1 and fail gives output_code 0; both carry the message in both
     * languages.
     */
    static Out ok(JsonObject body, String en, String ar) {
        return new Out(1, en, ar, body);
    }

    static Out fail(String en, String ar) {
        return new Out(0, en, ar, new JsonObject());
    }

    static Out fail(String en, String ar, JsonObject body) {
        return new Out(0, en, ar, body);
    }

    /**
     * Local time in the server's default time zone, in the TS pattern.
     */
    static String now() {
        return LocalDateTime.now().format(TS);
    }

    /**
     * Epoch seconds, used for the arrived, left, reached and delivery step times.
     */
    static long secs() {
        return System.currentTimeMillis() / 1000;
    }

    /**
     * Rounds to cents: 3.14159 becomes 314.159 when multiplied by 100, rounds to 314 and gives
     * 3.14.
     */
    static double round2(double v) {
        return Math.round(v * 100.0) / 100.0;
    }

    static String money(double v) {
        // Locale.ROOT keeps '.' as the decimal mark whatever the default locale; 5 gives "5.00".
        return String.format(Locale.ROOT, "%.2f", v);
    }

    /** Arabic-Indic digits and decimal marks to ASCII. */
    static String asciiDigits(String s) {
        StringBuilder b = new StringBuilder(s.length());
        for (char c : s.toCharArray()) {
            // Maps both Arabic-Indic digit ranges and the Arabic decimal separator, so "١٢٫٥"
            // becomes "12.5".
            if (c >= '\u0660' && c <= '\u0669') b.append((char) ('0' + c - '\u0660'));
            else if (c >= '\u06F0' && c <= '\u06F9') b.append((char) ('0' + c - '\u06F0'));
            else if (c == '\u066B') b.append('.');
            else b.append(c);
        }
        return b.toString();
    }

    static Double parseNum(String s) {
        if (s == null) return null;
        try {
            // Uses BigDecimal after turning commas into dots: "12,5" gives 12.5, and "1,234.5"
            // becomes "1.234.5", which is rejected and gives null.
            double d = new BigDecimal(asciiDigits(s).trim().replace(',', '.')).doubleValue();
            // A huge exponent such as "1E400" overflows to infinity and is returned as null.
            return Double.isFinite(d) ? d : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    static String onlyDigits(String s) {
        return s == null ? "" : asciiDigits(s).replaceAll("[^0-9]", "");
    }

    /** Normalised phone: digits only, without 00/+966 country prefix or leading 0. */
    static String phone(String p) {
        // Worked example: "00966501234567" loses its leading 00, leaving the 12 digits
        // "966501234567", and then loses 966, giving "501234567"; "0501234567" also gives
        // "501234567".
        String d = onlyDigits(p);
        if (d.startsWith("00")) d = d.substring(2);
        // The country code is stripped only when exactly 12 digits remain, so a short number that
        // starts with 966 is kept.
        if (d.startsWith("966") && d.length() == 12) d = d.substring(3);
        while (d.startsWith("0")) d = d.substring(1);
        return d;
    }

    static JsonObject point(double lat, double lng) {
        JsonArray c = new JsonArray();
        // GeoJSON order puts longitude first; lat() and lng() read index 1 and index 0 back.
        c.add(lng);
        c.add(lat);
        JsonObject p = new JsonObject();
        p.addProperty("type", "Point");
        p.add("coordinates", c);
        return p;
    }

    static double lat(JsonObject p) {
        return p.getAsJsonArray("coordinates").get(1).getAsDouble();
    }

    static double lng(JsonObject p) {
        return p.getAsJsonArray("coordinates").get(0).getAsDouble();
    }

    /**
     * Haversine distance on a sphere with a radius of 6371 km. The default store and destination,
     * at 24.7136, 46.6753 and 24.7336, 46.6953, come out at about 3.0 km.
     */
    static double km(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 6371.0 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    static double minutes(double km) {
        // Never less than one minute: 0.1 km gives 0.2, which rounds to 0 and is raised to 1. The
        // default 3.0 km trip gives 6 minutes.
        return Math.max(1, Math.round(km / SPEED_KMH * 60));
    }

    static int status(JsonObject q) {
        return q.get("status").getAsInt();
    }

    static Long driverOf(JsonObject q) {
        JsonElement e = q.get("driver_id");
        // Null while no bid has been accepted for the request.
        return e == null || e.isJsonNull() ? null : e.getAsLong();
    }

    void setStatus(JsonObject q, int s) {
        // The status change, updated_at and the new history entry share one timestamp.
        String now = now();
        q.addProperty("status", s);
        q.addProperty("updated_at", now);
        q.getAsJsonArray("x_history").add(o("status", s, "at", now));
    }

    JsonObject driver(Req r) {
        Long id = r.id("driver_id");
        // The driver comes from the driver_id in the call body; a missing or unknown id gives
        // null.
        return id == null ? null : drivers.get(id);
    }

    /**
     * Looks up the _id first. If that fails and the text is all digits, it scans for a matching
     * order_id, so "1003" finds order #1003.
     */
    JsonObject request(String id) {
        if (id == null) return null;
        JsonObject q = requests.get(id);
        if (q == null && id.matches("\\d+"))
            for (JsonObject x : requests.values()) if (x.get("order_id").getAsString().equals(id)) return x;
        return q;
    }

    /** The driver's one live bid: pending on an open request, or accepted on an order in progress. */
    JsonObject liveBid(long driverId) {
        for (JsonObject b : bids.values()) {
            if (b.get("driver_id").getAsLong() != driverId) continue;
            JsonObject q = requests.get(b.get("req_id").getAsString());
            int bs = b.get("status").getAsInt(), qs = status(q);
            if (bs == BID_PENDING && qs <= HAS_ENOUGH_BIDS) return b;
            if (bs == BID_ACCEPTED && qs >= ACCEPTED && qs <= ARRIVED_TO_CLIENT) return b;
        }
        return null;
    }

    int pendingBids(String reqId) {
        int n = 0;
        for (JsonObject b : bids.values())
            if (b.get("req_id").getAsString().equals(reqId) && b.get("status").getAsInt() == BID_PENDING) n++;
        return n;
    }

    String pictureUrl(JsonObject d, String base) {
        JsonElement p = d.get("picture");
        if (p == null || p.isJsonNull() || p.getAsString().isEmpty()) return null;
        String s = p.getAsString();
        // Absolute http or https URLs are returned unchanged, a bare name becomes base +
        // "/storage/" + name, and a missing or empty picture gives null.
        return s.startsWith("http://") || s.startsWith("https://") ? s : base + "/storage/" + s;
    }

    /** Request object as the app reads it; statusChange = integral delivery_charges (StatusChangeResponse). */
    JsonObject reqOut(JsonObject q, boolean statusChange) {
        JsonObject o = new JsonObject();
        // Keys with the "x_" prefix belong to this server only and are dropped; values are
        // deep-copied so that changes to the reply cannot reach the record.
        for (Map.Entry<String, JsonElement> e : q.entrySet())
            if (!e.getKey().startsWith("x_")) o.add(e.getKey(), e.getValue().deepCopy());
        // Status-change replies carry delivery_charges as a whole number: 12.5 becomes 13 and 12.4
        // becomes 12.
        if (statusChange) o.addProperty("delivery_charges", Math.round(q.get("delivery_charges").getAsDouble()));
        return o;
    }

    JsonObject clientOut(JsonObject q) {
        JsonObject c = customers.get(q.get("client_id").getAsLong());
        String created = q.get("created_at").getAsString();
        // Only id, name, phone, email, city and gender come from the customer record. The other
        // fields are fixed values, and invite_code is "C" followed by the id.
        return o("id", c.get("id").getAsLong(), "customer_name", c.get("customer_name").getAsString(),
                "phone", c.get("phone").getAsString(), "email", text(c, "email", ""), "city", text(c, "city", ""),
                "gender", text(c, "gender", ""), "blocked", 0, "credit", 0.0, "debt", 0.0, "penalties", 0.0,
                "invite_trip_balance", 0.0, "invite_code", "C" + c.get("id").getAsLong(), "invite_code_balance", "0",
                "is_referee", 0, "is_verified", 1, "valid_email", 1, "promo_count", 0, "rate", 5.0, "rate_count", 0,
                "device_token", "", "device_type", "android", "food_device_token", "", "food_device_type", "",
                "password", "", "sms_code", "", "user_token", "", "language", "ar",
                "created_at", created, "updated_at", created);
    }

    JsonObject driverSummary(JsonObject d, String base) {
        JsonObject o = o("id", d.get("id").getAsLong(), "_id", "d" + d.get("id").getAsLong(),
                "first_name", d.get("first_name").getAsString(), "last_name", d.get("last_name").getAsString(),
                "phone", d.get("phone").getAsString(), "email", text(d, "email", ""), "picture", pictureUrl(d, base),
                "driver_rating", (int) Math.round(parseNum(text(d, "rating", "0"))),
                "balance", round2(balance(d.get("id").getAsLong())), "is_active", d.get("is_active").getAsInt(),
                "is_approved", d.get("is_approved").getAsInt(), "is_available", d.get("online").getAsInt());
        // The location appears only after the driver has reported coordinates through getRequests
        // or a status step.
        if (d.has("last_lat")) o.add("location", point(d.get("last_lat").getAsDouble(), d.get("last_lng").getAsDouble()));
        return o;
    }

    JsonObject profile(JsonObject d, String base) {
        long id = d.get("id").getAsLong();
        return o("id", id, "first_name", d.get("first_name").getAsString(), "last_name", d.get("last_name").getAsString(),
                "phone", d.get("phone").getAsString(), "email", text(d, "email", ""), "picture", pictureUrl(d, base),
                "balance", money(balance(id)), "driver_rating", text(d, "rating", "0"),
                "user_token", text(d, "user_token", null), "device_token", text(d, "device_token", null),
                "device_type", text(d, "device_type", null), "language", text(d, "language", "en"),
                "is_active", d.get("is_active").getAsInt(), "is_approved", d.get("is_approved").getAsInt(),
                "is_available", d.get("online").getAsInt(), "created_at", now(), "updated_at", now());
    }

    // ------------------------------------------------------------------ ledger, outboxes

    void post(long driverId, String type, double amount, JsonObject q, String en, String ar) {
        // Amounts are rounded to cents, and order_id is JSON null for entries not tied to an
        // order, such as adjustments and card recharges.
        ledger.add(o("driver_id", driverId, "ts", System.currentTimeMillis(), "type", type, "amount", round2(amount),
                "order_id", q == null ? null : q.get("order_id").getAsInt(), "note_en", en, "note_ar", ar));
    }

    double balance(long driverId) {
        double s = 0;
        // Worked example: an opening 50, a commission of 1.5 and a 100 SR card give 50 + 1.5 - 100
        // = -48.5, that is credit to the driver.
        for (JsonObject e : ledger) if (e.get("driver_id").getAsLong() == driverId) s += e.get("amount").getAsDouble();
        return round2(s);
    }

    void push(long driverId, int status, String titleEn, String titleAr, String bodyEn, String bodyAr) {
        JsonObject d = drivers.get(driverId);
        // Title and body follow the language saved at login or at token update. An unknown driver
        // or no token gives English and a JSON null token.
        boolean ar = d != null && "ar".equals(text(d, "language", "en"));
        JsonElement token = d == null || !d.has("device_token") ? JsonNull.INSTANCE : d.get("device_token");
        pushes.add(o("token", token, "driver_id", driverId,
                "data", o("status", String.valueOf(status), "title", ar ? titleAr : titleEn, "body", ar ? bodyAr : bodyEn)));
    }

    void notifyCustomer(JsonObject q, String kind, String text) {
        JsonObject c = customers.get(q.get("client_id").getAsLong());
        customerOutbox.add(o("to", c.get("phone").getAsString(), "client_id", c.get("id").getAsLong(),
                "order_id", q.get("order_id").getAsInt(), "req_id", q.get("_id").getAsString(), "kind", kind, "text", text,
                "at", now()));
    }

    List<JsonObject> take(List<JsonObject> l) {
        // Copies and then clears the list, so each entry is returned by exactly one call.
        List<JsonObject> out = new ArrayList<>(l);
        l.clear();
        return out;
    }

    // ------------------------------------------------------------------ E01-E06, E32, E33: account

    static int compareVersions(String a, String b) {
        // Worked example: parts are split on '.' and '-', missing parts count as 0 and non-numeric
        // parts as 0. So "1.2" equals "1.2.0", "1.10" is above "1.9", and "2.0-beta" compares as
        // 2.0.0.
        String[] x = a.trim().split("[.\\-]"), y = b.trim().split("[.\\-]");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int p = i < x.length ? (int) Math.floor(nz(parseNum(x[i]))) : 0, q = i < y.length ? (int) Math.floor(nz(parseNum(y[i]))) : 0;
            if (p != q) return Integer.compare(p, q);
        }
        return 0;
    }

    private static double nz(Double d) {
        return d == null ? 0 : d;
    }

    /**
     * An outdated app still gets output_code 1; it is body.status 426, as opposed to 200, that
     * marks the update as needed. Only a missing version fails, with status 400.
     */
    Out checkAppVersion(Req r) {
        String v = r.str("version");
        if (v == null || v.isEmpty()) return fail("App version is missing", "إصدار التطبيق غير موجود", o("status", 400));
        boolean okVersion = compareVersions(v, minVersion) >= 0;
        JsonObject body = o("status", okVersion ? 200 : 426, "min_version", minVersion, "version", v,
                "platform", r.str("platform"), "product", r.str("product"));
        return okVersion ? ok(body, "Your app is up to date", "تطبيقك محدث")
                : ok(body, "Please update your app", "يرجى تحديث التطبيق");
    }

    JsonObject driverByPhone(String p) {
        // The input is normalised the same way as the stored phones, so "0501234567" and
        // "+966501234567" both match "501234567"; an input with no digits gives null.
        String n = phone(p);
        if (n.isEmpty()) return null;
        for (JsonObject d : drivers.values()) if (d.get("phone").getAsString().equals(n)) return d;
        return null;
    }

    Out sendOtp(Req r) {
        JsonObject d = driverByPhone(r.str("phone"));
        // An unknown phone uses output_code -1, which sets it apart from an inactive account (0).
        if (d == null) return new Out(-1, "This phone number is not registered", "رقم الجوال غير مسجل", new JsonObject());
        if (d.get("is_active").getAsInt() != 1) return fail("Your account is not active", "حسابك غير مفعل");
        // A zero-padded four-digit code, so 7 becomes "0007". Each new code replaces the old one
        // and restarts both the expiry and the attempt count.
        String code = String.format(Locale.ROOT, "%04d", random.nextInt(10000));
        d.addProperty("x_otp", code);
        d.addProperty("x_otp_expires", System.currentTimeMillis() + otpTtlMillis);
        d.addProperty("x_otp_attempts", 0);
        // The SMS entry also carries the plain code in its own field.
        sms.add(o("to", d.get("phone").getAsString(), "text", "Your Elbebex verification code is " + code, "code", code));
        return ok(new JsonObject(), "A verification code was sent to your phone", "تم إرسال رمز التحقق إلى جوالك");
    }

    Out verifyOtp(Req r) {
        JsonObject d = driverByPhone(r.str("phone"));
        if (d == null) return fail("This phone number is not registered", "رقم الجوال غير مسجل");
        // The expiry is read only when a code exists. After the fifth wrong try the code is
        // removed, so later tries get the expired message instead of the wrong-code one.
        if (!d.has("x_otp") || d.get("x_otp_expires").getAsLong() < System.currentTimeMillis()) {
            d.remove("x_otp");
            return fail("The code has expired, please request a new one", "انتهت صلاحية الرمز، يرجى طلب رمز جديد");
        }
        if (!d.get("x_otp").getAsString().equals(onlyDigits(r.str("otp")))) {
            int attempts = d.get("x_otp_attempts").getAsInt() + 1;
            d.addProperty("x_otp_attempts", attempts);
            // The code is dropped on the fifth failure; the driver must call sendOtp again.
            if (attempts >= 5) d.remove("x_otp");
            return fail("Wrong verification code", "رمز التحقق غير صحيح");
        }
        d.remove("x_otp");
        d.remove("x_otp_expires");
        d.remove("x_otp_attempts");
        // The user token is 16 random bytes written as 32 lowercase hex characters; it replaces
        // any earlier one.
        byte[] t = new byte[16];
        random.nextBytes(t);
        StringBuilder token = new StringBuilder();
        for (byte b : t) token.append(String.format("%02x", b));
        d.addProperty("user_token", token.toString());
        String dt = r.str("device_token");
        // An empty or missing device token keeps the stored one, while the language is always
        // reset from the header.
        if (dt != null && !dt.isEmpty()) d.addProperty("device_token", dt);
        if (r.str("device_type") != null) d.addProperty("device_type", r.str("device_type"));
        d.addProperty("language", r.ar ? "ar" : "en");
        return ok(o("data", profile(d, r.base)), "Logged in successfully", "تم تسجيل الدخول بنجاح");
    }

    Out setOnline(Req r, int online) {
        JsonObject d = driver(r);
        if (d == null) return fail("Driver not found", "السائق غير موجود");
        // Going offline is always allowed. Going online needs an account that is both active and
        // approved, and on failure the body reports the unchanged state.
        if (online == 1 && (d.get("is_active").getAsInt() != 1 || d.get("is_approved").getAsInt() != 1))
            return fail("Your account is not active", "حسابك غير مفعل", o("online", d.get("online").getAsInt()));
        d.addProperty("online", online);
        return online == 1 ? ok(o("online", 1), "You are online", "أنت متصل الآن")
                : ok(o("online", 0), "You are offline", "أنت غير متصل الآن");
    }

    Out getStatus(Req r) {
        JsonObject d = driver(r);
        if (d == null) return fail("Driver not found", "السائق غير موجود", o("online", 0));
        return ok(o("online", d.get("online").getAsInt()), "OK", "تم");
    }

    Out resetPassword(Req r) {
        JsonObject d = driverByPhone(r.str("phone_number"));
        if (d == null) return fail("This phone number is not registered", "رقم الجوال غير مسجل");
        // This 55-character set leaves out 0, 1, I, O, i, l and o.
        String chars = "ABCDEFGHJKLMNPQRSTUVWXYZabcdefghjkmnpqrstuvwxyz23456789";
        StringBuilder p = new StringBuilder();
        for (int i = 0; i < 8; i++) p.append(chars.charAt(random.nextInt(chars.length())));
        // The new password is stored on the driver record and also placed in the SMS outbox entry.
        d.addProperty("password", p.toString());
        sms.add(o("to", d.get("phone").getAsString(), "text", "Your new Elbebex password is " + p, "password", p.toString()));
        return ok(new JsonObject(), "A new password was sent to your phone", "تم إرسال كلمة مرور جديدة إلى جوالك");
    }

    Out updateDeviceToken(Req r) {
        JsonObject d = driver(r);
        if (d == null) return fail("Driver not found", "السائق غير موجود");
        String t = r.str("device_token");
        if (t == null || t.isEmpty()) return fail("Device token is missing", "رمز الجهاز غير موجود");
        d.addProperty("device_token", t);
        // A token update also records the caller's language, which push() later uses.
        d.addProperty("language", r.ar ? "ar" : "en");
        return ok(new JsonObject(), "Device token updated", "تم تحديث رمز الجهاز");
    }

    // ------------------------------------------------------------------ E07-E13: requests and bids

    Out getActiveBid(Req r) {
        JsonObject d = driver(r);
        // "bis_exists" is sent with this spelling in every reply of this endpoint.
        if (d == null) return fail("Driver not found", "السائق غير موجود", o("bis_exists", 0, "bid", null));
        JsonObject b = liveBid(d.get("id").getAsLong());
        if (b == null) return ok(o("bis_exists", 0, "bid", null), "No active bid", "لا يوجد عرض نشط");
        JsonObject q = requests.get(b.get("req_id").getAsString());
        // The bid is returned with its request and client nested under "request" and "client".
        JsonObject out = reqOutBid(b);
        out.add("request", reqOut(q, false));
        out.add("client", clientOut(q));
        return ok(o("bis_exists", 1, "bid", out), "OK", "تم");
    }

    JsonObject reqOutBid(JsonObject b) {
        JsonObject o = new JsonObject();
        for (Map.Entry<String, JsonElement> e : b.entrySet())
            if (!e.getKey().startsWith("x_")) o.add(e.getKey(), e.getValue().deepCopy());
        return o;
    }

    Out getRequests(Req r) {
        JsonObject d = driver(r);
        if (d == null) return fail("Driver not found", "السائق غير موجود", o("requests", new JsonArray()));
        // An offline driver gets an empty list with output_code 0, not an error for a missing
        // location.
        if (d.get("online").getAsInt() != 1)
            return fail("Go online to see requests", "اتصل لرؤية الطلبات", o("requests", new JsonArray()));
        Double la = r.num("latitude"), ln = r.num("longitude");
        // The position is remembered only when both coordinates parse; driverSummary then reports
        // it.
        if (la != null && ln != null) {
            d.addProperty("last_lat", la);
            d.addProperty("last_lng", ln);
        }
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject q : requests.values()) {
            int s = status(q);
            // Only requests with status 0 or 1 are listed; those with enough bids or later states
            // are left out.
            if (s != SUBMITTED && s != HAS_BIDS) continue;
            JsonObject src = q.getAsJsonObject("source_location"), dst = q.getAsJsonObject("dest_location");
            // Without a driver position there is no radius filter, and the list keeps insertion
            // order.
            if (la != null && ln != null && km(la, ln, lat(src), lng(src)) > RADIUS_KM) continue;
            JsonObject o = reqOut(q, false);
            double k = km(lat(src), lng(src), lat(dst), lng(dst));
            o.addProperty("store_to_client_distance", round2(k));
            o.addProperty("store_to_client_duration", minutes(k));
            // x_driver_km is a temporary sort key. It is added only when the position is known and
            // is removed again before the reply.
            if (la != null && ln != null) o.addProperty("x_driver_km", km(la, ln, lat(src), lng(src)));
            list.add(o);
        }
        if (la != null && ln != null) {
            list.sort(Comparator.comparingDouble(x -> x.get("x_driver_km").getAsDouble()));
            for (JsonObject o : list) o.remove("x_driver_km");
        }
        JsonArray a = new JsonArray();
        list.forEach(a::add);
        return ok(o("requests", a), list.isEmpty() ? "No requests near you" : "OK", list.isEmpty() ? "لا توجد طلبات قريبة" : "تم");
    }

    static double[] latLng(String s) {
        if (s == null) return null;
        // Accepts "24.71,46.67" or "24.71 ; 46.67"; anything other than exactly two parseable
        // parts gives null.
        String[] p = asciiDigits(s).split("\\s*[,;]\\s*");
        if (p.length != 2) return null;
        Double a = parseNum(p[0]), b = parseNum(p[1]);
        return a == null || b == null ? null : new double[] {a, b};
    }

    Out getEta(Req r) {
        double[] from = latLng(r.str("origin")), to = latLng(r.str("destination"));
        // The key "ditance" is sent with this spelling in both the failure and success replies.
        if (from == null || to == null) return fail("Invalid location", "موقع غير صالح", o("ditance", 0.0, "time", 0.0));
        double k = km(from[0], from[1], to[0], to[1]);
        return ok(o("ditance", round2(k), "time", minutes(k)), "OK", "تم");
    }

    Out getRequest(Req r) {
        // order_id is tried before req_id; either may be an _id or a numeric order number.
        JsonObject q = request(r.str("order_id"));
        if (q == null) q = request(r.str("req_id"));
        if (q == null) return fail("Order not found", "الطلب غير موجود");
        JsonObject o = reqOut(q, false);
        Long did = driverOf(q);
        if (did != null && drivers.containsKey(did)) o.add("driver", driverSummary(drivers.get(did), r.base));
        return ok(o("order", o), "OK", "تم");
    }

    private Out limitsError(JsonObject q, Double amount) {
        double lo = q.get("lower_limit").getAsDouble(), hi = q.get("higher_limit").getAsDouble();
        // Returns null when the amount lies within the limits, with a 1e-9 tolerance. With limits
        // 10 and 30, 30.0 passes while 30.01 and 9.999 fail, and a missing amount always fails.
        if (amount != null && amount >= lo - 1e-9 && amount <= hi + 1e-9) return null;
        return fail("The amount must be between " + money(lo) + " and " + money(hi) + " SR",
                "يجب أن يكون المبلغ بين " + money(lo) + " و " + money(hi) + " ريال");
    }

    Out makeBid(Req r) {
        JsonObject d = driver(r);
        if (d == null) return fail("Driver not found", "السائق غير موجود");
        long did = d.get("id").getAsLong();
        JsonObject q = request(r.str("req_id"));
        if (q == null) return fail("Order not found", "الطلب غير موجود");
        // Bids are taken only while the request is SUBMITTED or HAS_BIDS.
        if (status(q) != SUBMITTED && status(q) != HAS_BIDS)
            return fail("This order is no longer open for bids", "هذا الطلب لم يعد متاحاً للعروض");
        // A driver may hold one live bid or order at a time, as found by liveBid.
        if (liveBid(did) != null) return fail("You already have an active bid or order", "لديك عرض أو طلب نشط بالفعل");
        Double amount = r.num("amount");
        Out err = limitsError(q, amount);
        if (err != null) return err;
        String now = now(), id = newId();
        JsonObject b = o("_id", id, "req_id", q.get("_id").getAsString(), "driver_id", did, "amount", round2(amount),
                "status", BID_PENDING, "created_at", now, "updated_at", now);
        bids.put(id, b);
        // nofBids is recomputed from the pending bids. drivers_count only grows, so cancelled bids
        // stay counted there.
        q.addProperty("nofBids", pendingBids(q.get("_id").getAsString()));
        q.addProperty("drivers_count", q.get("drivers_count").getAsInt() + 1);
        // The first bid moves the request from SUBMITTED to HAS_BIDS and adds a history entry;
        // later bids only touch updated_at.
        if (status(q) == SUBMITTED) setStatus(q, HAS_BIDS);
        else q.addProperty("updated_at", now);
        notifyCustomer(q, "new_bid", "New offer of " + money(amount) + " SR from " + d.get("first_name").getAsString());
        return ok(o("bid", reqOutBid(b)), "Your bid was submitted", "تم إرسال عرضك");
    }

    Out editBid(Req r) {
        JsonObject b = bids.get(r.str("bid_id"));
        Long did = r.id("driver_id");
        // The owner is checked only when a positive driver_id is sent; without one, any pending
        // bid can be edited by its id.
        if (b == null || (did != null && did > 0 && b.get("driver_id").getAsLong() != did))
            return fail("Bid not found", "العرض غير موجود");
        JsonObject q = requests.get(b.get("req_id").getAsString());
        // Only a pending bid on a request whose status is at most HAS_ENOUGH_BIDS can change.
        if (b.get("status").getAsInt() != BID_PENDING || status(q) > HAS_ENOUGH_BIDS)
            return fail("This bid can no longer be changed", "لم يعد بالإمكان تعديل هذا العرض");
        Double amount = r.num("amount");
        Out err = limitsError(q, amount);
        if (err != null) return err;
        b.addProperty("amount", round2(amount));
        b.addProperty("updated_at", now());
        notifyCustomer(q, "bid_changed", "An offer was changed to " + money(amount) + " SR");
        return ok(o("bid", reqOutBid(b)), "Your bid was updated", "تم تعديل عرضك");
    }

    Out cancelBid(Req r) {
        Long did = r.id("driver_id");
        JsonObject b = bids.get(r.str("bid_id"));
        // When bid_id is unknown, the driver's live bid is used instead, but only if it is still
        // pending.
        if (b == null && did != null) {
            JsonObject live = liveBid(did);
            if (live != null && live.get("status").getAsInt() == BID_PENDING) b = live;
        }
        if (b == null || (did != null && did > 0 && b.get("driver_id").getAsLong() != did))
            return fail("Bid not found", "العرض غير موجود");
        if (b.get("status").getAsInt() != BID_PENDING) return fail("This bid can no longer be cancelled", "لم يعد بالإمكان إلغاء هذا العرض");
        b.addProperty("status", BID_CANCELLED);
        b.addProperty("updated_at", now());
        JsonObject q = requests.get(b.get("req_id").getAsString());
        int left = pendingBids(q.get("_id").getAsString());
        q.addProperty("nofBids", left);
        // When the last pending bid goes, an open request falls back to SUBMITTED so that it reads
        // as having no offers.
        if (left == 0 && (status(q) == HAS_BIDS || status(q) == HAS_ENOUGH_BIDS)) setStatus(q, SUBMITTED);
        return ok(new JsonObject(), "Your bid was cancelled", "تم إلغاء عرضك");
    }

    // ------------------------------------------------------------------ E14-E24: order steps

    /** Finds the order of a status step; returns an error Out when it is missing, not this driver's, or in another state. */
    private Out stepCheck(Req r, JsonObject q, int need, String en, String ar) {
        if (q == null) return fail("Order not found", "الطلب غير موجود");
        Long did = r.id("driver_id");
        if (did != null && did > 0 && !did.equals(driverOf(q)))
            return fail("This order belongs to another driver", "هذا الطلب لسائق آخر", o("request", reqOut(q, true)));
        if (status(q) != need) return fail(en, ar, o("request", reqOut(q, true)));
        return null;
    }

    private static final String OOO_EN = "This step is not allowed now (order status %d)", OOO_AR = "هذه الخطوة غير مسموحة الآن (حالة الطلب %d)";

    /**
     * The message names the actual status, or -1 for a missing order; calling leftStore on an
     * ACCEPTED order reports "(order status 3)".
     */
    private Out outOfOrder(Req r, JsonObject q, int need) {
        int s = q == null ? -1 : status(q);
        return stepCheck(r, q, need, String.format(OOO_EN, s), String.format(OOO_AR, s));
    }

    private void remember(JsonObject q, Req r, String locKey) {
        // Nothing is recorded unless both lat and lng parse. When they do, the assigned driver's
        // last position moves too.
        Double la = r.num("lat"), ln = r.num("lng");
        if (la == null || ln == null) return;
        q.add(locKey, point(la, ln));
        JsonObject d = drivers.get(driverOf(q));
        if (d != null) {
            d.addProperty("last_lat", la);
            d.addProperty("last_lng", ln);
        }
    }

    Out arrivedToStore(Req r) {
        JsonObject q = request(r.str("req_id"));
        // Only an ACCEPTED order can move to ARRIVED_TO_STORE; the arrival time is stored in epoch
        // seconds.
        Out err = outOfOrder(r, q, ACCEPTED);
        if (err != null) return err;
        remember(q, r, "arrived_location");
        q.addProperty("arrived_time", secs());
        setStatus(q, ARRIVED_TO_STORE);
        notifyCustomer(q, "status", "The driver arrived at the store");
        return ok(o("request", reqOut(q, true)), "Arrived at the store", "تم الوصول إلى المتجر");
    }

    Out setCost(Req r, boolean edit) {
        JsonObject q = request(r.str("req_id"));
        // Both the first invoice and its edits are allowed only while the order is
        // ARRIVED_TO_STORE.
        Out err = outOfOrder(r, q, ARRIVED_TO_STORE);
        if (err != null) return err;
        if (edit && q.get("total_invoice").isJsonNull())
            return fail("Submit the invoice first", "أرسل الفاتورة أولاً", o("request", reqOut(q, true)));
        Double cost = r.num("actual_cost");
        if (cost == null || cost < 0) return fail("Enter a valid amount", "أدخل مبلغاً صحيحاً", o("request", reqOut(q, true)));
        // actual_cost is stored as two-decimal text, while total_invoice is a number. A cost of
        // 45.5 with charges of 15 and no taxes gives "45.50" and 60.5.
        q.addProperty("actual_cost", money(cost));
        q.addProperty("total_invoice", round2(cost + q.get("delivery_charges").getAsDouble() + q.get("taxes").getAsDouble()));
        q.addProperty("updated_at", now());
        notifyCustomer(q, "invoice", "Invoice total " + money(q.get("total_invoice").getAsDouble()) + " SR");
        return edit ? ok(o("request", reqOut(q, true)), "The invoice was updated", "تم تعديل الفاتورة")
                : ok(o("request", reqOut(q, true)), "The invoice was submitted", "تم إرسال الفاتورة");
    }

    Out leftStore(Req r) {
        JsonObject q = request(r.str("req_id"));
        Out err = outOfOrder(r, q, ARRIVED_TO_STORE);
        if (err != null) return err;
        // The driver cannot leave the store before an invoice exists, since total_invoice stays
        // JSON null until setCost runs.
        if (q.get("total_invoice").isJsonNull())
            return fail("Submit the invoice before leaving the store", "أرسل الفاتورة قبل مغادرة المتجر", o("request", reqOut(q, true)));
        q.addProperty("left_store_time", secs());
        setStatus(q, ON_THE_WAY);
        notifyCustomer(q, "status", "The driver is on the way");
        return ok(o("request", reqOut(q, true)), "On the way to the customer", "في الطريق إلى العميل");
    }

    Out reachedClient(Req r) {
        JsonObject q = request(r.str("req_id"));
        // Only an order that is ON_THE_WAY can be marked as reached; the drop-off location is
        // recorded when given.
        Out err = outOfOrder(r, q, ON_THE_WAY);
        if (err != null) return err;
        remember(q, r, "reached_location");
        q.addProperty("reached_time", secs());
        setStatus(q, ARRIVED_TO_CLIENT);
        notifyCustomer(q, "status", "The driver has arrived");
        return ok(o("request", reqOut(q, true)), "Arrived at the customer", "تم الوصول إلى العميل");
    }

    Out orderDelivered(Req r) {
        JsonObject q = request(r.str("req_id"));
        Out err = outOfOrder(r, q, ARRIVED_TO_CLIENT);
        if (err != null) return err;
        q.addProperty("delivery_time", secs());
        // Card orders count as paid on delivery, while cash orders stay unpaid until CollectCash.
        boolean card = "2".equals(q.get("payment_type").getAsString());
        q.addProperty("is_paid", card ? 1 : 0);
        setStatus(q, DELIVERED);
        double fee = q.get("delivery_charges").getAsDouble();
        // The commission is posted as a positive amount, a debt to the company. A 15 SR fee at a
        // 0.1 rate posts 1.5, and the note reads "Commission 10% ...".
        post(driverOf(q), "commission", fee * commissionRate, q,
                "Commission " + Math.round(commissionRate * 100) + "% of delivery fee " + money(fee) + " SR, order #" + q.get("order_id").getAsInt(),
                "عمولة " + Math.round(commissionRate * 100) + "% من رسوم التوصيل " + money(fee) + " ريال، طلب #" + q.get("order_id").getAsInt());
        notifyCustomer(q, "status", "Your order was delivered");
        return ok(o("request", reqOut(q, true)), "Order delivered", "تم توصيل الطلب");
    }

    Out collectCash(Req r) {
        JsonObject q = request(r.str("order_id"));
        if (q == null) q = request(r.str("req_id"));
        if (q == null) return fail("Order not found", "الطلب غير موجود");
        // Cash can be collected only once, and only for a delivered order that is still unpaid,
        // which in practice means a cash order.
        if (status(q) != DELIVERED) return fail("The order is not delivered yet", "لم يتم توصيل الطلب بعد");
        if (q.get("is_paid").getAsInt() == 1) return fail("This order is already paid", "هذا الطلب مدفوع بالفعل");
        q.addProperty("is_paid", 1);
        q.addProperty("updated_at", now());
        String total = money(q.get("total_invoice").isJsonNull() ? 0 : q.get("total_invoice").getAsDouble());
        // The entry has amount 0, so it records the collection on the statement without changing
        // the balance.
        post(driverOf(q), "cash_collected", 0, q, "Cash collected from the customer: " + total + " SR (kept by the driver)",
                "نقد مستلم من العميل: " + total + " ريال (لدى السائق)");
        return ok(new JsonObject(), "Cash collected", "تم استلام المبلغ");
    }

    Out badOrder(Req r) {
        JsonObject q = request(r.str("req_id"));
        if (q == null) return fail("Order not found", "الطلب غير موجود");
        // A no-show can be reported only while the order is ARRIVED_TO_CLIENT; the status itself
        // does not change.
        if (status(q) != ARRIVED_TO_CLIENT) return fail("You can report this only after reaching the customer", "يمكنك الإبلاغ فقط بعد الوصول إلى العميل");
        q.addProperty("customer_no_show", 1);
        q.addProperty("updated_at", now());
        notifyCustomer(q, "no_show", "The driver reports that you are not responding");
        return ok(new JsonObject(), "The office was informed", "تم إبلاغ المكتب");
    }

    Out answerCancel(Req r, boolean accept) {
        JsonObject q = request(r.str("req_id"));
        if (q == null) return fail("Order not found", "الطلب غير موجود");
        Long did = r.id("driver_id");
        if (did != null && did > 0 && !did.equals(driverOf(q))) return fail("This order belongs to another driver", "هذا الطلب لسائق آخر");
        // Without a pending customer request, rejecting still succeeds as "continues", while
        // accepting fails.
        if (q.get("cancellation_requested").getAsInt() != 1) {
            if (!accept) return ok(new JsonObject(), "The order continues", "يستمر الطلب");
            return fail("The customer did not ask to cancel", "لم يطلب العميل الإلغاء");
        }
        q.addProperty("cancellation_requested", 0);
        Long owner = driverOf(q);
        // The flag set by ctlCancelRequest in the shared tree is reset for the assigned driver in
        // both outcomes.
        if (owner != null) db.set("drivers/" + owner + "/cancel_request", new JsonPrimitive(0));
        if (!accept) {
            q.addProperty("updated_at", now());
            notifyCustomer(q, "cancel_rejected", "The driver continues with your order");
            return ok(new JsonObject(), "The order continues", "يستمر الطلب");
        }
        // An accepted cancellation ends the order as CANCELLED_BY_CUSTOMER; no ledger entry is
        // posted.
        setStatus(q, CANCELLED_BY_CUSTOMER);
        notifyCustomer(q, "cancelled", "Your order was cancelled");
        return ok(new JsonObject(), "The order was cancelled", "تم إلغاء الطلب");
    }

    Out chatNotification(Req r) {
        JsonObject q = request(r.str("order_id"));
        if (q == null) return fail("Order not found", "الطلب غير موجود");
        String msg = r.str("msg");
        // The message only goes to the customer outbox; a missing msg is sent as an empty text.
        notifyCustomer(q, "chat", msg == null ? "" : msg);
        return ok(new JsonObject(), "Sent", "تم الإرسال");
    }

    // ------------------------------------------------------------------ E25-E31: lists, balance, plans, cards

    Out driverOrders(Req r, boolean current) {
        JsonObject d = driver(r);
        if (d == null) return fail("Driver not found", "السائق غير موجود", o("orders", new JsonArray()));
        long did = d.get("id").getAsLong();
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject q : requests.values()) {
            int s = status(q);
            if (!Long.valueOf(did).equals(driverOf(q))) continue;
            // Current orders have status 3 to 6. Completed ones are 7 to 9: delivered, cancelled
            // by the office or cancelled by the customer.
            if (current ? s >= ACCEPTED && s <= ARRIVED_TO_CLIENT : s >= DELIVERED && s <= CANCELLED_BY_CUSTOMER) list.add(q);
        }
        // Completed orders are sorted newest first by updated_at text, which the TS pattern keeps
        // in time order; current orders keep insertion order.
        if (!current) list.sort(Comparator.comparing((JsonObject q) -> q.get("updated_at").getAsString()).reversed());
        JsonArray a = new JsonArray();
        for (JsonObject q : list) a.add(reqOut(q, false));
        return ok(o("orders", a), "OK", "تم");
    }

    Out getBalance(Req r) {
        JsonObject d = driver(r);
        // balance is sent as two-decimal text, so -48.5 becomes "-48.50".
        if (d == null) return fail("Driver not found", "السائق غير موجود", o("balance", "0"));
        return ok(o("balance", money(balance(d.get("id").getAsLong()))), "OK", "تم");
    }

    Out getBonusPlan(Req r) {
        JsonObject d = driver(r);
        if (d == null) return fail("Driver not found", "السائق غير موجود", o("plans", new JsonArray()));
        long did = d.get("id").getAsLong();
        String now = now();
        JsonArray out = new JsonArray();
        for (JsonElement e : bonusPlans) {
            JsonObject p = e.getAsJsonObject().deepCopy();
            String start = p.get("start_date").getAsString(), end = p.get("end_date").getAsString();
            // A plan is listed only while the current time lies between its start_date and
            // end_date, compared as text, so the seed must use the TS pattern.
            if (now.compareTo(start) < 0 || now.compareTo(end) > 0) continue;
            long from = LocalDateTime.parse(start, TS).atZone(ZoneId.systemDefault()).toEpochSecond();
            long to = LocalDateTime.parse(end, TS).atZone(ZoneId.systemDefault()).toEpochSecond();
            int done = 0;
            for (JsonObject q : requests.values()) {
                // A trip counts when it is DELIVERED by this driver with a delivery time, in epoch
                // seconds, inside the plan's dates inclusive, read in the system time zone.
                long t = q.get("delivery_time").getAsLong();
                if (status(q) == DELIVERED && Long.valueOf(did).equals(driverOf(q)) && t >= from && t <= to) done++;
            }
            p.addProperty("completed_trips", done);
            if (!p.has("created_at")) p.addProperty("created_at", start);
            if (!p.has("updated_at")) p.addProperty("updated_at", start);
            out.add(p);
        }
        return ok(o("plans", out), "OK", "تم");
    }

    Out getReferralPlan(Req r) {
        if (driver(r) == null) return fail("Driver not found", "السائق غير موجود");
        return ok(o("plan", referralPlan.deepCopy()), "OK", "تم");
    }

    Out chargeCard(Req r) {
        JsonObject d = driver(r);
        // The output_code itself carries the result: -2 for no driver, 0 for an unknown number, -1
        // for an already used card, and otherwise the credited amount, so a 100 SR card answers
        // with code 100.
        if (d == null) return new Out(-2, "Driver not found", "السائق غير موجود", new JsonObject());
        JsonObject c = cards.get(onlyDigits(r.str("card")));
        if (c == null) return new Out(0, "Wrong card number", "رقم البطاقة غير صحيح", new JsonObject());
        if (c.has("used_by")) return new Out(-1, "This card was already used", "تم استخدام هذه البطاقة من قبل", new JsonObject());
        int amount = c.get("amount").getAsInt();
        long did = d.get("id").getAsLong();
        c.addProperty("used_by", did);
        c.addProperty("used_at", now());
        // Numbers shorter than four digits are shown whole.
        String last4 = c.get("number").getAsString().substring(Math.max(0, c.get("number").getAsString().length() - 4));
        // A recharge is posted as a negative amount, so a 100 SR card lowers the balance by 100.
        post(did, "card_recharge", -amount, null, "Recharge card ****" + last4, "بطاقة شحن ****" + last4);
        return new Out(amount, amount + " SR credited", "تم إضافة " + amount + " ريال", o("amount", amount, "balance", money(balance(did))));
    }

    Out listCardsLocations(Req r) {
        Double la = r.num("lat"), ln = r.num("lng");
        if (la == null || ln == null) return fail("Your location is needed", "نحتاج إلى موقعك", o("shopLocationBeanList", new JsonArray()));
        List<JsonObject> list = new ArrayList<>();
        for (JsonElement e : shops) {
            JsonObject s = e.getAsJsonObject().deepCopy();
            // Each shop gets its distance from the driver in km, rounded to cents; the list is
            // then sorted nearest first.
            s.addProperty("distance", round2(km(la, ln, s.get("lat").getAsDouble(), s.get("lng").getAsDouble())));
            list.add(s);
        }
        list.sort(Comparator.comparingDouble(s -> s.get("distance").getAsDouble()));
        JsonArray a = new JsonArray();
        list.forEach(a::add);
        return ok(o("shopLocationBeanList", a), "OK", "تم");
    }

    // ------------------------------------------------------------------ E34: balance sheet page

    String portal(long driverId, boolean ar, int offset) {
        JsonObject d = drivers.get(driverId);
        // An offset of 0 gives the current month and -1 the previous one. The month bounds are
        // midnight on the first day in the system time zone, converted to epoch milliseconds.
        YearMonth month = YearMonth.now().plusMonths(offset);
        ZoneId z = ZoneId.systemDefault();
        long from = month.atDay(1).atStartOfDay(z).toInstant().toEpochMilli();
        long to = month.plusMonths(1).atDay(1).atStartOfDay(z).toInstant().toEpochMilli();
        double opening = 0, period = 0;
        StringBuilder rows = new StringBuilder();
        for (JsonObject e : ledger) {
            if (e.get("driver_id").getAsLong() != driverId) continue;
            long ts = e.get("ts").getAsLong();
            double amt = e.get("amount").getAsDouble();
            // Entries before the month add to the opening balance, entries from its start up to,
            // but not including, the next month's start are listed, and later entries are left
            // out.
            if (ts < from) opening += amt;
            else if (ts < to) {
                period += amt;
                rows.append("<tr><td>").append(LocalDateTime.ofInstant(Instant.ofEpochMilli(ts), z).format(TS))
                        .append("</td><td>").append(esc(e.get(ar ? "note_ar" : "note_en").getAsString()))
                        .append("</td><td class='").append(amt > 0 ? "owe" : amt < 0 ? "credit" : "zero").append("'>").append(money(amt)).append("</td></tr>");
            }
        }
        // The month name uses Arabic or English month names, depending on the ar flag.
        String monthName = month.format(DateTimeFormatter.ofPattern("MMMM yyyy", ar ? new Locale("ar") : Locale.ENGLISH));
        String name = d.get("first_name").getAsString() + " " + d.get("last_name").getAsString();
        StringBuilder h = new StringBuilder();
        h.append("<!DOCTYPE html><html lang='").append(ar ? "ar' dir='rtl'" : "en' dir='ltr'").append("><head><meta charset='utf-8'>")
                .append("<meta name='viewport' content='width=device-width, initial-scale=1'><title>")
                .append(ar ? "كشف الحساب" : "Balance sheet").append("</title><style>")
                .append("body{font-family:sans-serif;margin:12px}table{width:100%;border-collapse:collapse}")
                .append("td,th{border-bottom:1px solid #ddd;padding:6px;text-align:start}.owe{color:#c00}.credit{color:#080}")
                .append("</style></head><body><h2>").append(ar ? "كشف الحساب - " : "Balance sheet - ").append(esc(monthName))
                .append("</h2><p>").append(esc(name)).append(" (#").append(driverId).append(")</p>")
                .append("<p>").append(ar ? "الرصيد الافتتاحي: " : "Opening balance: ").append(money(round2(opening))).append("</p>");
        if (rows.length() == 0) h.append("<p>").append(ar ? "لا توجد حركات في هذه الفترة" : "No entries in this period").append("</p>");
        else h.append("<table><tr><th>").append(ar ? "التاريخ" : "Date").append("</th><th>").append(ar ? "البيان" : "Description")
                .append("</th><th>").append(ar ? "المبلغ (ريال)" : "Amount (SR)").append("</th></tr>").append(rows).append("</table>");
        // The closing balance is opening plus period: 50 before the month and -98.5 within it
        // gives -48.50.
        h.append("<p>").append(ar ? "مجموع الفترة: " : "Period total: ").append(money(round2(period))).append("</p><p><b>")
                .append(ar ? "الرصيد الختامي: " : "Closing balance: ").append(money(round2(opening + period))).append("</b></p><p>")
                .append(ar ? "الموجب = مستحق للشركة، السالب = رصيد لك" : "Positive = you owe the company, negative = credit to you")
                .append("</p></body></html>");
        return h.toString();
    }

    static String esc(String s) {
        // '&' is replaced first so that the entities added by later replacements are not escaped
        // again.
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&#39;");
    }

    // ------------------------------------------------------------------ control actions (customer / office side)

    private JsonObject bidArg(JsonObject a) {
        JsonElement e = a.get("bid_id");
        // A missing, null or unknown bid_id throws IllegalArgumentException.
        JsonObject b = e == null || e.isJsonNull() ? null : bids.get(e.getAsString());
        if (b == null) throw new IllegalArgumentException("unknown bid_id");
        return b;
    }

    private JsonObject reqArg(JsonObject a, String key) {
        JsonElement e = a.get(key);
        // The value goes through request(), so either an _id or a numeric order_id works.
        JsonObject q = e == null || e.isJsonNull() ? null : request(e.getAsString());
        if (q == null) throw new IllegalArgumentException("unknown " + key);
        return q;
    }

    JsonObject ctlAcceptBid(JsonObject a) {
        JsonObject b = bidArg(a);
        JsonObject q = requests.get(b.get("req_id").getAsString());
        if (b.get("status").getAsInt() != BID_PENDING) throw new IllegalArgumentException("bid is not pending");
        // A bid can be accepted only while it is pending and its request has bids; a SUBMITTED
        // request has none to accept.
        if (status(q) != HAS_BIDS && status(q) != HAS_ENOUGH_BIDS) throw new IllegalArgumentException("request is not open (status " + status(q) + ")");
        long winner = b.get("driver_id").getAsLong();
        for (JsonObject x : bids.values()) {
            if (!x.get("req_id").getAsString().equals(q.get("_id").getAsString()) || x.get("status").getAsInt() != BID_PENDING) continue;
            // Every other pending bid on the request becomes BID_LOST and its driver gets a
            // BID_REJECTED push; bids already cancelled or lost are left alone.
            boolean won = x == b;
            x.addProperty("status", won ? BID_ACCEPTED : BID_LOST);
            x.addProperty("updated_at", now());
            if (!won) push(x.get("driver_id").getAsLong(), BID_REJECTED, "Bid not accepted", "لم يتم قبول العرض",
                    "Order #" + q.get("order_id").getAsInt() + " went to another driver", "الطلب #" + q.get("order_id").getAsInt() + " ذهب لسائق آخر");
        }
        double amount = b.get("amount").getAsDouble();
        q.addProperty("driver_id", winner);
        q.addProperty("accepted_bid", money(amount));
        // The winning amount becomes the delivery fee, used later for the invoice total and the
        // commission; accepted_bid holds the same amount as two-decimal text.
        q.addProperty("delivery_charges", amount);
        q.addProperty("nofBids", 0);
        setStatus(q, ACCEPTED);
        push(winner, ACCEPTED, "Bid accepted", "تم قبول العرض",
                "Order #" + q.get("order_id").getAsInt() + " is yours", "الطلب #" + q.get("order_id").getAsInt() + " لك");
        return o("request", reqOut(q, false));
    }

    JsonObject ctlRejectBid(JsonObject a) {
        JsonObject b = bidArg(a);
        if (b.get("status").getAsInt() != BID_PENDING) throw new IllegalArgumentException("bid is not pending");
        JsonObject q = requests.get(b.get("req_id").getAsString());
        b.addProperty("status", BID_LOST);
        b.addProperty("updated_at", now());
        int left = pendingBids(q.get("_id").getAsString());
        q.addProperty("nofBids", left);
        // As in cancelBid, a request left with no pending bids falls back to SUBMITTED.
        if (left == 0 && (status(q) == HAS_BIDS || status(q) == HAS_ENOUGH_BIDS)) setStatus(q, SUBMITTED);
        push(b.get("driver_id").getAsLong(), BID_REJECTED, "Bid rejected", "تم رفض العرض",
                "The customer rejected your offer for order #" + q.get("order_id").getAsInt(), "رفض العميل عرضك للطلب #" + q.get("order_id").getAsInt());
        return o("request", reqOut(q, false));
    }

    /**
     * Ends the pending bids of a cancelled request and pushes the status to their drivers; an open request also
     * leaves the lists of the other online drivers, so they get the push too.
     */
    private void closeBids(JsonObject q, int pushStatus, String en, String ar) {
        // The told set keeps a driver from getting a second push when they bid and are also
        // online.
        java.util.Set<Long> told = new java.util.HashSet<>();
        for (JsonObject x : bids.values()) {
            if (!x.get("req_id").getAsString().equals(q.get("_id").getAsString()) || x.get("status").getAsInt() != BID_PENDING) continue;
            x.addProperty("status", BID_CLOSED);
            x.addProperty("updated_at", now());
            told.add(x.get("driver_id").getAsLong());
            push(x.get("driver_id").getAsLong(), pushStatus, en, ar, "Order #" + q.get("order_id").getAsInt(), "الطلب #" + q.get("order_id").getAsInt());
        }
        q.addProperty("nofBids", 0);
        // The status read here must still be the one from before the cancellation; both callers
        // run closeBids before setStatus, otherwise online drivers without a bid would not be
        // told.
        if (status(q) > HAS_ENOUGH_BIDS) return;
        for (JsonObject d : drivers.values())
            if (d.get("online").getAsInt() == 1 && told.add(d.get("id").getAsLong()))
                push(d.get("id").getAsLong(), pushStatus, en, ar, "Order #" + q.get("order_id").getAsInt(), "الطلب #" + q.get("order_id").getAsInt());
    }

    JsonObject ctlCancelRequest(JsonObject a) {
        JsonObject q = reqArg(a, "req_id");
        int s = status(q);
        // An open request is cancelled at once. An order in progress only gets the
        // cancellation_requested flag, and the driver answers through acceptCancel or
        // rejectCancel. A finished one throws.
        if (s <= HAS_ENOUGH_BIDS) {
            closeBids(q, CANCELLED_BY_CUSTOMER, "Order cancelled by the customer", "ألغى العميل الطلب");
            setStatus(q, CANCELLED_BY_CUSTOMER);
        } else if (s <= ARRIVED_TO_CLIENT) {
            q.addProperty("cancellation_requested", 1);
            q.addProperty("updated_at", now());
            // The flag is also written under the assigned driver's node in the shared tree, where
            // answerCancel resets it.
            db.set("drivers/" + driverOf(q) + "/cancel_request", new JsonPrimitive(1));
        } else throw new IllegalArgumentException("request is already finished (status " + s + ")");
        return o("request", reqOut(q, false));
    }

    JsonObject ctlOfficeCancel(JsonObject a) {
        JsonObject q = reqArg(a, "req_id");
        int s = status(q);
        // The office can cancel at any status up to ARRIVED_TO_CLIENT, unlike the customer, whose
        // cancellation of an order in progress needs the driver's consent.
        if (s > ARRIVED_TO_CLIENT) throw new IllegalArgumentException("request is already finished (status " + s + ")");
        closeBids(q, CANCELLED_BY_OFFICE, "Order cancelled by the office", "ألغى المكتب الطلب");
        Long owner = driverOf(q);
        // A driver who already holds the order gets the push here, since closeBids only reaches
        // pending bidders and, for open requests, online drivers.
        if (owner != null && s >= ACCEPTED)
            push(owner, CANCELLED_BY_OFFICE, "Order cancelled by the office", "ألغى المكتب الطلب",
                    "Order #" + q.get("order_id").getAsInt(), "الطلب #" + q.get("order_id").getAsInt());
        q.addProperty("cancellation_requested", 0);
        setStatus(q, CANCELLED_BY_OFFICE);
        return o("request", reqOut(q, false));
    }

    JsonObject ctlNewRequest(JsonObject a) {
        // Reusing an existing _id is refused; without an _id, newRequestRecord makes a new one.
        if (a.has("_id") && requests.containsKey(a.get("_id").getAsString())) throw new IllegalArgumentException("_id already used");
        JsonObject q = newRequestRecord(a, now());
        requests.put(q.get("_id").getAsString(), q);
        JsonArray notified = new JsonArray();
        for (JsonObject d : drivers.values()) {
            if (d.get("online").getAsInt() != 1) continue;
            long id = d.get("id").getAsLong();
            // Each online driver gets the new_request flag in the shared tree and a push titled
            // with the store name; the reply lists the ids of the drivers told.
            db.set("drivers/" + id + "/new_request", new JsonPrimitive(1));
            push(id, SUBMITTED, "New order", "طلب جديد", q.get("store_name").getAsString(), q.get("store_name").getAsString());
            notified.add(id);
        }
        return o("request", reqOut(q, false), "notified", notified);
    }

    JsonObject ctlChat(JsonObject a) {
        JsonObject q = reqArg(a, "order_id");
        JsonElement m = a.get("msg");
        if (m == null || m.isJsonNull() || m.getAsString().isEmpty()) throw new IllegalArgumentException("msg is required");
        // The new message goes under chat/<order_id>/<key> with the sender id "c" plus the client
        // id and a millisecond timestamp; the key and full path are returned.
        String key = db.pushKey();
        int orderId = q.get("order_id").getAsInt();
        db.set("chat/" + orderId + "/" + key, o("id", "c" + q.get("client_id").getAsLong(), "msg", m.getAsString(), "type", "",
                "media_type", "text", "url", "", "message_type", 0, "timestamp", System.currentTimeMillis()));
        return o("key", key, "path", "chat/" + orderId + "/" + key);
    }
}
