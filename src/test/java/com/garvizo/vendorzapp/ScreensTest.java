/*
 * Drives the catalogue's navigation drawer, back key and exit dialogs through Robolectric, and
 * checks which activity ends up in front and what it shows. Most tests begin from plainShop, which
 * serves one shop with every optional start screen switched off, so the app opens straight on
 * LandingPage. The outlet test instead serves the full data set, so SubVendors comes first.
 * Navigation goes through two helpers: back sends a whole key press, and drawer fires a visible
 * menu item directly. Both results are passed to settle, whose returned activity is what the next
 * step and assertion work on.
 */
package com.garvizo.vendorzapp;

import android.app.Activity;
import android.content.Intent;
import android.support.design.widget.NavigationView;
import android.view.KeyEvent;
import android.view.MenuItem;

import com.garvizo.vendorzapp.activity.AboutApp;
import com.garvizo.vendorzapp.activity.AboutUs;
import com.garvizo.vendorzapp.activity.ContactUS;
import com.garvizo.vendorzapp.activity.LandingPage;
import com.garvizo.vendorzapp.activity.MyBasket;
import com.garvizo.vendorzapp.activity.Offers;
import com.garvizo.vendorzapp.activity.SubVendors;
import com.garvizo.vendorzapp.activity.SuperCategory;
import com.garvizo.vendorzapp.activity.UserProfile;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;


import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** My profile, the vendor's pages, spreading the word, the drawer, back keys and exit prompts. */
public class ScreensTest extends AppRun {

    /** Starts Fresh Kothrud (11) as the app's single shop with no announcements, super categories, charges, points, slots or pickup. */
    private Activity plainShop(String... more) throws Exception {
        // The list holds alternating key/value settings, and each optional start feature is
        // zeroed. The profile and drawer tests depend on this, because they expect to start on
        // LandingPage with the drawer available.
        List<String> settings = new ArrayList<>(Arrays.asList("available_offers", "0", "super_category_enabled", "0", "min_order_amt", "0",
                "free_delivery_min_amt", "0", "delivery_charge", "0", "loyalty_points_enabled", "0", "timeslot_enabled", "0", "pickup_points_enabled", "0"));
        // Extra pairs go after the defaults. The super-category test passes super_category_enabled
        // 1 and expects SuperCategory, so the later pair must take effect over the zero default.
        settings.addAll(Arrays.asList(more));
        // toArray(new String[0]) turns the list back into the varargs array that serveShop takes.
        serveShop("11", settings.toArray(new String[0]));
        return start();
    }

    @Test
    public void myProfileShowsTheDetailsGivenAtTheLastOrder() throws Exception {
        // With no stored profile, the drawer entry keeps the user on LandingPage and only shows a
        // notice.
        Activity activity = settle(drawer(plainShop(), "My profile"));
        assertEquals(LandingPage.class, activity.getClass());
        assertShows(activity, "It seems you don't have a profile yet.");
        clickDialog(activity, "OK");

        // A profile only exists after an order, so one Tomato is added, the basket is opened
        // through the total price, and checkout leads to the user-details form.
        activity = click(activity, row(activity, "Tomato").findViewById(R.id.landing_page_increase));
        activity = click(activity, activity.findViewById(R.id.landing_total_price));
        activity = click(activity, activity.findViewById(R.id.mybasket_checkout));
        type(activity, R.id.userdetails_username, "Asha Rao");
        type(activity, R.id.userdetails_mobile, "9876543210");
        type(activity, R.id.userdetails_email, "asha@example.com");
        type(activity, R.id.userdetails_address, "5 Hill Road");
        activity = select(select(activity, R.id.userdetails_city, "Pune"), R.id.userdetails_area, "Karve Nagar");
        // Placing the order needs a confirm dialog, then a one-time code sent to the mobile number
        // entered above.
        activity = clickDialog(click(activity, activity.findViewById(R.id.userdetails_placeorder)), "confirm");
        assertShows(activity, "A one-time code has been sent to 9876543210.");
        activity = clickDialog(activity, "Ok");
        // The code is read from the test server's record for that number, so verification succeeds
        // the way a user's entry would.
        type(activity, R.id.otp, server.lastOtp("9876543210"));
        activity = click(activity, activity.findViewById(R.id.verify_otp));
        assertShows(activity, "has been placed");
        // This confirms the server received the entered name, so the profile shown later comes
        // from this order.
        assertEquals("Asha Rao", server.orders().get(0).get("customer_name"));
        activity = clickDialog(activity, "continue");

        activity = settle(drawer(activity, "My profile"));
        assertEquals(UserProfile.class, activity.getClass());
        // The profile lists fields in this order: name, mobile, email, city, area, address.
        // Address comes last even though it was typed before city and area.
        assertShows(activity, "Asha Rao\n9876543210\nasha@example.com\nPune\nKarve Nagar\n5 Hill Road");
        assertEquals(LandingPage.class, back(activity).getClass());
    }

    @Test
    public void aboutThisAppAboutUsAndContactUsShowTheVendorsTextsAndReturnToTheCatalogue() throws Exception {
        // Each page opens from the drawer, and back returns to LandingPage before the next
        // drawer() call, because drawer looks up the navigation view on the activity it is given.
        Activity activity = settle(drawer(plainShop(), "About this app"));
        assertEquals(AboutApp.class, activity.getClass());
        assertShows(activity, "Greenleaf Fresh Kothrud on your phone.");

        activity = settle(drawer(back(activity), "About us"));
        assertEquals(AboutUs.class, activity.getClass());
        assertShows(activity, "Vegetables, dairy and meat, delivered the same day.\n12 Paud Road, Kothrud, Pune");

        activity = settle(drawer(back(activity), "Contact us"));
        assertEquals(ContactUS.class, activity.getClass());
        assertShows(activity, "12 Paud Road, Kothrud, Pune\n9800000011\n2025550111\nkothrud@greenleaf.example");
        assertEquals(LandingPage.class, back(activity).getClass());
    }

    @Test
    public void spreadTheWordOpensTheShareChooserWithTheAppsMessage() throws Exception {
        // The result of drawer is not settled here; the share chooser is read as the next activity
        // the shadow application was asked to start.
        drawer(plainShop(), "Spread the word");
        Intent chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("Share Via", chooser.getStringExtra(Intent.EXTRA_TITLE));
        // The chooser wraps the actual ACTION_SEND intent in its EXTRA_INTENT extra.
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("text/plain", share.getType());
        // The text is compared with the string resource rather than a literal, so a wording change
        // in the resource still passes.
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.spread_the_word_msg), share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void withOutletsHomeAndBackReturnToTheOutletsAndLeavingABasketAsksFirst() throws Exception {
        // The full data set has outlets, so start lands on SubVendors. This outlet shows
        // announcements first, and back from them returns to the outlet list.
        serve(data());
        Activity activity = clickRow(start(), "Greenleaf Fresh Kothrud");
        assertEquals(Offers.class, activity.getClass());
        activity = back(activity);
        assertEquals(SubVendors.class, activity.getClass());

        // This outlet opens straight on the catalogue, and its drawer's Home entry leads back to
        // the outlet list.
        activity = clickRow(activity, "Greenleaf Threads Kothrud");
        assertEquals(LandingPage.class, activity.getClass());
        activity = settle(drawer(activity, "Home"));
        assertEquals(SubVendors.class, activity.getClass());

        activity = clickRow(activity, "Greenleaf Threads Kothrud");
        // With one item in the basket, back asks first, and confirming clears the stored cart key
        // before returning to the outlets.
        activity = back(click(activity, row(activity, "Cotton T-shirt (M)").findViewById(R.id.landing_page_increase)));
        assertShows(activity, "Going back Will clear your cart. Are you sure you want to go back?");
        activity = clickDialog(activity, "ok");
        assertEquals(SubVendors.class, activity.getClass());
        assertFalse(prefs("cart_items").contains("cartItemsString"));

        // Back on the outlet list is the app's last screen, so it asks to exit, and ok finishes
        // the activity.
        activity = back(activity);
        assertShows(activity, "Are you sure you want to exit?");
        clickDialog(activity, "ok");
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aSingleShopHasNoHomeAndAsksBeforeExiting() throws Exception {
        Activity activity = plainShop();
        NavigationView navigation = activity.findViewById(R.id.navigation);
        // A single shop hides Home, so drawer(activity, "Home") would throw here, because it only
        // accepts visible items.
        assertFalse(navigation.getMenu().findItem(R.id.home).isVisible());
        activity = back(activity);
        assertShows(activity, "Are you sure you want to exit?");
        // Cancel dismisses the prompt and keeps the activity running. The Exit entry then raises
        // the same prompt.
        clickDialog(activity, "cancel");
        assertFalse(activity.isFinishing());

        activity = settle(drawer(activity, "Exit"));
        assertShows(activity, "Are you sure you want to exit?");
        clickDialog(activity, "ok");
        assertTrue(activity.isFinishing());
    }

    @Test
    public void backLeadsFromTheBasketToTheCatalogueAndOnToTheSuperCategories() throws Exception {
        // With super categories on, start lands on SuperCategory, and choosing Fresh Produce opens
        // its catalogue.
        Activity activity = clickRow(plainShop("super_category_enabled", "1"), "Fresh Produce");
        activity = click(activity, row(activity, "Tomato").findViewById(R.id.landing_page_increase));
        activity = click(activity, activity.findViewById(R.id.landing_total_price));
        assertEquals(MyBasket.class, activity.getClass());
        activity = back(activity);
        assertEquals(LandingPage.class, activity.getClass());
        // Going back from the basket keeps the cart, shown as "Basket 1". Leaving an outlet, by
        // contrast, clears it.
        assertShows(activity, "Basket 1");
        activity = back(activity);
        assertEquals(SuperCategory.class, activity.getClass());
        activity = back(activity);
        assertShows(activity, "Are you sure you want to exit?");
    }

    private Activity back(Activity activity) throws Exception {
        // Both halves of a press are sent, because Android's default back handling runs on the
        // key-up that follows a tracked key-down.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        return settle(activity);
    }

    /** Picks a shown entry of the catalogue's drawer by its title (without following the app). */
    private Activity drawer(Activity activity, String title) {
        // Items are scanned in menu order. The first one whose title matches exactly and that is
        // visible is fired through performIdentifierAction, which calls the item's listener as a
        // tap would. Hidden or missing titles end in the AssertionError.
        NavigationView navigation = activity.findViewById(R.id.navigation);
        for (int i = 0; i < navigation.getMenu().size(); i++) {
            MenuItem item = navigation.getMenu().getItem(i);
            if (item.getTitle().toString().equals(title) && item.isVisible()) {
                navigation.getMenu().performIdentifierAction(item.getItemId(), 0);
                return activity;
            }
        }
        throw new AssertionError(title + " is not in the drawer");
    }
}
