/*
 * Shows the saved user profile and colours the screen with the app's theme colours. onCreate reads
 * the theme colours from one of two preference files and fills the text fields from the
 * "user_data" preferences. If no profile is saved, a dialog sends the user back instead. Every
 * back route (the toolbar arrow, the back key and the system back) goes through onBackPressed.
 * That method picks LandingPage or SubVendors from the "history" extra read in onCreate. A missing
 * network only raises a blocking dialog whose button finishes the activity.
 */
package com.garvizo.vendorzapp.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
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
import android.widget.Button;
import android.widget.EditText;

import com.garvizo.vendorzapp.R;

public class UserProfile extends AppCompatActivity {

    /**
     * The colour strings are read in onCreate and passed to Color.parseColor. parseColor throws
     * IllegalArgumentException for any value that is not a colour string, and the handler below
     * then catches that exception.
     */
    String buttonTextColor, headerColor, textColor, vendorEmail, vendorPhone, businessDescription, vendorAltPhone, vendorShopAddress;
    EditText city, area, username, userMobile, userAddress, userEmail;
    Button saveDetails;

    /**
     * Only the exact value "LandingPage" sends back navigation to LandingPage; any other history
     * value leads to SubVendors.
     */
    String intentHistory = "", selectedCity = "", selectedArea = "";


    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_profile);


        // This replaces the process-wide default handler, so it catches uncaught exceptions on
        // every thread, not only on this screen. It starts SplashScreen in a fresh task and then
        // ends the process with System.exit(0).
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread thread, Throwable throwable) {

                // restart from the splash screen if a crash occurs
                Intent intent = new Intent(UserProfile.this, SplashScreen.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
                finish();
                System.exit(0);

            }
        });


        // If there are no extras, or the "history" key is absent, the fallback is "LandingPage".
        if (getIntent().getExtras() != null && getIntent().getExtras().containsKey("history")) {
            intentHistory = getIntent().getStringExtra("history");
        } else {
            intentHistory = "LandingPage";
        }


        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);


        // The dialog cannot be cancelled, and only its exit button finishes the activity. onCreate
        // keeps setting up the screen underneath the dialog.
        if (!isNetworkAvailable()) {
            final AlertDialog.Builder alert = new AlertDialog.Builder(this, R.style.AppCompatAlertDialogStyle);
            alert.setMessage("Please check your data connection. Please restart the app.");
            alert.setCancelable(false);
            alert.setPositiveButton("exit", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                    finish();

                }
            });
            alert.show();

        }

        city = (EditText) findViewById(R.id.userprofile_city);
        area = (EditText) findViewById(R.id.userprofile_area);
        saveDetails = (Button) findViewById(R.id.userprofile_save);
        username = (EditText) findViewById(R.id.userprofile_username);
        userMobile = (EditText) findViewById(R.id.userprofile_mobile);
        userAddress = (EditText) findViewById(R.id.userprofile_address);
        userEmail = (EditText) findViewById(R.id.userprofile_email);


        // The save button is hidden, and nothing in this activity writes the fields back to
        // "user_data".
        saveDetails.setVisibility(View.GONE);

        // "app_initialize" takes priority only when it holds "buttonTextColor". Otherwise all
        // three colours come from "initialize_data", under the same keys.
        SharedPreferences pref = getSharedPreferences("app_initialize", Context.MODE_PRIVATE);
        if (pref.contains("buttonTextColor")) {
            buttonTextColor = pref.getString("buttonTextColor", "");
            headerColor = pref.getString("headerColor", "");
            textColor = pref.getString("textColor", "");
        } else {
            pref = getSharedPreferences("initialize_data", Context.MODE_PRIVATE);
            buttonTextColor = pref.getString("buttonTextColor", "");
            headerColor = pref.getString("headerColor", "");
            textColor = pref.getString("textColor", "");
        }


        // setStatusBarColor exists only from API 21. It needs FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS
        // before the colour takes effect.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(Color.parseColor(headerColor));
        }

        SharedPreferences prefs = getSharedPreferences("user_data", Context.MODE_PRIVATE);
        // The "name" key marks a saved profile. Each other key falls back to "" on its own.
        if (prefs.contains("name")) {
            username.setText(prefs.getString("name", ""));
            userMobile.setText(prefs.getString("mobile", ""));
            userEmail.setText(prefs.getString("email", ""));
            city.setText(prefs.getString("city", ""));
            area.setText(prefs.getString("area", ""));
            userAddress.setText(prefs.getString("address", ""));
        } else {
            // This dialog is not set as non-cancelable, so dismissing it outside the OK button
            // leaves the empty form on screen. OK leaves through onBackPressed.
            final AlertDialog.Builder alert = new AlertDialog.Builder(this, R.style.AppCompatAlertDialogStyle);
            alert.setMessage("Hey!!! It seems you don't have a profile yet. Go ahead and fill your basket. Your profile will automatically get created when you place your first order.");
            alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                    onBackPressed();
                }
            });
            alert.show();
        }


        saveDetails.setBackground(new ColorDrawable(Color.parseColor(headerColor)));
        saveDetails.setTextColor(Color.parseColor(buttonTextColor));

        saveDetails.setGravity(Gravity.CENTER);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_arrow_back_white_24dp);

        // The span covers the whole title, from 0 to its length, so the full toolbar title is
        // drawn in buttonTextColor.
        Spannable toolbarLabel = new SpannableString(getSupportActionBar().getTitle());
        toolbarLabel.setSpan(new ForegroundColorSpan(Color.parseColor(buttonTextColor)), 0, toolbarLabel.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        getSupportActionBar().setTitle(toolbarLabel);
        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor(headerColor)));


    }


    @Override
    public void onBackPressed() {
        // Both branches clear the task, so the started activity becomes the only one in it, and
        // this activity is finished rather than returned to.
        if (intentHistory.equals("LandingPage")) {
            Intent intent = new Intent(this, LandingPage.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
            overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
            finish();
        } else {
            Intent intent = new Intent(this, SubVendors.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
            overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
            finish();
        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The toolbar's up arrow arrives as android.R.id.home and goes to the same back
            // navigation. The result from super is still returned.
            case android.R.id.home:
                onBackPressed();
                break;
        }
        return super.onOptionsItemSelected(item);
    }


    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Returning false for every key reports the event as unhandled, even after the back key
        // has triggered navigation.
        if (keyCode == KeyEvent.KEYCODE_BACK) {

            onBackPressed();

        }
        return false;
    }


    /**
     * This only checks that an active network is reported, not that it is connected or reaches the
     * server. A null result means there is no network.
     */
    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null;
    }


    /**
     * Returning false tells the framework not to open the menu panel, even though super is called.
     */
    @Override
    public boolean onMenuOpened(int featureId, Menu menu) {
        super.onMenuOpened(featureId, menu);
        return false;
    }


}
