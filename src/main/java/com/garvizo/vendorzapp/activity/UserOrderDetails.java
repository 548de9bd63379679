/*
 * Fetches the signed-in customer's orders from the server and shows them in a themed list, where
 * the customer can confirm that an order arrived or open an order's items. onCreate reads theme
 * colours and the stored email from shared preferences, then starts GetOrderDetails. That task
 * posts a JSON request, parses the orders into parallel lists plus a per-order-code item map, and
 * binds them to the ListView through a SimpleAdapter. A row's confirm button copies that row's id,
 * code and button label into activity fields, and after a confirmation dialog UpdateOrderStatus
 * reads those fields, posts them and restarts this activity on success. Tapping a row serialises
 * the whole item map with Gson and passes it, with the order code, to OrderItems.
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
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.garvizo.vendorzapp.R;
import com.google.gson.Gson;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Activity whose fields carry state between the list adapter's button handler, the two background
 * tasks and back navigation.
 */
public class UserOrderDetails extends AppCompatActivity {
    /**
     * selectedOrderId, orderNextAction and selectedOrderCode are written by a row's confirm button
     * click and read later by UpdateOrderStatus.doInBackground. The three colour fields hold
     * strings for Color.parseColor, which throws IllegalArgumentException on an empty or malformed
     * value.
     */
    String userEmail, buttonTextColor, headerColor, textColor, selectedOrderId, orderNextAction,vendorEmail, selectedOrderCode, vendorPhone, businessDescription;
    ListView ordersList;
    /**
     * intentHistory stays "LandingPage" unless the launching intent carries a "history" extra; any
     * other value sends Back to SubVendors instead.
     */
    String intentHistory = "", subVendorExist = "0";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_order_details);
        //common exception handler
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread paramThread, Throwable paramThrowable) {
                Intent homePage = new Intent(UserOrderDetails.this, SplashScreen.class);
                homePage.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(homePage);
                overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
                finish();
                System.exit(0);
            }
        });


        // common toolbar settings for all activities
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // check for internet connection
        if (!isNetworkAvailable()) {
            // alert box for exit app
            AlertDialog.Builder builder = new AlertDialog.Builder(UserOrderDetails.this, R.style.AppCompatAlertDialogStyle);
            builder.setMessage("Please check your data connection. Please restart the app.");
            builder.setCancelable(false);
            builder.setPositiveButton("exit", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                    finish();
                }
            });
            AlertDialog alert = builder.create();
            alert.show();

        }
        // get history value from intent object
        if (getIntent().getExtras() != null && getIntent().getExtras().containsKey("history")) {
            intentHistory = getIntent().getStringExtra("history");
        } else {
            intentHistory = "LandingPage";
        }


        SharedPreferences sp_initialized = getSharedPreferences("app_initialize", Context.MODE_PRIVATE);

        // get button text color, text color and header color from shared preferences
        if (sp_initialized.contains("buttonTextColor")) {
            buttonTextColor = sp_initialized.getString("buttonTextColor", "");
            headerColor = sp_initialized.getString("headerColor", "");
            textColor = sp_initialized.getString("textColor", "");
        } else {
            SharedPreferences initialized = getSharedPreferences("initialize_data", Context.MODE_PRIVATE);
            buttonTextColor = initialized.getString("buttonTextColor", "");
            headerColor = initialized.getString("headerColor", "");
            textColor = initialized.getString("textColor", "");
        }

        // status bar color settings
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = this.getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(Color.parseColor(headerColor));
        }

        // setting text color and background color for toolbar
        Spannable text = new SpannableString(getSupportActionBar().getTitle());
        text.setSpan(new ForegroundColorSpan(Color.parseColor(buttonTextColor)), 0, text.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        getSupportActionBar().setTitle(text);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_arrow_back_white_24dp);
        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor(headerColor)));
        // get customer email address from shared preferences

        SharedPreferences sp_user = getSharedPreferences("user_data", Context.MODE_PRIVATE);
        if (sp_user.contains("email")) {
            userEmail = sp_user.getString("email", "");
            new GetOrderDetails().execute();
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(UserOrderDetails.this, R.style.AppCompatAlertDialogStyle);
            builder.setMessage("No orders found.");
            builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                    onBackPressed();
                }
            });
            builder.show();
        }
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
        return super.onOptionsItemSelected(item);

    }

    @Override
    public void onBackPressed() {
        if (intentHistory.equals("LandingPage")) {
            Intent userOrderDetails = new Intent(UserOrderDetails.this, LandingPage.class);
            userOrderDetails.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(userOrderDetails);
            overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
            finish();
        } else {
            Intent homePage = new Intent(UserOrderDetails.this, SubVendors.class);
            homePage.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(homePage);
            overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
            finish();
        }
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            onBackPressed();
        }
        return false;
    }

    // check for internet connection
    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null;
    }

    //disable overflow menu
    @Override
    public boolean onMenuOpened(int featureId, Menu menu) {
        super.onMenuOpened(featureId, menu);
        return false;
    }

    /**
     * Shows a long snackbar with a red background on the content root. Both tasks use it to report
     * failures from onPostExecute.
     */
    void showSnackBar(String msg) {
        Snackbar snackBar = Snackbar.make(findViewById(android.R.id.content), msg, Snackbar.LENGTH_LONG);
        snackBar.getView().setBackgroundColor(Color.RED);
        snackBar.show();
    }

    /**
     * Built afresh for each getView call. The confirm button's click listener captures it to read
     * that row's order id, code and label at click time.
     */
    private class ViewHolder {
        TextView orderDate, orderStatus, orderTotalAmt, orderCode, orderId, deliveryType, pickupPoint, deliveryTime, cancellationReason, specificInstruction, outletName, paymentmode, transactionId,timeSlot;
        Button confirmButton;

    }

    /**
     * Posts the customer's receipt confirmation for the order held in selectedOrderId and
     * selectedOrderCode, with orderNextAction as the requested next step.
     */
    private class UpdateOrderStatus extends AsyncTask<String, Void, Void> {

        /**
         * Starts at 0 (success); the server's status_code overwrites it, and any exception during
         * the request sets it to 1.
         */
        int statusCode = 0;
        private String statusMsg;
        /**
         * Created when the task is constructed, which happens on the UI thread inside the dialog's
         * click handler.
         */
        private ProgressDialog loadingDialog = new ProgressDialog(UserOrderDetails.this);

        @Override
        protected void onPreExecute() {
            loadingDialog.setMessage("Loading...");
            loadingDialog.show();
            loadingDialog.setCancelable(false);
            loadingDialog.setCanceledOnTouchOutside(false);

        }

        @Override
        protected Void doInBackground(String... urls) {
            // Stays "" if the package lookup fails, and is sent that way as app_version.
            String versionName="";
            try {
                PackageInfo pInfo = UserOrderDetails.this.getPackageManager().getPackageInfo(getPackageName(), 0);
                versionName = pInfo.versionName;
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
            // get server url from string resource
            String postReceiverUrl = getResources().getString(R.string.server_url);
            JSONObject jsonObject = new JSONObject();
            try {
                // http parameters
                jsonObject.put("action", "custOrderReceived");
                jsonObject.put("vendor_id", getResources().getString(R.string.vendor_id));
                jsonObject.put("order_id", selectedOrderId);
                jsonObject.put("order_next_action", orderNextAction);
                jsonObject.put("order_code", selectedOrderCode);
                jsonObject.put("app_version", versionName);
            } catch (JSONException e) {
                showSnackBar(getResources().getString(R.string.exception_msg));
            }
            try {
                URL url = new URL(postReceiverUrl);
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();

                //add request header
                connection.setRequestMethod("POST");
                // The body written below is the JSON object's text encoded as UTF-8.
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                connection.setRequestProperty("Content-Language", "en-US");
                connection.setUseCaches(false);
                connection.setDoInput(true);
                connection.setDoOutput(true);
                DataOutputStream wr = new DataOutputStream(connection.getOutputStream());
                wr.write(jsonObject.toString().getBytes("UTF-8"));
                wr.flush();
                wr.close();
                InputStream is = connection.getInputStream();
                BufferedReader rd = new BufferedReader(new InputStreamReader(is));
                String line;
                StringBuffer response = new StringBuffer();
                // Lines are joined with '\r', which JSON treats as whitespace between tokens, so
                // parsing the joined text is unaffected.
                while ((line = rd.readLine()) != null) {
                    response.append(line);
                    response.append('\r');
                }
                rd.close();

                // get response
                JSONObject rootObject = new JSONObject(response.toString());
                JSONObject responseObject = rootObject.getJSONObject("response");

                statusMsg = responseObject.getString("status_msg");
                statusCode = responseObject.getInt("status_code");


            } catch (Exception e) {
                statusMsg = getResources().getString(R.string.exception_msg);
                statusCode = 1;

            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            loadingDialog.hide();
            // Only status 0 counts as success; any other code, from the server or from the catch,
            // shows statusMsg in the red snackbar.
            if (statusCode == 0) {
                // alert box with the server message, then reload the order list
                AlertDialog.Builder builder = new AlertDialog.Builder(UserOrderDetails.this, R.style.AppCompatAlertDialogStyle);
                builder.setMessage(statusMsg);
                builder.setCancelable(false);
                builder.setPositiveButton("ok", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                        // redirect to UserOrderDetails page
                        Intent userOrderDetails = new Intent(UserOrderDetails.this, UserOrderDetails.class);
                        userOrderDetails.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(userOrderDetails);
                        overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
                        finish();
                    }
                });
                AlertDialog alert = builder.create();
                alert.show();

            } else {
                showSnackBar(statusMsg);
            }
        }
    }

    /**
     * Loads the customer's orders. Each order is stored at the same index i in every parallel list
     * below, so index 3 of orderId, orderCode and tranctionType describe one order, and every list
     * must get exactly one add per order.
     */
    private class GetOrderDetails extends AsyncTask<String, Void, Void> {

        int statusCode = 0;
        ArrayList<String> orderDate = new ArrayList<String>();
        ArrayList<String> orderStatus = new ArrayList<String>();
        ArrayList<String> totalAmt = new ArrayList<String>();
        ArrayList<String> orderId = new ArrayList<String>();
        ArrayList<String> orderCode = new ArrayList<String>();
        ArrayList<String> deliveryType = new ArrayList<String>();
        ArrayList<String> deliveryAddress = new ArrayList<String>();
        ArrayList<String> pickupPoint = new ArrayList<String>();
        ArrayList<String> deliveryTime = new ArrayList<String>();
        ArrayList<String> deliveryDate = new ArrayList<String>();
        ArrayList<String> cancellationReason = new ArrayList<String>();
        ArrayList<String> specifIinstruction = new ArrayList<String>();
        ArrayList<String> receviedButton = new ArrayList<String>();
        ArrayList<String> outletName = new ArrayList<String>();
        ArrayList<String> tranctionType = new ArrayList<String>();
        ArrayList<String> tranctionId = new ArrayList<String>();
        ArrayList<String>selectedTimeSlot = new ArrayList<String>();
        ArrayList<String>isTimeSlotAvailable = new ArrayList<String>();
        private String statusMsg;
        private ProgressDialog loadingDialog = new ProgressDialog(UserOrderDetails.this);
        /**
         * Maps order_code to a map from item field name to that order's item values. All inner
         * lists share one index per item; a repeated order_code overwrites the earlier entry.
         */
        Map<String, Map<String, ArrayList<String>>> items = new HashMap<String, Map<String, ArrayList<String>>>();

        @Override
        protected void onPreExecute() {
            loadingDialog.setMessage("Loading...");
            loadingDialog.show();
            loadingDialog.setCancelable(false);
            loadingDialog.setCanceledOnTouchOutside(false);

        }

        @Override
        protected Void doInBackground(String... urls) {
            String versionName="";
            try {
                PackageInfo pInfo = UserOrderDetails.this.getPackageManager().getPackageInfo(getPackageName(), 0);
                versionName = pInfo.versionName;
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }

            // get server url from string resource
            String postReceiverUrl = getResources().getString(R.string.server_url);
            JSONObject jsonObject = new JSONObject();
            try {
                // http parameters
                jsonObject.put("action", "getCustOrders");
                jsonObject.put("vendor_id", getResources().getString(R.string.vendor_id));
                // The customer is identified by the email read from user_data in onCreate before
                // this task was started.
                jsonObject.put("customer_email", userEmail);
                jsonObject.put("app_version", versionName);
            } catch (JSONException e) {
                showSnackBar(getResources().getString(R.string.exception_msg));
            }
            try {
                URL url = new URL(postReceiverUrl);
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();

                //add request header
                connection.setRequestMethod("POST");
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                connection.setRequestProperty("Content-Language", "en-US");
                connection.setUseCaches(false);
                connection.setDoInput(true);
                connection.setDoOutput(true);
                DataOutputStream wr = new DataOutputStream(connection.getOutputStream());
                wr.write(jsonObject.toString().getBytes("UTF-8"));
                wr.flush();
                wr.close();
                InputStream is = connection.getInputStream();
                BufferedReader rd = new BufferedReader(new InputStreamReader(is));
                String line;
                StringBuffer response = new StringBuffer();
                while ((line = rd.readLine()) != null) {
                    response.append(line);
                    response.append('\r');
                }
                rd.close();

                // get response
                JSONObject rootObject = new JSONObject(response.toString());
                JSONObject responseObject = rootObject.getJSONObject("response");

                statusMsg = responseObject.getString("status_msg");
                statusCode = responseObject.getInt("status_code");

                // data.orders is read before statusCode is checked, so a response without it
                // throws and ends in the catch with status 1 and the generic message, even when
                // the server sent its own code.
                JSONObject dataObject = responseObject.getJSONObject("data");

                JSONArray orderArray = dataObject.getJSONArray("orders");
                if (statusCode == 0) {
                    // An empty orders array leaves every list empty, so the list view ends up with
                    // no rows while status stays 0.
                    for (int count = 0; count < orderArray.length(); count++) {
                        JSONObject orderObject = orderArray.getJSONObject(count);
                        // get the order details from the json array
                        orderDate.add(orderObject.getString("order_date"));
                        orderStatus.add(orderObject.getString("order_status"));
                        totalAmt.add(orderObject.getString("total_amt"));
                        orderId.add(orderObject.getString("order_id"));
                        orderCode.add(orderObject.getString("order_code"));
                        deliveryDate.add(orderObject.getString("order_delivery_date"));
                        deliveryTime.add(orderObject.getString("order_delivery_time"));
                        deliveryType.add(orderObject.getString("delivery_option_type"));
                        pickupPoint.add(orderObject.getString("pickup_point_name"));
                        cancellationReason.add(orderObject.getString("cancel_reason"));
                        specifIinstruction.add(orderObject.getString("special_instructions"));
                        deliveryAddress.add(orderObject.getString("cust_address"));
                        receviedButton.add(orderObject.getString("order_confirm_button"));
                        outletName.add(orderObject.getString("shop_name"));
                        tranctionType.add(orderObject.getString("transaction_type"));
                        tranctionId.add(orderObject.getString("transaction_id"));
                        // Android's org.json getString turns a JSON null into the text "null".
                        // That is why this raw value is later tested against both "null" and "" to
                        // decide whether a time slot exists.
                        isTimeSlotAvailable.add(orderObject.getString("requested_delivery_date"));
                        // Built from date D, start S and end E as "D  S - E", with two spaces
                        // after the date; it is shown only when the raw date above is present.
                        selectedTimeSlot.add(orderObject.getString("requested_delivery_date") + "  " + orderObject.getString("start_tms") + " - " + orderObject.getString("end_tms"));
                        ArrayList<String> itemName = new ArrayList<String>();
                        ArrayList<String> itemRegularPrice = new ArrayList<String>();
                        ArrayList<String> itemOfferPrice = new ArrayList<String>();
                        ArrayList<String> Qty = new ArrayList<String>();
                        ArrayList<String> itemUnit = new ArrayList<String>();
                        ArrayList<String> itemTotalPrice = new ArrayList<String>();
                        // One set of item lists per order, filled index by index so that item j of
                        // every list describes the same item.
                        JSONArray itemArray = orderObject.getJSONArray("items");
                        for (int i = 0; i < itemArray.length(); i++) {
                            JSONObject itemObject = itemArray.getJSONObject(i);
                            // get item details from json object
                            itemName.add(itemObject.getString("item_name"));
                            itemRegularPrice.add(itemObject.getString("item_reg_price"));
                            itemOfferPrice.add(itemObject.getString("item_offer_price"));
                            Qty.add(itemObject.getString("item_qty"));
                            itemUnit.add(itemObject.getString("item_unit"));
                            itemTotalPrice.add(itemObject.getString("item_total_price"));
                        }
                        Map<String, ArrayList<String>> ItemDetails = new HashMap<String, ArrayList<String>>();
                        ItemDetails.put("item_name", itemName);
                        ItemDetails.put("item_reg_price", itemRegularPrice);
                        ItemDetails.put("item_offer_price", itemOfferPrice);
                        ItemDetails.put("item_qty", Qty);
                        ItemDetails.put("item_unit", itemUnit);
                        ItemDetails.put("item_total_price", itemTotalPrice);
                        // Keyed by order_code, the same value the row click reads back from the
                        // order code TextView to choose an order in OrderItems.
                        items.put(orderObject.getString("order_code"), ItemDetails);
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
            if (statusCode == 0) {
                // One map per order, keyed by the names in the from array below, which
                // SimpleAdapter binds to the row's views.
                List<HashMap<String, String>> data = new ArrayList<HashMap<String, String>>();
                // put the order deails in hash map
                for (int i = 0; i < orderId.size(); i++) {
                    HashMap<String, String> hm = new HashMap<String, String>();
                    hm.put("order_date", orderDate.get(i));
                    hm.put("order_status", orderStatus.get(i));
                    hm.put("total_amt", "\u20B9" + totalAmt.get(i));
                    hm.put("order_id", orderId.get(i));
                    hm.put("order_code", orderCode.get(i));
                    hm.put("payment_mode", "Payment Mode : " + tranctionType.get(i));
                    // A transaction id is shown only for the exact type "Online Payment".
                    // Otherwise the value is "", which getView turns into a hidden view.
                    if (tranctionType.get(i).equals("Online Payment")) {
                        hm.put("transaction_id", "Transaction id : " + tranctionId.get(i));
                    } else {
                        hm.put("transaction_id", "");
                    }

                    hm.put("delivery_type", "Order Type: " + deliveryType.get(i));
                    // Only the exact type "Delivery" shows the customer address; every other type
                    // shows the pickup point name, so this field is never empty.
                    if (deliveryType.get(i).equals("Delivery")) {
                        hm.put("pickup_point", "Address: " + deliveryAddress.get(i));
                    } else {
                        hm.put("pickup_point", "Pickup Point: " + pickupPoint.get(i));
                    }
                    if (specifIinstruction.get(i).equals("")) {
                        hm.put("specific_instruction", "");
                    } else {
                        hm.put("specific_instruction", "Specific Instruction: " + specifIinstruction.get(i));
                    }
                    // The button label is the server's text. An empty label makes getView hide the
                    // button, so the server decides which orders offer a confirmation.
                    if (receviedButton.get(i).equals("")) {
                        hm.put("confirm_button", "");
                    } else {
                        hm.put("confirm_button", receviedButton.get(i));
                    }

                    // A missing time ("null" or "") hides the line. Otherwise the prefix follows
                    // the delivery type and the text reads as the date, then a space, then the
                    // time.
                    if (deliveryTime.get(i).equals("null") || deliveryTime.get(i).equals("")) {
                        hm.put("delivery_time", "");
                    } else {
                        if (deliveryType.get(i).equals("Delivery")) {

                            hm.put("delivery_time", "Excepted Delivery Time: " + deliveryDate.get(i) + " " + deliveryTime.get(i));
                        } else {
                            hm.put("delivery_time", "Excepted Pickup Time: " + deliveryDate.get(i) + " " + deliveryTime.get(i));
                        }
                    }

                    // Same null-or-empty rule as the delivery time: only a real cancel reason
                    // produces a visible line.
                    if (cancellationReason.get(i).equals("null") || cancellationReason.get(i).equals("")) {
                        hm.put("cancellation_reason", "");
                    } else {

                        hm.put("cancellation_reason", "Cancellation Reason: " + cancellationReason.get(i));
                    }
                    hm.put("outlet_name", "Outlet: " + outletName.get(i));
                    // The slot is shown only when requested_delivery_date is present, for example
                    // "Requested time slot: D  S - E".
                    if(isTimeSlotAvailable.get(i).equals("null") || isTimeSlotAvailable.get(i).equals("")){
                        hm.put("selectedTimeSlot", "");
                    }else{
                        hm.put("selectedTimeSlot", "Requested time slot: "+selectedTimeSlot.get(i));
                    }

                    data.add(hm);
                }
                // set order details to list view
                String[] from = {"order_date", "order_status", "total_amt", "order_id", "order_code", "payment_mode", "transaction_id", "delivery_type", "pickup_point", "delivery_time", "cancellation_reason", "specific_instruction", "confirm_button", "outlet_name","selectedTimeSlot"};
                ordersList = (ListView) findViewById(R.id.orders_list);
                ordersList.setAdapter(new SimpleAdapter(UserOrderDetails.this, data, R.layout.user_order_details_list_item, from, new int[]{R.id.order_date, R.id.user_order_details_order_status, R.id.user_order_details_total_amt, R.id.user_order_details_order_id, R.id.user_order_details_order_code,R.id.payment_mode, R.id.transaction_id,R.id.user_order_details_delivery_type,R.id.user_order_details_pickup_point,R.id.user_order_details_delivery_time,R.id.cancellation_reason,R.id.specific_instruction,R.id.confirm_button,R.id.outlet_name,R.id.time_slot}) {
                    @Override
                    public View getView(int position, View convertView, ViewGroup parent) {
                        // super.getView binds the row's texts first, so the empty-text checks
                        // below see this row's values rather than a recycled row's.
                        View row = super.getView(position, convertView, parent);
                        // set custom color to the list item text
                        final UserOrderDetails.ViewHolder holder = new UserOrderDetails.ViewHolder();
                        holder.orderDate = (TextView) row.findViewById(R.id.order_date);
                        holder.orderStatus = (TextView) row.findViewById(R.id.user_order_details_order_status);
                        holder.orderTotalAmt = (TextView) row.findViewById(R.id.user_order_details_total_amt);
                        holder.orderId = (TextView) row.findViewById(R.id.user_order_details_order_id);
                        holder.orderCode = (TextView) row.findViewById(R.id.user_order_details_order_code);
                        holder.deliveryType = (TextView) row.findViewById(R.id.user_order_details_delivery_type);
                        holder.pickupPoint = (TextView) row.findViewById(R.id.user_order_details_pickup_point);
                        holder.deliveryTime = (TextView) row.findViewById(R.id.user_order_details_delivery_time);
                        holder.cancellationReason = (TextView) row.findViewById(R.id.cancellation_reason);
                        holder.specificInstruction = (TextView) row.findViewById(R.id.specific_instruction);
                        holder.outletName = (TextView) row.findViewById(R.id.outlet_name);
                        holder.confirmButton = (Button) row.findViewById(R.id.confirm_button);
                        holder.paymentmode = (TextView) row.findViewById(R.id.payment_mode);
                        holder.transactionId = (TextView) row.findViewById(R.id.transaction_id);
                        holder.timeSlot = (TextView) row.findViewById(R.id.time_slot);
                        // Colours are parsed again on every getView call from the strings loaded
                        // in onCreate.
                        holder.orderTotalAmt.setTextColor(Color.parseColor(textColor));
                        holder.orderStatus.setTextColor(Color.parseColor(textColor));
                        holder.orderDate.setTextColor(Color.parseColor(textColor));
                        holder.orderCode.setTextColor(Color.parseColor(textColor));
                        holder.confirmButton.setTextColor(Color.parseColor(buttonTextColor));
                        holder.confirmButton.setBackgroundColor(Color.parseColor(headerColor));

                        // hide the text view, if transaction id is not available
                        if (holder.transactionId.getText().toString().equals("")) {
                            holder.transactionId.setVisibility(View.GONE);
                        } else {
                            holder.transactionId.setVisibility(View.VISIBLE);
                        }

                        if (holder.timeSlot.getText().toString().equals("")) {
                            holder.timeSlot.setVisibility(View.GONE);
                        } else {
                            holder.timeSlot.setVisibility(View.VISIBLE);
                        }
                        // hide the text view, if pickup point is not available
                        if (holder.pickupPoint.getText().toString().equals("")) {
                            holder.pickupPoint.setVisibility(View.GONE);

                        } else {
                            holder.pickupPoint.setVisibility(View.VISIBLE);
                        }
                        // hide the text view, if Confirm Button is not available
                        if (holder.confirmButton.getText().toString().equals("")) {
                            holder.confirmButton.setVisibility(View.GONE);
                        } else {
                            holder.confirmButton.setVisibility(View.VISIBLE);
                        }
                        // hide the text view, if specific instruction is not available
                        if (holder.specificInstruction.getText().toString().equals("")) {
                            holder.specificInstruction.setVisibility(View.GONE);
                        } else {
                            holder.specificInstruction.setVisibility(View.VISIBLE);
                        }
                        // hide the text view, if delivery time is not available
                        if (holder.deliveryTime.getText().toString().equals("")) {
                            holder.deliveryTime.setVisibility(View.GONE);
                        } else {
                            holder.deliveryTime.setVisibility(View.VISIBLE);
                        }
                        // hide the text view, if cancellation reason is not available
                        if (holder.cancellationReason.getText().toString().equals("")) {
                            holder.cancellationReason.setVisibility(View.GONE);
                        } else {
                            holder.cancellationReason.setVisibility(View.VISIBLE);
                        }

                        // send customer received order details to server
                        holder.confirmButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                selectedOrderId = holder.orderId.getText().toString();
                                orderNextAction = holder.confirmButton.getText().toString();
                                selectedOrderCode = holder.orderCode.getText().toString();
                                AlertDialog.Builder builder = new AlertDialog.Builder(UserOrderDetails.this, R.style.AppCompatAlertDialogStyle);
                                builder.setMessage("Are you sure you have received order?");
                                builder.setCancelable(false);
                                builder.setPositiveButton("ok", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.cancel();
                                        // Runs only after the customer confirms. UpdateOrderStatus
                                        // reads the activity fields assigned above, so they must
                                        // be set before execute().
                                        new UpdateOrderStatus().execute();
                                    }
                                });
                                builder.setNegativeButton("cancel", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int i) {
                                        dialog.cancel();
                                    }
                                });
                                AlertDialog alert = builder.create();
                                alert.show();
                            }
                        });

                        // Keeps the holder on the row view; getView always builds a new holder
                        // rather than reading this tag back.
                        row.setTag(holder);
                        return row;
                    }
                });
                // list view click event
                ordersList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        // The order code view holds the raw code, which is the key into items for
                        // the tapped order.
                        TextView tv = (TextView) view.findViewById(R.id.user_order_details_order_code);
                        String selectedValue = tv.getText().toString();
                        Gson gson = new Gson();
                        // The entire map of all orders' items is serialised to JSON, not just the
                        // tapped order; OrderItems receives the code separately to pick one.
                        String allItemsString = gson.toJson(items);
                        // redirect to OrderItems page
                        Intent orderItems = new Intent(UserOrderDetails.this, OrderItems.class);
                        orderItems.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
                        orderItems.putExtra("order_code", selectedValue);
                        // Passing the history on lets the next screen keep the same Back target.
                        orderItems.putExtra("history", intentHistory);
                        orderItems.putExtra("allItemsString", allItemsString);
                        startActivity(orderItems);
                        overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
                        finish();
                    }
                });

            } else {
                // On failure the list is left as it was and only the message is shown.
                showSnackBar(statusMsg);
            }
        }
    }
}
