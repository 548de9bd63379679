/*
 * Shows the saved pickup points as a list and, once the user confirms one, posts the order to the
 * server from a background task. The order request is built from the extras passed in by the
 * previous screen, user data in preferences, and the static item list and instructions held by
 * UserDetails. The server's status code picks the next step. An accepted online order moves to
 * PaymentGateway. An accepted order with any other payment method clears the stored cart and
 * offers LandingPage. A rejected order either allows only exit or reloads the catalog with a
 * second task, which saves it to preferences and opens MyBasket. Back and the toolbar home button
 * return to UserDetails with the amounts this screen received.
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
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SimpleAdapter;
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
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fields are shared by onCreate, the list adapter and both inner AsyncTasks. The tasks write some
 * of them on a background thread in doInBackground and read them again in onPostExecute on the UI
 * thread.
 */
public class PickupPoints extends AppCompatActivity {

    /**
     * Points to redeem, passed in as a string extra and left empty when absent; only a non-empty
     * value adds redeem_points to the order request.
     */
    String points = "";
    /**
     * Kept as a string and only handed on to the next screen; onCreate sets it to "0" when the
     * extra is missing.
     */
    String deliveryCharge ="";
    /**
     * Maps each pickup point name shown in the list to the value sent as pickup_point. The rows
     * display the keys, so the text of the tapped row is the lookup key.
     */
    Map<String, String> pickupPointsMap = new HashMap<String, String>();
    /**
     * Catalog keyed by category id. Each inner map holds one list per item field, all in item
     * order, so index i in every list refers to the same item.
     */
    Map<String, Map<String, ArrayList<String>>> allCatItems = new HashMap<String, Map<String, ArrayList<String>>>();
    /**
     * Item id to that item's field map. It is loaded from preferences in onCreate, read when
     * status 1 rebuilds the cart, and added to by GetCategoriesWithItems before being saved back.
     */
    Map<String, Map<String, String>> individualItem = new HashMap<String, Map<String, String>>();
    ListView pickupPointsList;
    /**
     * categoryId and categoryName are parallel lists filled in response order; the catalog task
     * writes them to indexed preference keys.
     */
    ArrayList<String> categoryId = new ArrayList<String>();
    ArrayList<String> categoryName = new ArrayList<String>();
    /**
     * Category id to its pieces_per_unit_enabled value, stored as the server's string.
     */
    Map<String, String> pcPerUnitEnabled = new HashMap<String, String>();

    /**
     * pUrl is the payment base URL from the "payU" preferences. sessionId and paymentUrl may
     * arrive as extras, but the order response replaces them for online payment.
     * selectedPickupPoint holds the tapped row's text.
     */
    String pUrl, sessionId, selectedPayMentMethod, paymentUrl, selectedPickupPoint, headerColor, buttonTextColor, subVendorId, action, paymentGatewayStatus, textColor;
    /**
     * shop_status from the order response; it is read only when the order status is not 0, and the
     * value 1 leaves the user only an Exit choice.
     */
    int shopStatus;
    /**
     * totalAmt is sent as total_amt, while subTotal is only carried on to the next screen; both
     * stay 0 when their extras are missing.
     */
    float totalAmt = 0;
    float subTotal =0;

    /**
     * Views of one pickup point row; getView builds a new holder on every call and stores it as
     * the row tag.
     */
    private class ViewHolder {
        Button select;
        TextView pickupPoints;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pickup_points);

        // Sets the process-wide default handler. Any uncaught exception on any thread restarts the
        // app at SplashScreen and then ends the process.
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler()
        {
            @Override
            public void uncaughtException(Thread thread, Throwable throwable)
            {

                Intent intent = new Intent(PickupPoints.this, SplashScreen.class);
                // NEW_TASK with CLEAR_TASK drops the whole back stack, so the splash screen starts
                // alone.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);

                overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
                finish();
                // Ends the process right after the restart is requested, so nothing of the failed
                // state stays in memory.
                System.exit(0);
            }
        });

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // Only checks that some network is active, not that the server can be reached. The dialog
        // does not stop the rest of onCreate; the activity closes only when the button is tapped.
        if (!isNetworkAvailable()) {

            AlertDialog.Builder exit = new AlertDialog.Builder(PickupPoints.this, R.style.AppCompatAlertDialogStyle);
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

        // pUrl is later joined with the session id returned by the server to form the payment URL.
        SharedPreferences sharedpreferences = getSharedPreferences("payU", Context.MODE_PRIVATE);
        pUrl = sharedpreferences.getString("pu", "");

        // The same variable is reused for "initialize_data", which is also where
        // pickupPointsMapString is read further down.
        sharedpreferences = getSharedPreferences("initialize_data", Context.MODE_PRIVATE);
        buttonTextColor = sharedpreferences.getString("buttonTextColor", "");
        headerColor = sharedpreferences.getString("headerColor", "");
        textColor = sharedpreferences.getString("textColor", "");
        subVendorId = sharedpreferences.getString("subVendorId", "");
        paymentGatewayStatus = sharedpreferences.getString("paymentGatewayStatus", "");

        //status bar color setting
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            // Color.parseColor throws IllegalArgumentException for a string it cannot parse, so
            // the stored theme colors must be valid color strings before this screen opens; the
            // same holds for every parseColor call below. setStatusBarColor needs Lollipop, hence
            // the version check.
            window.setStatusBarColor(Color.parseColor(headerColor));
        }

        // Extras come in pairs: action is read only together with total_amount, and paymentUrl
        // only together with sessionId.
        if (getIntent().getExtras() != null) {
            if (getIntent().getExtras().containsKey("total_amount")) {
                totalAmt = getIntent().getFloatExtra("total_amount", 0);
                action = getIntent().getStringExtra("action");
            }
        }

        if (getIntent().getExtras() != null) {
            if (getIntent().getExtras().containsKey("selectedPaymentMethod")) {
                selectedPayMentMethod = getIntent().getStringExtra("selectedPaymentMethod");
            }
        }

        if (getIntent().getExtras() != null) {
            if (getIntent().getExtras().containsKey("sessionId")) {
                sessionId = getIntent().getStringExtra("sessionId");
                paymentUrl = getIntent().getStringExtra("paymentUrl");
            }
        }

        // Intent.hasExtra works without a null check on the extras bundle, unlike the getExtras
        // blocks above.
        if (getIntent().hasExtra("deliveryCharge")) {
            deliveryCharge = getIntent().getStringExtra("deliveryCharge");
        } else {
            deliveryCharge = "0";
        }

        if (getIntent().hasExtra("subTotal")) {
            subTotal = getIntent().getFloatExtra("subTotal", 0);
        }

        if (getIntent().hasExtra("points")) {
            points = getIntent().getStringExtra("points");
        }

        // The up button shows a menu icon but is handled as back in onOptionsItemSelected.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_menu_white_24dp);

        // Recolors the existing title by spanning its full length with buttonTextColor.
        Spannable text = new SpannableString(getSupportActionBar().getTitle());
        text.setSpan(new ForegroundColorSpan(Color.parseColor(buttonTextColor)), 0, text.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        getSupportActionBar().setTitle(text);

        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor(headerColor)));

        Gson gson = new Gson();
        // sharedpreferences still refers to "initialize_data" at this point.
        String pickupPointsMapString = sharedpreferences.getString("pickupPointsMapString", "");
        // The anonymous TypeToken subclass keeps the generic Map<String, String> type that Gson
        // needs to build the map.
        Type type = new TypeToken<Map<String, String>>(){}.getType();
        pickupPointsMap = gson.fromJson(pickupPointsMapString, type);

        final List<HashMap<String, String>> list = new ArrayList<HashMap<String, String>>();
        final ArrayList<String> namesList = new ArrayList<String>();

        // HashMap key order is not defined, so the rows may not appear in the order the points
        // were saved.
        for (String name : pickupPointsMap.keySet()) {

            HashMap<String, String> hm = new HashMap<>();
            hm.put("pickup_points",  name);
            list.add(hm);
        }

        // SimpleAdapter copies each row map's "pickup_points" value into the selecte_pickup_points
        // TextView.
        final String[] from = {"pickup_points"};
        final int[] to = {R.id.selecte_pickup_points};
        pickupPointsList = (ListView) findViewById(R.id.pickup_points_list);

        pickupPointsList.setAdapter(new SimpleAdapter(PickupPoints.this, list, R.layout.pickup_points_listitems, from, to) {

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {

                // super.getView binds the name text; the code below adds theme colors and click
                // handling to that row.
                View row = super.getView(position, convertView, parent);

                final ViewHolder holder = new ViewHolder();
                holder.pickupPoints = (TextView) row.findViewById(R.id.selecte_pickup_points);
                holder.select = (Button) row.findViewById(R.id.selected_pickup_points);

                holder.pickupPoints.setTextColor(Color.parseColor(textColor));
                holder.select.setTextColor(Color.parseColor(buttonTextColor));
                holder.select.setBackground(new ColorDrawable(Color.parseColor(headerColor)));

                row.setTag(holder);

                // A tap opens a non-cancelable confirmation, and only "yes" records the point and
                // starts the order request.
                holder.select.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        AlertDialog.Builder exit = new AlertDialog.Builder(PickupPoints.this, R.style.AppCompatAlertDialogStyle);
                        exit.setMessage("Pickup point selected as " +  holder.pickupPoints.getText().toString() + ". Are you sure you want to proceed?");
                        exit.setCancelable(false);
                        exit.setPositiveButton("yes", new DialogInterface.OnClickListener() {

                            public void onClick(DialogInterface dialog, int id) {

                                dialog.cancel();
                                // The row's text is the pickupPointsMap key, which
                                // SaveOrderDetails uses to look up the value sent to the server.
                                selectedPickupPoint = holder.pickupPoints.getText().toString();
                                // A new task is created on each confirmation because an AsyncTask
                                // instance can run only once.
                                new SaveOrderDetails().execute();
                            }

                        });

                        exit.setNegativeButton("cancel", new DialogInterface.OnClickListener() {

                            public void onClick(DialogInterface dialog, int id) {

                                dialog.cancel();
                            }

                        });

                        exit.show();
                    }
                });

                return row;
            }
        });

        gson = new Gson();
        //get from shared pref
        SharedPreferences allPref = getSharedPreferences("cat_items", Context.MODE_PRIVATE);
        // Item details saved earlier by the catalog task; SaveOrderDetails needs them to fill in
        // names and units when status 1 rebuilds the cart.
        String individualItemString = allPref.getString("individualItemString", "");
        type = new TypeToken<Map<String, Map<String, String>>>(){}.getType();
        individualItem = gson.fromJson(individualItemString, type);

    }

    /**
     * Returns to UserDetails in a new task and passes back subTotal, points and deliveryCharge.
     * totalAmt and the payment extras are not passed.
     */
    public void onBackPressed() {

        Intent intent = new Intent(PickupPoints.this, UserDetails.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.putExtra("subTotal", subTotal);
        intent.putExtra("points", points);
        intent.putExtra("deliveryCharge", deliveryCharge);
        startActivity(intent);

        overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
        finish();
    }

    //key up
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // The back key is routed here directly, and the method returns false whatever the key is.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            onBackPressed();
        }
        return false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The toolbar home button acts as back, and the super call still runs afterwards.
            case android.R.id.home:
                onBackPressed();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    //network check
    private boolean isNetworkAvailable() {

        // getActiveNetworkInfo returns null when no network is active, which is the only case
        // treated as offline.
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();

        return activeNetworkInfo != null;
    }

    /**
     * Posts the confirmed order. doInBackground sends the request and stores the results in
     * fields, and onPostExecute on the UI thread chooses the next screen from statusCode and
     * shopStatus.
     */
    private class SaveOrderDetails extends AsyncTask<String, Void, Void> {

        /**
         * The server's status_msg, shown in every dialog of onPostExecute.
         */
        private String statusMsg;
        /**
         * Starts at 2, so a request that fails before status_code is parsed is not taken for an
         * accepted order: onPostExecute treats only 0 as accepted.
         */
        int statusCode = 2;
        /**
         * Built with the activity as its context when the task is constructed on the UI thread.
         */
        private ProgressDialog loadingDialog = new ProgressDialog(PickupPoints.this);

        @Override
        protected void onPreExecute() {

            loadingDialog.setMessage("Loading...");
            loadingDialog.show();
            // Setting it non-cancelable keeps back and outside taps from dismissing it while the
            // request runs.
            loadingDialog.setCancelable(false);
            loadingDialog.setCanceledOnTouchOutside(false);
        }

        @Override
        protected Void doInBackground(String... args) {

            // The order and catalog requests go to the same server_url, and the action field tells
            // them apart.
            String postReceiverUrl = getResources().getString(R.string.server_url);
            JSONObject jsonObject = new JSONObject();

            String versionName="";

            try {
                // versionName stays empty if the package lookup fails.
                PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
                versionName = pInfo.versionName;

            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();

            }

            // The registration id that SplashScreen stores under its own class name; it is sent as
            // reg_id.
            SharedPreferences prefs = getSharedPreferences(SplashScreen.class.getSimpleName(), Context.MODE_PRIVATE);
            String registrationId= prefs.getString("regId", "");
            SharedPreferences dataPref = getSharedPreferences("user_data", Context.MODE_PRIVATE);

            try {
                // action is the value passed with total_amount. org.json's put removes the key
                // when the value is null, so a missing action is left out of the request.
                jsonObject.put("action", action);
                jsonObject.put("vendor_id", subVendorId);
                jsonObject.put("customer_name", dataPref.getString("name",""));
                jsonObject.put("customer_phone", dataPref.getString("mobile", ""));
                jsonObject.put("customer_email", dataPref.getString("email", ""));
                // City and address are always sent empty, and the delivery type below is fixed to
                // pickup.
                jsonObject.put("customer_city", "");
                jsonObject.put("customer_address", "");
                // Items come from the static UserDetails.itemL, which onPostExecute clears after a
                // successful order with a non-online payment method.
                jsonObject.put("order_items", new JSONArray(UserDetails.itemL));
                jsonObject.put("total_amt", totalAmt);

                if (!points.equals("")) {
                    jsonObject.put("redeem_points", points);
                }

                jsonObject.put("delivery_option_type", "pickup");
                // Maps the chosen display name to its stored value. A name absent from the map
                // gives null, and the key is then left out.
                jsonObject.put("pickup_point", pickupPointsMap.get(selectedPickupPoint));
                jsonObject.put("special_instructions", UserDetails.instructions);
                jsonObject.put("reg_id", registrationId);
                jsonObject.put("app_version", versionName);

            } catch (JSONException e) {

                // After a failed put, the fields added so far are still sent, because the request
                // block below runs regardless.
                showSnackBar("Something went wrong. Please try again later.");
            }

            try {
                URL url = new URL(postReceiverUrl);
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                connection.setRequestMethod("POST");
                connection.setRequestProperty("Content-Type",
                        "application/x-www-form-urlencoded");

                connection.setRequestProperty("Content-Language", "en-US");

                connection.setUseCaches(false);
                connection.setDoInput(true);
                connection.setDoOutput(true);

                //Send request
                DataOutputStream wr = new DataOutputStream(connection.getOutputStream());
                // The body is the JSON text encoded as UTF-8, so non-ASCII names and instructions
                // keep their characters.
                wr.write(jsonObject.toString().getBytes("UTF-8"));
                wr.flush();
                wr.close();

                //Get Response
                InputStream is = connection.getInputStream();
                // Without a charset, InputStreamReader uses the platform default, which is UTF-8
                // on Android.
                BufferedReader rd = new BufferedReader(new InputStreamReader(is));
                String line;
                StringBuffer response = new StringBuffer();
                while ((line = rd.readLine()) != null) {
                    response.append(line);
                    // Lines are joined with '\r', which the JSON parser treats as whitespace.
                    response.append('\r');
                }
                rd.close();

                JSONObject rootObject = new JSONObject(response.toString());
                // All fields sit under a top-level "response" object. getString and getInt throw
                // JSONException when a field is missing, which jumps to the catch below.
                JSONObject responseObject = rootObject.getJSONObject("response");
                statusMsg = responseObject.getString("status_msg");
                statusCode = responseObject.getInt("status_code");
                // shop_status is read after status_code, so if only shop_status is missing,
                // statusCode is already set while shopStatus keeps its earlier value.
                shopStatus = responseObject.getInt("shop_status");

                // For online payment the new session replaces any id from the extras. For example,
                // pUrl P and session_id "s1" give P?sid=s1.
                if (selectedPayMentMethod.equals("online")) {

                    sessionId = responseObject.getString("session_id");
                    paymentUrl = pUrl + "?sid=" + sessionId;
                }

                // Status 1 rewrites the stored cart to the items the server returned in
                // order_items, before onPostExecute shows statusMsg.
                if (statusCode == 1) {

                    if (!responseObject.getString("order_items").equals("") && !responseObject.getString("order_items").equals(null)) {

                        JSONArray orderItemsArray = responseObject.getJSONArray("order_items");
                        ArrayList<String> itemId = new ArrayList<>();
                        ArrayList<String> itemQty = new ArrayList<>();
                        ArrayList<String> itemRegularPrice = new ArrayList<>();
                        ArrayList<String> itemOfferPrice = new ArrayList<>();

                        //Get items from shared preference
                        Gson gson = new Gson();
                        SharedPreferences cartPref = getSharedPreferences("cart_items", Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = cartPref.edit();
                        // An empty value means no cart is stored, and the empty map built above is
                        // used instead.
                        String cartItemsStringCopy = cartPref.getString("cartItemsString", "");

                        Type type = new TypeToken<Map<String, Map<String, String>>>(){}.getType();
                        Map<String, Map<String, String>> cartItems = new HashMap<String, Map<String, String>>();

                        if (!cartItemsStringCopy.equals("")) {

                            cartItems = gson.fromJson(cartItemsStringCopy, type);
                        }

                        Map<String, Map<String, String>> tempCartOldItems = new HashMap<String, Map<String, String>>();

                        // For each cart id, the loop scans order_items from the start and stops at
                        // the element with the same item_id; only ids found there are kept.
                        // Because each element overwrites the values in items, a kept entry ends
                        // up with the matching element's values. For example, with cart {A, B} and
                        // order_items [B], A finds no match and is dropped, while B matches and is
                        // kept with the server's price, quantity and total for B.
                        for (String id : cartItems.keySet()) {

                            boolean itemAvailability = false;
                            Map<String, String> items = new HashMap<String, String>();

                            for (int j = 0; j < orderItemsArray.length(); j++) {

                                JSONObject itemObject = orderItemsArray.getJSONObject(j);
                                itemId.add(itemObject.getString("item_id"));
                                itemRegularPrice.add(itemObject.getString("item_reg_price"));
                                itemOfferPrice.add(itemObject.getString("item_offer_price"));
                                itemQty.add(itemObject.getString("item_qty"));

                                items.put("item_id", itemObject.getString("item_id"));
                                // cat_id comes from the old cart entry, and every other field
                                // comes from the server element or individualItem.
                                items.put("cat_id", cartItems.get(id).get("cat_id"));
                                items.put("item_reg_price", itemObject.getString("item_reg_price"));
                                items.put("item_offer_price", itemObject.getString("item_offer_price"));
                                items.put("item_qty", itemObject.getString("item_qty"));
                                items.put("total", itemObject.getString("item_total_price"));
                                // Name and units are looked up in individualItem, so each returned
                                // item_id needs an entry there. Otherwise the lookup is null, the
                                // exception goes to the catch below, and the stored cart is not
                                // rewritten.
                                items.put("item_name", individualItem.get(itemObject.getString("item_id")).get("item_name"));
                                items.put("item_unit", individualItem.get(itemObject.getString("item_id")).get("item_unit"));
                                items.put("item_purchase_unit", individualItem.get(itemObject.getString("item_id")).get("item_purchase_unit"));

                                if (id.equals(itemObject.getString("item_id"))) {

                                    itemAvailability = true;
                                    break;
                                }
                            }

                            if (itemAvailability) {

                                tempCartOldItems.put(id, items);
                            }
                        }

                        cartItems = tempCartOldItems;
                        String cartItemsString = gson.toJson(cartItems);
                        // The reconciled cart replaces cartItemsString as JSON.
                        cartPref.edit().putString("cartItemsString", cartItemsString).apply();
                        editor.commit();
                    }
                }
            } catch (Exception e) {

                // Any network or parsing failure ends here. statusCode keeps whatever was parsed,
                // and stays 2 if status_code was never read.
                showSnackBar(getResources().getString(R.string.exception_msg));
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {

            // hide() only hides the dialog; it does not dismiss it.
            loadingDialog.hide();

            if (statusCode == 0) {

                // Online orders go on to payment with the server's session, and the stored cart is
                // not cleared on this path.
                if (selectedPayMentMethod.equals("online")) {
                    //payment
                    Intent placeOrder = new Intent(PickupPoints.this, PaymentGateway.class);
                    placeOrder.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    placeOrder.putExtra("sessionId", sessionId);
                    placeOrder.putExtra("paymentUrl", paymentUrl);
                    placeOrder.putExtra("subTotal", subTotal);
                    placeOrder.putExtra("points", points);
                    placeOrder.putExtra("deliveryCharge", deliveryCharge);
                    startActivity(placeOrder);
                    overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
                    finish();

                } else {

                    // For any other payment method the order is complete, so both the stored cart
                    // and the in-memory item list are cleared.
                    SharedPreferences sharedpreferences = getSharedPreferences("cart_items", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = sharedpreferences.edit();
                    editor.remove("cartItemsString");
                    editor.commit();

                    UserDetails.itemL.clear();

                    //order placed, show the server message
                    AlertDialog.Builder exit = new AlertDialog.Builder(PickupPoints.this, R.style.AppCompatAlertDialogStyle);
                    exit.setMessage(statusMsg);
                    exit.setCancelable(false);
                    // "exit" only finishes this activity, while "continue" starts LandingPage in a
                    // new task.
                    exit.setPositiveButton("exit", new DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface dialog, int id) {

                            dialog.cancel();
                            finish();
                        }
                    });

                    exit.setNegativeButton("continue", new DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface dialog, int id) {

                            dialog.cancel();
                            Intent intent = new Intent(PickupPoints.this, LandingPage.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            startActivity(intent);
                            overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
                            finish();
                        }
                    });

                    exit.show();
                }

            } else {

                // For a non-zero status, shop status 1 offers only Exit; any other value lets the
                // user continue, which reloads the catalog.
                if (shopStatus == 1) {

                    AlertDialog.Builder exit = new AlertDialog.Builder(PickupPoints.this, R.style.AppCompatAlertDialogStyle);
                    exit.setMessage(statusMsg);
                    exit.setCancelable(false);
                    exit.setPositiveButton("Exit", new DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface dialog, int id) {

                            dialog.cancel();
                            finish();
                        }

                    });

                    exit.show();
                } else {

                    AlertDialog.Builder exit = new AlertDialog.Builder(PickupPoints.this, R.style.AppCompatAlertDialogStyle);
                    exit.setMessage(statusMsg);
                    exit.setCancelable(false);
                    exit.setPositiveButton("continue", new DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface dialog, int id) {

                            dialog.cancel();
                            // Fetches the vendor's categories and items again and then opens
                            // MyBasket.
                            new GetCategoriesWithItems().execute();
                        }

                    });

                    exit.show();
                }
            }
        }
    }

    /**
     * Shows a long red snackbar on the activity's content view; both tasks use it to report
     * errors.
     */
    void showSnackBar(String msg) {

        Snackbar snackBar = Snackbar.make(findViewById(android.R.id.content), msg, Snackbar.LENGTH_LONG);
        snackBar.getView().setBackgroundColor(Color.RED);
        snackBar.show();
    }

    /**
     * Reloads the vendor's catalog. doInBackground fills activity and task fields from the
     * response, and onPostExecute saves them to the "cat_items" preferences and opens MyBasket,
     * but only when the status is 0.
     */
    private class GetCategoriesWithItems extends AsyncTask<String, Void, Void> {

        private String statusMsg;
        /**
         * Starts at 0, so only the catch sets the failure value 2.
         */
        int statusCode = 0;
        /**
         * offers, catNote and isPreBook run parallel to categoryId and categoryName, with one
         * entry per category in response order.
         */
        ArrayList<String> offers = new ArrayList<String>();
        ArrayList<String> catNote = new ArrayList<String>();
        ArrayList<String> isPreBook = new ArrayList<String>();

        private ProgressDialog loadingDialog = new ProgressDialog(PickupPoints.this);
        /**
         * The LinkedHashMap keeps item ids in response order when Gson serializes them.
         */
        Map<String, Map<String, ArrayList<String>>> allItemImages = new LinkedHashMap<String, Map<String, ArrayList<String>>>();

        @Override
        protected void onPreExecute() {

            loadingDialog.setMessage("Loading...");
            loadingDialog.show();
            loadingDialog.setCancelable(false);
            loadingDialog.setCanceledOnTouchOutside(false);
        }

        @Override
        protected Void doInBackground(String... args) {

            String versionName="";

            try {
                PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
                versionName = pInfo.versionName;

            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();

            }

            String postReceiverUrl = getResources().getString(R.string.server_url);
            JSONObject jsonObject = new JSONObject();

            try {
                // Only action, vendor id and app version are sent.
                jsonObject.put("action", "getCategoriesWithItems");
                jsonObject.put("vendor_id", subVendorId);
                jsonObject.put("app_version", versionName);

            } catch (JSONException e) {

                showSnackBar(getResources().getString(R.string.exception_msg));

            }

            try {
                URL url = new URL(postReceiverUrl);
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                connection.setRequestMethod("POST");
                connection.setRequestProperty("Content-Type",
                        "application/x-www-form-urlencoded");

                connection.setRequestProperty("Content-Language", "en-US");

                connection.setUseCaches(false);
                connection.setDoInput(true);
                connection.setDoOutput(true);

                //Send request
                DataOutputStream wr = new DataOutputStream(connection.getOutputStream());
                // writeBytes writes only the low byte of each char, while the order request writes
                // UTF-8 bytes.
                wr.writeBytes(jsonObject.toString());
                wr.flush();
                wr.close();

                //Get Response
                InputStream is = connection.getInputStream();
                BufferedReader rd = new BufferedReader(new InputStreamReader(is));
                String line;
                StringBuffer response = new StringBuffer();
                while ((line = rd.readLine()) != null) {
                    response.append(line);
                    response.append('\r');
                }
                rd.close();

                JSONObject rootObject = new JSONObject(response.toString());
                JSONObject responseObject = rootObject.getJSONObject("response");
                statusMsg = responseObject.getString("status_msg");
                // A non-zero status skips all parsing, and onPostExecute shows the message.
                statusCode = responseObject.getInt("status_code");

                if (statusCode == 0) {

                    JSONObject dataObject = responseObject.getJSONObject("data");
                    JSONArray catArray = dataObject.getJSONArray("categories");

                    // For each category, the simple fields go into the parallel lists, each item
                    // goes into per-field lists and individualItem, and those lists go into
                    // allCatItems under the category id.
                    for (int i = 0; i < catArray.length(); i++) {

                        JSONObject catObject = catArray.getJSONObject(i);
                        categoryId.add(catObject.getString("category_id"));
                        categoryName.add(catObject.getString("category_name"));
                        offers.add(catObject.getString("offer_title"));
                        catNote.add(catObject.getString("category_note"));
                        isPreBook.add(catObject.getString("pre_book"));
                        pcPerUnitEnabled.put(catObject.getString("category_id"), catObject.getString("pieces_per_unit_enabled"));


                        JSONArray itemArray = catObject.getJSONArray("items");

                        ArrayList<String> itemId = new ArrayList<>();
                        ArrayList<String> itemName = new ArrayList<>();
                        ArrayList<String> itemDescription = new ArrayList<>();
                        ArrayList<String> itemRegularPrice = new ArrayList<>();
                        ArrayList<String> itemOfferPrice = new ArrayList<>();
                        ArrayList<String> itemUnit = new ArrayList<>();
                        ArrayList<String> itemPurchaseUnit = new ArrayList<>();
                        ArrayList<String> minQty = new ArrayList<>();
                        ArrayList<String> stepIncrement = new ArrayList<>();
                        ArrayList<String> itemImageUrl = new ArrayList<>();
                        ArrayList<String> pcPerUnit = new ArrayList<>();
                        ArrayList<String> vegNonVegStatus = new ArrayList<>();
                        ArrayList<String> availableQuantity = new ArrayList<>();

                        // Each item is recorded three ways: in the per-field lists, as a full
                        // field map in individualItem, and with its additional images in
                        // allItemImages.
                        for (int j = 0; j < itemArray.length(); j++) {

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

                            Map<String, String> items = new HashMap<String, String>();
                            items.put("item_id", itemObject.getString("item_id"));
                            items.put("cat_id", catObject.getString("category_id"));
                            items.put("item_name",  itemObject.getString("item_name"));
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
                            // Entries are keyed by item id, so a repeated id keeps the later
                            // entry. They are added to the map loaded in onCreate.
                            individualItem.put(itemObject.getString("item_id"), items);

                            ArrayList<String> itemImages = new ArrayList<>();
                            // Each image entry contributes its additional_img value, and an empty
                            // array gives an empty list.
                            JSONArray itemImagesArray = itemObject.getJSONArray("item_additional_images");

                            for (int l = 0; l < itemImagesArray.length(); l++) {
                                JSONObject object = itemImagesArray.getJSONObject(l);
                                itemImages.add(object.getString("additional_img"));

                            }

                            Map<String, ArrayList<String>> itemImageMap = new HashMap<String, ArrayList<String>>();
                            itemImageMap.put("item_images", itemImages);
                            allItemImages.put(itemObject.getString("item_id"), itemImageMap);
                        }


                        // Ten fields go into the per-category lists; description, minimum quantity
                        // and step increment are kept only in individualItem.
                        Map<String, ArrayList<String>> catItems = new HashMap<String, ArrayList<String>>();
                        catItems.put("item_name", itemName);
                        catItems.put("item_id", itemId);
                        catItems.put("item_reg_price", itemRegularPrice);
                        catItems.put("item_unit", itemUnit);
                        catItems.put("item_purchase_unit", itemPurchaseUnit);
                        catItems.put("item_offer_price", itemOfferPrice);
                        catItems.put("item_img_url", itemImageUrl);
                        catItems.put("pieces_per_unit", pcPerUnit);
                        catItems.put("veg_non_veg_status", vegNonVegStatus);
                        catItems.put("available_item_quantity", availableQuantity);
                        allCatItems.put(catObject.getString("category_id"), catItems);
                    }
                }

            } catch (Exception e) {

                // Any exception, including a field missing partway through, marks the request as
                // failed so onPostExecute saves nothing. Entries already appended to the
                // activity's lists and maps stay in memory.
                statusCode = 2;
                statusMsg = getResources().getString(R.string.exception_msg);
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {

            loadingDialog.hide();

            // Data is saved only after a status 0 response that parsed completely.
            if (statusCode == 0) {

                SharedPreferences allPref = getSharedPreferences("cat_items", Context.MODE_PRIVATE);
                SharedPreferences.Editor prefs = allPref.edit();

                Gson gson = new Gson();
                String allCatItemsString = gson.toJson(allCatItems);
                String individualItemString = gson.toJson(individualItem);
                String allItemImagesString = gson.toJson(allItemImages);
                String pcPerUnitEnabledString = gson.toJson(pcPerUnitEnabled);

                // Each JSON string is saved through its own editor with apply, separately from the
                // prefs editor that holds the indexed keys.
                allPref.edit().putString("allCatItemsString", allCatItemsString).apply();
                allPref.edit().putString("individualItemString", individualItemString).apply();
                allPref.edit().putString("allItemImagesString", allItemImagesString).apply();
                allPref.edit().putString("pcPerUnitEnabledString", pcPerUnitEnabledString).apply();

                // Categories are stored as a count plus indexed keys. For example, three
                // categories give cat_list_size 3 and cat_id_0 to cat_id_2, with the name, offer,
                // note and pre-book values under the same index.
                prefs.putInt("cat_list_size", categoryId.size());

                for (int i = 0; i < categoryId.size(); i++) {
                    prefs.putString("cat_id_" + i, categoryId.get(i));
                    prefs.putString("cat_name_" + i, categoryName.get(i));
                    prefs.putString("offers_" + i, offers.get(i));
                    prefs.putString("cat_note_" + i, catNote.get(i));
                    prefs.putString("pre_book_" + i, isPreBook.get(i));
                }

                // commit writes synchronously, so the count and indexed keys are saved before the
                // next screen is started.
                prefs.commit();
                try {

                    // Opens MyBasket in a fresh task, replacing this screen.
                    Intent categoryIntent = new Intent(PickupPoints.this, MyBasket.class);
                    categoryIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(categoryIntent);
                    overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
                    finish();

                } catch (Exception e) {

                    showSnackBar("Something went wrong. Please try again later.");
                }

            } else {

                // Shows the server's message for a non-zero status, or the error message for a
                // failed request.
                showSnackBar(statusMsg);
            }
        }
    }
}
