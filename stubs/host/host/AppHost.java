// The app's host here: Robolectric stands in for the phone. This drives the app as a phone would,
// against the stand-in server: it starts the manifest's launcher activity, runs the app's
// background tasks and main looper, opens each activity the app starts, and reads back the screen.
package host;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.net.URL;
import java.util.concurrent.Callable;
import java.util.concurrent.ThreadPoolExecutor;

import stubserver.VendorServer;

import static org.robolectric.Shadows.shadowOf;

public class AppHost {
    static VendorServer server;

    /** (Re)starts the stand-in on the port that the app's server_url names, with the given data. */
    public static VendorServer serve(String dataPath) throws IOException {
        if (server != null) {
            server.stop();
        }
        Application app = RuntimeEnvironment.getApplication();
        int port = new URL(app.getString(app.getResources().getIdentifier("server_url", "string", app.getPackageName()))).getPort();
        server = VendorServer.start(port, dataPath);
        return server;
    }

    /** Starts the activity that the manifest names as the launcher and follows the app from there. */
    public static Activity launch() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        ResolveInfo launcher = app.getPackageManager().queryIntentActivities(main, 0).get(0);
        main.setClassName(app, launcher.activityInfo.name);
        return follow(open(main), 10000);
    }

    /** Opens the activity an intent names, as the system would. */
    public static Activity open(Intent intent) throws Exception {
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        // Unlike the system, the activity already on screen is not paused or stopped first, and no
        // back stack is kept, so when the new activity finishes, the one under it gets no onResume
        // call.
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /**
     * Runs the app until it has been quiet for a while (no activity opened, no background task
     * running), opening each activity it starts on the way, and returns the last one opened (or
     * the given one).
     */
    public static Activity follow(Activity current, long timeoutMillis) throws Exception {
        long end = System.currentTimeMillis() + timeoutMillis, quietSince = System.currentTimeMillis();
        ThreadPoolExecutor tasks = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        while (System.currentTimeMillis() < end && System.currentTimeMillis() - quietSince < 700) {
            shadowOf(Looper.getMainLooper()).idle();
            if (tasks.getActiveCount() > 0 || !tasks.getQueue().isEmpty()) {
                quietSince = System.currentTimeMillis();
            }
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            // Only explicit intents for this app's own activities are opened. An implicit intent,
            // or one aimed at another app, is dropped here, where the system would resolve it and
            // start the matching activity.
            if (next != null && next.getComponent() != null
                    && next.getComponent().getPackageName().equals(RuntimeEnvironment.getApplication().getPackageName())) {
                current = open(next);
                quietSince = System.currentTimeMillis();
            }
            Thread.sleep(25);
        }
        shadowOf(Looper.getMainLooper()).idle();
        return current;
    }

    /** Runs the app until the condition holds, and fails after the timeout. */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for the app");
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
    }

    /** The dialog on top, or null. */
    public static Dialog dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    /** The texts that a view tree shows, one a line, in layout order. */
    public static String texts(View view) {
        StringBuilder out = new StringBuilder();
        collect(view, out);
        return out.toString();
    }

    private static void collect(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    /** What a person would see: the activity's name, its texts and the dialog over it. */
    public static String screen(Activity activity) {
        String shown = activity.getClass().getSimpleName() + "\n" + texts(activity.getWindow().getDecorView());
        Dialog dialog = dialog();
        return dialog == null ? shown : shown + "[dialog]\n" + texts(dialog.getWindow().getDecorView());
    }
}
