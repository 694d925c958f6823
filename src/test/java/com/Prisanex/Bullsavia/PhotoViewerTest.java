/*
 * Runs once per gallery against its _Content viewer activity, opened with index_position as a tap
 * on the grid would set it. Pages are found by their title text among the pager's live children,
 * so checks reach only the selected page and the neighbours the pager keeps. The tests cover the
 * photo and caption, caption toggling across swipes and recreation, and sharing through a
 * FileProvider copy in the files folder. They also cover wallpaper copies registered in
 * LegacyMediaStore, the shared permission and toast rules, the photo's long-press menu, and
 * dropping the wallpaper entries when the device disallows them.
 */
package com.Prisanex.Bullsavia;

import static com.Prisanex.Bullsavia.Galleries.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.WallpaperManager;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.support.v4.content.FileProvider;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import java.io.File;
import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;

/**
 * Each gallery's photo viewer, as a tap on the grid opens it.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PhotoViewerTest {
    private final String gallery;
    private final String folder;
    /**
     * Kept so a test can recreate the same activity and read the restored instance.
     */
    private ActivityController<? extends Activity> controller;
    private Activity viewer;

    public PhotoViewerTest(String gallery, String folder) {
        this.gallery = gallery;
        this.folder = folder;
    }

    @Parameters(name = "{0}")
    public static List<Object[]> galleries() {
        return parameters();
    }

    private void open(int position) throws Exception {
        // Each open gets a fresh store under the MediaStore authority.
        LegacyMediaStore.install();
        // FileProvider keeps each authority's folders for the process; every test has new ones.
        Field paths = FileProvider.class.getDeclaredField("sCache");
        paths.setAccessible(true);
        ((Map<?, ?>) paths.get(null)).clear();
        Class<? extends Activity> type = activity(gallery + "_Content");
        // setup runs create through resume and the first layout, with the position carried in
        // index_position.
        controller = Robolectric.buildActivity(type, new Intent(app(), type).putExtra("index_position", position)).setup();
        viewer = controller.get();
        idle();
    }

    private String photo(int position) {
        return gallery + "/" + folder + "/" + array(gallery, "_photo_files")[position];
    }

    /**
     * The live page that shows the photo at this position.
     */
    private View page(int position) {
        // Titles are matched rather than child indexes, since the pager's child order need not
        // follow page positions; titles must therefore differ within a gallery.
        String title = array(gallery, "_photo_titles")[position];
        for (View page : children((PhotoViewPager) viewer.findViewById(R.id.pager))) {
            if (title.equals(((TextView) page.findViewById(R.id.photo_title)).getText().toString())) {
                return page;
            }
        }
        // Only the selected page and its kept neighbours are live, so asking for a farther page
        // fails here.
        throw new AssertionError("no live page " + position);
    }

    private boolean captionShown(int position) {
        return page(position).findViewById(R.id.caption_panel).getVisibility() == View.VISIBLE;
    }

    private void click(int menuItem) {
        assertTrue(shadowOf(viewer).clickMenuItem(menuItem));
    }

    @Test
    public void showsEachPagesPhotoTitleAndCaptionAndSwipingKeepsTheCaptionState() throws Exception {
        open(0);
        ImageView photo = page(0).findViewById(R.id.photo);
        waitForImages(photo);
        // One pixel at (5, 5) of the shown bitmap must match the same pixel of the decoded asset.
        assertEquals(BitmapFactory.decodeStream(app().getAssets().open(photo(0))).getPixel(5, 5),
                ((BitmapDrawable) photo.getDrawable()).getBitmap().getPixel(5, 5));
        assertEquals(array(gallery, "_photo_captions")[0],
                ((TextView) page(0).findViewById(R.id.photo_caption)).getText().toString());
        // Captions start shown.
        assertTrue(captionShown(0));

        // Hiding captions on page 0 and then jumping straight to page 2 without animation shows
        // that a newly made page takes the hidden state too.
        click(R.id.captions);
        ((PhotoViewPager) viewer.findViewById(R.id.pager)).setCurrentItem(2, false);
        idle();
        assertFalse(captionShown(2));
    }

    @Test
    public void theCaptionsItemHidesAndShowsCaptionsAndTheStateSurvivesRecreation() throws Exception {
        open(1);
        click(R.id.captions);
        // Opening at 1 keeps pages 0, 1 and 2 live, so the toggle must reach all three, not only
        // the selected one.
        assertFalse(captionShown(0) || captionShown(1) || captionShown(2));
        click(R.id.captions);
        assertTrue(captionShown(0) && captionShown(1) && captionShown(2));
        // Leaves captions hidden before recreating.
        click(R.id.captions);

        // Recreation rebuilds the activity and its pages from saved state, and the pages must come
        // back hidden.
        viewer = controller.recreate().get();
        idle();
        assertFalse(captionShown(0) || captionShown(1) || captionShown(2));
        // Three live pages again: the selected one and both of its neighbours.
        assertEquals(3, ((PhotoViewPager) viewer.findViewById(R.id.pager)).getChildCount());
        // The toggle must reach the restored pages too.
        click(R.id.captions);
        assertTrue(captionShown(0) && captionShown(1) && captionShown(2));
    }

    @Test
    public void shareCopiesThePhotoAndSendsItThroughFileProviderWrapper() throws Exception {
        open(1);
        click(R.id.share);
        Intent sent = chosen(viewer);
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        // The receiver is granted read access to the URI through the intent flag.
        assertTrue((sent.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        Uri stream = sent.getParcelableExtra(Intent.EXTRA_STREAM);
        // This authority, not the asset provider's, shows that the copy goes out through
        // FileProvider.
        assertEquals("com.Prisanex.Bullsavia.provider", stream.getAuthority());
        assertArrayEquals(asset(photo(1)), contentOf(stream));
        // The copy sits directly in the files folder under the URI's last path segment.
        File copy = new File(viewer.getFilesDir(), stream.getLastPathSegment());
        assertArrayEquals(asset(photo(1)), fileBytes(copy));

        // With no files folder to copy into, share offers nothing.
        File files = viewer.getFilesDir();
        // Replacing the files folder with a plain file of the same name leaves nowhere to copy to.
        assertTrue(copy.delete() && files.delete() && files.createNewFile());
        click(R.id.share);
        assertNull(chosen(viewer));
    }

    @Test
    public void setAsWallpaperCopiesToPicturesAndOffersItsMediaStoreRow() throws Exception {
        open(2);
        // Installed again after open so the test holds the store the wallpaper flow now uses.
        LegacyMediaStore media = LegacyMediaStore.install();
        shadowOf(viewer.getApplication()).grantPermissions(PERMISSION);
        // A second set finds wallpaper.jpg present and writes wallpaper1.jpg.
        for (String name : new String[] {"wallpaper.jpg", "wallpaper1.jpg"}) {
            click(R.id.set_as_wallpaper);
            Intent attach = chosen(viewer);
            assertEquals(Intent.ACTION_ATTACH_DATA, attach.getAction());
            assertEquals("image/*", attach.getType());
            File copy = wallpaperCopy(name);
            assertArrayEquals(asset(photo(2)), fileBytes(copy));
            // Each copy's absolute path is the latest row inserted.
            assertEquals(copy.getAbsolutePath(), media.paths.get(media.paths.size() - 1));
            // The offered data URI ends in that row's id, which equals the store's size after the
            // insert, e.g. 1 and then 2.
            assertEquals(String.valueOf(media.paths.size()), attach.getData().getLastPathSegment());
        }
    }

    @Test
    public void theWallpaperWaitsForTheStoragePermission() throws Exception {
        open(1);
        PermissionRules.wallpaperWaitsForThePermission(viewer, () -> click(R.id.set_as_wallpaper), asset(photo(1)));
    }

    @Test
    public void theWallpaperToastShowsOnceAndOnlyForThisScreensChange() throws Exception {
        open(0);
        PermissionRules.toastOnlyForOwnChange(viewer, () -> click(R.id.set_as_wallpaper));
    }

    @Test
    public void theLongPressMenuOnThePhotoSetsAndSharesIt() throws Exception {
        open(1);
        // A long press on page 1's photo gives the same two items as the grid: wallpaper (group
        // 1), then share (group 3).
        ContextMenuBuilder menu = contextMenu(page(1).findViewById(R.id.photo));
        assertEquals(2, menu.size());
        assertEquals(1, menu.getItem(0).getGroupId());
        assertEquals(3, menu.getItem(1).getGroupId());

        assertTrue(viewer.onContextItemSelected(menu.getItem(1)));
        Uri stream = chosen(viewer).getParcelableExtra(Intent.EXTRA_STREAM);
        assertArrayEquals(asset(photo(1)), contentOf(stream));

        shadowOf(viewer.getApplication()).grantPermissions(PERMISSION);
        assertTrue(viewer.onContextItemSelected(menu.getItem(0)));
        assertEquals(Intent.ACTION_ATTACH_DATA, chosen(viewer).getAction());
        assertArrayEquals(asset(photo(1)), fileBytes(wallpaperCopy("wallpaper.jpg")));
    }

    @Test
    public void aDeviceThatDisallowsWallpapersGetsNoWallpaperItemOrEntry() throws Exception {
        // Set before open so the activity sees the device's answer when it builds its menus.
        shadowOf(WallpaperManager.getInstance(app())).setIsSetWallpaperAllowed(false);
        open(0);
        RoboMenu options = new RoboMenu(viewer);
        // Builds the options menu into a fresh RoboMenu to see which items get added.
        viewer.onCreateOptionsMenu(options);
        assertNull(options.findItem(R.id.set_as_wallpaper));
        assertNotNull(options.findItem(R.id.captions));
        assertNotNull(options.findItem(R.id.share));
        ContextMenuBuilder menu = contextMenu(page(0).findViewById(R.id.photo));
        // Only share remains in the long-press menu.
        assertEquals(1, menu.size());
        assertEquals(3, menu.getItem(0).getGroupId());
    }
}
