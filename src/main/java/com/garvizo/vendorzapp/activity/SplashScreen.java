/*
 * Checks the network, gets a push registration id, and posts app_initialize with the vendor id,
 * registration id and app version through AppInitialize. The answer comes back in
 * afterReceivingData, which may send a second request, getCategoriesWithItems, whose answer
 * arrives at the same method; callFor tells the two apart. Only after the last answer does it pick
 * the first screen and finish, so the splash stays up for both requests.
 */
package com.garvizo.vendorzapp.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;

import com.garvizo.vendorzapp.R;
import com.garvizo.vendorzapp.common.AppInitialize;
import com.garvizo.vendorzapp.common.GetCategoriesWithItems;
import com.garvizo.vendorzapp.common.OnTaskCompleted;
import com.garvizo.vendorzapp.common.Properties;
import com.garvizo.vendorzapp.common.Utility;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The launcher. Registers for push messages, loads the app vendor's start-up settings and routes
 * on: to the outlets of a vendor that has them, else through the catalogue load to the first
 * screen of the shop.
 */
public class SplashScreen extends AppCompatActivity implements OnTaskCompleted {

    /**
     * Names the request in flight, "app_initialize" or "getCategoriesWithItems"; it must be set
     * before each execute so afterReceivingData routes the answer correctly.
     */
    String callFor;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash_screen);

        // With no active network nothing is registered or requested; the dialog cannot be
        // dismissed by back or by taps outside it, which leaves exit as the only way out.
        if (!Utility.isNetworkAvailable(this)) {
            AlertDialog.Builder exit = new AlertDialog.Builder(this, R.style.AppCompatAlertDialogStyle);
            exit.setMessage("Please check your data connection. Please restart the app.");
            exit.setCancelable(false);
            exit.setPositiveButton("exit", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                    SplashScreen.this.finish();
                }
            });
            exit.show();
            // Returning here keeps the rest of onCreate from running behind the dialog.
            return;
        }

        // The registration id is kept in the preferences file named after this class, and every
        // start and order sends it as reg_id.
        SharedPreferences prefs = getSharedPreferences(SplashScreen.class.getSimpleName(), Context.MODE_PRIVATE);
        String registrationId = prefs.getString("regId", "");
        // Registration runs only while no id is stored; after a success, later starts reuse the
        // saved id.
        if (registrationId.isEmpty()) {
            try {
                registrationId = GoogleCloudMessaging.getInstance(this).register(Properties.GOOGLE_PROJECT_ID);
                prefs.edit().putString("regId", registrationId).commit();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // Stays empty if the package lookup fails, and is then sent as an empty app_version.
        String versionName = "";
        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            versionName = pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        try {
            JSONObject dataObject = new JSONObject();
            dataObject.put("action", "app_initialize");
            dataObject.put("vendor_id", getString(R.string.vendor_id));
            dataObject.put("reg_id", registrationId);
            dataObject.put("app_version", versionName);
            dataObject.put("request_from", "android");
            callFor = "app_initialize";
            new AppInitialize(this, dataObject).execute();
        } catch (JSONException e) {
            Utility.errorSnackBar(getString(R.string.exception_msg), this);
        }
    }

    @Override
    public void afterReceivingData(JSONObject jsonObject) {
        try {
            // Any status_code other than "0" becomes the snackbar text itself and ends the
            // handling here, so the splash stays on screen.
            if (!jsonObject.getString("status_code").equals("0")) {
                Utility.errorSnackBar(jsonObject.getString("status_code"), this);
            } else if (callFor.equals("app_initialize")) {
                // A sub_vendor_exists of "0" means a single vendor; any other value goes straight
                // to the outlet list in SubVendors.
                if (jsonObject.getString("sub_vendor_exists").equals("0")) {
                    // A single vendor: its catalogue is loaded with the flags AppInitialize stored.
                    SharedPreferences settings = getSharedPreferences("initialize_data", Context.MODE_PRIVATE);
                    JSONObject dataObject = new JSONObject();
                    dataObject.put("action", "getCategoriesWithItems");
                    dataObject.put("vendor_id", getString(R.string.vendor_id));
                    callFor = "getCategoriesWithItems";
                    new GetCategoriesWithItems(this, dataObject, settings.getString("variantsEnabled", ""),
                            settings.getString("superCategoryEnabled", ""), getString(R.string.vendor_id)).execute();
                } else {
                    startActivity(new Intent(this, SubVendors.class));
                    finish();
                }
            } else {
                // The same routing as SubVendors.afterReceivingData.
                SharedPreferences settings = getSharedPreferences("initialize_data", Context.MODE_PRIVATE);
                String verified = getSharedPreferences("access_code_verified", Context.MODE_PRIVATE).getString("verified", "");
                Intent intent;
                // The checks run in priority order: a restricted shop sends unverified users to
                // ValidateUser before offers or super categories are considered.
                if (settings.getString("restrictedAccessEnabled", "").equals("1") && !verified.equals("true")) {
                    intent = new Intent(this, ValidateUser.class);
                } else if (settings.getString("availableOffers", "").equals("1")) {
                    intent = new Intent(this, Offers.class);
                } else if (settings.getString("superCategoryEnabled", "").equals("1")) {
                    // The stored super category is cleared first, so no choice left from an
                    // earlier visit remains in selected_super_cat.
                    SharedPreferences.Editor editor = getSharedPreferences("selected_super_cat", Context.MODE_PRIVATE).edit();
                    editor.putString("super_cat_id", "");
                    editor.putString("super_cat_name", "");
                    editor.commit();
                    intent = new Intent(this, SuperCategory.class);
                } else {
                    intent = new Intent(this, LandingPage.class);
                }
                startActivity(intent);
                finish();
            }
        } catch (Exception e) {
            Utility.errorSnackBar(getString(R.string.exception_msg), this);
        }
    }
}
