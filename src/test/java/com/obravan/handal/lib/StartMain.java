/*
 * Resolves the launcher activity from the package manager rather than naming a class, loads it by
 * reflection and runs it through setup(). It then walks the decor view to print each view's class,
 * size and visibility, and draws the same decor view into a bitmap written as PNG. The landscape
 * qualifier and native graphics apply to the whole run.
 */
package com.obravan.handal.lib;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;

import com.parse.ParseResetTest;

import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start (README): launches the app's launcher activity as Android would, through the
 * manifest's launcher intent, takes it through create, start and resume, prints what its screen
 * holds and saves a screenshot. Not part of the test run; run with -Dtest=StartMain.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "land")
public class StartMain extends ParseResetTest {
    @Test
    public void start() throws Exception {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        // getLaunchIntentForPackage returns null when the manifest declares no launcher activity,
        // and asSubclass throws ClassCastException if the named class is not an Activity.
        Class<? extends Activity> type = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, launch).setup();
        Activity activity = controller.get();
        System.out.println("Launched " + launch.getComponent().flattenToShortString() + ", resumed: " + activity.isResumed());
        View root = activity.getWindow().getDecorView();
        print(root, "  ");
        // Sized from the laid-out decor view; createBitmap throws on a zero width or height, so
        // this needs the layout pass that setup() runs.
        Bitmap screen = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(screen));
        // Can be overridden with -Dscreenshot; the stream fails to open if the file's directory
        // does not exist.
        String file = System.getProperty("screenshot", "target/start-screen.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            screen.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot " + root.getWidth() + "x" + root.getHeight() + " saved to " + file);
    }

    /**
     * Pre-order and depth-first: a view prints before its children, two spaces deeper per level,
     * so the decor view sits at two spaces and its children at four.
     */
    private static void print(View view, String indent) {
        System.out.println(indent + view.getClass().getName() + " " + view.getWidth() + "x" + view.getHeight()
                + (view.getVisibility() == View.VISIBLE ? "" : " (hidden)"));
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent + "  ");
            }
        }
    }
}
