/*
 * Shows a vendor's catalogue as swipeable category tabs, each listing items with steppers that
 * edit a cart stored as JSON in shared preferences. onCreate copies theme colours, settings and
 * the serialized catalogue maps from preferences into static fields. It then builds parallel
 * category lists, filtered by the chosen super category when that feature is on, and gives them to
 * TabsAdapter, which makes one ItemListView fragment per category. Each fragment trims the stored
 * cart against the catalogue and builds Data rows for MyAdapter, whose buttons write the cart
 * through addRemoveProductToCart and refresh the basket count through setItemCount. The fragment,
 * adapter and static helpers share the static fields, above all context, allCatItems,
 * individualItem and the basket buttons, so onCreate must fill them before any of that code runs.
 */
package com.garvizo.vendorzapp.activity;

import android.app.Activity;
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
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.NavigationView;
import android.support.design.widget.Snackbar;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.CardView;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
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
import java.util.List;
import java.util.Map;

/**
 * The activity acts as its own click listener, and onClick treats every view except the hide
 * button as a request to proceed to the basket.
 */
public class LandingPage extends AppCompatActivity implements View.OnClickListener {

    DrawerLayout drawerLayout;
    AppBarLayout appbar;
    TabsAdapter mTabsAdapter;
    /**
     * Static so the tab listener and the item-description launches can reach the pager from
     * outside this instance.
     */
    static ViewPager mViewPager;
    /**
     * Only its text is used, as the prefix written into itemCounter by setItemCount.
     */
    static Button basketIcon;
    /**
     * Set to the current instance in onCreate. The static helpers, the adapter and the view holder
     * use it for preferences, assets and Picasso, and some of them cast it to Activity to start
     * and finish screens, so it must always be the live LandingPage.
     */
    static Context context;
    static View.OnClickListener snackBarActionClickListener;

    /**
     * Its click is routed to onClick, which opens MyBasket only when the stored cart has at least
     * one entry.
     */
    static Button proceedButton;
    /**
     * Shows the basket glyph followed by the number of distinct cart entries, as written by
     * setItemCount.
     */
    static Button itemCounter;

    static String vendorEmail;
    static String vendorPhone;
    static String businessDescription;
    static String vendorAltPhone;
    static String vendorShopAddress;
    static String subVendorId;
    /**
     * Catalogue keyed by category id, then by field name such as "item_id", "item_name",
     * "item_offer_price" or "item_unit". Each field maps to a list, and index i of every list
     * describes the same item, so ItemListView reads row i from several lists at once and they
     * must all have the same length.
     */
    public static Map<String, Map<String, ArrayList<String>>> allCatItems;
    /**
     * Keyed by item id. Each inner map holds per-item attributes read elsewhere, such as
     * "available_item_quantity", "step_increment", "min_qty" and "item_description".
     */
    static Map<String, Map<String, String>> individualItem;
    /**
     * Category id mapped to "1" when rows of that category show a pieces-per-unit caption.
     * ItemListView looks up every category it displays here.
     */
    static Map<String, String> pcPerUnitEnabled;
    static String superCategoryEnabled;
    /**
     * These three amounts are compared as integer strings when onCreate picks the delivery
     * message, so they must parse with Integer.parseInt unless an earlier branch of that choice
     * already matched.
     */
    static String minOrderAmount;
    static String deliveryCharge;
    static String freeDeliveryAmount;
    /**
     * Keyed by item id. When variants are enabled, a non-empty inner map makes the row's options
     * button visible.
     */
    static Map<String, Map<String, String>> itemVariants;

    static String buttonTextColor;
    static String headerColor;
    static String textColor;
    /**
     * Compared with the literal "true". Any other value hides every item image.
     */
    static String itemImageStatus;
    /**
     * Overwritten in onCreate from the stored default view. ItemListView then sets it to exactly
     * "grid" or "list", and MyAdapter.onCreateViewHolder reads it to choose the row layout.
     */
    static String itemView="list";
    /**
     * Loaded here but not read by the bind code below, which always applies the veg/non-veg codes.
     */
    static String vegNonVegDisplayEnabled;
    /**
     * "1" turns on stock handling: cart quantities are clamped to the available quantity,
     * increases past stock are refused, and rows with no stock show a sold-out image.
     */
    static String availableQuantityEnabled="";
    /**
     * "1" enables the chosen-variant substitution in ItemListView and the options button in
     * MyAdapter.
     */
    static String variantsEnabled;

    /**
     * The number of distinct cart entries as a string, not the sum of their quantities.
     */
    static String itemCount = "0";
    /**
     * Anchor for the snackbars shown from inside the adapter's click handlers.
     */
    static CoordinatorLayout coordinatorLayout;
    CardView minOrderCard;
    TextView minOrderMsg;
    /**
     * "1" shows the drawer's home entry and makes back navigation return to SubVendors.
     */
    String subVendorExist = "0";
    /**
     * Index of the selected tab. It is static, so it outlives this instance. It is passed as
     * "page" when an item description opens, so a later LandingPage started with that extra can
     * reopen the same tab.
     */
    static int currentPage = 0;
    Spinner superCatSpinner;

    String superCatName;
    String superCatId;

    /**
     * Super category id mapped to the ids of the categories that belong to it.
     */
    HashMap<String,List<String>> superCatData;
    /**
     * offers, catNote and isPreBook run parallel to the category id and name lists: index i
     * belongs to tab i. TabsAdapter.getItem reads them by that index, so every code path must
     * append to all five lists together.
     */
    ArrayList<String> offers;
    ArrayList<String> catNote;
    ArrayList<String> isPreBook;
    View footer;
    CardView superCatCard;
    /**
     * Becomes true only after a touch on the spinner. The selection callback that fires for the
     * spinner's initial selection therefore does not persist a choice or restart the screen.
     */
    boolean userSelect=false;

    /**
     * Category id mapped to that category's pre_book flag, where "1" marks a pre-book category. It
     * is filled in onCreate and consulted by the increase handler and by addRemoveProductToCart,
     * so every category that can reach the cart must have an entry here.
     */
    static Map<String, String> catPreBookMap = new LinkedHashMap<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_landing_page);

        // Installed as the default handler for all threads. Any uncaught exception relaunches
        // SplashScreen and ends the process with System.exit(0), so a crash shows up as an app
        // restart.
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread paramThread, Throwable paramThrowable) {
                Intent intent = new Intent(LandingPage.this, SplashScreen.class);
                startActivity(intent);
                finish();
                System.exit(0);

            }
        });
        // Must be assigned before setItemCount runs further down and before any fragment inflates,
        // because both reach preferences and assets through this static field.
        context = this;
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        appbar = (AppBarLayout) findViewById(R.id.appbar);
        coordinatorLayout = (CoordinatorLayout) findViewById(R.id.rootLayout);
        footer = findViewById(R.id.footer);

        // With no active network, a non-cancelable dialog offers only an exit button that finishes
        // the activity. onCreate still goes on to build the rest of the screen behind the dialog.
        if(!isNetworkAvailable()){
            android.support.v7.app.AlertDialog.Builder exit=new android.support.v7.app.AlertDialog.Builder(LandingPage.this, R.style.AppCompatAlertDialogStyle);
            exit.setMessage("Please check your data connection. Please restart the app.");
            exit.setCancelable(false);
            exit.setPositiveButton("exit", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog,int id) {
                    dialog.cancel();
                    finish();
                }
            });

            exit.show();
        }

        // The "page" extra restores a tab, for example after returning from an item description.
        // Without it the index is reset to 0, because the static value would otherwise carry over
        // from an earlier instance.
        if(getIntent().getExtras()!=null && getIntent().getExtras().containsKey("page")) {
            currentPage = getIntent().getIntExtra("page", 0);
        } else{
            currentPage=0;
        }

        SharedPreferences subVendorsCheck = getSharedPreferences("app_initialize", Context.MODE_PRIVATE);
        // Written elsewhere under "app_initialize", separately from the "initialize_data" values
        // read next.
        subVendorExist = subVendorsCheck.getString("subVendorExist","0");

        /*
        ===================================  Get data from initialize_data shared preference ==========================================================
         */
        SharedPreferences sp = getSharedPreferences("initialize_data", Context.MODE_PRIVATE);
        // Each value falls back to "" when absent. The colours are later passed to
        // Color.parseColor, which rejects an empty string, so these entries must already be stored
        // before this screen opens.
        buttonTextColor = sp.getString("buttonTextColor", "");
        headerColor = sp.getString("headerColor", "");
        textColor = sp.getString("textColor", "");
        itemImageStatus = sp.getString("itemImageStatus", "");
        vendorEmail= sp.getString("vendorEmail","");
        vendorPhone= sp.getString("vendorPhone","");
        businessDescription = sp.getString("businessDescription","");
        vendorAltPhone= sp.getString("vendorAltPhone","");
        vendorShopAddress= sp.getString("vendorShopAddress","");
        subVendorId = sp.getString("subVendorId","");
        vegNonVegDisplayEnabled=sp.getString("vegNonVegDisplayEnabled","");
        minOrderAmount = sp.getString("minOrderAmount","");
        deliveryCharge = sp.getString("deliveryCharge","");
        freeDeliveryAmount = sp.getString("freeDeliveryAmount","");
        // Any value other than "grid", including an empty one, leads ItemListView to the list
        // layout.
        itemView = sp.getString("defaultItemView","");
        availableQuantityEnabled = sp.getString("availableQuantityEnabled","");
        superCategoryEnabled = sp.getString("superCategoryEnabled", "");
        variantsEnabled = sp.getString("variantsEnabled","");

        LinearLayout bottomLayout = (LinearLayout) findViewById(R.id.landing_page_bottom_layout);
        // The counter and the basket icon have to be found here, before setItemCount runs below,
        // because that method writes into itemCounter and reads basketIcon's text.
        itemCounter = (Button) findViewById(R.id.landing_total_text);
        basketIcon = (Button) findViewById(R.id.basket_icon_text);
        proceedButton = (Button) findViewById(R.id.landing_total_price);

        minOrderCard = (CardView) findViewById(R.id.min_order_card);
        superCatCard = (CardView) findViewById(R.id.super_cat_card);
        superCatSpinner = (Spinner) findViewById(R.id.super_cat_dropdown);
        /**
         =================================    Set Default Value for Item Counter ==========================================
         **/

        setItemCount();


        /**
         ================================  Retrieve and extract allCatItems Map from cat_items shared preference ========================================
         **/

        Gson gson = new Gson();
        // This file holds the catalogue as JSON strings, plus per-category keys cat_name_i,
        // cat_id_i, offers_i, cat_note_i and pre_book_i for each i below cat_list_size.
        SharedPreferences sharedPreferences = getSharedPreferences("cat_items", Context.MODE_PRIVATE);
        String allCatItemsString = sharedPreferences.getString("allCatItemsString", "");
        String individualItemString = sharedPreferences.getString("individualItemString", "");

        Type allCatItemType = new TypeToken<Map<String, Map<String, ArrayList<String>>>>() {}.getType();
        Type individualItemType = new TypeToken<Map<String, Map<String, String>>>() {}.getType();

        // A missing key yields an empty string here, which Gson turns into null rather than an
        // empty map.
        allCatItems = gson.fromJson(allCatItemsString, allCatItemType);
        individualItem = gson.fromJson(individualItemString, individualItemType);

        String pcPerUnitEnabledString = sharedPreferences.getString("pcPerUnitEnabledString", "");
        Type pcPerUnitEnabledType = new TypeToken<Map<String, String>>() {}.getType();
        pcPerUnitEnabled = gson.fromJson(pcPerUnitEnabledString,pcPerUnitEnabledType);


        String itemVariantsMapString = sharedPreferences.getString("itemVariantsMapString", "");
        // Parsed into the same nested-map shape as individualItem, keyed by item id.
        itemVariants = gson.fromJson(itemVariantsMapString, new TypeToken<Map<String, Map<String, String>>>(){}.getType());

       /*
       =================================  Prepare data for Category Tab View ========================================
        */

        int size = sharedPreferences.getInt("cat_list_size", 0);
        // Declared final because the spinner's selection listener below captures them.
        final ArrayList<String> catNameList = new ArrayList<>();
        final ArrayList<String> catIdList = new ArrayList<>();

        mViewPager = (ViewPager) findViewById(R.id.viewpager);
        TabLayout tabLayout = (TabLayout) findViewById(R.id.tabLayout);
        // The tab strip uses the header colour for its background and the button text colour for
        // its indicator.
        tabLayout.setSelectedTabIndicatorColor(Color.parseColor(buttonTextColor));
        tabLayout.setBackground(new ColorDrawable(Color.parseColor(headerColor)));
        offers=new ArrayList<>();
        catNote=new ArrayList<>();
        isPreBook = new ArrayList<>();

        /*
        Super Category Logic
         */
        if(superCategoryEnabled.equals("1")) {
            // When super categories are on, the tabs are limited to the categories listed under
            // the selected super category. The saved selection comes from the "selected_super_cat"
            // preferences.
            superCatCard.setVisibility(View.VISIBLE);
            SharedPreferences superCatPref = getSharedPreferences("selected_super_cat", Context.MODE_PRIVATE);
            superCatId = superCatPref.getString("super_cat_id", "");
            superCatName = superCatPref.getString("super_cat_name", "");
            String superCatDataString = sharedPreferences.getString("superCatDataString", "");
            final String superCatListString = sharedPreferences.getString("superCatListString", "");
            // Each element carries "super_cat_id" and "super_cat_name". The name list is filled in
            // the same order, so spinner position i maps to superCatList.get(i).
            final List<HashMap<String, String>> superCatList = gson.fromJson(superCatListString, new TypeToken<List<HashMap<String, String>>>() {
            }.getType());

            List<String> name = new ArrayList<>();
            final ArrayList<String> superCatIdList = new ArrayList<>();

            for (int i=0;i< superCatList.size();i++){
                name.add(superCatList.get(i).get("super_cat_name"));
                superCatIdList.add(superCatList.get(i).get("super_cat_id"));
            }
            // With no saved choice, the first super category becomes the selection, so the stored
            // list must not be empty in that case.
            if(superCatId.equals("")){
                superCatId = superCatList.get(0).get("super_cat_id");
                superCatName = superCatList.get(0).get("super_cat_name");
            }


            final ArrayAdapter<String> superCatAdapter = new ArrayAdapter<String>(getApplicationContext(), R.layout.spinner_item, name);
            superCatSpinner.setAdapter(superCatAdapter);
            // The spinner is positioned by name, so the saved name has to match one of the listed
            // names exactly.
            superCatSpinner.setSelection(superCatAdapter.getPosition(superCatName), true);

            // Final aliases so the anonymous listener can read the preferences and the category
            // count.
            final SharedPreferences finalPreferences = sharedPreferences;
            final int finalSize = size;


            superCatSpinner.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // Returning false leaves the spinner's own touch handling intact; the flag is
                    // the only side effect.
                    userSelect = true;
                    return false;
                }
            });
            superCatSpinner.setOnItemSelectedListener(
                    new AdapterView.OnItemSelectedListener() {
                        @Override
                        public void onItemSelected(AdapterView<?> parent, View view,
                                                   int position, long id) {
                            // Child 0 is the view shown in the collapsed spinner. It is recoloured
                            // on every selection and can be null before the spinner has been laid
                            // out.
                            TextView selectedText = (TextView) parent.getChildAt(0);
                            if (selectedText != null) {
                                selectedText.setTextColor(Color.parseColor(headerColor));
                            }

                            // A user pick appends the matching categories to this instance's
                            // lists, saves the chosen id and name, and restarts LandingPage. The
                            // new onCreate then rebuilds the tabs from the saved choice, and
                            // finish removes this instance.
                            if (userSelect) {
                                String selectedSuperCatId = superCatList.get(position).get("super_cat_id");
                                String selectedSuperCatName = superCatList.get(position).get("super_cat_name");

                                for (int i = 0; i < finalSize; i++) {
                                    String catId = finalPreferences.getString("cat_id_" + i, "");

                                    // superCatData is assigned a few lines below, after the
                                    // listener is registered. A user touch can only come later, so
                                    // the map is already filled when this loop runs.
                                    for (int j = 0; j < superCatData.get(selectedSuperCatId).size(); j++) {
                                        if (catId.equals(superCatData.get(selectedSuperCatId).get(j))) {
                                            catNameList.add(finalPreferences.getString("cat_name_" + i, ""));
                                            catIdList.add(catId);
                                            offers.add(finalPreferences.getString("offers_" + i,""));
                                            catNote.add(finalPreferences.getString("cat_note_" + i,""));
                                            isPreBook.add(finalPreferences.getString("pre_book_" + i,""));
                                            catPreBookMap.put(finalPreferences.getString("cat_id_" + i, ""), finalPreferences.getString("pre_book_" + i, ""));
                                        }
                                    }
                                }
                                SharedPreferences superCatPref = getSharedPreferences("selected_super_cat", Context.MODE_PRIVATE);
                                SharedPreferences.Editor edit = superCatPref.edit();
                                edit.putString("super_cat_id", selectedSuperCatId);
                                edit.putString("super_cat_name", selectedSuperCatName);
                                // commit writes the choice synchronously, so it is on disk before
                                // the restarted onCreate reads it.
                                edit.commit();
                                Intent intent = new Intent(LandingPage.this, LandingPage.class);
                                startActivity(intent);
                                finish();
                            }
                        }

                        @Override
                        public void onNothingSelected(AdapterView<?> parent) {

                        }
                    });

            // Parsed after the listener is set but before the loop below, which needs it for the
            // current selection.
            superCatData = gson.fromJson(superCatDataString, new TypeToken<HashMap<String, List<String>>>() {
            }.getType());

            // Walks the stored categories in their stored order and keeps those whose id appears
            // under the selected super category, so tab order follows storage order. For example,
            // stored ids c1, c2, c3 with the list [c3, c1] give tabs c1 then c3. The inner loop
            // does not stop at a match, so an id listed twice is appended twice.
            for (int i = 0; i < size; i++) {
                String catId = sharedPreferences.getString("cat_id_" + i, "");

                for (int j = 0; j < superCatData.get(superCatId).size(); j++) {
                    if (catId.equals(superCatData.get(superCatId).get(j))) {
                        catNameList.add(sharedPreferences.getString("cat_name_" + i, ""));
                        catIdList.add(catId);
                        offers.add(sharedPreferences.getString("offers_" + i,""));
                        catNote.add(sharedPreferences.getString("cat_note_" + i,""));
                        isPreBook.add(sharedPreferences.getString("pre_book_" + i,""));
                        catPreBookMap.put(sharedPreferences.getString("cat_id_" + i, ""), sharedPreferences.getString("pre_book_" + i, ""));
                    }
                }
            }
        } else{
            // Without super categories, every stored category becomes a tab, in index order.
            superCatCard.setVisibility(View.GONE);

            for (int i = 0; i < size; i++) {
                catNameList.add(sharedPreferences.getString("cat_name_" + i,""));
                catIdList.add(sharedPreferences.getString("cat_id_" + i,""));
                offers.add(sharedPreferences.getString("offers_" + i,""));
                catNote.add(sharedPreferences.getString("cat_note_" + i,""));
                isPreBook.add(sharedPreferences.getString("pre_book_" + i,""));
                catPreBookMap.put(sharedPreferences.getString("cat_id_" + i, ""), sharedPreferences.getString("pre_book_" + i, ""));
            }
        }

        // The adapter keeps the id and name lists, while getItem reads offers, catNote and
        // isPreBook from the activity by the same index.
        mTabsAdapter = new TabsAdapter(getSupportFragmentManager(), catIdList, catNameList);
        mViewPager.setAdapter(mTabsAdapter);

        /*
        Set Status Bar Color
         */
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Colouring the status bar needs the system-bar-backgrounds flag and API 21 or later.
            // Older devices only get the card colour, set through setCardBackgroundColor.
            Window window = this.getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(Color.parseColor(headerColor));
            minOrderCard.setBackgroundColor(Color.parseColor(headerColor));

        } else{
            minOrderCard.setCardBackgroundColor(Color.parseColor(headerColor));
        }


        minOrderMsg = (TextView) findViewById(R.id.landing_page_min_order_amt);


        /*
        Set min Order msg
         */
        if (minOrderAmount.equals("0") && freeDeliveryAmount.equals("0")) {
            // The first matching branch chooses the message. For example, a minimum of 0 with a
            // free-delivery amount of 0 means every order is free.
            minOrderMsg.setText("We deliver all orders for free regardless of the order amount");
        } else if (minOrderAmount.equals("0") && Integer.parseInt(freeDeliveryAmount) > Integer.parseInt(minOrderAmount)) {
            // A minimum of 0 with a free threshold above it, for example 0 and 500: orders below
            // 500 pay deliveryCharge, and orders above 500 are free.
            minOrderMsg.setText("We deliver orders below " + freeDeliveryAmount + " for a nominal delivery charge of Rs. " + deliveryCharge + ". Orders above " + freeDeliveryAmount + " are delivered for free");
        } else if (freeDeliveryAmount.equals(minOrderAmount)) {
            // Equal amounts other than 0 and 0, for example 300 and 300, mean only orders above
            // 300 are delivered, and all of them for free.
            minOrderMsg.setText("We deliver all orders above " + freeDeliveryAmount + " for free");
        } else if (Integer.parseInt(minOrderAmount) > 0 && Integer.parseInt(freeDeliveryAmount) > Integer.parseInt(minOrderAmount)) {
            // A positive minimum below the free threshold, for example 200 and 500: orders above
            // 200 pay the charge, and orders above 500 are free.
            minOrderMsg.setText("We deliver orders above " + minOrderAmount + " for a nominal delivery charge of Rs. " + deliveryCharge + ". Orders above " + freeDeliveryAmount + " are delivered for free");
        } else {
            // Any other combination, such as a minimum of 500 with a threshold of 200, shows no
            // message at all.
            minOrderCard.setVisibility(View.GONE);
        }

        /*
        set footer color
         */
        footer.setBackgroundColor(Color.parseColor(headerColor));

        // The up indicator is replaced with a menu icon, and onOptionsItemSelected turns its click
        // into a drawer toggle.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_menu_white_24dp);
        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);

        NavigationView navigationView = (NavigationView) findViewById(R.id.navigation);
        // The home entry, which returns to SubVendors, is shown only when sub-vendors exist.
        if (subVendorExist.equals("0")) {
            navigationView.getMenu().findItem(R.id.home).setVisible(false);
        } else {
            navigationView.getMenu().findItem(R.id.home).setVisible(true);
        }
        // Most entries start another activity and finish this one, so coming back needs a fresh
        // LandingPage. Several pass "history" = "LandingPage" so the target knows where it came
        // from.
        navigationView.setNavigationItemSelectedListener(new NavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(MenuItem menuItem) {
                switch (menuItem.getItemId()) {
                    case (R.id.home): {
                        Intent intent = new Intent(LandingPage.this, SubVendors.class);
                        startActivity(intent);
                        finish();
                        drawerLayout.closeDrawers();
                    }
                    break;

                    case (R.id.about_this_app): {
                        Intent intent = new Intent(LandingPage.this, AboutApp.class);
                        startActivity(intent);
                        finish();
                    }
                    break;

                    case (R.id.about_us): {
                        Intent intent = new Intent(LandingPage.this, AboutUs.class);
                        intent.putExtra("history", "LandingPage");
                        startActivity(intent);
                        finish();
                        drawerLayout.closeDrawers();
                    }
                    break;

                    case (R.id.offers): {
                        Intent intent = new Intent(LandingPage.this, Offers.class);
                        intent.putExtra("history", "LandingPage");
                        startActivity(intent);
                        finish();
                    }
                    break;
                    case (R.id.contact_us): {
                        Intent intent = new Intent(LandingPage.this, ContactUS.class);
                        intent.putExtra("history", "LandingPage");
                        startActivity(intent);
                        finish();
                        drawerLayout.closeDrawers();
                    }
                    break;

                    // The profile opens only once user_data holds a "name". Otherwise a dialog
                    // explains that the profile is created with the first order.
                    case (R.id.my_profile): {
                        SharedPreferences sharedPreferences = getSharedPreferences("user_data", Context.MODE_PRIVATE);
                        if (sharedPreferences.contains("name")) {

                            Intent intent = new Intent(LandingPage.this, UserProfile.class);
                            intent.putExtra("history", "LandingPage");
                            startActivity(intent);
                            finish();
                        }
                        else {
                            AlertDialog.Builder exit = new AlertDialog.Builder(LandingPage.this,R.style.AppCompatAlertDialogStyle);

                            exit.setMessage("Hey!!! It seems you don't have a profile yet. Go ahead and fill your cart. Your profile will automatically get created when you place your first order.");
                            exit.setPositiveButton("OK", new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog,int id) {

                                    dialog.cancel();
                                }

                            });

                            exit.show();

                            drawerLayout.closeDrawers();
                        }

                    }
                    break;

                    // Sharing opens a chooser and keeps this activity alive, unlike the other
                    // entries.
                    case (R.id.spread_the_word): {
                        Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                        shareIntent.setType("text/plain");

                        shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, getResources().getString(R.string.spread_the_word_msg));
                        startActivity(Intent.createChooser(shareIntent, "Share Via"));
                        drawerLayout.closeDrawers();
                    }
                    break;

                    // Past orders are reachable only when user_data holds an "email".
                    case (R.id.my_orders): {
                        SharedPreferences sharedPreferences = getSharedPreferences("user_data", Context.MODE_PRIVATE);
                        if (sharedPreferences.contains("email")) {
                            Intent intent = new Intent(LandingPage.this, UserOrderDetails.class);
                            intent.putExtra("history", "LandingPage");
                            startActivity(intent);
                            finish();
                            drawerLayout.closeDrawers();
                        }
                        else{
                            AlertDialog.Builder exit = new AlertDialog.Builder(LandingPage.this, R.style.AppCompatAlertDialogStyle);

                            exit.setMessage("No orders found.");
                            exit.setPositiveButton("OK", new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int id) {

                                    dialog.cancel();
                                }

                            });

                            exit.show();
                            drawerLayout.closeDrawers();
                        }
                    }
                    break;

                    // Exit asks for confirmation first, and only the positive button finishes the
                    // activity.
                    case (R.id.exit): {
                        AlertDialog.Builder exit=new AlertDialog.Builder(LandingPage.this,R.style.AppCompatAlertDialogStyle);
                        exit.setMessage("Are you sure you want to exit?");
                        exit.setCancelable(false);
                        exit.setPositiveButton("ok", new DialogInterface.OnClickListener() {

                            public void onClick(DialogInterface dialog,int id) {

                                dialog.cancel();
                                finish();
                            }
                        });
                        exit.setNegativeButton("cancel", new DialogInterface.OnClickListener() {

                            public void onClick(DialogInterface dialog,int id) {
                                dialog.cancel();
                            }
                        });

                        exit.show();

                        drawerLayout.closeDrawers();
                    }
                    break;
                    default:

                        break;
                }
                return true;
            }
        });

        // Builds one tab per adapter page, using getPageTitle for the labels.
        tabLayout.setupWithViewPager(mViewPager);

        // This listener records the tab in the static currentPage and moves the pager to it, so
        // currentPage tracks taps on the tab strip.
        tabLayout.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                currentPage = tab.getPosition();
                mViewPager.setCurrentItem(currentPage);

            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });


        /*
        Set bottom layout properties
         */

        itemCounter.setBackground(new ColorDrawable(Color.parseColor(headerColor)));
        // The bottom bar buttons use the header colour for their backgrounds and the button text
        // colour for their text, like the toolbar below.
        itemCounter.setTextColor(Color.parseColor(buttonTextColor));
        itemCounter.setGravity(Gravity.CENTER);
        proceedButton.setBackground(new ColorDrawable(Color.parseColor(headerColor)));
        proceedButton.setTextColor(Color.parseColor(buttonTextColor));
        proceedButton.setGravity(Gravity.CENTER);

        /*set title color*/
        Spannable text = new SpannableString(getSupportActionBar().getTitle());
        // The title is wrapped in a span so it can take the configured text colour.
        text.setSpan(new ForegroundColorSpan(Color.parseColor(buttonTextColor)), 0, text.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        getSupportActionBar().setTitle(text);

        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor(headerColor)));
        getSupportActionBar().setStackedBackgroundDrawable(new ColorDrawable(Color.parseColor(headerColor)));
        getSupportActionBar().setSplitBackgroundDrawable(new ColorDrawable(Color.parseColor(headerColor)));
        bottomLayout.setBackgroundColor(Color.parseColor(headerColor));
        // Runs after the adapter is attached so the restored or reset tab index can be applied.
        mViewPager.setCurrentItem(currentPage);


        View header = navigationView.getHeaderView(0);
        LinearLayout drawerLayout = (LinearLayout) header.findViewById(R.id.drawer_header_layout);

    }

    @Override
    public void onClick(View view) {
        // The hide button only closes the minimum-order card. Every other view routed here is
        // treated as the proceed button.
        if (view.getId() == R.id.hide) {
            minOrderCard.setVisibility(View.GONE);
        } else {
            try {
                Gson gson = new Gson();

                SharedPreferences sharedPreferences = getSharedPreferences("cart_items", Context.MODE_PRIVATE);
                String cartOldItemsString = sharedPreferences.getString("cartItemsString", "");

                Type cartOldItemsType = new TypeToken<Map<String, Map<String, String>>>() {
                }.getType();

                // An empty stored string parses to null, so the size check throws and the catch
                // shows the same empty-cart message as a map with no entries.
                Map<String, Map<String, String>> cartOldItems = gson.fromJson(cartOldItemsString, cartOldItemsType);

                if (cartOldItems.size() == 0) {
                    showSnackBar("Your cart is empty. Please add some items.");
                } else {
                    // MyBasket opens only when the cart has at least one entry, and this screen is
                    // finished on the way.
                    Intent intent = new Intent(this, MyBasket.class);
                    startActivity(intent);
                    finish();
                }
            } catch (Exception e) {
                showSnackBar("Your cart is empty. Please add some items.");
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The toolbar's home button toggles the navigation drawer.
            case android.R.id.home: {
                if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
                    drawerLayout.closeDrawers();
                } else {
                    drawerLayout.openDrawer(GravityCompat.START);
                }
            }
            break;

            // Search opens in its own activity and this one finishes.
            case R.id.menu_item_search: {
                Intent intent = new Intent(LandingPage.this, SearchItems.class);
                startActivity(intent);
                finish();
            }


            break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {

        // Back first closes an open drawer. Then, in order, it handles sub-vendor mode,
        // super-category mode, and finally an exit confirmation.
        if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.closeDrawers();
        }else if (subVendorExist.equals("1")) {
            try {
                Gson gson = new Gson();
                final SharedPreferences sharedPreferences = getSharedPreferences("cart_items", Context.MODE_PRIVATE);
                final SharedPreferences.Editor edit = sharedPreferences.edit();
                String cartOldItemsString = sharedPreferences.getString("cartItemsString", "");

                Type cartOldItemsType = new TypeToken<Map<String, Map<String, String>>>() {
                }.getType();

                // A missing cart string parses to null, so size() throws and the catch goes
                // straight to SubVendors without asking.
                Map<String, Map<String, String>> cartOldItems = gson.fromJson(cartOldItemsString, cartOldItemsType);
                // Leaving for SubVendors with items in the cart needs confirmation. Confirming
                // removes "cartItemsString" before navigating, so the cart does not carry over to
                // another vendor.
                if (cartOldItems.size() != 0) {
                    AlertDialog.Builder exit = new AlertDialog.Builder(LandingPage.this,R.style.AppCompatAlertDialogStyle);
                    exit.setMessage("Going back Will clear your cart. Are you sure you want to go back?");
                    exit.setCancelable(false);
                    exit.setPositiveButton("ok", new DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface dialog,int id) {

                            dialog.cancel();
                            edit.remove("cartItemsString");
                            edit.commit();
                            Intent intent = new Intent(LandingPage.this, SubVendors.class);
                            startActivity(intent);
                            finish();


                        }
                    });
                    exit.setNegativeButton("cancel", new DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface dialog,int id) {
                            dialog.cancel();
                        }
                    });

                    exit.show();

                } else {
                    Intent intent = new Intent(LandingPage.this, SubVendors.class);
                    startActivity(intent);
                    finish();

                }
            } catch (Exception e) {
                Intent intent = new Intent(LandingPage.this, SubVendors.class);
                startActivity(intent);
                finish();
            }
        }else if(superCategoryEnabled.equals("1")){
            // With super categories on, back returns to the super category chooser rather than
            // exiting.
            Intent intent = new Intent(LandingPage.this, SuperCategory.class);
            startActivity(intent);
            finish();
        } else {

            AlertDialog.Builder exit = new AlertDialog.Builder(LandingPage.this,R.style.AppCompatAlertDialogStyle);
            exit.setMessage("Are you sure you want to exit?");
            exit.setCancelable(false);
            exit.setPositiveButton("ok", new DialogInterface.OnClickListener() {

                public void onClick(DialogInterface dialog,int id) {

                    dialog.cancel();
                    finish();


                }
            });
            exit.setNegativeButton("cancel", new DialogInterface.OnClickListener() {

                public void onClick(DialogInterface dialog,int id) {
                    dialog.cancel();
                }
            });

            exit.show();
        }
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // A released back key is routed to the same back handling.
            onBackPressed();
        }
        return false;
    }

    @Override
    public boolean onMenuOpened(int featureId, Menu menu) {
        super.onMenuOpened(featureId, menu);
        return false;
    }

    /**
     * Only checks that an active network object exists; no request is made.
     */
    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.landing_page_menu, menu);
        return true;
    }

    /**
     * Mapping of each tab position to it's corresponding fragment class
     */

    private class TabsAdapter extends android.support.v4.app.FragmentStatePagerAdapter {

        /**
         * Category ids, one per page. Index i lines up with catName and with the activity's
         * offers, catNote and isPreBook lists.
         */
        ArrayList<String> list;
        ArrayList<String> catName;

        public TabsAdapter(android.support.v4.app.FragmentManager fm, ArrayList<String> list, ArrayList<String> catName) {
            super(fm);
            this.list = list;
            this.catName = catName;

        }

        /**
         * Each call builds a new fragment whose arguments carry its category id, offer text, note
         * and pre-book flag. The state pager adapter can destroy and recreate pages while the user
         * swipes, and the arguments let the fragment rebuild itself from the bundle alone.
         */
        @Override public android.support.v4.app.Fragment getItem(int index) {
            Bundle bundle = new Bundle();
            Fragment fragment;
            bundle.putString("cat_id", list.get(index));
            bundle.putString("offerText",offers.get(index));
            bundle.putString("catNote",catNote.get(index));
            bundle.putString("pre_book", isPreBook.get(index));
            fragment = new ItemListView();

            fragment.setArguments(bundle);
            return fragment;
        }
        @Override
        public int getCount() {
            // The page count equals the number of category ids, so the parallel lists must be at
            // least this long.
            return list.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return catName.get(position);
        }
    }

    /**
     * Lists one category's items. It reads the catalogue from the activity's static fields, so the
     * activity's onCreate must have loaded them first.
     */
    public static class ItemListView extends android.support.v4.app.Fragment {

        RecyclerView mRecyclerView;
        RecyclerView.Adapter mAdapter;
        RecyclerView.LayoutManager mLayoutManager;
        String catId;
        String offerText;
        String catNote;
        String preBook;
        CardView offerCard;
        CardView catNoteCard;

        /**
         * Fragments need a public no-argument constructor so the framework can recreate them.
         * Their state comes back through the arguments bundle.
         */
        public ItemListView() {
        }

        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            this.catId = this.getArguments().getString("cat_id");
            this.offerText = this.getArguments().getString("offerText");
            this.catNote = this.getArguments().getString("catNote");
            this.preBook = this.getArguments().getString("pre_book");
            View root = inflater.inflate(R.layout.landing_page_fragment, container, false);

            List<Data> data = new ArrayList<>();
            TextView offerHead = (TextView) root.findViewById(R.id.offer_heading);
            TextView note = (TextView) root.findViewById(R.id.cat_note);
            offerCard = (CardView) root.findViewById(R.id.offer_card);
            catNoteCard = (CardView) root.findViewById(R.id.cat_note_card);
            offerHead.setText(this.offerText);
            note.setText(this.catNote);

            // The offer and note cards are hidden when their text is empty, so a category without
            // them shows only the item list.
            if(this.offerText.equals("")){
                offerCard.setVisibility(View.GONE);
            }

            if(this.catNote.equals("")){
                catNoteCard.setVisibility(View.GONE);
            }

            // Reconciles the stored cart with the catalogue every time a page is built. Items
            // found in no category are dropped. When stock handling is on, an item whose available
            // quantity is zero is dropped too. The kept entries are written back unchanged.
            Gson gson = new Gson();
            final SharedPreferences prefs = this.getActivity().getApplicationContext().getSharedPreferences("cart_items", Context.MODE_PRIVATE);
            String cartItemsString = prefs.getString("cartItemsString", "");
            Type type = new TypeToken<Map<String, Map<String, String>>>() {
            }.getType();
            Map<String, Map<String, String>> cartOldItems = gson.fromJson(cartItemsString, type);
            Map<String,Map<String,String>> tempCartOldItems= new HashMap<>() ;
            if (cartOldItems != null) {
                for(String itemId: cartOldItems.keySet()){
                    boolean cartItemExists=false;
                    String itemQty="0";
                    for(String categoryId: allCatItems.keySet()){
                        for(String itemIdInAllCat: allCatItems.get(categoryId).get("item_id")){
                            if(itemIdInAllCat.equals(itemId)){
                                if(availableQuantityEnabled.equals("1")){
                                    // With stock handling on, the clamped quantity only decides
                                    // whether the entry stays; the stored entry keeps its original
                                    // quantity. For example, a cart quantity of 3 with 2 available
                                    // gives "2" and is kept, while a cart quantity of 1 with 0
                                    // available gives "0" and is dropped.
                                    if(Float.parseFloat(cartOldItems.get(itemId).get("item_qty")) > Float.parseFloat(individualItem.get(itemId).get("available_item_quantity"))){
                                        itemQty=individualItem.get(itemId).get("available_item_quantity");
                                    }else{
                                        itemQty=cartOldItems.get(itemId).get("item_qty");
                                    }
                                }else{
                                    // Without stock handling, finding the id in any category is
                                    // enough to keep the entry.
                                    cartItemExists=true;
                                }
                                break;
                            }
                        }
                        // This check runs once per category. An item is kept as soon as one
                        // category has it, and the loop then breaks out to the next cart item.
                        if(cartItemExists==true){
                            tempCartOldItems.put(itemId,cartOldItems.get(itemId));
                            break;
                        }else{
                            if(Float.parseFloat(itemQty)!=0.0){
                                tempCartOldItems.put(itemId,cartOldItems.get(itemId));
                                break;
                            }
                        }
                    }
                }
                // The trimmed map replaces the stored cart, and apply writes it in the background.
                cartOldItems=tempCartOldItems;
                String cartOldItemsString = gson.toJson(cartOldItems);
                prefs.edit().putString("cartItemsString", cartOldItemsString).apply();
            }
            // Refreshes the basket counter so it counts the cart after trimming.
            setItemCount();
            // The row count comes from the "item_name" list. The other field lists are read at the
            // same indices and must be at least as long.
            int size = allCatItems.get(this.catId).get("item_name").size();

            /*
            Pick data from cart items
             */

            String itemQty="0";
            Map<String, Map<String, String>> cartItemVariant = null;
            // The chosen-variant map is keyed by item id and holds reg_price, offer_price,
            // variant_name and available_qty. It is parsed only when variants are on and something
            // is stored.
            SharedPreferences preferences = context.getSharedPreferences("cart_items", Context.MODE_PRIVATE);
            String cartItemVariantString = preferences.getString("cartItemVariantString", "");

            if(variantsEnabled.equals("1")){
                if(!cartItemVariantString.isEmpty()){
                    cartItemVariant = gson.fromJson(cartItemVariantString, type);
                }

            }

            // For each row, the quantity comes from the cart and is clamped to stock when stock
            // handling is on. For example, a cart quantity of 5 with 3 available shows 3. When
            // there is no cart at all, itemQty keeps its initial "0".
            for (int i = 0; i < size; i++) {

                 if(cartOldItems!=null){
                     if(cartOldItems.get(allCatItems.get(this.catId).get("item_id").get(i))!=null) {
                         if (availableQuantityEnabled.equals("1")) {
                             if (Float.parseFloat(cartOldItems.get(allCatItems.get(this.catId).get("item_id").get(i)).get("item_qty")) > Float.parseFloat(individualItem.get(allCatItems.get(this.catId).get("item_id").get(i)).get("available_item_quantity"))) {
                                 itemQty = individualItem.get(allCatItems.get(this.catId).get("item_id").get(i)).get("available_item_quantity");
                             } else {
                                 itemQty=cartOldItems.get(allCatItems.get(this.catId).get("item_id").get(i)).get("item_qty");
                             }
                         } else {
                             itemQty=cartOldItems.get(allCatItems.get(this.catId).get("item_id").get(i)).get("item_qty");

                         }
                     }else{
                         itemQty="0";
                     }
                 }

                    String price = allCatItems.get(this.catId).get("item_offer_price").get(i);
                    String regularPrice = allCatItems.get(this.catId).get("item_reg_price").get(i);
                    String itemName = allCatItems.get(this.catId).get("item_name").get(i);
                    String itemId = allCatItems.get(this.catId).get("item_id").get(i);
                    String availableQuantity = allCatItems.get(this.catId).get("available_item_quantity").get(i);

                    // If the item has a chosen variant, its prices and available quantity replace
                    // the catalogue values. The variant name is appended to the item name, for
                    // example "Milk (1 L)".
                    if(variantsEnabled.equals("1")){
                        if(!cartItemVariantString.isEmpty()){
                            if(cartItemVariant.get(itemId)==null){

                            }else{
                                regularPrice = cartItemVariant.get(itemId).get("reg_price");
                                price = cartItemVariant.get(itemId).get("offer_price");
                                itemName = itemName + " (" + cartItemVariant.get(itemId).get("variant_name") + ")";
                                availableQuantity=cartItemVariant.get(itemId).get("available_qty");
                            }

                        }
                    }

                    String pcPerUnitString = "";
                    // Builds a caption such as "6pc / kg" from pieces_per_unit and item_unit. The
                    // category must have an entry in pcPerUnitEnabled.
                    if (pcPerUnitEnabled.get(this.catId).equals("1")) {
                        pcPerUnitString = allCatItems.get(this.catId).get("pieces_per_unit").get(i) + "pc / " + allCatItems.get(this.catId).get("item_unit").get(i);
                    } else {
                        pcPerUnitString = "";
                    }


                    // rp becomes the struck-through regular price only when there is a real offer.
                    // For example, offer 99 and regular 120 show 99 with 120 struck out, while
                    // offer 0 and regular 120 show 120 alone. The offer slot therefore always
                    // holds the price the customer pays.
                    String rp = "";
                    //if offer price is zero than display same as regularPrice
                    if (Float.parseFloat(price) == 0) {
                        price = regularPrice;
                    } else {
                        rp = regularPrice;
                    }
                    // The unit is stored with a " / " prefix so it can be shown directly after the
                    // price.
                    data.add(new Data(itemName,
                            rp,
                            " / " + allCatItems.get(this.catId).get("item_unit").get(i),
                            itemQty,
                            allCatItems.get(this.catId).get("item_purchase_unit").get(i),
                            price,
                            allCatItems.get(this.catId).get("item_id").get(i),
                            allCatItems.get(this.catId).get("item_img_url").get(i),
                            pcPerUnitString,
                            this.catId,
                            allCatItems.get(this.catId).get("veg_non_veg_status").get(i),
                            availableQuantity
                            )
                    );

            }

            // The adapter owns the row list, and the click handlers update rows in it.
            mAdapter = new MyAdapter(data);

            mRecyclerView = (RecyclerView) root.findViewById(R.id.my_recycler_view);
            // The list size does not change from item updates, so RecyclerView can skip
            // re-measuring.
            mRecyclerView.setHasFixedSize(true);

            // The column count is the screen width in dp divided by 180, truncated. For example,
            // 1080 px at density 3 is 360 dp, which gives 2 columns.
            if(itemView.equals("grid")){
                DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
                float dpWidth = displayMetrics.widthPixels / displayMetrics.density;
                int noOfColumns = (int) (dpWidth / 180);
                mLayoutManager = new GridLayoutManager(context, noOfColumns);
                mRecyclerView.setLayoutManager(mLayoutManager);
                mRecyclerView.setAdapter(mAdapter);
                mAdapter.notifyDataSetChanged();
                // The field is normalised to exactly "grid" or "list" because MyAdapter compares
                // it with "list" when choosing a row layout.
                itemView="grid";


            }else{
                mLayoutManager = new LinearLayoutManager(context);
                mRecyclerView.setLayoutManager(mLayoutManager);
                mRecyclerView.setAdapter(mAdapter);
                mAdapter.notifyDataSetChanged();
                itemView = "list";
            }

            return root;
        }
    }

    /**
     * One displayed row. Every field is the text as shown: itemPrice is the struck-through regular
     * price or "", itemOfferPrice is the price paid, and itemQty is a decimal string.
     */
    public static class Data {
        public String itemName;
        public String itemPrice;
        public String itemUnit;
        public String itemQty;
        public String itemPurchaseUnit;
        public String itemOfferPrice;
        public String itemId;
        public String imageUrl;
        public String pcPerunit;
        public String catId;
        public String vegNonVeg;
        public String availableQuantity;

        public Data(String itemName, String itemPrice, String itemUnit, String itemQty, String itemPurchaseUnit
                , String itemOfferPrice, String itemId, String imageUrl, String pcPerunit, String catId, String vegNonVeg, String availableQuantity) {
            this.itemName = itemName;
            this.itemPrice = itemPrice;
            this.itemUnit = itemUnit;
            this.itemQty = itemQty;
            this.itemPurchaseUnit = itemPurchaseUnit;
            this.itemOfferPrice = itemOfferPrice;
            this.itemId = itemId;
            this.imageUrl = imageUrl;
            this.pcPerunit = pcPerunit;
            this.catId = catId;
            this.vegNonVeg = vegNonVeg;
            this.availableQuantity=availableQuantity;
        }

    }

    public static class MyAdapter extends RecyclerView.Adapter<MyAdapter.ViewHolder> {

        /**
         * The same list the fragment built. The handlers write updated quantities back into it so
         * rebinding shows the latest value.
         */
        private List<Data> mDataset;

        public MyAdapter(List<Data> myDataset) {
            mDataset = myDataset;
        }

        /**
         * Inserts a row and tells RecyclerView only about that one position.
         */
        public void add(int position, Data item) {
            mDataset.add(position, item);
            notifyItemInserted(position);
        }

        public void remove(String item) {
            int position = mDataset.indexOf(item);
            mDataset.remove(position);
            notifyItemRemoved(position);
        }

        @Override
        public MyAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            MyAdapter.ViewHolder vh;// create a new view
            // The "list" layout and the grid layout must both contain every id that ViewHolder
            // looks up.
            if(itemView.equals("list")) {

                View v = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.landing_page_listitem, parent, false);
                vh = new ViewHolder(v);
            } else{
                View v = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.grid_list_item, parent, false);
                vh = new ViewHolder(v);
            }
            return vh;
        }


        @Override
        public void onBindViewHolder(final MyAdapter.ViewHolder holder, final int position) {

            // "0.##" drops trailing zeros. For example, 2.50 shows as "2.5" and 3.0 as "3".
            DecimalFormat REAL_FORMATTER = new DecimalFormat("0.##");
            // The item id, category id and image URL are kept in hidden TextViews, and the click
            // handlers read them back from the holder rather than from the row list.
            holder.itemId.setVisibility(View.INVISIBLE);
            holder.itemName.setText(mDataset.get(position).itemName);
            holder.itemPrice.setText(mDataset.get(position).itemPrice);
            holder.itemUnit.setText(mDataset.get(position).itemUnit);
            holder.itemQty.setText(REAL_FORMATTER.format(Float.parseFloat(mDataset.get(position).itemQty)));
            holder.itemPurchaseUnit.setText(mDataset.get(position).itemPurchaseUnit);
            holder.itemOfferPrice.setText(mDataset.get(position).itemOfferPrice);
            holder.itemId.setText(mDataset.get(position).itemId);
            holder.imageUrl.setText(mDataset.get(position).imageUrl);
            holder.pcPerunit.setText(mDataset.get(position).pcPerunit);
            holder.catId.setText(mDataset.get(position).catId);

            // Code "1" shows the veg icon, "2" non-veg and "3" egg. "0" and any other value leave
            // the icon space invisible.
            if (mDataset.get(position).vegNonVeg.equals("0")) {
                holder.vegNonVegImg.setVisibility(View.INVISIBLE);
            } else if (mDataset.get(position).vegNonVeg.equals("1")) {
                holder.vegNonVegImg.setVisibility(View.VISIBLE);
                holder.vegNonVegImg.setImageResource(R.drawable.veg);
            } else if (mDataset.get(position).vegNonVeg.equals("2")) {
                holder.vegNonVegImg.setVisibility(View.VISIBLE);
                holder.vegNonVegImg.setImageResource(R.drawable.non_veg);
            } else if (mDataset.get(position).vegNonVeg.equals("3")) {
                holder.vegNonVegImg.setVisibility(View.VISIBLE);
                holder.vegNonVegImg.setImageResource(R.drawable.egg);
            } else{
                holder.vegNonVegImg.setVisibility(View.INVISIBLE);
            }

            // With no offer the regular price is empty, so the struck-through view is removed from
            // the layout.
            if (holder.itemPrice.getText().toString().equals("")) {
                holder.itemPrice.setVisibility(View.GONE);
            } else {
                holder.itemPrice.setVisibility(View.VISIBLE);
            }

            // Images load only when itemImageStatus is "true" and a URL exists, with the launcher
            // icon shown until the image arrives.
            if (itemImageStatus.equals("true")) {
                if (!holder.imageUrl.getText().toString().equals("")) {
                    try {
                        Picasso.with(context).load(holder.imageUrl.getText().toString()).placeholder(R.mipmap.ic_launcher).into(holder.itemImage);
                    } catch (Exception e) {
                        Picasso.with(context).load(holder.imageUrl.getText().toString()).placeholder(R.mipmap.ic_launcher).into(holder.itemImage);

                    }
                }
            } else {
                holder.itemImage.setVisibility(View.GONE);
            }

            if (holder.pcPerunit.getText().toString().equals("")) {
                holder.pcPerunit.setVisibility(View.GONE);
            }

            // A row with an empty name hides its prices, quantity and steppers.
            if (holder.itemName.getText().toString().equals("")) {
                holder.itemName.setVisibility(View.GONE);
                holder.itemPrice.setVisibility(View.GONE);
                holder.itemUnit.setVisibility(View.GONE);
                holder.itemQty.setVisibility(View.GONE);
                holder.itemPurchaseUnit.setVisibility(View.GONE);
                holder.itemOfferPrice.setVisibility(View.GONE);
                holder.rsText.setVisibility(View.GONE);
                holder.pcPerunit.setVisibility(View.GONE);
                holder.increase.setVisibility(View.GONE);
                holder.decrease.setVisibility(View.GONE);
            }



            // The regular price is always drawn struck through, because it only has text when a
            // lower offer price exists.
            holder.itemPrice.setPaintFlags(holder.itemPrice.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);

            holder.itemName.setTextColor(Color.parseColor(textColor));

               // With stock handling on, a row with zero or negative available quantity swaps the
               // quantity controls for the sold-out image. Every other case shows the controls.
               if(availableQuantityEnabled.equals("1")){
                   if(Float.parseFloat(mDataset.get(position).availableQuantity) <= 0){
                       holder.itemQty.setVisibility(View.GONE);
                       holder.itemPurchaseUnit.setVisibility(View.GONE);
                       holder.increase.setVisibility(View.GONE);
                       holder.decrease.setVisibility(View.GONE);
                       holder.soldOutImg.setVisibility(View.VISIBLE);
                   } else{
                       holder.itemQty.setVisibility(View.VISIBLE);
                       holder.itemPurchaseUnit.setVisibility(View.VISIBLE);
                       holder.increase.setVisibility(View.VISIBLE);
                       holder.decrease.setVisibility(View.VISIBLE);
                       holder.soldOutImg.setVisibility(View.GONE);
                   }

               } else{
                   holder.itemQty.setVisibility(View.VISIBLE);
                   holder.itemPurchaseUnit.setVisibility(View.VISIBLE);
                   holder.increase.setVisibility(View.VISIBLE);
                   holder.decrease.setVisibility(View.VISIBLE);
                   holder.soldOutImg.setVisibility(View.GONE);
               }

            // The image, both prices, the name and the options button all open ItemDescription,
            // but only when the item has a non-empty description. The item id, the current tab and
            // the category's pre-book flag are passed along, and this activity is finished.
            holder.itemImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    String des=individualItem.get(holder.itemId.getText().toString()).get("item_description");
                    if(!des.equals("") && !des.equals(null)) {
                        Intent intent = new Intent(context, ItemDescription.class);
                        intent.putExtra("itemId", holder.itemId.getText().toString());
                        intent.putExtra("page", currentPage);
                        intent.putExtra("preBook", catPreBookMap.get(holder.catId.getText().toString()));
                        ((Activity) context).startActivity(intent);
                        ((Activity) context).finish();
                    }
                }
            });

            holder.itemOfferPrice.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    String des=individualItem.get(holder.itemId.getText().toString()).get("item_description");
                    if(!des.equals("") && !des.equals(null)) {
                        Intent intent = new Intent(context, ItemDescription.class);
                        intent.putExtra("itemId", holder.itemId.getText().toString());
                        intent.putExtra("page", currentPage);
                        intent.putExtra("preBook", catPreBookMap.get(holder.catId.getText().toString()));
                        ((Activity) context).startActivity(intent);
                        ((Activity) context).finish();
                    }
                }
            });

            holder.itemPrice.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    String des=individualItem.get(holder.itemId.getText().toString()).get("item_description");
                    if(!des.equals("") && !des.equals(null)) {
                        Intent intent = new Intent(context, ItemDescription.class);
                        intent.putExtra("itemId", holder.itemId.getText().toString());
                        intent.putExtra("page", currentPage);
                        intent.putExtra("preBook", catPreBookMap.get(holder.catId.getText().toString()));
                        ((Activity) context).startActivity(intent);
                        ((Activity) context).finish();
                    }
                }
            });

            holder.itemName.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    String des = individualItem.get(holder.itemId.getText().toString()).get("item_description");
                    if (!des.equals("") && !des.equals(null)) {
                        Intent intent = new Intent(context, ItemDescription.class);
                        intent.putExtra("itemId", holder.itemId.getText().toString());
                        intent.putExtra("page", currentPage);
                        intent.putExtra("preBook", catPreBookMap.get(holder.catId.getText().toString()));
                        context.startActivity(intent);
                        ((Activity) context).finish();
                    }
                }

            });

            // With variants on, an in-stock item that has variants gets a green options button. A
            // variant item without that is marked INVISIBLE so its space is kept, and with
            // variants off the button is removed from the layout.
            if(variantsEnabled.equals("1") && itemVariants.get(holder.itemId.getText()).keySet().size()>0 && holder.increase.getVisibility() == View.VISIBLE) {
                holder.options.setVisibility(View.VISIBLE);
                holder.options.setBackgroundColor(Color.parseColor(context.getString(R.string.green)));
                holder.options.setTextColor(Color.parseColor(buttonTextColor));
            }else if(variantsEnabled.equals("1")){
                holder.options.setVisibility(View.INVISIBLE);
            }else{
                holder.options.setVisibility(View.GONE);
            }


            holder.options.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    String des = individualItem.get(holder.itemId.getText().toString()).get("item_description");
                    if (!des.equals("") && !des.equals(null)) {
                        Intent intent = new Intent(context, ItemDescription.class);
                        intent.putExtra("itemId", holder.itemId.getText().toString());
                        intent.putExtra("page", currentPage);
                        intent.putExtra("preBook", catPreBookMap.get(holder.catId.getText().toString()));
                        context.startActivity(intent);
                        ((Activity) context).finish();
                    }
                }

            });



            // Raises the quantity. From 0 it jumps to min_qty; otherwise it adds step_increment,
            // which is treated as 1 when "0" or "". For example, min 0.5 and step 0.25 give 0 →
            // 0.5 → 0.75.
            holder.increase.setOnClickListener(new android.view.View.OnClickListener() {
                @Override
                public void onClick(android.view.View view) {
                    Map<String, Map<String, String>> cartItems = new HashMap<>();
                    SharedPreferences preferences = context.getSharedPreferences("cart_items", Context.MODE_PRIVATE);
                    SharedPreferences.Editor edit = preferences.edit();
                    // Taken from the row, so it is the chosen variant's available quantity when a
                    // variant was substituted.
                    float availableQty = Float.parseFloat(mDataset.get(position).availableQuantity);
                    String msg="You have reached max limit available for this item.";

                    Gson gson = new Gson();
                    String cartItemsStringCopy = preferences.getString("cartItemsString", "");
                    Type type = new TypeToken<Map<String, Map<String, String>>>() {
                    }.getType();
                    String step_increment = individualItem.get(holder.itemId.getText().toString()).get("step_increment");
                    String minQ = individualItem.get(holder.itemId.getText().toString()).get("min_qty");
                    String offerPrice = holder.itemOfferPrice.getText().toString();
                    String regularPrice = holder.itemPrice.getText().toString();
                    String itemUnit = holder.itemUnit.getText().toString();
                    String itemPurchaseUnit = holder.itemPurchaseUnit.getText().toString();
                    String itemName = holder.itemName.getText().toString();
                    String itemId = holder.itemId.getText().toString();
                    String catId = holder.catId.getText().toString();
                    // The current quantity is read from the displayed text, which the bind step
                    // and the handlers keep in "0.##" form.
                    float currentQty = Float.parseFloat(holder.itemQty.getText().toString());
                    if (step_increment.equals("0") || step_increment.equals("")) {
                        step_increment = "1";
                    }
                    float newQTy =0.0f;

                    if (currentQty == 0.0 ) {
                        newQTy = Float.parseFloat(minQ);
                    } else{
                        newQTy =  currentQty + Float.parseFloat(step_increment);
                    }

                    // An empty cart string means nothing is stored yet. The item is added to a
                    // fresh map without any pre-book check.
                    if (cartItemsStringCopy.equals("")) {
                        if(availableQuantityEnabled.equals("1")) {
                            // An increase beyond available stock is refused with a snackbar, and
                            // the displayed quantity stays as it was.
                            if (newQTy <= availableQty) {
                                if (currentQty == 0.0) {
                                    holder.itemQty.setVisibility(View.VISIBLE);
                                }

                                // The line total uses the displayed paying price. For example, 1.5
                                // × 40 gives 60, and addRemoveProductToCart stores it formatted as
                                // "60".
                                float total = newQTy * Float.parseFloat(offerPrice);
                                DecimalFormat REAL_FORMATTER = new DecimalFormat("0.##");
                                holder.itemQty.setText(REAL_FORMATTER.format(newQTy));

                                addRemoveProductToCart(itemName, itemId, catId, holder.itemQty.getText().toString(), offerPrice, regularPrice, itemUnit, itemPurchaseUnit, total, cartItems);
                            }else{
                                Snackbar.make(coordinatorLayout,msg,Snackbar.LENGTH_LONG).show();
                            }

                        }else {
                            if (currentQty == 0.0) {
                                holder.itemQty.setVisibility(View.VISIBLE);
                            }

                            float total = newQTy * Float.parseFloat(offerPrice);
                            DecimalFormat REAL_FORMATTER = new DecimalFormat("0.##");
                            holder.itemQty.setText(REAL_FORMATTER.format(newQTy));

                            addRemoveProductToCart(itemName, itemId, catId, holder.itemQty.getText().toString(), offerPrice, regularPrice, itemUnit, itemPurchaseUnit, total, cartItems);
                        }

                    } else {
                            // From here the existing cart is parsed, and new entries are merged
                            // into it.
                            cartItems = gson.fromJson(cartItemsStringCopy, type);
                        // Items from a pre-book category follow a one-category rule. The
                        // category's id must be in catPreBookMap.
                        if (catPreBookMap.get(holder.catId.getText().toString()).equals("1")) {
                            boolean containPreBookCat = false;
                            boolean containsOnlyNonPreBookCategories = true;
                            boolean containsAnotherPreBookCat = false;

                            // A non-empty unique_cat_id marks a pre-book entry. The scan stops at
                            // the first such entry and records whether it belongs to this item's
                            // category.
                            for (String id : cartItems.keySet()) {
                                if (!cartItems.get(id).get("unique_cat_id").equals("") && cartItems.get(id).get("unique_cat_id").equals(catId)) {
                                    containPreBookCat = true;
                                    containsOnlyNonPreBookCategories = false;
                                    break;
                                } else if (!cartItems.get(id).get("unique_cat_id").equals("") && !cartItems.get(id).get("unique_cat_id").equals(catId)) {
                                    containsAnotherPreBookCat = true;
                                    break;
                                }
                            }

                            // The item is added only if the cart holds no pre-book entry, or its
                            // first pre-book entry comes from this same category. For example, a
                            // cart holding an item from pre-book category P1 refuses additions
                            // from P2.
                            if ((containPreBookCat == true || containsOnlyNonPreBookCategories == true) && containsAnotherPreBookCat == false) {
                                if(availableQuantityEnabled.equals("1")) {
                                    if (newQTy <= availableQty) {
                                        if (currentQty == 0.0) {
                                            holder.itemQty.setVisibility(View.VISIBLE);
                                        }

                                        float total = newQTy * Float.parseFloat(offerPrice);
                                        DecimalFormat REAL_FORMATTER = new DecimalFormat("0.##");
                                        holder.itemQty.setText(REAL_FORMATTER.format(newQTy));

                                        addRemoveProductToCart(itemName, itemId, catId, holder.itemQty.getText().toString(), offerPrice, regularPrice, itemUnit, itemPurchaseUnit, total, cartItems);
                                        setItemCount();
                                    }else{
                                        Snackbar.make(coordinatorLayout,msg,Snackbar.LENGTH_LONG).show();
                                    }

                                }else {
                                    if (currentQty == 0.0) {
                                        holder.itemQty.setVisibility(View.VISIBLE);
                                    }

                                    float total = newQTy * Float.parseFloat(offerPrice);
                                    DecimalFormat REAL_FORMATTER = new DecimalFormat("0.##");
                                    holder.itemQty.setText(REAL_FORMATTER.format(newQTy));

                                    addRemoveProductToCart(itemName, itemId, catId, holder.itemQty.getText().toString(), offerPrice, regularPrice, itemUnit, itemPurchaseUnit, total, cartItems);
                                }

                            } else {
                                Snackbar.make(coordinatorLayout, "You can add products from only one pre-book category in one order.", Snackbar.LENGTH_LONG).show();
                            }
                        } else {
                            // Items from non-pre-book categories skip the pre-book check and are
                            // limited only by stock, when stock handling is on.
                            if(availableQuantityEnabled.equals("1")) {
                                if (newQTy <= availableQty) {
                                float total = newQTy * Float.parseFloat(offerPrice);
                                DecimalFormat REAL_FORMATTER = new DecimalFormat("0.##");
                                holder.itemQty.setText(REAL_FORMATTER.format(newQTy));

                                addRemoveProductToCart(itemName, itemId, catId, holder.itemQty.getText().toString(), offerPrice, regularPrice, itemUnit, itemPurchaseUnit, total, cartItems);
                                }else{
                                    Snackbar.make(coordinatorLayout,msg,Snackbar.LENGTH_LONG).show();
                                }

                            }else {
                                if (currentQty == 0.0) {
                                    holder.itemQty.setVisibility(View.VISIBLE);
                                }
                                float total = newQTy * Float.parseFloat(offerPrice);
                                DecimalFormat REAL_FORMATTER = new DecimalFormat("0.##");
                                holder.itemQty.setText(REAL_FORMATTER.format(newQTy));

                                addRemoveProductToCart(itemName, itemId, catId, holder.itemQty.getText().toString(), offerPrice, regularPrice, itemUnit, itemPurchaseUnit, total, cartItems);
                            }
                        }
                    }
                    // Written back as the quantity now shown, which a refused increase leaves as
                    // it was; onBindViewHolder reads it on the next bind.
                    mDataset.get(position).itemQty = holder.itemQty.getText().toString();
                }
            });


            // Lowers the quantity. A quantity equal to min_qty drops to 0; otherwise
            // step_increment is subtracted, and anything at or below zero becomes 0. For example,
            // min 1 and step 0.5 give 1.5 → 1 → 0.
            holder.decrease.setOnClickListener(new android.view.View.OnClickListener() {
                @Override
                public void onClick(android.view.View view) {

                    // Starts from the stored cart, or from an empty map when none is stored, so
                    // removing from an empty cart still has a map to work on.
                    Map<String, Map<String, String>> cartItems = getCartItems();
                    float newQTy = 0;
                    String step_increment = individualItem.get(holder.itemId.getText().toString()).get("step_increment");
                    String minQ = individualItem.get(holder.itemId.getText().toString()).get("min_qty");
                    String offerPrice = holder.itemOfferPrice.getText().toString();
                    String regularPrice = holder.itemPrice.getText().toString();
                    String itemUnit = holder.itemUnit.getText().toString();
                    String itemPurchaseUnit = holder.itemPurchaseUnit.getText().toString();
                    String itemName = holder.itemName.getText().toString();
                    String itemId = holder.itemId.getText().toString();
                    String catId = holder.catId.getText().toString();

                    SharedPreferences preferences = context.getSharedPreferences("cart_items", Context.MODE_PRIVATE);
                    SharedPreferences.Editor edit = preferences.edit();

                    Gson gson = new Gson();
                    String cartItemsStringCopy = preferences.getString("cartItemsString", "");
                    Type type = new TypeToken<Map<String, Map<String, String>>>() {
                    }.getType();

                    if (!cartItemsStringCopy.equals("")) {
                        cartItems = gson.fromJson(cartItemsStringCopy, type);
                    }
                    if (step_increment.equals("0") || step_increment.equals("")) {
                        step_increment = "1";
                    }
                    float currentQty = Float.parseFloat(holder.itemQty.getText().toString());
                    if (currentQty != 0.0) {
                        if (currentQty == Float.parseFloat(minQ)) {
                            newQTy = currentQty - Float.parseFloat(minQ);
                        } else {
                            newQTy = currentQty - Float.parseFloat(step_increment);
                        }
                        if (newQTy < 0 || newQTy == 0.0) {
                            newQTy = 0.0f;
                        }
                    }
                    float total = newQTy * Float.parseFloat(offerPrice);
                    // This formatter keeps three decimals, while the increase handler keeps two,
                    // so finer steps can appear here.
                    DecimalFormat REAL_FORMATTER = new DecimalFormat("0.###");
                    holder.itemQty.setText(REAL_FORMATTER.format(newQTy));

                    // A positive quantity rewrites the entry. Zero removes it, and when that
                    // empties the cart the stored string becomes "" so every reader treats the
                    // cart as empty.
                    if (newQTy != 0.0) {
                        addRemoveProductToCart(itemName, itemId, catId, holder.itemQty.getText().toString(), offerPrice, regularPrice, itemUnit, itemPurchaseUnit, total, cartItems);
                    } else {
                        cartItems.remove(itemId);
                        String cartItemsString = gson.toJson(cartItems);
                        if (cartItems.size() == 0) {
                            cartItemsString = "";
                        }
                        preferences.edit().putString("cartItemsString", cartItemsString).apply();
                        edit.commit();
                    }
                    setItemCount();
                    // Stored as String.valueOf, for example "1.0". The bind step parses and
                    // reformats it to "1".
                    mDataset.get(position).itemQty = String.valueOf(newQTy);
                }
            });
        }

        @Override
        public int getItemCount() {
            return mDataset.size();
        }

        /**
         * Holds the row views, including the hidden id, category and URL fields that the handlers
         * read back.
         */
        public class ViewHolder extends RecyclerView.ViewHolder {
            ImageView itemImage;
            ImageView vegNonVegImg;
            ImageView soldOutImg;
            Button increase;
            Button decrease;
            TextView itemName;
            TextView itemPrice;
            TextView itemOfferPrice;
            TextView itemUnit;
            TextView itemQty;
            TextView itemPurchaseUnit;
            TextView rsText;
            TextView itemId;
            TextView catId;
            TextView imageUrl;
            TextView pcPerunit;
            TextView options;

            public ViewHolder(View v) {
                super(v);
                // The stepper buttons use the bundled fontawesome typeface, loaded from assets
                // each time a holder is created.
                Typeface font = Typeface.createFromAsset(context.getAssets(), "fonts/fontawesome-webfont.ttf");
                itemImage = (ImageView) v.findViewById(R.id.description_item_image);
                vegNonVegImg = (ImageView) v.findViewById(R.id.veg_non_veg_img);
                soldOutImg = (ImageView) v.findViewById(R.id.sold_out_image);
                increase = (Button) v.findViewById(R.id.landing_page_increase);
                increase.setTypeface(font);
                decrease = (Button) v.findViewById(R.id.landing_page_decrease);
                decrease.setTypeface(font);
                itemName = (TextView) v.findViewById(R.id.landing_page_item_name);
                itemPrice = (TextView) v.findViewById(R.id.landing_page_item_price);
                itemOfferPrice = (TextView) v.findViewById(R.id.landing_page_item_offer_price);
                itemUnit = (TextView) v.findViewById(R.id.landing_page_item_unit);
                itemQty = (TextView) v.findViewById(R.id.landing_page_item_qty);
                itemPurchaseUnit = (TextView) v.findViewById(R.id.landing_page_item_purchase_unit);
                rsText = (TextView) v.findViewById(R.id.rs_text);
                itemId = (TextView) v.findViewById(R.id.landing_page_item_id);
                catId = (TextView) v.findViewById(R.id.landing_page_cat_id);
                imageUrl = (TextView) v.findViewById(R.id.landing_page_image_url);
                pcPerunit = (TextView) v.findViewById(R.id.landing_page_pc_per_unit);
                options=(TextView) v.findViewById(R.id.options);
            }
        }
    }
    /**
     * Builds a cart entry and stores the whole cart. The entry's unique_cat_id is the category id
     * for a pre-book category and "" otherwise, which is what the increase handler checks. Putting
     * by item id replaces any earlier entry, so each item has at most one entry. The category must
     * be a key in catPreBookMap.
     */
    static void addRemoveProductToCart(String itemName, String itemId, String catId, String itemQty, String offerPrice, String regularPrice, String itemUnit, String itemPurchaseUnit, float total, Map<String, Map<String, String>> cartItems) {
        DecimalFormat REAL_FORMATTER = new DecimalFormat("0.##");
        SharedPreferences preferences = context.getSharedPreferences("cart_items", Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = preferences.edit();

        Gson gson = new Gson();

        Map<String, String> currentItem = new HashMap<>();
        currentItem.put("item_name", itemName);
        currentItem.put("item_id", itemId);
        currentItem.put("cat_id", catId);
        if(catPreBookMap.get(catId).equals("1")){
            currentItem.put("unique_cat_id", catId);
        }else{
            currentItem.put("unique_cat_id", "");
        }
        currentItem.put("item_qty", itemQty);
        currentItem.put("item_offer_price", offerPrice);
        currentItem.put("item_reg_price", regularPrice);
        currentItem.put("item_unit", itemUnit);
        currentItem.put("item_purchase_unit", itemPurchaseUnit);
        // The total is stored as formatted text, for example 60.0 as "60".
        currentItem.put("total", REAL_FORMATTER.format(total));

        cartItems.put(itemId, currentItem);
        String cartItemsString = gson.toJson(cartItems);

        // The whole map is serialized and written under cartItemsString. The counter is then
        // recounted from the stored value.
        preferences.edit().putString("cartItemsString", cartItemsString).apply();
        edit.commit();
        setItemCount();

    }


    /**
     * Anchored to the content root, so it works from onClick without needing coordinatorLayout.
     */
    void showSnackBar(String msg) {
        Snackbar snackbar = Snackbar.make(findViewById(android.R.id.content), msg, Snackbar.LENGTH_LONG);
        snackbar.show();

    }

    /**
     * Recounts the cart from storage and writes the basket glyph plus the number of distinct
     * entries into itemCounter. For example, 2 kg of one item plus 3 of another shows 2. An empty
     * string counts as 0. context, itemCounter and basketIcon must already be set.
     */
    static void setItemCount() {

        // The counter gets the fontawesome typeface so the glyph copied from basketIcon's text
        // renders.
        Typeface font = Typeface.createFromAsset(context.getAssets(), "fonts/fontawesome-webfont.ttf");
        SharedPreferences preferences = context.getSharedPreferences("cart_items", Context.MODE_PRIVATE);

        Gson gson = new Gson();
        String cartItemsString = preferences.getString("cartItemsString", "");
        Type type = new TypeToken<Map<String, Map<String, String>>>() {
        }.getType();

        Map<String, Map<String, String>> cartItems = new HashMap<>();
        if (!cartItemsString.equals("")) {
            cartItems = gson.fromJson(cartItemsString, type);
        }

        itemCount = String.valueOf(cartItems.size());
        itemCounter.setTypeface(font);
        itemCounter.setText(basketIcon.getText() + " " + itemCount);
    }

    /**
     * Returns the parsed cart, or a fresh empty map when nothing is stored, so callers can add or
     * remove entries without a null check.
     */
    static Map<String, Map<String, String>> getCartItems() {
        Map<String, Map<String, String>> cartItems = new HashMap<>();
        SharedPreferences prefs = context.getSharedPreferences("cart_items", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        Gson gson = new Gson();

        String cartItemsStringCopy = prefs.getString("cartItemsString", "");
        Type type = new TypeToken<Map<String, Map<String, String>>>() {
        }.getType();
        if (!cartItemsStringCopy.equals("")) {
            cartItems = gson.fromJson(cartItemsStringCopy, type);
        }

        return cartItems;
    }
}
