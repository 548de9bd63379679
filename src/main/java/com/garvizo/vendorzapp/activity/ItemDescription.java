/*
 * Shows one catalog item's details and lets the user change how much of it is in the cart.
 * onCreate reads the item, variant, colour and image maps as JSON from the "cat_items" preferences
 * and theme colours from "initialize_data", then fills the views; when images are enabled, an
 * image pager of ImageFragment pages is added. The variant spinner fills the colour spinner, and a
 * colour choice stores that variant's record for the item under "cartItemVariantString" and
 * updates the prices and stock view. The increase and decrease buttons go through onClick, which
 * rereads the cart JSON from "cart_items", works out the new quantity and writes the cart back.
 * Back key, system back and the Up button all lead to onBackPressed, which returns to the search
 * or landing screen with the saved page number.
 */
package com.garvizo.vendorzapp.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.garvizo.vendorzapp.R;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.squareup.picasso.Picasso;

import java.lang.reflect.Type;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Activity for one item, chosen by the "itemId" extra; it also handles clicks on its own increase
 * and decrease buttons.
 */
public class ItemDescription extends AppCompatActivity implements View.OnClickListener {
    TextView heading;
    Spinner variantsSpinner, colorsSpinner;
    TextView descriptionText;
    TextView itemName;
    TextView itemPrice;
    TextView itemOfferPrice;
    TextView itemUnit;
    TextView itemQty;
    TextView itemPurchaseUnit;
    TextView rsText;
    TextView pcPerUnit;
    ImageView vegNonVegImg;
    Button decrease;
    Button increase;

    /**
     * Theme colours held as colour strings from preferences and passed to Color.parseColor, so
     * each must be a form that method accepts, such as "#RRGGBB".
     */
    String buttonTextColor;
    String headerColor;
    String textColor;
    /**
     * Feature switches read from preferences: images show only for "true", stock limits apply only
     * for "1", variants show only for "1", and colours "0" hides the colour card.
     */
    String itemImageStatus,availableQuantityEnabled = "",variantsEnabled,colorsEnabled = "";
    /**
     * Image URLs per item, reached through item id then the key "item_images"; loaded only when
     * item images are enabled.
     */
    Map<String, Map<String, ArrayList<String>>> allItemImages;

    /**
     * itemId is the key for every item map lookup. availableQuantity starts as the item's stock
     * and is replaced by a stored variant's available_qty when there is one.
     */
    String itemId,availableQuantity = "";
    /**
     * Any non-empty value sends the back action to SearchItems instead of LandingPage.
     */
    String intentHistory = "";
    /**
     * Variant and colour names from the cart's stored variant record; they preselect the spinners
     * and stay empty when nothing is stored.
     */
    String selectedVariantValue = "";
    String selectedColorValue = "";
    /**
     * individualItem maps item id to fields such as item_name and item_reg_price. cartItems and
     * cartItemVariant hold the cart state as read in onCreate. itemVariantsMap maps item id to
     * variant name and then variant id. variantColorsMap maps "itemId_variantId" to colour name
     * and then colour id. itemColorsMap maps "itemId_variantId_colourId" to that combination's
     * prices and stock.
     */
    Map<String, Map<String, String>> individualItem;
    Map<String, Map<String, String>> cartItems;
    Map<String, Map<String, String>> cartItemVariant;
    Map<String, Map<String, String>> itemVariantsMap;
    Map<String, Map<String, String>> variantColorsMap;
    Map<String, Map<String, String>> itemColorsMap;
    ViewPager mViewPager;
    TabsAdapter mTabsAdapter;
    /**
     * "1" switches on the single pre-book category rule in onClick and tags new cart entries with
     * their category.
     */
    String preBook = "";
    /**
     * Static reference to the latest instance, set in onCreate; the colour listener, onClick and
     * ImageFragment use it to reach preferences and Picasso.
     */
    static Context context;
    /**
     * Page number taken from the "page" extra and passed back unchanged when leaving this screen.
     */
    int currentPage = 0;
    ImageView soldOutImg;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_item_description);

        // Replaces the process-wide default handler for all threads: any uncaught exception opens
        // SplashScreen and then ends the process with System.exit. Each onCreate installs it
        // again.
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread paramThread, Throwable paramThrowable) {
                Intent in = new Intent(ItemDescription.this,SplashScreen.class);
                startActivity(in);
                finish();
                System.exit(0);
            }
        });

        context = this;
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);

        setSupportActionBar(toolbar);
        // The dialog does not stop setup; onCreate keeps building the screen behind it, and only
        // the "exit" button finishes the activity.
        if(!isNetworkAvailable()){

            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this,R.style.AppCompatAlertDialogStyle);

            alertDialogBuilder.setMessage(
                    "Please check your data connection. Please restart the app.");

            alertDialogBuilder.setCancelable(false);
            alertDialogBuilder.setPositiveButton(
                    "exit", new DialogInterface.OnClickListener() {
                        public void onClick(
                                DialogInterface dialog, int id) {
                            dialog.cancel();
                            finish();
                        }
                    });
            alertDialogBuilder.show();

        }

        // Icon font loaded from assets; it is applied to the increase and decrease buttons so
        // their text shows as glyphs.
        Typeface icon = Typeface.createFromAsset(getAssets(), "fonts/fontawesome-webfont.ttf");

        // Each extra is read only when present, so a missing one leaves the field's default:
        // itemId null, page 0, and empty history and preBook.
        if (getIntent().getExtras() != null && getIntent().getExtras().containsKey("itemId")) {
            itemId = getIntent().getStringExtra("itemId");
        }

        if (getIntent().getExtras() != null && getIntent().getExtras().containsKey("page")) {
            currentPage = getIntent().getIntExtra("page",0);
        }

        if (getIntent().getExtras() != null && getIntent().getExtras().containsKey("history")) {
            intentHistory = getIntent().getStringExtra("history");
        }

        if (getIntent().getExtras() != null && getIntent().getExtras().containsKey("preBook")) {
            preBook = getIntent().getStringExtra("preBook");
        }
        // Every setting defaults to an empty string. The colour settings then go straight to
        // Color.parseColor, so they must already be stored before this screen opens.
        SharedPreferences initialPref = getSharedPreferences("initialize_data", Context.MODE_PRIVATE);
        buttonTextColor = initialPref.getString("buttonTextColor", "");
        headerColor = initialPref.getString("headerColor", "");
        textColor = initialPref.getString("textColor", "");
        itemImageStatus = initialPref.getString("itemImageStatus", "");
        availableQuantityEnabled = initialPref.getString("availableQuantityEnabled", "");
        variantsEnabled = initialPref.getString("variantsEnabled", "");
        colorsEnabled = initialPref.getString("colorsEnabled", "");

        // Window.setStatusBarColor exists only from Lollipop on. The system-bar-backgrounds flag
        // is needed for the status bar colour to take effect.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = this.getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(Color.parseColor(headerColor));
        }

        // The four item maps share one JSON shape, a map of string maps, so each is parsed with
        // the same TypeToken form.
        Gson gson = new Gson();
        SharedPreferences catItemPreferences = getSharedPreferences("cat_items", Context.MODE_PRIVATE);
        String items = catItemPreferences.getString("individualItemString", "");
        java.lang.reflect.Type mapp = new TypeToken<Map<String, Map<String, String>>>() {
        }.getType();
        individualItem = gson.fromJson(items, mapp);

        items = catItemPreferences.getString("itemVariantsMapString", "");
        itemVariantsMap = gson.fromJson(items,new TypeToken<Map<String, Map<String, String>>>() {}.getType());

        items = catItemPreferences.getString("variantColorsMapString", "");
        variantColorsMap = gson.fromJson(items,new TypeToken<Map<String, Map<String, String>>>() {}.getType());

        items = catItemPreferences.getString("colorsMapString", "");
        itemColorsMap = gson.fromJson(items,new TypeToken<Map<String, Map<String, String>>>() {}.getType());

        // The item's image URLs are copied into a new list for the pager adapter. The pager always
        // gets its adapter, but the dot tabs appear only for two or more images; for example, one
        // URL gives a single page with the tab strip gone.
        if(itemImageStatus.equals("true")){
            String itemImages = catItemPreferences.getString("allItemImagesString", "");
            java.lang.reflect.Type mppImages = new TypeToken<Map<String, Map<String, ArrayList<String>>>>() {
            }.getType();
            allItemImages = gson.fromJson(itemImages, mppImages);

            ArrayList<String> itemsImages = new ArrayList<>();
            for (int i=0;i<allItemImages.get(itemId).get("item_images").size();i++){
                itemsImages.add(allItemImages.get(itemId).get("item_images").get(i));
            }
            mViewPager = (ViewPager) findViewById(R.id.viewpager);
            mTabsAdapter = new TabsAdapter(getSupportFragmentManager(), itemsImages);
            mViewPager.setAdapter(mTabsAdapter);

            TabLayout tabLayout = (TabLayout) findViewById(R.id.sliding_tabs);
            if (itemsImages.size() > 1) {
                tabLayout = (TabLayout) findViewById(R.id.sliding_tabs);
                tabLayout.setTabTextColors(Color.parseColor("#AAAAAA"), Color.parseColor(headerColor));
                tabLayout.setupWithViewPager(mViewPager);
            }
            else{
                tabLayout.setVisibility(View.GONE);
            }
        }
        else{
            // With images off, both the pager and its tab strip are removed from the layout.
            mViewPager = (ViewPager) findViewById(R.id.viewpager);
            TabLayout tabLayout = (TabLayout) findViewById(R.id.sliding_tabs);

            mViewPager.setVisibility(View.GONE);
            tabLayout.setVisibility(View.GONE);
        }

        variantsSpinner = (Spinner) findViewById(R.id.variant);
        colorsSpinner = (Spinner) findViewById(R.id.color);
        heading = (TextView) findViewById(R.id.description_heading);
        descriptionText = (TextView) findViewById(R.id.item_description);
        itemName = (TextView) findViewById(R.id.item_description_item_name);
        soldOutImg = (ImageView) findViewById(R.id.sold_out_image);


        heading.setTextColor(Color.parseColor(textColor));
        itemName.setTextColor(Color.parseColor(textColor));
        // The description and starting stock always come from the base item record; a stored
        // variant's stock may replace the stock value below.
        descriptionText.setText(individualItem.get(itemId).get("item_description"));
        availableQuantity = individualItem.get(itemId).get("available_item_quantity");

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_arrow_back_white_24dp);
        // The existing action bar title is wrapped in a span so the whole title takes
        // buttonTextColor, and the bar background uses headerColor.
        Spannable text = new SpannableString(getSupportActionBar().getTitle());
        text.setSpan(new ForegroundColorSpan(Color.parseColor(buttonTextColor)), 0, text.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        getSupportActionBar().setTitle(text);
        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor(headerColor)));

        increase = (Button) findViewById(R.id.item_description_increase);
        decrease = (Button) findViewById(R.id.item_description_decrease);
        increase.setTypeface(icon);
        decrease.setTypeface(icon);

        increase.setOnClickListener(this);
        decrease.setOnClickListener(this);

        // Get item quantity from cart if item available otherwise set qty 0
        java.lang.reflect.Type type = new TypeToken<Map<String, Map<String, String>>>() {
        }.getType();
        catItemPreferences = getSharedPreferences("cart_items", Context.MODE_PRIVATE);
        String datableJSONString = catItemPreferences.getString("cartItemsString", "");

        // Gson returns null for an empty string, so with no stored cart cartItems is null; the
        // display code below checks for that.
        cartItems = gson.fromJson(datableJSONString, type);
        datableJSONString = catItemPreferences.getString("cartItemVariantString", "");

        // The variant map is parsed only when something is stored. If this item has a stored
        // variant, its variant name, colour name and available_qty replace the defaults, so the
        // spinners preselect them and the sold-out check uses the variant's stock.
        if(!datableJSONString.isEmpty()) {
            cartItemVariant = gson.fromJson(datableJSONString, new TypeToken<Map<String, Map<String, String>>>() {
            }.getType());
        if(cartItemVariant.containsKey(itemId)){
            selectedVariantValue = cartItemVariant.get(itemId).get("variant_name");
            selectedColorValue = cartItemVariant.get(itemId).get("colour_name");
            availableQuantity = cartItemVariant.get(itemId).get("available_qty");
        }
        }

        itemPrice = (TextView) findViewById(R.id.item_description_item_price);
        itemOfferPrice = (TextView) findViewById(R.id.item_description_offer_price);
        itemUnit = (TextView) findViewById(R.id.item_description_item_unit);
        itemQty = (TextView) findViewById(R.id.item_description_item_qty);
        itemPurchaseUnit = (TextView) findViewById(R.id.item_description_purchase_unit);
        rsText = (TextView) findViewById(R.id.rs_text);
        pcPerUnit = (TextView) findViewById(R.id.item_description_pc_per_unit);
        vegNonVegImg = (ImageView) findViewById(R.id.veg_non_veg_img);

        String vegNonVegStatus = individualItem.get(itemId).get("veg_non_veg_status");

        // Marker codes: "1" gives the veg image, "2" non_veg and "3" egg. "0" and any other value
        // hide the marker.
        if (vegNonVegStatus.equals("0")){
            vegNonVegImg.setVisibility(View.GONE);
        }
        else if(vegNonVegStatus.equals("1")){
            vegNonVegImg.setVisibility(View.VISIBLE);
            vegNonVegImg.setImageResource(R.drawable.veg);
        }
        else if(vegNonVegStatus.equals("2")){
            vegNonVegImg.setVisibility(View.VISIBLE);
            vegNonVegImg.setImageResource(R.drawable.non_veg);
        }
        else if(vegNonVegStatus.equals("3")){
            vegNonVegImg.setVisibility(View.VISIBLE);
            vegNonVegImg.setImageResource(R.drawable.egg);
        }
        else{
            vegNonVegImg.setVisibility(View.GONE);
        }

        itemUnit.setText("/"+individualItem.get(itemId).get("item_unit"));
        itemName.setText(individualItem.get(itemId).get("item_name"));
        itemPurchaseUnit.setText(individualItem.get(itemId).get("item_purchase_unit"));
        // An offer price of zero means there is no offer: the regular price goes in the offer slot
        // and the struck-through slot is emptied. For example, "0.00" parses to 0.0 and takes this
        // branch, while "45" strikes through the regular price and shows 45.
        if (Float.parseFloat(individualItem.get(itemId).get("item_offer_price")) == 0.00) {
            itemOfferPrice.setText(individualItem.get(itemId).get("item_reg_price"));
            itemPrice.setText("");
        } else {
            itemPrice.setPaintFlags(itemPrice.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
            itemPrice.setText(individualItem.get(itemId).get("item_reg_price"));
            itemOfferPrice.setText(individualItem.get(itemId).get("item_offer_price"));
        }

        // When a cart exists but does not hold this item, setText is skipped and itemQty keeps the
        // text it had from the layout. "0" is written only when no cart is stored at all.
        if (cartItems != null) {
            if (cartItems.containsKey(itemId)) {
                itemQty.setText(cartItems.get(itemId).get("item_qty"));
            }
        } else {
            itemQty.setText("0");
        }
        itemName.setTextColor(Color.parseColor(textColor));

        // With stock tracking "1", a stock of zero or less hides the quantity controls and shows
        // the sold-out image. For example, "0" shows sold out and "2.5" shows the controls. With
        // tracking off, the controls always show.
        if(availableQuantityEnabled.equals("1")){
            if (Float.parseFloat(availableQuantity) <= 0) {
                itemQty.setVisibility(View.GONE);
                itemPurchaseUnit.setVisibility(View.GONE);
                increase.setVisibility(View.GONE);
                decrease.setVisibility(View.GONE);
                soldOutImg.setVisibility(View.VISIBLE);
            } else {
                itemQty.setVisibility(View.VISIBLE);
                itemPurchaseUnit.setVisibility(View.VISIBLE);
                increase.setVisibility(View.VISIBLE);
                decrease.setVisibility(View.VISIBLE);
                soldOutImg.setVisibility(View.GONE);
            }
        }
        else{
            itemQty.setVisibility(View.VISIBLE);
            itemPurchaseUnit.setVisibility(View.VISIBLE);
            increase.setVisibility(View.VISIBLE);
            decrease.setVisibility(View.VISIBLE);
            soldOutImg.setVisibility(View.GONE);
        }

        View variantCard = findViewById(R.id.variant_card);
        View colorCard = findViewById(R.id.color_card);

        // Variant spinners appear only when variants are enabled and the item has an entry. The
        // spinner lists the variant names in the order of the parsed map's keys.
        if(variantsEnabled.equals("1") && itemVariantsMap.containsKey(itemId)) {
            ArrayAdapter<String> variantDataAdapter = new ArrayAdapter<>(this, android.R.layout.simple_dropdown_item_1line, itemVariantsMap.get(itemId).keySet().toArray(new String[]{}));
            variantsSpinner.setAdapter(variantDataAdapter);
            // getPosition finds the stored variant name among the listed names, so the previously
            // chosen variant is shown again.
            if(!selectedVariantValue.isEmpty()){
                variantsSpinner.setSelection(variantDataAdapter.getPosition(selectedVariantValue));
            }
            // Spinner also reports its first selection when it is laid out. So this listener, and
            // through it the colour listener, also runs when the screen opens, not only when the
            // user picks something.
            variantsSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    // The listed name is turned back into the variant id, which together with the
                    // item id forms the variantColorsMap key.
                    String selectedVariant = itemVariantsMap.get(itemId).get(parent.getItemAtPosition(position).toString());
                    // The colour choices for a variant live in variantColorsMap under item id +
                    // "_" + variant id.
                    final Map<String,String> colorsMap = variantColorsMap.get(itemId+"_"+selectedVariant);
                    // Each variant choice builds a new colour adapter and listener, so the colour
                    // list always belongs to the variant now selected.
                    ArrayAdapter<String> colorsDataAdapter = new ArrayAdapter<>(ItemDescription.this , android.R.layout.simple_dropdown_item_1line, colorsMap.keySet().toArray(new String[]{}));
                    colorsSpinner.setAdapter(colorsDataAdapter);
                    // The stored colour name is applied again after every variant change, so the
                    // spinner prefers the colour saved in the cart.
                    if(!selectedColorValue.isEmpty()){
                        colorsSpinner.setSelection(colorsDataAdapter.getPosition(selectedColorValue));
                    }
                    colorsSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                        @Override
                        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                            // Turns the colour name into its colour id. The cart maps are then
                            // read fresh from preferences instead of from the activity fields, so
                            // this change builds on what onClick last saved.
                            String selectedColor = colorsMap.get(parent.getItemAtPosition(position).toString());

                            Gson gson = new Gson();
                            final SharedPreferences cartPreferences = context.getSharedPreferences("cart_items", Context.MODE_PRIVATE);
                            final SharedPreferences.Editor cartEditor = cartPreferences.edit();
                            String cartItemsString = cartPreferences.getString("cartItemsString", "");
                            String cartItemVariantString = cartPreferences.getString("cartItemVariantString", "");
                            java.lang.reflect.Type type = new TypeToken<Map<String, Map<String, String>>>() {}.getType();
                            Map<String, Map<String, String>> cartItems = new HashMap<>();
                            Map<String, Map<String, String>> cartItemVariant = new HashMap<>();

                            if (!cartItemsString.isEmpty()) {
                                cartItems = gson.fromJson(cartItemsString, type);
                            } else {
                                cartItems = new LinkedHashMap<>();
                            }

                            if (!cartItemVariantString.isEmpty()) {
                                cartItemVariant = gson.fromJson(cartItemVariantString, type);
                            } else {
                                cartItemVariant = new LinkedHashMap<>();
                            }

                            // check if item is already added and variant has been changed
                            if(cartItemVariant.containsKey(itemId)){
                                if(!cartItemVariant.get(itemId).get("id_colour").equals(selectedColor) || !cartItemVariant.get(itemId).get("id_variant").equals(selectedVariant)){
                                    // if variant has been changed
                                    cartItems.remove(itemId);
                                    itemQty.setText("0");
                                }
                            }
                            // itemColorsMap is keyed by item id, variant id and colour id joined
                            // with "_". For example, "12", "3" and "7" give "12_3_7".
                            Map<String,String> itemVariant = itemColorsMap.get(itemId+"_"+selectedVariant+"_"+selectedColor);
                            cartItemVariant.put(itemId,itemVariant);

                            // Same zero-offer rule as the base item, but using the variant's
                            // reg_price and offer_price.
                            if (Float.parseFloat(itemVariant.get("offer_price")) == 0.00) {
                                itemOfferPrice.setText(itemVariant.get("reg_price"));
                                itemPrice.setText("");
                            } else {
                                itemPrice.setPaintFlags(itemPrice.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                                itemPrice.setText(itemVariant.get("reg_price"));
                                itemOfferPrice.setText(itemVariant.get("offer_price"));
                            }

                            // The variant's own stock decides sold-out from now on; for example,
                            // "0" hides the controls when tracking is on.
                            float availableQty = Float.parseFloat(itemVariant.get("available_qty"));
                            if(availableQuantityEnabled.equals("1")){
                                // A variant with available_qty 0 or less shows the sold-out image
                                // and hides the quantity controls, but only when stock tracking is
                                // "1".
                                if (availableQty <= 0) {
                                    itemQty.setVisibility(View.GONE);
                                    itemPurchaseUnit.setVisibility(View.GONE);
                                    increase.setVisibility(View.GONE);
                                    decrease.setVisibility(View.GONE);
                                    soldOutImg.setVisibility(View.VISIBLE);
                                } else {
                                    itemQty.setVisibility(View.VISIBLE);
                                    itemPurchaseUnit.setVisibility(View.VISIBLE);
                                    increase.setVisibility(View.VISIBLE);
                                    decrease.setVisibility(View.VISIBLE);
                                    soldOutImg.setVisibility(View.GONE);
                                }
                            }
                            else{
                                itemQty.setVisibility(View.VISIBLE);
                                itemPurchaseUnit.setVisibility(View.VISIBLE);
                                increase.setVisibility(View.VISIBLE);
                                decrease.setVisibility(View.VISIBLE);
                                soldOutImg.setVisibility(View.GONE);
                            }

                            // Both maps are written back, cartItems even when nothing was removed
                            // from it, so the stored cart and variant record stay in step.
                            cartItemsString = gson.toJson(cartItems);
                            cartItemVariantString = gson.toJson(cartItemVariant);
                            cartPreferences.edit().putString("cartItemsString", cartItemsString).apply();
                            cartPreferences.edit().putString("cartItemVariantString", cartItemVariantString).apply();
                            cartEditor.commit();

                        }
                        @Override
                        public void onNothingSelected(AdapterView<?> parent) {
                        }
                    });

                }
                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });

            // INVISIBLE keeps the colour card's space in the layout, while the other cases below
            // use GONE and give the space up.
            if(colorsEnabled.equals("0")){
                colorCard.setVisibility(View.INVISIBLE);
            }

            // An item listed with an empty variant map still loses both cards, the same as an item
            // with no entry at all.
            if(itemVariantsMap.get(itemId).size() == 0){
                variantCard.setVisibility(View.GONE);
                colorCard.setVisibility(View.GONE);
            }
        }
        else{
            variantCard.setVisibility(View.GONE);
            colorCard.setVisibility(View.GONE);
        }
    }

    /**
     * Returns true whenever the system reports an active network entry, and false only when there
     * is none.
     */
    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null;
    }

    /**
     * When history is set, the search screen is reopened on the same page. Otherwise the landing
     * page starts in a new, cleared task with a slide animation. Both paths finish this activity.
     */
    @Override
    public void onBackPressed() {
        if(!intentHistory.equals(""))
        {
            Intent in=new Intent(this,SearchItems.class);
            in.putExtra("page",currentPage);
            startActivity(in);
            finish();
        }
        else {
            Intent i = new Intent(this, LandingPage.class);
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            i.putExtra("page", currentPage);
            startActivity(i);
            overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
            finish();
        }
    }


    /**
     * Releasing the back key takes the same route as the back action. Returning false leaves the
     * key event unhandled for the default processing.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            onBackPressed();
        }
        return false;
    }

    /**
     * The Up arrow added in onCreate leads to the same navigation as back.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Respond to the action bar's Up/Home button
            case android.R.id.home:
                onBackPressed();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Shared by both buttons: the increase button adds to the quantity and any other view
     * subtracts. The base values come from the item record, and a stored variant replaces them.
     * The cart is reread from preferences on each click, and itemQty's text is taken as the
     * current quantity.
     */
    @Override
    public void onClick(View view) {
        Map<String, String> currentItem = new HashMap<>();
        Map<String, Map<String, String>> cartItems = new HashMap<>();
        String step = individualItem.get(itemId).get("step_increment");
        String minQ = individualItem.get(itemId).get("min_qty");
        String offerPrice = individualItem.get(itemId).get("item_offer_price");
        String regularPrice = individualItem.get(itemId).get("item_reg_price");
        String itemUnit = individualItem.get(itemId).get("item_unit");
        String itemPurchaseUnit = individualItem.get(itemId).get("item_purchase_unit");
        String catId = individualItem.get(itemId).get("cat_id");
        // The name comes from the displayed title so a variant suffix can be added. For example,
        // "Shirt" with variant "Large" becomes "Shirt (Large)".
        String name = itemName.getText().toString();
        float availableQty = Float.parseFloat(individualItem.get(itemId).get("available_item_quantity"));

        final SharedPreferences cartPreferences = context.getSharedPreferences("cart_items", Context.MODE_PRIVATE);
        final SharedPreferences.Editor cartEditor = cartPreferences.edit();

        Gson gson = new Gson();
        String cartItemVariantString = cartPreferences.getString("cartItemVariantString", "");
        String cartItemsString = cartPreferences.getString("cartItemsString", "");
        java.lang.reflect.Type type = new TypeToken<Map<String, Map<String, String>>>() {
        }.getType();

        // Stays an empty HashMap when nothing is stored, so the decrease path can still write a
        // cart.
        if(!cartItemsString.equals("")) {
            cartItems = gson.fromJson(cartItemsString, type);
        }

        // Only items with a stored variant record use that variant's prices, name suffix and
        // stock; all others keep the base item values.
        if(variantsEnabled.equals("1")){
            if(!cartItemVariantString.isEmpty()){
                Map<String,Map<String,String>> cartItemVariant = gson.fromJson(cartItemVariantString, type);
                // Only items with a stored variant use the variant's prices
                if (cartItemVariant.containsKey(itemId)) {
                    regularPrice = cartItemVariant.get(itemId).get("reg_price");
                    offerPrice = cartItemVariant.get(itemId).get("offer_price");
                    name = name + " (" + cartItemVariant.get(itemId).get("variant_name") + ")";
                    availableQty = Float.parseFloat(cartItemVariant.get(itemId).get("available_qty"));
                }
            }
        }


        // An empty quantity jumps straight to min_qty; after that each press adds step_increment,
        // and a step of "0" or "" counts as 1. For example, with min 2 and step 0.5: 0 becomes 2,
        // then 2.5.
        if (view.getId() == R.id.item_description_increase) {
            float newQTy = 0;
            String msg = "You have reached max limit available for this item.";
            float currentQty = Float.parseFloat(itemQty.getText().toString());
            if (step.equals("0") || step.equals(""))
                step = "1";
            if (currentQty == 0) {
                newQTy = Float.parseFloat(minQ);

            } else {
                newQTy = currentQty + (Float.parseFloat(step));
            }

            // A non-empty cart is checked against the pre-book rule when preBook is "1". An empty
            // cart goes to the final else branch, where there is nothing to conflict with.
            if (!cartItemsString.equals("")) {
                cartItems = gson.fromJson(cartItemsString, type);

                // The loop skips entries with an empty unique_cat_id and stops at the first
                // pre-book entry. A matching category allows the add; a different one blocks it.
                // Because containOnlyNPBCat changes only together with itemCatInCart, the
                // condition below is itemCatInCart or no differing category found. For example,
                // cart pre-book "5" with this item in "5" is allowed, and with this item in "8" it
                // is refused.
                if (preBook.equals("1")) {
                    boolean itemCatInCart = false;
                    boolean containOnlyNPBCat = true;
                    boolean differentPreBookCat = false;
                    for (String id : cartItems.keySet()) {
                        if (!cartItems.get(id).get("unique_cat_id").equals("")) {
                            if (cartItems.get(id).get("unique_cat_id").equals(catId)) {
                                itemCatInCart = true;
                                containOnlyNPBCat = false;
                                break;
                            }
                        }
                        if (!cartItems.get(id).get("unique_cat_id").equals("")) {
                            if (!cartItems.get(id).get("unique_cat_id").equals(catId)) {
                                differentPreBookCat = true;
                                break;
                            }
                        }
                    }
                    if (itemCatInCart == true || (containOnlyNPBCat == true && differentPreBookCat == false)) {
                        // With stock tracking, a new quantity above the stock is refused with a
                        // message and nothing is stored. For example, stock 5, current 4.5 and
                        // step 1 gives 5.5, which is refused.
                        if(availableQuantityEnabled.equals("1")){
                            if (newQTy <= availableQty) {
                                if (currentQty == 0) {
                                    itemQty.setVisibility(View.VISIBLE);
                                }
                                // total is the new quantity times the offer price. "0.##" shows up
                                // to two decimals with no trailing zeros, so 2.5 × 40 gives "100"
                                // and 2.0 gives "2".
                                float total = newQTy * Float.parseFloat(offerPrice);
                                DecimalFormat REAL_FORMATTER = new DecimalFormat("0.##");
                                itemQty.setText(REAL_FORMATTER.format(newQTy));
                                currentItem.put("item_name", name);
                                currentItem.put("item_id", itemId);
                                currentItem.put("cat_id", catId);
                                // unique_cat_id carries the category only for pre-book adds; it is
                                // the value the category loop above reads.
                                if (preBook.equals("1"))
                                    currentItem.put("unique_cat_id", catId);
                                else
                                    currentItem.put("unique_cat_id", "");
                                // item_qty is taken back from the view after formatting, so the
                                // stored quantity matches what is shown.
                                currentItem.put("item_qty", itemQty.getText().toString());
                                currentItem.put("item_offer_price", offerPrice);
                                currentItem.put("item_reg_price", regularPrice);
                                currentItem.put("item_unit", itemUnit);
                                currentItem.put("item_purchase_unit", itemPurchaseUnit);
                                currentItem.put("total", REAL_FORMATTER.format(total));

                                // put replaces any earlier entry for this item, so the cart holds
                                // one line per item id.
                                cartItems.put(itemId, currentItem);

                                cartItemsString = gson.toJson(cartItems);
                                cartPreferences.edit().putString("cartItemsString", cartItemsString).apply();
                                cartEditor.commit();
                            } else {
                                Snackbar.make(findViewById(android.R.id.content), msg, Snackbar.LENGTH_LONG).show();
                            }
                        }
                        else{
                            if (currentQty == 0) {
                                itemQty.setVisibility(View.VISIBLE);
                            }
                            float total = newQTy * Float.parseFloat(offerPrice);
                            DecimalFormat REAL_FORMATTER = new DecimalFormat("0.##");
                            itemQty.setText(REAL_FORMATTER.format(newQTy));
                            currentItem.put("item_name", name);
                            currentItem.put("item_id", itemId);
                            currentItem.put("cat_id", catId);
                            if (preBook.equals("1"))
                                currentItem.put("unique_cat_id", catId);
                            else
                                currentItem.put("unique_cat_id", "");
                            currentItem.put("item_qty", itemQty.getText().toString());
                            currentItem.put("item_offer_price", offerPrice);
                            currentItem.put("item_reg_price", regularPrice);
                            currentItem.put("item_unit", itemUnit);
                            currentItem.put("item_purchase_unit", itemPurchaseUnit);
                            currentItem.put("total", REAL_FORMATTER.format(total));

                            cartItems.put(itemId, currentItem);

                            cartItemsString = gson.toJson(cartItems);
                            cartPreferences.edit().putString("cartItemsString", cartItemsString).apply();
                            cartEditor.commit();
                        }
                    } else {
                        Snackbar.make(findViewById(android.R.id.content), "You can add products from only one pre-book category in one order.", Snackbar.LENGTH_LONG).show();
                    }
                } else {
                    // Not a pre-book add, so unique_cat_id is always "" in this branch and the
                    // category loop is not run.
                    if(availableQuantityEnabled.equals("1")){
                        if (newQTy <= availableQty) {
                            float total = newQTy * Float.parseFloat(offerPrice);
                            DecimalFormat REAL_FORMATTER = new DecimalFormat("0.##");
                            itemQty.setText(REAL_FORMATTER.format(newQTy));
                            currentItem.put("item_name", name);
                            currentItem.put("item_id", itemId);
                            currentItem.put("cat_id", catId);
                            currentItem.put("unique_cat_id", "");
                            currentItem.put("item_qty", itemQty.getText().toString());
                            currentItem.put("item_offer_price", offerPrice);
                            currentItem.put("item_reg_price", regularPrice);
                            currentItem.put("item_unit", itemUnit);
                            currentItem.put("item_purchase_unit", itemPurchaseUnit);
                            currentItem.put("total", REAL_FORMATTER.format(total));

                            cartItems.put(itemId, currentItem);

                            cartItemsString = gson.toJson(cartItems);
                            cartPreferences.edit().putString("cartItemsString", cartItemsString).apply();
                            cartEditor.commit();
                        } else {
                            Snackbar.make(findViewById(android.R.id.content), msg, Snackbar.LENGTH_LONG).show();
                        }
                    }
                    else{
                        if (currentQty == 0) {
                            itemQty.setVisibility(View.VISIBLE);
                        }
                        float total = newQTy * Float.parseFloat(offerPrice);
                        DecimalFormat REAL_FORMATTER = new DecimalFormat("0.##");
                        itemQty.setText(REAL_FORMATTER.format(newQTy));
                        currentItem.put("item_name", name);
                        currentItem.put("item_id", itemId);
                        currentItem.put("cat_id", catId);
                        currentItem.put("unique_cat_id", "");
                        currentItem.put("item_qty", itemQty.getText().toString());
                        currentItem.put("item_offer_price", offerPrice);
                        currentItem.put("item_reg_price", regularPrice);
                        currentItem.put("item_unit", itemUnit);
                        currentItem.put("item_purchase_unit", itemPurchaseUnit);
                        currentItem.put("total", REAL_FORMATTER.format(total));

                        cartItems.put(itemId, currentItem);

                        cartItemsString = gson.toJson(cartItems);
                        cartPreferences.edit().putString("cartItemsString", cartItemsString).apply();
                        cartEditor.commit();
                    }
                }
            }
            else{
                // Empty cart: no category check is needed, and the first entry still gets the
                // pre-book tag when preBook is "1".
                if(availableQuantityEnabled.equals("1")){
                    if (newQTy <= availableQty) {
                        if (currentQty == 0) {
                            itemQty.setVisibility(View.VISIBLE);
                        }
                        float total = newQTy * Float.parseFloat(offerPrice);
                        DecimalFormat REAL_FORMATTER = new DecimalFormat("0.##");
                        itemQty.setText(REAL_FORMATTER.format(newQTy));
                        currentItem.put("item_name", name);
                        currentItem.put("item_id", itemId);
                        currentItem.put("cat_id", catId);
                        if(preBook.equals("1"))
                            currentItem.put("unique_cat_id", catId);
                        else
                            currentItem.put("unique_cat_id", "");
                        currentItem.put("item_qty", itemQty.getText().toString());
                        currentItem.put("item_offer_price", offerPrice);
                        currentItem.put("item_reg_price", regularPrice);
                        currentItem.put("item_unit", itemUnit);
                        currentItem.put("item_purchase_unit", itemPurchaseUnit);
                        currentItem.put("total", REAL_FORMATTER.format(total));

                        cartItems.put(itemId, currentItem);

                        cartItemsString = gson.toJson(cartItems);
                        cartPreferences.edit().putString("cartItemsString", cartItemsString).apply();
                        cartEditor.commit();
                    } else {
                        Snackbar.make(findViewById(android.R.id.content), msg, Snackbar.LENGTH_LONG).show();
                    }
                }
                else{
                    if (currentQty == 0) {
                        itemQty.setVisibility(View.VISIBLE);
                    }
                    float total = newQTy * Float.parseFloat(offerPrice);
                    DecimalFormat REAL_FORMATTER = new DecimalFormat("0.##");
                    itemQty.setText(REAL_FORMATTER.format(newQTy));
                    currentItem.put("item_name", name);
                    currentItem.put("item_id", itemId);
                    currentItem.put("cat_id", catId);
                    if(preBook.equals("1"))
                        currentItem.put("unique_cat_id", catId);
                    else
                        currentItem.put("unique_cat_id", "");
                    currentItem.put("item_qty", itemQty.getText().toString());
                    currentItem.put("item_offer_price", offerPrice);
                    currentItem.put("item_reg_price", regularPrice);
                    currentItem.put("item_unit", itemUnit);
                    currentItem.put("item_purchase_unit", itemPurchaseUnit);
                    currentItem.put("total", REAL_FORMATTER.format(total));

                    cartItems.put(itemId, currentItem);

                    cartItemsString = gson.toJson(cartItems);
                    cartPreferences.edit().putString("cartItemsString", cartItemsString).apply();
                    cartEditor.commit();
                }
            }
        } else 
        {
            // There is no stock check on decrease. At exactly min_qty the whole minimum is removed
            // at once; otherwise one step is removed, and results at or below zero become 0. For
            // example, with min 2 and step 0.5: 2.5 becomes 2, then 0. A quantity of 0 stays 0.
            float newQTy = 0;
            if (step.equals("0") || step.equals(""))
                step = "1";
            float currentQty = Float.parseFloat(itemQty.getText().toString());
            if (currentQty != 0) {
                if (currentQty == Float.parseFloat(minQ)) {
                    newQTy = currentQty - Float.parseFloat(minQ);
                } else {
                    newQTy = currentQty - (Float.parseFloat(step));
                }
                if (newQTy < 0 || newQTy == 0) {
                    newQTy = 0;
                }
            }

            float total = newQTy * Float.parseFloat(offerPrice);
            // Decrease formats with up to three decimals, while increase uses two.
            DecimalFormat REAL_FORMATTER = new DecimalFormat("0.###");
            itemQty.setText(REAL_FORMATTER.format(newQTy));

            // A non-zero result rewrites the entry. Zero removes it, and an emptied cart is stored
            // as "" so the emptiness checks here and in onCreate see no cart.
            if (newQTy != 0) {
                currentItem.put("item_name", name);
                currentItem.put("item_id", itemId);
                currentItem.put("cat_id", catId);
                if (preBook.equals("1"))
                    currentItem.put("unique_cat_id", catId);
                else
                    currentItem.put("unique_cat_id", "");
                currentItem.put("item_qty", itemQty.getText().toString());
                currentItem.put("item_offer_price", offerPrice);
                currentItem.put("item_reg_price", regularPrice);
                currentItem.put("item_unit", itemUnit);
                currentItem.put("item_purchase_unit", itemPurchaseUnit);
                currentItem.put("total", REAL_FORMATTER.format(total));

                cartItems.put(itemId, currentItem);

                cartItemsString = gson.toJson(cartItems);
                cartPreferences.edit().putString("cartItemsString", cartItemsString).apply();
                cartEditor.commit();
            } else {
                cartItems.remove(itemId);

                cartItemsString = gson.toJson(cartItems);

                if (cartItems.size() == 0)
                    cartItemsString = "";

                cartPreferences.edit().putString("cartItemsString", cartItemsString).apply();
                cartEditor.commit();
            }
        }
    }

    /**
     * Pager adapter with one ImageFragment per image URL; the URL goes in through the fragment's
     * arguments, so getItem can build a page again whenever the pager needs it.
     */
    private class TabsAdapter extends FragmentStatePagerAdapter {
        ArrayList<String> list;

        public TabsAdapter(FragmentManager fm, ArrayList<String> imageUrls) {
            super(fm);
            list = imageUrls;
        }

        @Override
        public Fragment getItem(int index) {
            Bundle b = new Bundle();
            String itemImgUrl = list.get(index);
            b.putString("item_image", itemImgUrl);
            ImageFragment fragment = new ImageFragment();
            fragment.setArguments(b);

            return fragment;
        }

        @Override
        public int getCount() {
            return list.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Every page has the same filled-dot title, so the tab strip works as a row of page
            // indicators.
            return  Html.fromHtml("&#9679;");
        }
    }

    /**
     * Static nested fragment, so the framework can recreate it without an activity instance; it
     * reads its URL from the "item_image" argument.
     */
    public static class ImageFragment extends Fragment {
        String itemImgUrl;
        ImageView imageView;

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
            itemImgUrl = getArguments().getString("item_image");
            View layout = inflater.inflate(R.layout.item_description_multiple_iamge_fragment, container,
                    false);
            imageView = (ImageView) layout.findViewById(R.id.item_image);

            try {
                // Loads through the activity's static context and shows the launcher icon until
                // the image arrives. Exceptions from the load call are printed and the page still
                // returns.
                Picasso.with(context).load(itemImgUrl).placeholder(R.mipmap.ic_launcher).into(imageView);
            } catch (Exception e) {
                e.printStackTrace();
            }

            return layout;
        }
    }
}
