/*
 * Shows the shopping cart, lets the user change quantities and starts checkout. onCreate reads the
 * catalog, the vendor settings and the stored cart from shared preferences. It then reprices each
 * line from the catalog or a chosen variant, caps quantities at stock when enabled, saves the
 * result and lists it with a fixed note row last. The grand total lives only as text in the
 * totalPrice button, "<rupeeIcon text> <amount>", and every reader parses the part after the first
 * space. Row buttons rewrite the stored cart and then call setItemTotal, a background task fetches
 * loyalty points for the redemption spinner, and onClick applies the order thresholds.
 */
package com.garvizo.vendorzapp.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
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
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import com.garvizo.vendorzapp.R;
import com.garvizo.vendorzapp.common.Utility;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.squareup.picasso.Picasso;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as the checkout button's click listener (onCreate registers it only on checkOut) and as
 * the redemption spinner's item-selected listener, which every path that refills the spinner
 * registers again after setting a new adapter.
 */
public class MyBasket extends AppCompatActivity implements View.OnClickListener, AdapterView.OnItemSelectedListener {
    /**
     * Set in onCreate and used by the first and second passes, setItemTotal and the checkout
     * dialogs; the row click handlers declare a local of the same name and build their own
     * formatter instead of reading this field.
     */
    DecimalFormat REAL_FORMATTER;
    /**
     * Assigned this in onCreate. Row click handlers and setItemTotal reach shared preferences
     * through it and Picasso loads row images with it; being static, it holds whichever MyBasket
     * instance ran onCreate last.
     */
    static Context context;
    View.OnClickListener snackBarActionClickListener;
    /**
     * The cart as read back after onCreate's first pass has saved the cleaned lines: item id to a
     * map of string fields such as item_qty, item_offer_price and item_reg_price. The click
     * handlers work on their own local maps re-read from storage, not on this field.
     */
    Map<String, Map<String, String>> cartItems;
    /**
     * Stays null when no cartItemVariantString is stored. When present, an entry for an item id
     * that has an id_variant key supplies reg_price, offer_price and available_qty in place of the
     * catalog values during onCreate's first pass.
     */
    Map<String, Map<String, String>> cartItemVariant;
    /**
     * Vendor settings copied from the initialize_data preferences in onCreate, all kept as
     * strings; flags are compared with "1" or "true". subVendorId is not reassigned here and is
     * sent as vendor_id. loyaltyPoints stays empty until the loyalty request succeeds, and the
     * click handlers refresh the redemption spinner only when it is non-empty. The colour strings
     * are fed to Color.parseColor.
     */
    String minOrderAmount, deliveryCharge, freeDeliveryAmount, subVendorId = "", vendorEmail, vendorPhone, businessDescription,
            vendorAltPhone, vendorShopAddress, pickupPointsEnable, itemImageStatus,isLoyaltyPointsEnable = "",customerEmail, loyaltyPoints = "",availableQuantityEnabled = "",textColor,headerColor,buttonTextColor;

    /**
     * Groups one row's views. getView builds a new holder on every call and looks each view up
     * again before styling the row and wiring its buttons.
     */
    private class ViewHolder {
        Button increase;
        Button decrease;
        ImageView vegNonVegImg,itemImage;
        TextView itemId, itemName, itemPrice, itemUnit, itemPurchaseUnit, itemQty,
                rsText, multiplyText, equalToText, totalPrice, itemCalQty, itemCalPrice,itemOfferPrice,imageUrl;
    }

    /**
     * Catalog keyed by item id, parsed from the cat_items preferences. Every id in the cart must
     * have an entry here, because onCreate, getView and both click handlers call get(id).get(...)
     * on it for prices, stock, step, minimum quantity, image URL and veg status.
     */
    Map<String, Map<String, String>> individualItem = new HashMap<>();
    /**
     * Backs the SimpleAdapter: one map per cart line, in the order the cart map yields its keys,
     * then the note row last. A row's position in this list is the Integer tag on its buttons, so
     * the handlers replace or remove entries by that index.
     */
    List<HashMap<String, String>> itemL = new ArrayList<>();
    Spinner redeemAmount;
    TextView redeemMsg, redeemText;
    /**
     * redemptionThreshold and maxRedemptionAllowed come from initialize_data and are parsed with
     * Integer.parseInt once loyalty points are known. redemptionPoints holds the spinner's chosen
     * amount as text, with "" meaning nothing to redeem; onClick branches on it.
     */
    String redemptionThreshold, maxRedemptionAllowed, redemptionPoints = "";
    Button checkOut, totalPrice;
    Button rupeeIcon;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_basket);

        // Installed as the default handler for uncaught exceptions on any thread while the process
        // lives. It starts SplashScreen and then ends the whole process with System.exit(0), so a
        // crash anywhere relaunches the app from its splash screen.
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {

            @Override
            public void uncaughtException(Thread paramThread, Throwable paramThrowable) {
                // Restart from the splash screen and close the app
                Intent intent = new Intent(MyBasket.this,SplashScreen.class);
                startActivity(intent);
                finish();

                System.exit(0);
            }
        });

        // Must be set before the row handlers, setItemTotal and the image loader run, since they
        // all reach preferences or Picasso through this static field.
        context = this;

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // The dialog does not stop onCreate: the rest of the method still runs while it is shown.
        // It cannot be cancelled, so the user leaves only through its exit button, which finishes
        // this activity.
        if(!Utility.isNetworkAvailable(context) ) {
            AlertDialog.Builder exit = new AlertDialog.Builder(MyBasket.this, R.style.AppCompatAlertDialogStyle);
            exit.setMessage("Please check your data connection. Please restart the app.");
            exit.setCancelable(false);
            exit.setPositiveButton("exit", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                    finish();
                }
            });

            exit.show();
        }

        LinearLayout layout = (LinearLayout) findViewById(R.id.mybasket_page_bottom_layout);

        //Loading Font Awesome
        Typeface type = Typeface.createFromAsset(getAssets(), "fonts/fontawesome-webfont.ttf");
        checkOut = (Button) findViewById(R.id.mybasket_checkout);
        totalPrice = (Button) findViewById(R.id.mybasket_total_price);
        rupeeIcon = (Button) findViewById(R.id.rupee_icon_text);
        totalPrice.setTypeface(type);
        redeemText = (TextView) findViewById(R.id.redeem_text);
        redeemMsg = (TextView) findViewById(R.id.loyalty_points_msg);
        redeemAmount = (Spinner) findViewById(R.id.loyalty_points);


        Gson gson = new Gson();
        SharedPreferences pref = this.getSharedPreferences("cat_items", Context.MODE_PRIVATE);
        String individualItemString = pref.getString("individualItemString", "");
        Type token = new TypeToken<Map<String, Map<String, String>>>() {
        }.getType();
        individualItem = gson.fromJson(individualItemString, token);


        // Every colour setting read here goes through Color.parseColor, which throws
        // IllegalArgumentException for text it does not recognise, so these values must be colour
        // strings such as "#RRGGBB" for onCreate to complete.
        SharedPreferences sp = this.getSharedPreferences("initialize_data", Context.MODE_PRIVATE);

        buttonTextColor = sp.getString("buttonTextColor", "");
        headerColor = sp.getString("headerColor", "");
        textColor = sp.getString("textColor", "");
        minOrderAmount = sp.getString("minOrderAmount", "");
        deliveryCharge = sp.getString("deliveryCharge", "");
        freeDeliveryAmount = sp.getString("freeDeliveryAmount", "");
        vendorEmail = sp.getString("vendorEmail", "");
        vendorPhone = sp.getString("vendorPhone", "");
        businessDescription = sp.getString("businessDescription", "");
        vendorAltPhone = sp.getString("vendorAltPhone", "");
        vendorShopAddress = sp.getString("vendorShopAddress", "");
        pickupPointsEnable = sp.getString("pickupPointsEnable", "");
        itemImageStatus = sp.getString("itemImageStatus", "");
        redemptionThreshold = sp.getString("redemptionThreshold", "");
        maxRedemptionAllowed = sp.getString("maxRedemptionAllowed", "");
        isLoyaltyPointsEnable = sp.getString("isLoyaltyPointsEnable", "");
        availableQuantityEnabled = sp.getString("availableQuantityEnabled", "");

        // Window.setStatusBarColor exists only from API 21 (Lollipop), and the bar is coloured
        // only when FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS is set, so both calls sit behind the version
        // check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            getWindow().setStatusBarColor(Color.parseColor(headerColor));
        }

        checkOut.setBackground(new ColorDrawable(Color.parseColor(headerColor)));
        checkOut.setTextColor(Color.parseColor(buttonTextColor));
        checkOut.setGravity(Gravity.CENTER);

        totalPrice.setBackground(new ColorDrawable(Color.parseColor(headerColor)));
        totalPrice.setTextColor(Color.parseColor(buttonTextColor));
        totalPrice.setGravity(Gravity.CENTER);
        layout.setBackgroundColor(Color.parseColor(headerColor));

        redeemText.setTextColor(Color.parseColor(textColor));
        redeemMsg.setTextColor(Color.parseColor(textColor));

        // Loyalty redemption is offered only when user_data holds a "name" entry and the vendor
        // enables it with "1". The task's onPostExecute is posted to the main thread, so it can
        // only run after onCreate returns and has filled totalPrice, whose text it parses. In
        // every other case the three redemption views are hidden.
        sp = this.getSharedPreferences("user_data", Context.MODE_PRIVATE);
        if (sp.contains("name") && isLoyaltyPointsEnable.equals("1")) {
            customerEmail = sp.getString("email", "");
            new GetCustomersLoyaltyPoints().execute();
        } else {
            redeemMsg.setVisibility(View.GONE);
            redeemText.setVisibility(View.GONE);
            redeemAmount.setVisibility(View.GONE);
        }
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_arrow_back_white_24dp);

        // Wrapping the title in a span recolours only the title text with buttonTextColor; the bar
        // background is set separately below.
        Spannable text = new SpannableString(getSupportActionBar().getTitle());
        text.setSpan(new ForegroundColorSpan(Color.parseColor(buttonTextColor)), 0, text.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        getSupportActionBar().setTitle(text);

        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor(headerColor)));

        checkOut.setOnClickListener(this);
        // At most two decimals, with trailing zeros dropped: 120f formats as "120" and 12.5f as
        // "12.5". No grouping separators are produced and the decimal point is always '.', whatever
        // the device locale, so shown and stored totals parse back with Float.parseFloat.
        REAL_FORMATTER = new DecimalFormat("0.##", new DecimalFormatSymbols(Locale.US));
        // Reads from the cart_items preferences. edit removes the stored key when the cleaned cart
        // is empty; the non-empty branch writes through a separate editor.
        sp = this.getSharedPreferences("cart_items", Context.MODE_PRIVATE);
        final SharedPreferences.Editor edit = sp.edit();
        // The cart as left by other screens: item id to a map of string fields. Its prices can be
        // stale, so the first pass takes prices and stock from the catalog or the chosen variant
        // and keeps only name, category ids, units and quantity from here.
        String tempCartItemsStringCopy = sp.getString("cartItemsString", "");
        String cartItemsVariantString = sp.getString("cartItemVariantString", "");

        Type type_two = new TypeToken<Map<String, Map<String, String>>>() {
        }.getType();
        Map<String, Map<String, String>> newCartItems = new HashMap<>();
        Map<String, Map<String, String>> oldCartItems = gson.fromJson(tempCartItemsStringCopy, type_two);
        // A blank variant string leaves cartItemVariant null, which the first pass treats as no
        // variants, using catalog values throughout.
        if (!cartItemsVariantString.isEmpty()) {
            cartItemVariant = gson.fromJson(cartItemsVariantString, type_two);
        }

        // Seeds the running total as a bare "0". It has no space, so the parsing step finds
        // indexOf(" ") == -1, substring(0) returns the whole "0", and the first line adds to zero.
        totalPrice.setText("0");

        // First pass: rebuilds every stored line into a fresh map, so the saved cart matches
        // current prices and, when enabled, stock. Lines whose quantity comes out at zero or less
        // are left out of newCartItems.
        for (String key : oldCartItems.keySet()) {
            HashMap<String, String> hm = new HashMap<>();
            float quantity;

            // Defaults taken from the catalog; these are the values kept when no variant applies.
            String itemMrpToUse = individualItem.get(key).get("item_reg_price");
            String itemPriceToUse = individualItem.get(key).get("item_offer_price");
            String itemAvailQtyToUse = individualItem.get(key).get("available_item_quantity");

            // A variant overrides all three values only when its entry has an id_variant key; an
            // entry without that key, or no entry at all, leaves the catalog values in place.
            if (cartItemVariant != null) {
                if (cartItemVariant.containsKey(key)) {
                    if (cartItemVariant.get(key).containsKey("id_variant")) {
                        itemMrpToUse = cartItemVariant.get(key).get("reg_price");
                        itemPriceToUse = cartItemVariant.get(key).get("offer_price");
                        itemAvailQtyToUse = cartItemVariant.get(key).get("available_qty");
                    }
                }
            }

            // Name, category ids and units are carried over from the stored entry; prices come
            // from the catalog or variant chosen above.
            hm.put("item_name", oldCartItems.get(key).get("item_name"));
            hm.put("item_id", key);
            hm.put("cat_id", oldCartItems.get(key).get("cat_id"));
            hm.put("unique_cat_id", oldCartItems.get(key).get("unique_cat_id"));

            hm.put("item_reg_price", itemMrpToUse);
            hm.put("item_unit", oldCartItems.get(key).get("item_unit"));
            hm.put("item_purchase_unit", oldCartItems.get(key).get("item_purchase_unit"));
            hm.put("item_offer_price", itemPriceToUse);

            // With stock checking on, the quantity is clamped to what is available. Example: 5
            // stored and 3 available gives "3"; 2 stored and 3 available keeps "2"; 0 available
            // gives 0, and the line is dropped further down.
            if(availableQuantityEnabled.equals("1")){
                if(Float.parseFloat(oldCartItems.get(key).get("item_qty")) > Float.parseFloat(itemAvailQtyToUse)){
                    hm.put("item_qty", itemAvailQtyToUse);
                    quantity = Float.parseFloat(itemAvailQtyToUse);
                }else {
                    hm.put("item_qty", oldCartItems.get(key).get("item_qty"));
                    quantity = Float.parseFloat((oldCartItems.get(key).get("item_qty")));
                }
            }else {
                hm.put("item_qty", oldCartItems.get(key).get("item_qty"));
                quantity = Float.parseFloat((oldCartItems.get(key).get("item_qty")));
            }

            // This pass prices lines as the second pass does: at the offer price, or at the regular
            // price when the offer is 0. The running total it builds is discarded when the total is
            // reset to "0" before the second pass. Only the stored "total" field keeps this figure.
            float priceUsed = Float.parseFloat(itemPriceToUse) == 0 ? Float.parseFloat(itemMrpToUse) : Float.parseFloat(itemPriceToUse);
            Float total = quantity * priceUsed;

            hm.put("total", REAL_FORMATTER.format(priceUsed * quantity));
            // Reads the running figure back from the button. If it reads the rupeeIcon text, a
            // space and "120", indexOf finds the space and substring gives "120", to which this
            // line's total is added before the text is rewritten.
            String orig_total = totalPrice.getText().toString();
            final int position = orig_total.indexOf(" ");
            orig_total = orig_total.substring(position + 1);
            totalPrice.setText(rupeeIcon.getText() + " " + REAL_FORMATTER.format(Float.parseFloat(orig_total) + total));
            // The image URL comes from the catalog, not from the stored cart entry.
            hm.put("item_img_url", individualItem.get(key).get("item_img_url"));
            // Only lines with a positive quantity survive, so items whose stock dropped to zero
            // disappear from the saved cart.
            if (quantity > 0) {
                newCartItems.put(key, hm);
            }
        }

        // With nothing left, the stored cart key is deleted (the read below then gives an empty
        // cart) and the user is sent to LandingPage. The dialog cannot be dismissed any other way.
        if (newCartItems.size() == 0) {

            edit.remove("cartItemsString");
            edit.commit();
            AlertDialog.Builder builder1 = new AlertDialog.Builder(MyBasket.this, R.style.AppCompatAlertDialogStyle);
            builder1.setMessage("Your cart is empty. Please add some items.");
            builder1.setCancelable(false);

            builder1.setPositiveButton("OK",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                            Intent intent = new Intent(MyBasket.this, LandingPage.class);
                            startActivity(intent);
                            finish();

                        }
                    }
            );

            builder1.show();

        } else {
            // The cleaned map replaces the stored cart through a fresh editor with apply(), so
            // clamped quantities, current prices and dropped lines are what this screen reads from
            // now on. apply() updates the in-memory preferences at once, so the read just below
            // already sees this value.
            String my_json = gson.toJson(newCartItems);
            sp.edit().putString("cartItemsString", my_json).apply();
            edit.commit();
        }

        // Reads the cart just saved. The "{}" default matters in the empty case: the key was
        // removed above, so parsing "{}" gives an empty map, the loop adds nothing and the list
        // holds only the note row.
        SharedPreferences ss = this.getSharedPreferences("cart_items", Context.MODE_PRIVATE);
        String cartItemsString = ss.getString("cartItemsString", "{}");
        Type type1 = new TypeToken<Map<String, Map<String, String>>>() {
        }.getType();
        cartItems = gson.fromJson(cartItemsString, type1);


        // Second pass: the total is rebuilt from the saved lines and each line becomes a list row.
        // Both branches add quantity times the price actually charged; they differ only in which
        // price goes to which column.
        totalPrice.setText("0");
        for (String itemId : cartItems.keySet()) {
            HashMap<String, String> hm = new HashMap<>();
            // No offer: the regular price is moved into the offer-price column and the
            // struck-through regular column is blanked, which getView then hides. Example: regular
            // 50, offer "0", quantity 2 shows 50 in the price column with total "100".
            if (Float.parseFloat(cartItems.get(itemId).get("item_offer_price")) == 0) {
                hm.put("item_name", cartItems.get(itemId).get("item_name"));
                hm.put("item_id", itemId);
                hm.put("cat_id", cartItems.get(itemId).get("cat_id"));
                hm.put("unique_cat_id", cartItems.get(itemId).get("unique_cat_id"));
                hm.put("item_reg_price", "");
                hm.put("item_unit", cartItems.get(itemId).get("item_unit"));
                hm.put("item_purchase_unit", cartItems.get(itemId).get("item_purchase_unit"));
                hm.put("item_offer_price", cartItems.get(itemId).get("item_reg_price"));
                hm.put("item_qty", cartItems.get(itemId).get("item_qty"));
                float priceUsed = Float.parseFloat(cartItems.get(itemId).get("item_reg_price"));
                float quantity = Float.parseFloat(cartItems.get(itemId).get("item_qty"));
                Float total = quantity * priceUsed;
                hm.put("total", REAL_FORMATTER.format(total));
                String orig_total = totalPrice.getText().toString();
                final int position = orig_total.indexOf(" ");
                orig_total = orig_total.substring(position + 1);
                totalPrice.setText(rupeeIcon.getText() + " " + REAL_FORMATTER.format(Float.parseFloat(orig_total) + total));
                hm.put("item_img_url", individualItem.get(itemId).get("item_img_url"));
                itemL.add(hm);
            } else {
                hm.put("item_name", cartItems.get(itemId).get("item_name"));
                hm.put("item_id", itemId);
                hm.put("cat_id", cartItems.get(itemId).get("cat_id"));
                hm.put("unique_cat_id", cartItems.get(itemId).get("unique_cat_id"));
                hm.put("item_reg_price", cartItems.get(itemId).get("item_reg_price"));
                hm.put("item_unit", cartItems.get(itemId).get("item_unit"));
                hm.put("item_purchase_unit", cartItems.get(itemId).get("item_purchase_unit"));
                hm.put("item_offer_price", cartItems.get(itemId).get("item_offer_price"));
                hm.put("item_qty", cartItems.get(itemId).get("item_qty"));
                float priceUsed = Float.parseFloat(cartItems.get(itemId).get("item_offer_price"));
                float quantity = Float.parseFloat(cartItems.get(itemId).get("item_qty"));
                Float total = quantity * priceUsed;
                hm.put("total", REAL_FORMATTER.format((Float.parseFloat(cartItems.get(itemId).get("item_offer_price"))) * Float.parseFloat(cartItems.get(itemId).get("item_qty"))));
                String orig_total = totalPrice.getText().toString();
                final int position = orig_total.indexOf(" ");
                orig_total = orig_total.substring(position + 1);
                totalPrice.setText(rupeeIcon.getText() + " " + REAL_FORMATTER.format(Float.parseFloat(orig_total) + total));
                hm.put("item_img_url", individualItem.get(itemId).get("item_img_url"));
                itemL.add(hm);
            }
        }

        // The note row has an empty item_id, which getView uses to hide every control on it. It
        // stays the last entry, so itemL.size() == 1 means no cart lines remain.
        HashMap<String, String> hm = new HashMap<>();
        hm.put("item_name", "Note: This is an order summary and NOT an invoice. Final invoice, showing the split of applicable taxes collected, if any, will be provided at the time of delivery. Please ensure you collect it from the delivery person.");
        hm.put("item_id", "");
        itemL.add(hm);

        ListView listView = (ListView) findViewById(R.id.mybasket_list);
        // SimpleAdapter copies each map value into the TextView with the matching id; item_qty
        // fills both mybasket_item_qty and mybasket_qty, and item_offer_price fills both
        // mybasket_item_offer_price and mybasket_price. The bound TextViews double as the row's
        // state: the click handlers read the item id, quantity, unit and offer price back from
        // them.
        ListAdapter adapter = new SimpleAdapter(MyBasket.this, itemL,
                R.layout.mybasket_listview_item,
                new String[]{"item_name",
                        "item_reg_price",
                        "item_unit",
                        "item_purchase_unit",
                        "item_offer_price",
                        "item_qty",
                        "item_id",
                        "item_qty",
                        "item_offer_price",
                        "total",
                        "item_img_url"},
                new int[]{R.id.mybasket_item_name,
                        R.id.mybasket_item_price,
                        R.id.mybasket_item_unit,
                        R.id.mybasket_item_purchase_unit,
                        R.id.mybasket_item_offer_price,
                        R.id.mybasket_item_qty,
                        R.id.mybasket_item_id,
                        R.id.mybasket_qty,
                        R.id.mybasket_price,
                        R.id.mybasket_total,
                        R.id.mybasket_image_url}) {
            @Override
            public View getView(final int position, View convertView, ViewGroup parent) {
                // super.getView binds the row's texts from itemL first; everything below styles
                // the row and wires its buttons using those bound values, including the hidden
                // item id and image URL.
                View view = super.getView(position, convertView, parent);
                final ViewHolder holder;

                holder = new ViewHolder();
                Typeface myTypeface = Typeface.createFromAsset(MyBasket.this.getAssets(), "fonts/fontawesome-webfont.ttf");

                holder.increase = (Button) view.findViewById(R.id.mybasket_increase);
                holder.increase.setTypeface(myTypeface);
                holder.decrease = (Button) view.findViewById(R.id.mybasket_decrease);
                holder.decrease.setTypeface(myTypeface);

                holder.vegNonVegImg = (ImageView) view.findViewById(R.id.veg_non_veg_img);
                holder.itemImage = (ImageView) view.findViewById(R.id.description_item_image);
                holder.itemName = (TextView) view.findViewById(R.id.mybasket_item_name);
                holder.itemId = (TextView) view.findViewById(R.id.mybasket_item_id);
                holder.itemPrice = (TextView) view.findViewById(R.id.mybasket_item_price);
                holder.itemOfferPrice = (TextView) view.findViewById(R.id.mybasket_item_offer_price);
                holder.itemUnit = (TextView) view.findViewById(R.id.mybasket_item_unit);
                holder.itemQty = (TextView) view.findViewById(R.id.mybasket_item_qty);
                holder.itemPurchaseUnit = (TextView) view.findViewById(R.id.mybasket_item_purchase_unit);
                holder.rsText = (TextView) view.findViewById(R.id.rs_text);
                holder.multiplyText = (TextView) view.findViewById(R.id.mybasket_multiply_text);
                holder.equalToText = (TextView) view.findViewById(R.id.mybasket_equalto_text);
                holder.itemCalQty = (TextView) view.findViewById(R.id.mybasket_qty);
                holder.itemCalPrice = (TextView) view.findViewById(R.id.mybasket_price);
                holder.totalPrice = (TextView) view.findViewById(R.id.mybasket_total);
                holder.imageUrl = (TextView) view.findViewById(R.id.mybasket_image_url);

                // The id stays INVISIBLE rather than GONE; its text is the cart and catalog key
                // for the whole row, and an empty id marks the note row.
                holder.itemId.setVisibility(View.INVISIBLE);

                // Images load only when the vendor setting is "true" and the row carries a URL.
                // Picasso fills the ImageView asynchronously with the launcher icon as
                // placeholder; exceptions thrown while starting the load are caught and printed.
                if( itemImageStatus.equals("true")){
                    if (!holder.imageUrl.getText().toString().equals("")) {
                        try {
                            Picasso.with(MyBasket.context).load(holder.imageUrl.getText().toString()).placeholder(R.mipmap.ic_launcher).into(holder.itemImage);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }else {
                    holder.itemImage.setVisibility(View.GONE);
                }

                // An empty regular price, as set for lines without an offer, hides the
                // struck-through column but keeps its space, since INVISIBLE still takes up
                // layout. The strike-through flag is added on every row.
                if (holder.itemPrice.getText().toString().equals("")) {
                    holder.itemPrice.setVisibility(View.INVISIBLE);
                }
                holder.itemPrice.setPaintFlags(holder.itemPrice.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                holder.itemName.setTextColor(Color.parseColor(textColor));

                // Every visibility is set explicitly in both branches because the list may hand
                // back a recycled convertView that last showed the note row or a cart line.
                if (holder.itemId.getText().toString().equals("")) {
                    holder.increase.setVisibility(View.GONE);
                    holder.decrease.setVisibility(View.GONE);
                    holder.rsText.setVisibility(View.GONE);
                    holder.multiplyText.setVisibility(View.GONE);
                    holder.equalToText.setVisibility(View.GONE);
                    holder.itemPrice.setVisibility(View.GONE);
                    holder.itemUnit.setVisibility(View.GONE);
                    holder.itemQty.setVisibility(View.GONE);
                    holder.itemPurchaseUnit.setVisibility(View.GONE);
                    holder.itemOfferPrice.setVisibility(View.GONE);
                    holder.itemCalQty.setVisibility(View.GONE);
                    holder.itemCalPrice.setVisibility(View.GONE);
                    holder.totalPrice.setVisibility(View.GONE);
                    holder.itemImage.setVisibility(View.GONE);
                    holder.vegNonVegImg.setVisibility(View.GONE);

                } else {
                    // Cart-line branch: restores all controls, then hides the veg marker until the
                    // catalog status says which drawable to show.
                    holder.increase.setVisibility(View.VISIBLE);
                    holder.decrease.setVisibility(View.VISIBLE);
                    holder.rsText.setVisibility(View.VISIBLE);
                    holder.multiplyText.setVisibility(View.VISIBLE);
                    holder.equalToText.setVisibility(View.VISIBLE);
                    holder.itemPrice.setVisibility(View.VISIBLE);
                    holder.itemUnit.setVisibility(View.VISIBLE);
                    holder.itemQty.setVisibility(View.VISIBLE);
                    holder.itemPurchaseUnit.setVisibility(View.VISIBLE);
                    holder.itemOfferPrice.setVisibility(View.VISIBLE);
                    holder.itemCalQty.setVisibility(View.VISIBLE);
                    holder.itemCalPrice.setVisibility(View.VISIBLE);
                    holder.totalPrice.setVisibility(View.VISIBLE);
                    holder.itemImage.setVisibility(View.VISIBLE);
                    holder.vegNonVegImg.setVisibility(View.GONE);

                    String vegNonVegStat = individualItem.get(holder.itemId.getText().toString()).get("veg_non_veg_status");

                    // Status "1" shows R.drawable.veg, "2" R.drawable.non_veg and "3"
                    // R.drawable.egg; "0" or any other value keeps the marker INVISIBLE, still
                    // taking its space in the row.
                    if (vegNonVegStat.equals("0")) {
                        holder.vegNonVegImg.setVisibility(View.INVISIBLE);
                    } else if (vegNonVegStat.equals("1")) {
                        holder.vegNonVegImg.setVisibility(View.VISIBLE);
                        holder.vegNonVegImg.setImageResource
                                (R.drawable.veg);
                    } else if (vegNonVegStat.equals("2")) {
                        holder.vegNonVegImg.setVisibility(View.VISIBLE);
                        holder.vegNonVegImg.setImageResource
                                (R.drawable.non_veg);
                    } else if (vegNonVegStat.equals("3")) {
                        holder.vegNonVegImg.setVisibility(View.VISIBLE);
                        holder.vegNonVegImg.setImageResource
                                (R.drawable.egg);
                    } else {
                        holder.vegNonVegImg.setVisibility(View.INVISIBLE);
                    }
                }

                // Each button carries its row position so the handler can find the matching entry
                // in itemL; getView retags on every call, so after a removal the remaining rows
                // get their new positions when the list redraws.
                view.setTag(holder);
                holder.increase.setTag(position);
                holder.decrease.setTag(position);

                // Increase: reads the quantity from the row, steps it, enforces stock, rewrites
                // the stored entry and the row, recomputes the grand total from storage, then
                // refreshes the redemption choices from it.
                holder.increase.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Map<String, Map<String, String>> cartItems = new HashMap<>();
                        String total_str, prev_total;
                        DecimalFormat REAL_FORMATTER;
                        float x, new_Quantity = 0, total;
                        String unit = "";
                        // Step and minimum come from the catalog. A step of "0" or "" falls back
                        // to 1; min_qty is used only when stepping up from 0.
                        String itemStep = individualItem.get(holder.itemId.getText().toString()).get("step_increment");
                        String minQty = individualItem.get(holder.itemId.getText().toString()).get("min_qty");
                        unit = holder.itemUnit.getText().toString();
                        // Stock for the cap below is read from the catalog entry's
                        // available_item_quantity.
                        float availableQty = Float.parseFloat(individualItem.get(holder.itemId.getText().toString()).get("available_item_quantity"));
                        if (itemStep.equals("0") || itemStep.equals("")) {
                            itemStep = "1";
                        }
                        // The current quantity comes from the row text. From 0 the first press
                        // jumps to the minimum quantity; otherwise it adds one step. Example:
                        // quantity 2 with step 0.5 becomes 2.5; quantity 0 with min_qty 1 becomes
                        // 1.
                        x = Float.parseFloat(holder.itemQty.getText().toString());
                        if (x == 0) {
                            new_Quantity = Float.parseFloat(minQty);
                        } else {
                            new_Quantity = x + Float.parseFloat(itemStep);
                        }

                        // With stock checking on, an increase that would pass the available
                        // quantity changes nothing and only shows a Snackbar; equality is allowed.
                        // Example: available 3, quantity 2.5, step 0.5 gives 3 and is accepted; a
                        // further press gives 3.5 and is refused.
                        if(availableQuantityEnabled.equals("1")){
                            if(new_Quantity <= availableQty) {
                                // Row total is quantity times the offer-price text in the row,
                                // which for lines without an offer already holds the regular
                                // price. Example: 2.5 at 40 shows "100".
                                total = new_Quantity * Float.parseFloat(holder.itemOfferPrice.getText().toString());
                                REAL_FORMATTER = new DecimalFormat("0.##", new DecimalFormatSymbols(Locale.US));
                                holder.itemQty.setText(REAL_FORMATTER.format(new_Quantity));
                                holder.itemCalQty.setText(REAL_FORMATTER.format(new_Quantity));
                                holder.totalPrice.setText(REAL_FORMATTER.format(total));
                                // Adds the new line total on top of the current grand total text.
                                // The figure written here is temporary: setItemTotal below
                                // rebuilds the total from storage after the cart is saved.
                                total_str = totalPrice.getText().toString();
                                final int position = total_str.indexOf(" ");
                                prev_total = total_str.substring(position + 1);
                                float newTotal = Float.parseFloat(prev_total) + (Float.parseFloat(holder.itemOfferPrice.getText().toString()) * new_Quantity);
                                totalPrice.setText(rupeeIcon.getText() + " " + REAL_FORMATTER.format(newTotal));

                                // The stored cart is re-read on each click so that edits from
                                // other rows are kept. The item must already be stored, since
                                // cat_id, unique_cat_id and the prices (a chosen variant's, if
                                // any) are copied from its entry. The purchase unit comes from the
                                // catalog.
                                SharedPreferences pref = MyBasket.context.getSharedPreferences("cart_items", Context.MODE_PRIVATE);
                                final SharedPreferences.Editor edit = pref.edit();
                                Gson gson = new Gson();
                                String tempCartItemsStringCopy = pref.getString("cartItemsString", "");
                                Type type_two = new TypeToken<Map<String, Map<String, String>>>() {
                                }.getType();
                                if (!tempCartItemsStringCopy.equals("")) {
                                    cartItems = gson.fromJson(tempCartItemsStringCopy, type_two);
                                }
                                Map<String, String> m = new HashMap<>();
                                m.put("item_name", holder.itemName.getText().toString());
                                m.put("item_id", holder.itemId.getText().toString());
                                m.put("cat_id", cartItems.get(holder.itemId.getText().toString()).get("cat_id"));
                                m.put("unique_cat_id", cartItems.get(holder.itemId.getText().toString()).get("unique_cat_id"));
                                // The stored quantity is taken from the row text just written, so
                                // it carries the two-decimal formatting, for example "2.5".
                                m.put("item_qty", holder.itemQty.getText().toString());
                                m.put("item_offer_price", cartItems.get(holder.itemId.getText().toString()).get("item_offer_price"));
                                m.put("item_reg_price", cartItems.get(holder.itemId.getText().toString()).get("item_reg_price"));
                                m.put("item_unit", unit);
                                m.put("item_purchase_unit", individualItem.get(holder.itemId.getText().toString()).get("item_purchase_unit"));
                                // The stored total is the row's just-formatted line total;
                                // setItemTotal does not read this field, it recomputes from
                                // quantity and price.
                                m.put("total", holder.totalPrice.getText().toString());
                                cartItems.put(holder.itemId.getText().toString(), m);
                                String my_json = gson.toJson(cartItems);
                                pref.edit().putString("cartItemsString", my_json).apply();
                                edit.commit();
                                String itemId = holder.itemId.getText().toString();
                                HashMap<String, String> hm = new HashMap<>();
                                // Rebuilds the list entry the way onCreate's second pass does: an
                                // empty or "0" offer shows the regular price in the offer column
                                // and blanks the struck-through column, so this row matches the
                                // others after notifyDataSetChanged rebinds it.
                                if (!cartItems.get(itemId).get("item_offer_price").equals("") && !cartItems.get(itemId).get("item_offer_price").equals("0")) {
                                    hm.put("item_name", cartItems.get(itemId).get("item_name"));
                                    hm.put("item_id", itemId);
                                    hm.put("item_reg_price", cartItems.get(itemId).get("item_reg_price"));
                                    hm.put("item_unit", unit);
                                    hm.put("item_purchase_unit", cartItems.get(itemId).get("item_purchase_unit"));
                                    hm.put("item_offer_price", cartItems.get(itemId).get("item_offer_price"));
                                    hm.put("item_qty", cartItems.get(itemId).get("item_qty"));
                                    hm.put("total", holder.totalPrice.getText().toString());
                                } else {
                                    hm.put("item_name", cartItems.get(itemId).get("item_name"));
                                    hm.put("item_id", itemId);
                                    hm.put("item_reg_price", "");
                                    hm.put("item_unit", unit);
                                    hm.put("item_purchase_unit", cartItems.get(itemId).get("item_purchase_unit"));
                                    hm.put("item_offer_price", cartItems.get(itemId).get("item_reg_price"));
                                    hm.put("item_qty", cartItems.get(itemId).get("item_qty"));
                                    hm.put("total", holder.totalPrice.getText().toString());
                                }
                                hm.put("item_img_url", individualItem.get(itemId).get("item_img_url"));
                                // The position tag indexes itemL directly; replacing the entry in
                                // place keeps the note row last.
                                int ind = (Integer) v.getTag();
                                itemL.set(ind, hm);
                                // Redraws the list from itemL, so every row is rebound, retagged
                                // and restyled by getView.
                                notifyDataSetChanged();
                                // Must run after the cart has been saved above, because
                                // setItemTotal reads the stored cart rather than the rows; it
                                // overwrites the temporary grand total written earlier.
                                setItemTotal();

                                // Refreshes the redemption choices for the new total, only once
                                // loyalty points have been fetched. The whole-rupee total is the
                                // text after the first space, cut at the decimal point: 249.5 has
                                // '.' at index 3, so substring(0, 3) gives 249; a total without
                                // '.', such as 250, is parsed whole.
                                if (!loyaltyPoints.equals("")) {
                                    int lastIndex = totalPrice.getText().toString().substring(totalPrice.getText().toString().indexOf(" ") + 1).indexOf(".");
                                    int total_amount;
                                    if (lastIndex != -1) {
                                        total_amount = Integer.parseInt(totalPrice.getText().toString().substring(totalPrice.getText().toString().indexOf(" ") + 1).substring(0, lastIndex));
                                    } else {
                                        total_amount = Integer.parseInt(totalPrice.getText().toString().substring(totalPrice.getText().toString().indexOf(" ") + 1));
                                    }
                                    // The choices run from 0 up to the smallest limit: the points,
                                    // capped by maxRedemptionAllowed when they exceed it, then by
                                    // the whole-rupee total. Example: 500 points, maximum 200,
                                    // total 249 gives 0 to 200 (201 entries); 150 points, maximum
                                    // 200, total 100 gives 0 to 100.
                                    ArrayList<Integer> amount = new ArrayList<>();
                                    if (Integer.parseInt(loyaltyPoints) > Integer.parseInt(maxRedemptionAllowed)) {
                                        if (Integer.parseInt(maxRedemptionAllowed) > total_amount) {
                                            for (int i = 0; i <= total_amount; i++) {
                                                amount.add(i);
                                            }
                                        } else {
                                            for (int i = 0; i <= Integer.parseInt(maxRedemptionAllowed); i++) {
                                                amount.add(i);
                                            }
                                        }
                                    } else {
                                        if (Integer.parseInt(loyaltyPoints) > total_amount) {
                                            for (int i = 0; i <= total_amount; i++) {
                                                amount.add(i);
                                            }
                                        } else {
                                            for (int i = 0; i <= Integer.parseInt(loyaltyPoints); i++) {
                                                amount.add(i);
                                            }
                                        }
                                    }

                                    // A new adapter replaces the old choice list; the listener is
                                    // set again so that onItemSelected keeps redemptionPoints in
                                    // step with what is picked.
                                    ArrayAdapter<Integer> adapter = new ArrayAdapter<Integer>(MyBasket.this, android.R.layout.simple_spinner_item, amount);
                                    redeemAmount.setAdapter(adapter);
                                    adapter.notifyDataSetChanged();

                                    redeemAmount.setOnItemSelectedListener(MyBasket.this);
                                }

                            }else {
                                // Refused increase: the row, the stored cart and the total are
                                // left untouched.
                                Snackbar snackbar = Snackbar.make(findViewById(android.R.id.content),"You have reached max limit available for this item.", Snackbar.LENGTH_LONG);
                                snackbar.show();
                            }
                        }else {

                            // Stock checking off: the same update, store and refresh sequence as
                            // the branch above, with no upper limit on the quantity.
                            total = new_Quantity * Float.parseFloat(holder.itemOfferPrice.getText().toString());
                            REAL_FORMATTER = new DecimalFormat("0.##", new DecimalFormatSymbols(Locale.US));
                            holder.itemQty.setText(REAL_FORMATTER.format(new_Quantity));
                            holder.itemCalQty.setText(REAL_FORMATTER.format(new_Quantity));
                            holder.totalPrice.setText(REAL_FORMATTER.format(total));
                            total_str = totalPrice.getText().toString();
                            final int position = total_str.indexOf(" ");
                            prev_total = total_str.substring(position + 1);
                            float newTotal = Float.parseFloat(prev_total) + (Float.parseFloat(holder.itemOfferPrice.getText().toString()) * new_Quantity);
                            totalPrice.setText(rupeeIcon.getText() + " " + REAL_FORMATTER.format(newTotal));

                            // Same store step as in the capped branch: the cart is re-read, this
                            // item's entry is rebuilt with the new quantity, and the whole map is
                            // saved back.
                            SharedPreferences pref = MyBasket.context.getSharedPreferences("cart_items", Context.MODE_PRIVATE);
                            final SharedPreferences.Editor edit = pref.edit();
                            Gson gson = new Gson();
                            String tempCartItemsStringCopy = pref.getString("cartItemsString", "");
                            Type type_two = new TypeToken<Map<String, Map<String, String>>>() {
                            }.getType();
                            if (!tempCartItemsStringCopy.equals("")) {
                                cartItems = gson.fromJson(tempCartItemsStringCopy, type_two);
                            }
                            Map<String, String> m = new HashMap<>();
                            m.put("item_name", holder.itemName.getText().toString());
                            m.put("item_id", holder.itemId.getText().toString());
                            m.put("cat_id", cartItems.get(holder.itemId.getText().toString()).get("cat_id"));
                            m.put("unique_cat_id", cartItems.get(holder.itemId.getText().toString()).get("unique_cat_id"));
                            m.put("item_qty", holder.itemQty.getText().toString());
                            m.put("item_offer_price", cartItems.get(holder.itemId.getText().toString()).get("item_offer_price"));
                            m.put("item_reg_price", cartItems.get(holder.itemId.getText().toString()).get("item_reg_price"));
                            m.put("item_unit", unit);
                            m.put("item_purchase_unit", individualItem.get(holder.itemId.getText().toString()).get("item_purchase_unit"));
                            m.put("total", holder.totalPrice.getText().toString());
                            cartItems.put(holder.itemId.getText().toString(), m);
                            String my_json = gson.toJson(cartItems);
                            pref.edit().putString("cartItemsString", my_json).apply();
                            edit.commit();
                            String itemId = holder.itemId.getText().toString();
                            HashMap<String, String> hm = new HashMap<>();
                            if (!cartItems.get(itemId).get("item_offer_price").equals("") && !cartItems.get(itemId).get("item_offer_price").equals("0")) {
                                hm.put("item_name", cartItems.get(itemId).get("item_name"));
                                hm.put("item_id", itemId);
                                hm.put("item_reg_price", cartItems.get(itemId).get("item_reg_price"));
                                hm.put("item_unit", unit);
                                hm.put("item_purchase_unit", cartItems.get(itemId).get("item_purchase_unit"));
                                hm.put("item_offer_price", cartItems.get(itemId).get("item_offer_price"));
                                hm.put("item_qty", cartItems.get(itemId).get("item_qty"));
                                hm.put("total", holder.totalPrice.getText().toString());
                            } else {
                                hm.put("item_name", cartItems.get(itemId).get("item_name"));
                                hm.put("item_id", itemId);
                                hm.put("item_reg_price", "");
                                hm.put("item_unit", unit);
                                hm.put("item_purchase_unit", cartItems.get(itemId).get("item_purchase_unit"));
                                hm.put("item_offer_price", cartItems.get(itemId).get("item_reg_price"));
                                hm.put("item_qty", cartItems.get(itemId).get("item_qty"));
                                hm.put("total", holder.totalPrice.getText().toString());
                            }
                            hm.put("item_img_url", individualItem.get(itemId).get("item_img_url"));
                            int ind = (Integer) v.getTag();
                            itemL.set(ind, hm);
                            notifyDataSetChanged();
                            setItemTotal();

                            // Same redemption refresh as in the capped branch, run after
                            // setItemTotal so it sees the rebuilt total.
                            if (!loyaltyPoints.equals("")) {
                                int lastIndex = totalPrice.getText().toString().substring(totalPrice.getText().toString().indexOf(" ") + 1).indexOf(".");
                                int total_amount;


                                if (lastIndex != -1) {
                                    total_amount = Integer.parseInt(totalPrice.getText().toString().substring(totalPrice.getText().toString().indexOf(" ") + 1).substring(0, lastIndex));
                                } else {
                                    total_amount = Integer.parseInt(totalPrice.getText().toString().substring(totalPrice.getText().toString().indexOf(" ") + 1));
                                }
                                ArrayList<Integer> amount = new ArrayList<>();
                                if (Integer.parseInt(loyaltyPoints) > Integer.parseInt(maxRedemptionAllowed)) {
                                    if (Integer.parseInt(maxRedemptionAllowed) > total_amount) {
                                        for (int i = 0; i <= total_amount; i++) {
                                            amount.add(i);
                                        }
                                    } else {
                                        for (int i = 0; i <= Integer.parseInt(maxRedemptionAllowed); i++) {
                                            amount.add(i);
                                        }
                                    }
                                } else {
                                    if (Integer.parseInt(loyaltyPoints) > total_amount) {
                                        for (int i = 0; i <= total_amount; i++) {
                                            amount.add(i);
                                        }
                                    } else {
                                        for (int i = 0; i <= Integer.parseInt(loyaltyPoints); i++) {
                                            amount.add(i);
                                        }
                                    }
                                }

                                ArrayAdapter<Integer> adapter = new ArrayAdapter<Integer>(MyBasket.this, android.R.layout.simple_spinner_item, amount);
                                redeemAmount.setAdapter(adapter);
                                adapter.notifyDataSetChanged();

                                redeemAmount.setOnItemSelectedListener(MyBasket.this);
                            }

                        }
                    }
                });

                // Decrease: steps the quantity down, saves the line or removes it at zero,
                // recomputes the total and refreshes the redemption choices. Unlike increase, it
                // has no stock check.
                holder.decrease.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Map<String, Map<String, String>> cartItems = new HashMap<>();
                        DecimalFormat REAL_FORMATTER;
                        float x, total, new_Quantity = 0;
                        String unit = "";
                        String itemStep = individualItem.get(holder.itemId.getText().toString()).get("step_increment");
                        String minQty = individualItem.get(holder.itemId.getText().toString()).get("min_qty");
                        unit = holder.itemUnit.getText().toString();
                        if (itemStep.equals("0") || itemStep.equals("")) {
                            itemStep = "1";
                        }
                        // From 0 nothing changes. At exactly the minimum quantity the line drops
                        // to 0; otherwise one step is taken off, and any result at or below 0
                        // becomes 0. Example: min_qty 1, step 0.5: 2 becomes 1.5, 1.5 becomes 1,
                        // and 1 becomes 0, which removes the line.
                        x = Float.parseFloat(holder.itemQty.getText().toString());
                        if (x == 0) {
                            new_Quantity = 0;
                        } else {
                            if (x == Float.parseFloat(minQty)) {
                                new_Quantity = x - Float.parseFloat(minQty);
                            } else {
                                new_Quantity = x - Float.parseFloat(itemStep);
                            }
                            if (new_Quantity < 0 || new_Quantity == 0) {
                                new_Quantity = 0;
                            }
                        }
                        // Line total uses the offer-price text in the row, which holds the regular
                        // price for lines without an offer.
                        total = new_Quantity * Float.parseFloat(holder.itemOfferPrice.getText().toString());
                        // This formatter keeps up to three decimals ("0.###"), one more than the
                        // increase handler's "0.##"; with quantity 0 the row shows "0" for both
                        // quantity and total.
                        REAL_FORMATTER = new DecimalFormat("0.###", new DecimalFormatSymbols(Locale.US));
                        holder.itemQty.setText(REAL_FORMATTER.format(new_Quantity));
                        holder.itemCalQty.setText(REAL_FORMATTER.format(new_Quantity));
                        holder.totalPrice.setText(REAL_FORMATTER.format(total));

                        SharedPreferences pref = MyBasket.context.getSharedPreferences("cart_items", Context.MODE_PRIVATE);
                        final SharedPreferences.Editor edit = pref.edit();
                        Gson gson = new Gson();
                        // Reads the current stored cart; an empty string leaves the new empty map
                        // from the top of the handler in place.
                        String tempCartItemsStringCopy = pref.getString("cartItemsString", "");
                        Type type_two = new TypeToken<Map<String, Map<String, String>>>() {
                        }.getType();
                        if (!tempCartItemsStringCopy.equals("")) {
                            cartItems = gson.fromJson(tempCartItemsStringCopy, type_two);
                        }


                        // Item still has some quantity left
                        if (new_Quantity != 0) {
                            Map<String, String> m = new HashMap<>();
                            m.put("item_name", holder.itemName.getText().toString());
                            m.put("item_id", holder.itemId.getText().toString());
                            m.put("cat_id", cartItems.get(holder.itemId.getText().toString()).get("cat_id"));
                            m.put("unique_cat_id", cartItems.get(holder.itemId.getText().toString()).get("unique_cat_id"));
                            m.put("item_qty", holder.itemQty.getText().toString());
                            m.put("item_offer_price", cartItems.get(holder.itemId.getText().toString()).get("item_offer_price"));
                            m.put("item_reg_price", cartItems.get(holder.itemId.getText().toString()).get("item_reg_price"));
                            m.put("item_unit", unit);
                            m.put("item_purchase_unit", individualItem.get(holder.itemId.getText().toString()).get("item_purchase_unit"));
                            m.put("total", holder.totalPrice.getText().toString());
                            cartItems.put(holder.itemId.getText().toString(), m);
                            String my_json = gson.toJson(cartItems);
                            pref.edit().putString("cartItemsString", my_json).apply();
                            edit.commit();
                            String itemId = holder.itemId.getText().toString();
                            HashMap<String, String> hm = new HashMap<>();
                            if (!cartItems.get(itemId).get("item_offer_price").equals("") && !cartItems.get(itemId).get("item_offer_price").equals("0")) {
                                hm.put("item_name", cartItems.get(itemId).get("item_name"));
                                hm.put("item_id", itemId);
                                hm.put("item_reg_price", cartItems.get(itemId).get("item_reg_price"));
                                hm.put("item_unit", unit);
                                hm.put("item_purchase_unit", cartItems.get(itemId).get("item_purchase_unit"));
                                hm.put("item_offer_price", cartItems.get(itemId).get("item_offer_price"));
                                hm.put("item_qty", cartItems.get(itemId).get("item_qty"));
                                hm.put("total", holder.totalPrice.getText().toString());
                            } else {
                                hm.put("item_name", cartItems.get(itemId).get("item_name"));
                                hm.put("item_id", itemId);
                                hm.put("item_reg_price", "");
                                hm.put("item_unit", unit);
                                hm.put("item_purchase_unit", cartItems.get(itemId).get("item_purchase_unit"));
                                hm.put("item_offer_price", cartItems.get(itemId).get("item_reg_price"));
                                hm.put("item_qty", cartItems.get(itemId).get("item_qty"));
                                hm.put("total", holder.totalPrice.getText().toString());
                            }
                            hm.put("item_img_url", individualItem.get(itemId).get("item_img_url"));
                            int ind = (Integer) v.getTag();
                            itemL.set(ind, hm);
                            notifyDataSetChanged();
                        } else {
                            // Quantity reached zero: remove the item from the cart
                            cartItems.remove(holder.itemId.getText().toString());
                            String my_json = gson.toJson(cartItems);
                            pref.edit().putString("cartItemsString", my_json).apply();
                            edit.commit();
                            int ind = (Integer) v.getTag();
                            // The row's entry is removed from itemL by its position tag; later
                            // entries, including the note row, shift down by one and are retagged
                            // on the redraw.
                            itemL.remove(ind);
                            notifyDataSetChanged();

                            // Only the note row left means the last cart line was just removed.
                            // The stored key is then deleted outright rather than left as "{}",
                            // and a dialog that cannot be cancelled sends the user to LandingPage.
                            if (itemL.size() == 1) {
                                edit.remove("cartItemsString");
                                edit.commit();
                                AlertDialog.Builder builder = new AlertDialog.Builder(MyBasket.this, R.style.AppCompatAlertDialogStyle);
                                builder.setMessage("Your cart is empty. Please add some items.");
                                builder.setCancelable(false);

                                builder.setPositiveButton("OK",
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int id) {
                                                dialog.cancel();
                                                Intent intent = new Intent(MyBasket.this, LandingPage.class);
                                                startActivity(intent);
                                                finish();
                                            }
                                        }
                                );
                                builder.show();
                            }
                        }

                        // Runs for both outcomes. When the stored key has been removed,
                        // setItemTotal finds no cart string, iterates an empty map and leaves the
                        // total at "0".
                        setItemTotal();
                        if (!loyaltyPoints.equals("")) {
                            // With the total at "0" there is no space and no '.', so the whole
                            // text parses to 0 and the spinner offers only 0.
                            int lastIndex = totalPrice.getText().toString().substring(totalPrice.getText().toString().indexOf(" ") + 1).indexOf(".");
                            int total_amount;

                            if (lastIndex != -1) {
                                total_amount = Integer.parseInt(totalPrice.getText().toString().substring(totalPrice.getText().toString().indexOf(" ") + 1).substring(0, lastIndex));
                            } else {
                                total_amount = Integer.parseInt(totalPrice.getText().toString().substring(totalPrice.getText().toString().indexOf(" ") + 1));
                            }
                            ArrayList<Integer> amount = new ArrayList<>();
                            if (Integer.parseInt(loyaltyPoints) > Integer.parseInt(maxRedemptionAllowed)) {
                                if (Integer.parseInt(maxRedemptionAllowed) > total_amount) {
                                    for (int i = 0; i <= total_amount; i++) {
                                        amount.add(i);
                                    }
                                } else {
                                    for (int i = 0; i <= Integer.parseInt(maxRedemptionAllowed); i++) {
                                        amount.add(i);
                                    }
                                }
                            } else {
                                if (Integer.parseInt(loyaltyPoints) > total_amount) {
                                    for (int i = 0; i <= total_amount; i++) {
                                        amount.add(i);
                                    }
                                } else {
                                    for (int i = 0; i <= Integer.parseInt(loyaltyPoints); i++) {
                                        amount.add(i);
                                    }
                                }
                            }

                            ArrayAdapter<Integer> adapter = new ArrayAdapter<Integer>(MyBasket.this, android.R.layout.simple_spinner_item, amount);
                            redeemAmount.setAdapter(adapter);
                            adapter.notifyDataSetChanged();

                            redeemAmount.setOnItemSelectedListener(MyBasket.this);
                        }
                    }
                });
                return view;
            }
        };
        listView.setAdapter(adapter);
    }

    /**
     * Records the picked amount as text. Picking 0 clears it to "", which onClick treats as no
     * redemption; any other value is subtracted from the total at checkout.
     */
    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        redemptionPoints = parent.getItemAtPosition(position).toString();
        if (redemptionPoints.equals("0")) {
            redemptionPoints = "";
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }

    /**
     * Checkout. The grand total is parsed from the button text after the first space and checked
     * in order: below minOrderAmount, then below freeDeliveryAmount, then whether points are being
     * redeemed. Example with minimum 100 and free delivery at 500: a total of 80 takes the first
     * branch, 300 the second, 600 the third or the last.
     */
    @Override
    public void onClick(View v) {
        String totalText = totalPrice.getText().toString();
        if (Float.parseFloat(totalText.substring(totalText.indexOf(" ") + 1)) < Float.parseFloat(minOrderAmount)) {

            // Below the minimum, vendors that allow pick-up let the user go on anyway; otherwise
            // the user only gets a Snackbar and stays on this screen.
            if (pickupPointsEnable.equals("1")) {
                AlertDialog.Builder exit = new AlertDialog.Builder(MyBasket.this, R.style.AppCompatAlertDialogStyle);
                exit.setMessage("Your order amount is below the minimum amount of ₹" + minOrderAmount + "/- required for delivery. " +
                        "\nIf you wish to pick-up your order yourself, you may proceed. If you need it delivered, please add more items.");
                exit.setCancelable(false);
                exit.setPositiveButton("ok, Pick-up", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();

                        // With points chosen, the sub-total is the cart total minus the points,
                        // one point per rupee. Example: total 300 with 50 points gives 250, shown
                        // as "₹250" and passed on as a float extra.
                        if (!redemptionPoints.equals("")) {
                            final float subTotal = Float.parseFloat(totalText.substring(totalText.indexOf(" ") + 1)) - Float.parseFloat(redemptionPoints);


                            AlertDialog.Builder exit = new AlertDialog.Builder(MyBasket.this, R.style.AppCompatAlertDialogStyle);
                            exit.setMessage("You have chosen to redeem " + redemptionPoints + " loyalty points. Your order sub-total post this redemption, is ₹"
                                    + REAL_FORMATTER.format(subTotal));
                            exit.setCancelable(false);

                            exit.setPositiveButton("Proceed", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                    Intent intent = new Intent(MyBasket.this, UserDetails.class);
                                    // The redemption-only branch passes no delivery charge, and
                                    // the final branch passes no extras.
                                    intent.putExtra("subTotal", subTotal);
                                    intent.putExtra("points", redemptionPoints);
                                    intent.putExtra("deliveryCharge",deliveryCharge);
                                    startActivity(intent);
                                    finish();
                                }
                            });
                            exit.setNegativeButton("Go back", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                }
                            });

                            exit.show();
                        } else {
                            // No redemption: UserDetails gets only the delivery charge.
                            Intent intent = new Intent(MyBasket.this, UserDetails.class);
                            intent.putExtra("deliveryCharge",deliveryCharge);
                            startActivity(intent);
                            finish();
                        }
                    }
                });
                // Going back for more items leaves this screen for LandingPage; the cart stays as
                // saved.
                exit.setNegativeButton("Add more items", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                        Intent intent = new Intent(MyBasket.this, LandingPage.class);
                        startActivity(intent);
                        finish();
                    }
                });
                exit.show();
            } else {
                // No pick-up option: the Snackbar's hide action dismisses it, and the user must
                // add items before checkout can pass this check.
                final Snackbar snackbar = Snackbar.make(findViewById(android.R.id.content), "Minimum order amount is " + minOrderAmount + ".", Snackbar.LENGTH_LONG);
                snackBarActionClickListener = new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        snackbar.dismiss();
                    }
                };
                snackbar.setAction("hide", snackBarActionClickListener);
                snackbar.setActionTextColor(Color.RED);
                snackbar.show();
            }

        } else if (Float.parseFloat(totalText.substring(totalText.indexOf(" ") + 1)) < Float.parseFloat(freeDeliveryAmount)) {
            AlertDialog.Builder builder1 = new AlertDialog.Builder(this, R.style.AppCompatAlertDialogStyle);
            builder1.setCancelable(false);

            builder1.setMessage("Delivery charge of ₹" + deliveryCharge + " will be added to your total if your order is below ₹" + freeDeliveryAmount);
            builder1.setPositiveButton(
                    "continue",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                            if (!redemptionPoints.equals("")) {

                                final float subTotal = Float.parseFloat(totalText.substring(totalText.indexOf(" ") + 1)) - Float.parseFloat(redemptionPoints);


                                AlertDialog.Builder exit = new AlertDialog.Builder(MyBasket.this, R.style.AppCompatAlertDialogStyle);
                                exit.setMessage("You have chosen to redeem " + redemptionPoints + " loyalty points. Your order sub-total post this redemption, is ₹"
                                        + REAL_FORMATTER.format(subTotal));
                                exit.setCancelable(false);

                                exit.setPositiveButton("Proceed", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.cancel();
                                        Intent intent = new Intent(MyBasket.this, UserDetails.class);
                                        intent.putExtra("subTotal", subTotal);
                                        intent.putExtra("points", redemptionPoints);
                                        intent.putExtra("deliveryCharge",deliveryCharge);
                                        startActivity(intent);
                                        finish();
                                    }
                                });
                                exit.setNegativeButton("Go back", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.cancel();
                                    }
                                });

                                exit.show();
                            } else {
                                Intent intent = new Intent(MyBasket.this, UserDetails.class);
                                intent.putExtra("deliveryCharge",deliveryCharge);
                                startActivity(intent);
                                finish();
                            }
                        }
                    }
            );
            builder1.setNegativeButton(
                    "Add more Items",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                            Intent intent = new Intent(MyBasket.this, LandingPage.class);
                            startActivity(intent);
                            finish();
                        }
                    }
            );
            builder1.show();

        } else if (!redemptionPoints.equals("")) {
            final float subTotal = Float.parseFloat(totalText.substring(totalText.indexOf(" ") + 1)) - Float.parseFloat(redemptionPoints);


            AlertDialog.Builder exit = new AlertDialog.Builder(MyBasket.this, R.style.AppCompatAlertDialogStyle);
            exit.setMessage("You have chosen to redeem " + redemptionPoints + " loyalty points. Your order sub-total post this redemption, is ₹"
                    + REAL_FORMATTER.format(subTotal));
            exit.setCancelable(false);

            exit.setPositiveButton("Proceed", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                    Intent intent = new Intent(MyBasket.this, UserDetails.class);
                    intent.putExtra("subTotal", subTotal);
                    intent.putExtra("points", redemptionPoints);
                    startActivity(intent);
                    finish();
                }
            });
            exit.setNegativeButton("Go back", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                }
            });

            exit.show();

        } else {
            // No threshold hit and no points chosen: straight to UserDetails.
            Intent intent = new Intent(this, UserDetails.class);
            startActivity(intent);
            finish();
        }

    }

    /**
     * Back opens LandingPage and finishes this screen, instead of returning to whatever screen
     * opened it.
     */
    @Override
    public void onBackPressed() {
        Intent intent = new Intent(this, LandingPage.class);
        startActivity(intent);
        finish();
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // The back key's release is routed to onBackPressed as well; false reports the event as
        // not consumed.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            onBackPressed();
        }
        return false;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true without inflating anything, so the options menu has no items.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow, enabled in onCreate, behaves like back.
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                break;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null;
    }

    @Override
    public boolean onMenuOpened(int featureId, Menu menu) {
        // Returning false after the superclass call tells the framework not to open the panel
        // menu.
        super.onMenuOpened(featureId, menu);
        return false;
    }

    void showSnackBar(String message) {
        // Shows a long Snackbar on the activity's content view with a red background; the loyalty
        // request uses it to report failures.
        Snackbar snackBar = Snackbar.make(findViewById(android.R.id.content), message, Snackbar.LENGTH_LONG);
        View sbView = snackBar.getView();
        sbView.setBackgroundColor(Color.RED);

        snackBar.show();


    }

    /**
     * Recomputes the grand total from the stored cart rather than from the rows: for each line,
     * quantity times the offer price, or times the regular price when the offer parses to 0.
     * Example: a line at regular 50, offer 0, quantity 2 and another at offer 40, quantity 1.5
     * give 100 + 60, so the button reads the rupeeIcon text and "160". A missing cart string
     * leaves "0".
     */
    void setItemTotal() {
        totalPrice.setText("0");
        SharedPreferences spp = context.getSharedPreferences("cart_items", Context.MODE_PRIVATE);
        final SharedPreferences.Editor editt = spp.edit();
        Gson g = new Gson();
        String tempCartItemsStringCopy_two = spp.getString("cartItemsString", "");
        Type type_two_two = new TypeToken<Map<String, Map<String, String>>>() {
        }.getType();
        Map<String, Map<String, String>> cartItems1 = new LinkedHashMap<>();
        if (!tempCartItemsStringCopy_two.equals("")) {
            cartItems1 = g.fromJson(tempCartItemsStringCopy_two, type_two_two);
        }

        for (String p : cartItems1.keySet()) {
            if (Float.parseFloat(cartItems1.get(p).get("item_offer_price")) == 0) {

                String orig_total = totalPrice.getText().toString();
                final int position = orig_total.indexOf(" ");
                float priceUsed = Float.parseFloat(cartItems1.get(p).get("item_reg_price"));
                float quantity = Float.parseFloat(cartItems1.get(p).get("item_qty"));
                Float total = quantity * priceUsed;
                totalPrice.setText(rupeeIcon.getText() + " " + REAL_FORMATTER.format(Float.parseFloat(orig_total.substring(position + 1)) + total));
            } else {

                String orig_total = totalPrice.getText().toString();
                final int position = orig_total.indexOf(" ");
                float priceUsed = Float.parseFloat(cartItems1.get(p).get("item_offer_price"));
                float quantity = Float.parseFloat(cartItems1.get(p).get("item_qty"));
                Float total = quantity * priceUsed;
                totalPrice.setText(rupeeIcon.getText() + " " + REAL_FORMATTER.format(Float.parseFloat(orig_total.substring(position + 1)) + total));
            }
        }

    }

    /**
     * Fetches the customer's loyalty points. A status_code of 0 in the reply's "response" object
     * means success and sets loyaltyPoints. On any other code the redemption views are hidden and
     * status_msg is shown; a failed request does the same with the error message.
     */
    private class GetCustomersLoyaltyPoints extends AsyncTask<String, Void, Void> {
        /**
         * statusCode is 0 only when the reply says so; doInBackground sets 2 when anything in the
         * request or parsing throws.
         */
        int statusCode = 0;
        private String statusMsg;

        /**
         * Created with the activity as its context; shown before the request and hidden in
         * onPostExecute, and the user cannot dismiss it in between.
         */
        private ProgressDialog loadingDialog = new ProgressDialog(MyBasket.this);

        @Override
        protected void onPreExecute() {

            loadingDialog.setMessage("Loading...");
            loadingDialog.show();
            loadingDialog.setCancelable(false);
            loadingDialog.setCanceledOnTouchOutside(false);

        }

        /**
         * Runs off the main thread: posts a JSON body naming the action, vendor id, customer email
         * and app version to the server_url string resource and reads the reply. The app version
         * is left empty if the package lookup fails.
         */
        @Override
        protected Void doInBackground(String... strings) {

            String postReceiverUrl;
            String appVersion = "";
            try {
                appVersion = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
            postReceiverUrl = getResources().getString(R.string.server_url);

            JSONObject dataToSend = new JSONObject();
            try {
                dataToSend.put("action", "getCustomerLoyaltyPoints");
                dataToSend.put("vendor_id", subVendorId);
                dataToSend.put("customerEmail", customerEmail);
                dataToSend.put("app_version", appVersion);
            } catch (JSONException e) {
                showSnackBar(getResources().getString(R.string.exception_msg));
            }

            try {
                URL url = new URL(postReceiverUrl);

                // The request body is the JSON object's text, and the reply is read line by line
                // into one string.
                HttpURLConnection httpURLConnection = (HttpURLConnection) url.openConnection();
                httpURLConnection.setRequestMethod("POST");
                httpURLConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                httpURLConnection.setRequestProperty("Content-Language", "en-US");

                httpURLConnection.setUseCaches(false);
                httpURLConnection.setDoInput(true);

                httpURLConnection.setDoOutput(true);
                //Send request
                DataOutputStream wr = new DataOutputStream(
                        httpURLConnection.getOutputStream());
                wr.writeBytes(dataToSend.toString());
                wr.flush();
                wr.close();

                //Get Response
                InputStream is = httpURLConnection.getInputStream();
                BufferedReader rd = new BufferedReader(new InputStreamReader(is));
                StringBuffer response = new StringBuffer();
                String line;
                while ((line = rd.readLine()) != null) {
                    response.append(line);
                    // Lines are joined with '\r', which the JSON parser treats as whitespace.
                    response.append('\r');
                }
                rd.close();


                // Expects a top-level "response" object holding status_msg and status_code, plus
                // customer_loyalty_points on success; any missing key or bad JSON throws and lands
                // in the catch below.
                JSONObject jsonResponse = new JSONObject(response.toString());
                JSONObject res = jsonResponse.getJSONObject("response");
                //get status message and code
                statusMsg = res.getString("status_msg");
                statusCode = res.getInt("status_code");
                if (statusCode == 0) {
                    // Points are kept as text; the callers parse them with Integer.parseInt.
                    loyaltyPoints = res.getString("customer_loyalty_points");
                }

            } catch (Exception e) {
                statusCode = 2;
                statusMsg = getResources().getString(R.string.exception_msg);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // Runs on the main thread after the request. Points below the threshold only show the
            // message; points above it show the spinner with its choices. Points exactly equal to
            // the threshold match neither branch, so the redemption views and message are left as
            // they are.
            loadingDialog.hide();
            if (statusCode == 0) {

                if (Integer.parseInt(loyaltyPoints) < Integer.parseInt(redemptionThreshold)) {
                    redeemMsg.setText("You currently have " + loyaltyPoints + " loyalty points in your account. You can redeem some or all of your loyalty points once you collect more than " + redemptionThreshold + " points.");
                    redeemText.setVisibility(View.GONE);
                    redeemAmount.setVisibility(View.GONE);
                    redeemMsg.setVisibility(View.VISIBLE);
                } else if (Integer.parseInt(loyaltyPoints) > Integer.parseInt(redemptionThreshold)) {
                    redeemMsg.setText("You currently have " + loyaltyPoints + " loyalty points in your account. You can redeem some or all of your loyalty points against this order (maximum redemption allowed is " + maxRedemptionAllowed + ").");
                    redeemText.setVisibility(View.VISIBLE);
                    redeemAmount.setVisibility(View.VISIBLE);
                    redeemMsg.setVisibility(View.VISIBLE);

                    // Same whole-rupee total as the click handlers compute: the text after the
                    // first space, cut at the decimal point if there is one.
                    int lastIndex = totalPrice.getText().toString().substring(totalPrice.getText().toString().indexOf(" ") + 1).indexOf(".");
                    int total_amount;

                    if (lastIndex != -1) {
                        total_amount = Integer.parseInt(totalPrice.getText().toString().substring(totalPrice.getText().toString().indexOf(" ") + 1).substring(0, lastIndex));
                    } else {
                        total_amount = Integer.parseInt(totalPrice.getText().toString().substring(totalPrice.getText().toString().indexOf(" ") + 1));
                    }
                    // Same bounds as in the click handlers: 0 up to the smallest of the points,
                    // maxRedemptionAllowed (when the points exceed it) and the whole-rupee total.
                    ArrayList<Integer> amount = new ArrayList<>();
                    if (Integer.parseInt(loyaltyPoints) > Integer.parseInt(maxRedemptionAllowed)) {
                        if (Integer.parseInt(maxRedemptionAllowed) > total_amount) {
                            for (int i = 0; i <= total_amount; i++) {
                                amount.add(i);
                            }
                        } else {
                            for (int i = 0; i <= Integer.parseInt(maxRedemptionAllowed); i++) {
                                amount.add(i);
                            }
                        }
                    } else {
                        if (Integer.parseInt(loyaltyPoints) > total_amount) {
                            for (int i = 0; i <= total_amount; i++) {
                                amount.add(i);
                            }
                        } else {
                            for (int i = 0; i <= Integer.parseInt(loyaltyPoints); i++) {
                                amount.add(i);
                            }
                        }
                    }

                    ArrayAdapter<Integer> adapter = new ArrayAdapter<Integer>(MyBasket.this, android.R.layout.simple_spinner_item, amount);
                    redeemAmount.setAdapter(adapter);


                    redeemAmount.setOnItemSelectedListener(MyBasket.this);
                }

            } else {
                // Failure path: hides all three redemption views and shows the status message in a
                // red Snackbar.
                redeemMsg.setVisibility(View.GONE);
                redeemText.setVisibility(View.GONE);
                redeemAmount.setVisibility(View.GONE);
                showSnackBar(statusMsg);
            }


        }
    }
}
