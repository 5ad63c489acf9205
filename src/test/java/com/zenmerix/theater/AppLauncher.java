/*
 * Starts the StandIn server once for the class, launches MainActivity, and waits until the product
 * list has items and a dialog has appeared. It then prints every visible text on the main window
 * and in that dialog. Unless the JVM reports an aarch64 architecture, it also draws the decor view
 * into a bitmap and writes it as a PNG under target. The finally block stops the server whether
 * the run succeeds or throws.
 */
package com.zenmerix.theater;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start command (README): runs the app under Robolectric against the backend stand-in, prints
 * the texts on screen and saves a screenshot where native graphics can draw (not on Arm).
 * Not part of the test run; started with -Dtest=AppLauncher.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h760dp-xhdpi")
public class AppLauncher {
    @BeforeClass
    public static void startServer() throws Exception {
        System.out.println("Backend stand-in at " + StandIn.start());
    }

    @Test
    public void launch() throws Exception {
        try {
            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            RecyclerView products = activity.findViewById(R.id.recycler_products);
            // Both conditions are needed: the products arrive from the server and the dialog is
            // the startup ad printed below, so reading the screen earlier could miss either one.
            StandIn.waitFor(() -> products.getAdapter().getItemCount() > 0 && ShadowDialog.getLatestDialog() != null);
            // A fixed extra second before the screen is read, followed by a waitFor whose
            // condition already holds.
            Thread.sleep(1000);
            StandIn.waitFor(() -> true);
            View screen = activity.getWindow().getDecorView();
            System.out.println("== Screen ==");
            printTexts(screen);
            Dialog ad = ShadowDialog.getLatestDialog();
            System.out.println("== Startup ad ==");
            printTexts(ad.getWindow().getDecorView());
            // Checked by substring of the os.arch property, so any architecture name containing
            // aarch64 returns before drawing.
            if (System.getProperty("os.arch").contains("aarch64")) {
                System.out.println("No screenshot: native graphics can't draw on Arm here.");
                return;
            }
            // Sized from the decor view's laid-out width and height. With the configured
            // w360dp-h760dp at xhdpi (2 px per dp), a full-screen view gives 720 by 1520 pixels.
            Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
            screen.draw(new Canvas(bitmap));
            // A relative path, so the file lands in the target folder of the working directory the
            // run starts in.
            File png = new File("target/screenshot.png");
            try (FileOutputStream out = new FileOutputStream(png)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Screenshot: " + png.getAbsolutePath());
        } finally {
            StandIn.stop();
        }
    }

    /**
     * Depth-first walk that prints each non-empty TextView text in child order. A view that is not
     * VISIBLE is skipped with its whole subtree, so hidden tabs and gone views print nothing.
     * Buttons are TextViews, so their labels print too.
     */
    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
