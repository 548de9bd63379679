/*
 * Drives the app on a tall phone screen against served catalogue data and checks the catalogue,
 * its rows, an item's page and the search screen. Each test builds data with shopData, which makes
 * one outlet the only shop. catalogue() then serves that data and asserts that the app landed on
 * LandingPage. The helpers read the visible UI (texts, shown, mark) and the stored basket (line),
 * so most steps check both what a row shows and what was saved. Clicks go through press and tab,
 * which find their view again on the activity returned by each click, because every check must run
 * against the current screen.
 */
package com.garvizo.vendorzapp;

import android.app.Activity;
import android.app.ProgressDialog;
import android.graphics.Paint;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.Spinner;
import android.widget.TextView;

import com.garvizo.vendorzapp.activity.ItemDescription;
import com.garvizo.vendorzapp.activity.LandingPage;
import com.garvizo.vendorzapp.activity.MyBasket;
import com.garvizo.vendorzapp.activity.SearchItems;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.Map;

import host.AppHost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The catalogue, its rows, an item's page and the search, on a phone tall enough for every row. */
@Config(qualifiers = "w360dp-h1400dp")
public class CatalogueTest extends AppRun {
    /**
     * The message the tests expect to appear once a + press would go past the stock available for
     * an item or variant.
     */
    private static final String MAX = "You have reached max limit available for this item.";
    /**
     * Ids inside a catalogue row. Search result rows use the same ids, so press and texts work on
     * both screens.
     */
    private static final int PLUS = R.id.landing_page_increase, MINUS = R.id.landing_page_decrease, QTY = R.id.landing_page_item_qty,
            PRICE = R.id.landing_page_item_offer_price, REGULAR = R.id.landing_page_item_price;

    /** Serves the data and starts the app, which lands on the catalogue. */
    private Activity catalogue(JsonObject data) throws Exception {
        serve(data);
        Activity activity = start();
        // The screen dump is the failure message, so a wrong landing screen reports what the app
        // showed instead.
        assertEquals(screen(activity), LandingPage.class, activity.getClass());
        return activity;
    }

    /** The outlet as the app's only shop, without offers or super categories. */
    private JsonObject shopData(String outlet) throws Exception {
        JsonObject data = data();
        // The settings are changed on the outlet's object but the whole document is returned, so
        // serve gets the complete data with these two switches turned off.
        JsonObject settings = shop(data, outlet).getAsJsonObject("settings");
        settings.addProperty("available_offers", "0");
        settings.addProperty("super_category_enabled", "0");
        return data;
    }

    private View page(View row) {
        // A row's parent is its RecyclerView, and that view's parent is the category page holding
        // the offer card and the category note; page relies on this nesting.
        return (View) row.getParent().getParent();
    }

    /** The texts of the views with these ids, joined with "|". */
    private String texts(View root, int... ids) {
        // Each value is prefixed with a bar and the first bar is dropped, so one id gives "40" and
        // two give "25|30". At least one id is needed, since substring(1) on an empty string
        // throws.
        String out = "";
        for (int id : ids) {
            out += "|" + ((TextView) root.findViewById(id)).getText();
        }
        return out.substring(1);
    }

    private String texts(Activity activity, int... ids) {
        // Searches the whole window's decor view, so any text view in the activity can be read,
        // not only those in one row.
        return texts(activity.getWindow().getDecorView(), ids);
    }

    private boolean shown(View root, int id) {
        // Only VISIBLE counts as shown; INVISIBLE and GONE both give false. An id missing from the
        // root throws instead of returning false.
        return root.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /** Presses the row's + or - button. */
    private Activity press(Activity activity, String name, int button, int times) throws Exception {
        for (int i = 0; i < times; i++) {
            // The row is found again before each press because each click returns the activity to
            // continue with, and a view held from an earlier bind could show an old quantity.
            activity = click(activity, row(activity, name).findViewById(button));
        }
        return activity;
    }

    private int mark(View root) {
        // Compares the resource id the mark's drawable was created from, read through
        // Robolectric's shadow, because a Drawable cannot be compared to an R.drawable id
        // directly.
        return shadowOf(((ImageView) root.findViewById(R.id.veg_non_veg_img)).getDrawable()).getCreatedFromResId();
    }

    private Activity tab(Activity activity, String category) throws Exception {
        // The category's text sits inside its tab view, so the click goes to the parent, which is
        // the clickable tab.
        return click(activity, (View) find(activity, category).getParent());
    }

    /** The stored basket line's values of these keys, joined with "|"; null if none. */
    private String line(String itemId, String... keys) {
        // The basket is one JSON string in the "cart_items" preferences: a map from item id to
        // that line's string fields. A missing string falls back to "", which Gson parses to null,
        // hence the null check below.
        Map<String, Map<String, String>> cart = new Gson().fromJson(prefs("cart_items").getString("cartItemsString", ""),
                new TypeToken<Map<String, Map<String, String>>>() {}.getType());
        if (cart == null || cart.get(itemId) == null) {
            return null;
        }
        String out = "";
        for (String key : keys) {
            // A key missing from the line adds the text "null" instead of failing.
            out += "|" + cart.get(itemId).get(key);
        }
        return out.substring(1);
    }

    @Test
    public void catalogueShowsATabPerCategoryGridRowsCardsMarksAndTheMinimumOrder() throws Exception {
        Activity activity = catalogue(shopData("11"));
        TabLayout tabs = activity.findViewById(R.id.tabLayout);
        String names = "";
        for (int i = 0; i < tabs.getTabCount(); i++) {
            names += tabs.getTabAt(i).getText() + "|";
        }
        // Tab names come in category order, each followed by a bar, hence the trailing one.
        assertEquals("Vegetables|Dairy and Eggs|Meat|", names);
        assertEquals("We deliver orders above 100 for a nominal delivery charge of Rs. 30. Orders above 500 are delivered for free",
                texts(activity, R.id.landing_page_min_order_amt));

        View tomato = row(activity, "Tomato"), spinach = row(activity, "Spinach");
        // The layout manager is read from the RecyclerView that holds the tomato row. Outlet 11
        // must list its rows in a two-column grid.
        RecyclerView.LayoutManager layout = ((RecyclerView) tomato.getParent()).getLayoutManager();
        assertEquals(GridLayoutManager.class, layout.getClass());
        assertEquals(2, ((GridLayoutManager) layout).getSpanCount());
        // The offer heading and the category note belong to the page of the first category, which
        // is the page that holds the tomato row.
        assertEquals("Spinach on offer|Washed and packed daily.", texts(page(tomato), R.id.offer_heading, R.id.cat_note));
        assertEquals("40", texts(tomato, PRICE));
        // Tomato shows only its selling price and hides the regular price. Spinach shows its offer
        // price 25 next to the regular 30.
        assertFalse(shown(tomato, REGULAR));
        assertEquals("25|30", texts(spinach, PRICE, REGULAR));
        // Checks only the strike-through bit of the paint flags on the regular price; other flags
        // may be set as well.
        assertTrue((((TextView) spinach.findViewById(REGULAR)).getPaintFlags() & Paint.STRIKE_THRU_TEXT_FLAG) != 0);
        assertEquals(R.drawable.veg, mark(tomato));

        activity = tab(activity, "Dairy and Eggs");
        View eggs = row(activity, "Eggs");
        assertEquals(R.drawable.egg, mark(eggs));
        // The Dairy and Eggs page has neither an offer card nor a category note, so both cards
        // must be hidden.
        assertFalse(shown(page(eggs), R.id.offer_card));
        assertFalse(shown(page(eggs), R.id.cat_note_card));

        activity = tab(activity, "Meat");
        View chicken = row(activity, "Chicken curry cut");
        assertEquals(R.drawable.non_veg, mark(chicken));
        assertEquals("16pc / kg", texts(chicken, R.id.landing_page_pc_per_unit));
        assertEquals("Cut to order.", texts(page(chicken), R.id.cat_note));
    }

    @Test
    public void stockShopListsRowsWithTheDefaultVariantSoldOutRowsAndItsDeliveryMessage() throws Exception {
        Activity activity = catalogue(shopData("12"));
        // Outlet 12's own delivery threshold and charge replace those of outlet 11.
        assertEquals("We deliver orders below 999 for a nominal delivery charge of Rs. 50. Orders above 999 are delivered for free",
                texts(activity, R.id.landing_page_min_order_amt));
        // In this shop a row's name carries its default variant in brackets, and the rows are a
        // one-column list.
        View shirt = row(activity, "Cotton T-shirt (M)");
        assertEquals(LinearLayoutManager.class, ((RecyclerView) shirt.getParent()).getLayoutManager().getClass());
        assertEquals("399|499", texts(shirt, PRICE, REGULAR));
        assertTrue(shown(shirt, R.id.options));
        // The socks row is looked up under its default-variant name too.
        find(activity, "Ankle socks, 3 pairs (One size)");

        View tote = row(activity, "Canvas tote");
        // A sold-out item shows the sold-out image and hides both the + button and the quantity.
        assertTrue(shown(tote, R.id.sold_out_image));
        assertFalse(shown(tote, PLUS));
        assertFalse(shown(tote, QTY));
        View cap = row(activity, "Denim cap");
        assertTrue(shown(cap, PLUS));
        assertFalse(shown(cap, R.id.options));
    }

    @Test
    public void rowButtonsAddAndRemoveItemsAndTheCounterAndBasketButtonFollow() throws Exception {
        Activity activity = catalogue(shopData("11"));
        // With an empty basket, "View basket" keeps the catalogue open and only shows the
        // empty-basket message.
        activity = click(activity, find(activity, "View basket"));
        assertEquals(LandingPage.class, activity.getClass());
        find(activity, "Your cart is empty. Please add some items.");

        activity = press(activity, "Tomato", PLUS, 2);
        activity = press(activity, "Spinach", PLUS, 1);
        assertEquals("2", texts(row(activity, "Tomato"), QTY));
        // The counter counts basket lines, not units: two tomatoes and one spinach give "Basket
        // 2".
        assertEquals("Basket 2", texts(activity, R.id.landing_total_text));
        // Each line stores its quantity and total: 2 × 40 = 80 for tomato, and spinach keeps its
        // offer price of 25.
        assertEquals("2|80", line("101", "item_qty", "total"));
        assertEquals("1|25", line("102", "item_qty", "item_offer_price"));

        activity = press(activity, "Spinach", MINUS, 1);
        assertEquals("0", texts(row(activity, "Spinach"), QTY));
        // Going down to 0 removes the line from the stored basket instead of keeping it with
        // quantity 0.
        assertNull(line("102"));
        assertEquals("Basket 1", texts(activity, R.id.landing_total_text));

        activity = click(activity, find(activity, "View basket"));
        assertEquals(MyBasket.class, activity.getClass());
        find(activity, "Tomato");
    }

    @Test
    public void firstAddGivesTheMinimumQuantityAndEachFurtherAddTheStep() throws Exception {
        JsonObject data = shopData("11");
        // Gives the first item of the third category, the chicken on the Meat tab, a min_qty of 1.
        data.getAsJsonObject("vendors").getAsJsonObject("1").getAsJsonArray("categories").get(2).getAsJsonObject()
                .getAsJsonArray("items").get(0).getAsJsonObject().addProperty("min_qty", "1");
        Activity activity = tab(catalogue(data), "Meat");
        String chicken = "Chicken curry cut";
        activity = press(activity, chicken, PLUS, 1);
        // The first press gives the minimum of 1. The next press adds the item's step of 0.5,
        // making 1.5.
        assertEquals("1", texts(row(activity, chicken), QTY));
        activity = press(activity, chicken, PLUS, 1);
        assertEquals("1.5", texts(row(activity, chicken), QTY));
        // The total is 1.5 × 450 = 675.
        assertEquals("1.5|675", line("105", "item_qty", "total"));
        activity = press(activity, chicken, MINUS, 1);
        // A minus press from 1.5 takes away one step and goes back to 1.
        assertEquals("1", line("105", "item_qty"));
        activity = press(activity, chicken, MINUS, 1);
        // A minus press at the minimum empties the line to 0 and deletes it, rather than leaving
        // 0.5.
        assertEquals("0", texts(row(activity, chicken), QTY));
        assertNull(line("105"));
    }

    @Test
    public void addsStopAtTheStockOfTheItemOrOfItsDefaultVariant() throws Exception {
        Activity activity = catalogue(shopData("12"));
        activity = press(activity, "Denim cap", PLUS, 3);
        // The cap's stock allows 2, so the third press changes nothing and the max-limit message
        // appears.
        assertEquals("2", texts(row(activity, "Denim cap"), QTY));
        assertEquals("2", line("202", "item_qty"));
        find(activity, MAX);
        ((RecyclerView) row(activity, "Denim cap").getParent()).getAdapter().notifyDataSetChanged();
        activity = settle(activity);
        assertEquals("2", texts(row(activity, "Denim cap"), QTY));

        activity = press(activity, "Cotton T-shirt (M)", PLUS, 4);
        // The shirt's default variant M stops at 3 of the 4 presses; its line stores the variant
        // name and 3 × 399 = 1197.
        assertEquals("3", texts(row(activity, "Cotton T-shirt (M)"), QTY));
        assertEquals("Cotton T-shirt (M)|3|399|1197", line("201", "item_name", "item_qty", "item_offer_price", "total"));
    }

    @Test
    public void itemPageShowsImagesAndDescriptionAndAddsToTheBasket() throws Exception {
        Activity activity = catalogue(shopData("11"));
        activity = click(activity, find(activity, "Tomato"));
        assertEquals(ItemDescription.class, activity.getClass());
        // Two images give two pager pages and two visible dots. An item without variants hides the
        // variant card.
        assertEquals(2, ((ViewPager) activity.findViewById(R.id.viewpager)).getAdapter().getCount());
        TabLayout dots = activity.findViewById(R.id.sliding_tabs);
        assertEquals(2, dots.getTabCount());
        assertEquals(View.VISIBLE, dots.getVisibility());
        assertEquals("Ripe red tomatoes.|40", texts(activity, R.id.item_description, R.id.item_description_offer_price));
        assertEquals(R.drawable.veg, mark(activity.getWindow().getDecorView()));
        assertEquals(View.GONE, activity.findViewById(R.id.variant_card).getVisibility());

        activity = click(activity, activity.findViewById(R.id.item_description_increase));
        // The + button on the item page writes to the same basket line as the catalogue row, keyed
        // by item id 101.
        assertEquals("1", texts(activity, R.id.item_description_item_qty));
        assertEquals("1", line("101", "item_qty"));
        activity.onBackPressed();
        activity = settle(activity);
        assertEquals(LandingPage.class, activity.getClass());
        // After going back, the catalogue row and counter show the quantity that was added on the
        // item page.
        assertEquals("1", texts(row(activity, "Tomato"), QTY));
        assertEquals("Basket 1", texts(activity, R.id.landing_total_text));
    }

    @Test
    public void variantAndColourChoiceSetPriceAndStockOnTheItemPageAndTheCatalogue() throws Exception {
        JsonObject data = shopData("12");
        JsonObject socks = data.getAsJsonObject("vendors").getAsJsonObject("1").getAsJsonArray("categories").get(1).getAsJsonObject()
                .getAsJsonArray("items").get(0).getAsJsonObject();
        // The socks get item id 20 and variant id 11 before serving, while the checks below are on
        // item 201. A mix-up between items whose ids differ only in where the digits split would
        // then show up in the shirt's results.
        socks.addProperty("item_id", "20");
        socks.getAsJsonArray("item_variants").get(0).getAsJsonObject().addProperty("id_variant", "11");
        Activity activity = catalogue(data);
        activity = click(activity, find(activity, "Cotton T-shirt (M)"));
        View page = activity.getWindow().getDecorView();
        int[] prices = {R.id.item_description_offer_price, R.id.item_description_item_price};
        Spinner variant = activity.findViewById(R.id.variant), colour = activity.findViewById(R.id.color);
        // The item page opens on the default variant M with colour Red, at 399 against a regular
        // 499.
        assertEquals("M|Red", variant.getSelectedItem() + "|" + colour.getSelectedItem());
        assertEquals("399|499", texts(page, prices));

        colour.setSelection(1);
        activity = settle(activity);
        assertEquals("Blue", colour.getSelectedItem());
        // Blue in size M is sold out, so the sold-out image appears and the + button is hidden.
        assertTrue(shown(page, R.id.sold_out_image));
        assertFalse(shown(page, R.id.item_description_increase));

        variant.setSelection(1);
        activity = settle(activity);
        // Picking variant L resets the colour to Red, brings the item back in stock and shows L's
        // prices, 449 and 549.
        assertEquals("Red", colour.getSelectedItem());
        assertFalse(shown(page, R.id.sold_out_image));
        assertEquals("449|549", texts(page, prices));
        for (int i = 0; i < 3; i++) {
            activity = click(activity, activity.findViewById(R.id.item_description_increase));
        }
        // Variant L's stock allows 2, so the third press only shows the max-limit message.
        assertEquals("2", texts(page, R.id.item_description_item_qty));
        find(activity, MAX);
        // The line stays keyed by item 201 but now holds the L variant's name and price.
        assertEquals("Cotton T-shirt (L)|2|449", line("201", "item_name", "item_qty", "item_offer_price"));

        activity.onBackPressed();
        activity = settle(activity);
        // Back on the catalogue, the row is renamed to the chosen variant and shows its price and
        // quantity.
        assertEquals("449|2", texts(row(activity, "Cotton T-shirt (L)"), PRICE, QTY));
    }

    @Test
    public void searchFindsItemsByNameAddsThemAndOpensOne() throws Exception {
        Activity activity = catalogue(shopData("11"));
        activity = click(activity, find(activity, "Search"));
        assertEquals(SearchItems.class, activity.getClass());
        final ListView results = activity.findViewById(R.id.search_listview);
        ((SearchView) activity.findViewById(R.id.search_view)).setQuery("tom", true);
        AppHost.waitFor(() -> results.getCount() == 1);
        activity = settle(activity);

        activity = press(activity, "Tomato", PLUS, 2);
        // Search rows show the same quantity, price and unit fields as catalogue rows.
        assertEquals("2|40|/ 1 kg", texts(row(activity, "Tomato"), QTY, PRICE, R.id.landing_page_item_unit));
        // The search screen has its own basket counter, and it counts the one tomato line.
        assertEquals("Basket 1", texts(activity, R.id.search_total_text));
        assertEquals("2|80", line("101", "item_qty", "total"));

        activity = click(activity, find(activity, "Tomato"));
        assertEquals(ItemDescription.class, activity.getClass());
        // The item page opened from search shows the quantity already in the basket.
        assertEquals("Ripe red tomatoes.|2", texts(activity, R.id.item_description, R.id.item_description_item_qty));
    }

    @Test
    public void searchRowsKeepTheirQuantityWhenAnotherRowChanges() throws Exception {
        Activity activity = catalogue(shopData("11"));
        activity = click(activity, find(activity, "Search"));
        activity = press(activity, "Tomato", PLUS, 1);
        activity = press(activity, "Tomato", MINUS, 1);
        activity = press(activity, "Milk", PLUS, 1);
        // Adding milk must not bring back the tomato quantity that was just removed, either on the
        // row or in the stored basket.
        assertEquals("0", texts(row(activity, "Tomato"), QTY));
        assertEquals("1", texts(row(activity, "Milk"), QTY));
        assertNull(line("101"));
    }

    @Test
    public void searchListsEachMatchOnceFollowsAShorterQueryAndClearsBackToAllItems() throws Exception {
        Activity activity = catalogue(shopData("11"));
        activity = click(activity, find(activity, "Search"));
        ListView results = activity.findViewById(R.id.search_listview);
        SearchView search = activity.findViewById(R.id.search_view);
        // Filters as the text is typed without submitting. "kg" matches 2 items, and the shorter
        // "k" must widen the list to 3.
        search.setQuery("kg", false);
        activity = settle(activity);
        assertEquals(2, results.getCount());
        search.setQuery("k", false);
        activity = settle(activity);
        assertEquals(3, results.getCount());
        // The framework's close button is found by name and clicked; clearing the query must list
        // all 5 items again, each once.
        search.findViewById(search.getResources().getIdentifier("android:id/search_close_btn", null, null)).performClick();
        activity = settle(activity);
        assertEquals(5, results.getCount());
    }

    @Test
    public void catalogueLoadShowsItsProgressAndAFailedReloadKeepsTheStoredCatalogue() throws Exception {
        JsonObject data = shopData("12");
        catalogue(data);
        // The first load must have shown a ProgressDialog.
        assertTrue(ShadowDialog.getShownDialogs().stream().anyMatch(dialog -> dialog instanceof ProgressDialog));
        String stored = prefs("cat_items").getString("allCatItemsString", "");
        // Removes "colours" from the first variant of the first item before loading a second time.
        data.getAsJsonObject("vendors").getAsJsonObject("1").getAsJsonArray("categories").get(0).getAsJsonObject().getAsJsonArray("items")
                .get(0).getAsJsonObject().getAsJsonArray("item_variants").get(0).getAsJsonObject().remove("colours");
        Activity activity = catalogue(data);
        // After that reload the stored catalogue string must be unchanged, and the cap must still
        // be listed.
        assertEquals(stored, prefs("cat_items").getString("allCatItemsString", ""));
        find(activity, "Denim cap");
    }
}
