/*
 * Robolectric harness that brings MainActivity up from the launch intent, prints the title and the
 * text of every visible view depth-first, then renders the decor view into a PNG. Output goes to
 * standard output; if drawing or writing the picture fails, the error is printed there too and the
 * run still passes.
 */
package com.selrania.gpstrackergatefree;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The README's start command, not a test: launches the launcher activity the manifest names, as
 * Android does, prints the text of the visible views and writes target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        // The package manager's launch intent carries the launcher action and category, so the
        // activity starts as it would from the home screen.
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        // setup() drives the activity through create, start and resume to visible, so views are
        // laid out and filled before reading.
        Activity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        System.out.println("Title: " + activity.getTitle());
        View root = activity.getWindow().getDecorView();
        print(root);
        try {
            // A view that had no layout pass has width or height 0, which createBitmap rejects, so
            // each side is clamped to at least 1.
            Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Screen written to target/screen.png");
        } catch (Throwable e) {
            System.out.println("No screen picture: " + e);
        }
    }

    private static void print(View view) {
        // Returning here skips the whole subtree, since children of a hidden view are not on
        // screen.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Empty text is skipped; buttons and edit fields are TextViews too and are printed.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
