/*
 * Verifies a one-time password the customer typed, then either places a home-delivery order or
 * hands off to pickup-point selection, all as a chain of AsyncTask calls posting JSON to one
 * server URL. onCreate collects order details from intent extras and shared preferences into
 * activity fields. VerifyOTP runs first and starts SaveOrderDetails only when verification
 * succeeds and the delivery option is "delivery". SaveOrderDetails may rewrite the saved cart from
 * the server's reply, and its "continue" dialog starts GetCategoriesWithItems, which refreshes the
 * stored catalogue and opens MyBasket. The inner tasks share the activity's catalogue maps, the
 * order fields and the exception flag.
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
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

import com.garvizo.vendorzapp.R;
import com.garvizo.vendorzapp.common.Utility;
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
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OTP extends AppCompatActivity implements View.OnClickListener {
    Button verifyOTP;
    /**
     * Colours and subVendorId come from the "initialize_data" preferences in onCreate; subVendorId
     * is sent as vendor_id in every request here.
     */
    String buttonTextColor, textColor, headerColor,subVendorId;
    EditText OTP;
    String selectedDate, selectedTime;
    /**
     * Read from the "total_amt" extra, sent as total_amt with the order and passed to
     * PickupPoints; stays 0 when the extra is missing.
     */
    float totalAmt;
    String action, selectedCity, selectedPayMentMethod, custAreaId, custAddress;
    String deliveryOption,deliveryCharge;
    /**
     * Base payment URL read from the "payU" preferences; SaveOrderDetails appends the session id
     * to it for online payments.
     */
    String pUrl;
    /**
     * Filled only by GetCategoriesWithItems, in step with its offers, catNote and isPreBook lists,
     * so index i describes the same category in each list; they are only ever appended to.
     */
    ArrayList<String> categoryId = new ArrayList<>();
    ArrayList<String> categoryName = new ArrayList<>();
    /**
     * Category id mapped to parallel per-item lists (names, ids, prices, units and so on), rebuilt
     * by GetCategoriesWithItems and saved as "allCatItemsString".
     */
    Map<String, Map<String, ArrayList<String>>> allCatItems = new HashMap<>();
    /**
     * Carried through from the caller and handed back on back navigation or forward to
     * PickupPoints and PaymentGateway; not used in any calculation here.
     */
    float subTotal = 0;
    /**
     * Points to redeem; the empty string means none, and only a non-empty value is sent as
     * redeem_points.
     */
    String points = "";
    /**
     * Master lookup of item id to its attributes; loaded from "cat_items" in onCreate, read by
     * SaveOrderDetails to fill item name and units, and extended by GetCategoriesWithItems before
     * being saved back.
     */
    Map<String, Map<String, String>> individualItem = new HashMap<>();
    /**
     * Category id to its "pieces_per_unit_enabled" string, collected by GetCategoriesWithItems.
     */
    Map<String, String> pcPerUnitEnabled = new HashMap<>();
    /**
     * Set on the background thread of VerifyOTP when its request fails, and read in its
     * onPostExecute to tell a failed request from a status code of 0; nothing here resets it to
     * false, so after one failure any later status 0 also takes the error path.
     */
    boolean exception = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_otp);

        // catches unhandled exceptions and restarts the app
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread thread, Throwable throwable) {
                // The handler is process-wide, so a crash on any thread, not just this screen,
                // sends the user back to SplashScreen in a fresh task.
                Intent intent = new Intent(OTP.this, SplashScreen.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
                finish();
                // Ends the process so the crashed state is not kept alongside the newly started
                // SplashScreen.
                System.exit(0);
            }
        });

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // Only shows a blocking dialog; the rest of onCreate still runs, and finish happens only
        // when the user taps exit.
        if (!isNetworkAvailable()) {
            AlertDialog.Builder exit = new AlertDialog.Builder(this, R.style.AppCompatAlertDialogStyle);
            exit.setMessage("Please check your data connection. Please restart the app.");
            exit.setCancelable(false);
            exit.setPositiveButton("exit", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                    finish();
                }
            });
            exit.show();
        }

        OTP = (EditText) findViewById(R.id.otp);
        verifyOTP = (Button) findViewById(R.id.verify_otp);

        SharedPreferences preferences = getSharedPreferences("initialize_data", Context.MODE_PRIVATE);
        // Color.parseColor below throws on a value that is not a colour string such as "#RRGGBB",
        // including the empty default, which the uncaught handler above turns into an app restart.
        buttonTextColor = preferences.getString("buttonTextColor", "");
        headerColor = preferences.getString("headerColor", "");
        textColor = preferences.getString("textColor", "");
        subVendorId = preferences.getString("subVendorId", "");

        // apply button color
        verifyOTP.setBackground(new ColorDrawable(Color.parseColor(headerColor)));
        verifyOTP.setTextColor(Color.parseColor(buttonTextColor));

        // enables the back button on the action bar and apply colors on it
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_arrow_back_white_24dp);
        // Wrapping the current title in a span lets the title text take buttonTextColor while the
        // bar itself takes headerColor.
        Spannable text = new SpannableString(getSupportActionBar().getTitle());
        text.setSpan(new ForegroundColorSpan(Color.parseColor(buttonTextColor)), 0, text.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        getSupportActionBar().setTitle(text);
        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor(headerColor)));

        // getting payment url from preferences
        SharedPreferences sharedPreferences = getSharedPreferences("payU", MODE_PRIVATE);
        pUrl = sharedPreferences.getString("pu", "");

        // retrieving master list of all items under all categories
        Gson gson = new Gson();
        SharedPreferences catItemsPref = getSharedPreferences("cat_items", MODE_PRIVATE);
        String individualItemString = catItemsPref.getString("individualItemString", "");
        Type individualItemType = new TypeToken<Map<String, Map<String, String>>>() {
        }.getType();
        // Replaces the empty map created at the field with whatever Gson parses from the saved
        // string; this map must contain every item id the server may return in SaveOrderDetails.
        individualItem = gson.fromJson(individualItemString, individualItemType);

        // retrieving intent extras
        if (getIntent().getExtras() != null && getIntent().getExtras().containsKey("customer_city")) {
            // Each extra is copied only when present, so a missing one leaves its field null (or 0
            // for totalAmt) and the request builders send that value as is.
            selectedCity = getIntent().getStringExtra("customer_city");
        }
        if (getIntent().getExtras() != null && getIntent().getExtras().containsKey("customer_area_id")) {
            custAreaId = getIntent().getStringExtra("customer_area_id");
        }
        if (getIntent().getExtras() != null && getIntent().getExtras().containsKey("customer_address")) {
            custAddress = getIntent().getStringExtra("customer_address");
        }
        if (getIntent().getExtras() != null && getIntent().getExtras().containsKey("total_amt")) {
            totalAmt = getIntent().getFloatExtra("total_amt", 0f);
        }
        if (getIntent().getExtras() != null && getIntent().getExtras().containsKey("delivery_date")) {
            selectedDate = getIntent().getStringExtra("delivery_date");
        }
        if (getIntent().getExtras() != null && getIntent().getExtras().containsKey("id_delivery_timeslot")) {
            selectedTime = getIntent().getStringExtra("id_delivery_timeslot");
        }
        if (getIntent().getExtras() != null && getIntent().getExtras().containsKey("action")) {
            action = getIntent().getStringExtra("action");
        }
        if (getIntent().getExtras() != null && getIntent().getExtras().containsKey("selectedPaymentMethod")) {
            selectedPayMentMethod = getIntent().getStringExtra("selectedPaymentMethod");
        }
        if (getIntent().getExtras() != null && getIntent().getExtras().containsKey("deliveryOption")) {
            // Must be supplied: VerifyOTP's onPostExecute calls equals on it to choose between
            // placing the order and going to pickup points.
            deliveryOption = getIntent().getStringExtra("deliveryOption");
        }
        if (getIntent().getExtras() != null && getIntent().getExtras().containsKey("deliveryCharge")) {
            deliveryCharge = getIntent().getStringExtra("deliveryCharge");
        }
        // hasExtra works on the intent directly and, unlike the getExtras checks above, needs no
        // separate null test on the bundle.
        if (getIntent().hasExtra("subTotal")) {
            subTotal = getIntent().getFloatExtra("subTotal", 0f);
        }
        if (getIntent().hasExtra("points")) {
            points = getIntent().getStringExtra("points");
        }

        // changing status bar color - Lollipop and above
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            // FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS must be set for setStatusBarColor to take effect.
            window.setStatusBarColor(Color.parseColor(headerColor));
        }
    }

    @Override
    public void onClick(View v) {
        // Hides the keyboard through the window of the focused view, so some view is expected to
        // hold focus when the click arrives.
        InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        inputManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        // validating OTP
        if (OTP.getText().toString().equals("")) {
            showSnackBar("Please enter otp.");
        } else {
            // Only a non-empty entry is sent; the OTP text is read again inside the task when its
            // request is built.
            new VerifyOTP().execute();
        }
    }

    // displays messages in a snackbar
    void showSnackBar(String msg) {
        // Anchored to the content root so it appears regardless of which view triggered it; the
        // red background marks every message as an error.
        Snackbar snackBar = Snackbar.make(findViewById(android.R.id.content), msg, Snackbar.LENGTH_LONG);
        snackBar.getView().setBackgroundColor(Color.RED);
        snackBar.show();
    }

    // back button
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.

        switch (item.getItemId()) {
            case android.R.id.home:
                // There is no break, so after onBackPressed the call still falls through to the
                // superclass handler.
                onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    // go back to user details on pressing back button
    @Override
    public void onBackPressed() {
        // Clearing the task means the user gets a fresh UserDetails instance; only subTotal,
        // points and deliveryCharge are passed back to rebuild it.
        Intent intent = new Intent(this, UserDetails.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("subTotal", subTotal);
        intent.putExtra("points", points);
        intent.putExtra("deliveryCharge", deliveryCharge);
        startActivity(intent);
        overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
        finish();
    }

    // go back to user details on pressing back button
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Any back key release goes through onBackPressed; returning false tells the system the
        // event was not consumed here.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            onBackPressed();
        }
        return false;
    }

    // check if the device has data connection
    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        // Treats the device as online whenever the system reports an active network at all.
        return activeNetworkInfo != null;
    }

    // verify the OTP that the customer has entered
    private class VerifyOTP extends AsyncTask<String, Void, Void> {
        /**
         * Starts at 0 and keeps it on failure, so 0 alone does not mean success; onPostExecute
         * checks the activity's exception flag as well.
         */
        int statusCode = 0;
        Map<String, Map<String, String>> FavVendorsMap = new LinkedHashMap<>();
        private String statusMsg;
        /**
         * Built when the task object is created, which happens on the UI thread in onClick.
         */
        private ProgressDialog loadingDialog = new ProgressDialog(OTP.this);

        @Override
        protected void onPreExecute() {
            loadingDialog.setMessage("Loading...");
            loadingDialog.show();
            loadingDialog.setCancelable(false);
            loadingDialog.setCanceledOnTouchOutside(false);
        }

        @Override
        protected Void doInBackground(String... urls) {
            // The app's versionName is sent as app_version; if the package lookup fails the empty
            // string is sent.
            String versionName = "";
            try {
                PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
                versionName = pInfo.versionName;
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }

            String postReceiverUrl = getResources().getString(R.string.server_url);
            JSONObject jsonObject = new JSONObject();
            // The number saved under "mobile" in "user_data" by earlier screens; when absent the
            // request carries an empty mobile_no.
            String mobile = "";
            try {
                SharedPreferences preferences = getSharedPreferences("user_data", MODE_PRIVATE);
                if (preferences.contains("mobile")) {
                    mobile = preferences.getString("mobile", "");
                }
                // The server chooses its handler from the "action" field; this one checks otp
                // against mobile_no for the given vendor.
                jsonObject.put("action", "verifyCustomerOTP");
                jsonObject.put("vendor_id", subVendorId);
                jsonObject.put("mobile_no", mobile);
                jsonObject.put("otp", OTP.getText().toString());
                jsonObject.put("app_version", versionName);
            } catch (JSONException e) {
                showSnackBar(getResources().getString(R.string.exception_msg));
            }
            try {
                // The body written below is the JSON text itself, sent despite the form-urlencoded
                // content type header.
                HttpURLConnection connection = (HttpURLConnection) new URL(postReceiverUrl).openConnection();
                connection.setRequestMethod("POST");
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                connection.setRequestProperty("Content-Language", "en-US");
                connection.setUseCaches(false);
                connection.setDoInput(true);
                connection.setDoOutput(true);

                DataOutputStream wr = new DataOutputStream(connection.getOutputStream());
                // writeBytes emits one byte per char, keeping only the low eight bits of each.
                wr.writeBytes(jsonObject.toString());
                wr.flush();
                wr.close();

                InputStream is = connection.getInputStream();
                BufferedReader rd = new BufferedReader(new InputStreamReader(is));
                StringBuffer response = new StringBuffer();
                String line;
                // readLine strips line endings, so '\r' is put back between lines; JSON parsing
                // treats it as whitespace.
                while ((line = rd.readLine()) != null) {
                    response.append(line);
                    response.append('\r');
                }
                rd.close();

                // Expected shape is {"response": {"status_msg": ..., "status_code": ...}}; a
                // missing key throws and lands in the catch below.
                JSONObject rootObject = new JSONObject(response.toString());
                JSONObject responseObject = rootObject.getJSONObject("response");
                statusMsg = responseObject.getString("status_msg");
                statusCode = responseObject.getInt("status_code");

            } catch (Exception e) {
                Utility.errorSnackBar(getResources().getString(R.string.exception_msg), OTP.this);
                // statusCode is still 0 at this point, so this flag is the only way onPostExecute
                // can see the failure.
                exception = true;
            }
            return null;
        }


        @Override
        protected void onPostExecute(Void result) {
            loadingDialog.hide();
            // Three outcomes: status 0 with the flag set is a failed request, status 0 without it
            // is a verified OTP, and any other code is a rejection whose status_msg is shown.
            if (statusCode == 0) {
                if (exception) {
                    // Both buttons leave this screen: Restart App starts SplashScreen in a new
                    // task, Exit just finishes.
                    AlertDialog.Builder builder = new AlertDialog.Builder(OTP.this, R.style.AppCompatAlertDialogStyle);
                    builder.setMessage("Something went wrong. Please try again later.");
                    builder.setCancelable(false);
                    builder.setPositiveButton("Restart App", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                            Intent intent = new Intent(OTP.this, SplashScreen.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(intent);
                            overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
                            finish();
                        }
                    });
                    builder.setNegativeButton("Exit", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                            finish();
                        }
                    });
                    builder.show();
                } else {
                    // marking the customer's mobile number as verified
                    SharedPreferences sharedPreferences = getSharedPreferences("user_data", MODE_PRIVATE);
                    String mobile = sharedPreferences.getString("mobile", "");
                    SharedPreferences verifiedPref = getSharedPreferences("verified_no", MODE_PRIVATE);
                    SharedPreferences.Editor editor = verifiedPref.edit();
                    // Records the number as verified in "verified_no" so other screens can see
                    // that this mobile has passed the check.
                    editor.putString("is_verified", "1");
                    editor.putString("mobile", mobile);
                    editor.commit();

                    // Home delivery places the order right away; any other option goes to
                    // PickupPoints with the order details, and the order is not saved here.
                    if(deliveryOption.equals("delivery")){
                        new SaveOrderDetails().execute();
                    } else {
                        // The amount is sent under "total_amount", not the "total_amt" key this
                        // screen reads on entry.
                        Intent intent = new Intent(OTP.this, PickupPoints.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.putExtra("total_amount",totalAmt);
                        intent.putExtra("action",action);
                        intent.putExtra("selectedPaymentMethod",selectedPayMentMethod);
                        intent.putExtra("deliveryCharge",deliveryCharge);
                        intent.putExtra("subTotal",subTotal);
                        intent.putExtra("points",points);
                        startActivity(intent);
                        overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
                        finish();
                    }
                }
            } else {
                // A rejected OTP clears any earlier verification, storing "0" and an empty mobile
                // so a stale verified number is not kept.
                SharedPreferences verifiedPref = getSharedPreferences("verified_no", MODE_PRIVATE);
                SharedPreferences.Editor editor = verifiedPref.edit();
                editor.putString("is_verified", "0");
                editor.putString("mobile", "");
                editor.commit();

                showSnackBar(statusMsg);
            }
        }
    }

    // save order details
    private class SaveOrderDetails extends AsyncTask<String, Void, Void> {
        /**
         * Starts at 2 rather than 0, so if the request fails before status_code is read,
         * onPostExecute takes the error branch; shopStatus then stays 0 and the user gets the
         * "continue" dialog.
         */
        int statusCode = 2;
        /**
         * Read from the reply's shop_status; when it is 1 on a failed order the user is only
         * offered Exit.
         */
        int shopStatus;
        private String sessionId;
        private String statusMsg, paymentUrl;
        private ProgressDialog loadingDialog = new ProgressDialog(OTP.this);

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
            // Registration id kept by SplashScreen under "regId" in its own preferences file; sent
            // as reg_id, empty if never stored.
            SharedPreferences prefs = getSharedPreferences(SplashScreen.class.getSimpleName(), Context.MODE_PRIVATE);
            String registrationId = prefs.getString("regId", "");

            String postReceiverUrl = getResources().getString(R.string.server_url);
            JSONObject jsonObject = new JSONObject();
            SharedPreferences preferences = getSharedPreferences("user_data", MODE_PRIVATE);

            try {
                // Unlike the other requests, the action name comes from the intent extra "action"
                // rather than being fixed here.
                jsonObject.put("action", action);
                jsonObject.put("vendor_id", subVendorId);
                jsonObject.put("customer_name", preferences.getString("name", ""));
                jsonObject.put("customer_phone", preferences.getString("mobile", ""));
                jsonObject.put("customer_email", preferences.getString("email", ""));
                jsonObject.put("customer_city", selectedCity);
                jsonObject.put("customer_area_id", custAreaId);
                jsonObject.put("customer_address", custAddress);
                // Items and instructions come from static fields on UserDetails, so that screen
                // must have filled them before this task runs.
                jsonObject.put("order_items", new JSONArray(UserDetails.itemL));
                jsonObject.put("total_amt", totalAmt);
                // redeem_points is left out of the payload entirely when points is empty, rather
                // than sent as an empty value.
                if (!points.equals("")) {
                    jsonObject.put("redeem_points", points);
                }
                // Fixed to "delivery" because this task is only started when deliveryOption is
                // "delivery".
                jsonObject.put("delivery_option_type", "delivery");
                jsonObject.put("special_instructions", UserDetails.instructions);
                jsonObject.put("reg_id", registrationId);
                jsonObject.put("delivery_date", selectedDate);
                jsonObject.put("id_delivery_timeslot", selectedTime);
                jsonObject.put("app_version", versionName);
            } catch (JSONException e) {
                showSnackBar("Something went wrong. Please try again later.");
            }

            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(postReceiverUrl).openConnection();
                connection.setRequestMethod("POST");
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                connection.setRequestProperty("Content-Language", "en-US");
                connection.setUseCaches(false);
                connection.setDoInput(true);
                connection.setDoOutput(true);

                DataOutputStream wr = new DataOutputStream(connection.getOutputStream());
                // Encoding to UTF-8 bytes keeps names, addresses and instructions outside ASCII
                // intact, unlike writeBytes in the other two tasks.
                wr.write(jsonObject.toString().getBytes("UTF-8"));
                wr.flush();
                wr.close();

                InputStream is = connection.getInputStream();
                BufferedReader rd = new BufferedReader(new InputStreamReader(is));
                StringBuffer response = new StringBuffer();
                String line;
                while ((line = rd.readLine()) != null) {
                    response.append(line);
                    response.append('\r');
                }
                rd.close();

                JSONObject rootObject = new JSONObject(response.toString());
                JSONObject responseObject = rootObject.getJSONObject("response");
                statusMsg = responseObject.getString("status_msg");
                statusCode = responseObject.getInt("status_code");
                // shop_status is read with getInt, so a reply without it throws and statusMsg is
                // replaced by the generic message.
                shopStatus = responseObject.getInt("shop_status");

                // Status 1 comes with the server's own order_items; the saved cart is rewritten so
                // it keeps only items the server listed, with the server's prices and quantities.
                if(statusCode==1) {
                    if (!responseObject.getString("order_items").equals("") && !responseObject.getString("order_items").equals(null)) {
                        JSONArray itemsArray = responseObject.getJSONArray("order_items");
                        ArrayList<String> itemId = new ArrayList<>();
                        ArrayList<String> itemQty = new ArrayList<>();
                        ArrayList<String> itemRegularPrice = new ArrayList<>();
                        ArrayList<String> itemOfferPrice = new ArrayList<>();

                        // updating shared preference for cart items
                        Gson gson = new Gson();
                        SharedPreferences cartPref = getSharedPreferences("cart_items", MODE_PRIVATE);
                        SharedPreferences.Editor editor = cartPref.edit();
                        // The saved cart is a JSON map of item id to that item's attribute map; an
                        // empty string means no cart, and the loop below then runs zero times.
                        String cartItemsStringCopy = cartPref.getString("cartItemsString", "");
                        Type type = new TypeToken<Map<String, Map<String, String>>>() {
                        }.getType();
                        Map<String, Map<String, String>> cartItems = new HashMap<>();

                        if (!cartItemsStringCopy.equals("")) {
                            cartItems = gson.fromJson(cartItemsStringCopy, type);
                        }
                        Map<String, Map<String, String>> tempCartOldItems = new HashMap<>();
                        // For each cart item the server's list is scanned until the same item_id
                        // is found; cart items the server did not list are dropped.
                        for (String id : cartItems.keySet()) {
                            boolean itemAvailability = false;
                            Map<String, String> items = new HashMap<>();

                            // Example: cart holds A and B, server lists only A. Scanning for A
                            // stops at A and keeps it; scanning for B runs through the whole list
                            // with no match, so B is left out of the new cart.
                            for (int j = 0; j < itemsArray.length(); j++) {
                                JSONObject itemsObject = itemsArray.getJSONObject(j);
                                itemId.add(itemsObject.getString("item_id"));
                                itemRegularPrice.add(itemsObject.getString("item_reg_price"));
                                itemOfferPrice.add(itemsObject.getString("item_offer_price"));
                                itemQty.add(itemsObject.getString("item_qty"));

                                // The same map is overwritten for every scanned entry, so when the
                                // loop breaks it holds the values of the matching server item,
                                // with cat_id still taken from the cart's entry.
                                items.put("item_id", itemsObject.getString("item_id"));
                                items.put("cat_id", cartItems.get(id).get("cat_id"));
                                items.put("item_reg_price", itemsObject.getString("item_reg_price"));
                                items.put("item_offer_price", itemsObject.getString("item_offer_price"));
                                items.put("item_qty", itemsObject.getString("item_qty"));
                                items.put("total", itemsObject.getString("item_total_price"));

                                // adding additional keys from the master item list
                                items.put("item_name", individualItem.get(itemsObject.getString("item_id")).get("item_name"));
                                items.put("item_unit", individualItem.get(itemsObject.getString("item_id")).get("item_unit"));
                                items.put("item_purchase_unit", individualItem.get(itemsObject.getString("item_id")).get("item_purchase_unit"));

                                if (id.equals(itemsObject.getString("item_id"))) {
                                    itemAvailability = true;
                                    break;
                                }
                            }
                            if (itemAvailability) {
                                tempCartOldItems.put(id, items);
                            }
                        }
                        // The new cart is saved through a fresh editor with apply; the earlier
                        // editor holds no changes, so its commit writes nothing.
                        cartItems = tempCartOldItems;
                        String cartItemsString = gson.toJson(cartItems);
                        cartPref.edit().putString("cartItemsString", cartItemsString).apply();
                        editor.commit();
                    }
                } else {
                    // Runs for any status other than 1, including 0; only online payment reads
                    // session_id, and a missing one throws into the catch.
                    if (selectedPayMentMethod.equals("online")) {
                        sessionId = responseObject.getString("session_id");
                        // The payment page is pUrl with the session appended, for example session
                        // "abc" gives pUrl followed by "?sid=abc".
                        paymentUrl = pUrl + "?sid=" + sessionId;
                    }
                }
            } catch (Exception e) {
                // statusCode keeps whatever value it had when the exception was raised: 2 if the
                // reply was never read, or the server's code if the failure came later.
                statusMsg = "Something went wrong. Please try again later.";
            }
            return null;
        }


        @Override
        protected void onPostExecute(Void result) {
            loadingDialog.hide();
            // Status 0 means the order was accepted; online payment continues in PaymentGateway,
            // and any other method finishes the order here.
            if (statusCode == 0) {
                // selectedPayMentMethod must be set by the caller, since equals is called on it
                // here and in doInBackground.
                if (selectedPayMentMethod.equals("online")) {
                    Intent intent = new Intent(OTP.this, PaymentGateway.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.putExtra("sessionId", sessionId);
                    intent.putExtra("paymentUrl", paymentUrl);
                    intent.putExtra("subTotal", subTotal);
                    intent.putExtra("points", points);
                    intent.putExtra("deliveryCharge", deliveryCharge);
                    startActivity(intent);
                    overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
                    finish();
                } else {
                    // removing cart items from sharedpreferences
                    SharedPreferences preferences = getSharedPreferences("cart_items", MODE_PRIVATE);
                    SharedPreferences.Editor editor = preferences.edit();
                    editor.remove("cartItemsString");
                    editor.commit();
                    // The in-memory item list is cleared together with the saved cart so a later
                    // screen does not send the same items again.
                    UserDetails.itemL.clear();

                    // alert creation
                    AlertDialog.Builder exit = new AlertDialog.Builder(OTP.this, R.style.AppCompatAlertDialogStyle);
                    // Shows the server's status_msg; "exit" closes this screen, while "continue"
                    // starts LandingPage in a new task.
                    exit.setMessage(statusMsg);
                    exit.setCancelable(false);
                    exit.setPositiveButton("exit", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                            finish();
                        }
                    });
                    exit.setNegativeButton("continue", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                            Intent intent = new Intent(OTP.this, LandingPage.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(intent);
                            overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
                            finish();
                        }
                    });
                    exit.show();
                }
            } else {
                // For a rejected order, shop status 1 leaves Exit as the only choice; any other
                // value, including the default 0, offers a catalogue refresh.
                if (shopStatus == 1) {
                    AlertDialog.Builder exit = new AlertDialog.Builder(OTP.this, R.style.AppCompatAlertDialogStyle);
                    exit.setMessage(statusMsg);
                    exit.setCancelable(false);
                    exit.setPositiveButton("Exit", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                            finish();
                        }
                    });
                    exit.show();
                } else {
                    // "continue" reloads categories and items, after which GetCategoriesWithItems
                    // opens MyBasket, where a cart rewritten during status 1 can be reviewed.
                    AlertDialog.Builder exit = new AlertDialog.Builder(OTP.this, R.style.AppCompatAlertDialogStyle);
                    exit.setMessage(statusMsg);
                    exit.setCancelable(false);
                    exit.setPositiveButton("continue", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                            new GetCategoriesWithItems().execute();
                        }
                    });
                    exit.show();
                }
            }
        }
    }

    // retrieve category and items
    private class GetCategoriesWithItems extends AsyncTask<String, Void, Void> {
        /**
         * Unlike SaveOrderDetails this starts at 0, but the catch sets it to 1, so a failed
         * request is not mistaken for success.
         */
        int statusCode = 0;
        ArrayList<String> offers = new ArrayList<>();
        ArrayList<String> catNote = new ArrayList<>();
        ArrayList<String> isPreBook = new ArrayList<>();
        private String statusMsg;
        /**
         * Item id to a map whose single key "item_images" holds that item's additional image URLs;
         * LinkedHashMap keeps the server's order.
         */
        Map<String, Map<String, ArrayList<String>>> allItemImages = new LinkedHashMap<>();
        private ProgressDialog loadingDialog = new ProgressDialog(OTP.this);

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
                // The request carries only the vendor and app version; the reply is the vendor's
                // whole catalogue.
                jsonObject.put("action", "getCategoriesWithItems");
                jsonObject.put("vendor_id", subVendorId);
                jsonObject.put("app_version", versionName);
            } catch (JSONException e) {
                showSnackBar(getResources().getString(R.string.exception_msg));
            }
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(postReceiverUrl).openConnection();
                connection.setRequestMethod("POST");
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                connection.setRequestProperty("Content-Language", "en-US");
                connection.setUseCaches(false);
                connection.setDoInput(true);
                connection.setDoOutput(true);

                DataOutputStream wr = new DataOutputStream(connection.getOutputStream());
                wr.writeBytes(jsonObject.toString());
                wr.flush();
                wr.close();

                InputStream is = connection.getInputStream();
                BufferedReader rd = new BufferedReader(new InputStreamReader(is));
                StringBuffer response = new StringBuffer();
                String line;
                while ((line = rd.readLine()) != null) {
                    response.append(line);
                    response.append('\r');
                }
                rd.close();

                JSONObject rootObject = new JSONObject(response.toString());
                JSONObject responseObject = rootObject.getJSONObject("response");
                statusMsg = responseObject.getString("status_msg");
                statusCode = responseObject.getInt("status_code");

                // statusCode is read before the data is parsed, so the catch sets it to 1 on a
                // failure partway through or earlier, and onPostExecute shows the error instead of
                // saving whatever was collected.
                if (statusCode == 0) {
                    // retrieving data
                    JSONObject dataObject = responseObject.getJSONObject("data");
                    // Each category fills one index of the parallel lists and one entry of
                    // allCatItems; the lists are activity fields, so entries from an earlier run
                    // in this activity stay in front.
                    JSONArray catListArray = dataObject.getJSONArray("categories");

                    for (int i = 0; i < catListArray.length(); i++) {
                        JSONObject object = catListArray.getJSONObject(i);
                        categoryId.add(object.getString("category_id"));
                        categoryName.add(object.getString("category_name"));
                        offers.add(object.getString("offer_title"));
                        catNote.add(object.getString("category_note"));
                        isPreBook.add(object.getString("pre_book"));
                        // Stored per category id rather than per index, so a repeated category id
                        // overwrites the earlier value.
                        pcPerUnitEnabled.put(object.getString("category_id"), object.getString("pieces_per_unit_enabled"));

                        JSONArray itemsArray = object.getJSONArray("items");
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

                        // Every item is recorded three ways: as one index in each per-category
                        // list, as a full attribute map in individualItem, and as its image list
                        // in allItemImages.
                        for (int j = 0; j < itemsArray.length(); j++) {
                            JSONObject itemsObject = itemsArray.getJSONObject(j);
                            itemId.add(itemsObject.getString("item_id"));
                            itemName.add(itemsObject.getString("item_name"));
                            itemDescription.add(itemsObject.getString("item_description"));
                            itemRegularPrice.add(itemsObject.getString("item_reg_price"));
                            itemOfferPrice.add(itemsObject.getString("item_offer_price"));
                            itemUnit.add(itemsObject.getString("item_unit"));
                            itemPurchaseUnit.add(itemsObject.getString("item_purchase_unit"));
                            minQty.add(itemsObject.getString("min_qty"));
                            stepIncrement.add(itemsObject.getString("step_increment"));
                            itemImageUrl.add(itemsObject.getString("item_img_url"));
                            pcPerUnit.add(itemsObject.getString("pieces_per_unit"));
                            vegNonVegStatus.add(itemsObject.getString("veg_non_veg_status"));
                            availableQuantity.add(itemsObject.getString("available_item_quantity"));

                            Map<String, String> items = new HashMap<>();
                            items.put("item_id", itemsObject.getString("item_id"));
                            items.put("cat_id", object.getString("category_id"));
                            items.put("item_name", itemsObject.getString("item_name"));
                            items.put("item_description", itemsObject.getString("item_description"));
                            items.put("item_reg_price", itemsObject.getString("item_reg_price"));
                            items.put("item_offer_price", itemsObject.getString("item_offer_price"));
                            items.put("item_unit", itemsObject.getString("item_unit"));
                            items.put("item_purchase_unit", itemsObject.getString("item_purchase_unit"));
                            items.put("min_qty", itemsObject.getString("min_qty"));
                            items.put("step_increment", itemsObject.getString("step_increment"));
                            items.put("item_img_url", itemsObject.getString("item_img_url"));
                            items.put("pieces_per_unit", itemsObject.getString("pieces_per_unit"));
                            items.put("veg_non_veg_status", itemsObject.getString("veg_non_veg_status"));
                            items.put("available_item_quantity", itemsObject.getString("available_item_quantity"));
                            // Merges into the master map loaded in onCreate; an item id already
                            // present is replaced with the fresh attributes.
                            individualItem.put(itemsObject.getString("item_id"), items);

                            ArrayList<String> itemImages = new ArrayList<>();
                            // A missing item_additional_images array throws, which sends the whole
                            // response to the catch with statusCode set to 1.
                            JSONArray imagesListArray = itemsObject.getJSONArray("item_additional_images");
                            for (int l = 0; l < imagesListArray.length(); l++) {
                                JSONObject imageObject = imagesListArray.getJSONObject(l);
                                itemImages.add(imageObject.getString("additional_img"));
                            }
                            Map<String, ArrayList<String>> itemImageMap = new HashMap<>();
                            itemImageMap.put("item_images", itemImages);
                            allItemImages.put(itemsObject.getString("item_id"), itemImageMap);
                        }
                        // The per-category lists leave out description, min_qty and
                        // step_increment; those are kept only in individualItem.
                        Map<String, ArrayList<String>> catItems = new HashMap<>();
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

                        allCatItems.put(object.getString("category_id"), catItems);
                    }
                }
            } catch (Exception e) {
                statusMsg = getResources().getString(R.string.exception_msg);
                statusCode = 1;
            }
            return null;
        }


        @Override
        protected void onPostExecute(Void result) {
            loadingDialog.hide();
            // Nothing is written on failure, so the previously saved catalogue stays as it was.
            if (statusCode == 0) {
                // saving the list of categories with items for that sub vendor in shared preferences.
                SharedPreferences sharedPreferences = getSharedPreferences("cat_items", MODE_PRIVATE);
                SharedPreferences.Editor editor = sharedPreferences.edit();
                Gson gson = new Gson();
                // All four maps are turned into JSON with Gson and saved under keys that onCreate
                // here and other screens read back.
                String allCatItemsString = gson.toJson(allCatItems);
                String individualItemString = gson.toJson(individualItem);
                String allItemImagesString = gson.toJson(allItemImages);
                String pcPerUnitEnabledString = gson.toJson(pcPerUnitEnabled);
                // Each put uses its own editor with apply, separate from the editor that writes
                // the indexed category entries below.
                sharedPreferences.edit().putString("allCatItemsString", allCatItemsString).apply();
                sharedPreferences.edit().putString("individualItemString", individualItemString).apply();
                sharedPreferences.edit().putString("allItemImagesString", allItemImagesString).apply();
                sharedPreferences.edit().putString("pcPerUnitEnabledString", pcPerUnitEnabledString).apply();

                // Categories are stored as indexed keys plus a count; for categories c1 and c2
                // this writes cat_list_size 2, cat_id_0 c1 and cat_id_1 c2, with the matching
                // names, offers, notes and pre_book flags.
                editor.putInt("cat_list_size", categoryId.size());
                for (int i = 0; i < categoryId.size(); i++) {
                    editor.putString("cat_id_" + i, categoryId.get(i));
                    editor.putString("cat_name_" + i, categoryName.get(i));
                    editor.putString("offers_" + i, offers.get(i));
                    editor.putString("cat_note_" + i, catNote.get(i));
                    editor.putString("pre_book_" + i, isPreBook.get(i));
                }
                // commit writes only the count and indexed keys; the four JSON strings were
                // already handed to apply above.
                editor.commit();

                try {
                    // The task is cleared so MyBasket starts fresh, built from the catalogue just
                    // saved.
                    Intent intent = new Intent(OTP.this, MyBasket.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                    overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
                    finish();
                } catch (Exception e) {
                    showSnackBar("Something went wrong. Please try again later.");
                }
            } else {
                // Shows the server's status_msg, or the generic exception message when the request
                // or parsing failed.
                showSnackBar(statusMsg);
            }
        }
    }
}
