/*
 * Launches the app through Robolectric as a launcher would, with a server started by StandInServer
 * and Java's HTTP proxy properties pointed at it. It then follows the splash screen to the
 * activity it starts, prints that window's visible text views in view-tree order and saves the
 * drawn window as a PNG. The server is stopped in a finally block, so it ends even when a step
 * throws.
 */
package uk.co.tallevel.fliplayer;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import uk.co.tallevel.fliplayer.stubs.StandInServer;
import uk.co.tallevel.fliplayer.view.SplashScreen;

/**
 * The start, not a test: starts the app as the phone would, from its launcher activity, with the
 * stand-in server running and the app pointed at it; prints the screen that shows after the splash
 * with its visible texts and saves a screenshot of it. Run with: mvn -B test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(sdk = 35, qualifiers = "w360dp-h640dp-xxhdpi")
public class AppStart {

    @Test
    public void start() throws Exception {
        // The returned port is the one the proxy properties below send requests to.
        int port = StandInServer.start(0);
        try {
            // Java's default proxy selection reads these properties, so plain-http requests go to
            // the local server whatever host their URL names.
            System.setProperty("http.proxyHost", "127.0.0.1");
            System.setProperty("http.proxyPort", String.valueOf(port));
            Context context = RuntimeEnvironment.getApplication();
            // commit writes synchronously, so the status URL is stored before the splash screen is
            // created.
            context.getSharedPreferences("fliPlayer.pref", Context.MODE_PRIVATE).edit()
                    .putString("STATUS_API_URL", "http://assets.streaming.example/").commit();

            Activity splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
            // StartTest shows the splash starts nothing by 1900 ms and its next screen by 2000 ms,
            // so 2500 ms of looper time lets it fire.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
            // This is null if the splash started nothing, and the next line would then fail.
            Intent next = shadowOf(splash).getNextStartedActivity();
            @SuppressWarnings("unchecked")
            Class<? extends Activity> screen = (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
            // Building with the captured intent passes on any extras the splash put in it.
            Activity activity = Robolectric.buildActivity(screen, next).setup().get();
            shadowOf(Looper.getMainLooper()).idle();

            View decor = activity.getWindow().getDecorView();
            // xxhdpi is three pixels per dp, so the configured 360 by 640 dp screen is exactly
            // 1080 by 1920 pixels. Layout gives every view bounds, which printTexts needs for its
            // visibility test.
            decor.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
            decor.layout(0, 0, 1080, 1920);

            System.out.println("Screen: " + screen.getSimpleName() + " (after " + splash.getClass().getSimpleName() + ")");
            printTexts(decor);

            Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
            // Native graphics mode makes this draw real pixels into the bitmap.
            decor.draw(new Canvas(bitmap));
            // Without the buildDir property, the path is relative to the working directory.
            File png = new File(System.getProperty("buildDir", "target"), "start-screen.png");
            png.getParentFile().mkdirs();
            try (FileOutputStream out = new FileOutputStream(png)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Screenshot: " + png.getAbsolutePath());
        } finally {
            StandInServer.stop();
        }
    }

    /** Prints the texts (or, where empty, the hints) of the text views that show on screen. */
    private static void printTexts(View view) {
        // Returning here also skips the whole subtree, so children of a hidden or off-screen view
        // are never printed.
        if (!view.isShown() || !view.getGlobalVisibleRect(new Rect())) return;
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            // Whitespace-only text counts as empty and falls through to the hint.
            if (text.getText().toString().trim().length() > 0) {
                System.out.println("  " + text.getText().toString().trim());
            } else if (text.getHint() != null && text.getHint().length() > 0) {
                System.out.println("  " + text.getHint() + " (hint)");
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            // The walk is depth-first in child order, so lines print in view-tree order.
            for (int i = 0; i < group.getChildCount(); i++) printTexts(group.getChildAt(i));
        }
    }
}
