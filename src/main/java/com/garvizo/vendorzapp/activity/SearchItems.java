/*
 * Shows the whole item catalogue as a searchable list, where each row's plus and minus buttons
 * change a quantity stored in a JSON basket in shared preferences. onCreate reads theme colours,
 * vendor settings, the catalogue and the stored basket from preferences, builds one row map per
 * item with its basket quantity, and binds the rows through ItemListAdapter. Typing in the search
 * view runs the adapter's CustomFilter; when the text gets shorter or the close button is pressed,
 * rows are first rebuilt from the catalogue and the current basket. Every quantity change rewrites
 * the cart_items preference and refreshes the basket counters here and on LandingPage through the
 * static setItemCount methods, which rely on the static context and buttons set in onCreate. Back,
 * the home arrow and item detail taps replace this screen with another activity in a cleared task.
 */
package com.garvizo.vendorzapp.activity;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.garvizo.vendorzapp.R;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.squareup.picasso.Picasso;

import java.lang.reflect.Type;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Acts as the query listener of its own search view, and as a click handler that opens the basket
 * only when the basket holds items.
 */
public class SearchItems extends AppCompatActivity implements SearchView.OnQueryTextListener, View.OnClickListener {
    ListView listView;
    SimpleAdapter adapter;
    SearchView search_view;
    /**
     * Last query text seen by onQueryTextChange; comparing lengths against it tells a deletion
     * from an addition. It starts empty, so the first typed character never triggers a rebuild.
     */
    String previousText = "";
    /**
     * Static so the static setItemCount can reach them; they point at this activity's views once
     * onCreate assigns them.
     */
    static Button itemCounter, proceedButton, basketIcon;
    /**
     * Set to this activity in onCreate before setItemCount runs; setItemCount, the adapters and
     * the row dialog use it for assets, preferences and dialogs.
     */
    static Context context;
    /**
     * Catalogue read from the cat_items preference. The outer key is the item id used in rows and
     * in the basket; the inner map holds fields such as item_name, item_reg_price,
     * item_offer_price, cat_id, min_qty, step_increment and item_description.
     */
    static Map<String, Map<String, String>> individualItem;
    static String itemCount = "0";

    /**
     * Row maps handed to the current adapter. The adapter's filter clears and refills this same
     * list, so it holds only the rows currently shown.
     */
    List<Map<String, String>> itemL;
    /**
     * Last parsed basket, keyed by item id, with inner maps holding item_qty and the other saved
     * fields; the row loops allow it to be null when no basket has been saved.
     */
    Map<String, Map<String, String>> cartOldItems;
    /**
     * Per-category flag keyed by cat_id; the value "1" adds a pieces-per-unit line to an item's
     * row.
     */
    static Map<String, String> pcPerUnitEnabled;
    /**
     * Theme and vendor settings from the initialize_data preference. The colour strings must be
     * valid for Color.parseColor, which throws on anything it cannot parse.
     */
    static String headerColor, textColor, buttonTextColor, itemImageStatus, vendorEmail, vendorPhone, businessDescription, vendorAltPhone, vendorShopAddress;
    /**
     * Only the value "1" lets getView mark items whose available_item_quantity is "0" as sold out.
     */
    String availableQuantityEnabled = "";
    /**
     * Holds the listener of the latest add-to-basket snackbar; a new snackbar is first given the
     * previous listener and then its own.
     */
    static  View.OnClickListener snackbarActionClickListner;

    /**
     * Counts the entries of the stored basket and writes the count after the basket icon's glyph.
     * Needs context, itemCounter and basketIcon to be set, so it may only run after onCreate has
     * assigned them.
     */
    static void setItemCount() {
        // The fontawesome face is needed because the basket icon's text is a glyph from that font.
        Typeface icon = Typeface.createFromAsset(context.getAssets(), "fonts/fontawesome-webfont.ttf");
        SharedPreferences preferences = context.getSharedPreferences("cart_items", Context.MODE_PRIVATE);

        Gson gson = new Gson();
        String cartItemsString = preferences.getString("cartItemsString", "");
        Type type = new TypeToken<Map<String, Map<String, String>>>() {
        }.getType();
        Map<String, Map<String, String>> cartItems = new HashMap<String, Map<String, String>>();
        // An empty string means no basket has been saved yet, which leaves the count at 0.
        if (!cartItemsString.equals("")) {
            cartItems = gson.fromJson(cartItemsString, type);
        }
        // The count is of distinct item ids, not of quantities; e.g. 2 kg of one item and 3 of
        // another give 2.
        itemCount = String.valueOf(cartItems.size());
        itemCounter.setTypeface(icon);
        itemCounter.setText(basketIcon.getText() + " " + itemCount );

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_items);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // The dialog only offers exit, and it does not block: setup below still runs behind it
        // until exit finishes the activity.
        if (!isNetworkAvailable()) {
            AlertDialog.Builder alert = new AlertDialog.Builder(this, R.style.AppCompatAlertDialogStyle);
            alert.setMessage("Please check your data connection. Please restart the app.");
            alert.setCancelable(false);
            alert.setPositiveButton("exit", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                    finish();
                }
            });
            alert.show();
        }
        // Assigned before setItemCount and the adapters are used, since both read this static
        // field.
        context = this;

        search_view = (SearchView) findViewById(R.id.search_view);
        LinearLayout layout = (LinearLayout) findViewById(R.id.search_item_bottom_layout);
        // Every setting defaults to an empty string when it is absent.
        SharedPreferences prefs = getSharedPreferences("initialize_data", Context.MODE_PRIVATE);
        buttonTextColor = prefs.getString("buttonTextColor", "");
        headerColor = prefs.getString("headerColor", "");
        textColor = prefs.getString("textColor", "");
        itemImageStatus = prefs.getString("itemImageStatus", "");
        vendorEmail = prefs.getString("vendorEmail", "");
        vendorPhone = prefs.getString("vendorPhone", "");
        businessDescription = prefs.getString("businessDescription", "");
        vendorAltPhone = prefs.getString("vendorAltPhone", "");
        vendorShopAddress = prefs.getString("vendorShopAddress", "");
        availableQuantityEnabled = prefs.getString("availableQuantityEnabled", "");

        // Colouring the status bar needs API 21 or later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            getWindow().setStatusBarColor(Color.parseColor(headerColor));
        }
        // The three buttons must be found before the counters are refreshed below.
        itemCounter = (Button) findViewById(R.id.search_total_text);
        basketIcon = (Button) findViewById(R.id.basket_icon_text);
        proceedButton = (Button) findViewById(R.id.search_total_price);
        // Refreshes LandingPage's counter as well as this screen's, both from the same stored
        // basket.
        LandingPage.setItemCount();
        setItemCount();

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_arrow_back_white_24dp);
        // Recolours the existing title with buttonTextColor by wrapping it in a span over its full
        // length.
        Spannable text = new SpannableString(getSupportActionBar().getTitle());
        text.setSpan(new ForegroundColorSpan(Color.parseColor(buttonTextColor)), 0, text.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        getSupportActionBar().setTitle(text);
        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor(headerColor)));
        getSupportActionBar().setStackedBackgroundDrawable(new ColorDrawable(Color.parseColor(headerColor)));
        getSupportActionBar().setSplitBackgroundDrawable(new ColorDrawable(Color.parseColor("#000000")));
        layout.setBackgroundColor(Color.parseColor(headerColor));
        itemCounter.setBackground(new ColorDrawable(Color.parseColor(headerColor)));
        itemCounter.setTextColor(Color.parseColor(buttonTextColor));
        itemCounter.setGravity(Gravity.CENTER);
        proceedButton.setBackground(new ColorDrawable(Color.parseColor(headerColor)));
        proceedButton.setTextColor(Color.parseColor(buttonTextColor));
        proceedButton.setGravity(Gravity.CENTER);

        Gson gson = new Gson();
        // The catalogue and the per-category flags must already be saved under cat_items; the row
        // loops use both without null checks.
        prefs = getSharedPreferences("cat_items", Context.MODE_PRIVATE);
        String individualItemString = prefs.getString("individualItemString", "");
        Type individualItemType = new TypeToken<Map<String, Map<String, String>>>() {
        }.getType();
        individualItem = gson.fromJson(individualItemString, individualItemType);
        String pcPerUnitEnabledString = prefs.getString("pcPerUnitEnabledString", "");
        Type pcPerUnitEnabledType = new TypeToken<Map<String, String>>() {
        }.getType();
        pcPerUnitEnabled = gson.fromJson(pcPerUnitEnabledString, pcPerUnitEnabledType);

        Gson cartGson = new Gson();
        // The basket is read once here so that each row can show its stored quantity.
        String cartItemString = getSharedPreferences("cart_items", Context.MODE_PRIVATE).getString("cartItemsString", "");
        Type cartItemType = new TypeToken<Map<String, Map<String, String>>>() {
        }.getType();
        cartOldItems = new LinkedHashMap<String, Map<String, String>>();
        cartOldItems = cartGson.fromJson(cartItemString, cartItemType);
        // Stays "0" for every row when no basket is stored, because the loop reassigns it only
        // when cartOldItems is non-null.
        String itemQty = "0";

        // Looks up the platform id of SearchView's close button by name, so that its click can be
        // replaced with the handler below.
        int searchCloseButtonId = search_view.getContext().getResources().getIdentifier("android:id/search_close_btn", null, null);
        ImageView closeButton = (ImageView) search_view.findViewById(searchCloseButtonId);
        // Replaces the close button's behaviour: re-reads the basket, clears the query and
        // rebuilds every row with a fresh adapter, so quantities changed during a search appear in
        // the full list.
        closeButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Gson gson = new Gson();
                String cartItemString = getSharedPreferences("cart_items", Context.MODE_PRIVATE).getString("cartItemsString", "");
                Type cartItemType = new TypeToken<Map<String, Map<String, String>>>() {
                }.getType();
                // Re-read here because the basket may have changed since onCreate, for example
                // through the row buttons during a search.
                cartOldItems = gson.fromJson(cartItemString, cartItemType);

                // Emptying the query runs onQueryTextChange, which refills itemL, so the list is
                // started afresh only after it.
                search_view.setQuery("", false);
                itemL = new ArrayList<Map<String, String>>();
                String itemQty = "0";


                Iterator iterator = individualItem.keySet().iterator();

                while (iterator.hasNext()) {
                    String itemId = (String) iterator.next();
                    Map<String, String> hm = new HashMap<String, String>();
                    if (cartOldItems != null) {
                        if (cartOldItems.get(individualItem.get(itemId).get("item_id")) != null) {
                            itemQty = cartOldItems.get(individualItem.get(itemId).get("item_id")).get("item_qty");
                        } else {
                            itemQty = "0";
                        }
                    }
                    if (!individualItem.get(itemId).get("item_offer_price").equals("") && !individualItem.get(itemId).get("item_offer_price").equals("0")) {
                        hm.put("item_name", individualItem.get(itemId).get("item_name"));
                        hm.put("item_id", itemId);
                        hm.put("item_reg_price", individualItem.get(itemId).get("item_reg_price"));
                        hm.put("item_unit", "/ " + individualItem.get(itemId).get("item_unit"));
                        hm.put("item_purchase_unit", individualItem.get(itemId).get("item_purchase_unit"));
                        hm.put("item_offer_price", individualItem.get(itemId).get("item_offer_price"));
                        hm.put("item_qty", itemQty);
                        hm.put("total", individualItem.get(itemId).get("total"));
                        hm.put("item_img_url", individualItem.get(itemId).get("item_img_url"));
                        if (pcPerUnitEnabled.get((individualItem.get(itemId).get("cat_id"))).equals("1")) {
                            hm.put("pieces_per_unit", individualItem.get(itemId).get("pieces_per_unit") + "pc / " + individualItem.get(itemId).get("item_unit"));
                        } else {
                            hm.put("pieces_per_unit", "");
                        }
                        itemL.add(hm);
                    } else {
                        hm.put("item_name", individualItem.get(itemId).get("item_name"));
                        hm.put("item_id", itemId);
                        hm.put("item_reg_price", "");
                        hm.put("item_unit", "/ " + individualItem.get(itemId).get("item_unit"));
                        hm.put("item_purchase_unit", individualItem.get(itemId).get("item_purchase_unit"));
                        hm.put("item_offer_price", individualItem.get(itemId).get("item_reg_price"));
                        hm.put("item_qty", itemQty);
                        hm.put("total", individualItem.get(itemId).get("total"));
                        hm.put("item_img_url", individualItem.get(itemId).get("item_img_url"));
                        if (pcPerUnitEnabled.get((individualItem.get(itemId).get("cat_id"))).equals("1")) {
                            hm.put("pieces_per_unit", individualItem.get(itemId).get("pieces_per_unit") + "pc / " + individualItem.get(itemId).get("item_unit"));
                        } else {
                            hm.put("pieces_per_unit", "");
                        }
                        itemL.add(hm);
                    }
                }
                String[] from = {"item_name", "item_reg_price", "item_unit", "item_purchase_unit", "item_offer_price", "item_id", "item_qty", "item_img_url", "pieces_per_unit"};
                adapter = new ItemListAdapter(context, itemL, R.layout.landing_page_listitem, from,
                        new int[]{R.id.landing_page_item_name, R.id.landing_page_item_price, R.id.landing_page_item_unit, R.id.landing_page_item_purchase_unit, R.id.landing_page_item_offer_price, R.id.landing_page_item_id, R.id.landing_page_item_qty, R.id.landing_page_image_url, R.id.landing_page_pc_per_unit});
                // A fresh adapter has no filter snapshot yet, so the next search starts from this
                // full list.
                listView.setAdapter(adapter);

            }
        });


        itemL = new ArrayList<Map<String, String>>();


        // Each catalogue entry yields exactly one row, in the key order of the parsed map.
        Iterator iterator = individualItem.keySet().iterator();

        while (iterator.hasNext()) {
            String itemId = (String) iterator.next();
            Map<String, String> hm = new HashMap<String, String>();
            if (cartOldItems != null) {
                // The basket entry is looked up by the item's own item_id field, and a missing
                // entry means quantity 0.
                if (cartOldItems.get(individualItem.get(itemId).get("item_id")) != null) {
                    itemQty = cartOldItems.get(individualItem.get(itemId).get("item_id")).get("item_qty");
                } else {
                    itemQty = "0";
                }
            }
            // An offer counts only when item_offer_price is neither empty nor "0". The row then
            // carries both prices and getView strikes through the regular one; e.g. regular 50 and
            // offer 40 show 50 struck out next to 40.
            if (!individualItem.get(itemId).get("item_offer_price").equals("") && !individualItem.get(itemId).get("item_offer_price").equals("0")) {
                hm.put("item_name", individualItem.get(itemId).get("item_name"));
                hm.put("item_id", itemId);
                hm.put("item_reg_price", individualItem.get(itemId).get("item_reg_price"));
                // The unit is shown with a leading slash, so "kg" becomes "/ kg".
                hm.put("item_unit", "/ " + individualItem.get(itemId).get("item_unit"));
                hm.put("item_purchase_unit", individualItem.get(itemId).get("item_purchase_unit"));
                hm.put("item_offer_price", individualItem.get(itemId).get("item_offer_price"));
                hm.put("item_qty", itemQty);
                hm.put("total", individualItem.get(itemId).get("total"));
                hm.put("item_img_url", individualItem.get(itemId).get("item_img_url"));
                // For categories flagged "1", pieces_per_unit "6" with unit "dozen" gives "6pc /
                // dozen"; otherwise the text is empty and getView hides that view.
                if (pcPerUnitEnabled.get((individualItem.get(itemId).get("cat_id"))).equals("1")) {
                    hm.put("pieces_per_unit", individualItem.get(itemId).get("pieces_per_unit") + "pc / " + individualItem.get(itemId).get("item_unit"));
                } else {
                    hm.put("pieces_per_unit", "");
                }
                itemL.add(hm);
            } else {
                // Without an offer, the regular price goes into the offer slot and the regular
                // slot stays empty. This way item_offer_price always holds the price charged,
                // which the quantity buttons multiply to get totals.
                hm.put("item_name", individualItem.get(itemId).get("item_name"));
                hm.put("item_id", itemId);
                hm.put("item_reg_price", "");
                hm.put("item_unit", "/ " + individualItem.get(itemId).get("item_unit"));
                hm.put("item_purchase_unit", individualItem.get(itemId).get("item_purchase_unit"));
                hm.put("item_offer_price", individualItem.get(itemId).get("item_reg_price"));
                hm.put("item_qty", itemQty);
                hm.put("total", individualItem.get(itemId).get("total"));
                hm.put("item_img_url", individualItem.get(itemId).get("item_img_url"));
                if (pcPerUnitEnabled.get((individualItem.get(itemId).get("cat_id"))).equals("1")) {
                    hm.put("pieces_per_unit", individualItem.get(itemId).get("pieces_per_unit") + "pc / " + individualItem.get(itemId).get("item_unit"));
                } else {
                    hm.put("pieces_per_unit", "");
                }
                itemL.add(hm);
            }
        }

        //get the listview
        listView = (ListView) findViewById(R.id.search_listview);
        // These keys are in the same order as the view ids below: SimpleAdapter binds from[i] into
        // to[i], and CustomFilter searches these same keys.
        String[] from = {"item_name", "item_reg_price", "item_unit", "item_purchase_unit", "item_offer_price", "item_id", "item_qty", "item_img_url", "pieces_per_unit"};

        // create the adapter
        adapter = new ItemListAdapter(context, itemL, R.layout.landing_page_listitem, from,
                new int[]{R.id.landing_page_item_name, R.id.landing_page_item_price, R.id.landing_page_item_unit, R.id.landing_page_item_purchase_unit, R.id.landing_page_item_offer_price, R.id.landing_page_item_id, R.id.landing_page_item_qty, R.id.landing_page_image_url, R.id.landing_page_pc_per_unit});

        // set the adapter
        listView.setAdapter(adapter);

        // Registered only after the adapter exists, since onQueryTextChange calls
        // adapter.getFilter at once.
        search_view.setOnQueryTextListener(this);
        // Tapping a row outside its clickable parts shows the item's description in a dialog;
        // items with a null or empty description ignore the tap.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> adapterView, View view,
                                    int i, long l) {
                // The hidden id view carries the catalogue key that was bound from item_id.
                TextView tv = (TextView) view
                        .findViewById(R.id.landing_page_item_id);
                String itemId = tv.getText().toString();
                String des = individualItem.get(itemId).get("item_description");
                if (des == null || des.equals("")) {

                } else {
                    AlertDialog.Builder alert = new AlertDialog.Builder(context, R.style.AppCompatAlertDialogStyle);
                    alert.setTitle(individualItem.get(itemId).get("item_name"));
                    alert.setMessage(des);
                    alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    });
                    alert.show();

                }

            }
        });
    }

    /**
     * Returning false leaves submit handling to SearchView; filtering happens as the text changes.
     */
    @Override
    public boolean onQueryTextSubmit(String s) {
        return false;
    }

    @Override
    public boolean onQueryTextChange(String s) {
        // Filters the current adapter first. Filter matches off the UI thread and publishes its
        // results later.
        adapter.getFilter().filter(s);
        // When the text gets shorter, rows are rebuilt from the catalogue and the stored basket,
        // so quantities changed while filtering show up. The new adapter is then filtered by the
        // same text.
        if (previousText.length() > s.length()) {

            Gson gson = new Gson();
            String cartItemString = getSharedPreferences("cart_items", Context.MODE_PRIVATE).getString("cartItemsString", "");
            Type cartItemType = new TypeToken<Map<String, Map<String, String>>>() {
            }.getType();
            // Re-read so that the rebuilt rows carry quantities set through the buttons since the
            // last rebuild.
            cartOldItems = gson.fromJson(cartItemString, cartItemType);

            itemL = new ArrayList<Map<String, String>>();

            String itemQty = "0";


            Iterator iterator = individualItem.keySet().iterator();

            while (iterator.hasNext()) {
                String itemId = (String) iterator.next();
                Map<String, String> hm = new HashMap<String, String>();
                if (cartOldItems != null) {
                    if (cartOldItems.get(individualItem.get(itemId).get("item_id")) != null) {
                        itemQty = cartOldItems.get(individualItem.get(itemId).get("item_id")).get("item_qty");
                    } else {
                        itemQty = "0";
                    }
                }
                if (!individualItem.get(itemId).get("item_offer_price").equals("") && !individualItem.get(itemId).get("item_offer_price").equals("0")) {
                    hm.put("item_name", individualItem.get(itemId).get("item_name"));
                    hm.put("item_id", itemId);
                    hm.put("item_reg_price", individualItem.get(itemId).get("item_reg_price"));
                    hm.put("item_unit", "/ " + individualItem.get(itemId).get("item_unit"));
                    hm.put("item_purchase_unit", individualItem.get(itemId).get("item_purchase_unit"));
                    hm.put("item_offer_price", individualItem.get(itemId).get("item_offer_price"));
                    hm.put("item_qty", itemQty);
                    hm.put("total", individualItem.get(itemId).get("total"));
                    hm.put("item_img_url", individualItem.get(itemId).get("item_img_url"));
                    if (pcPerUnitEnabled.get((individualItem.get(itemId).get("cat_id"))).equals("1")) {
                        hm.put("pieces_per_unit", individualItem.get(itemId).get("pieces_per_unit") + "pc / " + individualItem.get(itemId).get("item_unit"));
                    } else {
                        hm.put("pieces_per_unit", "");
                    }
                    itemL.add(hm);
                } else {
                    hm.put("item_name", individualItem.get(itemId).get("item_name"));
                    hm.put("item_id", itemId);
                    hm.put("item_reg_price", "");
                    hm.put("item_unit", "/ " + individualItem.get(itemId).get("item_unit"));
                    hm.put("item_purchase_unit", individualItem.get(itemId).get("item_purchase_unit"));
                    hm.put("item_offer_price", individualItem.get(itemId).get("item_reg_price"));
                    hm.put("item_qty", itemQty);
                    hm.put("total", individualItem.get(itemId).get("total"));
                    hm.put("item_img_url", individualItem.get(itemId).get("item_img_url"));
                    if (pcPerUnitEnabled.get((individualItem.get(itemId).get("cat_id"))).equals("1")) {
                        hm.put("pieces_per_unit", individualItem.get(itemId).get("pieces_per_unit") + "pc / " + individualItem.get(itemId).get("item_unit"));
                    } else {
                        hm.put("pieces_per_unit", "");
                    }
                    itemL.add(hm);
                }
            }
            String[] from = {"item_name", "item_reg_price", "item_unit", "item_purchase_unit", "item_offer_price", "item_id", "item_qty", "item_img_url", "pieces_per_unit"};
            adapter = new ItemListAdapter(context, itemL, R.layout.landing_page_listitem, from,
                    new int[]{R.id.landing_page_item_name, R.id.landing_page_item_price, R.id.landing_page_item_unit, R.id.landing_page_item_purchase_unit, R.id.landing_page_item_offer_price, R.id.landing_page_item_id, R.id.landing_page_item_qty, R.id.landing_page_image_url, R.id.landing_page_pc_per_unit});
            listView.setAdapter(adapter);
            // The new adapter's first filter call snapshots the full rebuilt list, so e.g. "ric"
            // is matched against every catalogue row with its current basket quantity.
            adapter.getFilter().filter(s);
        }
        // Stored after the check so that the next call compares against this text.
        previousText = s;
        return false;
    }

    @Override
    public void onBackPressed() {
        // Starts LandingPage as the root of a cleared task and finishes this activity.
        Intent i = new Intent(this, LandingPage.class);
        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(i);
        overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
        finish();
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Releasing the back key also goes through onBackPressed.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            onBackPressed();
        }
        return false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                break;
            default:
                break;
        }
        // The superclass still receives every item, including home after back navigation has
        // started.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Opens the basket only when the stored basket has at least one item; otherwise it shows a
     * snackbar.
     */
    @Override
    public void onClick(View view) {
        try {
            Gson gson = new Gson();
            String cartItemString = getSharedPreferences("cart_items", Context.MODE_PRIVATE).getString("cartItemsString", "");
            Type cartItemType = new TypeToken<Map<String, Map<String, String>>>() {
            }.getType();
            Map<String, Map<String, String>> cartOldItems = gson.fromJson(cartItemString, cartItemType);
            // An empty stored string gives no map, so size() throws and the catch shows the same
            // empty-basket message.
            if (cartOldItems.size() == 0) {
                Snackbar.make(findViewById(android.R.id.content), "Your basket is empty. Please add some items.", Snackbar.LENGTH_LONG).show();
            } else {
                // MyBasket replaces this screen in a cleared task, and this activity finishes.
                Intent i = new Intent(this, MyBasket.class);
                i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(i);
                overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
                finish();
            }
        } catch (Exception e) {
            Snackbar.make(findViewById(android.R.id.content), "Your basket is empty. Please add some items.", Snackbar.LENGTH_LONG).show();
        }


    }

    /**
     * Returns true whenever the system reports an active network; onCreate uses it to decide
     * whether to show the exit dialog.
     */
    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        boolean isAvailable = false;
        if (networkInfo != null) {
            isAvailable = true;
        }
        return isAvailable;
    }


    /**
     * SimpleAdapter that adds per-row basket controls and a word-contains filter. Its data field
     * is the same list object given to the superclass, so edits to that list change the rows
     * shown.
     */
    class ItemListAdapter extends SimpleAdapter implements Filterable {
        List<Map<String, String>> data, itemList;
        Context context;
        Resources res;
        int[] to;
        String[] from;
        int resource;
        /**
         * Created together with the adapter, so getFilter hands out this single instance.
         */
        CustomFilter mFilter = new CustomFilter();
        /**
         * Copy of data taken on the first filter call. The list is separate, but its maps are
         * shared, so quantity changes written into data's maps also show up here.
         */
        List<Map<String, String>> mUnfilteredData;

        public ItemListAdapter(Context context, List<Map<String, String>> data, int resource, String[] from, int[] to) {

            super(context, data, resource, from, to);
            // Kept as the same reference the superclass binds from; publishResults clears and
            // refills it.
            this.data = data;
            this.to = to;
            this.from = from;
            this.resource = resource;
            this.context = context;
        }


        @Override
        public Filter getFilter() {
            CustomFilter mFilter;
            if (this.mFilter != null) {
                mFilter = this.mFilter;
            } else {
                mFilter = new CustomFilter();
                this.mFilter = mFilter;
            }
            return mFilter;
        }

        /**
         * Lets SimpleAdapter bind the nine text columns, then reads the bound values back from the
         * views to set icons, visibility and click handlers. Each call creates a new holder and
         * loads both fonts from assets.
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            View row = super.getView(position, convertView, parent);
            final ViewHolder holder = new ViewHolder();
            Typeface regularFont = Typeface.createFromAsset(getBaseContext().getAssets(), "fonts/OpenSans-Regular.ttf");
            Typeface icon = Typeface.createFromAsset(getAssets(),
                    "fonts/fontawesome-webfont.ttf");

            holder.itemImage = (ImageView) row.findViewById(R.id.description_item_image);
            holder.increase = (Button) row.findViewById(R.id.landing_page_increase);
            holder.increase.setTypeface(icon);
            holder.decrease = (Button) row.findViewById(R.id.landing_page_decrease);
            holder.decrease.setTypeface(icon);
            holder.vegNonVegImg = (ImageView) row.findViewById(R.id.veg_non_veg_img);
            holder.soldOutImg = (ImageView) row.findViewById(R.id.sold_out_image);
            holder.itemName = (TextView) row.findViewById(R.id.landing_page_item_name);
            holder.itemPrice = (TextView) row.findViewById(R.id.landing_page_item_price);
            holder.itemOfferPrice = (TextView) row.findViewById(R.id.landing_page_item_offer_price);
            holder.itemUnit = (TextView) row.findViewById(R.id.landing_page_item_unit);
            holder.itemQty = (TextView) row.findViewById(R.id.landing_page_item_qty);
            holder.itemPurchaseUnit = (TextView) row.findViewById(R.id.landing_page_item_purchase_unit);
            holder.rsText = (TextView) row.findViewById(R.id.rs_text);
            holder.itemId = (TextView) row.findViewById(R.id.landing_page_item_id);
            holder.imageUrl = (TextView) row.findViewById(R.id.landing_page_image_url);
            // The id stays invisible but keeps its text, which every lookup below uses as the
            // catalogue key.
            holder.itemId.setVisibility(View.INVISIBLE);
            holder.pcPerunit = (TextView) row.findViewById(R.id.landing_page_pc_per_unit);
            // Both lookups need the row's id to be in individualItem, with both fields present,
            // because equals is called on them below.
            String vegNonVegStatus = individualItem.get(holder.itemId.getText().toString()).get("veg_non_veg_status");
            String availableQuantity = individualItem.get(holder.itemId.getText().toString()).get("available_item_quantity");

            // Status "1", "2" and "3" pick the veg, non_veg and egg drawables; "0" and any other
            // value hide the marker.
            if (vegNonVegStatus.equals("0")) {
                holder.vegNonVegImg.setVisibility(View.GONE);
            } else if (vegNonVegStatus.equals("1")) {
                holder.vegNonVegImg.setVisibility(View.VISIBLE);
                holder.vegNonVegImg.setImageResource(R.drawable.veg);
            } else if (vegNonVegStatus.equals("2")) {
                holder.vegNonVegImg.setVisibility(View.VISIBLE);
                holder.vegNonVegImg.setImageResource(R.drawable.non_veg);
            } else if (vegNonVegStatus.equals("3")) {
                holder.vegNonVegImg.setVisibility(View.VISIBLE);
                holder.vegNonVegImg.setImageResource(R.drawable.egg);
            } else {
                holder.vegNonVegImg.setVisibility(View.GONE);
            }
            // An empty pieces-per-unit text, as set for categories not flagged "1", hides the
            // line.
            if (holder.pcPerunit.getText().toString().equals("")) {
                holder.pcPerunit.setVisibility(View.GONE);
            } else {
                holder.pcPerunit.setVisibility(View.VISIBLE);
            }


            // Images load only when the vendor setting is the string "true" and the row has a URL;
            // Picasso shows the launcher icon until the image arrives.
            if (itemImageStatus.equals("true")) {
                if (!holder.imageUrl.getText().toString().equals("")) {
                    try {
                        Picasso.with(context).load(holder.imageUrl.getText().toString())
                                .placeholder(R.mipmap.ic_launcher)
                                .into(holder.itemImage);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

            } else {
                holder.itemImage.setVisibility(View.GONE);
            }

            holder.itemName.setTypeface(regularFont);
            holder.itemPrice.setTypeface(regularFont);
            holder.itemUnit.setTypeface(regularFont);
            holder.itemQty.setTypeface(regularFont);
            holder.itemPurchaseUnit.setTypeface(regularFont);
            holder.itemOfferPrice.setTypeface(regularFont);
            holder.rsText.setTypeface(regularFont);
            // Strikes through the regular price; when there is no offer, that text is empty, so
            // nothing visible is struck.
            holder.itemPrice.setPaintFlags(holder.itemPrice.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
            holder.itemName.setTextColor(Color.parseColor(textColor));

            // With availability enabled, a stock of "0" swaps the quantity controls for the
            // sold-out image; otherwise the controls are shown.
            if (availableQuantityEnabled.equals("1")) {
                if (availableQuantity.equals("0")) {
                    holder.itemQty.setVisibility(View.GONE);
                    holder.itemPurchaseUnit.setVisibility(View.GONE);
                    holder.increase.setVisibility(View.GONE);
                    holder.decrease.setVisibility(View.GONE);
                    holder.soldOutImg.setVisibility(View.VISIBLE);
                } else {
                    holder.itemQty.setVisibility(View.VISIBLE);
                    holder.itemPurchaseUnit.setVisibility(View.VISIBLE);
                    holder.increase.setVisibility(View.VISIBLE);
                    holder.decrease.setVisibility(View.VISIBLE);
                    holder.soldOutImg.setVisibility(View.GONE);
                }
            } else {
                holder.itemQty.setVisibility(View.VISIBLE);
                holder.itemPurchaseUnit.setVisibility(View.VISIBLE);
                holder.increase.setVisibility(View.VISIBLE);
                holder.decrease.setVisibility(View.VISIBLE);
                holder.soldOutImg.setVisibility(View.GONE);
            }

            // Tapping the image opens the item's detail screen, passing its id and "searchItems"
            // as history, and finishes this activity; items without a description ignore the tap.
            holder.itemImage.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    String des = individualItem.get(holder.itemId.getText().toString()).get("item_description");
                    if (des == null || des.equals("")) {

                    } else {
                        Intent i = new Intent(context, ItemDescription.class);
                        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
                        i.putExtra("itemId", holder.itemId.getText().toString());
                        i.putExtra("history", "searchItems");
                        startActivity(i);
                        ((Activity) context).overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
                        ((Activity) context).finish();
                    }

                }
            });


            // The offer price, regular price and name handlers below repeat the image handler.
            holder.itemOfferPrice.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    String des = individualItem.get(holder.itemId.getText().toString()).get("item_description");
                    if (des == null || des.equals("")) {

                    } else {
                        Intent i = new Intent(context, ItemDescription.class);
                        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
                        i.putExtra("itemId", holder.itemId.getText().toString());
                        i.putExtra("history", "searchItems");
                        startActivity(i);
                        ((Activity) context).overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
                        ((Activity) context).finish();
                    }

                }
            });

            holder.itemPrice.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    String des = individualItem.get(holder.itemId.getText().toString()).get("item_description");
                    if (des == null || des.equals("")) {

                    } else {
                        Intent i = new Intent(context, ItemDescription.class);
                        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
                        i.putExtra("itemId", holder.itemId.getText().toString());
                        i.putExtra("history", "searchItems");
                        startActivity(i);
                        ((Activity) context).overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
                        ((Activity) context).finish();
                    }


                }
            });

            holder.itemName.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    String des = individualItem.get(holder.itemId.getText().toString()).get("item_description");
                    if (des == null || des.equals("")) {

                    } else {
                        Intent i = new Intent(context, ItemDescription.class);
                        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
                        i.putExtra("itemId", holder.itemId.getText().toString());
                        i.putExtra("history", "searchItems");
                        startActivity(i);
                        ((Activity) context).overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
                        ((Activity) context).finish();
                    }

                }
            });

            row.setTag(holder);

            // The position tag lets a button click find its row map in data; e.g. tag 2 updates
            // data.get(2) of the list as currently filtered.
            holder.increase.setTag(Integer.valueOf(position));
            holder.decrease.setTag(Integer.valueOf(position));
            // Raises the quantity, saves the item into the stored basket and refreshes both
            // counters.
            holder.increase.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {

                    Map<String, Map<String, String>> cartItems = new HashMap<String, Map<String, String>>();
                    String step = individualItem.get(holder.itemId.getText().toString()).get("step_increment");
                    String minQ = individualItem.get(holder.itemId.getText().toString()).get("min_qty");

                    // An empty or zero step becomes 1, so each tap moves by at least one unit.
                    if (step.equals("0") || step.equals("")) {
                        step = "1";
                    }

                    // The current quantity is parsed from the row's text, which SimpleAdapter
                    // bound from item_qty.
                    float currentQty = Float.parseFloat(holder.itemQty.getText().toString());
                    float newQTy;
                    // From 0, the first tap jumps straight to min_qty and announces the addition;
                    // later taps add the step. E.g. min_qty 0.5 with step 0.25 gives 0.5, 0.75,
                    // then 1.
                    if (currentQty == 0) {
                        final Snackbar snackbar = Snackbar.make(findViewById(android.R.id.content), holder.itemName.getText() + " added to your basket.", Snackbar.LENGTH_LONG).setAction("hide", snackbarActionClickListner);
                        snackbar.setActionTextColor(Color.RED);
                        snackbar.show();
                        // The listener needs this snackbar in order to dismiss it, so it is built
                        // after make and attached by the second setAction.
                        snackbarActionClickListner = new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                snackbar.dismiss();
                            }
                        };
                        snackbar.setAction("hide", snackbarActionClickListner);

                        newQTy = Float.parseFloat(minQ);
                    } else {
                        newQTy = (currentQty + Float.parseFloat(step));
                    }
                    // The total uses the price in the offer slot, which holds the regular price
                    // when there is no offer; e.g. 0.75 at 40 gives 30.
                    float total = newQTy * Float.parseFloat(holder.itemOfferPrice.getText().toString());
                    // Shows at most two decimals and drops trailing zeros, so 1.50 displays as 1.5
                    // and 2.00 as 2.
                    DecimalFormat REAL_FORMATTER = new DecimalFormat("0.##");
                    holder.itemQty.setText(REAL_FORMATTER.format(newQTy));
                    SharedPreferences preferences = context.getSharedPreferences("cart_items", Context.MODE_PRIVATE);
                    SharedPreferences.Editor edit = preferences.edit();
                    Gson gson = new Gson();
                    String cartItemsStringCopy = preferences.getString("cartItemsString", "");
                    Type type = new TypeToken<Map<String, Map<String, String>>>() {
                    }.getType();
                    // Starts from the saved basket so that other items are kept; an empty string
                    // leaves the new empty map.
                    if (!cartItemsStringCopy.equals("")) {
                        cartItems = gson.fromJson(cartItemsStringCopy, type);
                    }
                    HashMap<String, String> currentItem = new HashMap<String, String>();
                    currentItem.put("item_name", holder.itemName.getText().toString());
                    currentItem.put("item_id", holder.itemId.getText().toString());
                    currentItem.put("item_qty", holder.itemQty.getText().toString());
                    currentItem.put("item_offer_price", individualItem.get(holder.itemId.getText().toString()).get("item_offer_price"));
                    currentItem.put("item_reg_price", individualItem.get(holder.itemId.getText().toString()).get("item_reg_price"));
                    currentItem.put("item_unit", individualItem.get(holder.itemId.getText().toString()).get("item_unit"));
                    currentItem.put("item_purchase_unit", individualItem.get(holder.itemId.getText().toString()).get("item_purchase_unit"));
                    currentItem.put("total", REAL_FORMATTER.format(total));
                    // Keyed by the row id, which replaces any earlier entry for the same item.
                    cartItems.put(holder.itemId.getText().toString(), currentItem);
                    int index = (int) view.getTag();
                    // Writing the new quantity into the row map keeps it when notifyDataSetChanged
                    // redraws the row or the list is filtered again.
                    data.get(index).put("item_qty", holder.itemQty.getText().toString());

                    notifyDataSetChanged();
                    String cartItemsString = gson.toJson(cartItems);
                    // The whole basket is serialised and saved again under cartItemsString before
                    // the counters re-read it.
                    preferences.edit().putString("cartItemsString", cartItemsString).apply();
                    edit.commit();
                    LandingPage.setItemCount();
                    setItemCount();
                }
            });

            // Lowers the quantity and either rewrites or removes the item's basket entry.
            holder.decrease.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {

                    Map<String, Map<String, String>> cartItems = new HashMap<String, Map<String, String>>();
                    String step = individualItem.get(holder.itemId.getText().toString()).get("step_increment");
                    String minQ = individualItem.get(holder.itemId.getText().toString()).get("min_qty");

                    if (step.equals("0") || step.equals("")) {
                        step = "1";
                    }

                    float currentQty = Float.parseFloat(holder.itemQty.getText().toString());
                    float newQTy = 0;
                    // At min_qty the next tap empties the item rather than going below the
                    // minimum; otherwise one step is taken, and anything at or below 0 becomes 0.
                    // E.g. min 1 and step 0.5 from 2 gives 1.5, 1, then 0.
                    if (currentQty != 0) {
                        if (currentQty == Float.parseFloat(minQ)) {
                            newQTy = currentQty - Float.parseFloat(minQ);
                        } else {
                            newQTy = currentQty - Float.parseFloat(step);
                        }

                        if (newQTy < 0 || newQTy == 0) {

                            newQTy = 0;
                        }
                    }
                    float total = newQTy * Float.parseFloat(holder.itemOfferPrice.getText().toString());
                    // Allows three decimals here, so 0.125 stays 0.125, where the increase
                    // formatter would round it to two places.
                    DecimalFormat REAL_FORMATTER = new DecimalFormat("0.###");
                    holder.itemQty.setText(REAL_FORMATTER.format(newQTy));
                    SharedPreferences preferences = context.getSharedPreferences("cart_items", Context.MODE_PRIVATE);
                    SharedPreferences.Editor edit = preferences.edit();
                    Gson gson = new Gson();
                    String cartItemsStringCopy = preferences.getString("cartItemsString", "");
                    Type type = new TypeToken<Map<String, Map<String, String>>>() {
                    }.getType();
                    if (!cartItemsStringCopy.equals("")) {
                        cartItems = gson.fromJson(cartItemsStringCopy, type);
                    }
                    // The row map is updated in both outcomes so that a redraw keeps the new
                    // value.
                    data.get((int) view.getTag()).put("item_qty", holder.itemQty.getText().toString());
                    // A non-zero quantity rewrites the item's entry, and the view is refreshed
                    // only in this branch.
                    if (newQTy != 0) {
                        HashMap<String, String> currentItem = new HashMap<String, String>();
                        currentItem.put("item_name", holder.itemName.getText().toString());
                        currentItem.put("item_id", holder.itemId.getText().toString());
                        currentItem.put("item_qty", holder.itemQty.getText().toString());
                        currentItem.put("item_offer_price", individualItem.get(holder.itemId.getText().toString()).get("item_offer_price"));
                        currentItem.put("item_reg_price", individualItem.get(holder.itemId.getText().toString()).get("item_reg_price"));
                        currentItem.put("item_unit", individualItem.get(holder.itemId.getText().toString()).get("item_unit"));
                        currentItem.put("item_purchase_unit", individualItem.get(holder.itemId.getText().toString()).get("item_purchase_unit"));
                        currentItem.put("total", REAL_FORMATTER.format(total));
                        cartItems.put(holder.itemId.getText().toString(), currentItem);
                        notifyDataSetChanged();
                        String cartItemsString = gson.toJson(cartItems);
                        preferences.edit().putString("cartItemsString", cartItemsString).apply();
                        edit.commit();
                    } else {
                        // At zero the item is removed from the basket. The row's quantity was
                        // set to 0 above, and the view already shows 0.
                        cartItems.remove(holder.itemId.getText().toString());
                        String cartItemsString = gson.toJson(cartItems);
                        preferences.edit().putString("cartItemsString", cartItemsString).apply();
                        edit.commit();
                    }
                    // Both counters re-read the saved basket, which has one entry fewer after a
                    // removal.
                    LandingPage.setItemCount();
                    setItemCount();
                }
            });
            return row;
        }

        /**
         * Matches the query against the words of every bound column in the snapshot, not against
         * the rows currently shown.
         */
        private class CustomFilter extends Filter {

            @Override
            protected FilterResults performFiltering(CharSequence prefix) {
                FilterResults results = new FilterResults();

                // The first filtering call takes a copy of data. Every later query searches that
                // copy, not the list that publishResults keeps rewriting.
                if (mUnfilteredData == null) {
                    mUnfilteredData = new ArrayList<Map<String, String>>(data);
                }

                // A null or empty query restores the whole snapshot.
                if (prefix == null || prefix.length() == 0) {
                    List<Map<String, String>> list = mUnfilteredData;
                    results.values = list;
                    results.count = list.size();
                } else {
                    // The query is lowercased once here; each word is lowercased at comparison.
                    String prefixString = prefix.toString().toLowerCase();

                    List<Map<String, String>> unfilteredValues = mUnfilteredData;
                    int count = unfilteredValues.size();

                    final ArrayList<Map<String, ?>> newValues = new ArrayList<Map<String, ?>>(count);

                    for (int i = 0; i < count; i++) {

                        Map<String, ?> h = unfilteredValues.get(i);

                        if (h != null) {

                            // All nine bound columns are searched, so a query can also match a
                            // price, quantity, id or image URL.
                            int len = to.length;

                            columns:
                            for (int j = 0; j < len; j++) {

                                // Each column value must be a non-null String before it is split
                                // into words.
                                String str = (String) h.get(from[j]);
                                String[] words = str.split(" ");
                                int wordCount = words.length;

                                for (int k = 0; k < wordCount; k++) {
                                    String word = words[k];

                                    // A match is any space-separated word that contains the query
                                    // anywhere, ignoring case, so "ice" matches "Rice". The row is
                                    // added once, at its first match.
                                    if (word.toLowerCase().contains(prefixString)) {

                                        newValues.add(h);

                                        // Jumping out of the column loop stops further checks, so
                                        // a row is never added twice.
                                        break columns;
                                    }
                                }
                            }
                        }


                    }

                    results.values = newValues;
                    results.count = newValues.size();
                }

                return results;
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // Replaces the shown list in place with the results. For an empty query the
                // results are the snapshot itself, which clear leaves intact because it is a
                // separate list.
                data.clear();
                data.addAll((List) results.values);

                // With no matches, the list is invalidated instead of being marked changed.
                if (results.count > 0) {
                    notifyDataSetChanged();
                } else {
                    notifyDataSetInvalidated();
                }

            }
        }
    }

    /**
     * Plain holder of one row's views; getView creates a new one on every call and stores it as
     * the row's tag.
     */
    private static class ViewHolder {
        ImageView vegNonVegImg;
        ImageView itemImage;
        ImageView soldOutImg;
        TextView itemName;
        TextView itemPrice;
        TextView itemUnit;
        TextView itemQty;
        TextView itemPurchaseUnit;
        TextView rsText;
        TextView itemId;
        TextView imageUrl;
        TextView itemOfferPrice;
        TextView pcPerunit;
        Button increase;
        Button decrease;
    }

}
