/*
 * Runs the app from its launch intent, through the consent screen, to the activity that follows
 * it. start gets each activity class from an intent, builds the activity with Robolectric and
 * drains the main looper, then passes it to show. show prints the view tree through print, lays
 * the decor view out at 1080x1920 and writes it as a PNG. The PNG goes under the screens.dir
 * property, or under target when that property is not set.
 */
package com.calledor.cps;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start command (README): launches the launcher activity as Android does, shows the consent,
 * agrees, then prints the activity that shows with its view tree and writes a PNG of its screen.
 * Not a test of its own: surefire runs it only when named with -Dtest=StartApp.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        // The launcher activity is whichever one the manifest marks for the app's own package;
        // getLaunchIntentForPackage returns null when there is none, and the next line then
        // throws.
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        Class<? extends Activity> launcher =
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity splash = Robolectric.buildActivity(launcher, launch).setup().get();
        // Idling runs the work the activity posted to the main thread while starting, so the
        // capture sees the screen after that work.
        shadowOf(Looper.getMainLooper()).idle();
        show(splash, "consent");

        splash.findViewById(R.id.confirm).performClick();
        // Clicking confirm makes the splash start its next activity, but Robolectric only records
        // that intent; building the activity from it keeps its extras.
        Intent next = shadowOf(splash).getNextStartedActivity();
        Class<? extends Activity> nextClass =
                Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
        Activity home = Robolectric.buildActivity(nextClass, next).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        show(home, "home");
    }

    private static void show(Activity activity, String name) throws Exception {
        View root = activity.getWindow().getDecorView();
        System.out.println("Showing: " + activity.getClass().getName());
        print(root, "  ");
        // Exact specs give every run the same phone-sized layout, and measure and layout must come
        // before draw or the views draw at zero size.
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File(System.getProperty("screens.dir", "target"), "screen-" + name + ".png");
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen written to " + png.getAbsolutePath());
    }

    private static void print(View view, String indent) {
        String id = "";
        try {
            // getResourceEntryName throws for an id with no resource entry, such as one made at
            // runtime, so those views print the bare number instead.
            id = view.getId() == View.NO_ID ? "" : " #" + view.getResources().getResourceEntryName(view.getId());
        } catch (RuntimeException e) {
            id = " #" + view.getId();
        }
        // Subclasses of TextView, such as buttons, also print their text.
        String text = view instanceof android.widget.TextView ? " \"" + ((android.widget.TextView) view).getText() + "\"" : "";
        System.out.println(indent + view.getClass().getSimpleName() + id + text);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent + "  ");
            }
        }
    }
}
