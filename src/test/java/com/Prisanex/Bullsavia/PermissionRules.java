package com.Prisanex.Bullsavia;

import static com.Prisanex.Bullsavia.Galleries.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Rules that the grids and the viewers share around setting a wallpaper.
 */
final class PermissionRules {
    /**
     * With the rationale due, the dialog's Cancel requests nothing and OK requests the storage
     * permission under code 2.
     */
    static void rationaleAsksOnlyOnOk(Activity activity, Runnable setWallpaper) {
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(PERMISSION, true);
        ShadowActivity.PermissionsRequest before = shadowOf(activity).getLastRequestedPermission();
        setWallpaper.run();
        idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.file_save_permission_request),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertSame(before, shadowOf(activity).getLastRequestedPermission());

        setWallpaper.run();
        idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        ShadowActivity.PermissionsRequest after = shadowOf(activity).getLastRequestedPermission();
        assertNotSame(before, after);
        assertEquals(2, after.requestCode);
        assertNull(chosen(activity));
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(PERMISSION, false);
    }

    /**
     * A WALLPAPER_CHANGED broadcast that this screen did not cause shows nothing; one after a
     * wallpaper this screen set directly (no app takes the chooser) shows the toast once.
     */
    static void toastOnlyForOwnChange(Activity activity, Runnable setWallpaper) {
        Intent changed = new Intent(Intent.ACTION_WALLPAPER_CHANGED);
        activity.sendBroadcast(changed);
        idle();
        assertEquals(0, ShadowToast.shownToastCount());

        shadowOf(activity.getApplication()).grantPermissions(PERMISSION);
        shadowOf(activity.getApplication()).checkActivities(true);
        setWallpaper.run();
        activity.sendBroadcast(changed);
        activity.sendBroadcast(changed);
        idle();
        assertEquals(1, ShadowToast.shownToastCount());
        assertEquals(activity.getString(R.string.wallpaper_set_successfully), ShadowToast.getTextOfLatestToast());
    }
}
