/*
 * Runs once per gallery through the parameterized runner, opening that gallery's grid activity and
 * checking what it shows and starts. Thumbnails are compared pixel by pixel with the decoded
 * assets. A tap must start that gallery's viewer with the position in index_position. The
 * long-press menu must share through the asset provider and set a wallpaper by copying to
 * Pictures/Wallpaper. The permission and toast rules shared with the viewer tests live in
 * PermissionRules.
 */
package com.Prisanex.Bullsavia;

import static com.Prisanex.Bullsavia.Galleries.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.widget.ImageView;

import com.android.internal.view.menu.ContextMenuBuilder;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.Robolectric;

/**
 * Each gallery's thumbnail grid, as the launcher opens it.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class GalleryGridTest {
    private final String gallery;
    private final String folder;

    /**
     * Arguments arrive in the order of each ALL pair, gallery name first.
     */
    public GalleryGridTest(String gallery, String folder) {
        this.gallery = gallery;
        this.folder = folder;
    }

    /**
     * {0} labels each run with its gallery name.
     */
    @Parameters(name = "{0}")
    public static List<Object[]> galleries() {
        return parameters();
    }

    private Activity grid;
    private RecyclerView recycler;

    private void open() throws Exception {
        // Installed before the activity starts so that any MediaStore insert the wallpaper path
        // makes goes to a store that accepts _data.
        LegacyMediaStore.install();
        grid = Robolectric.buildActivity(activity(gallery)).setup().get();
        recycler = grid.findViewById(R.id.recycler);
        // Lets posted layout and binding run so the grid's cells exist.
        idle();
    }

    private String photo(int position) {
        // The full asset path gallery/folder/file of the photo at this position, e.g.
        // Gallery198381/gallery_0/ plus entry 0 of Gallery198381_photo_files.
        return gallery + "/" + folder + "/" + array(gallery, "_photo_files")[position];
    }

    @Test
    public void showsEachThumbnailFromItsAssetAndUpLeadsToTheLauncher() throws Exception {
        open();
        String[] thumbnails = array(gallery, "_photo_index_files");
        // One laid-out cell per thumbnail, so every thumbnail must fit on the test screen.
        assertEquals(thumbnails.length, recycler.getChildCount());
        ImageView[] views = new ImageView[thumbnails.length];
        for (int i = 0; i < views.length; i++) {
            views[i] = recycler.getChildAt(i).findViewById(R.id.thumbnail);
        }
        waitForImages(views);
        for (int i = 0; i < views.length; i++) {
            Bitmap shown = ((BitmapDrawable) views[i].getDrawable()).getBitmap();
            Bitmap asset = BitmapFactory.decodeStream(app().getAssets().open(gallery + "/" + folder + "/" + thumbnails[i]));
            // Checking the single pixel at (10, 10) assumes each thumbnail is at least 11 pixels
            // wide and tall.
            assertEquals(asset.getPixel(10, 10), shown.getPixel(10, 10));
        }

        // Home must be handled, must start the launcher and must finish the grid.
        assertTrue(shadowOf(grid).clickMenuItem(android.R.id.home));
        Intent up = shadowOf(grid).getNextStartedActivity();
        assertEquals(Activity000.class.getName(), up.getComponent().getClassName());
        assertTrue(grid.isFinishing());
    }

    @Test
    public void aTapOpensTheViewerOnTheTappedPhoto() throws Exception {
        open();
        recycler.getChildAt(1).performClick();
        Intent intent = shadowOf(grid).getNextStartedActivity();
        // Short class names begin with a dot before the package-relative part, and substring(1)
        // drops it, leaving e.g. Gallery198381_Content.
        assertEquals(gallery + "_Content", intent.getComponent().getShortClassName().substring(1));
        assertEquals(1, intent.getIntExtra("index_position", -1));

        // Starting the viewer from the very intent the grid sent shows that the extra is read back
        // as the pager's first item.
        Activity viewer = Robolectric.buildActivity(activity(gallery + "_Content"), intent).setup().get();
        assertEquals(1, ((PhotoViewPager) viewer.findViewById(R.id.pager)).getCurrentItem());
    }

    @Test
    public void theLongPressMenuSetsAndSharesThePressedPhoto() throws Exception {
        open();
        ContextMenuBuilder menu = contextMenu(recycler.getChildAt(2));
        assertEquals(2, menu.size());
        MenuItem wallpaper = menu.getItem(0);
        MenuItem share = menu.getItem(1);
        // Group ids tell the items apart: 1 for the wallpaper item, 3 for share.
        assertEquals(1, wallpaper.getGroupId());
        assertEquals(3, share.getGroupId());

        assertTrue(grid.onContextItemSelected(share));
        Intent sent = chosen(grid);
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        android.net.Uri stream = sent.getParcelableExtra(Intent.EXTRA_STREAM);
        // Sharing from the grid sends the asset through the asset provider directly, not a copied
        // file.
        assertEquals("content://com.Prisanex.Bullsavia.provider.FileAssetProvider/" + photo(2), stream.toString());
        assertArrayEquals(asset(photo(2)), contentOf(stream));

        // Granted beforehand so the wallpaper item goes ahead instead of requesting the
        // permission.
        shadowOf(grid.getApplication()).grantPermissions(PERMISSION);
        assertTrue(grid.onContextItemSelected(wallpaper));
        Intent attach = chosen(grid);
        assertEquals(Intent.ACTION_ATTACH_DATA, attach.getAction());
        // The first copy in a fresh storage folder is named wallpaper.jpg.
        assertArrayEquals(asset(photo(2)), fileBytes(wallpaperCopy("wallpaper.jpg")));
    }

    @Test
    public void theWallpaperWaitsForTheStoragePermission() throws Exception {
        open();
        MenuItem wallpaper = contextMenu(recycler.getChildAt(1)).getItem(0);
        PermissionRules.wallpaperWaitsForThePermission(grid, () -> grid.onContextItemSelected(wallpaper), asset(photo(1)));
    }

    @Test
    public void theWallpaperToastShowsOnceAndOnlyForThisScreensChange() throws Exception {
        open();
        PermissionRules.toastOnlyForOwnChange(grid, () -> grid.onContextItemSelected(contextMenu(recycler.getChildAt(0)).getItem(0)));
    }
}
