/*
 * Tests placing orders end to end against the server: delivery paid on delivery, pickup, online
 * payment, refused orders and the customer's order list. startShop keeps the served document and
 * the shop in fields, so a test can change a price, remove an item or close the shop and serve
 * again in the middle of a flow. add, checkout, fill, order and orderAgain chain the steps from
 * catalogue to placed order. order goes through the one-time code only when the app asks for it.
 * Checks read the server's recorded orders, the text on screen and the stored basket and catalogue
 * preferences.
 */
package com.garvizo.vendorzapp;

import android.app.Activity;
import android.content.Intent;
import android.support.design.widget.NavigationView;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import com.garvizo.vendorzapp.activity.LandingPage;
import com.garvizo.vendorzapp.activity.MyBasket;
import com.garvizo.vendorzapp.activity.OTP;
import com.garvizo.vendorzapp.activity.OrderItems;
import com.garvizo.vendorzapp.activity.PaymentGateway;
import com.garvizo.vendorzapp.activity.PickupPoints;
import com.garvizo.vendorzapp.activity.UserDetails;
import com.garvizo.vendorzapp.activity.UserOrderDetails;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import host.AppHost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Placing orders paid on delivery, for pickup and online, and the customer's orders. */
public class OrderTest extends AppRun {
    /**
     * Used by fill and by order to fetch the code issued for this number.
     */
    static final String MOBILE = "9876543210";
    /**
     * data is the whole served document and shop is the outlet object inside it; both are set by
     * startShop, and item() and the edits in the tests need them.
     */
    JsonObject data, shop;

    @Test
    public void deliveryOrderPaidOnDeliveryIsPlacedThroughOtpThenStraightFromTheForm() throws Exception {
        Activity a = checkout(add(add(startShop(), "Tomato", 2), "Milk", 1), "continue");
        fill(a, "Ring twice");
        String slot = selected(a, R.id.userdetails_date) + " " + selected(a, R.id.userdetails_time);
        a = order(a);
        // The first order: 2 × 40 for tomato plus 56 for milk = 136, plus 50 for delivery = 186.
        assertTrue(screen(a), screen(a).contains("Thank you! Your order ORD1001 has been placed. Amount to pay: Rs 186."));
        // A placed order removes the stored basket.
        assertFalse(prefs("cart_items").contains("cartItemsString"));
        Map<String, Object> o = server.orders().get(0);
        // The lines are sorted by lines(), so Milk comes before Tomato whatever order the server
        // keeps.
        assertEquals("Milk x1 = 56, Tomato x2 = 80", lines(o));
        assertEquals("136 + 50 = 186", o.get("items_total") + " + " + o.get("delivery_charge") + " = " + o.get("total_amt"));
        assertEquals("Asha 9876543210 asha@example.com Pune: Flat 4, Lane 2, Karve Nagar", o.get("customer_name") + " "
                + o.get("customer_phone") + " " + o.get("customer_email") + " " + o.get("customer_city") + ": " + o.get("cust_address"));
        assertEquals("Ring twice", o.get("special_instructions"));
        // The slot sent with the order must match the date and time that were chosen on the form.
        assertEquals(slot, o.get("requested_delivery_date") + " " + o.get("start_tms") + " - " + o.get("end_tms"));

        // With the mobile verified, the second order goes straight from the form: 2 × 56 = 112,
        // plus 50 = 162, with the form refilled by the app.
        a = orderAgain(clickDialog(a, "continue"), "Leave at the door");    // the mobile is verified now
        assertEquals(UserDetails.class, a.getClass());
        assertTrue(screen(a), screen(a).contains("Thank you! Your order ORD1002 has been placed. Amount to pay: Rs 162."));
        o = server.orders().get(1);
        assertEquals("Milk x2 = 112", lines(o));
        assertEquals("Leave at the door: Flat 4, Lane 2, Karve Nagar", o.get("special_instructions") + ": " + o.get("cust_address"));
    }

    @Test
    public void aNameInAnotherScriptArrivesIntactThroughOtpAndFromTheForm() throws Exception {
        Activity a = checkout(add(startShop(), "Tomato", 3), "continue");
        // Fills the form with empty instructions, then replaces the name with one written in
        // Devanagari.
        fill(a, "");
        ((EditText) a.findViewById(R.id.userdetails_username)).setText("आशा");
        a = orderAgain(clickDialog(order(a), "continue"), "");
        // The name must arrive unchanged both through the code screen and when the form is sent
        // directly.
        assertEquals("आशा आशा", server.orders().get(0).get("customer_name") + " " + server.orders().get(1).get("customer_name"));
    }

    @Test
    public void changedPricesCorrectTheBasketAndReloadTheCatalogue() throws Exception {
        Activity a = add(startShop(), "Tomato", 3);
        // Tomato's regular price rises to 45 on the server while the basket still holds 40, so the
        // order is refused.
        item("101").addProperty("item_reg_price", "45");    // the shop's price changes meanwhile
        serve(data);
        a = checkout(a, "continue");
        fill(a, "");
        a = order(a);
        assertTrue(screen(a), screen(a).contains("Some prices or stock in your basket have changed."));
        assertTrue(server.orders().isEmpty());
        String cart = prefs("cart_items").getString("cartItemsString", "");
        // The refusal rewrites the stored line with the new price and a total of 3 × 45 = 135.
        assertTrue(cart, cart.contains("\"item_reg_price\":\"45\"") && cart.contains("\"total\":\"135\""));
        a = clickDialog(a, "continue");
        assertEquals(MyBasket.class, a.getClass());
        assertTrue(screen(a), screen(a).contains("₹ 135"));
        // The stored catalogue copy of the item also takes the new price.
        assertTrue(prefs("cat_items").getString("individualItemString", "").contains("\"item_reg_price\":\"45\""));
    }

    @Test
    public void anOrderRefusedForItsOnlyLineOpensAnEmptyBasket() throws Exception {
        Activity a = add(startShop(), "Tomato", 3);
        // Removes the first item of the first category, which is the tomato the basket holds.
        shop.getAsJsonArray("categories").get(0).getAsJsonObject().getAsJsonArray("items").remove(0);    // no longer sold
        serve(data);
        a = checkout(a, "continue");
        fill(a, "");
        a = clickDialog(order(a), "continue");
        assertEquals(MyBasket.class, a.getClass());
        // When the only line is refused, the basket opens empty.
        assertShows(a, "Your cart is empty. Please add some items.");
    }

    @Test
    public void aCatalogueReloadThatFailsAfterARefusedOrderKeepsTheStoredCatalogue() throws Exception {
        Activity a = checkout(add(startShop(), "Tomato", 3), "continue");
        fill(a, "");
        // The first order verifies the mobile, so the second one is placed directly from the form.
        a = clickDialog(order(a), "continue");    // the mobile is verified now
        item("103").addProperty("item_reg_price", "60");
        serve(data);
        a = orderAgain(a, "");
        assertTrue(screen(a), screen(a).contains("Some prices or stock in your basket have changed."));
        // The server is stopped after the refusal, so the catalogue reload behind "continue"
        // fails.
        server.stop();
        a = clickDialog(a, "continue");
        assertEquals(UserDetails.class, a.getClass());
        assertShows(a, "Something went wrong. Please try again later.");
        // The failure leaves the form open with an error, and the stored catalogue still holds
        // item 103.
        assertTrue(prefs("cat_items").getString("individualItemString", "").contains("\"103\""));
    }

    @Test
    public void aFailedCatalogueReloadAfterChangedPricesSaysSoAndKeepsTheCatalogue() throws Exception {
        Activity a = add(startShop(), "Tomato", 3);
        item("101").addProperty("item_reg_price", "45");
        serve(data);
        a = checkout(a, "continue");
        fill(a, "");
        a = order(a);
        server.stop();
        a = clickDialog(a, "continue");
        // Here the refusal came after the code step, so the failed reload leaves the app on the
        // code screen.
        assertEquals(OTP.class, a.getClass());
        assertShows(a, "Something went wrong. Please try again later.");
        // The stored category count stays 3, the same as the three tabs of this shop.
        assertEquals(3, prefs("cat_items").getInt("cat_list_size", 0));
    }

    @Test
    public void aClosedShopRefusesTheOrderWithExitOnly() throws Exception {
        Activity a = add(startShop(), "Tomato", 3);
        shop.addProperty("shop_open", false);
        serve(data);
        a = checkout(a, "continue");
        fill(a, "");
        a = order(a);
        String shown = screen(a);
        // A closed shop shows a dialog whose only button is Exit, and no order reaches the server.
        assertTrue(shown, shown.contains("[dialog]\nGreenleaf Fresh Kothrud is not taking orders at the moment. Please try again later.\nExit\n"));
        assertTrue(server.orders().isEmpty());
        clickDialog(a, "Exit");
        assertTrue(a.isFinishing());
    }

    @Test
    public void pickupOrderAtTheChosenPointRedeemsPointsThroughOtp() throws Exception {
        Activity a = checkout(add(add(startShop(), "Tomato", 1), "Milk", 1), "ok, Pick-up");
        fill(a, "");
        click(a, a.findViewById(R.id.pickup));
        // This first pass stores the customer and opens the summary, which is cancelled.
        a = click(a, a.findViewById(R.id.userdetails_placeorder));     // stores the customer, then the summary
        a = clickDialog(a, "Cancel");
        a.onBackPressed();
        a = settle(a);                                                  // the basket, now with asha's points
        ((Spinner) a.findViewById(R.id.loyalty_points)).setSelection(50);
        a = checkout(settle(a), "ok, Pick-up");
        a = clickDialog(a, "Proceed");
        click(a, a.findViewById(R.id.pickup));
        a = order(a);
        assertEquals(PickupPoints.class, a.getClass());
        // The pickup point's row is the parent of its name, and its select button sits in that
        // row.
        View row = (View) find(a, "Karve Nagar Kiosk").getParent();
        a = click(a, row.findViewById(R.id.selected_pickup_points));
        a = clickDialog(a, "yes");
        // Pickup total: 40 + 56 = 96, minus 50 points = 46.
        assertTrue(screen(a), screen(a).contains("Thank you! Your order ORD1001 has been placed. Amount to pay: Rs 46."));
        Map<String, Object> o = server.orders().get(0);
        assertEquals("Pickup at Karve Nagar Kiosk", o.get("delivery_option_type") + " at " + o.get("pickup_point_name"));
        assertEquals("Milk x1 = 56, Tomato x1 = 40", lines(o));
        assertEquals("50", o.get("redeem_points"));
        // The server keeps 200 points for this customer after the redemption.
        assertEquals(200, server.loyaltyPoints("asha@example.com"));
    }

    @Test
    public void aPickupOrderThatCannotReachTheServerKeepsTheBasketAndTheCatalogue() throws Exception {
        Activity a = checkout(add(startShop(), "Tomato", 3), "continue");
        fill(a, "");
        click(a, a.findViewById(R.id.pickup));
        a = order(a);
        a = click(a, ((View) find(a, "Karve Nagar Kiosk").getParent()).findViewById(R.id.selected_pickup_points));
        // The server is stopped before the pickup point is confirmed, so placing the order fails.
        server.stop();
        a = clickDialog(a, "yes");
        // The basket stays stored after the failure.
        assertTrue(prefs("cart_items").contains("cartItemsString"));
        a = clickDialog(a, "continue");
        assertEquals(PickupPoints.class, a.getClass());
        assertShows(a, "Something went wrong. Please try again later.");
        // The continue answer returns to the pickup points with an error, and the catalogue copy
        // still holds item 101.
        assertTrue(prefs("cat_items").getString("individualItemString", "").contains("\"101\""));
    }

    @Test
    public void onlinePaymentChecksTheOrderAndOpensThePaymentPage() throws Exception {
        Activity a = checkout(add(startShop(), "Tomato", 3), "continue");
        fill(a, "");
        click(a, a.findViewById(R.id.online));
        // The summary text is kept so it can be compared with the one shown later from the
        // refilled form.
        String summary = screen(click(a, a.findViewById(R.id.userdetails_placeorder)));
        a = clickDialog(a, "Cancel");
        a = order(a);
        assertEquals(PaymentGateway.class, a.getClass());
        assertNotNull(server.lastRequest("pgCheckOrderDetails"));
        Map<String, Object> o = server.orders().get(0);
        // Online payment records the order as Pending and loads the payment page for that order's
        // session id.
        assertEquals("Pending", o.get("order_status"));
        WebView page = a.findViewById(R.id.payment_webview);
        assertEquals("http://localhost:" + server.port() + "/pay?sid=" + o.get("session_id"), shadowOf(page).getLastLoadedUrl());
        // The basket stays stored while payment is still open.
        assertTrue(prefs("cart_items").contains("cartItemsString"));
        a.onBackPressed();
        a = settle(a);
        assertEquals(UserDetails.class, a.getClass());
        a = click(a, a.findViewById(R.id.userdetails_placeorder));    // the form as the app refills it
        // Going back from payment leaves the form filled as before, so the summary matches the
        // first one exactly.
        assertEquals(summary, screen(a));
        a = clickDialog(a, "Cancel");
        a.onBackPressed();
        assertEquals(MyBasket.class, settle(a).getClass());
    }

    @Test
    public void myOrdersListsTheOrdersWithTheirLinesAndConfirmsReceipt() throws Exception {
        Activity a = checkout(add(add(startShop(), "Tomato", 2), "Milk", 1), "continue");
        fill(a, "");
        // Places two orders: ORD1001 through the code, then ORD1002 for two milks with
        // instructions.
        a = orderAgain(clickDialog(order(a), "continue"), "Leave at the door");
        a = clickDialog(a, "continue");
        ((NavigationView) a.findViewById(R.id.navigation)).getMenu().performIdentifierAction(R.id.my_orders, 0);
        a = settle(a);
        assertEquals(UserOrderDetails.class, a.getClass());
        ListView list = a.findViewById(R.id.orders_list);
        Map<String, Object> o = server.orders().get(1);
        // The list shows the newest order first, with its status and a Received button.
        assertEquals("ORD1002\n" + o.get("order_date") + "\nOutlet: Greenleaf Fresh Kothrud\nPlaced\n₹162\n"
                + "Payment Mode : Cash On Delivery\nOrder Type: Delivery\nAddress: Flat 4, Lane 2, Karve Nagar\nRequested time slot: "
                + o.get("requested_delivery_date") + "  " + o.get("start_tms") + " - " + o.get("end_tms")
                + "\nSpecific Instruction: Leave at the door\nReceived\n", AppHost.texts(list.getChildAt(0)));

        list.setSelection(1);    // scrolls down to the older order, and opens it
        settle(a);
        // getChildAt takes a position among the visible rows, so adapter position 1 is offset by
        // the first visible position.
        View older = list.getChildAt(1 - list.getFirstVisiblePosition());
        assertTrue(AppHost.texts(older), AppHost.texts(older).startsWith("ORD1001\n"));
        list.performItemClick(older, 1, 1);
        a = settle(a);
        assertEquals(OrderItems.class, a.getClass());
        String shown = screen(a);
        // The order's items page shows each line's unit price, unit, quantity and total.
        assertTrue(shown, shown.contains("Tomato\n₹\n40\n / 1 kg\nQty: 2\n₹80.0\n") && shown.contains("Milk\n₹\n56\n / 1 L\nQty: 1\n₹56.0\n"));

        a.onBackPressed();
        a = settle(a);
        a = click(a, find(a, "Received"));
        a = clickDialog(a, "ok");
        assertTrue(screen(a), screen(a).contains("Thank you! Order ORD1002 is marked as received."));
        a = clickDialog(a, "ok");
        // Confirming receipt changes only ORD1002; ORD1001 stays Placed.
        assertEquals("Received Placed", server.orders().get(1).get("order_status") + " " + server.orders().get(0).get("order_status"));
        View top = ((ListView) a.findViewById(R.id.orders_list)).getChildAt(0);
        assertTrue(AppHost.texts(top), AppHost.texts(top).startsWith("ORD1002\n" + o.get("order_date") + "\nOutlet: Greenleaf Fresh Kothrud\nReceived\n"));
        // A received order's row hides its confirm button.
        assertEquals(View.GONE, top.findViewById(R.id.confirm_button).getVisibility());

        server.stop();    // confirming the older order fails
        list = a.findViewById(R.id.orders_list);
        list.setSelection(1);
        settle(a);
        a = click(a, list.getChildAt(1 - list.getFirstVisiblePosition()).findViewById(R.id.confirm_button));
        a = clickDialog(a, "ok");
        assertShows(a, "Something went wrong. Please try again later.");
        // The failed confirmation shows an error and leaves no dialog open.
        assertNull(screen(a), AppHost.dialog());
    }

    @Test
    public void aLongOrderKeepsItsRowsWhenScrolledAndRoundsItsTotals() throws Exception {
        startShop();
        JsonObject lines = new JsonObject();
        // Each column is sent as an array with one value per line, 15 lines in all; line i is made
        // of element i of every column.
        String[][] columns = {{"item_reg_price", "13"}, {"item_offer_price", "12.1"}, {"item_qty", "3"}, {"item_unit", "1 kg"}, {"item_total_price", "36.3"}};
        JsonArray names = new JsonArray();
        for (int i = 1; i <= 15; i++) names.add("Item " + i);
        lines.add("item_name", names);
        for (String[] c : columns) {
            JsonArray column = new JsonArray();
            for (int i = 0; i < 15; i++) column.add(c[1]);
            lines.add(c[0], column);
        }
        JsonObject all = new JsonObject();
        all.add("ORD1001", lines);
        // Opens the order items screen directly, with the order code and the lines keyed by that
        // code, after startShop has started the app.
        Activity a = AppHost.open(new Intent(RuntimeEnvironment.getApplication(), OrderItems.class)
                .putExtra("order_code", "ORD1001").putExtra("allItemsString", all.toString()));
        // Each row shows the offer price 12.1 against 13, quantity 3 and a total of 3 × 12.1 =
        // 36.3.
        assertTrue(screen(a), screen(a).contains("Item 1\n₹\n12.1\n13\n / 1 kg\nQty 3\n₹36.3\n"));
        ListView list = a.findViewById(R.id.order_items_list);
        // 30 scrolls of 100 pixels each way go down to the closing note and back, and the first
        // rows must be intact on return.
        for (int i = 0; i < 30; i++) list.scrollListBy(100);    // down to the note, and back up
        settle(a);
        assertTrue(screen(a), screen(a).contains("₹36.3\nNote: This is an order summary"));
        for (int i = 0; i < 30; i++) list.scrollListBy(-100);
        settle(a);
        assertTrue(screen(a), screen(a).contains("Item 1\n₹\n12.1\n13\n / 1 kg\nQty 3\n₹36.3\nItem 2\n"));
    }

    /** Starts the app on a single shop, a copy of outlet 11 without offers and super categories. */
    private Activity startShop() throws Exception {
        // Both fields are set before serving, so tests can change the same objects and serve them
        // again.
        data = data();
        shop = shop(data, "11");
        shop.getAsJsonObject("settings").addProperty("available_offers", "0");
        shop.getAsJsonObject("settings").addProperty("super_category_enabled", "0");
        serve(data);
        return start();
    }

    private JsonObject item(String id) {
        for (JsonElement c : shop.getAsJsonArray("categories")) {
            for (JsonElement i : c.getAsJsonObject().getAsJsonArray("items")) {
                // Scans every category in order and returns the first item whose id matches.
                if (i.getAsJsonObject().get("item_id").getAsString().equals(id)) return i.getAsJsonObject();
            }
        }
        // An unknown id fails the test at once.
        throw new AssertionError("no item " + id);
    }

    /** Clicks the + of the item's catalogue row the given number of times. */
    private Activity add(Activity landing, String item, int times) throws Exception {
        View row = find(landing, item);
        // Climbs from the item's text view to the row view holding the + button; every press then
        // goes to that same row.
        while (row.findViewById(R.id.landing_page_increase) == null) {
            row = (View) row.getParent();
        }
        for (int i = 0; i < times; i++) {
            click(landing, row.findViewById(R.id.landing_page_increase));
        }
        // Returns the activity it was given, so calls can be nested.
        return landing;
    }

    /** Opens the basket from the catalogue (or checks out the basket shown) and goes on to the form. */
    private Activity checkout(Activity a, String go) throws Exception {
        if (a instanceof LandingPage) {
            // From the catalogue, the basket is opened through its total price view. An activity
            // that is already the basket is used as it is.
            a = click(a, a.findViewById(R.id.landing_total_price));
        }
        return clickDialog(click(a, a.findViewById(R.id.mybasket_checkout)), go);
    }

    /** Fills the checkout form: asha, delivering to Karve Nagar, Pune. */
    private void fill(Activity details, String instructions) throws Exception {
        ((EditText) details.findViewById(R.id.userdetails_username)).setText("Asha");
        ((EditText) details.findViewById(R.id.userdetails_mobile)).setText(MOBILE);
        ((EditText) details.findViewById(R.id.userdetails_email)).setText("asha@example.com");
        ((EditText) details.findViewById(R.id.userdetails_address)).setText("Flat 4, Lane 2");
        ((EditText) details.findViewById(R.id.userdetails_specific)).setText(instructions);
        ((Spinner) details.findViewById(R.id.userdetails_city)).setSelection(1);
        // Settled after the city is chosen, before the area index is applied.
        settle(details);
        ((Spinner) details.findViewById(R.id.userdetails_area)).setSelection(2);
        settle(details);
    }

    /** Confirms the form and its summary; an unverified mobile goes through the one-time code. */
    private Activity order(Activity details) throws Exception {
        Activity a = clickDialog(click(details, details.findViewById(R.id.userdetails_placeorder)), "confirm");
        // If no code was sent, the mobile is already verified and the order has gone on from the
        // summary.
        if (!screen(a).contains("A one-time code has been sent")) {
            return a;
        }
        a = clickDialog(a, "Ok");
        // Enters the latest code the server issued for the form's mobile.
        type(a, R.id.otp, server.lastOtp(MOBILE));
        return click(a, a.findViewById(R.id.verify_otp));
    }

    /** From the catalogue: two milks, checked out for delivery with the form as the app fills it. */
    private Activity orderAgain(Activity landing, String instructions) throws Exception {
        // Expects the catalogue; the form is left as the app filled it, except for the
        // instructions.
        Activity a = checkout(add(landing, "Milk", 2), "continue");
        ((EditText) a.findViewById(R.id.userdetails_specific)).setText(instructions);
        return order(a);
    }

    private String selected(Activity a, int spinner) {
        // String.valueOf turns an empty selection into "null" instead of throwing.
        return String.valueOf(((Spinner) a.findViewById(spinner)).getSelectedItem());
    }

    /** The order's lines as "name xqty = total", sorted. */
    @SuppressWarnings("unchecked")
    private String lines(Map<String, Object> order) {
        List<String> out = new ArrayList<>();
        for (Map<String, String> l : (List<Map<String, String>>) order.get("items")) {
            out.add(l.get("item_name") + " x" + l.get("item_qty") + " = " + l.get("item_total_price"));
        }
        // Sorted, so the result does not depend on the order of the lines the server recorded.
        Collections.sort(out);
        return String.join(", ", out);
    }
}
