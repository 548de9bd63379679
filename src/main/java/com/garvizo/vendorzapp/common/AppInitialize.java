/*
 * Fetches the vendor's startup configuration from the server in the background and stores it in
 * SharedPreferences for the rest of the app. The task posts the request JSON, reads the "response"
 * object and branches on "sub_vendor_exists": "0" yields one vendor's settings, cities, areas and
 * pickup points, while any other value yields a city → area → vendor listing plus a few theme
 * values. doInBackground only fills instance fields; onPostExecute then runs on the UI thread,
 * persists those fields and calls afterReceivingData on the host. The host context must be an
 * Activity that implements OnTaskCompleted.
 */
package com.garvizo.vendorzapp.common;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.support.v7.app.AlertDialog;
import android.util.Base64;

import com.garvizo.vendorzapp.R;
import com.garvizo.vendorzapp.activity.SplashScreen;
import com.garvizo.vendorzapp.activity.SubVendors;
import com.google.gson.Gson;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Each instance runs once: its fields are written in doInBackground and read in onPostExecute.
 */
public class AppInitialize extends AsyncTask<String, Void, Void>{
    Context context;
    JSONObject requestObject, responseObject;
    /**
     * Stays 0 until "status_code" is parsed, so a failure before that point is treated as the
     * success branch with exception set.
     */
    int statusCode = 0;
    /**
     * Values are kept exactly as the server sends them; flags are later compared as strings such
     * as "1" or "true", never as booleans.
     */
    String statusMsg, headerColor, buttonTextColor, itemImageStatus, availableOffers,
            minOrderAmount, deliveryCharge, freeDeliveryAmount, superCategoryEnabled,
            businessDescription, vendorShopAddress, vendorPhone, vendorEmail, vendorAltPhone,
            pickupPointsEnable, codEnabled, aboutThisApp, paymentGatewayStatus,
            timeSlotEnable, vegNonVegDisplayEnabled, restrictedAccessEnabled,
            redemptionThreshold, maxRedemptionAllowed, isLoyaltyPointsEnable,
            defaultItemView, subVendorId, minDistance, variantsEnabled, colorsEnabled;
    /**
     * Parallel lists in server order: index n of cityId and index n of cityName describe the same
     * city.
     */
    ArrayList<String> cityId = new ArrayList<>(), cityName = new ArrayList<>();
    JSONArray cityArray, pickupPoints;
    Map<String, Map<String, String>> subVendorListMap = new LinkedHashMap<>();
    Map<String, String> pickupPointsMap = new HashMap<>();
    /**
     * Keyed by area name across all cities, so an area name that appears in two cities keeps only
     * the last value read.
     */
    Map<String, String> areaAdditionalChargeMap = new HashMap<>();
    Map<String, String> areaNameIdMap = new HashMap<>();
    List<Map<String, String>> subVendorList;
    ArrayList<String> cityArrayList;
    /**
     * Both this map and areaSubVendorMap are created only in the sub-vendor branch and stay null
     * otherwise.
     */
    Map<String, ArrayList<String>> cityAreaMap;
    Map<String, ArrayList<Map<String, String>>> areaSubVendorMap;
    /**
     * City name → {"id_area", "area_name", "additional_charge"} → parallel lists for that city's
     * areas.
     */
    Map<String, Map<String, ArrayList<String>>> allCityAreaMap = new HashMap<>();
    Map<String, Map<String, ArrayList<String>>> allCatItems = new HashMap<>();
    Map<String, Map<String, String>> individualItem = new HashMap<>();
    /**
     * An empty puRl means no payment URL was received, so nothing is written to the "payU" store.
     */
    String subVendorExist = "0", puRl = "", availableQuantityEnabled = "";
    private OnTaskCompleted onTaskCompleted;
    /**
     * Set by the catch block and read in onPostExecute to choose the restart dialog over storing
     * data.
     */
    boolean exception = false;
    private ProgressDialog loadingDialog;

    /**
     * The cast throws ClassCastException at construction if the context does not implement
     * OnTaskCompleted.
     */
    public AppInitialize(Context context, JSONObject requestObject) {
        this.context = context;
        this.requestObject = requestObject;
        onTaskCompleted = (OnTaskCompleted) context;
    }

    /**
     * Creates the non-cancelable progress dialog on the UI thread before the request starts.
     */
    @Override
    protected void onPreExecute() {
        loadingDialog = new ProgressDialog(context);
        loadingDialog.setMessage("Loading...");
        loadingDialog.setCancelable(false);
        loadingDialog.setCanceledOnTouchOutside(false);
        // The dialog is shown only when the host is SubVendors; for other hosts it exists but
        // stays hidden.
        if(context.getClass().getName().equals(SubVendors.class.getName())) {
            loadingDialog.show();
        }
    }

    /**
     * The endpoint comes from the server_url resource, not from the urls argument.
     */
    @Override
    protected Void doInBackground(String... urls) {
        try {
            String postReceiverUrl = context.getResources().getString(R.string.server_url);
            URL url = new URL(postReceiverUrl);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();

            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            connection.setRequestProperty("Content-Language", "en-US");
            connection.setUseCaches(false);
            connection.setDoInput(true);
            connection.setDoOutput(true);

            DataOutputStream wr = new DataOutputStream(
                    connection.getOutputStream());
            // writeBytes keeps only the low eight bits of each char, so only characters in the
            // 0–255 range reach the server unchanged.
            wr.writeBytes(requestObject.toString());
            wr.flush();
            wr.close();

            InputStream is = connection.getInputStream();
            BufferedReader rd = new BufferedReader(new InputStreamReader(is));
            String line;
            // Lines are joined with '\r', which the JSON parser treats as whitespace, so parsing
            // is unaffected.
            StringBuffer response = new StringBuffer();
            while ((line = rd.readLine()) != null) {
                response.append(line);
                response.append('\r');
            }
            rd.close();

            // Any missing key from here on throws JSONException and lands in the catch block.
            JSONObject rootObject = new JSONObject(response.toString());
            responseObject = rootObject.getJSONObject("response");
            statusMsg = responseObject.getString("status_msg");
            statusCode = responseObject.getInt("status_code");
            // Only status 0 parses the payload; any other code keeps just statusMsg for the dialog
            // in onPostExecute.
            if (statusCode == 0) {
                subVendorExist = responseObject.getString("sub_vendor_exists");
                if (subVendorExist.equals("0")) {
                    JSONObject dataObject = responseObject.getJSONObject("data");
                    // Taken from the request rather than the response, so the request must carry
                    // "vendor_id" or the whole parse fails.
                    subVendorId =    requestObject.getString("vendor_id");
                    buttonTextColor = dataObject.getString("button_text_color");
                    headerColor = dataObject.getString("header_color");
                    itemImageStatus = dataObject.getString("item_img_status");
                    minOrderAmount = dataObject.getString("min_order_amt");
                    deliveryCharge = dataObject.getString("delivery_charge");
                    freeDeliveryAmount = dataObject.getString("free_delivery_min_amt");
                    businessDescription = dataObject.getString("business_desc");
                    vendorEmail = dataObject.getString("email");
                    vendorPhone = dataObject.getString("phone");
                    vendorAltPhone = dataObject.getString("alt_phone");
                    vendorShopAddress = dataObject.getString("address");
                    availableOffers = dataObject.getString("available_offers");
                    cityArray = dataObject.getJSONArray("cities");
                    pickupPointsEnable = dataObject.getString("pickup_points_enabled");
                    codEnabled = dataObject.getString("cod_enabled");
                    aboutThisApp = dataObject.getString("about_this_app");
                    paymentGatewayStatus = dataObject.getString("payment_gateway");
                    timeSlotEnable = dataObject.getString("timeslot_enabled");
                    vegNonVegDisplayEnabled = dataObject.getString("veg_non_veg_display");
                    restrictedAccessEnabled = dataObject.getString("restricted_access_enabled");
                    redemptionThreshold = dataObject.getString("loyalty_redeem_threshold");
                    maxRedemptionAllowed = dataObject.getString("max_redemption_allowed");
                    isLoyaltyPointsEnable = dataObject.getString("loyalty_points_enabled");
                    superCategoryEnabled = dataObject.getString("super_category_enabled");
                    variantsEnabled = dataObject.getString("variant_enabled");
                    colorsEnabled = dataObject.getString("colour_enabled");
                    // Optional key: when absent the field keeps its "" initializer, and "" is what
                    // gets stored.
                    if(dataObject.has("available_item_qty_enabled")) {
                        availableQuantityEnabled = dataObject.getString("available_item_qty_enabled");
                    }
                    // Example: "default_item_view" of "1" gives grid and "0" gives list; if the
                    // key is absent, item_img_status "true" gives grid and anything else gives
                    // list.
                    if(dataObject.has("default_item_view")){
                        if(dataObject.getString("default_item_view").equals("1")) {
                            defaultItemView = "grid";
                        }else{
                            defaultItemView = "list";
                        }
                    }else{
                        if (itemImageStatus.equals("true")) {
                            defaultItemView = "grid";
                        } else {
                            defaultItemView = "list";
                        }
                    }
                    // Reads "payment_gateway" again instead of using paymentGatewayStatus; "pu" is
                    // required only when the value is "1".
                    if (dataObject.getString("payment_gateway").equals("1")) {
                        puRl = dataObject.getString("pu");
                    }

                    // "pickup_points" is read only when pickups are enabled; a name seen twice
                    // keeps the later id.
                    if(pickupPointsEnable.equals("1")) {
                        pickupPoints = dataObject.getJSONArray("pickup_points");
                        for (int i = 0; i < pickupPoints.length(); i++) {
                            JSONObject pickupObject = pickupPoints.getJSONObject(i);
                            pickupPointsMap.put(pickupObject.getString("pickup_point_name"), pickupObject.getString("id_pickup_point"));
                        }
                    }

                    // An empty "cities" array leaves the city lists and all area maps empty.
                    if(cityArray != null) {
                        if(cityArray.length() > 0) {
                            for (int i = 0; i < cityArray.length(); i++) {

                                JSONObject cityObject = cityArray.getJSONObject(i);
                                cityId.add(cityObject.getString("id_city"));
                                cityName.add(cityObject.getString("city_name"));

                                JSONArray areaArray = cityObject.getJSONArray("areas");

                                // Three parallel lists indexed together, so position n in each
                                // list describes the same area.
                                ArrayList<String> areaId = new ArrayList<>(), areaName = new ArrayList<>(), additionalCharge = new ArrayList<>();

                                for (int j = 0; j < areaArray.length(); j++) {
                                    JSONObject areaObject = areaArray.getJSONObject(j);

                                    areaId.add(areaObject.getString("id_area"));
                                    areaName.add(areaObject.getString("area_name"));
                                    additionalCharge.add(areaObject.getString("additional_delivery_charge"));
                                    areaNameIdMap.put(areaObject.getString("area_name"), areaObject.getString("id_area"));
                                    areaAdditionalChargeMap.put(areaObject.getString("area_name"), areaObject.getString("additional_delivery_charge"));
                                }

                                Map<String, ArrayList<String>> areaMap = new HashMap<>();
                                areaMap.put("id_area", areaId);
                                areaMap.put("area_name", areaName);
                                areaMap.put("additional_charge", additionalCharge);
                                // Keyed by city name, so a repeated city name replaces the earlier
                                // area map, while the cityId and cityName lists keep both entries.
                                allCityAreaMap.put(cityObject.getString("city_name"), areaMap);
                            }
                        }
                    }
                } else {
                    // Linked maps keep the server's city and area order for later display.
                    cityArrayList = new ArrayList<>();
                    cityAreaMap = new LinkedHashMap<>();
                    areaSubVendorMap = new LinkedHashMap<>();

                    JSONObject subVendorObject = responseObject.getJSONObject("sub_vendors");

                    // This local hides the cityArray field, which therefore stays null in this
                    // branch.
                    JSONArray cityArray = subVendorObject.getJSONArray("cities");
                    for (int i = 0; i < cityArray.length(); i++) {
                        JSONObject cityObject = cityArray.getJSONObject(i);
                        cityArrayList.add(cityObject.getString("city_name"));
                        JSONArray areaArray = cityObject.getJSONArray("areas");
                        ArrayList<String> areaArrayList = new ArrayList<>();
                        for (int j = 0; j < areaArray.length(); j++) {
                            JSONObject areaObject = areaArray.getJSONObject(j);
                            areaArrayList.add(areaObject.getString("area_name"));
                            JSONArray vendors = areaObject.getJSONArray("vendors");
                            ArrayList<Map<String, String>> vendorArrayList = new ArrayList<>();
                            for (int k = 0; k < vendors.length(); k++) {
                                JSONObject vendorObject = vendors.getJSONObject(k);
                                Map<String, String> vendorMap = new LinkedHashMap<>();
                                vendorMap.put("vendor_id", vendorObject.getString("vendor_id"));
                                vendorMap.put("shop_name", vendorObject.getString("shop_name"));
                                vendorMap.put("shop_address", vendorObject.getString("shop_address"));
                                vendorArrayList.add(vendorMap);
                            }
                            // Keyed by area name alone, so the same area name under two cities
                            // keeps only the later vendor list.
                            areaSubVendorMap.put(areaObject.getString("area_name"), vendorArrayList);
                        }
                        cityAreaMap.put(cityObject.getString("city_name"), areaArrayList);
                    }

                    // Only theme, description, payment URL and about text are read here; the other
                    // settings fields stay null.
                    JSONObject dataObject = responseObject.getJSONObject("data");
                    buttonTextColor = dataObject.getString("button_text_color");
                    headerColor = dataObject.getString("header_color");
                    businessDescription = dataObject.getString("business_desc");
                    if (dataObject.getString("payment_gateway").equals("1")) {
                        puRl = dataObject.getString("pu");
                    }
                    aboutThisApp = dataObject.getString("about_this_app");
                }
            }
            return null;
        } catch (Exception e) {
            // Every failure lands here: network errors, an error HTTP status that makes
            // getInputStream throw, or a missing JSON key.
            Utility.errorSnackBar(context.getResources().getString(R.string.exception_msg), (Activity) context);
            exception = true;
        }
        return null;
    }

    /**
     * Runs on the UI thread and picks one of four outcomes: the restart dialog, storing data and
     * calling back, the update dialog, or a message dialog.
     */
    @Override
    protected void onPostExecute(Void result) {
        // Called whether or not the dialog was ever shown.
        loadingDialog.hide();
        // Example: with no network, status_code is never read, so statusCode stays 0, exception is
        // true, and the restart dialog appears.
        if(statusCode == 0) {
            if (exception) {
                AlertDialog alertDialog = new AlertDialog.Builder(context).create();
                alertDialog.setMessage("Something went wrong. Please try again later.");
                alertDialog.setCancelable(false);

                // Starts SplashScreen again and finishes the current activity, so initialization
                // runs from the start.
                alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "Restart App",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                                Intent intent = new Intent(context, SplashScreen.class);
                                context.startActivity(intent);
                                ((Activity) context).finish();
                            }
                        });

                alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "Exit",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                                ((Activity) context).finish();
                            }
                        });

                alertDialog.show();
            } else {

                // The payment URL arrives Base64-encoded
                if (!puRl.equals("")) {
                    byte[] data = Base64.decode(puRl, Base64.DEFAULT);
                    String decodedUrl = null;
                    try {
                        // If decoding throws, decodedUrl stays null and null is what is stored
                        // under "pu".
                        decodedUrl = new String(data, "UTF-8");
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                    // The separate "payU" file is written in both branches and is not touched by
                    // either branch's clear.
                    SharedPreferences payUStorage = context.getSharedPreferences("payU", Context.MODE_PRIVATE);
                    SharedPreferences.Editor payUStorageEditor = payUStorage.edit();
                    payUStorageEditor.putString("pu", decodedUrl);
                    payUStorageEditor.commit();
                }

                // Single-vendor data goes to "initialize_data"; the sub-vendor listing goes to
                // "app_initialize".
                if(subVendorExist.equals("0")) {
                    SharedPreferences appInitializeStorage = context.getSharedPreferences("initialize_data", Context.MODE_PRIVATE);

                    SharedPreferences.Editor appInitializeStorageEditor = appInitializeStorage.edit();
                    // The clear is committed at once, so the file is empty before the puts below
                    // are queued on this same editor and committed later.
                    appInitializeStorageEditor.clear();
                    appInitializeStorageEditor.commit();

                    appInitializeStorageEditor.putString("buttonTextColor", buttonTextColor);
                    appInitializeStorageEditor.putString("headerColor", headerColor);
                    // The text color is a fixed value, not one supplied by the server.
                    appInitializeStorageEditor.putString("textColor", "#000000");
                    appInitializeStorageEditor.putString("itemImageStatus", itemImageStatus);
                    appInitializeStorageEditor.putString("minOrderAmount", minOrderAmount);
                    appInitializeStorageEditor.putString("deliveryCharge", deliveryCharge);
                    appInitializeStorageEditor.putString("freeDeliveryAmount", freeDeliveryAmount);
                    appInitializeStorageEditor.putString("businessDescription", businessDescription);
                    appInitializeStorageEditor.putString("vendorEmail", vendorEmail);
                    appInitializeStorageEditor.putString("vendorPhone", vendorPhone);
                    appInitializeStorageEditor.putString("vendorAltPhone", vendorAltPhone);
                    appInitializeStorageEditor.putString("vendorShopAddress", vendorShopAddress);
                    appInitializeStorageEditor.putString("pickupPointsEnable", pickupPointsEnable);
                    appInitializeStorageEditor.putString("codEnabled", codEnabled);
                    appInitializeStorageEditor.putString("availableOffers", availableOffers);
                    appInitializeStorageEditor.putString("aboutThisApp", aboutThisApp);
                    appInitializeStorageEditor.putString("paymentGatewayStatus", paymentGatewayStatus);
                    appInitializeStorageEditor.putString("subVendorExist", subVendorExist);
                    appInitializeStorageEditor.putString("timeSlotEnable", timeSlotEnable);
                    appInitializeStorageEditor.putString("vegNonVegDisplayEnabled", vegNonVegDisplayEnabled);
                    appInitializeStorageEditor.putString("restrictedAccessEnabled", restrictedAccessEnabled);
                    appInitializeStorageEditor.putString("defaultItemView", defaultItemView);
                    appInitializeStorageEditor.putString("redemptionThreshold", redemptionThreshold);
                    appInitializeStorageEditor.putString("maxRedemptionAllowed", maxRedemptionAllowed);
                    appInitializeStorageEditor.putString("isLoyaltyPointsEnable", isLoyaltyPointsEnable);
                    appInitializeStorageEditor.putString("availableQuantityEnabled", availableQuantityEnabled);
                    appInitializeStorageEditor.putString("superCategoryEnabled", superCategoryEnabled);
                    appInitializeStorageEditor.putString("variantsEnabled", variantsEnabled);
                    appInitializeStorageEditor.putString("colorsEnabled", colorsEnabled);
                    appInitializeStorageEditor.putString("subVendorId", subVendorId);

                    // Nested maps are stored as Gson JSON strings because SharedPreferences holds
                    // only flat values; readers must parse them back with matching types.
                    Gson gson = new Gson();
                    String allCityAreaString = gson.toJson(allCityAreaMap);
                    String pickupPointsMapString = gson.toJson(pickupPointsMap);
                    String areaAdditionalChargeMapString = gson.toJson(areaAdditionalChargeMap);

                    // These use fresh editors and apply, independent of the pending editor
                    // committed further down; the earlier clear has already been committed, so
                    // they are not wiped.
                    appInitializeStorage.edit().putString("allCityAreaString", allCityAreaString).apply();
                    appInitializeStorage.edit().putString("pickupPointsMapString", pickupPointsMapString).apply();
                    appInitializeStorage.edit().putString("areaAdditionalChargeMapString", areaAdditionalChargeMapString).apply();

                    String areaNameIdMapString = gson.toJson(areaNameIdMap);
                    appInitializeStorage.edit().putString("areaNameIdMapString", areaNameIdMapString).apply();

                    // Writes the scalar settings queued on the reused editor since the clear.
                    appInitializeStorageEditor.commit();

                    // Switches to the "app_initialize" file, which holds the sub-vendor listing
                    // written by the other branch.
                    appInitializeStorage = context.getSharedPreferences("app_initialize", Context.MODE_PRIVATE);

                    // Example: if the file is empty, the stored vendor_id is "", which differs
                    // from the resource id, so the listing is cleared.
                    if(!appInitializeStorage.getString("vendor_id", "").equals(context.getResources().getString(R.string.vendor_id))) {
                        appInitializeStorageEditor = appInitializeStorage.edit();
                        appInitializeStorageEditor.clear();
                        appInitializeStorageEditor.commit();
                    }

                    // A request made with the app's own vendor id also clears the listing; a
                    // request with a different id, such as a chosen sub-vendor, keeps it when the
                    // stored vendor_id matches.
                    if (subVendorId.equals(context.getResources().getString(R.string.vendor_id))) {
                        appInitializeStorageEditor = appInitializeStorage.edit();
                        appInitializeStorageEditor.clear();
                        appInitializeStorageEditor.commit();
                    }
                }else {
                    // The whole file is cleared first so keys from an earlier run cannot survive.
                    SharedPreferences appInitializeStorage = context.getSharedPreferences("app_initialize", Context.MODE_PRIVATE);
                    Gson gson = new Gson();
                    SharedPreferences.Editor appInitializeStorageEditor = appInitializeStorage.edit();
                    appInitializeStorageEditor.clear();
                    appInitializeStorageEditor.commit();

                    // Gson writes lists and linked maps in their iteration order, so the server
                    // order is kept in the stored JSON.
                    String cityArrayListString = gson.toJson(cityArrayList);
                    appInitializeStorage.edit().putString("cityArrayListString", cityArrayListString).apply();

                    String cityAreaMapString = gson.toJson(cityAreaMap);
                    appInitializeStorage.edit().putString("cityAreaMapString", cityAreaMapString).apply();

                    String areaSubVendorMapString = gson.toJson(areaSubVendorMap);
                    appInitializeStorage.edit().putString("areaSubVendorMapString", areaSubVendorMapString).apply();

                    appInitializeStorageEditor = appInitializeStorage.edit();
                    appInitializeStorageEditor.putString("buttonTextColor", buttonTextColor);
                    appInitializeStorageEditor.putString("headerColor", headerColor);
                    appInitializeStorageEditor.putString("textColor", "#000000");
                    appInitializeStorageEditor.putString("subVendorExist", subVendorExist);
                    // Stamps the app's vendor id, which the check in the single-vendor branch
                    // compares against.
                    appInitializeStorageEditor.putString("vendor_id", context.getResources().getString(R.string.vendor_id));
                    appInitializeStorageEditor.commit();
                }
                // Reached only after a successful parse; apply updates the in-memory preferences
                // at once, so the callback can read the values just stored.
                onTaskCompleted.afterReceivingData(responseObject);
            }
        }else if(statusCode == 2){
            AlertDialog.Builder about = new AlertDialog.Builder(context, R.style.AppCompatAlertDialogStyle);
            about.setMessage(statusMsg);
            about.setPositiveButton("Update", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                    final String appPackageName = context.getPackageName(); // getPackageName() from Context or Activity object
                    try {
                        // Tries the store app's market scheme first and falls back to the web page
                        // when no activity handles it.
                        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
                    } catch (ActivityNotFoundException anfe) {
                        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
                    }

                    ((Activity) context).finish();
                }
            });

            about.setNegativeButton("exit", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                    ((Activity) context).finish();
                }
            });
            about.show();
        }else{
            // Any other nonzero status shows the server message, and OK finishes the activity.
            AlertDialog.Builder about = new AlertDialog.Builder(context, R.style.AppCompatAlertDialogStyle);
            about.setMessage(statusMsg);
            about.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                    ((Activity) context).finish();
                }
            });

            about.show();
        }
    }
}
