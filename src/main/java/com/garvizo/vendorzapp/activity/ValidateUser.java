/*
 * Guards restricted access with a code the user types in. A tap on submit runs VerifyAccessCode,
 * which posts the code as JSON to the server URL resource. The reply's status_code decides what
 * follows. A code of 0 stores verified "true" in "access_code_verified" and opens Offers or
 * LandingPage, depending on availableOffers. Any other code stores "false" and raises the static
 * count. The fifth failure stores a lock time 30 minutes ahead under "time_left" in "TIME_LEFT".
 * onCreate reads that value back: it disables input while the lock holds and clears both the lock
 * and count when it does not.
 */
package com.garvizo.vendorzapp.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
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
import android.widget.TextView;

import com.garvizo.vendorzapp.R;
import com.garvizo.vendorzapp.common.Utility;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class ValidateUser extends AppCompatActivity implements View.OnClickListener {

    EditText accessCode;
    Button submitButton;

    TextView footer, heading, enterCodeText;

    /**
     * The field is static, so it is shared by every instance of this activity while the process
     * lives. onCreate resets it to 0 whenever no lock holds, so reopening the screen without a
     * lock starts the five attempts over. Only the lock time persists across restarts.
     */
    public static int count = 0;

    /**
     * subVendorId is sent as vendor_id. An availableOffers value of exactly "1" routes a success
     * to Offers.
     */
    String headerColor, buttonTextColor, textColor, restrictedAccessEnabled, availableOffers, subVendorId;


    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_validate_user);


        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread thread, Throwable throwable) {

                // restart from the splash screen if a crash occurs
                Intent intent = new Intent(ValidateUser.this, SplashScreen.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
                finish();
                System.exit(0);

            }
        });


        final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);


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


        accessCode = (EditText) findViewById(R.id.access_code);
        submitButton = (Button) findViewById(R.id.submit_button);
        heading = (TextView) findViewById(R.id.heading);
        footer = (TextView) findViewById(R.id.footer);
        enterCodeText = (TextView) findViewById(R.id.enter_code_text);


        // Mode 0 is MODE_PRIVATE. The same file also supplies vendorPhone for the footer.
        SharedPreferences pref = getSharedPreferences("initialize_data", 0);

        buttonTextColor = pref.getString("buttonTextColor", "");
        headerColor = pref.getString("headerColor", "");
        textColor = pref.getString("textColor", "");
        restrictedAccessEnabled = pref.getString("restrictedAccessEnabled", "");
        availableOffers = pref.getString("availableOffers", "");
        subVendorId = pref.getString("subVendorId", "");

        submitButton.setBackground(new ColorDrawable(Color.parseColor(headerColor)));
        submitButton.setTextColor(Color.parseColor(buttonTextColor));
        submitButton.setOnClickListener(this);


        Spannable toolbarLabel = new SpannableString(getSupportActionBar().getTitle());
        toolbarLabel.setSpan(new ForegroundColorSpan(Color.parseColor(buttonTextColor)), 0, toolbarLabel.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        getSupportActionBar().setTitle(toolbarLabel);
        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor(headerColor)));


        heading.setTextColor(Color.parseColor(textColor));
        enterCodeText.setTextColor(Color.parseColor(textColor));
        footer.setTextColor(Color.parseColor(textColor));
        // The vendor phone is appended to whatever text the footer layout already holds.
        footer.append(pref.getString("vendorPhone", ""));

        SharedPreferences prefs = getSharedPreferences("TIME_LEFT", 0);
        // "hh:mm a" is a 12-hour clock with an AM/PM marker. It is the same pattern used to write
        // "time_left", so stored strings parse back, but the parsed dates keep only the time of
        // day.
        SimpleDateFormat dateFormat = new SimpleDateFormat("hh:mm a");
        SimpleDateFormat secFormat = new SimpleDateFormat("mm a");
        Calendar calendar = Calendar.getInstance();
        String currentTime = dateFormat.format(calendar.getTime());
        // An empty string means no lock is stored.
        String timeLeft = prefs.getString("time_left", "");
        if (!timeLeft.equals("")) {
            try {
                Date current = dateFormat.parse(currentTime);
                Date previous = dateFormat.parse(prefs.getString("time_left", ""));
                // Both sides are parsed from "hh:mm a", so only the time of day is compared, not
                // the date: the lock holds while the stored time is at most 30 minutes ahead,
                // counted round midnight. For example, a stored lock of "11:15 PM" is cleared at
                // 11:16 PM, and count is reset; one of "12:10 AM" still holds at 11:50 PM.
                if ((previous.getTime() - current.getTime() + 86400000L) % 86400000L > 30 * 60000L) {
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putString("time_left", "");
                    editor.commit();
                    count = 0;
                }
            } catch (ParseException e) {
                // If the stored value fails to parse, it is left in place, so the check below
                // still treats it as a lock.
                e.printStackTrace();
            }
        }
        // The value is read again because the block above may have just cleared it.
        timeLeft = prefs.getString("time_left", "");
        // The lock holds when a time is stored and differs from the current minute's text. In the
        // minute the lock ends, for example a stored "03:40 PM" read at 03:40 PM, the difference
        // is 0 and the block above keeps the value, so this branch is what clears it.
        if (!timeLeft.equals("") && !timeLeft.equals(currentTime)) {
            accessCode.setEnabled(false);
            submitButton.setEnabled(false);

            enterCodeText.setText("You have entered wrong code five times. Please try again at " + prefs.getString("time_left", ""));


            // The dialog cannot be cancelled, and ok finishes the activity, so no code can be
            // submitted until the screen is reopened after the lock time.
            final AlertDialog.Builder alert = new AlertDialog.Builder(this, R.style.AppCompatAlertDialogStyle);
            alert.setMessage("You have entered wrong code five times. Please try again at " + prefs.getString("time_left", ""));
            alert.setCancelable(false);
            alert.setPositiveButton("ok", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                    finish();

                }
            });
            alert.show();

        } else {
            // With no lock in force, the stored value and count are both reset, which gives a
            // fresh run of five attempts.
            accessCode.setEnabled(true);
            submitButton.setEnabled(true);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("time_left", "");
            editor.commit();
            count = 0;
        }

        // Changing the color of status Bar
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(Color.parseColor(headerColor));
        }


    }


    @Override
    public void onClick(View view) {

        // The keyboard for the focused view is hidden before the input is checked or sent.
        InputMethodManager inputManager = (InputMethodManager)
                getSystemService(Context.INPUT_METHOD_SERVICE);

        inputManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),
                InputMethodManager.HIDE_NOT_ALWAYS);

        // Only an empty field is rejected. Whitespace or any other text is sent to the server as
        // typed.
        if (accessCode.getText().toString().equals(""))
            showSnackBar("Please enter access code.");
        else {
            // A new task is created on each tap because an AsyncTask instance can be executed only
            // once.
            new VerifyAccessCode().execute();
        }
    }


    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {

            onBackPressed();

        }
        return false;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                break;
        }
        return super.onOptionsItemSelected(item);
    }


    /**
     * Every back route, including the back key and the toolbar arrow, asks for confirmation. ok
     * finishes this activity without opening another one.
     */
    @Override
    public void onBackPressed() {
        final AlertDialog.Builder alert = new AlertDialog.Builder(this, R.style.AppCompatAlertDialogStyle);
        alert.setMessage("Are you sure you want to exit the app?");
        alert.setCancelable(false);
        alert.setPositiveButton("ok", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
                finish();

            }
        });
        alert.setNegativeButton("cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        alert.show();
    }


    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null;
    }


    /**
     * The result type is Void. The outcome travels through the statusCode, requestFailed and
     * statusMsg fields, which doInBackground writes and onPostExecute reads on the UI thread.
     */
    private class VerifyAccessCode extends AsyncTask<String, Void, Void> {

        int statusCode = 0;
        boolean requestFailed = false;
        /**
         * The code is captured when the task object is built on the UI thread at the tap, before
         * any background work starts.
         */
        String statusMsg, code = accessCode.getText().toString();
        private ProgressDialog loadingDialog = new ProgressDialog(ValidateUser.this);

        /**
         * Marking the dialog non-cancelable keeps the user on this screen until the request
         * finishes.
         */
        @Override
        protected void onPreExecute() {

            loadingDialog.setMessage("Loading...");
            loadingDialog.show();
            loadingDialog.setCancelable(false);
            loadingDialog.setCanceledOnTouchOutside(false);

        }

        @Override
        protected Void doInBackground(String... urls) {

            // versionName stays "" if the package lookup fails, and that empty value is then sent
            // as app_version.
            String versionName = "";
            try {
                versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }

            // The target URL comes from the server_url string resource.
            String postReceiverUrl = getResources().getString(R.string.server_url);

            // building the request body as JSON
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("action", "verifyRestrictedAccessCode");
                jsonObject.put("vendor_id", subVendorId);
                jsonObject.put("access_code", code);
                jsonObject.put("app_version", versionName);

            } catch (JSONException e) {
                showSnackBar("Something went wrong. Please try again later.");
            }


            try {

                URL url = new URL(postReceiverUrl);
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("POST");
                // The body written below is the JSON text encoded as UTF-8, sent under this
                // content-type header.
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                conn.setRequestProperty("Content-Language", "en-US");
                conn.setUseCaches(false);
                conn.setDoInput(true);
                conn.setDoOutput(true);

                // Send request
                DataOutputStream wr = new DataOutputStream(
                        conn.getOutputStream());
                wr.write(jsonObject.toString().getBytes("UTF-8"));
                wr.flush();
                wr.close();

                // Get Response
                InputStream is = conn.getInputStream();
                // The whole reply is read, with lines joined by '\r'. The JSON parser treats that
                // character as whitespace.
                BufferedReader rd = new BufferedReader(new InputStreamReader(is));
                String line;
                StringBuffer response = new StringBuffer();
                while ((line = rd.readLine()) != null) {
                    response.append(line);
                    response.append('\r');
                }
                rd.close();

                // The reply must have the shape {"response": {"status_msg": …, "status_code": …}}.
                // A missing key or wrong type throws JSONException, which the catch below handles.
                JSONObject jsonRootObject = new JSONObject(response.toString());
                JSONObject jsonResponse = jsonRootObject.getJSONObject("response");
                statusMsg = jsonResponse.getString("status_msg");
                statusCode = jsonResponse.getInt("status_code");


            } catch (Exception e) {
                requestFailed = true;
                Utility.errorSnackBar("Something went wrong. Please try again later.", ValidateUser.this);
            }


            return null;
        }

        @Override
        protected void onPostExecute(Void result) {

            // The loading dialog is hidden before any branch runs, including the early return.
            loadingDialog.hide();

            // no valid answer from the server; the error was already shown
            if (requestFailed) {
                return;
            }

            // A status_code of 0 is the only accepted answer. Every other code is handled as a
            // wrong access code.
            if (statusCode == 0) {

                SharedPreferences pref = getSharedPreferences("access_code_verified", 0);
                SharedPreferences.Editor editor = pref.edit();
                editor.putString("verified", "true");
                editor.commit();

                if (availableOffers.equals("1")) {
                    Intent intent = new Intent(ValidateUser.this, Offers.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                    overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
                    finish();
                } else {
                    Intent intent = new Intent(ValidateUser.this, LandingPage.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                    overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
                    finish();
                }
            } else {
                accessCode.setText("");
                // When count reaches exactly 5, the lock is set. For example, five wrong codes in
                // a row, with no reopening of the screen in between, trigger it.
                count++;

                SharedPreferences pref = getSharedPreferences("access_code_verified", 0);
                SharedPreferences.Editor editor = pref.edit();
                editor.putString("verified", "false");
                editor.commit();

                // A failure after the lock, if the screen stays open, would take count past 5, and
                // the check would then never fire again until count is reset.
                if (count == 5) {
                    accessCode.setEnabled(false);
                    submitButton.setEnabled(false);


                    SimpleDateFormat dateFormat = new SimpleDateFormat("hh:mm a");
                    Calendar calendar = Calendar.getInstance();
                    // 30 minutes are added before formatting. At 10:50 PM this stores "11:20 PM",
                    // and at 11:45 PM it stores "12:15 AM", which onCreate's midnight-aware check
                    // still treats as 30 minutes ahead.
                    calendar.add(Calendar.MINUTE, 30);


                    SharedPreferences prefs = getSharedPreferences("TIME_LEFT", 0);
                    SharedPreferences.Editor timeLeftEditor = prefs.edit();
                    timeLeftEditor.putString("time_left", dateFormat.format(calendar.getTime()));
                    timeLeftEditor.commit();

                    enterCodeText.setText("You have entered wrong code five times. Please try again at " + dateFormat.format(calendar.getTime()));


                    final AlertDialog.Builder alert = new AlertDialog.Builder(ValidateUser.this, R.style.AppCompatAlertDialogStyle);
                    // This reads back the value just committed, so the text matches enterCodeText.
                    alert.setMessage("You have entered wrong code five times. Please try again at " + prefs.getString("time_left", ""));
                    alert.setCancelable(false);
                    alert.setPositiveButton("ok", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                            finish();

                        }
                    });
                    alert.show();
                }
                // The server's status_msg is shown after every wrong code, including the fifth,
                // beneath the lock dialog.
                showSnackBar(statusMsg);


            }


        }
    }


    /**
     * Shows a long-duration Snackbar with a red background, anchored to the activity's content
     * view.
     */
    void showSnackBar(String msg) {
        Snackbar snackbar = Snackbar.make(findViewById(android.R.id.content), msg, Snackbar.LENGTH_LONG);
        snackbar.getView().setBackgroundColor(Color.RED);
        snackbar.show();
    }
}
