/*
 * Loads a vendor's catalogue from the server off the UI thread and stores it in shared preferences
 * for the screens to read later. onPreExecute shows a blocking dialog. doInBackground POSTs the
 * request JSON, parses response.data into the fields below and, when variants are on, writes a
 * default variant choice per item into the cart preferences. onPostExecute saves the fields as
 * Gson JSON and indexed keys only when statusCode is 0, then passes the response to the callback.
 * AsyncTask guarantees doInBackground finishes before onPostExecute reads the fields it filled.
 */
package com.garvizo.vendorzapp.common;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;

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
import org.json.JSONObject;

/**
 * An AsyncTask instance can be executed only once, so the collections below start empty for each
 * load and are never cleared.
 */
public class GetCategoriesWithItems extends AsyncTask<String, Void, Void>
{
    JSONObject requestObject;
    JSONObject responseObject;
    /**
     * Feature flags: only the exact string "1" turns variant or super-category parsing and saving
     * on.
     */
    String variantsEnabled;
    String subVendorId;
    String statusMsg;
    int statusCode = 0;
    String superCategoryEnabled;
    /**
     * offers, catNote and isPreBook run parallel to categoryId and categoryName, so index i in
     * each list is the i-th category in response order. isPreBook receives "0" for every category.
     */
    ArrayList<String> offers = new ArrayList<>();
    ArrayList<String> catNote = new ArrayList<>();
    ArrayList<String> isPreBook = new ArrayList<>();
    Map<String,String> areaAdditionalChargeMap = new HashMap<>();
    Map<String,String> areaNameIdMap = new HashMap<>();
    Map<String,Map<String,ArrayList<String>>> allCityAreaMap = new HashMap<>();
    /**
     * Category id → field name → that field's values, one per item in item order. For example,
     * category "5" with items A and B maps "item_name" to ["A","B"]. Description, min_qty and
     * step_increment appear only in individualItem.
     */
    Map<String,Map<String,ArrayList<String>>> allCatItems = new HashMap<>();
    /**
     * Item id → flat map of every item field plus "cat_id". An item id repeated across categories
     * keeps only the last one parsed.
     */
    Map<String,Map<String,String>> individualItem = new HashMap<>();
    ArrayList<String> categoryId = new ArrayList<>();
    ArrayList<String> categoryName = new ArrayList<>();
    Map<String,String> pcPerUnitEnabled = new HashMap<>();
    /**
     * Item id → variant name → variant id, in server order. Two variants with the same name keep
     * only the later id.
     */
    Map<String,Map<String,String>> itemVariantsMap = new HashMap<>();
    /**
     * Keyed "itemId_variantId" → colour name → colour id.
     */
    Map<String,Map<String,String>> variantColorsMap = new HashMap<>();
    /**
     * Keyed "itemId_variantId_colourId" → all details of that colour, including its variant name
     * and id.
     */
    Map<String,Map<String,String>> colorsMap = new HashMap<>();
    /**
     * Item id → a single key "item_images" → the item's additional image URLs in server order.
     */
    Map<String,Map<String,ArrayList<String>>> allItemImages = new LinkedHashMap<>();
    /**
     * superCatList keeps each super category's name and id in server order. superCatData maps each
     * super category id to its category ids, with insertion order kept.
     */
    List<HashMap<String, String>> superCatList = new ArrayList<HashMap<String, String>>();
    HashMap<String, List<String>> superCatData = new LinkedHashMap<String, List<String>>();
    private OnTaskCompleted onTaskCompleted;
    private ProgressDialog loadingDialog;
    Context context;

    /**
     * The context must implement OnTaskCompleted or this cast throws ClassCastException here. The
     * error path in doInBackground also casts it to Activity.
     */
    public GetCategoriesWithItems(Context context, JSONObject requestObject,String variantsEnabled,String superCategoryEnabled,String subVendorId) {
        this.context = context;
        this.requestObject = requestObject;
        this.onTaskCompleted = (OnTaskCompleted)context;
        this.variantsEnabled = variantsEnabled;
        this.superCategoryEnabled = superCategoryEnabled;
        this.subVendorId = subVendorId;
    }

    @Override
    protected void onPreExecute() {
        loadingDialog = new ProgressDialog(context);
        loadingDialog.setMessage("Loading...");
        loadingDialog.setCancelable(false);
        loadingDialog.setCanceledOnTouchOutside(false);
        loadingDialog.show();
    }

    /**
     * Runs off the UI thread; args are ignored. Any failure, such as a network error or a missing
     * JSON key, jumps to the catch block, which marks the load as failed so that onPostExecute
     * keeps the stored catalogue.
     */
    @Override
    protected Void doInBackground(String... args) {
        // This lookup is outside the try, so a failure here is not turned into statusCode 1.
        String postReceiverUrl = context.getResources().getString(R.string.server_url);
        try {
            URL url = new URL(postReceiverUrl);
            HttpURLConnection connection = (HttpURLConnection)url.openConnection();
            connection.setRequestMethod("POST");

            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            connection.setRequestProperty("Content-Language", "en-US");

            connection.setUseCaches(false);
            connection.setDoInput(true);
            // setDoOutput(true) is needed before getOutputStream can send a request body.
            connection.setDoOutput(true);

            //Send request
            DataOutputStream wr = new DataOutputStream (connection.getOutputStream ());
            // writeBytes keeps only the low byte of each char, so only characters in the
            // single-byte range arrive intact.
            wr.writeBytes(requestObject.toString());
            wr.flush ();
            wr.close ();

            //Get Response

            InputStream is = connection.getInputStream();
            BufferedReader rd = new BufferedReader(new InputStreamReader(is));
            String line;
            StringBuffer response = new StringBuffer();
            // readLine strips line endings. The '\r' put back between lines is JSON whitespace, so
            // parsing is unaffected.
            while((line = rd.readLine()) != null) {
                response.append(line);
                response.append('\r');
            }
            rd.close();
            JSONObject rootObject = new JSONObject(response.toString());
            // The expected shape is {"response":{"status_msg", "status_code", "data":{...}}}. Any
            // missing key throws and lands in the catch block.
            responseObject = rootObject.getJSONObject("response");
            statusMsg = responseObject.getString("status_msg");
            // statusCode starts at 0, the same value as success; the catch block below replaces it
            // when the request or the parsing fails.
            statusCode = responseObject.getInt("status_code");
            // A non-zero server code skips all parsing, so nothing is saved, but the response
            // still reaches the callback.
            if(statusCode == 0){
                JSONObject dataObject = responseObject.getJSONObject("data");
                JSONArray catArray = dataObject.getJSONArray("categories");
                if(superCategoryEnabled.equals("1")) {
                    JSONArray superCatArray = new JSONArray();
                    superCatArray = dataObject.getJSONArray("cat_super_categories");
                    // Each super category adds one entry to superCatList and one to superCatData.
                    // A repeated id adds a second list entry but replaces the earlier id list.
                    for(int k = 0; k < superCatArray.length(); k++) {
                        JSONObject superCatObject = superCatArray.getJSONObject(k);
                        HashMap<String, String> hm = new HashMap<String, String>();
                        hm.put("super_cat_name", superCatObject.getString("super_cat_name"));
                        hm.put("super_cat_id", superCatObject.getString("id_super_cat"));
                        superCatList.add(hm);
                        JSONArray catIdArray = superCatObject.getJSONArray("cat_ids");
                        List<String> idList = new ArrayList<String>();
                        for (int j = 0; j < catIdArray.length(); j++) {
                            idList.add(catIdArray.getString(j));
                        }
                        superCatData.put(superCatObject.getString("id_super_cat"), idList);
                    }
                }
                // One pass per category. Two categories in the response leave categoryId with size
                // 2, and that size drives the indexed keys saved later.
                for(int i=0;i<catArray.length();i++){
                    JSONObject catObject = catArray.getJSONObject(i);
                    categoryId.add(catObject.getString("category_id"));
                    categoryName.add(catObject.getString("category_name"));
                    offers.add(catObject.getString("offer_title"));
                    catNote.add(catObject.getString("category_note"));
                    isPreBook.add("0");
                    // Keyed by category id, so a duplicate category id overwrites here and in
                    // allCatItems, while categoryId keeps both entries.
                    pcPerUnitEnabled.put(catObject.getString("category_id"),catObject.getString("pieces_per_unit_enabled"));
                    JSONArray itemArray = catObject.getJSONArray("items");
                    ArrayList<String> itemId = new ArrayList<String>();
                    ArrayList<String> itemName = new ArrayList<String>();
                    ArrayList<String> itemDescription = new ArrayList<String>();
                    ArrayList<String> itemRegularPrice = new ArrayList<String>();
                    ArrayList<String> itemOfferPrice = new ArrayList<String>();
                    ArrayList<String> itemUnit = new ArrayList<String>();
                    ArrayList<String> itemPurchaseUnit = new ArrayList<String>();
                    ArrayList<String> minQty = new ArrayList<String>();
                    ArrayList<String> stepIncrement = new ArrayList<String>();
                    ArrayList<String> itemImageUrl = new ArrayList<String>();
                    ArrayList<String> pcPerUnit = new ArrayList<String>();
                    ArrayList<String> vegNonVegStatus = new ArrayList<String>();
                    ArrayList<String> availableQuantity = new ArrayList<String>();
                    // The per-category lists all grow together, so index j refers to the same item
                    // in each of them.
                    for(int j = 0;j<itemArray.length();j++){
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
                        if(variantsEnabled.equals("1")){
                            Gson gson = new Gson();
                            // The cart's preference file, where the screens read the variant
                            // choices. It is re-read for every item, so entries applied for
                            // earlier items are kept.
                            SharedPreferences preferences = context.getSharedPreferences(Properties.CART_ITEMS, Context.MODE_PRIVATE);
                            SharedPreferences.Editor edit = preferences.edit();
                            String cartItemVariantStringCopy = preferences.getString("cartItemVariantString", "");
                            Type type = new TypeToken<Map<String, Map<String,String>>>() {}.getType();
                            Map<String, Map<String,String>> cartItemVariant = new LinkedHashMap<>();
                            // A missing or empty stored string leaves the map empty instead of
                            // parsing it.
                            if (!cartItemVariantStringCopy.isEmpty()) {
                                cartItemVariant = gson.fromJson(cartItemVariantStringCopy, type);
                            }
                            JSONArray variantsJsonArray = itemObject.getJSONArray("item_variants");
                            Map<String,String> hm = new LinkedHashMap<>();
                            // An empty item_variants array still records an empty variant map for
                            // the item.
                            for(int k = 0;k<variantsJsonArray.length();k++){
                                JSONObject variantObj = variantsJsonArray.getJSONObject(k);
                                hm.put(variantObj.getString("variant_name"),variantObj.getString("id_variant"));
                                JSONArray colorsJsonArray = variantObj.getJSONArray("colours");
                                Map<String,String> colorHm = new LinkedHashMap<>();
                                for(int m = 0;m<colorsJsonArray.length();m++){
                                    JSONObject colorObj = colorsJsonArray.getJSONObject(m);
                                    colorHm.put(colorObj.getString("colour_name"),colorObj.getString("id_colour"));
                                    Map<String,String> tempHm = new LinkedHashMap<>();
                                    tempHm.put("id_colour",colorObj.getString("id_colour"));
                                    tempHm.put("colour_name",colorObj.getString("colour_name"));
                                    tempHm.put("colour_code",colorObj.getString("colour_code"));
                                    tempHm.put("reg_price",colorObj.getString("reg_price"));
                                    tempHm.put("offer_price",colorObj.getString("offer_price"));
                                    tempHm.put("available_qty",colorObj.getString("available_qty"));
                                    tempHm.put("variant_name",variantObj.getString("variant_name"));
                                    tempHm.put("id_variant",variantObj.getString("id_variant"));
                                    // Only the first colour of the first variant becomes the
                                    // item's cart default, replacing any choice stored for that
                                    // item id. If the first variant has no colours, nothing is
                                    // written.
                                    if(k == 0 && m == 0){
                                        cartItemVariant.put(itemObject.getString("item_id"),tempHm);
                                        String cartItemVariantString = gson.toJson(cartItemVariant);
                                        preferences.edit().putString("cartItemVariantString",cartItemVariantString).apply();
                                        edit.commit();
                                    }
                                    // Keys are joined with "_", so item "1" with variant "23" and
                                    // item "12" with variant "3" stay apart. Readers must build
                                    // keys the same way.
                                    colorsMap.put(itemObject.getString("item_id")+"_"+variantObj.getString("id_variant")+"_"+colorObj.getString("id_colour"),tempHm);
                                }
                                // Built after all colours of this variant, so the colour-name map
                                // is complete when stored.
                                variantColorsMap.put(itemObject.getString("item_id")+"_"+variantObj.getString("id_variant"),colorHm);
                            }
                            itemVariantsMap.put(itemObject.getString("item_id"),hm);
                        }
                        // Each field is read again from itemObject rather than from the lists
                        // above. A missing key therefore fails the same way in both places.
                        Map<String,String> items = new HashMap<>();
                        items.put("item_id",itemObject.getString("item_id"));
                        items.put("cat_id",catObject.getString("category_id"));
                        items.put("item_name",itemObject.getString("item_name"));
                        items.put("item_description",itemObject.getString("item_description"));
                        items.put("item_reg_price",itemObject.getString("item_reg_price"));
                        items.put("item_offer_price",itemObject.getString("item_offer_price"));
                        items.put("item_unit",itemObject.getString("item_unit"));
                        items.put("item_purchase_unit",itemObject.getString("item_purchase_unit"));
                        items.put("min_qty",itemObject.getString("min_qty"));
                        items.put("step_increment",itemObject.getString("step_increment"));
                        items.put("item_img_url",itemObject.getString("item_img_url"));
                        items.put("pieces_per_unit",itemObject.getString("pieces_per_unit"));
                        items.put("veg_non_veg_status",itemObject.getString("veg_non_veg_status"));
                        items.put("available_item_quantity",itemObject.getString("available_item_quantity"));
                        individualItem.put(itemObject.getString("item_id"),items);
                        ArrayList<String> itemImages = new ArrayList<>();
                        JSONArray itemImagesArray = itemObject.getJSONArray("item_additional_images");
                        // Each array element must be an object with "additional_img". An empty
                        // array yields an empty list under "item_images".
                        for(int l = 0;l<itemImagesArray.length();l++){
                            JSONObject object = itemImagesArray.getJSONObject(l);
                            itemImages.add(object.getString("additional_img"));
                        }
                        Map<String,ArrayList<String>> itemImageMap = new HashMap<>();
                        itemImageMap.put("item_images",itemImages);
                        allItemImages.put(itemObject.getString("item_id"),itemImageMap);
                    }
                    // Built once the item loop ends, so each list holds every item of this
                    // category.
                    Map<String,ArrayList<String>> catItems = new HashMap<>();
                    catItems.put("item_name",itemName);
                    catItems.put("item_id",itemId);
                    catItems.put("item_reg_price",itemRegularPrice);
                    catItems.put("item_unit",itemUnit);
                    catItems.put("item_purchase_unit",itemPurchaseUnit);
                    catItems.put("item_offer_price",itemOfferPrice);
                    catItems.put("item_img_url",itemImageUrl);
                    catItems.put("pieces_per_unit",pcPerUnit);
                    catItems.put("veg_non_veg_status",vegNonVegStatus);
                    catItems.put("available_item_quantity",availableQuantity);
                    allCatItems.put(catObject.getString("category_id"),catItems);
                }
            }
        }catch (Exception e){
            // Fields filled before the failure keep their partial data, but the non-zero code
            // stops onPostExecute from saving any of it.
            statusCode = 1;
            Utility.errorSnackBar(context.getResources().getString(R.string.exception_msg), (Activity) context);
        }
        return null;
    }

    /**
     * Runs on the UI thread. All data goes to the Properties.CAT_ITEMS preference file, apart from
     * the cart variants already written to the Properties.CART_ITEMS file.
     */
    @Override
    protected void onPostExecute(Void aVoid) {
        // Hidden before the status check, so the dialog goes away on both success and failure.
        loadingDialog.hide();
        if(statusCode == 0){
            SharedPreferences preferences = context.getSharedPreferences(Properties.CAT_ITEMS, Context.MODE_PRIVATE);
            SharedPreferences.Editor edit = preferences.edit();
            Gson gson = new Gson();
            String allCatItemsString = gson.toJson(allCatItems);
            String individualItemString = gson.toJson(individualItem);
            String allItemImagesString = gson.toJson(allItemImages);
            String pcPerUnitEnabledString = gson.toJson(pcPerUnitEnabled);
            // When variants are off, variant strings saved by an earlier load stay in the file
            // unchanged. The same holds for super categories below.
            if(variantsEnabled.equals("1")){
                String itemVariantsMapString = gson.toJson(itemVariantsMap);
                preferences.edit().putString("itemVariantsMapString",itemVariantsMapString).apply();
                String variantColorsMapString = gson.toJson(variantColorsMap);
                preferences.edit().putString("variantColorsMapString",variantColorsMapString).apply();
                String colorsMapString = gson.toJson(colorsMap);
                preferences.edit().putString("colorsMapString",colorsMapString).apply();
            }
            if(superCategoryEnabled.equals("1")){
                String superCatListString = gson.toJson(superCatList);
                String superCatDataString = gson.toJson(superCatData);
                preferences.edit().putString("superCatListString",superCatListString).apply();
                preferences.edit().putString("superCatDataString",superCatDataString).apply();
            }
            // Each chained edit() and apply() is a separate editor. apply updates the in-memory
            // preferences at once and writes to disk later.
            preferences.edit().putString("allCatItemsString",allCatItemsString).apply();
            preferences.edit().putString("individualItemString",individualItemString).apply();
            preferences.edit().putString("pcPerUnitEnabledString",pcPerUnitEnabledString).apply();
            preferences.edit().putString("allItemImagesString",allItemImagesString).apply();

            // Readers loop from 0 to cat_list_size − 1; for example, 3 categories give cat_id_0 to
            // cat_id_2. Keys at higher indices left by a larger earlier load remain but fall
            // outside the stored size.
            edit.putInt("cat_list_size",categoryId.size());
            for(int i = 0;i<categoryId.size();i++){
                edit.putString("cat_id_"+i,categoryId.get(i));
                edit.putString("cat_name_"+i,categoryName.get(i));
                edit.putString("offers_"+i,offers.get(i));
                edit.putString("cat_note_"+i,catNote.get(i));
                edit.putString("pre_book_"+i,isPreBook.get(i));
            }
            // commit writes the indexed category keys synchronously on the UI thread.
            edit.commit();
        }
        // Called on success and failure alike. responseObject is null when the failure happened
        // before the response was parsed.
        onTaskCompleted.afterReceivingData(responseObject);
    }
}
