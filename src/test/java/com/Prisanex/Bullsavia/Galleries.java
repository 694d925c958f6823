/*
 * Shared test helpers. They hold the five gallery activity names with their asset folders, look up
 * per-gallery string arrays and classes by name, read bytes from assets, content URIs and files,
 * and control Robolectric's main looper. The parameterized tests feed ALL through parameters() and
 * build photo paths as gallery/folder/file from the arrays. waitForImages and chosen turn the
 * asynchronous decoder and the started-activity queue into plain checks.
 */
package com.Prisanex.Bullsavia;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.android.internal.view.menu.ContextMenuBuilder;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.RuntimeEnvironment;

/**
 * What the tests know of the five galleries, and the steps they share.
 */
final class Galleries {
    /**
     * Each pair is an activity's simple name and its asset sub-folder, in the launcher's list
     * order.
     */
    static final String[][] ALL = {{"Gallery198381", "gallery_0"}, {"Gallery198382", "gallery_1"},
            {"Gallery198386", "gallery_2"}, {"Gallery198389", "gallery_3"}, {"Gallery198390", "gallery_4"}};
    static final String PERMISSION = "android.permission.WRITE_EXTERNAL_STORAGE";

    /**
     * Each pair becomes one parameter set, passed to the test constructors as (gallery, folder).
     */
    static List<Object[]> parameters() {
        List<Object[]> parameters = new ArrayList<Object[]>();
        for (String[] gallery : ALL) {
            parameters.add(gallery);
        }
        return parameters;
    }

    static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Looks up the array resource named gallery plus suffix, such as Gallery198381_photo_files. A
     * missing name gives identifier 0, and getStringArray then throws Resources.NotFoundException.
     */
    static String[] array(String gallery, String suffix) {
        Context app = app();
        return app.getResources().getStringArray(
                app.getResources().getIdentifier(gallery + suffix, "array", app.getPackageName()));
    }

    /**
     * Resolves a simple name inside the app package; asSubclass throws ClassCastException for a
     * class that is not an Activity.
     */
    static Class<? extends Activity> activity(String name) throws ClassNotFoundException {
        return Class.forName("com.Prisanex.Bullsavia." + name).asSubclass(Activity.class);
    }

    static byte[] read(InputStream input) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        // Copies in 4096-byte chunks until read returns -1, then closes the stream.
        for (int read = input.read(buffer); read != -1; read = input.read(buffer)) {
            bytes.write(buffer, 0, read);
        }
        input.close();
        return bytes.toByteArray();
    }

    static byte[] asset(String path) throws IOException {
        return read(app().getAssets().open(path));
    }

    static byte[] contentOf(Uri uri) throws IOException {
        return read(app().getContentResolver().openInputStream(uri));
    }

    /**
     * The Pictures/Wallpaper folder on external storage, where the wallpaper copies are expected
     * to land.
     */
    static File wallpaperCopy(String name) {
        return new File(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Wallpaper"), name);
    }

    static byte[] fileBytes(File file) throws IOException {
        return read(new FileInputStream(file));
    }

    static void idle() {
        // Runs the main looper's queued tasks, so posted work such as cache deliveries and dialogs
        // happens before the next check.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Lets BitmapCache's decoder thread finish and its results reach the views.
     */
    static void waitForImages(ImageView... views) throws InterruptedException {
        // Tries up to 500 rounds of about 10 ms, roughly five seconds, before failing. With no
        // views passed, the check holds at once and it returns on the first round.
        for (int i = 0; i < 500; i++) {
            idle();
            boolean all = true;
            for (ImageView view : views) {
                // Only a decoded result shows as a BitmapDrawable, so a null or any other drawable
                // keeps the loop waiting.
                all &= view.getDrawable() instanceof BitmapDrawable;
            }
            if (all) {
                return;
            }
            Thread.sleep(10);
        }
        fail("images not loaded");
    }

    /**
     * The context menu a long press on the view would open.
     */
    static ContextMenuBuilder contextMenu(View view) {
        ContextMenuBuilder menu = new ContextMenuBuilder(view.getContext());
        // createContextMenu runs the same creation callbacks a long press would, and they fill the
        // builder.
        view.createContextMenu(menu);
        return menu;
    }

    /**
     * What the next chooser the activity started offers; null when it started none (a permission
     * request it started is passed over).
     */
    static Intent chosen(Activity activity) {
        // Each call takes intents off the shadow's queue, so intents passed over here are gone and
        // a later call sees only newer starts.
        for (Intent started = shadowOf(activity).getNextStartedActivity(); started != null;
             started = shadowOf(activity).getNextStartedActivity()) {
            if (Intent.ACTION_CHOOSER.equals(started.getAction())) {
                return started.getParcelableExtra(Intent.EXTRA_INTENT);
            }
        }
        return null;
    }

    static List<View> children(ViewGroup group) {
        List<View> children = new ArrayList<View>();
        for (int i = 0; i < group.getChildCount(); i++) {
            children.add(group.getChildAt(i));
        }
        return children;
    }
}
