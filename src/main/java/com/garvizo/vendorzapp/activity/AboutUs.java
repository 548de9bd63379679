/*
 * Builds a themed, read-only screen from the preferences file initialize_data, which the start-up
 * request fills. onCreate fixes the order of steps: it loads the settings, lets showDetails set
 * the layout and fill it, then reads the history extra and styles the toolbar found in that
 * layout. Subclasses change only showDetails, and PaymentGateway also the back handling, so every
 * layout they set must contain R.id.toolbar. Back, the up arrow and the back key all end in
 * onBackPressed, which starts the previous screen as a fresh task.
 */
package com.garvizo.vendorzapp.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.WindowManager;
import android.widget.TextView;

import com.garvizo.vendorzapp.R;

/**
 * Shows the vendor's description and shop address. AboutApp, ContactUS and PaymentGateway show
 * their own content under the same toolbar; PaymentGateway has its own back handling.
 */
public class AboutUs extends AppCompatActivity {

    /**
     * Names the screen back returns to; only the value "LandingPage" is told apart, and any other
     * value leads to SubVendors.
     */
    String intentHistory = "";
    SharedPreferences settings;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must be set before showDetails, because every override reads its text from these
        // settings.
        settings = getSharedPreferences("initialize_data", Context.MODE_PRIVATE);
        // Runs before findViewById(R.id.toolbar) below, since the toolbar exists only once
        // showDetails has called setContentView.
        showDetails();

        // Back leads to the screen named by "history", and to LandingPage without one.
        if (getIntent().hasExtra("history")) {
            intentHistory = getIntent().getStringExtra("history");
        } else {
            intentHistory = "LandingPage";
        }

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // Both colours are stored strings handed to Color.parseColor, which accepts forms such as
        // #RRGGBB and throws IllegalArgumentException on anything it cannot read.
        String buttonTextColor = settings.getString("buttonTextColor", "");
        String headerColor = settings.getString("headerColor", "");
        // Window.setStatusBarColor exists from API 21, and the system-bar flag lets the window
        // draw that bar; older devices keep their default status bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            getWindow().setStatusBarColor(Color.parseColor(headerColor));
        }
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_arrow_back_white_24dp);

        // The title is copied into a SpannableString so the colour span can cover its whole
        // length, from 0 to length(), before it is set back.
        Spannable toolbarLabel = new SpannableString(getSupportActionBar().getTitle());
        toolbarLabel.setSpan(new ForegroundColorSpan(Color.parseColor(buttonTextColor)), 0, toolbarLabel.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        getSupportActionBar().setTitle(toolbarLabel);
        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor(headerColor)));
    }

    /**
     * Sets the screen's layout and fills it from the stored vendor details.
     */
    void showDetails() {
        setContentView(R.layout.activity_about_us);
        ((TextView) findViewById(R.id.about_us_description)).setText(settings.getString("businessDescription", ""));
        ((TextView) findViewById(R.id.about_us_address)).setText(settings.getString("vendorShopAddress", ""));
    }

    @Override
    public void onBackPressed() {
        Intent intent;
        if (intentHistory.equals("LandingPage")) {
            intent = new Intent(this, LandingPage.class);
        } else {
            intent = new Intent(this, SubVendors.class);
        }
        // CLEAR_TASK with NEW_TASK drops every screen on the back stack, so the target becomes the
        // only one, and finish() below closes this one too.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
        finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow acts as back; the super call still runs and supplies the return
        // value.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // The back key is handled on release; false is returned for every key, and super.onKeyUp
        // is never called.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            onBackPressed();
        }
        return false;
    }
}
