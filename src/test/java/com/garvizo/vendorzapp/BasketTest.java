/*
 * Drives the basket of the single shop 11, or 12 for variants, from start to end: items are added
 * on the catalogue, then quantities, totals, checkout dialogs and loyalty points are checked on
 * MyBasket and the screens it leads to. Helpers find a row by the label it shows and click a
 * button inside it. A known customer is made by a first checkout cancelled at its confirmation,
 * after which the basket asks the server for that customer's points. The assertions imply Tomato
 * at ₹40, Milk at ₹56 and a ₹100 minimum for delivery.
 */
package com.garvizo.vendorzapp;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.garvizo.vendorzapp.activity.LandingPage;
import com.garvizo.vendorzapp.activity.MyBasket;
import com.garvizo.vendorzapp.activity.OTP;
import com.garvizo.vendorzapp.activity.UserDetails;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The basket, its totals, the minimum-order and delivery-charge rules and loyalty points. */
public class BasketTest extends AppRun {

    /** Starts the single shop 11 with these settings changed, on its catalogue. */
    private Activity shop(String... settings) throws Exception {
        // Offers and super categories are turned off so SplashScreen routes to the catalogue,
        // LandingPage, unless restricted access applies; the caller's pairs come after these and
        // are applied later, so they can override them.
        String[] all = new String[settings.length + 4];
        System.arraycopy(new String[] {"available_offers", "0", "super_category_enabled", "0"}, 0, all, 0, 4);
        System.arraycopy(settings, 0, all, 4, settings.length);
        serveShop("11", all);
        return start();
    }

    /** Adds the items on their catalogue rows, one unit per name. */
    private Activity add(Activity shop, String... items) throws Exception {
        for (String item : items) {
            // Each name is one click on its row's increase button, so repeating a name adds units:
            // ("Tomato", "Tomato") gives two.
            click(shop, row(find(shop, item), R.id.landing_page_increase).findViewById(R.id.landing_page_increase));
        }
        return shop;
    }

    private Activity basket(Activity shop) throws Exception {
        return click(shop, find(shop, "View basket"));
    }

    /** The row of a list that shows the label, the nearest parent holding the given button. */
    private static View row(View label, int button) {
        // findViewById also searches the view itself and its descendants, so the climb stops at
        // the first ancestor that contains the button, the row of that label.
        while (label.findViewById(button) == null) {
            label = (View) label.getParent();
        }
        return label;
    }

    private Activity tap(Activity basket, String item, int button) throws Exception {
        return click(basket, row(find(basket, item), button).findViewById(button));
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Checks out with the given answer to the basket's dialog, gives the pickup details of a customer and goes back:
     *  the app then knows the customer (user_data) when it shows the basket again. */
    private Activity knownCustomer(Activity basket, String email, String answer) throws Exception {
        // The checkout dialog's answer leads to UserDetails; pickup avoids the address fields, and
        // the order is cancelled at its confirmation dialog instead of confirmed.
        Activity details = clickDialog(click(basket, basket.findViewById(R.id.mybasket_checkout)), answer);
        click(details, details.findViewById(R.id.pickup));
        ((EditText) details.findViewById(R.id.userdetails_username)).setText("Asha");
        ((EditText) details.findViewById(R.id.userdetails_mobile)).setText("9876543210");
        ((EditText) details.findViewById(R.id.userdetails_email)).setText(email);
        clickDialog(click(details, details.findViewById(R.id.userdetails_placeorder)), "cancel");
        // Back from UserDetails shows the basket again, where the entered e-mail now makes it
        // request points.
        details.onBackPressed();
        return settle(details);
    }

    private static Spinner redeem(Activity basket) {
        return basket.findViewById(R.id.loyalty_points);
    }

    @Test
    public void basketChangesQuantitiesRemovesLinesTotalsAndChecksOut() throws Exception {
        // Two Tomatoes and a Milk make ₹136; a third Tomato adds ₹40 for ₹176, and decreasing Milk
        // from one removes its line, leaving 3 × ₹40 = ₹120.
        Activity basket = basket(add(shop(), "Tomato", "Tomato", "Milk"));
        assertEquals(MyBasket.class, basket.getClass());
        assertEquals("₹ 136", text(basket, R.id.mybasket_total_price));
        tap(basket, "Tomato", R.id.mybasket_increase);
        assertEquals("3", ((TextView) row(find(basket, "Tomato"), R.id.mybasket_item_qty).findViewById(R.id.mybasket_item_qty)).getText().toString());
        assertEquals("₹ 176", text(basket, R.id.mybasket_total_price));
        tap(basket, "Milk", R.id.mybasket_decrease);
        assertFalse(screen(basket).contains("Milk"));
        assertEquals("₹ 120", text(basket, R.id.mybasket_total_price));
        // The cart is stored as JSON in cart_items: item 101 must remain with quantity "3", and no
        // entry 103 may be left.
        String cart = prefs("cart_items").getString("cartItemsString", "");
        assertTrue(cart, cart.contains("\"101\"") && cart.contains("\"item_qty\":\"3\"") && !cart.contains("\"103\""));
        // ₹120 is above the ₹100 minimum, so the checkout dialog is answered with continue and
        // reaches UserDetails.
        Activity details = clickDialog(click(basket, basket.findViewById(R.id.mybasket_checkout)), "continue");
        assertEquals(UserDetails.class, details.getClass());
    }

    @Test
    public void removingTheLastLineEmptiesTheBasket() throws Exception {
        Activity basket = basket(add(shop(), "Tomato"));
        tap(basket, "Tomato", R.id.mybasket_decrease);
        assertTrue(screen(basket).contains("Your cart is empty. Please add some items."));
        // Removing the last line drops the cartItemsString key altogether instead of storing an
        // empty list.
        assertFalse(prefs("cart_items").contains("cartItemsString"));
        assertEquals(LandingPage.class, clickDialog(basket, "OK").getClass());
    }

    @Test
    public void aChosenVariantKeepsItsPriceWhenItsQuantityChanges() throws Exception {
        serveShop("12");
        Activity shop = start(), page = click(shop, find(shop, "Cotton T-shirt (M)"));
        ((Spinner) page.findViewById(R.id.variant)).setSelection(1);
        // The variant at spinner position 1 is chosen and settled before the increase click, so
        // the unit added is that variant, shown in the basket as (L) at ₹449; a second unit must
        // keep that price, making ₹898.
        click(settle(page), page.findViewById(R.id.item_description_increase));
        page.onBackPressed();
        Activity basket = basket(settle(page));
        assertEquals("₹ 449", text(basket, R.id.mybasket_total_price));
        tap(basket, "Cotton T-shirt (L)", R.id.mybasket_increase);
        assertEquals("₹ 898", text(basket, R.id.mybasket_total_price));
    }

    @Test
    @Config(qualifiers = "de")
    public void aTotalWithAFractionShowsAndChecksOutWhereTheLocaleWritesADecimalComma() throws Exception {
        JsonObject data = data();
        JsonObject shop = shop(data, "11");
        shop.getAsJsonObject("settings").addProperty("available_offers", "0");
        shop.getAsJsonObject("settings").addProperty("super_category_enabled", "0");
        // Sets the first item of the first category, Tomato, to ₹40.5, so the total 40.5 + 56 =
        // 96.5 has a fraction.
        shop.getAsJsonArray("categories").get(0).getAsJsonObject().getAsJsonArray("items").get(0).getAsJsonObject().addProperty("item_reg_price", "40.5");
        serve(data);
        Activity basket = basket(add(start(), "Tomato", "Milk"));
        // Under the de qualifier the total must still read with a point, ₹ 96.5; being below ₹100,
        // it checks out through the pickup answer.
        assertEquals("₹ 96.5", text(basket, R.id.mybasket_total_price));
        assertEquals(UserDetails.class, clickDialog(click(basket, basket.findViewById(R.id.mybasket_checkout)), "ok, Pick-up").getClass());
    }

    @Test
    public void belowTheMinimumOrderOnlyPickupIsOffered() throws Exception {
        Activity basket = basket(add(shop(), "Tomato", "Tomato"));
        // Two Tomatoes make ₹80, under the ₹100 minimum, so checkout offers pickup only and
        // UserDetails opens with delivery disabled.
        click(basket, basket.findViewById(R.id.mybasket_checkout));
        assertTrue(screen(basket).contains("Your order amount is below the minimum amount of ₹100/- required for delivery."));
        Activity details = clickDialog(basket, "ok, Pick-up");
        assertEquals(UserDetails.class, details.getClass());
        assertFalse(details.findViewById(R.id.delivery).isEnabled());
        assertEquals("Delivery (Above  ₹100)", text(details, R.id.delivery));
    }

    @Test
    public void belowTheMinimumOrderWithoutPickupPointsCheckoutIsRefused() throws Exception {
        Activity basket = basket(add(shop("pickup_points_enabled", "0"), "Tomato", "Tomato"));
        // With pickup points off, the same ₹80 basket is not allowed to leave MyBasket.
        assertEquals(MyBasket.class, click(basket, basket.findViewById(R.id.mybasket_checkout)).getClass());
        assertTrue(screen(basket).contains("Minimum order amount is 100."));
    }

    @Test
    public void deliveryIsChargedOnlyBelowTheFreeDeliveryAmount() throws Exception {
        // With the free-delivery amount at ₹150, three Tomatoes (₹120) bring the ₹30 charge
        // warning; a fourth raises the total to ₹160, and checkout then goes straight to
        // UserDetails without a dialog.
        Activity basket = basket(add(shop("free_delivery_min_amt", "150"), "Tomato", "Tomato", "Tomato"));
        click(basket, basket.findViewById(R.id.mybasket_checkout));
        assertTrue(screen(basket).contains("Delivery charge of ₹30 will be added to your total if your order is below ₹150"));
        basket = basket(add(clickDialog(basket, "Add more Items"), "Tomato"));
        assertEquals("₹ 160", text(basket, R.id.mybasket_total_price));
        Activity details = click(basket, basket.findViewById(R.id.mybasket_checkout));
        assertEquals(UserDetails.class, details.getClass());
        ((EditText) details.findViewById(R.id.userdetails_username)).setText("Asha");
        ((EditText) details.findViewById(R.id.userdetails_mobile)).setText("9876543210");
        ((EditText) details.findViewById(R.id.userdetails_email)).setText("asha@example.com");
        ((EditText) details.findViewById(R.id.userdetails_address)).setText("1 Paud Road");
        ((Spinner) details.findViewById(R.id.userdetails_city)).setSelection(1);
        // Each spinner choice is settled before the next, so the city selection has been handled
        // before the area is picked.
        settle(details);
        ((Spinner) details.findViewById(R.id.userdetails_area)).setSelection(1);
        settle(details);
        // The order summary must show ₹160 with free delivery and no charge added.
        click(details, details.findViewById(R.id.userdetails_placeorder));
        assertTrue(screen(details), screen(details).contains("Total amount to be paid  ₹160\n\nFree Delivery"));
    }

    @Test
    public void loyaltyPointsAreAskedOnlyForAKnownCustomer() throws Exception {
        Activity basket = basket(add(shop(), "Tomato", "Tomato", "Tomato"));
        assertFalse(screen(basket).contains("Redeem points:"));
        // No points request is sent while the app knows no customer.
        assertNull(server.lastRequest("getCustomerLoyaltyPoints"));
        basket = knownCustomer(basket, "ravi@example.com", "continue");
        assertEquals("ravi@example.com", server.lastRequest("getCustomerLoyaltyPoints").get("customerEmail").getAsString());
        assertTrue(screen(basket).contains("You currently have 40 loyalty points in your account. You can redeem some or all "
                + "of your loyalty points once you collect more than 50 points."));
        // This customer's 40 points are under the 50 needed, so only the message shows and the
        // redeem spinner stays hidden.
        assertFalse(redeem(basket).isShown());
    }

    @Test
    public void pointsAboveTheThresholdAreOfferedUpToTheMaximumAndTheTotal() throws Exception {
        Activity basket = knownCustomer(basket(add(shop(), "Tomato", "Tomato", "Tomato")), "asha@example.com", "continue");
        assertTrue(screen(basket).contains("You currently have 250 loyalty points in your account."));
        // 250 points against a ₹120 total give entries 0 to 100, 101 in all, so a maximum of 100
        // limits the choice here; at ₹80 the total is the lower bound, and the list shrinks to 0
        // to 80.
        assertEquals(101, redeem(basket).getCount());
        tap(basket, "Tomato", R.id.mybasket_decrease);
        assertEquals(81, redeem(basket).getCount());
        assertEquals(80, redeem(basket).getItemAtPosition(80));
        tap(basket, "Tomato", R.id.mybasket_decrease);
        tap(basket, "Tomato", R.id.mybasket_increase);    // 40 to 80, below the maximum
        assertEquals("₹ 80", text(basket, R.id.mybasket_total_price));
        // The last entry follows the total back up to 80.
        assertEquals(80, redeem(basket).getItemAtPosition(redeem(basket).getCount() - 1));
    }

    @Test
    public void aFailedPointsRequestShowsTheErrorAndOffersNoPoints() throws Exception {
        Activity basket = knownCustomer(basket(add(shop(), "Tomato", "Tomato", "Tomato")), "asha@example.com", "continue");
        // Stopping the server makes the next points request fail; that request is sent when the
        // basket is shown again after checkout.
        server.stop();
        Activity details = clickDialog(click(basket, basket.findViewById(R.id.mybasket_checkout)), "continue");
        details.onBackPressed();
        basket = settle(details);
        // The error must appear, and no points text or spinner may be left over from the earlier
        // successful answer.
        assertShows(basket, "Something went wrong. Please try again later.");
        assertFalse(screen(basket).contains("loyalty points"));
        assertFalse(redeem(basket).isShown());
    }

    /** The pickup branch below the minimum hands the redeemed points and the delivery charge on to UserDetails. */
    @Test
    public void redeemedPointsAndTheDeliveryChargeReachCheckoutFromAPickupBasket() throws Exception {
        Activity basket = knownCustomer(basket(add(shop(), "Tomato", "Tomato", "Tomato")), "asha@example.com", "continue");
        // One decrease leaves two Tomatoes, ₹80, below the minimum, so checkout goes through the
        // pickup dialog.
        tap(basket, "Tomato", R.id.mybasket_decrease);
        // Spinner entries start at 0, so position 30 redeems 30 points.
        redeem(basket).setSelection(30);
        settle(basket);
        clickDialog(click(basket, basket.findViewById(R.id.mybasket_checkout)), "ok, Pick-up");
        // ₹80 less 30 points leaves ₹50, at one rupee per point here.
        assertTrue(screen(basket).contains("You have chosen to redeem 30 loyalty points. Your order sub-total post this redemption, is ₹50"));
        Activity details = clickDialog(basket, "Proceed");
        click(details, details.findViewById(R.id.pickup));
        click(details, details.findViewById(R.id.userdetails_placeorder));
        assertTrue(screen(details), screen(details).contains("Loyalty points redeemed 30\n\nTotal amount to be paid  ₹50.0"));
        // Confirming the order and acknowledging the next dialog lead to OTP.
        Activity otp = clickDialog(clickDialog(details, "confirm"), "ok");
        assertEquals(OTP.class, otp.getClass());
        // OTP's start intent carries the amounts: the delivery charge is passed as "30" even for a
        // pickup, the points as a string and the sub-total as a float.
        assertEquals("30", otp.getIntent().getStringExtra("deliveryCharge"));
        assertEquals("30", otp.getIntent().getStringExtra("points"));
        assertEquals(50f, otp.getIntent().getFloatExtra("subTotal", 0), 0);
    }
}
