/*
 * Loads the vendor's current offers from the server and shows them as a list on the offers screen,
 * coloured with theme values saved in shared preferences. onCreate reads the colours and the
 * vendor id from preferences, styles the toolbar and the continue button, and then starts
 * GetOffers. GetOffers posts a JSON request in the background and collects the title and
 * description of each custom offer. onPostExecute then binds those to a ListView, or shows the
 * status message when the request failed. The continue button and back navigation choose the next
 * screen from preferences and from the "history" extra the activity was started with.
 */
package com.garvizo.vendorzapp.activity;

import android.app.ProgressDialog;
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
import android.support.v4.widget.DrawerLayout;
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
import android.widget.Button;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.garvizo.vendorzapp.R;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Offers extends AppCompatActivity implements View.OnClickListener{

    DrawerLayout drawerLayout;
    TextView noOffer;
    String itemImageStatus;
    ListView offerList;
    Button continueButton;
    /**
     * Filled once in onCreate from the "initialize_data" preferences; the colour strings are later
     * passed to Color.parseColor, including inside the list adapter.
     */
    String buttonTextColor,headerColor,textColor,vendorEmail,vendorPhone,businessDescription;
    String vendorAltPhone,vendorShopAddress,minOrderAmount,deliveryCharge,freeDeliveryAmount;
    /**
     * Stays empty unless the launching intent carries a "history" extra; onBackPressed chooses
     * where to go from this value.
     */
    String intentHistory = "";
    /**
     * Only the exact string "1" makes the continue button open SuperCategory; an empty or other
     * value opens LandingPage.
     */
    String superCategoryEnabled="";
    /**
     * Sent as "vendor_id" in the offers request, so the list shown belongs to this id.
     */
    String subVendorId;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_offer_page);
        // Replaces the process-wide crash handler: any uncaught exception on any thread restarts
        // the app at SplashScreen in a cleared task instead of showing the system crash dialog.
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler()
        {
            @Override
            public void uncaughtException(Thread paramThread, Throwable paramThrowable) {
                Intent intent = new Intent(Offers.this,SplashScreen.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
                overridePendingTransition(android.R.anim.slide_in_left,android.R.anim.slide_out_right);
                finish();
                // The process is ended right after the splash screen is requested, so nothing from
                // the failed state carries over into the restarted screen.
                System.exit(0);
            }
        });

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // Showing the dialog does not return from onCreate, so the styling and the GetOffers
        // request below still run while it is on screen.
        if (!isNetworkAvailable()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this,R.style.AppCompatAlertDialogStyle);
            builder.setMessage("Please check your data connection. Please restart the app.");
            builder.setCancelable(false);
            builder.setPositiveButton("exit", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                    finish();
                }
            });
            builder.show();
        }

        // A "history" extra means another screen opened this one, so an Up arrow is shown and back
        // returns to that screen instead of offering to exit.
        if(getIntent().getExtras()!=null) {
            if(getIntent().getExtras().containsKey("history")) {
                intentHistory = getIntent().getStringExtra("history");
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            }
        }

        noOffer = (TextView) findViewById(R.id.no_offer);
        continueButton = (Button) findViewById(R.id.go_to_landingpage);

        // Every value falls back to an empty string when missing; that is harmless for plain text
        // but not for the colour keys used below.
        SharedPreferences pref = getSharedPreferences("initialize_data",MODE_PRIVATE);
        buttonTextColor = pref.getString("buttonTextColor","");
        headerColor = pref.getString("headerColor","");
        textColor = pref.getString("textColor","");
        vendorEmail = pref.getString("vendorEmail","");
        vendorPhone = pref.getString("vendorPhone","");
        businessDescription = pref.getString("businessDescription","");
        vendorAltPhone = pref.getString("vendorAltPhone","");
        vendorShopAddress = pref.getString("vendorShopAddress","");
        minOrderAmount = pref.getString("minOrderAmount","");
        deliveryCharge = pref.getString("deliveryCharge","");
        freeDeliveryAmount = pref.getString("freeDeliveryAmount","");
        superCategoryEnabled = pref.getString("superCategoryEnabled","");
        subVendorId = pref.getString("subVendorId","");
        // Color.parseColor throws IllegalArgumentException on an empty or malformed string, so
        // headerColor and buttonTextColor must hold valid colour strings such as "#RRGGBB" before
        // these lines run.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            getWindow().setStatusBarColor(Color.parseColor(headerColor));
        }
        continueButton.setBackground(new ColorDrawable(Color.parseColor(headerColor)));
        continueButton.setTextColor(Color.parseColor(buttonTextColor));
        continueButton.setGravity(Gravity.CENTER);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_arrow_back_white_24dp);

        // Wraps the current title in a span over its whole length so the title is drawn in the
        // button text colour.
        Spannable text = new SpannableString(getSupportActionBar().getTitle());
        text.setSpan(new ForegroundColorSpan(Color.parseColor(buttonTextColor)), 0, text.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        getSupportActionBar().setTitle(text);
        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor(headerColor)));
        continueButton.setOnClickListener(this);
        // Started last, so noOffer and the colour fields that onPostExecute uses are already set
        // when it runs.
        new GetOffers().execute();
    }

    @Override
    public void onClick(View v) {
        // String comparison with "1", so a stored "true" or "01" takes the LandingPage branch.
        if(superCategoryEnabled.equals("1")) {
            SharedPreferences pref = getSharedPreferences("selected_super_cat", MODE_PRIVATE);
            SharedPreferences.Editor editor = pref.edit();
            editor.putString("super_cat_id", "");
            editor.putString("super_cat_name", "");
            // The chosen super category is cleared and written synchronously with commit before
            // SuperCategory starts, so that screen starts with no previous selection.
            editor.commit();

            Intent intent = new Intent(this, SuperCategory.class);
            startActivity(intent);
            finish();
        }
        else {
            Intent intent = new Intent(this, LandingPage.class);
            startActivity(intent);
            finish();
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
        // Returns to the screen named in the "history" extra; with no such extra, intentHistory is
        // empty and the exit confirmation below is shown instead.
        if(intentHistory.equals("LandingPage")) {
            Intent intent = new Intent(this, LandingPage.class);
            startActivity(intent);
            finish();
        }
        else if(intentHistory.equals("SubVendors")) {
            Intent intent = new Intent(this, SubVendors.class);
            startActivity(intent);
            finish();
        }
        else {
            // Reached when there is no known previous screen; "ok" finishes only this activity,
            // and "cancel" just closes the dialog.
            AlertDialog.Builder builder = new AlertDialog.Builder(this,R.style.AppCompatAlertDialogStyle);
            builder.setMessage("Are you sure you want to exit?");
            builder.setCancelable(false);
            builder.setPositiveButton("ok", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                    finish();
                }
            });
            builder.setNegativeButton("cancel", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                }
            });
            builder.show();

        }
    }

    /**
     * Only checks that some active network is reported, not that it is connected or can reach the
     * server.
     */
    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null;
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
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
     * Long snackbar on a red background, attached to the activity's root content view.
     */
    void showSnackBar(String msg) {
        Snackbar snackBar = Snackbar.make(findViewById(android.R.id.content), msg, Snackbar.LENGTH_LONG);
        snackBar.getView().setBackgroundColor(Color.RED);
        snackBar.show();
    }

    /**
     * Fetches the offers off the main thread; the lists and status fields it fills in
     * doInBackground are read only in onPostExecute.
     */
    private class GetOffers extends AsyncTask<String, Void, Void> {

        /**
         * Created with the activity as context; shown in onPreExecute and hidden when the result
         * arrives, and it cannot be dismissed by the user meanwhile.
         */
        private ProgressDialog loadingDialog = new ProgressDialog(Offers.this);
        private String Content;
        /**
         * Stays 0 unless the response supplies a code; a failed request or reply sets it to 1, so
         * onPostExecute shows the error instead of an empty list.
         */
        private int statusCode = 0;
        /**
         * Holds the server's status_msg, or the generic error text after a failure; displayed only
         * when statusCode is not 0.
         */
        private String statusMsg;
        ArrayList<String> offerTitle = new ArrayList<>();
        ArrayList<String> offerDescription = new ArrayList<>();
        /**
         * Parallel lists: entry i of each belongs to the same offer, so both grow together inside
         * the parse loop.
         */
        ArrayList<String> customOfferTitle = new ArrayList<>();
        ArrayList<String> customOfferDescription = new ArrayList<>();
        protected void onPreExecute() {
            loadingDialog.setMessage("Loading...");
            loadingDialog.show();
            loadingDialog.setCancelable(false);
            loadingDialog.setCanceledOnTouchOutside(false);
        }


        @Override
        protected Void doInBackground(String... urls) {
            // Stays empty if the package lookup fails, and is then sent as an empty "app_version".
            String appVersion = "";
            try {
                PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);

                appVersion = info.versionName;
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
            String postReceiverUrl = getResources().getString(R.string.server_url);

            // Request payload, for example
            // {"action":"getOffers","vendor_id":"<subVendorId>","app_version":"<versionName>"}.
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("action", "getOffers");
                jsonObject.put("vendor_id",subVendorId);
                jsonObject.put("app_version", appVersion);
            } catch (JSONException e) {
                showSnackBar("Something went wrong. Please try again later.");
            }
            // Any failure in this block, whether network, HTTP or JSON (such as a missing key),
            // lands in the single catch below.
            try
            {
                URL url = new URL(postReceiverUrl);
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                connection.setRequestMethod("POST");
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                connection.setRequestProperty("Content-Language", "en-US");

                connection.setUseCaches(false);
                connection.setDoInput(true);
                connection.setDoOutput(true);

                //Send request
                DataOutputStream wr = new DataOutputStream(
                        connection.getOutputStream());
                // The JSON text itself is the POST body, written as one byte per character by
                // writeBytes.
                wr.writeBytes(jsonObject.toString());
                wr.flush();
                wr.close();

                //Get Response
                InputStream is = connection.getInputStream();
                BufferedReader rd = new BufferedReader(new InputStreamReader(is));
                String line;
                StringBuffer response = new StringBuffer();
                // Lines are joined with '\r' after each one; the JSON parser treats that as
                // whitespace, so line breaks in the reply do not affect parsing.
                while((line = rd.readLine()) != null) {
                    response.append(line);
                    response.append('\r');
                }
                rd.close();

                JSONObject rootObject = new JSONObject(response.toString());

                // Expected shape:
                // {"response":{"status_msg":...,"status_code":...,"data":{"custom_offers":[{"offer_title":...,"offer_description":...}]}}}.
                JSONObject responseObject = rootObject.getJSONObject("response");
                statusMsg = responseObject.getString("status_msg");
                statusCode = responseObject.getInt("status_code");
                // "data" is read only for status 0; for any other code the lists stay empty and
                // onPostExecute shows status_msg.
                if(statusCode==0) {
                    JSONObject dataObject = responseObject.getJSONObject("data");
                    JSONArray customOffer = dataObject.getJSONArray("custom_offers");
                    for(int i=0; i<customOffer.length();i++) {
                        JSONObject customOfferObject = customOffer.getJSONObject(i);
                        customOfferTitle.add(customOfferObject.getString("offer_title"));
                        customOfferDescription.add(customOfferObject.getString("offer_description"));
                    }
                }
            }
            catch(Exception e) {
                // Forces the error path in onPostExecute, even if a partial parse had already
                // added some offers to the lists.
                statusCode = 1;
                statusMsg = "Something went wrong. Please try again later.";
                showSnackBar("Something went wrong. Please try again later.");
            }
            return null;
        }

        protected void onPostExecute(Void unused) {
            // Runs on the main thread after doInBackground, so all views are updated here.
            loadingDialog.hide();

            if(statusCode==0) {
                // A successful reply with no custom offers still builds an empty adapter, with the
                // "No announcements available." text shown above it.
                if(customOfferTitle.size() == 0) {
                    noOffer.setVisibility(View.VISIBLE);
                    noOffer.setText("No announcements available.");
                }
                else {
                    noOffer.setVisibility(View.GONE);
                }
                List<HashMap<String, String>> aList = new ArrayList<>();
                HashMap<String, String> hm;
                // Each offer becomes one map keyed by the names in "from", which SimpleAdapter
                // binds to the matching TextView ids in order.
                for (int i = 0; i < customOfferTitle.size(); i++) {
                    hm = new HashMap<>();
                    hm.put("offer_title", customOfferTitle.get(i));
                    hm.put("offer_description", customOfferDescription.get(i));
                    aList.add(hm);
                }

                String[] from = {"offer_title", "offer_description"};
                offerList = (ListView) findViewById(R.id.offer_list);
                offerList.setAdapter(new SimpleAdapter(Offers.this, aList, R.layout.offer_listview_item, from, new int[]{R.id.offer_title, R.id.offer_description}) {
                    @Override
                    public View getView(int position, View convertView, ViewGroup parent) {
                        // The base adapter binds the two texts first, so the checks below see the
                        // offer's actual description.
                        View row = super.getView(position, convertView, parent);
                        ViewHolder holder = new ViewHolder();
                        holder.offerTitle = (TextView) row.findViewById(R.id.offer_title);
                        holder.offerDescription = (TextView) row.findViewById(R.id.offer_description);
                        holder.offerTitle.setTextColor(Color.parseColor(textColor));
                        holder.offerDescription.setTextColor(Color.parseColor(textColor));
                        // An offer whose description is "" shows only its title; the visibility is
                        // set both ways because recycled rows keep the previous setting.
                        if(holder.offerDescription.getText().toString().equals(""))
                            holder.offerDescription.setVisibility(View.GONE);
                        else
                            holder.offerDescription.setVisibility(View.VISIBLE);
                        row.setTag(holder);

                        return row;
                    }
                });
            }
            else {
                // Shows either the server's status_msg or the generic failure text set in the
                // catch.
                noOffer.setText(statusMsg);
                noOffer.setVisibility(View.VISIBLE);
                showSnackBar(statusMsg);
            }
        }
    }

    /**
     * Groups one offer row's two TextViews; getView fills a new instance for each row and stores
     * it as the row's tag.
     */
    private class ViewHolder {
        TextView offerTitle, offerDescription;
    }
}
