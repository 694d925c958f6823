/*
 * Shared assertions that the grid and viewer tests run against their own activities. Each call
 * gets a Runnable that triggers set-as-wallpaper from that screen. They check that the wallpaper
 * flow waits for WRITE_EXTERNAL_STORAGE, through its rationale dialog and its result handling.
 * They also check that the success toast follows only a wallpaper change this screen made. Both
 * rely on chosen() consuming started intents, so each check sees only what the latest step
 * started.
 */
package com.Prisanex.Bullsavia;

import static com.Prisanex.Bullsavia.Galleries.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import java.io.IOException;

import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Rules that the grids and the viewers share around setting a wallpaper.
 */
final class PermissionRules {
    /**
     * Without the storage permission, setting a wallpaper requests it under code 2 and sets
     * nothing; with the rationale due, the dialog's Cancel requests nothing and OK requests it. A
     * denied or empty result sets nothing; a grant sets the wallpaper of the photo given.
     */
    static void wallpaperWaitsForThePermission(Activity activity, Runnable setWallpaper, byte[] photo) throws IOException {
        setWallpaper.run();
        // Without the permission nothing is offered; the only start is the permission request,
        // which chosen passes over.
        assertNull(chosen(activity));
        ShadowActivity.PermissionsRequest before = shadowOf(activity).getLastRequestedPermission();
        assertEquals(2, before.requestCode);

        // Once the rationale is due, the same action shows a dialog first instead of requesting.
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(PERMISSION, true);
        setWallpaper.run();
        idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.file_save_permission_request),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        // Cancel requests nothing, so the last recorded request is still the first one.
        assertSame(before, shadowOf(activity).getLastRequestedPermission());
        setWallpaper.run();
        idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // OK makes a new request, again under code 2.
        assertNotSame(before, shadowOf(activity).getLastRequestedPermission());
        assertEquals(2, shadowOf(activity).getLastRequestedPermission().requestCode);

        String[] permissions = {PERMISSION};
        // -1 is PackageManager.PERMISSION_DENIED, and an empty result array is what an interrupted
        // request returns. Neither may set a wallpaper.
        activity.onRequestPermissionsResult(2, permissions, new int[] {-1});
        activity.onRequestPermissionsResult(2, permissions, new int[0]);
        assertNull(chosen(activity));
        // 0 is PERMISSION_GRANTED, which resumes the pending wallpaper with the photo given.
        activity.onRequestPermissionsResult(2, permissions, new int[] {0});
        assertEquals(Intent.ACTION_ATTACH_DATA, chosen(activity).getAction());
        assertArrayEquals(photo, fileBytes(wallpaperCopy("wallpaper.jpg")));
    }

    /**
     * A WALLPAPER_CHANGED broadcast that this screen did not cause shows nothing; one after a
     * wallpaper this screen set directly (no app takes the chooser) shows the toast once.
     */
    static void toastOnlyForOwnChange(Activity activity, Runnable setWallpaper) {
        Intent changed = new Intent(Intent.ACTION_WALLPAPER_CHANGED);
        activity.sendBroadcast(changed);
        idle();
        // No toast for a change this screen did not cause.
        assertEquals(0, ShadowToast.shownToastCount());

        shadowOf(activity.getApplication()).grantPermissions(PERMISSION);
        // Makes a start of an unresolvable intent fail as it would on a device. With no app taking
        // ATTACH_DATA, the screen is expected to set the wallpaper directly.
        shadowOf(activity.getApplication()).checkActivities(true);
        setWallpaper.run();
        activity.sendBroadcast(changed);
        activity.sendBroadcast(changed);
        idle();
        // Two broadcasts after one set give one toast, because the screen's own change is counted
        // only once.
        assertEquals(1, ShadowToast.shownToastCount());
        assertEquals(activity.getString(R.string.wallpaper_set_successfully), ShadowToast.getTextOfLatestToast());
    }
}
