package com.alrera.draw;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import com.alrera.draw.ui.MaterialActivity;

import org.junit.Assert;
import org.junit.Assume;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;

import stubs.backend.DrawServer;

/**
 * Starts the app for the README (not a test of a job; its name keeps it out of the normal test
 * run): the replacement server, then the manifest's launcher activity, and a PNG of the screen
 * shown (sign-in on a first start) in the build folder; then it signs in and saves the home
 * screen. mvn -B -ntp test -Dtest=StartApp -DstartApp=true
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {

    @Test
    public void start() throws Exception {
        Assume.assumeTrue(Boolean.getBoolean("startApp"));
        DrawServer.start();
        Application app = RuntimeEnvironment.getApplication();
        Activity shown = show(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        if (shown.isFinishing()) {
            shown = show(shadowOf(app).getNextStartedActivity());
        }
        screenshot(shown, "start-1-" + shown.getClass().getSimpleName() + ".png");
        if (shown instanceof LoginActivity) {
            ((EditText) shown.findViewById(R.id.login_username)).setText("Sam");
            shown.findViewById(R.id.login_button).performClick();
            shown = show(shadowOf(app).getNextStartedActivity());
        }
        MaterialActivity home = (MaterialActivity) shown;
        for (int i = 0; i < 200 && !home.webSocketClient.isOpen(); i++) {
            idle(50);
        }
        Assert.assertTrue(home.webSocketClient.isOpen());
        idle(2000);
        screenshot(home, "start-2-" + home.getClass().getSimpleName() + ".png");
    }

    @SuppressWarnings("unchecked")
    static Activity show(Intent intent) throws Exception {
        Activity activity = Robolectric.buildActivity((Class<Activity>) Class.forName(intent.getComponent().getClassName()), intent).setup().get();
        idle(500);
        return activity;
    }

    static void idle(int millis) throws InterruptedException {
        Thread.sleep(millis);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * Draws the activity's window into a PNG in target (or the -DbuildDir folder).
     */
    static void screenshot(Activity activity, String name) throws Exception {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File(System.getProperty("buildDir", "target"), name);
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + file.getAbsolutePath());
    }
}
