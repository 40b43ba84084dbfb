/*
 * Launches the app under Robolectric the way the launcher would and writes PNG snapshots of the
 * main and settings screens. The launcher class comes from the package manager's launch intent, so
 * the run follows whatever the manifest names. The settings activity is found from the intent that
 * the menu click records, then built separately, because Robolectric only records started
 * activities. Each snapshot idles the main looper first so that posted layout and drawing work has
 * run.
 */
package com.evvelia.z2.receiptcamera;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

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

/**
 * The start (mvn -Pstart test): Robolectric stands in for the Android device. Starts the
 * manifest's launcher activity as Android would, opens SettingsActivity from the action_settings
 * item, and saves a PNG of each screen under target/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h720dp-xhdpi")
public class StartApp {

    @Test
    @SuppressWarnings("unchecked")
    public void start() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // The cast is unchecked because Class.forName returns Class<?>; the manifest entry must
        // name an Activity subclass.
        Class<? extends Activity> launcher =
                (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
        // setup drives the activity from creation to a resumed, visible state.
        Activity main = Robolectric.buildActivity(launcher, launch).setup().get();
        save(main, "main-screen.png");

        shadowOf(main).clickMenuItem(R.id.action_settings);
        // Takes the recorded intent off the queue; nothing has actually been started.
        Intent settings = shadowOf(main).getNextStartedActivity();
        Class<? extends Activity> next =
                (Class<? extends Activity>) Class.forName(settings.getComponent().getClassName());
        save(Robolectric.buildActivity(next, settings).setup().get(), "settings-screen.png");
    }

    private static void save(Activity activity, String name) throws Exception {
        shadowOf(android.os.Looper.getMainLooper()).idle();
        View view = activity.getWindow().getDecorView();
        // The decor view's size comes from the configured screen; at xhdpi, 400dp is 800 pixels
        // wide.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        // Relative to the working directory, so the target directory must already exist there.
        File file = new File("target", name);
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Saved " + file.getAbsolutePath());
    }
}
