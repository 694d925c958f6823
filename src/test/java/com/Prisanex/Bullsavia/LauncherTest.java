/*
 * Builds the launcher activity and checks its list: one row per entry of Galleries.ALL, each
 * showing that gallery's title string, with a tap starting the matching grid activity. A second
 * test reads Glide's private decode format by reflection to confirm that the Glide instance built
 * for the app uses ARGB_8888.
 */
package com.Prisanex.Bullsavia;

import static com.Prisanex.Bullsavia.Galleries.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;

import java.lang.reflect.Method;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The app as it starts: the launcher, and the Glide setup its manifest registers.
 */
@RunWith(RobolectricTestRunner.class)
public class LauncherTest {
    @Test
    public void listsTheFiveGalleriesAndATapOpensThatGallerysGrid() {
        Activity000 launcher = Robolectric.buildActivity(Activity000.class).setup().get();
        idle();
        // The list is found as the first child of the content view, not looked up by id.
        ListView list = (ListView) ((ViewGroup) launcher.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(ALL.length, list.getChildCount());
        for (int i = 0; i < ALL.length; i++) {
            // Title resources follow the name pattern gallery plus _activity_title, and rows
            // follow ALL's order.
            int title = app().getResources().getIdentifier(ALL[i][0] + "_activity_title", "string", app().getPackageName());
            assertEquals(app().getString(title), ((TextView) list.getChildAt(i)).getText().toString());
        }

        // Position 2 is ALL[2], so Gallery198386 must open.
        list.performItemClick(list.getChildAt(2), 2, 2);
        Intent opened = shadowOf(launcher).getNextStartedActivity();
        assertEquals(Gallery198386.class.getName(), opened.getComponent().getClassName());
    }

    @Test
    public void glideStartsWithTheAppsDecodeFormat() throws Exception {
        Method decodeFormat = Glide.class.getDeclaredMethod("getDecodeFormat");
        decodeFormat.setAccessible(true);
        // Glide.get builds the singleton on first use and applies the app's registered setup, so
        // the format read back reflects that setup.
        assertEquals(DecodeFormat.PREFER_ARGB_8888, decodeFormat.invoke(Glide.get(app())));
    }
}
