// A stand-in for the vendor's server, which can't be had here. It answers the app's POSTs at /api
// from a JSON data file, keeps orders, one-time codes and loyalty points in memory while it runs,
// serves item images at /images/<name> and a payment page at /pay that never takes a payment.
// Only the JDK's com.sun.net.httpserver and Gson are used.
package stubserver;

import com.google.gson.*;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.*;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.*;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class VendorServer {
    private final HttpServer http;
    private final ExecutorService pool;
    private final File imagesDir;
    final JsonObject data;
    final Map<String, Integer> points = new HashMap<String, Integer>();   // by lower-case email
    final Map<String, String> otps = new HashMap<String, String>();       // "vendor|mobile" -> code
    final Map<String, String> lastOtps = new HashMap<String, String>();   // mobile -> last code issued
    final List<Map<String, Object>> orders = new ArrayList<Map<String, Object>>();
    private final Map<String, JsonObject> lastRequests = new HashMap<String, JsonObject>();
    final Random random = new SecureRandom();
    private final Orders orderDesk = new Orders(this);

    /** Shop settings the app reads, with the value used when a shop's data leaves one out.
     *  The first five are also the whole settings block of a vendor with outlets. */
    static final String[][] DEFAULTS = {
        {"button_text_color", "#FFFFFF"}, {"header_color", "#2E7D32"}, {"business_desc", ""},
        {"payment_gateway", "0"}, {"about_this_app", ""},
        {"item_img_status", "true"}, {"min_order_amt", "0"}, {"delivery_charge", "0"},
        {"free_delivery_min_amt", "0"}, {"email", ""}, {"phone", ""}, {"alt_phone", ""}, {"address", ""},
        {"available_offers", "0"}, {"pickup_points_enabled", "0"}, {"cod_enabled", "1"},
        {"timeslot_enabled", "0"}, {"veg_non_veg_display", "0"}, {"restricted_access_enabled", "0"},
        {"loyalty_redeem_threshold", "0"}, {"max_redemption_allowed", "0"}, {"loyalty_points_enabled", "0"},
        {"super_category_enabled", "0"}, {"variant_enabled", "0"}, {"colour_enabled", "0"},
        {"available_item_qty_enabled", "0"}, {"default_item_view", "1"}};

    private VendorServer(int port, File dataFile) throws IOException {
        String text = new String(Files.readAllBytes(dataFile.toPath()), StandardCharsets.UTF_8);
        data = JsonParser.parseString(text).getAsJsonObject();
        JsonObject customers = data.has("customers") ? data.getAsJsonObject("customers") : new JsonObject();
        for (Map.Entry<String, JsonElement> c : customers.entrySet()) {
            points.put(c.getKey().trim().toLowerCase(), c.getValue().getAsInt());
        }
        imagesDir = new File(dataFile.getAbsoluteFile().getParentFile(), "images");
        http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        http.createContext("/api", this::handleApi);
        http.createContext("/images/", this::handleImage);
        http.createContext("/pay", this::handlePay);
        pool = Executors.newFixedThreadPool(4);
        http.setExecutor(pool);
    }

    /** Starts a server on 127.0.0.1:port (0 picks a free port, see {@link #port()}) with the given data file. */
    public static VendorServer start(int port, String dataPath) throws IOException {
        VendorServer server = new VendorServer(port, new File(dataPath));
        server.http.start();
        return server;
    }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
    }

    public static void main(String[] args) throws IOException {
        int port = Integer.getInteger("stub.port", 8765);
        String dataPath = System.getProperty("stub.data", "stubs/server/data.json");
        VendorServer server = start(port, dataPath);
        System.out.println("Vendor stand-in listening on " + server.apiUrl());
        System.out.println("Data: " + new File(dataPath).getAbsolutePath());
    }

    // ---- accessors for tests ----

    public int port() { return http.getAddress().getPort(); }

    public String apiUrl() { return "http://localhost:" + port() + "/api"; }

    /** Copies of the kept orders: the getCustOrders keys (items as a list of maps) plus vendor_id,
     *  customer_name, customer_phone, customer_email, customer_city, items_total, redeem_points,
     *  delivery_charge, earned_points and session_id. */
    public synchronized List<Map<String, Object>> orders() {
        List<Map<String, Object>> copy = new ArrayList<Map<String, Object>>();
        for (Map<String, Object> o : orders) {
            Map<String, Object> c = new LinkedHashMap<String, Object>(o);
            List<Map<String, String>> lines = new ArrayList<Map<String, String>>();
            for (Map<String, String> l : Orders.lines(o)) lines.add(new LinkedHashMap<String, String>(l));
            c.put("items", lines);
            copy.add(c);
        }
        return copy;
    }

    public synchronized int loyaltyPoints(String email) {
        Integer p = points.get(email == null ? "" : email.trim().toLowerCase());
        return p == null ? 0 : p;
    }

    /** The last one-time code issued for this mobile number (for any vendor), or null. */
    public synchronized String lastOtp(String mobile) { return lastOtps.get(mobile); }

    /** The last body received with this action, as parsed JSON, or null. */
    public synchronized JsonObject lastRequest(String action) {
        JsonObject r = lastRequests.get(action);
        return r == null ? null : r.deepCopy();
    }

    // ---- HTTP ----

    private void handleApi(HttpExchange ex) throws IOException {
        if (!"POST".equals(ex.getRequestMethod())) {
            send(ex, 405, "text/plain; charset=UTF-8", "POST a JSON body with an \"action\".");
            return;
        }
        String body = new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8);
        JsonObject reply;
        try {
            reply = dispatch(body);
        } catch (RuntimeException e) {
            reply = status(1, "The server could not handle this request: " + e);
        }
        JsonObject root = new JsonObject();
        root.add("response", reply);
        send(ex, 200, "application/json; charset=UTF-8", new GsonBuilder().disableHtmlEscaping().create().toJson(root));
    }

    private void handleImage(HttpExchange ex) throws IOException {
        String name = ex.getRequestURI().getPath().substring("/images/".length());
        File f = new File(imagesDir, name);
        if (!name.matches("[A-Za-z0-9_.-]+") || name.contains("..") || !f.isFile()) {
            send(ex, 404, "text/plain; charset=UTF-8", "No such image: " + name);
            return;
        }
        byte[] png = Files.readAllBytes(f.toPath());
        ex.getResponseHeaders().set("Content-Type", "image/png");
        ex.sendResponseHeaders(200, png.length);
        OutputStream out = ex.getResponseBody();
        out.write(png);
        out.close();
    }

    private void handlePay(HttpExchange ex) throws IOException {
        String query = ex.getRequestURI().getQuery();
        String sid = "";
        for (String part : (query == null ? "" : query).split("&")) {
            if (part.startsWith("sid=")) sid = part.substring(4);
        }
        String code = null;
        synchronized (this) {
            for (Map<String, Object> o : orders) {
                if (!sid.isEmpty() && sid.equals(o.get("session_id"))) code = (String) o.get("order_code");
            }
        }
        String what = code == null ? "No order is waiting for this payment session."
                : "Order " + code + " stays pending.";
        send(ex, 200, "text/html; charset=UTF-8", "<!DOCTYPE html><html><head><meta charset=\"utf-8\">"
                + "<title>Payment</title></head><body><h1>Payment not made</h1>"
                + "<p>This is the stand-in for the payment service: no payment can be made here. "
                + esc(what) + "</p></body></html>");
    }

    private static void send(HttpExchange ex, int code, String type, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, bytes.length);
        OutputStream out = ex.getResponseBody();
        out.write(bytes);
        out.close();
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        byte[] chunk = new byte[8192];
        for (int n; (n = in.read(chunk)) > 0; ) buf.write(chunk, 0, n);
        return buf.toByteArray();
    }

    private static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    // ---- actions ----

    synchronized JsonObject dispatch(String body) {
        JsonObject req;
        try {
            req = JsonParser.parseString(body).getAsJsonObject();
        } catch (RuntimeException e) {
            return status(1, "The request is not a JSON object.");
        }
        String action = s(req, "action");
        lastRequests.put(action, req);
        if (action.equals("app_initialize")) return appInitialize(req);
        if (action.equals("getCustOrders")) return orderDesk.customerOrders(req);
        if (action.equals("custOrderReceived")) return orderDesk.received(req);
        if (action.equals("getCustomerLoyaltyPoints")) return loyaltyPoints(req);
        boolean orderAction = action.equals("saveOrderDetails") || action.equals("pgCheckOrderDetails");
        JsonObject shop = shop(s(req, "vendor_id"));
        if (orderAction) return orderDesk.place(req, shop, action.equals("pgCheckOrderDetails"));
        if (action.equals("getCategoriesWithItems") || action.equals("getOffers") || action.equals("getTimeSlots")
                || action.equals("verifyRestrictedAccessCode") || action.equals("validateCustomerMobileNumber")
                || action.equals("verifyCustomerOTP")) {
            if (shop == null) return status(1, "Unknown shop: " + s(req, "vendor_id"));
        }
        if (action.equals("getCategoriesWithItems")) return catalogue(shop);
        if (action.equals("getOffers")) {
            return withData(status(0, "OK"), "custom_offers", strings(list(shop, "custom_offers")));
        }
        if (action.equals("getTimeSlots")) return orderDesk.timeSlots(req, shop);
        if (action.equals("verifyRestrictedAccessCode")) {
            String code = s(shop, "access_code");
            if (!code.isEmpty() && code.equals(s(req, "access_code").trim())) return status(0, "Access granted.");
            return status(1, "Invalid access code");
        }
        if (action.equals("validateCustomerMobileNumber")) return issueOtp(req);
        if (action.equals("verifyCustomerOTP")) {
            String key = s(req, "vendor_id") + "|" + s(req, "mobile_no").trim();
            String expected = otps.get(key);
            if (expected != null && expected.equals(s(req, "otp").trim())) {
                otps.remove(key);
                return status(0, "Your mobile number is verified.");
            }
            return status(1, "Invalid OTP");
        }
        return status(1, "Unknown action: " + action);
    }

    private JsonObject appInitialize(JsonObject req) {
        String id = s(req, "vendor_id");
        JsonObject v = vendor(id);
        if (v == null) return status(1, "Access refused: vendor " + id + " is not served here.");
        String version = s(req, "app_version");
        String min = s(data, "min_app_version");
        if (!version.isEmpty() && compareVersions(version, min) < 0) {
            return status(2, "This version of the app is too old. Please update to version " + min + " or later.");
        }
        boolean parent = v.has("outlets");
        JsonObject r = status(0, "OK");
        JsonObject d = settings(v);
        if (d.get("payment_gateway").getAsString().equals("1")) {
            String payUrl = "http://localhost:" + port() + "/pay";
            d.addProperty("pu", Base64.getEncoder().encodeToString(payUrl.getBytes(StandardCharsets.UTF_8)));
        }
        if (parent) {
            r.addProperty("sub_vendor_exists", "1");
            JsonArray cities = new JsonArray();
            for (Map.Entry<String, JsonElement> c : v.getAsJsonObject("outlets").entrySet()) {
                JsonArray areas = new JsonArray();
                for (Map.Entry<String, JsonElement> a : c.getValue().getAsJsonObject().entrySet()) {
                    JsonArray vendors = new JsonArray();
                    for (JsonElement outletId : a.getValue().getAsJsonArray()) {
                        JsonObject outlet = vendor(outletId.getAsString());
                        if (outlet == null) continue;
                        JsonObject row = new JsonObject();
                        row.addProperty("vendor_id", outletId.getAsString());
                        row.addProperty("shop_name", s(outlet, "shop_name"));
                        row.addProperty("shop_address", settings(outlet).get("address").getAsString());
                        vendors.add(row);
                    }
                    JsonObject area = new JsonObject();
                    area.addProperty("area_name", a.getKey());
                    area.add("vendors", vendors);
                    areas.add(area);
                }
                JsonObject city = new JsonObject();
                city.addProperty("city_name", c.getKey());
                city.add("areas", areas);
                cities.add(city);
            }
            JsonObject sub = new JsonObject();
            sub.add("cities", cities);
            r.add("sub_vendors", sub);
        } else {
            r.addProperty("sub_vendor_exists", "0");
            d.add("cities", strings(list(v, "cities")));
            if (d.get("pickup_points_enabled").getAsString().equals("1")) {
                d.add("pickup_points", strings(list(v, "pickup_points")));
            }
        }
        r.add("data", d);
        return r;
    }

    private JsonObject catalogue(JsonObject shop) {
        JsonArray categories = new JsonArray();
        for (JsonElement ce : list(shop, "categories")) {
            JsonObject c = ce.getAsJsonObject();
            JsonObject out = new JsonObject();
            out.addProperty("category_id", s(c, "category_id"));
            out.addProperty("category_name", s(c, "category_name"));
            out.addProperty("offer_title", s(c, "offer_title"));
            out.addProperty("category_note", s(c, "category_note"));
            out.addProperty("pieces_per_unit_enabled", s(c, "pieces_per_unit_enabled", "0"));
            out.addProperty("pre_book", s(c, "pre_book", "0"));
            JsonArray items = new JsonArray();
            for (JsonElement ie : list(c, "items")) items.add(item(ie.getAsJsonObject()));
            out.add("items", items);
            categories.add(out);
        }
        JsonObject r = withData(status(0, "OK"), "categories", categories);
        r.getAsJsonObject("data").add("cat_super_categories", strings(list(shop, "super_categories")));
        return r;
    }

    private JsonObject item(JsonObject it) {
        JsonObject out = new JsonObject();
        String[][] keys = {{"item_id", ""}, {"item_name", ""}, {"item_description", ""}, {"item_reg_price", "0"},
            {"item_offer_price", "0"}, {"item_unit", ""}, {"item_purchase_unit", s(it, "item_unit")},
            {"min_qty", "1"}, {"step_increment", "1"}, {"item_img_url", ""}, {"pieces_per_unit", "1"},
            {"veg_non_veg_status", "0"}, {"available_item_quantity", "0"}};
        for (String[] k : keys) out.addProperty(k[0], s(it, k[0], k[1]));
        out.addProperty("item_img_url", imageUrl(out.get("item_img_url").getAsString()));
        JsonArray images = new JsonArray();
        for (JsonElement name : list(it, "additional_images")) {
            JsonObject img = new JsonObject();
            img.addProperty("additional_img", imageUrl(name.getAsString()));
            images.add(img);
        }
        out.add("item_additional_images", images);
        out.add("item_variants", strings(list(it, "item_variants")));
        return out;
    }

    private String imageUrl(String name) {
        return name.isEmpty() ? "" : "http://localhost:" + port() + "/images/" + name;
    }

    private JsonObject loyaltyPoints(JsonObject req) {
        String email = s(req, "customerEmail").trim().toLowerCase();
        if (email.isEmpty()) return status(1, "Please give your email address to see your points.");
        JsonObject r = status(0, "OK");
        Integer p = points.get(email);
        r.addProperty("customer_loyalty_points", String.valueOf(p == null ? 0 : p));
        return r;
    }

    private JsonObject issueOtp(JsonObject req) {
        String mobile = s(req, "mobile_no").trim();
        if (!mobile.matches("\\d{10}")) return status(1, "Please enter a valid 10-digit mobile number.");
        String code = String.valueOf(1000 + random.nextInt(9000));
        otps.put(s(req, "vendor_id") + "|" + mobile, code);
        lastOtps.put(mobile, code);
        System.out.println("OTP for " + mobile + ": " + code);
        return status(0, "A one-time code has been sent to " + mobile + ".");
    }

    // ---- data helpers ----

    JsonObject vendor(String id) {
        JsonObject vendors = data.getAsJsonObject("vendors");
        JsonElement v = vendors == null || id == null ? null : vendors.get(id);
        return v != null && v.isJsonObject() ? v.getAsJsonObject() : null;
    }

    /** The vendor if it is a shop (has no outlets), else null. */
    JsonObject shop(String id) {
        JsonObject v = vendor(id);
        return v == null || v.has("outlets") ? null : v;
    }

    /** The vendor's settings over the defaults, all as strings. */
    static JsonObject settings(JsonObject v) {
        JsonObject given = v.has("settings") ? v.getAsJsonObject("settings") : new JsonObject();
        JsonObject out = new JsonObject();
        int n = v.has("outlets") ? 5 : DEFAULTS.length;
        for (int i = 0; i < n; i++) out.addProperty(DEFAULTS[i][0], s(given, DEFAULTS[i][0], DEFAULTS[i][1]));
        for (Map.Entry<String, JsonElement> e : given.entrySet()) out.add(e.getKey(), strings(e.getValue()));
        return out;
    }

    static JsonArray list(JsonObject o, String key) {
        JsonElement e = o == null ? null : o.get(key);
        return e != null && e.isJsonArray() ? e.getAsJsonArray() : new JsonArray();
    }

    static String s(JsonObject o, String key) { return s(o, key, ""); }

    static String s(JsonObject o, String key, String def) {
        JsonElement e = o == null ? null : o.get(key);
        if (e == null || e.isJsonNull()) return def;
        return e.isJsonPrimitive() ? e.getAsString() : e.toString();
    }

    /** A copy with every number and boolean turned into a string (the app compares flags as strings). */
    static <T extends JsonElement> T strings(T e) {
        JsonElement out;
        if (e.isJsonArray()) {
            JsonArray a = new JsonArray();
            for (JsonElement x : e.getAsJsonArray()) a.add(strings(x));
            out = a;
        } else if (e.isJsonObject()) {
            JsonObject o = new JsonObject();
            for (Map.Entry<String, JsonElement> x : e.getAsJsonObject().entrySet()) o.add(x.getKey(), strings(x.getValue()));
            out = o;
        } else if (e.isJsonPrimitive()) {
            out = new JsonPrimitive(e.getAsString());
        } else {
            out = new JsonPrimitive("");
        }
        @SuppressWarnings("unchecked") T t = (T) out;
        return t;
    }

    static JsonObject status(int code, String msg) {
        JsonObject r = new JsonObject();
        r.addProperty("status_code", code);
        r.addProperty("status_msg", msg);
        return r;
    }

    static JsonObject withData(JsonObject r, String key, JsonElement value) {
        JsonObject d = new JsonObject();
        d.add(key, value);
        r.add("data", d);
        return r;
    }

    /** Compares dotted versions by their numbers ("1.10" > "1.9"); a missing part counts as 0. */
    static int compareVersions(String a, String b) {
        String[] x = a.trim().split("\\."), y = b.trim().split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            long p = i < x.length ? leadingNumber(x[i]) : 0, q = i < y.length ? leadingNumber(y[i]) : 0;
            if (p != q) return p < q ? -1 : 1;
        }
        return 0;
    }

    private static long leadingNumber(String s) {
        int end = 0;
        while (end < s.length() && end < 18 && Character.isDigit(s.charAt(end))) end++;
        return end == 0 ? 0 : Long.parseLong(s.substring(0, end));
    }
}
