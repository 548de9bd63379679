/*
 * Tests the checkout form, the mobile number check and the one-time code. details() builds a
 * basket on shop 11, either from catalogue rows or through the search screen. It then opens the
 * basket, checks out and answers the first dialog, which leaves the app on the form. fill() enters
 * the form fields. otpForPickup goes through pickup checkout to the code screen, and enter()
 * submits a code. Results are read from the screen, the newest snackbar, the stored preferences
 * and the requests recorded by the server.
 */
package com.garvizo.vendorzapp;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.Spinner;
import android.widget.TextView;

import com.garvizo.vendorzapp.activity.OTP;
import com.garvizo.vendorzapp.activity.PickupPoints;
import com.garvizo.vendorzapp.activity.SearchItems;

import org.junit.Test;

import host.AppHost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The checkout details and the mobile check, and the one-time code. */
public class CheckoutTest extends AppRun {
    /**
     * The mobile number put on the form; the tests also use it to fetch the code the server issued
     * for it.
     */
    private static final String MOBILE = "9876543210";

    /** Starts the single shop 11, adds the items on their rows ("Search" opens the search screen for those after it),
     *  found by name there, opens the basket and checks out. */
    private Activity details(String answer, String... items) throws Exception {
        serveShop("11", "available_offers", "0", "super_category_enabled", "0");
        Activity shop = start();
        for (String item : items) {
            View row;
            // "Search" is not an item: it opens the search screen, and every name after it is
            // added from there.
            if (item.equals("Search")) {
                shop = click(shop, find(shop, item));
                continue;
            } else if (shop instanceof SearchItems) {
                ListView results = shop.findViewById(R.id.search_listview);
                ((SearchView) shop.findViewById(R.id.search_view)).setQuery(item, true);
                // Each name is submitted as a query, and the test waits until exactly one result
                // is listed before taking its row.
                AppHost.waitFor(() -> results.getCount() == 1);
                settle(shop);
                row = find(results, item);
            } else {
                row = find(shop, item);
            }
            // Climbs from the matched text view up to the row view that holds the + button.
            while (row.findViewById(R.id.landing_page_increase) == null) {
                row = (View) row.getParent();
            }
            // The activity returned by this click is ignored, so the loop keeps using shop.
            click(shop, row.findViewById(R.id.landing_page_increase));
        }
        Activity basket = click(shop, find(shop, "View basket"));
        // The checkout click opens a dialog, and its answer decides what comes next. The tests
        // pass "continue" to reach the form.
        return clickDialog(click(basket, basket.findViewById(R.id.mybasket_checkout)), answer);
    }

    private void fill(Activity details, String name, String mobile, String email, String address, int city, int area) throws Exception {
        ((EditText) details.findViewById(R.id.userdetails_username)).setText(name);
        ((EditText) details.findViewById(R.id.userdetails_mobile)).setText(mobile);
        ((EditText) details.findViewById(R.id.userdetails_email)).setText(email);
        ((EditText) details.findViewById(R.id.userdetails_address)).setText(address);
        ((Spinner) details.findViewById(R.id.userdetails_city)).setSelection(city);
        // The screen is settled after the city is chosen and before the area is picked, so the
        // area index is applied after the city change has been handled.
        settle(details);
        ((Spinner) details.findViewById(R.id.userdetails_area)).setSelection(area);
        settle(details);
    }

    /** Gives pickup details with this mobile, confirms them and answers the server's message: the OTP screen. */
    private Activity otpForPickup(Activity details, String mobile) throws Exception {
        click(details, details.findViewById(R.id.pickup));
        // Pickup with an empty address and index 0 for city and area. The field checks in
        // theFormRefusesEachMissingOrWrongField run with delivery, where index 0 is refused.
        fill(details, "Asha", mobile, "asha@example.com", "", 0, 0);
        click(details, details.findViewById(R.id.userdetails_placeorder));
        // The first dialog is the order summary and the second is the server's message; answering
        // both leads to the code screen.
        return clickDialog(clickDialog(details, "confirm"), "ok");
    }

    private Activity enter(Activity otp, String code) throws Exception {
        type(otp, R.id.otp, code);
        return click(otp, otp.findViewById(R.id.verify_otp));
    }

    /** The text of the newest snackbar on the screen, or null. */
    private static String snack(Activity activity) {
        ViewGroup content = activity.findViewById(android.R.id.content);
        // Snackbars are added as children of the content view, so the scan runs from the last
        // child backwards and the newest one wins.
        for (int i = content.getChildCount() - 1; i >= 0; i--) {
            TextView text = content.getChildAt(i).findViewById(R.id.snackbar_text);
            if (text != null) {
                return text.getText().toString();
            }
        }
        return null;
    }

    @Test
    public void checkoutDetailsWithCityAreaSlotAndPaymentLeadToTheMobileCheck() throws Exception {
        Activity details = details("continue", "Tomato", "Tomato", "Tomato", "Search", "Milk");
        assertEquals("[\"1\",null]", server.lastRequest("getTimeSlots").get("category_ids").toString());    // search keeps no cat_id
        Spinner date = details.findViewById(R.id.userdetails_date), time = details.findViewById(R.id.userdetails_time);
        date.setSelection(date.getCount() - 1);    // a day ahead: today's ended slots are not offered
        settle(details);
        // The last date in the list offers 3 slots, and the second slot is chosen.
        assertEquals(3, time.getCount());
        time.setSelection(1);
        settle(details);
        assertEquals("04:00 PM - 07:00 PM", time.getSelectedItem());
        fill(details, "Asha", MOBILE, "asha@example.com", "1 Paud Road", 1, 2);
        assertTrue(screen(details).contains("Additional delivery charge of ₹20 applicable for Karve Nagar"));
        click(details, details.findViewById(R.id.online));
        click(details, details.findViewById(R.id.userdetails_placeorder));
        // The subtotal is 3 × 40 for tomato plus 56 for milk = 176, and 176 + 30 + 20 = 226.
        assertTrue(screen(details), screen(details).contains("Subtotal  ₹176\n\nDelivery Charge  ₹30\n"
                + "Additional delivery charge for Karve Nagar  ₹20\n\nTotal amount to be paid  ₹226.0"));
        clickDialog(details, "confirm");
        // Confirming the summary sends the mobile number to the server for checking.
        assertEquals(MOBILE, server.lastRequest("validateCustomerMobileNumber").get("mobile_no").getAsString());
        assertTrue(screen(details).contains("A one-time code has been sent to " + MOBILE + "."));
        // The customer's details are stored before the code has been entered.
        SharedPreferences user = prefs("user_data");
        assertEquals("Asha|" + MOBILE + "|asha@example.com|Pune|Karve Nagar|1 Paud Road", user.getString("name", "") + "|"
                + user.getString("mobile", "") + "|" + user.getString("email", "") + "|" + user.getString("city", "") + "|"
                + user.getString("area", "") + "|" + user.getString("address", ""));
        Activity otp = clickDialog(details, "ok");
        assertEquals(OTP.class, otp.getClass());
        Intent sent = otp.getIntent();
        // The extras carry the area id, the address joined with the area name, the chosen date and
        // slot id "2", the action for online payment and the base delivery charge without the area
        // charge.
        assertEquals("2", sent.getStringExtra("customer_area_id"));
        assertEquals("1 Paud Road, Karve Nagar", sent.getStringExtra("customer_address"));
        assertEquals(date.getSelectedItem(), sent.getStringExtra("delivery_date"));
        assertEquals("2", sent.getStringExtra("id_delivery_timeslot"));
        assertEquals("pgCheckOrderDetails", sent.getStringExtra("action"));
        assertEquals("30", sent.getStringExtra("deliveryCharge"));
    }

    @Test
    public void theFormRefusesEachMissingOrWrongField() throws Exception {
        Activity details = details("continue", "Tomato", "Tomato", "Tomato");
        String n = "Asha", m = MOBILE, e = "asha@example.com", a = "1 Paud Road";
        // Each case holds name, mobile, email, address, city index, area index and the expected
        // snackbar. A number starting with 5 is refused as invalid, while a short one gets the
        // ten-digit message.
        Object[][] cases = {
            {"", "", "", "", 1, 1, "Fields marked with * are mandatory."},
            {"", m, e, a, 1, 1, "Please enter name."},
            {n, "", e, a, 1, 1, "Please enter mobile number."},
            {n, m, "", a, 1, 1, "Please enter email."},
            {n, m, e, "", 1, 1, "Please enter address."},
            {n, m, e, a, 0, 0, "Please select city."},
            {n, m, e, a, 1, 0, "Please select area."},
            {n, "5876543210", e, a, 1, 1, "Please enter valid mobile number."},
            {n, "98765", e, a, 1, 1, "Please enter valid 10 digit number."},
            {n, m, "asha@example", a, 1, 1, "Please enter valid email address."}};
        for (Object[] c : cases) {
            fill(details, (String) c[0], (String) c[1], (String) c[2], (String) c[3], (Integer) c[4], (Integer) c[5]);
            click(details, details.findViewById(R.id.userdetails_placeorder));
            assertEquals(c[6], snack(details));
            // A refused form must not open the summary dialog.
            assertFalse(screen(details).contains("[dialog]"));
        }
        // No refused attempt may store the customer's name.
        assertFalse(prefs("user_data").contains("name"));
    }

    @Test
    public void theCodeTheServerIssuedVerifiesTheMobile() throws Exception {
        Activity otp = otpForPickup(details("continue", "Tomato", "Tomato", "Tomato"), MOBILE);
        assertEquals(OTP.class, otp.getClass());
        // The code is the last one the server issued for this mobile.
        String code = server.lastOtp(MOBILE);
        Activity next = enter(otp, code);
        assertEquals(code, server.lastRequest("verifyCustomerOTP").get("otp").getAsString());
        // A correct code stores the number as verified, and pickup then goes on to the list of
        // pickup points.
        assertEquals("1", prefs("verified_no").getString("is_verified", ""));
        assertEquals(MOBILE, prefs("verified_no").getString("mobile", ""));
        assertEquals(PickupPoints.class, next.getClass());
        assertTrue(screen(next).contains("Kothrud Depot, Paud Road"));
    }

    @Test
    public void aWrongCodeSaysSoAndForgetsTheVerifiedMobile() throws Exception {
        // Verifies the first mobile, then goes back and starts again with a second number.
        Activity points = enter(otpForPickup(details("continue", "Tomato", "Tomato", "Tomato"), MOBILE), server.lastOtp(MOBILE));
        points.onBackPressed();
        Activity otp = otpForPickup(settle(points), "9123456780");
        // The wrong code is chosen to differ from the one issued: if the server sent 1234, 4321 is
        // used instead.
        String wrong = server.lastOtp("9123456780").equals("1234") ? "4321" : "1234";
        assertEquals(OTP.class, enter(otp, wrong).getClass());
        assertEquals("Invalid OTP", snack(otp));
        // A wrong code also clears the verification stored earlier: the flag becomes "0" and the
        // mobile an empty string.
        assertEquals("0", prefs("verified_no").getString("is_verified", ""));
        assertEquals("", prefs("verified_no").getString("mobile", null));
    }
}
