/*
 * Collects the customer's contact details, the order type (delivery or pickup), city and area, an
 * optional delivery slot and the payment method, then confirms and submits the cart as an order.
 * onCreate rebuilds the cart from JSON kept in shared preferences into itemL and totalAmt, and
 * loads the vendor settings that decide which options are shown. Spinner and radio listeners
 * record each choice in fields, and onClick validates the form, saves the contact details, shows a
 * price summary and, on confirmation, either submits through SaveOrderDetails, opens PickupPoints,
 * or first runs VerifyMobile, which hands off to OTP. Each background task posts a JSON body to
 * the server URL resource and branches on the status_code inside the reply's "response" object. A
 * rejected order whose shop_status is not 1 can trigger GetCategoriesWithItems, which recaches the
 * catalogue and returns to MyBasket.
 */
package com.garvizo.vendorzapp.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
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
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import com.garvizo.vendorzapp.R;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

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
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Screen state lives in instance fields that the listeners write and the async tasks read back on
 * their own threads. The class is the city spinner's item listener, and its onClick runs the
 * validation and confirmation flow.
 */
public class UserDetails extends AppCompatActivity implements View.OnClickListener, AdapterView.OnItemSelectedListener {

    Spinner city,area,dateSpinner,timeSpinner;
    EditText username,userMobile,userAddress,userEmail,instruction;
    Button placeOrderButton;
    RadioButton delivery,pickup;

    /**
     * selectedCity and selectedArea change only through the spinner callbacks; onClick treats the
     * placeholder entries "Select city" and "Select area" as missing. points holds the loyalty
     * points passed in from the basket, where empty or "0" means none were redeemed.
     */
    String selectedCity = "", selectedArea = "",points="";
    /**
     * Static, so every instance shares one list; onCreate clears and refills it from the saved
     * cart, and SaveOrderDetails sends it as order_items.
     */
    static List<JSONObject> itemL = new ArrayList<>();
    /**
     * totalAmt is the cart total that onCreate computes, and subTotal is the amount passed in from
     * the basket. When subTotal is above zero it replaces totalAmt in the confirmation summaries.
     */
    float totalAmt = 0,subTotal=0;
    /**
     * Set by VerifyMobile when its request or parsing throws; its onPostExecute reads it to choose
     * between the restart dialog and the server's status message.
     */
    boolean exception = false;
    /**
     * Set when the details are confirmed; instructions on both paths, the others only on the pickup
     * path before PickupPoints opens.
     */
    static String name, mobile, address, email, instructions;
    /**
     * action is chosen only when the user confirms: "pgCheckOrderDetails" for online payment and
     * "saveOrderDetails" for cash. It is then sent as the request action or forwarded to the next
     * screen. deliveryCharge is kept as a string and must parse as a float, because the delivery
     * summary adds it to the total.
     */
    String pUrl,deliveryCharge,action;
    /**
     * Gson replaces the first two maps in onCreate: area name to extra charge string, and area
     * name to area id. pcPerUnitEnabled maps category id to its pieces-per-unit flag and is filled
     * only by GetCategoriesWithItems.
     */
    Map<String,String> areaAdditionalChargeMap = new HashMap < > (),areaNameIdMap = new HashMap < > (),pcPerUnitEnabled = new HashMap < > ();
    View cityAreaLayout,timeSlotLayout;
    TextView pickupInstructionText,paymentOptionsText,
            additionalDeliveryChargeText,
            selectCityAreaLabel,selectTimeSlotLabel,selectPaymnetMethodLabel;

    /**
     * Colour strings read from preferences and passed to Color.parseColor, so each must be a
     * colour string that method accepts.
     */
    String buttonTextColor,headerColor,textColor;

    /**
     * Vendor settings from the "initialize_data" preferences. The flags are compared with the
     * string "1", and minOrderAmount is parsed as a float when onCreate decides whether delivery
     * is offered.
     */
    String selectedPaymentMethod,vendorEmail,vendorPhone,businessDescription,vendorAltPhone,vendorShopAddress,
            pickupPointsEnable,deliveryOption,paymentGatewayStatus,minOrderAmount,timeSlotEnable,codEnabled;

    /**
     * Sent as vendor_id in every request this screen makes.
     */
    String subVendorId;

    /**
     * allCatItems maps category id to field name to a list of values per item. dateTimeSlotsMap
     * maps a slot date to two parallel lists: "time" holds the display labels and "id" holds the
     * slot ids, matched by index.
     */
    Map<String,Map<String, ArrayList<String>>> allCatItems = new HashMap < > (),dateTimeSlotsMap = new HashMap < > ();
    /**
     * Item id to that item's fields. It is loaded from the "cat_items" cache, extended by
     * GetCategoriesWithItems, and used by SaveOrderDetails to look up the name and units of items
     * the server returns.
     */
    Map<String,Map<String, String>> individualItem = new HashMap < > ();
    /**
     * Parallel lists, so index i in both describes the same category; GetCategoriesWithItems fills
     * them in the order the server lists the categories.
     */
    ArrayList<String> categoryId = new ArrayList < > (),
            categoryName = new ArrayList < > ();

    /**
     * City name to a map of lists; the keys feed the city spinner, and only the "area_name" list
     * is read, to fill the area spinner.
     */
    Map<String,Map<String,ArrayList<String>>> allCityAreaMap = new HashMap < > ();
    /**
     * Item id to the saved cart fields ("cat_id", "item_qty", "item_reg_price",
     * "item_offer_price") that onCreate reads to build each order line.
     */
    Map<String,Map<String, String >> cartItems = new HashMap < > ();
    /**
     * Optional per-item extras; when an item id is present, its "id_variant" and "id_colour"
     * values are copied into the order line.
     */
    Map<String,Map<String, String >> cartItemVariant = new HashMap < > ();
    Map<String,String> pickupPointsMap = new HashMap<>();

    /**
     * The "0.##" pattern keeps at most two decimals and drops trailing zeros. US symbols force a
     * dot separator on every device locale, so the text parses back with Float.parseFloat. For
     * example, 10.0 gives "10", 12.5 gives "12.5" and 3.456 gives "3.46".
     */
    DecimalFormat REAL_FORMATTER;

    /**
     * Distinct category ids of the cart items, in the order the cart map yields them; sent as
     * category_ids when slots are requested.
     */
    List<String> catList = new ArrayList<>();

    /**
     * Slot dates shown in dateSpinner, in the order the server returned them; cleared before each
     * refill.
     */
    ArrayList<String> date = new ArrayList < > ();
    /**
     * selectedTime holds the slot id, not its label. Both stay empty when slots are disabled or
     * never loaded, and are sent that way in the order request.
     */
    String selectedDate = "",selectedTime = "";

    RadioGroup deliveryOptionType, paymentMethod;
    RadioButton online, cod;

    /**
     * Written by SaveOrderDetails on its background thread from the reply's shop_status, then read
     * in its onPostExecute to pick the failure dialog.
     */
    int shopStatus;

    /**
     * Set-up runs in this order: crash handler, formatter, offline check, intent extras, views,
     * cached settings, city list, cart rebuild, colours, saved contact details, payment options,
     * delivery availability, order-type listener, and finally the cached item details.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_details);

        // Restart from the splash screen on any uncaught crash
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {

            @Override
            public void uncaughtException(Thread paramThread,
                                          Throwable paramThrowable) {
                Intent intent = new Intent(UserDetails.this, SplashScreen.class);
                startActivity(intent);
                finish();
                // The handler is the process-wide default, so it runs for uncaught errors on any
                // thread that has no handler of its own, not only this screen's. The process ends
                // after the splash screen start is requested.
                System.exit(0);
            }
        });

        // Must be built before the cart loop below, which formats every line total with it.
        REAL_FORMATTER = new DecimalFormat("0.##", new DecimalFormatSymbols(Locale.US));
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // Only a dialog is shown when there is no network; the rest of onCreate still runs, and
        // leaving happens when the user taps exit.
        if(!isNetworkAvailable()) {
            AlertDialog.Builder exit = new AlertDialog.Builder(this, R.style.AppCompatAlertDialogStyle);
            exit.setMessage("Please check your data connection. Please restart the app.");
            exit.setCancelable(false);
            exit.setPositiveButton("exit", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                    UserDetails.this.finish();
                }
            });
            exit.show();
        }

        // Defaults to "0" so the summary arithmetic and the equals("0") checks in onClick always
        // have a value.
        if(getIntent().hasExtra("deliveryCharge")) {
            deliveryCharge = getIntent().getStringExtra("deliveryCharge");
        } else {
            deliveryCharge = "0";
        }

        // Stays 0 when the extra is missing, and the summaries then fall back to totalAmt.
        if(getIntent().hasExtra("subTotal")) {
            subTotal = getIntent().getFloatExtra("subTotal",0);
        }

        if(getIntent().hasExtra("points")) {
            points = getIntent().getStringExtra("points");
        }

        cityAreaLayout = findViewById(R.id.city_area_layout);
        timeSlotLayout = findViewById(R.id.time_slots_layout);
        city = findViewById(R.id.userdetails_city);
        area = findViewById(R.id.userdetails_area);
        dateSpinner = findViewById(R.id.userdetails_date);
        timeSpinner = findViewById(R.id.userdetails_time);
        placeOrderButton = findViewById(R.id.userdetails_placeorder);
        username = findViewById(R.id.userdetails_username);
        userMobile = findViewById(R.id.userdetails_mobile);
        userAddress = findViewById(R.id.userdetails_address);
        userEmail = findViewById(R.id.userdetails_email);
        instruction = findViewById(R.id.userdetails_specific);
        pickup=findViewById(R.id.pickup);
        delivery=findViewById(R.id.delivery);
        pickupInstructionText=findViewById(R.id.pickup_instruction);
        paymentOptionsText = findViewById(R.id.more_payment_option_text);
        additionalDeliveryChargeText = findViewById(R.id.additional_delivery_charge_text);
        selectCityAreaLabel = findViewById(R.id.select_city_and_area_label);
        selectTimeSlotLabel = findViewById(R.id.select_time_slot_label);
        selectPaymnetMethodLabel = findViewById(R.id.select_payment_method_label);

        // Base URL for the online payment page; SaveOrderDetails appends the session id to it.
        SharedPreferences sharedPref = getSharedPreferences("payU", Context.MODE_PRIVATE);
        pUrl = sharedPref.getString("pu", "");

        sharedPref = getSharedPreferences("initialize_data", Context.MODE_PRIVATE);
        buttonTextColor = sharedPref.getString("buttonTextColor", "");
        headerColor = sharedPref.getString("headerColor", "");
        textColor = sharedPref.getString("textColor", "");
        vendorEmail = sharedPref.getString("vendorEmail", "");
        vendorPhone = sharedPref.getString("vendorPhone", "");
        businessDescription = sharedPref.getString("businessDescription", "");
        vendorAltPhone = sharedPref.getString("vendorAltPhone", "");
        vendorShopAddress = sharedPref.getString("vendorShopAddress", "");
        pickupPointsEnable = sharedPref.getString("pickupPointsEnable", "");
        paymentGatewayStatus = sharedPref.getString("paymentGatewayStatus", "");
        minOrderAmount = sharedPref.getString("minOrderAmount", "");
        timeSlotEnable = sharedPref.getString("timeSlotEnable", "");
        codEnabled = sharedPref.getString("codEnabled", "");
        subVendorId = sharedPref.getString("subVendorId", "");

        // setStatusBarColor exists only from API 21, hence the version guard; older devices keep
        // the default status bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = this.getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(Color.parseColor(headerColor));
        }

        Gson gson = new Gson();
        ArrayList<String> cityList = new ArrayList < > ();

        String allCityAreaString = sharedPref.getString("allCityAreaString", "");
        String pickupPointsMapString = sharedPref.getString("pickupPointsMapString", "");
        String areaAdditionalChargeMapString = sharedPref.getString("areaAdditionalChargeMapString", "");
        String areaNameIdMapString = sharedPref.getString("areaNameIdMapString", "");

        Type type = new TypeToken < Map < String,Map < String, ArrayList < String >>> > ()
        {}.getType();
        Type type1 = new TypeToken < Map < String, String >> () {}.getType();

        // These preferences must already hold JSON. Gson returns null for an empty string, and
        // allCityAreaMap is iterated right after, while the charge and id maps are read when an
        // area is picked.
        allCityAreaMap = gson.fromJson(allCityAreaString, type);

        pickupPointsMap = gson.fromJson(pickupPointsMapString,type1);

        areaAdditionalChargeMap = gson.fromJson(areaAdditionalChargeMapString,type1);

        areaNameIdMap = gson.fromJson(areaNameIdMapString,type1);

        // The placeholder sits at index 0, so a size of 1 means the vendor has no cities. That
        // disables the city spinner here and the delivery option further down.
        cityList.add("Select city");
        for(String ct:allCityAreaMap.keySet()){
            cityList.add(ct);
        }

        if(cityList.size()==1) {
            city.setEnabled(false);
        }

        final ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_dropdown_item_1line, cityList);
        city.setAdapter(adapter);
        // Spinners report their initial selection to this listener, so onItemSelected runs once at
        // start-up and fills the area spinner before the user touches anything.
        city.setOnItemSelectedListener(this);

        SharedPreferences sharedPreferences = getSharedPreferences("cart_items", Context.MODE_PRIVATE);
        String cartItemsString = sharedPreferences.getString("cartItemsString", "");
        String cartItemVariantString = sharedPreferences.getString("cartItemVariantString", "");

        Type cartItemsType = new TypeToken < Map < String, Map < String, String >>> () {}.getType();

        // itemL is static, so without this clear, lines from an earlier instance of this screen
        // would be sent again.
        itemL.clear();
        cartItems = gson.fromJson(cartItemsString,cartItemsType);
        // Parsed only when something is stored; otherwise the field keeps its empty HashMap, so
        // the containsKey checks below stay valid.
        if(!cartItemVariantString.isEmpty()) {
            cartItemVariant = gson.fromJson(cartItemVariantString,cartItemsType);
        }

        // Builds one order line per cart item and adds its total to totalAmt. A zero offer price
        // means there is no offer, so the regular price is used. For example, regular "50", offer
        // "0" and qty "2" give 100, formatted "100". Offer "45" with qty "1.5" gives 67.5.
        for(String itemId:cartItems.keySet()){
            if(!catList.contains(cartItems.get(itemId).get("cat_id"))) {
                catList.add(cartItems.get(itemId).get("cat_id"));
            }
            HashMap<String, String> hm = new HashMap<>();
            hm.put("item_id", itemId);

            if(cartItemVariant.containsKey(itemId)
                    &&cartItemVariant.get(itemId).containsKey("id_variant")) {
                hm.put("id_variant", cartItemVariant.get(itemId).get("id_variant"));
            }

            if(cartItemVariant.containsKey(itemId)
                    &&cartItemVariant.get(itemId).containsKey("id_colour")) {
                hm.put("id_colour", cartItemVariant.get(itemId).get("id_colour"));
            }

            hm.put("item_qty", cartItems.get(itemId).get("item_qty"));
            hm.put("item_reg_price", cartItems.get(itemId).get("item_reg_price"));
            hm.put("item_offer_price", cartItems.get(itemId).get("item_offer_price"));

            float itemTotal = 0;

            if(Float.parseFloat(cartItems.get(itemId).get("item_offer_price")) == 0) {
                itemTotal = (Float.parseFloat(cartItems.get(itemId).get("item_reg_price")) *
                        Float.parseFloat(cartItems.get(itemId).get("item_qty")));
            } else {
                itemTotal = (Float.parseFloat(cartItems.get(itemId).get("item_offer_price")) *
                        Float.parseFloat(cartItems.get(itemId).get("item_qty")));
            }
            hm.put("item_total_price", REAL_FORMATTER.format(itemTotal));
            // The sum is rounded back to two decimals after every item, so float drift does not
            // build up: a float sum near 0.3 formats as "0.3" and parses back as that value.
            totalAmt = Float.parseFloat(REAL_FORMATTER.format((totalAmt + itemTotal)));
            // JSONObject copies the map into an order line for the order_items array.
            itemL.add(new JSONObject(hm));
        }

        pickupInstructionText.setTextColor(Color.parseColor(textColor));

        placeOrderButton.setBackground(new ColorDrawable(Color.parseColor(headerColor)));
        placeOrderButton.setTextColor(Color.parseColor(buttonTextColor));
        placeOrderButton.setGravity(Gravity.CENTER);

        // Assumes the support action bar exists, which setSupportActionBar with the layout toolbar
        // provides above.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_arrow_back_white_24dp);

        // Recolours the title with a span so it matches the button text colour on the header
        // background.
        Spannable text = new SpannableString(getSupportActionBar().getTitle());
        text.setSpan(new ForegroundColorSpan(Color.parseColor(buttonTextColor)), 0, text.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        getSupportActionBar().setTitle(text);
        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor(headerColor)));

        SharedPreferences userData = getSharedPreferences("user_data",Context.MODE_PRIVATE);
        // The saved name marks that details were stored by an earlier confirmation. Selecting the
        // saved city makes the city listener run again, and it then restores the saved area in
        // that city's list.
        if(userData.contains("name")) {
            username.setText(userData.getString("name", ""));
            userMobile.setText(userData.getString("mobile", ""));
            userEmail.setText(userData.getString("email", ""));
            int spinnerPosition = adapter.getPosition(userData.getString("city", ""));
            city.setSelection(spinnerPosition);
            userAddress.setText(userData.getString("address", ""));
        }

        paymentMethod = findViewById(R.id.payment_method);
        online = findViewById(R.id.online);
        cod = findViewById(R.id.cod);

        // With cash enabled, cash becomes the default choice; otherwise the cash button is hidden
        // and online is preselected, which keeps selectedPaymentMethod in step with the visible
        // checked button.
        if(codEnabled.equals("1")) {
            cod.setVisibility(View.VISIBLE);
            cod.setChecked(true);
            online.setChecked(false);
            selectedPaymentMethod = "cod";
        } else {
            cod.setVisibility(View.GONE);
            cod.setChecked(false);
            online.setChecked(true);
            selectedPaymentMethod = "online";
        }

        // Any checked id other than the cash button counts as online.
        paymentMethod.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                if(checkedId == R.id.cod) {
                    selectedPaymentMethod = "cod";
                } else {
                    selectedPaymentMethod = "online";
                }
            }
        });

        // The online button appears only when the gateway status is "1"; otherwise a text about
        // payment options is shown in its place.
        if(paymentGatewayStatus.equals("1")) {
            online.setVisibility(View.VISIBLE);
            paymentOptionsText.setVisibility(View.GONE);
        } else {
            online.setVisibility(View.GONE);
            paymentOptionsText.setVisibility(View.VISIBLE);
        }

        // Delivery is disabled when no city is configured, or when the cart total is under the
        // vendor minimum. For example, a minimum of "200" with totalAmt 150 disables delivery and
        // shows the threshold in the label; 200 or more leaves it enabled.
        if(cityList.size()==1 ){
            delivery.setEnabled(false);
            delivery.setText("Delivery (Coming soon)");
        } else if(totalAmt < Float.parseFloat(minOrderAmount)) {
            delivery.setEnabled(false);
            delivery.setText("Delivery (Above  ₹" + minOrderAmount + ")");
        } else {
            delivery.setEnabled(true);
        }

        deliveryOptionType=findViewById(R.id.delivery_options);
        // The mode starts as delivery whatever the layout checks, so the button reads "Confirm"
        // and the city and area block is visible.
        deliveryOption="delivery";
        placeOrderButton.setText("Confirm");
        pickupInstructionText.setVisibility(View.GONE);
        cityAreaLayout.setVisibility(View.VISIBLE);

        // Slots are fetched only when the vendor enables them; otherwise the slot block stays
        // hidden and the date and slot are sent empty.
        if(timeSlotEnable.equals("1")) {
            if(deliveryOption.equals("pickup")) {
                timeSlotLayout.setVisibility(View.GONE);
            } else {
                new UserDetails.GetTimeSlots().execute();
            }
        } else {
            timeSlotLayout.setVisibility(View.GONE);
        }

        if(pickupPointsEnable.equals("1")) {
            pickup.setVisibility(View.VISIBLE);
        } else {
            pickup.setVisibility(View.GONE);
        }

        // Switching to delivery refetches the slots each time, because GetTimeSlots rebuilds the
        // date list from scratch. Switching to pickup hides the city, area, slot and extra charge
        // views and relabels the button "Next", since the pickup path continues on another screen.
        deliveryOptionType.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group,final int checkedId) {
                if (checkedId == R.id.delivery) {
                    deliveryOption="delivery";
                    placeOrderButton.setText("Confirm");
                    pickupInstructionText.setVisibility(View.GONE);
                    cityAreaLayout.setVisibility(View.VISIBLE);

                    additionalDeliveryChargeText.setVisibility(View.VISIBLE);
                    if(timeSlotEnable.equals("1")) {
                        new UserDetails.GetTimeSlots().execute();
                    }
                } else {
                    additionalDeliveryChargeText.setVisibility(View.GONE);
                    deliveryOption="pickup";
                    pickupInstructionText.setVisibility(View.VISIBLE);
                    cityAreaLayout.setVisibility(View.GONE);
                    placeOrderButton.setText("Next");
                    timeSlotLayout.setVisibility(View.GONE);
                }
            }
        });

        // Needed by SaveOrderDetails to fill item names and units when the server returns an
        // adjusted order list.
        SharedPreferences catItemsPref = getSharedPreferences("cat_items",Context.MODE_PRIVATE);
        String individualItemString = catItemsPref.getString("individualItemString", "");
        Type individualItemType = new TypeToken<Map<String, Map<String, String>>>() {}.getType();
        individualItem = gson.fromJson(individualItemString, individualItemType);

    }

    /**
     * With no points redeemed it goes straight back to MyBasket; otherwise the user must confirm
     * first, because the basket has to redo the redemption.
     */
    @Override
    public void onBackPressed() {
        if(points.equals("") || points.equals("0")) {
            Intent intent = new Intent(UserDetails.this, MyBasket.class);
            startActivity(intent);
            finish();
        } else {
            AlertDialog.Builder exit = new AlertDialog.Builder(UserDetails.this, R.style.AppCompatAlertDialogStyle);
            exit.setMessage("Going back will reset your loyalty points on the basket. Please review your basket and select points for redemption again before proceeding.");
            exit.setCancelable(false);
            exit.setPositiveButton("ok", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();

                    Intent intent = new Intent(UserDetails.this, MyBasket.class);
                    startActivity(intent);
                    finish();
                }
            }).setNegativeButton("cancel", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                }
            });
            exit.show();
        }

    }

    public static boolean emailValidator(String mailAddress) {
        Pattern pattern;
        Matcher matcher;
        String email_pattern = "^[_A-Za-z0-9-\\+]+(\\.[_A-Za-z0-9-]+)*@"
                + "[A-Za-z0-9-]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$";
        pattern = Pattern.compile(email_pattern);
        matcher = pattern.matcher(mailAddress);
        return matcher.matches();
    }

    /**
     * The back key is routed through onBackPressed so the loyalty-points warning also applies to
     * it. Every key returns false.
     */
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            onBackPressed();
        }
        return false;
    }

    /**
     * The toolbar's up arrow behaves like back; the superclass call still runs afterwards.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                break;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Branches on deliveryOption. Each path checks the fields in a fixed order and shows only the
     * first failure as a snackbar, then saves the details and asks for confirmation before
     * submitting.
     */
    @Override
    public void onClick(View view) {
        if(deliveryOption.equals("delivery")) {
            // The all-empty case is tested first so a blank form gets one combined message instead
            // of "Please enter name."
            if (username.getText().toString().equals("") && userMobile.getText().toString().equals("")
                    && userEmail.getText().toString().equals("") && userAddress.getText().toString().equals("")) {
                showSnackBar("Fields marked with * are mandatory.");
            } else if (username.getText().toString().equals("")) {
                showSnackBar("Please enter name.");
            } else if (userMobile.getText().toString().equals("")) {
                showSnackBar("Please enter mobile number.");
            } else if (userEmail.getText().toString().equals("")) {
                showSnackBar("Please enter email.");
            } else if (userAddress.getText().toString().equals("")) {
                showSnackBar("Please enter address.");
            } else if(selectedCity.equals("Select city")) {
                showSnackBar("Please select city.");
            } else if(selectedArea.equals("Select area")) {
                showSnackBar("Please select area.");
            } else if (userMobile.getText().toString().charAt(0) != '7'
                    && userMobile.getText().toString().charAt(0) != '8'
                    && userMobile.getText().toString().charAt(0) != '9'
                    ) {
                showSnackBar("Please enter valid mobile number.");
            } else if (userMobile.getText().toString().length() < 10) {
                showSnackBar("Please enter valid 10 digit number.");
            } else if (!emailValidator(userEmail.getText().toString().trim())) {
                showSnackBar("Please enter valid email address.");
            } else {
                // Stores the details so the next visit can prefill them; commit writes
                // synchronously before the dialog opens.
                SharedPreferences sharedPreferences = getSharedPreferences("user_data",
                        Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.remove("user_data");
                editor.putString("name", username.getText().toString());
                editor.putString("mobile", userMobile.getText().toString());
                editor.putString("email", userEmail.getText().toString().trim());
                editor.putString("city", selectedCity);
                editor.putString("area", selectedArea);
                editor.putString("address", userAddress.getText().toString());
                editor.commit();
                instructions=instruction.getText().toString();

                String msg;
                // The base is subTotal when points were redeemed, else totalAmt, plus the delivery
                // charge and the area's extra charge. selectedArea must be a key of
                // areaAdditionalChargeMap, or the parse fails. Later ifs overwrite msg, so the
                // last match wins: a zero area charge drops its line, a zero delivery charge drops
                // that line, and both zero shows "Free Delivery". For example, 300 + "40" + "10"
                // gives 350, printed unformatted as 350.0.
                if(subTotal > 0) {
                    float gTotal = subTotal + Float.parseFloat(deliveryCharge) +
                            Float.parseFloat(areaAdditionalChargeMap.get(selectedArea));

                    msg = "Loyalty points redeemed "  + points
                            + "\n\nSubtotal  ₹" + REAL_FORMATTER.format(subTotal) +
                            "\n\nDelivery Charge  ₹" +
                            deliveryCharge + "\nAdditional delivery charge for " + selectedArea + "  ₹" +
                            areaAdditionalChargeMap.get(selectedArea) +
                            "\n\nTotal amount to be paid  ₹" +
                            gTotal;

                    if(areaAdditionalChargeMap.get(selectedArea).equals("0")) {
                        msg = "Loyalty points redeemed "  + points
                                + "\n\nSubtotal  ₹" + REAL_FORMATTER.format(subTotal) +
                                "\nDelivery Charge  ₹" +
                                deliveryCharge + "\n\nTotal amount to be paid ₹" + gTotal;
                    }

                    if(deliveryCharge.equals("0")) {
                        msg = "Loyalty points redeemed "  + points
                                + "\n\nSubtotal  ₹" + REAL_FORMATTER.format(subTotal) +
                                "\nAdditional delivery charge for " + selectedArea + "  ₹" +
                                areaAdditionalChargeMap.get(selectedArea) +
                                "\n\nTotal amount to be paid  ₹" + gTotal;
                    }
                    if (areaAdditionalChargeMap.get(selectedArea).equals("0") && deliveryCharge.equals("0")) {
                        msg = "Loyalty points redeemed "  + points
                                + "\n\nTotal amount to be paid  ₹" + REAL_FORMATTER.format(subTotal) +
                                "\n\nFree Delivery";
                    }
                } else {
                    float gTotal = totalAmt + Float.parseFloat(deliveryCharge) +
                            Float.parseFloat(areaAdditionalChargeMap.get(selectedArea));

                    msg = "Subtotal  ₹" + REAL_FORMATTER.format(totalAmt) +
                            "\n\nDelivery Charge  ₹" +
                            deliveryCharge + "\nAdditional delivery charge for " + selectedArea + "  ₹" +
                            areaAdditionalChargeMap.get(selectedArea) +
                            "\n\nTotal amount to be paid  ₹" +
                            gTotal;

                    if(areaAdditionalChargeMap.get(selectedArea).equals("0")) {
                        msg = "Subtotal  ₹" + REAL_FORMATTER.format(totalAmt) +
                                "\n\nDelivery Charge  ₹" +
                                deliveryCharge + "\n\nTotal amount to be paid  ₹" + gTotal;
                    }

                    if(deliveryCharge.equals("0")) {
                        msg = "Subtotal  ₹" + REAL_FORMATTER.format(totalAmt) +
                                "\n\nAdditional delivery charge for " + selectedArea + "  ₹" +
                                areaAdditionalChargeMap.get(selectedArea) +
                                "\n\nTotal amount to be paid  ₹" + gTotal;
                    }
                    if (areaAdditionalChargeMap.get(selectedArea).equals("0") && deliveryCharge.equals("0")) {
                        msg =  "Total amount to be paid  ₹" +
                                REAL_FORMATTER.format(totalAmt) +
                                "\n\nFree Delivery";
                    }
                }

                AlertDialog.Builder exit = new AlertDialog.Builder(this, R.style.AppCompatAlertDialogStyle);
                exit.setMessage(msg);
                exit.setCancelable(false);
                // Verification is skipped only when the typed mobile equals the number stored in
                // "verified_no" and that entry is flagged "1"; otherwise VerifyMobile runs and
                // leads to OTP.
                exit.setPositiveButton("confirm", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                        SharedPreferences pref = getSharedPreferences("verified_no", Context.MODE_PRIVATE);

                        if(selectedPaymentMethod.equals("online")) {
                            action = "pgCheckOrderDetails";
                        } else {
                            action = "saveOrderDetails";
                        }

                        if(userMobile.getText().toString().equals(pref.getString("mobile", ""))
                                && pref.getString("is_verified", "").equals("1")) {
                            new UserDetails.SaveOrderDetails().execute();
                        } else {
                            new UserDetails.VerifyMobile().execute();
                        }
                    }
                });
                exit.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
                exit.show();
            }
        } else if(deliveryOption.equals("pickup")){
            // Pickup needs no address, city or area, so those checks are left out; an empty
            // address is still copied into the static field.
            if(username.getText().toString().equals("") && userMobile.getText().toString().equals("")
                    && userEmail.getText().toString().equals("")) {
                showSnackBar("Fields marked with * are mandatory.");
            } else if(username.getText().toString().equals("")) {
                showSnackBar("Please enter name.");
            } else if(userMobile.getText().toString().equals("")) {
                showSnackBar("Please enter mobile number.");
            } else if(userEmail.getText().toString().equals("")) {
                showSnackBar("Please enter email.");
            } else if (userMobile.getText().toString().charAt(0) != '7'
                    && userMobile.getText().toString().charAt(0) != '8'
                    && userMobile.getText().toString().charAt(0) != '9'
                    ) {
                showSnackBar("Please enter valid mobile number.");
            } else if(userMobile.getText().toString().length()<10) {
                showSnackBar("Please enter valid 10 digit number.");
            } else if(!emailValidator(userEmail.getText().toString().trim())) {
                showSnackBar("Please enter valid email address.");
            } else {
                SharedPreferences sharedPreferences = getSharedPreferences("user_data",
                        Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.remove("user_data");
                editor.putString("name",username.getText().toString());
                editor.putString("mobile",userMobile.getText().toString());
                editor.putString("email",userEmail.getText().toString().trim());
                editor.commit();
                // Unlike the saved preference, the email kept here is not trimmed.
                name=username.getText().toString();
                mobile=userMobile.getText().toString();
                email=userEmail.getText().toString();
                address=userAddress.getText().toString();
                instructions=instruction.getText().toString();

                String msg;
                // Pickup adds no delivery charges, so the summary is just the base amount, printed
                // as an unformatted float such as 250.0.
                if(subTotal > 0) {
                    msg = "Loyalty points redeemed "  + points
                            + "\n\nTotal amount to be paid  ₹" +
                            subTotal;
                } else {
                    msg = "Total amount to be paid  ₹" + totalAmt;
                }

                AlertDialog.Builder exit = new AlertDialog.Builder(UserDetails.this, R.style.AppCompatAlertDialogStyle);
                exit.setMessage(msg);
                exit.setCancelable(false);
                exit.setPositiveButton("confirm", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();

                        SharedPreferences pref = getSharedPreferences("verified_no", Context.MODE_PRIVATE);

                        if(selectedPaymentMethod.equals("online")) {
                            action = "pgCheckOrderDetails";
                        } else {
                            action = "saveOrderDetails";
                        }

                        // Already verified numbers go on to PickupPoints with the totals, action
                        // and payment method; this screen then finishes.
                        if(userMobile.getText().toString().equals(pref.getString("mobile", ""))
                                && pref.getString("is_verified", "").equals("1")) {
                            Intent intent = new Intent(UserDetails.this, PickupPoints.class);
                            intent.putExtra("total_amount",totalAmt);
                            intent.putExtra("action",action);
                            intent.putExtra("subTotal",subTotal);
                            intent.putExtra("points",points);
                            intent.putExtra("deliveryCharge",deliveryCharge);
                            intent.putExtra("selectedPaymentMethod",selectedPaymentMethod);
                            startActivity(intent);
                            finish();
                        } else {
                            new UserDetails.VerifyMobile().execute();
                        }
                    }
                });
                exit.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
                exit.show();
            }
        } else showSnackBar("Please select order type.");
    }

    /**
     * Rebuilds the area spinner for the chosen city and replaces its listener. With the
     * placeholder selected, the area list holds only "Select area", so onClick rejects the order
     * until a real city is picked.
     */
    @Override
    public void onItemSelected(final AdapterView<?> parent, final View view, final int position, final long id) {
        selectedCity = parent.getItemAtPosition(position).toString();
        if(selectedCity.equals("Select city")) {
            ArrayList<String> areaList = new ArrayList < > ();
            areaList.add("Select area");

            ArrayAdapter<String> adapter1 =new ArrayAdapter<String> (UserDetails.this, android.R.layout.simple_dropdown_item_1line, areaList);
            area.setAdapter(adapter1);
            area.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(final AdapterView<?> adapterView, final View view, int i, long l) {
                    selectedArea = adapterView.getItemAtPosition(i).toString();
                }

                @Override
                public void onNothingSelected(AdapterView<?> adapterView) {

                }
            });
        } else {
            ArrayList < String > areaList = new ArrayList < > ();
            areaList.add("Select area");

            // Cities come from this map's keys, so the lookup finds an entry; each entry must
            // carry an "area_name" list.
            for(Object ar : allCityAreaMap.get(selectedCity).get("area_name")) {
                areaList.add(ar.toString());
            }

            ArrayAdapter< String > adapter1 = new ArrayAdapter< String > (UserDetails.this, android.R.layout.simple_dropdown_item_1line, areaList);
            area.setAdapter(adapter1);

            // Restores the area saved with the last confirmed delivery when it is in this city's
            // list.
            SharedPreferences sharedPreferences = getSharedPreferences("user_data",Context.MODE_PRIVATE);
            int spinnerPosition = adapter1.getPosition(sharedPreferences.getString("area", ""));
            area.setSelection(spinnerPosition);

            // Shows the extra charge note only for a real area whose charge is not "0". Every
            // listed area name must be a key of areaAdditionalChargeMap.
            area.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(final AdapterView<?> adapterView, final View view, int i, long l) {
                    selectedArea = adapterView.getItemAtPosition(i).toString();
                    if(!selectedArea.equals("Select area")) {
                        additionalDeliveryChargeText.setVisibility(View.GONE);
                        if (!areaAdditionalChargeMap.get(selectedArea).equals("0")) {
                            additionalDeliveryChargeText.setText("Additional delivery charge of ₹" + areaAdditionalChargeMap.get(selectedArea) + " applicable for " + selectedArea);
                            additionalDeliveryChargeText.setVisibility(View.VISIBLE);
                        } else {
                            additionalDeliveryChargeText.setVisibility(View.GONE);
                        }
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> adapterView) {

                }
            });

        }
    }

    @Override
    public void onNothingSelected(final AdapterView<?> parent) {

    }

    /**
     * True whenever an active network entry exists; whether that network is actually connected is
     * not checked.
     */
    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null;
    }

    /**
     * Returning false after the superclass call keeps the options menu from opening.
     */
    @Override
    public boolean onMenuOpened(int featureId, Menu menu) {
        super.onMenuOpened(featureId, menu);
        return false;
    }

    /**
     * Long red snackbar anchored to the content root, used for every validation and error message
     * on this screen.
     */
    void showSnackBar(String msg) {
        Snackbar snackBar = Snackbar.make(findViewById(android.R.id.content), msg, Snackbar.LENGTH_LONG);
        View view = snackBar.getView();
        view.setBackgroundColor(Color.RED);
        snackBar.show();
    }

    /**
     * Asks the server to validate the mobile number. With status 0, the server message is shown
     * and then OTP opens with every order detail as extras; any other status shows the message as
     * a snackbar. When the request throws, the status stays 0 and the exception flag selects a
     * restart-or-exit dialog instead.
     */
    private class VerifyMobile extends AsyncTask< String , Void , Void > {
        int statusCode = 0;
        private String statusMsg;
        private ProgressDialog loadingDialog = new ProgressDialog(UserDetails.this);
        /**
         * Read when the task is created on the UI thread, so doInBackground never touches the
         * EditText.
         */
        private String mobile = userMobile.getText().toString();

        @Override
        protected void onPreExecute() {
            loadingDialog.setMessage("Loading...");
            loadingDialog.show();
            loadingDialog.setCancelable(false);
            loadingDialog.setCanceledOnTouchOutside(false);
        }

        @Override
        protected Void doInBackground(String... urls) {
            // Sent as app_version; it stays empty if the package lookup fails.
            String versionName = "";
            try {
                PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
                versionName = pInfo.versionName;
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }

            String postReceiverUrl = getResources().getString(R.string.server_url);

            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("action", "validateCustomerMobileNumber");
                jsonObject.put("vendor_id",subVendorId);
                jsonObject.put("mobile_no", mobile);
                jsonObject.put("app_version", versionName);
            } catch (JSONException e) {
                showSnackBar(getResources().getString(R.string.exception_msg));
            }

            try {
                // POSTs the JSON text as the body. writeBytes keeps only the low eight bits of
                // each char; SaveOrderDetails writes UTF-8 bytes instead.
                URL url = new URL(postReceiverUrl);
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                connection.setRequestMethod("POST");
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                connection.setRequestProperty("Content-Language", "en-US");
                connection.setUseCaches(false);
                connection.setDoInput(true);
                connection.setDoOutput(true);

                //Send request
                DataOutputStream wr = new DataOutputStream (
                        connection.getOutputStream());
                wr.writeBytes(jsonObject.toString());
                wr.flush();
                wr.close();

                InputStream is = connection.getInputStream();
                BufferedReader rd = new BufferedReader(new InputStreamReader(is));
                String line;
                // Lines are rejoined with '\r', which the JSON parser skips as whitespace.
                StringBuffer response = new StringBuffer();
                while((line = rd.readLine()) != null) {
                    response.append(line);
                    response.append('\r');
                }
                rd.close();

                // The reply must wrap status_msg and status_code in a "response" object; a missing
                // key throws into the catch below.
                JSONObject rootObject = new JSONObject(response.toString());
                JSONObject responseObject = rootObject.getJSONObject("response");
                statusMsg = responseObject.getString("status_msg");
                statusCode = responseObject.getInt("status_code");

            } catch (Exception e) {
                showSnackBar(getResources().getString(R.string.exception_msg));
                exception = true;
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            loadingDialog.hide();
            // The status code is set only after a full parse, so a failed request also leaves it
            // at 0, and the exception flag tells the two cases apart.
            if(statusCode == 0) {
                if (exception) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(UserDetails.this, R.style.AppCompatAlertDialogStyle);
                    builder.setMessage("Something went wrong. Please try again later.");
                    builder.setCancelable(false);
                    builder.setPositiveButton("Restart App", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                            Intent intent = new Intent(UserDetails.this, SplashScreen.class);
                            startActivity(intent);
                            finish();
                        }
                    });
                    builder.setNegativeButton("Exit", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                            UserDetails.this.finish();
                        }
                    });
                    builder.show();
                } else {
                    AlertDialog.Builder builder = new AlertDialog.Builder(UserDetails.this, R.style.AppCompatAlertDialogStyle);
                    builder.setMessage(statusMsg);
                    builder.setCancelable(false);
                    builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();

                            // The OTP screen receives the city, area id, combined address,
                            // amounts, slot, action, payment method, order type, charges and
                            // points, everything needed to submit once the number is verified.
                            Intent intent = new Intent(UserDetails.this, OTP.class);

                            intent.putExtra("customer_city",selectedCity);
                            intent.putExtra("customer_area_id",areaNameIdMap.get(selectedArea));
                            intent.putExtra("customer_address",userAddress.getText().toString()+", "+selectedArea);

                            intent.putExtra("total_amt",totalAmt);
                            intent.putExtra("delivery_date",selectedDate);
                            intent.putExtra("id_delivery_timeslot",selectedTime);
                            intent.putExtra("action",action);
                            intent.putExtra("selectedPaymentMethod",selectedPaymentMethod);
                            intent.putExtra("deliveryOption",deliveryOption);
                            intent.putExtra("deliveryCharge",deliveryCharge);
                            intent.putExtra("points",points);
                            intent.putExtra("subTotal",subTotal);
                            startActivity(intent);
                            finish();
                        }
                    });
                    builder.show();
                }
            } else showSnackBar(statusMsg);
        }
    }

    /**
     * Fetches delivery slots for the cart's categories. On status 0 it fills date and
     * dateTimeSlotsMap and shows the slot spinners; on a failure or a non-zero status the slot
     * block is hidden.
     */
    private class GetTimeSlots extends AsyncTask< String , Void , Void > {
        int statusCode = 0;
        private String statusMsg;
        private ProgressDialog loadingDialog = new ProgressDialog(UserDetails.this);

        @Override
        protected void onPreExecute() {
            loadingDialog.setMessage("Loading...");
            loadingDialog.show();
            loadingDialog.setCancelable(false);
            loadingDialog.setCanceledOnTouchOutside(false);
        }

        @Override
        protected Void doInBackground(String... urls) {
            String versionName = "";
            try {
                PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
                versionName = pInfo.versionName;
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }

            String postReceiverUrl = getResources().getString(R.string.server_url);

            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("action", "getTimeSlots");
                jsonObject.put("vendor_id",subVendorId);
                jsonObject.put("category_ids",new JSONArray(catList));
                jsonObject.put("app_version", versionName);
            } catch (JSONException e) {
                showSnackBar(getResources().getString(R.string.exception_msg));
            }

            try {
                URL url = new URL(postReceiverUrl);
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                connection.setRequestMethod("POST");
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                connection.setRequestProperty("Content-Language", "en-US");
                connection.setUseCaches(false);
                connection.setDoInput(true);
                connection.setDoOutput(true);

                //Send request
                DataOutputStream wr = new DataOutputStream (
                        connection.getOutputStream());
                wr.writeBytes(jsonObject.toString());
                wr.flush();
                wr.close();

                InputStream is = connection.getInputStream();
                BufferedReader rd = new BufferedReader(new InputStreamReader(is));
                String line;
                StringBuffer response = new StringBuffer();
                while((line = rd.readLine()) != null) {
                    response.append(line);
                    response.append('\r');
                }
                rd.close();

                JSONObject rootObject = new JSONObject(response.toString());
                JSONObject responseObject = rootObject.getJSONObject("response");
                statusMsg = responseObject.getString("status_msg");
                statusCode = responseObject.getInt("status_code");

                if(statusCode == 0){
                    JSONObject dataObject = responseObject.getJSONObject("data");
                    JSONArray timeSlotsArray = dataObject.getJSONArray("time_slots");

                    // Cleared so repeated fetches after switching back to delivery do not
                    // duplicate dates; map entries for the same date are overwritten.
                    date.clear();
                    for(int i = 0; i < timeSlotsArray.length(); i++){
                        JSONObject object = timeSlotsArray.getJSONObject(i);
                        date.add(object.getString("date"));
                        JSONArray timeArray = object.getJSONArray("slots");
                        ArrayList<String> time = new ArrayList < > ();
                        ArrayList<String> id = new ArrayList < > ();

                        for(int j = 0;j<timeArray.length();j++){
                            JSONObject slotObject = timeArray.getJSONObject(j);
                            // The label and the slot id go in at the same index, so a spinner
                            // position maps straight to an id. For example, start "10:00" and end
                            // "12:00" show as "10:00 - 12:00".
                            time.add(slotObject.getString("start_tms")+" - "+slotObject.getString("end_tms"));
                            id.add(slotObject.getString("id_vendor_timeslot"));
                        }
                        Map<String, ArrayList<String>> slots = new HashMap < > ();
                        slots.put("time",time);
                        slots.put("id",id);
                        dateTimeSlotsMap.put(object.getString("date"), slots);
                    }
                }

            } catch (Exception e) {
                showSnackBar(getResources().getString(R.string.exception_msg));
                // Forces the failure branch in onPostExecute even if the reply parsed with status
                // 0 before the error.
                statusCode = 2;
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            loadingDialog.hide();
            if(statusCode == 0) {
                timeSlotLayout.setVisibility(View.VISIBLE);
                ArrayAdapter<String> adapter1 =new ArrayAdapter<String> (UserDetails.this, android.R.layout.simple_dropdown_item_1line, date);
                dateSpinner.setAdapter(adapter1);
                // Picking a date rebinds the time spinner to that date's labels. The time listener
                // turns the picked position into the slot id at the same index. The initial
                // selection callbacks preset the first date and its first slot.
                dateSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(final AdapterView<?> parent, final View view, final int position, final long id) {
                        selectedDate = parent.getItemAtPosition(position).toString();
                        ArrayAdapter<String> adapter1 =new ArrayAdapter<String> (UserDetails.this, android.R.layout.simple_dropdown_item_1line, dateTimeSlotsMap.get(selectedDate).get("time"));
                        timeSpinner.setAdapter(adapter1);
                        timeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                            @Override
                            public void onItemSelected(final AdapterView<?> adapterView, final View view, int i, long l) {
                                selectedTime = dateTimeSlotsMap.get(selectedDate).get("id").get(i);

                            }

                            @Override
                            public void onNothingSelected(AdapterView<?> adapterView) {

                            }
                        });

                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {

                    }
                });

            } else {
                timeSlotLayout.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Downloads the whole catalogue, fills the category lists and item maps, caches them in the
     * "cat_items" preferences, and returns to MyBasket. It runs when an order is rejected with a
     * shop_status other than 1 and the user picks continue.
     */
    private class GetCategoriesWithItems extends AsyncTask< String , Void , Void > {
        int statusCode = 0;
        private String statusMsg;
        /**
         * Per-category values kept parallel to categoryId and written to preferences under the
         * same index.
         */
        ArrayList<String> offers = new ArrayList < > ();
        ArrayList<String> catNote = new ArrayList < > ();
        ArrayList<String> isPreBook = new ArrayList < > ();

        /**
         * LinkedHashMap keeps item ids in server order when saved as JSON.
         */
        Map<String,Map<String,ArrayList<String>>> allItemImages = new LinkedHashMap< > ();

        private ProgressDialog loadingDialog = new ProgressDialog(UserDetails.this);

        @Override
        protected void onPreExecute() {
            loadingDialog.setMessage("Loading...");
            loadingDialog.show();
            loadingDialog.setCancelable(false);
            loadingDialog.setCanceledOnTouchOutside(false);
        }

        @Override
        protected Void doInBackground(String... urls) {
            String versionName = "";
            try {
                PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
                versionName = pInfo.versionName;
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }

            String postReceiverUrl = getResources().getString(R.string.server_url);

            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("action", "getCategoriesWithItems");
                jsonObject.put("vendor_id",subVendorId);
                jsonObject.put("app_version", versionName);
            } catch (JSONException e) {
                showSnackBar(getResources().getString(R.string.exception_msg));
            }

            try {
                URL url = new URL(postReceiverUrl);
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                connection.setRequestMethod("POST");
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                connection.setRequestProperty("Content-Language", "en-US");
                connection.setUseCaches(false);
                connection.setDoInput(true);
                connection.setDoOutput(true);

                //Send request
                DataOutputStream wr = new DataOutputStream (
                        connection.getOutputStream());
                wr.writeBytes(jsonObject.toString());
                wr.flush();
                wr.close();

                InputStream is = connection.getInputStream();
                BufferedReader rd = new BufferedReader(new InputStreamReader(is));
                String line;
                StringBuffer response = new StringBuffer();
                while((line = rd.readLine()) != null) {
                    response.append(line);
                    response.append('\r');
                }
                rd.close();

                JSONObject rootObject = new JSONObject(response.toString());
                JSONObject responseObject = rootObject.getJSONObject("response");
                statusMsg = responseObject.getString("status_msg");
                statusCode = responseObject.getInt("status_code");

                // Each category carries its items. Every item adds one entry at the same index to
                // each per-category list, plus a full field map under its id in individualItem.
                if(statusCode == 0) {
                    JSONObject dataObject = responseObject.getJSONObject("data");
                    JSONArray catArray = dataObject.getJSONArray("categories");
                    for(int i = 0; i < catArray.length(); i++) {
                        JSONObject catObject = catArray.getJSONObject(i);
                        categoryId.add(catObject.getString("category_id"));
                        categoryName.add(catObject.getString("category_name"));
                        offers.add(catObject.getString("offer_title"));
                        catNote.add(catObject.getString("category_note"));
                        isPreBook.add(catObject.getString("pre_book"));

                        pcPerUnitEnabled.put(catObject.getString("category_id"),catObject.getString("pieces_per_unit_enabled"));

                        JSONArray itemArray = catObject.getJSONArray("items");

                        ArrayList<String> itemId = new ArrayList < > ();
                        ArrayList<String> itemName = new ArrayList < > ();
                        ArrayList<String> itemDescription = new ArrayList < > ();
                        ArrayList<String> itemRegularPrice = new ArrayList < > ();
                        ArrayList<String> itemOfferPrice = new ArrayList < > ();
                        ArrayList<String> itemUnit = new ArrayList < > ();
                        ArrayList<String> itemPurchaseUnit = new ArrayList < > ();
                        ArrayList<String> minQty = new ArrayList < > ();
                        ArrayList<String> stepIncrement = new ArrayList < > ();
                        ArrayList<String> itemImageUrl = new ArrayList < > ();
                        ArrayList<String> pcPerUnit = new ArrayList<>();
                        ArrayList<String> vegNonVegStatus = new ArrayList<>();
                        ArrayList<String> availableQuantity = new ArrayList<>();

                        for(int j = 0; j < itemArray.length(); j++) {
                            JSONObject itemObject = itemArray.getJSONObject(j);
                            itemId.add(itemObject.getString("item_id"));
                            itemName.add(itemObject.getString("item_name"));
                            itemDescription.add(itemObject.getString("item_description"));
                            itemRegularPrice.add(itemObject.getString("item_reg_price"));
                            itemOfferPrice.add(itemObject.getString("item_offer_price"));
                            itemUnit.add(itemObject.getString("item_unit"));
                            itemPurchaseUnit.add(itemObject.getString("item_purchase_unit"));
                            minQty.add(itemObject.getString("min_qty"));
                            stepIncrement.add(itemObject.getString("step_increment"));
                            itemImageUrl.add(itemObject.getString("item_img_url"));
                            pcPerUnit.add(itemObject.getString("pieces_per_unit"));
                            vegNonVegStatus.add(itemObject.getString("veg_non_veg_status"));
                            availableQuantity.add(itemObject.getString("available_item_quantity"));

                            Map<String, String> items = new HashMap < > ();
                            items.put("item_id", itemObject.getString("item_id"));
                            // Records the owning category so an item's category can be looked up
                            // from its id.
                            items.put("cat_id",catObject.getString("category_id"));
                            items.put("item_name", itemObject.getString("item_name"));
                            items.put("item_description", itemObject.getString("item_description"));
                            items.put("item_reg_price", itemObject.getString("item_reg_price"));
                            items.put("item_offer_price", itemObject.getString("item_offer_price"));
                            items.put("item_unit", itemObject.getString("item_unit"));
                            items.put("item_purchase_unit", itemObject.getString("item_purchase_unit"));
                            items.put("min_qty", itemObject.getString("min_qty"));
                            items.put("step_increment", itemObject.getString("step_increment"));
                            items.put("item_img_url", itemObject.getString("item_img_url"));
                            items.put("pieces_per_unit", itemObject.getString("pieces_per_unit"));
                            items.put("veg_non_veg_status", itemObject.getString("veg_non_veg_status"));
                            items.put("available_item_quantity", itemObject.getString("available_item_quantity"));
                            individualItem.put(itemObject.getString("item_id"), items);

                            ArrayList<String> itemImages = new ArrayList < > ();
                            JSONArray itemImagesArray = itemObject.getJSONArray("item_additional_images");
                            for(int l = 0; l < itemImagesArray.length(); l++) {
                                JSONObject object = itemImagesArray.getJSONObject(l);
                                itemImages.add(object.getString("additional_img"));
                            }
                            Map<String, ArrayList<String>> itemImageMap = new HashMap < > ();
                            itemImageMap.put("item_images", itemImages);
                            allItemImages.put(itemObject.getString("item_id"),itemImageMap);
                        }
                        // The per-category lists leave out the description, minimum quantity and
                        // step increment; those are only in individualItem.
                        Map<String, ArrayList<String>> catItems = new HashMap < > ();
                        catItems.put("item_name", itemName);
                        catItems.put("item_id", itemId);
                        catItems.put("item_reg_price", itemRegularPrice);
                        catItems.put("item_unit", itemUnit);
                        catItems.put("item_purchase_unit", itemPurchaseUnit);
                        catItems.put("item_offer_price", itemOfferPrice);
                        catItems.put("item_img_url",itemImageUrl);
                        catItems.put("pieces_per_unit",pcPerUnit);
                        catItems.put("veg_non_veg_status",vegNonVegStatus);
                        catItems.put("available_item_quantity",availableQuantity);
                        allCatItems.put(catObject.getString("category_id"), catItems);

                    }
                }

            } catch (Exception e) {
                // Any network or parsing failure becomes status 2 with the generic message, which
                // onPostExecute shows as a snackbar.
                statusCode = 2;
                statusMsg = getResources().getString(R.string.exception_msg);
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            loadingDialog.hide();
            if(statusCode == 0) {
                SharedPreferences sharedPreferences = getSharedPreferences("cat_items", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = sharedPreferences.edit();
                Gson gson = new Gson();
                String allCatItemsString = gson.toJson(allCatItems);
                String individualItemString = gson.toJson(individualItem);
                String allItemImagesString = gson.toJson(allItemImages);
                String pcPerUnitEnabledString = gson.toJson(pcPerUnitEnabled);
                // Each map is saved as its own JSON string under a fixed key in "cat_items".
                sharedPreferences.edit().putString("allCatItemsString", allCatItemsString).apply();
                sharedPreferences.edit().putString("individualItemString", individualItemString).apply();
                sharedPreferences.edit().putString("allItemImagesString", allItemImagesString).apply();
                sharedPreferences.edit().putString("pcPerUnitEnabledString", pcPerUnitEnabledString).apply();

                // Categories are stored as indexed keys with a count. For example, two categories
                // give cat_list_size 2, and cat_id_0, cat_id_1 with matching name, offer, note and
                // pre-book keys.
                editor.putInt("cat_list_size", categoryId.size());
                for(int i = 0; i < categoryId.size(); i++) {
                    editor.putString("cat_id_" + i, categoryId.get(i));
                    editor.putString("cat_name_" + i, categoryName.get(i));
                    editor.putString("offers_" + i, offers.get(i));
                    editor.putString("cat_note_" + i, catNote.get(i));
                    editor.putString("pre_book_" + i, isPreBook.get(i));
                }
                editor.commit();
                try {
                    Intent intent = new Intent(UserDetails.this, MyBasket.class);
                    startActivity(intent);
                    UserDetails.this.finish();
                } catch (Exception e) {
                    showSnackBar("Something went wrong. Please try again later.");
                }
            } else showSnackBar(statusMsg);
        }
    }

    /**
     * Submits the order. On status 0 it opens the payment page for online orders, or clears the
     * cart and reports success for cash. Status 1 carries a server-side item list that replaces
     * the saved cart. Other statuses show the message, with shop_status choosing between exit and
     * a catalogue refresh.
     */
    private class SaveOrderDetails extends AsyncTask< String , Void , Void > {
        /**
         * Input values are captured when the task is created on the UI thread, so the background
         * thread reads plain strings.
         */
        String name=username.getText().toString();
        String mobile=userMobile.getText().toString();
        String email=userEmail.getText().toString();
        String address=userAddress.getText().toString();
        String instructionText=UserDetails.this.instruction.getText().toString();

        /**
         * Starts at 2, so a failure before the status is parsed lands in the failure branch of
         * onPostExecute.
         */
        int statusCode = 2;
        private String statusMsg,paymentUrl,sessionId;
        private ProgressDialog loadingDialog = new ProgressDialog(UserDetails.this);

        @Override
        protected void onPreExecute() {
            loadingDialog.setMessage("Loading...");
            loadingDialog.show();
            loadingDialog.setCancelable(false);
            loadingDialog.setCanceledOnTouchOutside(false);
        }

        @Override
        protected Void doInBackground(String... urls) {
            String versionName = "";
            try {
                PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
                versionName = pInfo.versionName;
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }

            // The registration id comes from preferences named after SplashScreen's simple class
            // name and is sent as reg_id.
            SharedPreferences prefs = getSharedPreferences(SplashScreen.class.getSimpleName(), Context.MODE_PRIVATE);
            String registrationId = prefs.getString("regId", "");

            String postReceiverUrl = getResources().getString(R.string.server_url);
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("action", action);
                jsonObject.put("vendor_id",subVendorId);
                jsonObject.put("customer_name", name);
                jsonObject.put("customer_phone", mobile);
                jsonObject.put("customer_email", email);
                jsonObject.put("customer_city", selectedCity);
                jsonObject.put("customer_area_id", areaNameIdMap.get(selectedArea));
                // The chosen area is appended to the street address; on the pickup path this is
                // whatever the area spinner last held.
                jsonObject.put("customer_address", address+", "+selectedArea);
                jsonObject.put("order_items", new JSONArray(itemL));
                jsonObject.put("total_amt", totalAmt);
                // redeem_points is sent only when points came in from the basket.
                if(!points.equals("")) {
                    jsonObject.put("redeem_points", points);
                }
                jsonObject.put("delivery_option_type", deliveryOption);
                jsonObject.put("special_instructions", instructionText);
                jsonObject.put("reg_id", registrationId);
                jsonObject.put("delivery_date", selectedDate);
                jsonObject.put("id_delivery_timeslot", selectedTime);
                jsonObject.put("app_version", versionName);
            } catch (JSONException e) {
                showSnackBar("Something went wrong. Please try again later.");
            }

            try {
                URL url = new URL(postReceiverUrl);
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                connection.setRequestMethod("POST");
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                connection.setRequestProperty("Content-Language", "en-US");
                connection.setUseCaches(false);
                connection.setDoInput(true);
                connection.setDoOutput(true);
                //Send request
                DataOutputStream wr = new DataOutputStream (
                        connection.getOutputStream());
                // Writes the body as UTF-8 bytes, so names and instructions outside ASCII reach
                // the server intact.
                wr.write(jsonObject.toString().getBytes("UTF-8"));
                wr.flush();
                wr.close();

                InputStream is = connection.getInputStream();
                BufferedReader rd = new BufferedReader(new InputStreamReader(is));
                String line;
                StringBuffer response = new StringBuffer();
                while((line = rd.readLine()) != null) {
                    response.append(line);
                    response.append('\r');
                }
                rd.close();

                JSONObject rootObject = new JSONObject(response.toString());
                JSONObject responseObject = rootObject.getJSONObject("response");
                statusMsg = responseObject.getString("status_msg");

                statusCode = responseObject.getInt("status_code");

                // Read after status_code, so a reply missing shop_status still keeps the parsed
                // status code when the catch runs.
                shopStatus = responseObject.getInt("shop_status");
                // With status 1, the server's order_items list is used to rebuild the saved cart.
                if(statusCode == 1) {
                    if(!(responseObject.getString("order_items").equals("")) && !(responseObject.getString("order_items").equals(null))){
                        JSONArray orderItemsArray = responseObject.getJSONArray("order_items");
                        ArrayList<String> itemId = new ArrayList < > ();
                        ArrayList<String> itemQty = new ArrayList < > ();
                        ArrayList<String> itemRegularPrice = new ArrayList< > ();
                        ArrayList<String> itemOfferPrice = new ArrayList< > ();

                        Gson gson = new Gson();
                        SharedPreferences sharedPreferences = getSharedPreferences("cart_items", Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = sharedPreferences.edit();
                        String cartItemsStringCopy = sharedPreferences.getString("cartItemsString", "");

                        Type type = new TypeToken < Map < String, Map < String, String >>> () {
                        }.getType();

                        Map<String,Map< String , String >> cartItems = new HashMap < > ();

                        if(!cartItemsStringCopy.equals("")){
                            cartItems = gson.fromJson(cartItemsStringCopy, type);
                        }

                        Map<String,Map< String , String >> tempCartOldItems = new HashMap< > ();

                        // For each old cart id, server rows are scanned and the items map is
                        // overwritten row by row until the matching id breaks the loop. The kept
                        // entry is therefore that id's server row, with cat_id from the old cart,
                        // and unmatched ids are dropped. For example, cart {A, B} with server rows
                        // [A] becomes {A}. Every returned id must be in individualItem.
                        for(String id: cartItems.keySet()) {
                            boolean itemAvailability = false;
                            Map<String, String> items = new HashMap < > ();
                            for(int j = 0; j < orderItemsArray.length(); j++) {
                                JSONObject itemObject = orderItemsArray.getJSONObject(j);
                                itemId.add(itemObject.getString("item_id"));
                                itemRegularPrice.add(itemObject.getString("item_reg_price"));
                                itemOfferPrice.add(itemObject.getString("item_offer_price"));
                                itemQty.add(itemObject.getString("item_qty"));

                                items.put("item_id",itemObject.getString("item_id"));
                                items.put("cat_id",cartItems.get(id).get("cat_id"));
                                items.put("item_reg_price", itemObject.getString("item_reg_price"));
                                items.put("item_offer_price", itemObject.getString("item_offer_price"));
                                items.put("item_qty", itemObject.getString("item_qty"));
                                items.put("total",itemObject.getString("item_total_price"));
                                items.put("item_name", individualItem.get(itemObject.getString("item_id")).get("item_name"));
                                items.put("item_unit", individualItem.get(itemObject.getString("item_id")).get("item_unit"));
                                items.put("item_purchase_unit", individualItem.get(itemObject.getString("item_id")).get("item_purchase_unit"));
                                if(id.equals(itemObject.getString("item_id"))) {
                                    itemAvailability = true;
                                    break;
                                }
                            }
                            if(itemAvailability) {
                                tempCartOldItems.put(id, items);
                            }
                        }

                        // The filtered cart replaces the stored cart JSON.
                        cartItems = tempCartOldItems;
                        String cartItemsString = gson.toJson(cartItems);
                        sharedPreferences.edit().putString("cartItemsString", cartItemsString).apply();
                        editor.commit();
                    }
                } else {
                    // Any status other than 1, including 0, lands here; online orders take a
                    // session id and build the payment URL as pUrl, "?sid=", then that id.
                    if (selectedPaymentMethod.equals("online")) {
                        sessionId = responseObject.getString("session_id");
                        paymentUrl = pUrl + "?sid=" + sessionId;
                    }
                }

            } catch (Exception e) {
                showSnackBar("Something went wrong. Please try again later.");
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            loadingDialog.hide();
            // Online orders continue to the payment page with the session details. Cash orders are
            // final here, so the stored cart and itemL are cleared before the result dialog.
            if(statusCode == 0) {
                if(selectedPaymentMethod.equals("online")) {
                    Intent intent = new Intent(UserDetails.this, PaymentGateway.class);
                    intent.putExtra("sessionId",sessionId);
                    intent.putExtra("paymentUrl",paymentUrl);
                    intent.putExtra("points",points);
                    intent.putExtra("deliveryCharge",deliveryCharge);
                    intent.putExtra("subTotal",subTotal);
                    startActivity(intent);
                    finish();
                } else {
                    SharedPreferences sharedPreferences = getSharedPreferences("cart_items", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    editor.remove("cartItemsString");
                    editor.commit();
                    itemL.clear();

                    AlertDialog.Builder exit = new AlertDialog.Builder(UserDetails.this, R.style.AppCompatAlertDialogStyle);
                    exit.setMessage(statusMsg);
                    exit.setCancelable(false);
                    exit.setPositiveButton("exit", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                            UserDetails.this.finish();
                        }
                    });
                    exit.setNegativeButton("continue", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                            Intent intent = new Intent(UserDetails.this, LandingPage.class);
                            startActivity(intent);
                            UserDetails.this.finish();
                        }
                    });
                    exit.show();
                }
            } else {
                // shop_status 1 offers only exit. Otherwise continue refreshes the catalogue,
                // which returns to MyBasket holding whatever cart is now saved.
                if(shopStatus == 1) {
                    AlertDialog.Builder exit = new AlertDialog.Builder(UserDetails.this, R.style.AppCompatAlertDialogStyle);
                    exit.setMessage(statusMsg);
                    exit.setCancelable(false);
                    exit.setPositiveButton("Exit", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                            UserDetails.this.finish();
                        }
                    });
                    exit.show();
                } else {
                    AlertDialog.Builder exit = new AlertDialog.Builder(UserDetails.this, R.style.AppCompatAlertDialogStyle);
                    exit.setMessage(statusMsg);
                    exit.setCancelable(false);
                    exit.setPositiveButton("continue", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                            new UserDetails.GetCategoriesWithItems().execute();                        }
                    });
                    exit.show();
                }
            }
        }
    }
}
