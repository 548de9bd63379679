/*
 * Two static helpers with no state: a network check that runs before the first request, and a red
 * error snackbar used for failed or rejected answers.
 */
package com.garvizo.vendorzapp.common;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.design.widget.Snackbar;

/**
 * Helpers shared by the screens and the common tasks.
 */
public class Utility {

    /**
     * True when the device has an active network.
     */
    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        // Any non-null default network counts; whether it is actually connected is not checked.
        return activeNetworkInfo != null;
    }

    /**
     * Shows msg in a long red snackbar. Some callers run on a background thread, so it is posted to
     * the activity's UI thread.
     */
    public static void errorSnackBar(final String msg, final Activity activity) {
        // runOnUiThread runs the snackbar at once when called on the UI thread and queues it
        // otherwise.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Anchoring on android.R.id.content lets this work on any activity whose content
                // view is set.
                Snackbar snackBar = Snackbar.make(activity.findViewById(android.R.id.content), msg, Snackbar.LENGTH_LONG);
                snackBar.getView().setBackgroundColor(Color.RED);
                snackBar.show();
            }
        });
    }
}
