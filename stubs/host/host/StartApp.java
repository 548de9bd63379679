// Starts the app in its host here (Robolectric) against the stand-in server: the README's start
// command runs it with `mvn -B -ntp test -Dtest=StartApp`. It prints the screen that the app
// reached and saves a picture of it as target/start-screen.png.
package host;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.OutputStream;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        AppHost.serve(System.getProperty("stub.data", "stubs/server/data.json"));
        Activity activity = AppHost.launch();
        System.out.println("\n=== The app reached:\n" + AppHost.screen(activity));

        View root = activity.getWindow().getDecorView();
        Bitmap picture = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(picture));
        OutputStream out = new FileOutputStream("target/start-screen.png");
        picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        System.out.println("=== Saved target/start-screen.png");
    }
}
