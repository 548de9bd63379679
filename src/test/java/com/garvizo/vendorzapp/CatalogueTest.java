package com.garvizo.vendorzapp;

import android.app.Activity;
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

import java.util.Map;

import host.AppHost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J6-J9: the catalogue, its rows, an item's page and the search, on a phone tall enough to show every row. */
@Config(qualifiers = "w360dp-h1400dp")
public class CatalogueTest extends AppRun {
    private static final String MAX = "You have reached max limit available for this item.";

    /** Serves the outlet as the app's only shop, without offers or super categories, and starts on its catalogue. */
    private Activity catalogue(JsonObject data) throws Exception {
        serve(data);
        Activity activity = start();
        assertEquals(screen(activity), LandingPage.class, activity.getClass());
        return activity;
    }

    private JsonObject shopData(String outlet) throws Exception {
        JsonObject data = data();
        JsonObject settings = shop(data, outlet).getAsJsonObject("settings");
        settings.addProperty("available_offers", "0");
        settings.addProperty("super_category_enabled", "0");
        return data;
    }

    /** The catalogue or search row that shows the item's name. */
    private View row(Activity activity, String name) {
        View view = find(activity, name);
        while (!(view.getParent() instanceof RecyclerView || view.getParent() instanceof ListView)) {
            view = (View) view.getParent();
        }
        return view;
    }

    private String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private boolean shown(View root, int id) {
        return root.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /** Presses a button of the item's row (its + or -) the given number of times. */
    private Activity press(Activity activity, String name, int button, int times) throws Exception {
        for (int i = 0; i < times; i++) {
            activity = click(activity, row(activity, name).findViewById(button));
        }
        return activity;
    }

    private int mark(View root) {
        return shadowOf(((ImageView) root.findViewById(R.id.veg_non_veg_img)).getDrawable()).getCreatedFromResId();
    }

    private Activity tab(Activity activity, String category) throws Exception {
        return click(activity, (View) find(activity, category).getParent());
    }

    /** The basket line the app stored for the item, or null. */
    private Map<String, String> line(String itemId) {
        Map<String, Map<String, String>> cart = new Gson().fromJson(prefs("cart_items").getString("cartItemsString", ""),
                new TypeToken<Map<String, Map<String, String>>>() {}.getType());
        return cart == null ? null : cart.get(itemId);
    }

    @Test
    public void catalogueShowsATabPerCategoryGridRowsCardsMarksAndTheMinimumOrder() throws Exception {
        Activity activity = catalogue(shopData("11"));
        TabLayout tabs = activity.findViewById(R.id.tabLayout);
        assertEquals(3, tabs.getTabCount());
        assertEquals("Vegetables|Dairy and Eggs|Meat", tabs.getTabAt(0).getText() + "|" + tabs.getTabAt(1).getText() + "|" + tabs.getTabAt(2).getText());
        assertEquals("We deliver orders above 100 for a nominal delivery charge of Rs. 30. Orders above 500 are delivered for free",
                text(activity.getWindow().getDecorView(), R.id.landing_page_min_order_amt));

        View tomato = row(activity, "Tomato"), spinach = row(activity, "Spinach");
        View page = (View) tomato.getParent().getParent();
        RecyclerView.LayoutManager layout = ((RecyclerView) tomato.getParent()).getLayoutManager();
        assertEquals(GridLayoutManager.class, layout.getClass());
        assertEquals(2, ((GridLayoutManager) layout).getSpanCount());
        assertEquals("Spinach on offer", text(page, R.id.offer_heading));
        assertEquals("Washed and packed daily.", text(page, R.id.cat_note));
        assertEquals("40", text(tomato, R.id.landing_page_item_offer_price));
        assertFalse(shown(tomato, R.id.landing_page_item_price));
        assertEquals("25", text(spinach, R.id.landing_page_item_offer_price));
        TextView struck = spinach.findViewById(R.id.landing_page_item_price);
        assertEquals("30", struck.getText().toString());
        assertTrue((struck.getPaintFlags() & Paint.STRIKE_THRU_TEXT_FLAG) != 0);
        assertEquals(R.drawable.veg, mark(tomato));

        activity = tab(activity, "Dairy and Eggs");
        View eggs = row(activity, "Eggs");
        assertEquals(R.drawable.egg, mark(eggs));
        View dairy = (View) eggs.getParent().getParent();
        assertFalse(shown(dairy, R.id.offer_card));
        assertFalse(shown(dairy, R.id.cat_note_card));

        activity = tab(activity, "Meat");
        View chicken = row(activity, "Chicken curry cut");
        assertEquals(R.drawable.non_veg, mark(chicken));
        assertEquals("16pc / kg", text(chicken, R.id.landing_page_pc_per_unit));
        assertEquals("Cut to order.", text((View) chicken.getParent().getParent(), R.id.cat_note));
    }

    @Test
    public void stockShopListsRowsWithTheDefaultVariantSoldOutRowsAndItsDeliveryMessage() throws Exception {
        Activity activity = catalogue(shopData("12"));
        assertEquals("We deliver orders below 999 for a nominal delivery charge of Rs. 50. Orders above 999 are delivered for free",
                text(activity.getWindow().getDecorView(), R.id.landing_page_min_order_amt));
        View shirt = row(activity, "Cotton T-shirt (M)");
        assertEquals(LinearLayoutManager.class, ((RecyclerView) shirt.getParent()).getLayoutManager().getClass());
        assertEquals("399", text(shirt, R.id.landing_page_item_offer_price));
        assertEquals("499", text(shirt, R.id.landing_page_item_price));
        assertTrue(shown(shirt, R.id.options));
        assertTrue(shown(row(activity, "Ankle socks, 3 pairs (One size)"), R.id.options));

        View tote = row(activity, "Canvas tote");
        assertTrue(shown(tote, R.id.sold_out_image));
        assertFalse(shown(tote, R.id.landing_page_increase));
        assertFalse(shown(tote, R.id.landing_page_item_qty));
        View cap = row(activity, "Denim cap");
        assertFalse(shown(cap, R.id.sold_out_image));
        assertTrue(shown(cap, R.id.landing_page_increase));
        assertFalse(shown(cap, R.id.options));
    }

    @Test
    public void rowButtonsAddAndRemoveItemsAndTheCounterAndBasketButtonFollow() throws Exception {
        Activity activity = catalogue(shopData("11"));
        activity = click(activity, find(activity, "View basket"));
        assertEquals(LandingPage.class, activity.getClass());
        find(activity, "Your cart is empty. Please add some items.");

        activity = press(activity, "Tomato", R.id.landing_page_increase, 2);
        activity = press(activity, "Spinach", R.id.landing_page_increase, 1);
        assertEquals("2", text(row(activity, "Tomato"), R.id.landing_page_item_qty));
        assertEquals("Basket 2", text(activity.getWindow().getDecorView(), R.id.landing_total_text));
        assertEquals("2", line("101").get("item_qty"));
        assertEquals("80", line("101").get("total"));
        assertEquals("25", line("102").get("item_offer_price"));

        activity = press(activity, "Spinach", R.id.landing_page_decrease, 1);
        assertEquals("0", text(row(activity, "Spinach"), R.id.landing_page_item_qty));
        assertNull(line("102"));
        assertEquals("Basket 1", text(activity.getWindow().getDecorView(), R.id.landing_total_text));

        activity = click(activity, find(activity, "View basket"));
        assertEquals(MyBasket.class, activity.getClass());
        find(activity, "Tomato");
    }

    @Test
    public void firstAddGivesTheMinimumQuantityAndEachFurtherAddTheStep() throws Exception {
        JsonObject data = shopData("11");
        JsonObject chicken = data.getAsJsonObject("vendors").getAsJsonObject("1").getAsJsonArray("categories")
                .get(2).getAsJsonObject().getAsJsonArray("items").get(0).getAsJsonObject();
        chicken.addProperty("min_qty", "1");
        Activity activity = tab(catalogue(data), "Meat");
        String name = "Chicken curry cut";
        activity = press(activity, name, R.id.landing_page_increase, 1);
        assertEquals("1", text(row(activity, name), R.id.landing_page_item_qty));
        activity = press(activity, name, R.id.landing_page_increase, 1);
        assertEquals("1.5", text(row(activity, name), R.id.landing_page_item_qty));
        assertEquals("1.5", line("105").get("item_qty"));
        assertEquals("675", line("105").get("total"));
        activity = press(activity, name, R.id.landing_page_decrease, 1);
        assertEquals("1", line("105").get("item_qty"));
        activity = press(activity, name, R.id.landing_page_decrease, 1);
        assertEquals("0", text(row(activity, name), R.id.landing_page_item_qty));
        assertNull(line("105"));
    }

    @Test
    public void addsStopAtTheStockOfTheItemOrOfItsDefaultVariant() throws Exception {
        Activity activity = catalogue(shopData("12"));
        activity = press(activity, "Denim cap", R.id.landing_page_increase, 3);
        assertEquals("2", text(row(activity, "Denim cap"), R.id.landing_page_item_qty));
        assertEquals("2", line("202").get("item_qty"));
        find(activity, MAX);

        activity = press(activity, "Cotton T-shirt (M)", R.id.landing_page_increase, 4);
        assertEquals("3", text(row(activity, "Cotton T-shirt (M)"), R.id.landing_page_item_qty));
        Map<String, String> shirt = line("201");
        assertEquals("Cotton T-shirt (M)|3|399|1197", shirt.get("item_name") + "|" + shirt.get("item_qty") + "|"
                + shirt.get("item_offer_price") + "|" + shirt.get("total"));
    }

    @Test
    public void itemPageShowsImagesAndDescriptionAndAddsToTheBasket() throws Exception {
        Activity activity = catalogue(shopData("11"));
        activity = click(activity, find(activity, "Tomato"));
        assertEquals(ItemDescription.class, activity.getClass());
        assertEquals(2, ((ViewPager) activity.findViewById(R.id.viewpager)).getAdapter().getCount());
        assertEquals(2, ((TabLayout) activity.findViewById(R.id.sliding_tabs)).getTabCount());
        View page = activity.getWindow().getDecorView();
        assertTrue(shown(page, R.id.sliding_tabs));
        assertEquals("Ripe red tomatoes.", text(page, R.id.item_description));
        assertEquals("40", text(page, R.id.item_description_offer_price));
        assertEquals(R.drawable.veg, mark(page));
        assertFalse(shown(page, R.id.variant_card));

        activity = click(activity, activity.findViewById(R.id.item_description_increase));
        assertEquals("1", text(page, R.id.item_description_item_qty));
        assertEquals("1", line("101").get("item_qty"));
        activity.onBackPressed();
        activity = settle(activity);
        assertEquals(LandingPage.class, activity.getClass());
        assertEquals("1", text(row(activity, "Tomato"), R.id.landing_page_item_qty));
        assertEquals("Basket 1", text(activity.getWindow().getDecorView(), R.id.landing_total_text));
    }

    @Test
    public void variantAndColourChoiceSetPriceAndStockOnTheItemPageAndTheCatalogue() throws Exception {
        Activity activity = catalogue(shopData("12"));
        activity = click(activity, find(activity, "Cotton T-shirt (M)"));
        View page = activity.getWindow().getDecorView();
        Spinner variant = activity.findViewById(R.id.variant), colour = activity.findViewById(R.id.color);
        assertEquals("M|Red", variant.getSelectedItem() + "|" + colour.getSelectedItem());
        assertEquals("399|499", text(page, R.id.item_description_offer_price) + "|" + text(page, R.id.item_description_item_price));

        colour.setSelection(1);
        activity = settle(activity);
        assertEquals("Blue", colour.getSelectedItem());
        assertTrue(shown(page, R.id.sold_out_image));
        assertFalse(shown(page, R.id.item_description_increase));

        variant.setSelection(1);
        activity = settle(activity);
        assertEquals("Red", colour.getSelectedItem());
        assertFalse(shown(page, R.id.sold_out_image));
        assertEquals("449|549", text(page, R.id.item_description_offer_price) + "|" + text(page, R.id.item_description_item_price));
        for (int i = 0; i < 3; i++) {
            activity = click(activity, activity.findViewById(R.id.item_description_increase));
        }
        assertEquals("2", text(page, R.id.item_description_item_qty));
        find(activity, MAX);
        assertEquals("Cotton T-shirt (L)|2|449", line("201").get("item_name") + "|" + line("201").get("item_qty") + "|" + line("201").get("item_offer_price"));

        activity.onBackPressed();
        activity = settle(activity);
        View shirt = row(activity, "Cotton T-shirt (L)");
        assertEquals("449", text(shirt, R.id.landing_page_item_offer_price));
        assertEquals("2", text(shirt, R.id.landing_page_item_qty));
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

        activity = press(activity, "Tomato", R.id.landing_page_increase, 2);
        View tomato = row(activity, "Tomato");
        assertEquals("2|40|/ 1 kg", text(tomato, R.id.landing_page_item_qty) + "|" + text(tomato, R.id.landing_page_item_offer_price)
                + "|" + text(tomato, R.id.landing_page_item_unit));
        assertEquals("Basket 1", text(activity.getWindow().getDecorView(), R.id.search_total_text));
        assertEquals("2|80", line("101").get("item_qty") + "|" + line("101").get("total"));

        activity = click(activity, find(activity, "Tomato"));
        assertEquals(ItemDescription.class, activity.getClass());
        assertEquals("Ripe red tomatoes.", text(activity.getWindow().getDecorView(), R.id.item_description));
        assertEquals("2", text(activity.getWindow().getDecorView(), R.id.item_description_item_qty));
    }

    @Test
    public void searchRowsKeepTheirQuantityWhenAnotherRowChanges() throws Exception {
        Activity activity = catalogue(shopData("11"));
        activity = click(activity, find(activity, "Search"));
        activity = press(activity, "Tomato", R.id.landing_page_increase, 1);
        activity = press(activity, "Tomato", R.id.landing_page_decrease, 1);
        activity = press(activity, "Milk", R.id.landing_page_increase, 1);
        assertEquals("0", text(row(activity, "Tomato"), R.id.landing_page_item_qty));
        assertEquals("1", text(row(activity, "Milk"), R.id.landing_page_item_qty));
        assertNull(line("101"));
    }
}
