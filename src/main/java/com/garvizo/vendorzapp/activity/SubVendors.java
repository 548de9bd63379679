/*
 * Lets the user pick an outlet by choosing a city and then an area, using city, area and per-area
 * outlet lists stored as Gson JSON in the "app_initialize" preferences. Choosing a city fills the
 * area spinner, and choosing an area fills a grid through displayList. Tapping an outlet clears
 * the saved cart and sends an "app_initialize" request for that outlet. afterReceivingData then
 * either requests categories with items or routes to the offers, access-code, super-category or
 * landing screen, using flags from "initialize_data". Both replies arrive in one callback, so
 * callFor is set before each request starts.
 */
package com.garvizo.vendorzapp.activity;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import com.garvizo.vendorzapp.R;
import com.garvizo.vendorzapp.common.AppInitialize;
import com.garvizo.vendorzapp.common.GetCategoriesWithItems;
import com.garvizo.vendorzapp.common.OnTaskCompleted;
import com.garvizo.vendorzapp.common.Utility;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements OnTaskCompleted, whose afterReceivingData is the single entry point for replies to
 * both requests sent from this screen; the callFor field tells them apart.
 */
public class SubVendors extends AppCompatActivity implements OnTaskCompleted{

    String restrictedAccessEnabled;
    String textColor,buttonTextColor,headerColor;
    /**
     * Holds the id text of the last tapped grid cell; both requests and the GetCategoriesWithItems
     * constructor read it from here, so it has to keep its value until the second reply is
     * handled.
     */
    String subVendorId;
    ListView subVendorListView;
    JSONObject subVendorObject;
    /**
     * Holds the rows shown in the grid. Each map is read by displayList through the vendor_id,
     * shop_name and shop_address keys, and a row lacking one of them shows an empty cell field.
     */
    List<Map<String,String>> subVendorList;
    ArrayList<String> cityArrayList;
    /**
     * Maps a city name to its area names, deserialized from cityAreaMapString; the city spinner's
     * selected string is the key.
     */
    Map<String,ArrayList<String>> cityAreaMap;
    Map<String,String> areaAdditionalChargeMap = new HashMap<String, String>();
    Map<String,String> areaNameIdMap = new HashMap<String, String>();
    /**
     * Maps an area name to that area's outlet rows; the lookup uses the area name alone, without
     * the selected city.
     */
    Map<String,ArrayList<Map<String,String>>> areaSubVendorMap;
    Map<String,Map<String,String>> subVendorListMap = new HashMap<String, Map<String,String>>();
    Map<String,Map<String,ArrayList<String>>> allCatItems = new HashMap<String, Map<String,ArrayList<String>>>();
    Map<String,Map<String,String>> individualItem = new HashMap<String, Map<String,String>>();
    ArrayList<String> categoryId = new ArrayList<String>();
    ArrayList<String> categoryName = new ArrayList<String>();
    Map<String,String> pcPerUnitEnabled = new HashMap<String, String>();
    Map<String,Map<String,ArrayList<String>>> allCityAreaMap = new HashMap<String, Map<String, ArrayList<String>>>();
    TextView selectOutletHead;
    Spinner citySpinner,areaSpinner;
    DrawerLayout drawerLayout;
    String minDistance = "",puRl = "";
    SimpleAdapter simpleAdapter;
    /**
     * Groups the cell's TextViews found in getView; one is built per getView call and attached to
     * the cell as its tag.
     */
    private class ViewHolder{
        TextView subVendorId;
        TextView subVendorShopName;
        TextView subVendorShopAddress;
        TextView nearestText;
    }
    GridView gridView;
    Context context;
    GoogleCloudMessaging gcm;
    /**
     * Names the request last sent, either "app_initialize" or "getCategoriesWithItems";
     * afterReceivingData branches on it.
     */
    String callFor;
    String selectedSubVendorId;
    String availableOffers;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.subvendor_gridview);

        // hand any uncaught exception on to the handler in force before, which reports it
        final Thread.UncaughtExceptionHandler previousHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread paramThread, Throwable paramThrowable) {
                // Installed as the default handler for every thread, so it stays in force after
                // this activity finishes, until another screen installs its own.
                previousHandler.uncaughtException(paramThread, paramThrowable);
            }
        });

        context = this;
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // check for internet connectivity
        if (!Utility.isNetworkAvailable(this)){
            AlertDialog.Builder exit = new AlertDialog.Builder(this, R.style.AppCompatAlertDialogStyle);
            exit.setMessage("Please check your data connection. Please restart the app.");
            // Not cancelable, so neither the back key nor a touch outside can dismiss it and only
            // the exit button closes it.
            exit.setCancelable(false);
            exit.setPositiveButton("exit", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                    SubVendors.this.finish();
                }
            });
            exit.show();
        }

        // Colours and city data come from the "app_initialize" file, while afterReceivingData
        // reads its flags from "initialize_data". Color.parseColor throws IllegalArgumentException
        // on an empty or malformed value, so these colour keys must hold strings such as
        // "#3F51B5".
        SharedPreferences settings = getSharedPreferences("app_initialize", Context.MODE_PRIVATE);

        buttonTextColor=settings.getString("buttonTextColor","");
        headerColor=settings.getString("headerColor","");
        textColor=settings.getString("textColor","");

        minDistance = settings.getString("minDistance","");

        // Window.setStatusBarColor exists only from API 21, so older devices keep the default
        // status bar.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            getWindow().setStatusBarColor(Color.parseColor(headerColor));
        }

        citySpinner=(Spinner)findViewById(R.id.city);
        areaSpinner=(Spinner)findViewById(R.id.area);

        // Recolours the existing title by wrapping it in a span that covers its full length, from
        // 0 to length().
        Spannable spannableTitle = new SpannableString(getSupportActionBar().getTitle());
        spannableTitle.setSpan(new ForegroundColorSpan(Color.parseColor(buttonTextColor)), 0, spannableTitle.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        getSupportActionBar().setTitle(spannableTitle);

        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor(headerColor)));

        Gson gson = new Gson();
        String cityArrayListString = settings.getString("cityArrayListString","");
        String cityAreaMapString = settings.getString("cityAreaMapString","");
        String areaSubVendorMapString = settings.getString("areaSubVendorMapString","");

        // Gson returns null for an empty string. If a key was never saved, these fields stay null
        // and the city adapter below is given a null list, so the data must be saved before this
        // screen opens.
        cityArrayList = gson.fromJson(cityArrayListString, new TypeToken<ArrayList<String>>(){}.getType());
        cityAreaMap = gson.fromJson(cityAreaMapString, new TypeToken<Map<String,ArrayList<String>>>(){}.getType());
        areaSubVendorMap = gson.fromJson(areaSubVendorMapString, new TypeToken<Map<String,ArrayList<Map<String,String>>>>(){}.getType());

        subVendorList=new ArrayList<Map<String, String>>();

        // Once laid out, a Spinner reports its first item through onItemSelected. The first city
        // therefore fills the area spinner, and its first area fills the grid, without a tap.
        ArrayAdapter<String> cityAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_dropdown_item_1line, cityArrayList);
        citySpinner.setAdapter(cityAdapter);
        citySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Looks up the areas by the selected city string. A city missing from cityAreaMap
                // yields a null list for the area adapter.
                ArrayAdapter<String> areaAdapter = new ArrayAdapter<String>(SubVendors.this, android.R.layout.simple_dropdown_item_1line, cityAreaMap.get(parent.getSelectedItem()));
                areaSpinner.setAdapter(areaAdapter);
                // A fresh area adapter and listener are set on every city change. The new adapter
                // again reports its first area, so switching from one city to another shows the
                // new city's first area without a further tap.
                areaSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent1, View view1, int position1, long id1) {
                        // The grid's list is replaced, not added to: it becomes the exact list
                        // object stored in areaSubVendorMap, and displayList builds a new adapter
                        // over it.
                        subVendorList = areaSubVendorMap.get(parent1.getSelectedItem());
                        displayList();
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

    }

    /**
     * Creates a new SimpleAdapter over the current subVendorList on each call and sets it and the
     * click listener on the grid again. The from keys map in order onto the three id views, so
     * vendor_id fills sub_vendor_id.
     */
    void displayList(){
        String[] from = new String[]{"vendor_id","shop_name","shop_address"};
        subVendorListView = (ListView) findViewById(R.id.sub_vendor_list);

        simpleAdapter = new SimpleAdapter(this,subVendorList,R.layout.sub_vendor_list,from,new int[]{R.id.sub_vendor_id,R.id.sub_vendor_shop_name,R.id.sub_vendor_shop_address}){
            // SimpleAdapter binds the texts in super.getView, and the colours are applied
            // afterwards on every call because recycled cells pass through here again. nearestText
            // gets no bound value, only the colour.
            public View getView(int position, View convertView, ViewGroup parent){
                View view = super.getView(position, convertView, parent);

                ViewHolder holder = new ViewHolder();
                holder.subVendorId = (TextView) view.findViewById(R.id.sub_vendor_id);
                holder.subVendorShopName = (TextView) view.findViewById(R.id.sub_vendor_shop_name);
                holder.subVendorShopAddress = (TextView) view.findViewById(R.id.sub_vendor_shop_address);
                holder.nearestText = (TextView) view.findViewById(R.id.sub_vendor_nearest);

                holder.subVendorShopName.setTextColor(Color.parseColor(textColor));
                holder.subVendorShopAddress.setTextColor(Color.parseColor(textColor));
                holder.nearestText.setTextColor(Color.parseColor(textColor));

                view.setTag(holder);
                return view;
            }
        };

        gridView = (GridView)findViewById(R.id.subvendor_gridview);
        gridView.setAdapter(simpleAdapter);

        // Reads the outlet id from the tapped cell's bound sub_vendor_id text rather than from the
        // list position.
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                TextView vendorId = (TextView)view.findViewById(R.id.sub_vendor_id);
                subVendorId = vendorId.getText().toString();

                // Removes the saved cart before switching outlet, so cart items chosen for another
                // outlet are not carried over.
                SharedPreferences settings = getSharedPreferences("cart_items", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = settings.edit();
                editor.remove("cartItemsString");
                editor.commit();

                // versionName stays "" if the package lookup fails, and the request is still sent
                // with that empty value.
                String versionName = "";
                try {
                    PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
                    versionName = pInfo.versionName;
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }

                // The registration id is read from preferences named after SplashScreen's simple
                // class name; "" is sent if none was saved.
                final SharedPreferences prefs = getSharedPreferences(SplashScreen.class.getSimpleName(), Context.MODE_PRIVATE);
                String registrationId = prefs.getString("regId", "");
                try {
                    JSONObject dataObject = new JSONObject();
                    dataObject.put("action", "app_initialize");
                    dataObject.put("vendor_id", subVendorId);
                    dataObject.put("reg_id", registrationId);
                    dataObject.put("app_version", versionName);
                    dataObject.put("request_from", "android");
                    // Set before execute so that the reply is handled by the first branch of
                    // afterReceivingData.
                    callFor = "app_initialize";
                    new AppInitialize(context, dataObject).execute();
                } catch (JSONException e) {
                    // The cast holds because context was assigned this activity in onCreate.
                    Utility.errorSnackBar(context.getResources().getString(R.string.exception_msg), (Activity) context);
                }

            }
        });
    }

    @Override
    public void onBackPressed(){
        AlertDialog.Builder exit=new AlertDialog.Builder(this, R.style.AppCompatAlertDialogStyle);
        exit.setMessage("Are you sure you want to exit?");
        exit.setCancelable(false);
        exit.setPositiveButton("ok", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
                SubVendors.this.finish();
            }
        });
        exit.setNegativeButton("cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });
        exit.show();

    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if(keyCode == KeyEvent.KEYCODE_BACK) {
            onBackPressed();
        }
        return false;
    }

    @Override
    public void afterReceivingData(JSONObject jsonObject) {
        if(callFor.equals("app_initialize")){
            try{
                // "0" means success. Any other status_code is shown as the snackbar text itself,
                // so a code of "3" appears as "3".
                if(jsonObject.getString("status_code").equals("0")){
                    // The category request goes out only when sub_vendor_exists is "0"; any other
                    // value leaves the screen unchanged with no message.
                    if (jsonObject.getString("sub_vendor_exists").equals("0")) {
                        SharedPreferences settings = getSharedPreferences("initialize_data", Context.MODE_PRIVATE);

                        String superCategoryEnabled = settings.getString("superCategoryEnabled", "");
                        String variantsEnabled = settings.getString("variantsEnabled", "");

                        JSONObject dataObject = new JSONObject();
                        dataObject.put("action","getCategoriesWithItems");
                        dataObject.put("vendor_id",subVendorId);
                        callFor = "getCategoriesWithItems";
                        // callFor changes before execute, so the next reply takes the else branch
                        // below.
                        new GetCategoriesWithItems(context,dataObject,variantsEnabled,superCategoryEnabled,subVendorId).execute();
                    }
                }else {
                    Utility.errorSnackBar(jsonObject.getString("status_code"), this);
                }
            }catch(Exception e){
                Utility.errorSnackBar(getResources().getString(R.string.exception_msg), this);
            }
        }else {
            try {
                if (jsonObject.getString("status_code").equals("0")) {


                    SharedPreferences settings = getSharedPreferences("initialize_data", Context.MODE_PRIVATE);
                    String superCategoryEnabled = settings.getString("superCategoryEnabled", "");
                    // These locals shadow the fields of the same names, so the fields are not
                    // updated here.
                    String restrictedAccessEnabled = settings.getString("restrictedAccessEnabled", "");
                    String availableOffers = settings.getString("availableOffers","");

                    // Routing rule: restricted access "1" without verification leads to
                    // ValidateUser. Otherwise availableOffers "1" leads to Offers, then
                    // superCategoryEnabled "1" leads to SuperCategory, and otherwise LandingPage.
                    // Example: restricted "0", super "1", offers "0" opens SuperCategory.
                    if (restrictedAccessEnabled.equals("1")) {
                        SharedPreferences prefs = context.getSharedPreferences("access_code_verified", Context.MODE_PRIVATE);
                        String verified = prefs.getString("verified", "");

                        // Only the exact string "true" counts as verified; "" or anything else
                        // sends the user to ValidateUser.
                        if (verified.equals("true")) {
                            if (superCategoryEnabled.equals("1")) {
                                if (availableOffers.equals("1")){
                                    Intent intent = new Intent(this, Offers.class);
                                    // Offers is told it was reached from this screen through the
                                    // "history" extra.
                                    intent.putExtra("history","SubVendors");
                                    startActivity(intent);
                                    finish();
                                }else {
                                    // Clears any earlier super-category choice before
                                    // SuperCategory opens; that screen writes the new id and name
                                    // when an item is tapped.
                                    SharedPreferences.Editor editor = getSharedPreferences("selected_super_cat", Context.MODE_PRIVATE).edit();
                                    editor.putString("super_cat_id", "");
                                    editor.putString("super_cat_name", "");
                                    editor.commit();
                                    Intent intent = new Intent(this, SuperCategory.class);
                                    startActivity(intent);
                                    finish();
                                }
                            } else {
                                if (availableOffers.equals("1")){
                                    Intent intent = new Intent(this, Offers.class);
                                    intent.putExtra("history","SubVendors");
                                    startActivity(intent);
                                    finish();
                                }else {
                                    Intent intent = new Intent(this, LandingPage.class);
                                    startActivity(intent);
                                    finish();
                                }
                            }

                        } else {
                            Intent intent = new Intent(this, ValidateUser.class);
                            startActivity(intent);
                            finish();
                        }

                    } else {
                        if (superCategoryEnabled.equals("1")) {
                            if (availableOffers.equals("1")){
                                Intent intent = new Intent(this, Offers.class);
                                intent.putExtra("history","SubVendors");
                                startActivity(intent);
                                finish();
                            }else {
                                SharedPreferences.Editor editor = getSharedPreferences("selected_super_cat", Context.MODE_PRIVATE).edit();
                                editor.putString("super_cat_id", "");
                                editor.putString("super_cat_name", "");
                                editor.commit();
                                Intent intent = new Intent(this, SuperCategory.class);
                                startActivity(intent);
                                finish();
                            }
                        } else {
                            if (availableOffers.equals("1")){
                                Intent intent = new Intent(this, Offers.class);
                                intent.putExtra("history","SubVendors");
                                startActivity(intent);
                                finish();
                            }else {
                                Intent intent = new Intent(this, LandingPage.class);
                                startActivity(intent);
                                finish();
                            }
                        }
                    }
                } else {
                    Utility.errorSnackBar(jsonObject.getString("status_code"), this);
                }
            } catch (Exception e) {
                Utility.errorSnackBar(getResources().getString(R.string.exception_msg), this);
            }
        }
    }
}
