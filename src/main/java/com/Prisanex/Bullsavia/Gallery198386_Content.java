/*
 * A photo pager for one gallery. Photo files, titles and captions come from three parallel string
 * arrays, with the files under PHOTO_FOLDER in the assets, and each page is a PhotoViewerFragment
 * built from them with the shared BitmapCache. The captions toggle lives in captionsVisible; it is
 * saved across recreation and pushed to live pages through the adapter's weak map. Setting a
 * wallpaper first passes a storage permission check. The photo then either streams straight to
 * WallpaperManager, whose broadcast wallpaperPending ties to the success toast, or is copied to
 * Pictures and offered to other apps. Sharing copies the asset to private files and sends it as a
 * content URI.
 */
package com.Prisanex.Bullsavia;

import android.Manifest;
import android.app.WallpaperManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.Prisanex.Bullsavia.ads.AdPlacement;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

/**
 * Photo viewer of gallery 198386: pages through its photos, each with title and caption, and
 * shares a photo or sets it as wallpaper.
 */
public class Gallery198386_Content extends AndromoActivity implements ViewPager.OnPageChangeListener {
    /**
     * Request code that onRequestPermissionsResult matches to tell this storage request from
     * others.
     */
    private static final int PERMISSION_FILE_REQUEST = 2;
    /**
     * Asset folder prefix; getPhotoPath appends a name from the photo_files array, so "name.jpg"
     * becomes "Gallery198386/gallery_2/name.jpg".
     */
    private static final String PHOTO_FOLDER = "Gallery198386/gallery_2/";
    /**
     * Static and shared by all instances; the helper has no fields.
     */
    private static AndromoActivity.ParentNavigationHelper navigationHelper = new AndromoActivity.ParentNavigationHelper();

    PhotoViewPager pager;
    PhotoPagerAdapter pagerAdapter;
    /**
     * Decided once per instance, when the object is constructed; menus and wallpaper calls all
     * read this copy.
     */
    private boolean wallpaperEnabled = !FeatureFlags.isWallpaperDisabled();
    private boolean shareEnabled = true;
    private boolean captionsEnabled = true;
    /**
     * Starts from captionsEnabled and is replaced by the saved value in onCreate and
     * onRestoreInstanceState.
     */
    private boolean captionsVisible = captionsEnabled;
    /**
     * Set only by setWallpaperStream; read and cleared by WallpaperSetReceiver.
     */
    private boolean wallpaperPending = false;
    private final BroadcastReceiver wallpaperReceiver = new WallpaperSetReceiver();
    /**
     * Filled in onCreate before the adapter is created, since getItem hands it to every new page.
     */
    private BitmapCache cache = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Gallery198386_activity_title);
        // A saved state without the key counts as captions shown; a fresh start uses
        // captionsEnabled.
        captionsVisible = savedInstanceState != null ? savedInstanceState.getBoolean("CaptionState", true) : captionsEnabled;
        cache = BitmapCache.getInstance(this);
        // Registered here and unregistered in onDestroy; the two calls must stay paired.
        registerReceiver(wallpaperReceiver, new IntentFilter(Intent.ACTION_WALLPAPER_CHANGED));
        pagerAdapter = new PhotoPagerAdapter(getSupportFragmentManager());
        pager = (PhotoViewPager) findViewById(R.id.pager);
        // Converts 16 dp to pixels for the gap between pages, for example 32 px on a density-2
        // screen.
        pager.setPageMargin((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, getResources().getDisplayMetrics()));
        pager.setAdapter(pagerAdapter);
        pager.setOnPageChangeListener(this);
        // A missing index_position extra leaves the pager on its first page. A recreated pager
        // restores its own page.
        Bundle extras = getIntent().getExtras();
        int position = extras != null ? extras.getInt("index_position", -1) : -1;
        if (position != -1 && savedInstanceState == null) {
            // false jumps straight to the page without the scroll animation.
            pager.setCurrentItem(position, false);
        }
        // The banner goes into contentAdLayout from photo_main; onDelayedAdLoad repeats this call
        // when a delayed load is due.
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdPlacement.CONTENT);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Uses the same key that onCreate and onRestoreInstanceState read back, so the caption
        // choice survives recreation.
        outState.putBoolean("CaptionState", captionsVisible);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Repeats the read done in onCreate; the key and the default must match it.
        captionsVisible = savedInstanceState.getBoolean("CaptionState", true);
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregistering a receiver that is not registered throws IllegalArgumentException, which
        // is why this call depends on the registration in onCreate.
        unregisterReceiver(wallpaperReceiver);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdPlacement.CONTENT);
    }

    @Override
    protected int getDetailOverridesResId() {
        // Unpinned detail styles are swapped for their pinned counterparts.
        int resId = super.getDetailOverridesResId();
        // The base class returns DetailOverrides_UnpinnedNoImage, so this screen runs with
        // DetailOverrides_PinnedNoImage; any other style passes through unchanged.
        if (resId == R.style.DetailOverrides_UnpinnedWithBackgroundImage) {
            resId = R.style.DetailOverrides_PinnedWithBackgroundImage;
        } else if (resId == R.style.DetailOverrides_UnpinnedNoImage) {
            resId = R.style.DetailOverrides_PinnedNoImage;
        }
        return resId;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Gallery198386_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Photo";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The parent comes from the activity_000_classes array, and the first name there that
        // loads becomes the Up target.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        // "material" is passed as it stands; the answer depends only on the parent names
        // resolving.
        return navigationHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.photo_main);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.photo_viewer_options_menu, menu);
        // The menu resource supplies the captions and wallpaper items, which are removed when
        // their feature is off; share is added in code as an always-visible action.
        if (!captionsEnabled) {
            menu.removeItem(R.id.captions);
        }
        if (!wallpaperEnabled) {
            menu.removeItem(R.id.set_as_wallpaper);
        }
        if (shareEnabled) {
            MenuItem shareItem = menu.add(0, R.id.share, 0, R.string.options_menu_share);
            shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            shareItem.setIcon(R.drawable.ic_share_black_24dp);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.captions:
                // The current page animates, the other live pages switch at once, and pages
                // created later read captionsVisible in getItem.
                captionsVisible = !captionsVisible;
                int current = pager.getCurrentItem();
                updatePageCaption(current, captionsVisible, true);
                for (Map.Entry<Integer, WeakReference<Fragment>> entry : pagerAdapter.fragments.entrySet()) {
                    PhotoViewerFragment page = (PhotoViewerFragment) entry.getValue().get();
                    // A page whose weak reference has been cleared yields null and is passed over.
                    if (entry.getKey() != current && page != null) {
                        page.setCaptionVisible(captionsVisible, false);
                    }
                }
                return true;
            case R.id.set_as_wallpaper:
                // The wallpaper is set at once or after the permission result, depending on what
                // checkStoragePermission finds.
                checkStoragePermission();
                return true;
            case R.id.share:
                startShareChooser(pager.getCurrentItem());
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, view, menuInfo);
        menu.setHeaderTitle(R.string.photo_context_menu_title);
        // Group 1 sets the wallpaper and group 3 shares, as in onContextItemSelected.
        if (wallpaperEnabled) {
            // All item ids are 0, so only the group tells the choices apart.
            menu.add(1, 0, 0, R.string.photo_context_menu_wallpaper);
        }
        if (shareEnabled) {
            menu.add(3, 0, 0, R.string.photo_context_menu_share);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        switch (item.getGroupId()) {
            case 1:
                if (wallpaperEnabled) {
                    checkStoragePermission();
                }
                return true;
            case 3:
                startShareChooser(pager.getCurrentItem());
                return true;
            default:
                return super.onContextItemSelected(item);
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // Two pages are on screen during a swipe; both get the caption state.
        updatePageCaption(position, captionsVisible, false);
        updatePageCaption(position + 1, captionsVisible, false);
    }

    @Override
    public void onPageSelected(int position) {
        pager.currentPageView = null;
        updatePageCaption(position, captionsVisible, false);
    }

    /**
     * instantiateItem returns the live fragment for a position or creates one, so this call can
     * build a neighbouring page ahead of time and record it in the adapter's map.
     */
    private void updatePageCaption(int position, boolean visible, boolean animate) {
        // Positions outside the gallery, such as position + 1 on the last page, are ignored.
        if (position >= 0 && position < pagerAdapter.getCount()) {
            ((PhotoViewerFragment) pagerAdapter.instantiateItem(pager, position)).setCaptionVisible(visible, animate);
        }
    }

    private String getPhotoPath(int position) {
        String[] files = getResources().getStringArray(R.array.Gallery198386_photo_files);
        // Out-of-range positions and empty entries both give an empty path, which
        // attachAsWallpaper and startShareChooser check before doing anything.
        return position >= 0 && position < files.length && !files[position].isEmpty() ? PHOTO_FOLDER + files[position] : "";
    }

    /**
     * The wallpaper copy goes to the public Pictures folder, which needs the storage permission;
     * with it already granted the wallpaper is set at once.
     */
    private void checkStoragePermission() {
        // With the permission already held, the current page is set at once. The rationale dialog
        // appears only when the system reports that an explanation is due.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            setWallpaper(pager.getCurrentItem());
        } else if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            // OK and Cancel share this listener; only OK requests the permission.
            DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (which == DialogInterface.BUTTON_POSITIVE) {
                        ActivityCompat.requestPermissions(Gallery198386_Content.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, PERMISSION_FILE_REQUEST);
                    }
                }
            };
            // Cancel only closes the dialog, and no wallpaper is set.
            new AlertDialog.Builder(this).setMessage(getString(R.string.file_save_permission_request))
                    .setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener)
                    .create().show();
        } else {
            // The answer arrives in onRequestPermissionsResult under PERMISSION_FILE_REQUEST.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, PERMISSION_FILE_REQUEST);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only the storage request code is handled here. A denial, or an empty result array, does
        // nothing.
        if (requestCode != PERMISSION_FILE_REQUEST) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        } else if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            setWallpaper(pager.getCurrentItem());
        }
    }

    private void setWallpaper(int position) {
        // Also guards the permission-result path, which reaches here without going through the
        // menu checks.
        if (!wallpaperEnabled) {
            return;
        }
        // Below API 9, unless an app takes the photo through the chooser, the asset is set
        // directly; everything else goes through ATTACH_DATA.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD && !WallpaperCompat.prefersChooser()) {
            setWallpaperStream(getPhotoPath(position));
        } else {
            attachAsWallpaper(position);
        }
    }

    /**
     * The flag is set before setStream so the WALLPAPER_CHANGED broadcast that follows shows the
     * success toast, and cleared again on failure.
     */
    private void setWallpaperStream(String path) {
        // try-with-resources closes the asset stream after setStream returns or throws.
        try (InputStream input = getAssets().open(path)) {
            wallpaperPending = true;
            WallpaperManager.getInstance(this).setStream(input);
        } catch (IOException e) {
            wallpaperPending = false;
            Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Copies the photo to Pictures/Wallpaper, finds or inserts its MediaStore row and offers it
     * through the "set as" chooser; without a chooser target the wallpaper picker is tried, then
     * the asset is set directly.
     */
    private void attachAsWallpaper(int position) {
        // An empty path, meaning no photo at this position, ends the call with no message.
        String path = getPhotoPath(position);
        if (path.isEmpty()) {
            return;
        }
        // After a failed copy the file has been deleted, so no MediaStore row is inserted for it.
        Uri mediaUri = findOrInsertMediaUri(this, exportToPictures(path));
        if (mediaUri == null) {
            return;
        }
        Intent intent = new Intent(Intent.ACTION_ATTACH_DATA);
        intent.setDataAndType(mediaUri, "image/*");
        intent.putExtra("mimeType", "image/*");
        // Lets the chosen app open the media row through the URI permission granted with the
        // intent.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        Intent chooser = Intent.createChooser(intent, getString(R.string.set_as_chooser_title));
        chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            startActivity(chooser);
        } catch (ActivityNotFoundException e) {
            if (WallpaperCompat.hasFallback()) {
                WallpaperCompat.startFallback(this);
            } else {
                setWallpaperStream(path);
            }
        }
    }

    /**
     * Copies the asset to Pictures/Wallpaper as "wallpaper" with the asset's extension, numbered
     * when the name is taken, and asks the media scanner to index it. A failed copy is deleted
     * and the failure shown.
     */
    private File exportToPictures(String path) {
        File directory = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Wallpaper");
        // The result is not checked; if the folder cannot be made, the copy fails and is caught
        // below.
        directory.mkdirs();
        // The extension includes its dot: "name.jpg" gives ".jpg". The path must contain a dot, or
        // lastIndexOf returns -1 and substring throws.
        String extension = path.substring(path.lastIndexOf("."));
        File file = new File(directory, "wallpaper" + extension);
        // Tries names in order, wallpaper.jpg, then wallpaper1.jpg, wallpaper2.jpg, until one is
        // free.
        for (int i = 1; file.exists(); i++) {
            file = new File(directory, "wallpaper" + i + extension);
        }
        try {
            copyStream(getAssets().openFd(path), file);
            // Asks the media scanner to index the copy so that MediaStore queries can find it.
            sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(file)));
        } catch (IOException e) {
            e.printStackTrace();
            file.delete();
            Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
        }
        // The File is returned whether or not the copy worked.
        return file;
    }

    /**
     * The MediaStore row whose DATA column is the file's path; a row is inserted for a file that
     * exists and has none. Null when there is neither.
     */
    private static Uri findOrInsertMediaUri(Context context, File file) {
        String path = file.getAbsolutePath();
        Cursor cursor = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Images.Media._ID}, MediaStore.Images.Media.DATA + "=? ", new String[]{path}, null);
        // -1 stands for no matching row, and a null cursor counts the same way.
        int id = cursor != null && cursor.moveToFirst() ? cursor.getInt(0) : -1;
        if (cursor != null) {
            cursor.close();
        }
        if (id != -1) {
            // A row id of 42 gives EXTERNAL_CONTENT_URI with "/42" appended.
            return Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(id));
        }
        if (!file.exists()) {
            return null;
        }
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DATA, path);
        // Only the DATA path is set; insert can return null, which attachAsWallpaper treats as no
        // URI.
        return context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
    }

    private static void copyStream(AssetFileDescriptor source, File file) throws IOException {
        // Callers get the descriptor from openFd, which works only for assets stored uncompressed
        // and otherwise throws an IOException that they catch.
        InputStream input = new BufferedInputStream(source.createInputStream());
        OutputStream output = null;
        try {
            output = new BufferedOutputStream(new FileOutputStream(file));
            // Copies in 8 KB chunks; the last read can be shorter, so only the bytes actually read
            // are written.
            byte[] buffer = new byte[8192];
            for (int read = input.read(buffer); read != -1; read = input.read(buffer)) {
                output.write(buffer, 0, read);
            }
        } finally {
            // Both streams close even when the copy throws; closing the buffered output flushes
            // its remaining bytes into the file.
            input.close();
            if (output != null) {
                output.close();
            }
        }
    }

    /**
     * Copies the photo into the app's files folder under a millisecond-timestamp name and shares
     * it through FileProviderWrapper; a failed copy shares nothing.
     */
    private void startShareChooser(int position) {
        String path = getPhotoPath(position);
        if (!shareEnabled || path.isEmpty()) {
            return;
        }
        // Names the copy by the current time in milliseconds plus the asset's extension, so a
        // timestamp of 123456 gives 123456.jpg.
        File file = new File(getFilesDir(), System.currentTimeMillis() + path.substring(path.lastIndexOf(".")));
        try {
            copyStream(getAssets().openFd(path), file);
        } catch (IOException e) {
            // A failed copy returns here with no message, unlike the wallpaper path.
            return;
        }
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("image/*");
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // The authority is the package name plus ".provider", and it must match the provider
        // declared for the app.
        intent.putExtra(Intent.EXTRA_STREAM, FileProviderWrapper.getUriForFile(getApplicationContext(), getPackageName() + ".provider", file));
        startActivity(Intent.createChooser(intent, getString(R.string.share_using)));
    }

    /**
     * Keeps weak references to the live pages by position, so the caption switch reaches them
     * without keeping destroyed pages alive.
     */
    public final class PhotoPagerAdapter extends FragmentStatePagerAdapter {
        /**
         * Keyed by position; instantiateItem adds entries and destroyItem removes them, so the map
         * follows the live pages.
         */
        Map<Integer, WeakReference<Fragment>> fragments = new HashMap<Integer, WeakReference<Fragment>>();

        public PhotoPagerAdapter(FragmentManager manager) {
            super(manager);
        }

        @Override
        public int getCount() {
            // The files array sets the page count; the titles and captions arrays must be at least
            // as long, or getItem throws for the later positions.
            return getResources().getStringArray(R.array.Gallery198386_photo_files).length;
        }

        @Override
        public Fragment getItem(int position) {
            Resources resources = getResources();
            String[] titles = resources.getStringArray(R.array.Gallery198386_photo_titles);
            String[] captions = resources.getStringArray(R.array.Gallery198386_photo_captions);
            // captionsVisible is read when the page is created, so new pages start with the
            // current caption choice.
            return PhotoViewerFragment.newInstance(getPhotoPath(position), titles[position], captions[position], captionsVisible, cache);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            Object item = super.instantiateItem(container, position);
            // put replaces any older entry for the same position.
            fragments.put(position, new WeakReference<Fragment>((Fragment) item));
            return item;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            super.destroyItem(container, position, object);
            // Removing the entry keeps the caption loop from reaching pages that have been
            // destroyed.
            fragments.remove(position);
        }
    }

    /**
     * Shows the success toast once, and only for a change this screen started.
     */
    final class WallpaperSetReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // WALLPAPER_CHANGED broadcasts that arrive while nothing is pending, such as changes
            // made by other apps, are ignored.
            if (wallpaperPending) {
                Toast.makeText(context, R.string.wallpaper_set_successfully, Toast.LENGTH_LONG).show();
                wallpaperPending = false;
            }
        }
    }
}
