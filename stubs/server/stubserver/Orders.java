// Part of the stand-in for the vendor's server, which can't be had here: checks and keeps orders
// (saveOrderDetails, pgCheckOrderDetails), lists them (getCustOrders), marks them received
// (custOrderReceived) and offers delivery time slots (getTimeSlots). Called by VendorServer while
// it holds its lock.
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.text.*;
import java.util.*;

import static stubserver.VendorServer.*;

class Orders {
    /** The keys of each order in the getCustOrders reply (besides "items"). */
    static final String[] ORDER_KEYS = {"order_date", "order_status", "total_amt", "order_id", "order_code",
        "order_delivery_date", "order_delivery_time", "delivery_option_type", "pickup_point_name", "cancel_reason",
        "special_instructions", "cust_address", "order_confirm_button", "shop_name", "transaction_type",
        "transaction_id", "requested_delivery_date", "start_tms", "end_tms"};
    static final String[] LINE_KEYS = {"item_name", "item_reg_price", "item_offer_price", "item_qty", "item_unit",
        "item_total_price"};

    private final VendorServer server;

    Orders(VendorServer server) { this.server = server; }

    JsonObject place(JsonObject req, JsonObject shop, boolean online) {
        if (shop == null) return reply(3, "This shop is not available.", 1, online);
        String shopName = s(shop, "shop_name");
        if (s(shop, "shop_open").equals("false") || s(shop, "shop_open").equals("0")) {
            return reply(3, shopName + " is not taking orders at the moment. Please try again later.", 1, online);
        }
        JsonObject set = settings(shop);
        boolean track = set.get("available_item_qty_enabled").getAsString().equals("1");
        JsonArray corrected = new JsonArray();
        List<Map<String, String>> lines = new ArrayList<Map<String, String>>();
        List<Object[]> stock = new ArrayList<Object[]>();    // {catalogue object, stock key, qty}
        boolean changed = false;
        double itemsTotal = 0;
        for (JsonElement le : list(req, "order_items")) {
            JsonObject l = le.isJsonObject() ? le.getAsJsonObject() : new JsonObject();
            String itemId = s(l, "item_id");
            JsonObject item = findItem(shop, itemId);
            if (item == null) { changed = true; continue; }    // left out: the app drops it from the cart
            JsonObject priced = item;
            String[] k = {"item_reg_price", "item_offer_price", "available_item_quantity"};
            String name = s(item, "item_name");
            if (l.has("id_variant") || l.has("id_colour")) {
                JsonObject[] vc = findColour(item, s(l, "id_variant"), s(l, "id_colour"));
                if (vc == null) {
                    changed = true;
                } else {
                    priced = vc[1];
                    k = new String[] {"reg_price", "offer_price", "available_qty"};
                    name += " (" + s(vc[0], "variant_name") + ", " + s(vc[1], "colour_name") + ")";
                }
            }
            double reg = num(s(priced, k[0])), offer = num(s(priced, k[1])), qty = num(s(l, "item_qty"));
            if (Math.abs(reg - num(s(l, "item_reg_price"))) > 0.005 || Math.abs(offer - num(s(l, "item_offer_price"))) > 0.005
                    || qty <= 0) {
                changed = true;
            }
            if (track && qty > num(s(priced, k[2]))) {
                qty = Math.max(0, num(s(priced, k[2])));
                changed = true;
            }
            if (qty <= 0) continue;                            // sold out: left out of the corrected list
            double total = round((offer == 0 ? reg : offer) * qty);
            itemsTotal = round(itemsTotal + total);
            JsonObject c = new JsonObject();
            c.addProperty("item_id", itemId);
            c.addProperty("item_reg_price", fmt(reg));
            c.addProperty("item_offer_price", fmt(offer));
            c.addProperty("item_qty", fmt(qty));
            c.addProperty("item_total_price", fmt(total));
            corrected.add(c);
            Map<String, String> line = new LinkedHashMap<String, String>();
            line.put("item_id", itemId);
            line.put("id_variant", s(l, "id_variant"));
            line.put("id_colour", s(l, "id_colour"));
            line.put("item_name", name);
            line.put("item_reg_price", fmt(reg));
            line.put("item_offer_price", fmt(offer));
            line.put("item_qty", fmt(qty));
            line.put("item_unit", s(item, "item_unit"));
            line.put("item_total_price", fmt(total));
            lines.add(line);
            stock.add(new Object[] {priced, k[2], qty});
        }
        if (changed) {
            JsonObject r = reply(1, "Some prices or stock in your basket have changed. Please check your basket and order again.",
                    0, online);
            r.add("order_items", corrected);
            return r;
        }
        if (lines.isEmpty()) return reply(4, "Your basket is empty.", 0, online);
        String email = s(req, "customer_email").trim();
        if (s(req, "customer_name").trim().isEmpty() || s(req, "customer_phone").trim().isEmpty() || email.isEmpty()) {
            return reply(4, "Please give your name, mobile number and email address.", 0, online);
        }
        if (online && !set.get("payment_gateway").getAsString().equals("1")) {
            return reply(4, shopName + " does not take online payments.", 0, online);
        }
        if (!online && !set.get("cod_enabled").getAsString().equals("1")) {
            return reply(4, shopName + " does not take cash on delivery. Please pay online.", 0, online);
        }
        boolean pickup = s(req, "delivery_option_type").equalsIgnoreCase("pickup");
        String pickupName = "";
        double charge = 0;
        String[] slot = {"", ""};
        String date = "";
        if (pickup) {
            for (JsonElement p : list(shop, "pickup_points")) {
                if (s(p.getAsJsonObject(), "id_pickup_point").equals(s(req, "pickup_point"))) {
                    pickupName = s(p.getAsJsonObject(), "pickup_point_name");
                }
            }
            if (pickupName.isEmpty() || !set.get("pickup_points_enabled").getAsString().equals("1")) {
                return reply(4, "Please choose one of the shop's pickup points.", 0, online);
            }
        } else {
            double min = num(set.get("min_order_amt").getAsString());
            if (itemsTotal < min) return reply(4, "The minimum order for delivery is Rs " + fmt(min) + ".", 0, online);
            if (itemsTotal < num(set.get("free_delivery_min_amt").getAsString())) {
                charge = num(set.get("delivery_charge").getAsString());
            }
            JsonObject area = findArea(shop, s(req, "customer_area_id"));
            if (area != null) charge += num(s(area, "additional_delivery_charge"));
            String slotId = s(req, "id_delivery_timeslot");
            if (!slotId.isEmpty()) {
                JsonObject found = null;
                for (JsonElement t : list(shop, "time_slots")) {
                    if (s(t.getAsJsonObject(), "id_vendor_timeslot").equals(slotId)) found = t.getAsJsonObject();
                }
                if (found == null) return reply(4, "Please choose one of the offered delivery time slots.", 0, online);
                slot = new String[] {s(found, "start_tms"), s(found, "end_tms")};
                date = s(req, "delivery_date");
            }
        }
        boolean loyalty = set.get("loyalty_points_enabled").getAsString().equals("1");
        String key = email.toLowerCase();
        int balance = server.points.containsKey(key) ? server.points.get(key) : 0;
        int redeem = 0;
        if (loyalty) {
            redeem = (int) Math.max(0, Math.min(Math.min(num(s(req, "redeem_points")), balance),
                    Math.min(num(set.get("max_redemption_allowed").getAsString()), Math.floor(itemsTotal))));
        }
        int earned = loyalty ? (int) (itemsTotal / 100) : 0;
        double payable = round(itemsTotal - redeem + charge);

        int id = server.orders.size() + 1;
        String code = "ORD" + (1000 + id);
        Map<String, Object> o = new LinkedHashMap<String, Object>();
        o.put("order_date", new SimpleDateFormat("dd-MM-yyyy hh:mm a", Locale.US).format(new Date()));
        o.put("order_status", online ? "Pending" : "Placed");
        o.put("total_amt", fmt(payable));
        o.put("order_id", String.valueOf(id));
        o.put("order_code", code);
        o.put("order_delivery_date", "");
        o.put("order_delivery_time", "");
        o.put("delivery_option_type", pickup ? "Pickup" : "Delivery");
        o.put("pickup_point_name", pickupName);
        o.put("cancel_reason", "");
        o.put("special_instructions", s(req, "special_instructions"));
        o.put("cust_address", s(req, "customer_address"));
        o.put("order_confirm_button", online ? "" : "Received");
        o.put("shop_name", shopName);
        o.put("transaction_type", online ? "Online Payment" : "Cash On Delivery");
        o.put("transaction_id", "");
        o.put("requested_delivery_date", date);
        o.put("start_tms", slot[0]);
        o.put("end_tms", slot[1]);
        o.put("items", lines);
        o.put("vendor_id", s(req, "vendor_id"));
        o.put("customer_name", s(req, "customer_name"));
        o.put("customer_phone", s(req, "customer_phone"));
        o.put("customer_email", email);
        o.put("customer_city", s(req, "customer_city"));
        o.put("items_total", fmt(itemsTotal));
        o.put("redeem_points", String.valueOf(redeem));
        o.put("delivery_charge", fmt(charge));
        o.put("earned_points", online ? "0" : String.valueOf(earned));
        String sid = "";
        if (online) {
            // Payment never completes here, so stock and points stay untouched while it is pending.
            sid = Long.toHexString(server.random.nextLong() & Long.MAX_VALUE) + Long.toHexString(System.nanoTime());
            o.put("session_id", sid);
            server.orders.add(o);
            JsonObject r = reply(0, "Order " + code + " is waiting for your payment of Rs " + fmt(payable) + ".", 0, true);
            r.addProperty("session_id", sid);
            return r;
        }
        o.put("session_id", sid);
        server.orders.add(o);
        if (loyalty) server.points.put(key, balance - redeem + earned);
        if (track) {
            for (Object[] st : stock) {
                JsonObject target = (JsonObject) st[0];
                target.addProperty((String) st[1], fmt(Math.max(0, num(s(target, (String) st[1])) - (Double) st[2])));
            }
        }
        return reply(0, "Thank you! Your order " + code + " has been placed. Amount to pay: Rs " + fmt(payable) + ".", 0, false);
    }

    /** Order replies always carry shop_status, and session_id when the customer pays online. */
    private static JsonObject reply(int code, String msg, int shopStatus, boolean online) {
        JsonObject r = status(code, msg);
        r.addProperty("shop_status", shopStatus);
        if (online) r.addProperty("session_id", "");
        return r;
    }

    JsonObject timeSlots(JsonObject req, JsonObject shop) {
        if (!settings(shop).get("timeslot_enabled").getAsString().equals("1")) {
            return status(1, "This shop does not offer delivery time slots.");
        }
        int first = 0;    // a pre-booked category is delivered from tomorrow on
        for (JsonElement id : list(req, "category_ids")) {
            if (id.isJsonNull()) continue;    // a line added from the search screen has no category
            for (JsonElement c : list(shop, "categories")) {
                if (s(c.getAsJsonObject(), "category_id").equals(id.getAsString())
                        && s(c.getAsJsonObject(), "pre_book").equals("1")) first = 1;
            }
        }
        int days = (int) num(s(shop, "slot_days", "3"));
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DAY_OF_MONTH, first);
        SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MM-yyyy", Locale.US);
        SimpleDateFormat timeFormat = new SimpleDateFormat("hh:mm a", Locale.US);
        Calendar now = Calendar.getInstance();
        int nowMinutes = now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE);
        JsonArray out = new JsonArray();
        for (int i = 0; i < days; i++, day.add(Calendar.DAY_OF_MONTH, 1)) {
            JsonArray open = new JsonArray();
            for (JsonElement t : list(shop, "time_slots")) {
                if (i + first == 0) {    // today: only slots that have not ended yet
                    try {
                        Calendar end = Calendar.getInstance();
                        end.setTime(timeFormat.parse(s(t.getAsJsonObject(), "end_tms")));
                        if (end.get(Calendar.HOUR_OF_DAY) * 60 + end.get(Calendar.MINUTE) <= nowMinutes) continue;
                    } catch (ParseException e) {
                        // an end time in another format is offered as it is
                    }
                }
                open.add(strings(t));
            }
            if (open.size() == 0) continue;
            JsonObject d = new JsonObject();
            d.addProperty("date", dateFormat.format(day.getTime()));
            d.add("slots", open);
            out.add(d);
        }
        if (out.size() == 0) return status(1, "No delivery time slots are available.");
        return withData(status(0, "OK"), "time_slots", out);
    }

    JsonObject customerOrders(JsonObject req) {
        JsonArray out = new JsonArray();
        String vendorId = s(req, "vendor_id");
        String email = s(req, "customer_email").trim();
        Set<String> family = family(vendorId);
        JsonObject r;
        if (family.isEmpty()) {
            r = status(1, "Unknown vendor: " + vendorId);
        } else if (email.isEmpty()) {
            r = status(1, "Please give your email address to see your orders.");
        } else {
            for (int i = server.orders.size() - 1; i >= 0; i--) {    // newest first
                Map<String, Object> o = server.orders.get(i);
                if (!family.contains(o.get("vendor_id")) || !email.equalsIgnoreCase((String) o.get("customer_email"))) continue;
                JsonObject row = new JsonObject();
                for (String k : ORDER_KEYS) row.addProperty(k, String.valueOf(o.get(k)));
                JsonArray items = new JsonArray();
                for (Map<String, String> l : lines(o)) {
                    JsonObject item = new JsonObject();
                    for (String k : LINE_KEYS) item.addProperty(k, l.get(k));
                    items.add(item);
                }
                row.add("items", items);
                out.add(row);
            }
            r = out.size() == 0 ? status(1, "No orders found.") : status(0, "OK");
        }
        return withData(r, "orders", out);
    }

    JsonObject received(JsonObject req) {
        Set<String> family = family(s(req, "vendor_id"));
        String id = s(req, "order_id"), code = s(req, "order_code");
        Map<String, Object> order = null;
        for (Map<String, Object> o : server.orders) {
            boolean match = id.isEmpty() ? code.equals(o.get("order_code")) : id.equals(o.get("order_id"));
            if (match && family.contains(o.get("vendor_id"))) order = o;
        }
        if (order == null) return status(1, "Order not found.");
        String next = s(req, "order_next_action");
        String button = (String) order.get("order_confirm_button");
        if (button.isEmpty() || !button.equals(next)) {
            return status(1, "Order " + order.get("order_code") + " cannot be marked as \"" + next + "\" now.");
        }
        order.put("order_status", next);
        order.put("order_confirm_button", "");
        return status(0, "Thank you! Order " + order.get("order_code") + " is marked as received.");
    }

    /** The vendor's id and, for a vendor with outlets, the outlets' ids; empty for an unknown vendor. */
    private Set<String> family(String vendorId) {
        Set<String> ids = new HashSet<String>();
        JsonObject v = server.vendor(vendorId);
        if (v == null) return ids;
        ids.add(vendorId);
        if (v.has("outlets")) {
            for (Map.Entry<String, JsonElement> city : v.getAsJsonObject("outlets").entrySet()) {
                for (Map.Entry<String, JsonElement> area : city.getValue().getAsJsonObject().entrySet()) {
                    for (JsonElement outlet : area.getValue().getAsJsonArray()) ids.add(outlet.getAsString());
                }
            }
        }
        return ids;
    }

    @SuppressWarnings("unchecked")
    static List<Map<String, String>> lines(Map<String, Object> order) {
        return (List<Map<String, String>>) order.get("items");
    }

    private static JsonObject findItem(JsonObject shop, String itemId) {
        for (JsonElement c : list(shop, "categories")) {
            for (JsonElement i : list(c.getAsJsonObject(), "items")) {
                if (s(i.getAsJsonObject(), "item_id").equals(itemId)) return i.getAsJsonObject();
            }
        }
        return null;
    }

    /** {variant, colour} for the ids (an empty id matches any), or null. */
    private static JsonObject[] findColour(JsonObject item, String variantId, String colourId) {
        for (JsonElement v : list(item, "item_variants")) {
            if (!variantId.isEmpty() && !s(v.getAsJsonObject(), "id_variant").equals(variantId)) continue;
            for (JsonElement c : list(v.getAsJsonObject(), "colours")) {
                if (colourId.isEmpty() || s(c.getAsJsonObject(), "id_colour").equals(colourId)) {
                    return new JsonObject[] {v.getAsJsonObject(), c.getAsJsonObject()};
                }
            }
        }
        return null;
    }

    private static JsonObject findArea(JsonObject shop, String areaId) {
        for (JsonElement c : list(shop, "cities")) {
            for (JsonElement a : list(c.getAsJsonObject(), "areas")) {
                if (s(a.getAsJsonObject(), "id_area").equals(areaId)) return a.getAsJsonObject();
            }
        }
        return null;
    }

    static double num(String s) {
        try {
            double d = Double.parseDouble(s.trim());
            return Double.isNaN(d) || Double.isInfinite(d) ? 0 : d;
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    static double round(double d) { return Math.round(d * 100) / 100.0; }

    static String fmt(double d) {
        return new DecimalFormat("0.##", DecimalFormatSymbols.getInstance(Locale.US)).format(d);
    }
}
