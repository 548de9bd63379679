/*
 * Covers the launch sequence. SplashScreen initialises against the test server, then routes to
 * SubVendors, ValidateUser, Offers, SuperCategory or LandingPage according to the served settings.
 * It instead shows a dialog for an outdated app, an unknown vendor, an unreachable server or no
 * network. Tests check what was sent through server.lastRequest and what was kept through prefs.
 * The access-code lockout depends on local time, so clockAt shifts the default time zone, and
 * restore puts the captured zone back after every test so later tests run on normal local time.
 */
package com.garvizo.vendorzapp;

import android.app.Activity;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.garvizo.vendorzapp.activity.LandingPage;
import com.garvizo.vendorzapp.activity.Offers;
import com.garvizo.vendorzapp.activity.SplashScreen;
import com.garvizo.vendorzapp.activity.SubVendors;
import com.garvizo.vendorzapp.activity.SuperCategory;
import com.garvizo.vendorzapp.activity.ValidateUser;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import host.AppHost;

import java.security.Permission;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The start, the outlet choice, the access code, the announcements and the super categories. */
public class StartTest extends AppRun {
    /**
     * The zone is captured when the instance is created. JUnit creates a new instance for each
     * test, so this is the zone in force before that test.
     */
    private final TimeZone zone = TimeZone.getDefault();

    @After
    public void restore() {
        TimeZone.setDefault(zone);
    }

    @Test
    public void startWithOutletsLoadsTheVendorAndOffersItsOutlets() throws Exception {
        serve(data());
        Activity activity = start();
        assertEquals(SubVendors.class, activity.getClass());
        // The first city and area are preselected, and the Baner outlet must not be listed.
        assertShows(activity, "Pune\nKothrud\nGreenleaf Fresh Kothrud\n12 Paud Road, Kothrud, Pune\nGreenleaf Threads Kothrud");
        assertFalse(screen(activity).contains("Greenleaf Members Baner"));
        // The initialise request must carry the vendor id, app version, platform and the
        // registration id. That id is also kept in the SplashScreen prefs and must not be empty.
        JsonObject sent = server.lastRequest("app_initialize");
        assertEquals("1", sent.get("vendor_id").getAsString());
        assertEquals("1.0", sent.get("app_version").getAsString());
        assertEquals("android", sent.get("request_from").getAsString());
        String regId = prefs("SplashScreen").getString("regId", "");
        assertFalse(regId.isEmpty());
        assertEquals(regId, sent.get("reg_id").getAsString());
        assertEquals("1", prefs("app_initialize").getString("subVendorExist", ""));
    }

    @Test
    public void anUncaughtErrorAfterTheOutletsIsHandedOnToBeReported() throws Exception {
        // The previous default handler is saved so the finally block can put it back whatever the
        // outcome.
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        Throwable[] reported = new Throwable[1];
        // A recording handler is installed before start, so the handler that is default after
        // start must pass the error on to this one.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> reported[0] = e);
        serve(data());
        assertEquals(SubVendors.class, start().getClass());
        Throwable error = new IllegalArgumentException("Unknown color");
        // Denying only exitVM permissions turns a System.exit call into a SecurityException. Every
        // other check returns normally, so nothing else is blocked.
        System.setSecurityManager(new SecurityManager() {    // an exit fails the test, not the run
            @Override
            public void checkPermission(Permission permission) {
                if (permission.getName().startsWith("exitVM")) throw new SecurityException(permission.getName());
            }
        });
        try {
            // This calls whatever handler is default after start, directly on the test thread,
            // rather than throwing from a real thread.
            Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), error);
        } finally {
            System.setSecurityManager(null);
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
        // assertSame requires the very same Throwable object to arrive, not a wrapped or copied
        // one.
        assertSame(error, reported[0]);
    }

    @Test
    public void choosingCityAreaAndOutletReinitialisesTheAppForThatOutlet() throws Exception {
        serve(data());
        // Choosing Mumbai and then Andheri filters the outlets. Picking one re-runs
        // initialisation, offers and categories with that outlet's id, 14, and stores its id and
        // address.
        Activity activity = select(start(), R.id.city, "Mumbai");
        activity = select(activity, R.id.area, "Andheri");
        activity = clickRow(activity, "Greenleaf Fresh Andheri");
        assertEquals(Offers.class, activity.getClass());
        assertShows(activity, "Closed for renovation");
        assertEquals("14", server.lastRequest("app_initialize").get("vendor_id").getAsString());
        assertEquals("14", server.lastRequest("getCategoriesWithItems").get("vendor_id").getAsString());
        assertEquals("14", server.lastRequest("getOffers").get("vendor_id").getAsString());
        assertEquals("14", prefs("initialize_data").getString("subVendorId", ""));
        assertEquals("8 Link Road, Andheri East, Mumbai", prefs("initialize_data").getString("vendorShopAddress", ""));
    }

    @Test
    public void theRightAccessCodeOpensTheShopAndAWrongOneSaysSo() throws Exception {
        // This shop requires an access code, so start stops on ValidateUser.
        serveShop("13");
        Activity activity = start();
        assertEquals(ValidateUser.class, activity.getClass());
        activity = submitCode(activity, "1111");
        assertEquals(ValidateUser.class, activity.getClass());
        assertShows(activity, "Invalid access code");
        activity = submitCode(activity, "4321");
        assertEquals(LandingPage.class, activity.getClass());
        assertShows(activity, "Bakery");
        assertEquals("4321", server.lastRequest("verifyRestrictedAccessCode").get("access_code").getAsString());
        // The verified flag is stored as the string "true"; a later start relies on it to skip the
        // code screen.
        assertEquals("true", prefs("access_code_verified").getString("verified", ""));
    }

    @Test
    public void fiveWrongAccessCodesLockTheScreenForThirtyMinutesAcrossMidnight() throws Exception {
        // 23*60+45 = 1425 minutes, which is 23:45 local. Five failures lock for 30 minutes, until
        // 00:15, which is displayed as 12:15. Only the prefix "12:1" is checked, so the test
        // passes if the minute is 12:15 or a little later when the lock is set.
        clockAt(23 * 60 + 45);
        serveShop("13");
        Activity activity = start();
        for (int i = 0; i < 5; i++) {
            TextView code = activity.findViewById(R.id.access_code);
            submitCode(activity, "0000");
            // Each wrong code empties the field, so waiting for an empty field makes sure one
            // attempt has been handled before the next is typed.
            AppHost.waitFor(() -> code.length() == 0);
        }
        String until = prefs("TIME_LEFT").getString("time_left", "");
        assertTrue(until, until.startsWith("12:1"));
        assertShows(activity, "You have entered wrong code five times. Please try again at " + until);
        assertFalse(activity.findViewById(R.id.submit_button).isEnabled());
        clickDialog(activity, "ok");
        assertTrue(activity.isFinishing());

        // A fresh start during the lock still shows the disabled screen and the same end time.
        activity = start();
        assertEquals(ValidateUser.class, activity.getClass());
        assertFalse(activity.findViewById(R.id.submit_button).isEnabled());
        assertShows(activity, "Please try again at " + until);

        // 24*60+20 = 1460, which clockAt reduces modulo 1440 to 00:20, five minutes after the lock
        // ends. The button is enabled again and time_left is reset to "". The "?" default tells an
        // emptied value apart from a missing one.
        clockAt(24 * 60 + 20);
        activity = start();
        assertTrue(activity.findViewById(R.id.submit_button).isEnabled());
        assertEquals("", prefs("TIME_LEFT").getString("time_left", "?"));
    }

    @Test
    public void announcementsAreShownThenTheShopOpens() throws Exception {
        serveShop("11", "super_category_enabled", "0");
        Activity activity = start();
        assertEquals(Offers.class, activity.getClass());
        assertShows(activity, "Free delivery above Rs 500\nOn every order this month.\nFresh spinach at Rs 25\nContinue");
        ListView offers = activity.findViewById(R.id.offer_list);
        // Position 0 is rendered into the view of row 1, so the description must be made visible
        // again even when a view is reused.
        View reused = offers.getAdapter().getView(0, offers.getChildAt(1), offers);
        assertEquals(View.VISIBLE, reused.findViewById(R.id.offer_description).getVisibility());
        assertEquals("1", server.lastRequest("getOffers").get("vendor_id").getAsString());
        activity = click(activity, find(activity, "Continue"));
        assertEquals(LandingPage.class, activity.getClass());
    }

    @Test
    public void aSuperCategoryLimitsTheCatalogueAndTheDropdownSwitchesIt() throws Exception {
        serveShop("11", "available_offers", "0");
        Activity activity = start();
        assertEquals(SuperCategory.class, activity.getClass());
        assertShows(activity, "Fresh Produce\nDairy and Meat");
        activity = clickRow(activity, "Dairy and Meat");
        assertEquals(LandingPage.class, activity.getClass());
        assertShows(activity, "Dairy and Eggs\nMeat");
        assertFalse(screen(activity).contains("Vegetables"));

        Spinner dropdown = activity.findViewById(R.id.super_cat_dropdown);
        // A touch-down is dispatched on the dropdown before the selection, as a real user's tap
        // would precede it.
        dropdown.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        activity = select(activity, R.id.super_cat_dropdown, "Fresh Produce");
        assertShows(activity, "Vegetables");
        assertShows(activity, "Tomato");
        assertFalse(screen(activity).contains("Dairy and Eggs"));
        // Choosing Fresh Produce stores its id, "1", as the selected super category.
        assertEquals("1", prefs("selected_super_cat").getString("super_cat_id", ""));
    }

    /** The start's routing: restricted access first (until verified), then offers, then super categories, else the catalogue. */
    @Test
    public void startRoutesAccessCodeBeforeOffersBeforeSuperCategoriesElseTheCatalogue() throws Exception {
        // With offers and super categories off, start reaches the catalogue, and the minimum order
        // amount from the initialise data is stored.
        serveShop("11", "available_offers", "0", "super_category_enabled", "0");
        assertEquals(LandingPage.class, start().getClass());
        assertEquals("100", prefs("initialize_data").getString("minOrderAmount", ""));

        // With the default settings both screens are on: announcements come first, and Continue
        // leads to the super categories.
        serveShop("11");
        Activity activity = start();
        assertEquals(Offers.class, activity.getClass());
        assertEquals(SuperCategory.class, click(activity, find(activity, "Continue")).getClass());

        // For the restricted shop, the code comes before the announcements. The second start skips
        // ValidateUser because the verified flag persists.
        serveShop("13", "available_offers", "1");
        activity = start();
        assertEquals(ValidateUser.class, activity.getClass());
        assertEquals(Offers.class, submitCode(activity, "4321").getClass());
        assertEquals(Offers.class, start().getClass());
    }

    @Test
    public void anOutdatedAppIsAskedToUpdate() throws Exception {
        JsonObject data = data();
        // The minimum 1.1 is above the app version 1.0 sent at initialise, so start stops with an
        // update prompt.
        data.addProperty("min_app_version", "1.1");
        serve(data);
        Activity activity = start();
        assertEquals(SplashScreen.class, activity.getClass());
        assertShows(activity, "Please update to version 1.1 or later.");
        find(activity, "Update").performClick();
        // Idling the main looper runs the work posted by the click before the started intent is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent market = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, market.getAction());
        assertEquals("market://details?id=com.garvizo.vendorzapp", market.getDataString());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void anUnknownVendorIsRefused() throws Exception {
        JsonObject data = data();
        // The data no longer holds vendor 1, which is the id the app sends, so initialise is
        // refused.
        data.getAsJsonObject("vendors").remove("1");
        serve(data);
        Activity activity = start();
        assertEquals(SplashScreen.class, activity.getClass());
        assertShows(activity, "Access refused: vendor 1 is not served here.");
        clickDialog(activity, "OK");
        assertTrue(activity.isFinishing());
    }

    @Test
    public void anUnreachableServerOffersRestartOrExit() throws Exception {
        serve(data());
        // With the server stopped, initialise fails. Exit finishes the app, and a fresh start
        // shows the prompt again with Restart App, which succeeds once the server is served again.
        server.stop();
        Activity activity = start();
        assertShows(activity, "Something went wrong. Please try again later.");
        clickDialog(activity, "Exit");
        assertTrue(activity.isFinishing());

        activity = start();
        assertShows(activity, "Restart App");
        serve(data());
        activity = clickDialog(activity, "Restart App");
        assertEquals(SubVendors.class, activity.getClass());
    }

    @Test
    public void noNetworkStopsTheStartWithADialog() throws Exception {
        serve(data());
        ConnectivityManager connectivity = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        // With no active network, start stops at its dialog, and no initialise request ever
        // reaches the server.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        Activity activity = start();
        assertEquals(SplashScreen.class, activity.getClass());
        assertShows(activity, "Please check your data connection. Please restart the app.");
        clickDialog(activity, "exit");
        assertTrue(activity.isFinishing());
        assertNull(server.lastRequest("app_initialize"));
    }

    /** Sets the local time of day to the given minute (from midnight) by moving the default time zone. */
    private void clockAt(int minute) {
        // currentTimeMillis/60000 is the number of minutes since the epoch, so the difference
        // modulo 1440 is the needed shift from UTC. Java's % can be negative, and the added 1440
        // and second % bring it into 0..1439. For example, at 10:00 UTC (600) with a target of
        // 1425, the shift is 825 minutes.
        long offset = ((minute - System.currentTimeMillis() / 60000) % 1440 + 1440) % 1440;
        // A shift over 12 hours is taken the other way, so 825 becomes -615 minutes, UTC-10:15,
        // and the local time becomes 23:45. SimpleTimeZone takes a raw offset in milliseconds and
        // has no daylight saving here.
        TimeZone.setDefault(new SimpleTimeZone((int) ((offset > 720 ? offset - 1440 : offset) * 60000), "test"));
    }

    private Activity submitCode(Activity activity, String code) throws Exception {
        type(activity, R.id.access_code, code);
        // The click's result is returned because a right code moves to another activity and a
        // wrong one keeps ValidateUser.
        return click(activity, activity.findViewById(R.id.submit_button));
    }
}
