/*
 * Base of the Robolectric tests. Each test writes the server data it wants, starts a VendorServer
 * on it through AppHost, launches the app, and drives it through clicks, typing and selections,
 * waiting after each one for the app to settle. Data flows from data() through shop() and its
 * edits into serve(), which must run before start(). Lookups work on shown text rather than ids,
 * search any open dialog before the activity, and report what the screen showed when they fail.
 */
package com.garvizo.vendorzapp;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import host.AppHost;
import stubserver.VendorServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the app as it starts, in Robolectric, against the stand-in server, and reads back what it
 * shows. The tests of each part extend it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppRun {
    /**
     * Set by serve() and null until then; tests read the requests it received or stop it.
     */
    protected VendorServer server;

    /** The stand-in's own data: the app's vendor "1" with its four outlets. */
    protected JsonObject data() throws Exception {
        // Reads a fresh copy from the file on every call, relative to the working directory, so
        // one test's edits never reach another.
        return JsonParser.parseString(new String(Files.readAllBytes(Paths.get("stubs/server/data.json")), StandardCharsets.UTF_8)).getAsJsonObject();
    }

    /** Makes the app's vendor "1" a single shop, a copy of the given outlet, and returns it. */
    protected JsonObject shop(JsonObject data, String outlet) {
        JsonObject vendors = data.getAsJsonObject("vendors");
        // deepCopy lets the new vendor "1" be edited without changing the outlet it was copied
        // from, which stays in the data too.
        JsonObject shop = vendors.getAsJsonObject(outlet).deepCopy();
        vendors.add("1", shop);
        return shop;
    }

    /** Starts the stand-in with the given data. */
    protected void serve(JsonObject data) throws Exception {
        // The edited data is written to a file because AppHost.serve takes a path; each call
        // overwrites the file the last test wrote.
        File file = new File("target/test-data.json");
        Files.write(file.toPath(), data.toString().getBytes(StandardCharsets.UTF_8));
        server = AppHost.serve(file.getPath());
    }

    /** Serves vendor "1" as a copy of the outlet with the given settings (name, value pairs) changed. */
    protected void serveShop(String outlet, String... settings) throws Exception {
        JsonObject data = data();
        JsonObject shop = shop(data, outlet);
        // Settings come in name, value pairs, so ("pickup_points_enabled", "0") sets that one key;
        // addProperty replaces a value already there, and an odd count fails on settings[i + 1].
        for (int i = 0; i < settings.length; i += 2) {
            shop.getAsJsonObject("settings").addProperty(settings[i], settings[i + 1]);
        }
        serve(data);
    }

    /** Launches the app and follows it to the screen it settles on. */
    protected Activity start() throws Exception {
        return AppHost.launch();
    }

    /** Runs the app on from a screen until it settles, and returns the screen it shows then. */
    protected Activity settle(Activity activity) throws Exception {
        return AppHost.follow(activity, 10000);
    }

    /** Clicks a view and follows the app to the screen it shows next. */
    protected Activity click(Activity activity, View view) throws Exception {
        // performClick runs the click listener; settle then follows whatever the click started.
        view.performClick();
        return settle(activity);
    }

    /** Clicks the button of the dialog on top that shows the label (any case). */
    protected Activity clickDialog(Activity activity, String label) throws Exception {
        Dialog dialog = AppHost.dialog();
        // Without a dialog, the error names the screen so the failure shows where the app stopped.
        if (dialog == null) {
            throw new AssertionError("no dialog shown on " + AppHost.screen(activity));
        }
        return click(activity, find(dialog.getWindow().getDecorView(), label));
    }

    /** The first shown view, in layout order, whose text is the given one; fails if none. */
    protected View find(View root, String text) {
        View found = search(root, text);
        if (found == null) {
            throw new AssertionError("\"" + text + "\" is not shown in:\n" + AppHost.texts(root));
        }
        return found;
    }

    /** The first view of the activity showing the text, with its dialog searched first. */
    protected View find(Activity activity, String text) {
        Dialog dialog = AppHost.dialog();
        // A match in the dialog wins over one behind it; if there is none, the activity's window
        // is searched, and a miss fails there.
        View found = dialog == null ? null : search(dialog.getWindow().getDecorView(), text);
        return found != null ? found : find(activity.getWindow().getDecorView(), text);
    }

    private View search(View view, String text) {
        // A view that is INVISIBLE or GONE hides its whole subtree, so nothing under it can match.
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        // The whole text must match, ignoring case, and a partial match does not count; children
        // are tried in order, depth first.
        if (view instanceof TextView && ((TextView) view).getText().toString().equalsIgnoreCase(text)) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = search(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Types into a field, which has the focus as after a tap on it. */
    protected void type(Activity activity, int id, String text) {
        TextView field = activity.findViewById(id);
        // Focus is set first so listeners that react only to a focused field see the typing as a
        // user's.
        shadowOf(activity).setCurrentFocus(field);
        field.setText(text);
    }

    /** Chooses the spinner's entry that shows the text and runs the app on. */
    protected Activity select(Activity activity, int spinner, String text) throws Exception {
        Spinner view = activity.findViewById(spinner);
        for (int i = 0; i < view.getCount(); i++) {
            // Unlike find, entries are compared exactly, case included, by their toString().
            if (view.getItemAtPosition(i).toString().equals(text)) {
                view.setSelection(i);
                return settle(activity);
            }
        }
        throw new AssertionError(text + " is not offered");
    }

    /** The row of a list, grid or recycler that shows the text. */
    protected View row(Activity activity, String text) {
        View row = find(activity, text);
        // Climbs from the label to the child of the nearest list, grid or recycler, which is the
        // row itself.
        while (!(row.getParent() instanceof AdapterView) && !(row.getParent() instanceof RecyclerView)) {
            row = (View) row.getParent();
        }
        return row;
    }

    /** Clicks the row of a list or grid that shows the text. */
    protected Activity clickRow(Activity activity, String text) throws Exception {
        View row = row(activity, text);
        // Only AdapterView lists work here; a RecyclerView row fails the cast.
        AdapterView<?> list = (AdapterView<?>) row.getParent();
        int position = list.getPositionForView(row);
        list.performItemClick(row, position, list.getItemIdAtPosition(position));
        return settle(activity);
    }

    /** Waits for the screen (with its dialog) to show the text; fails with what it shows. */
    protected void assertShows(Activity activity, String text) throws Exception {
        try {
            // waitFor retries the check; when it gives up with an AssertionError, the message is
            // replaced by the screen's full text.
            AppHost.waitFor(() -> screen(activity).contains(text));
        } catch (AssertionError e) {
            throw new AssertionError("\"" + text + "\" is not shown in:\n" + screen(activity));
        }
    }

    /** What the screen and its dialog show. */
    protected String screen(Activity activity) {
        return AppHost.screen(activity);
    }

    protected SharedPreferences prefs(String name) {
        // Opens the same preference files the app writes, so tests can inspect stored state such
        // as the cart.
        return RuntimeEnvironment.getApplication().getSharedPreferences(name, Context.MODE_PRIVATE);
    }
}
