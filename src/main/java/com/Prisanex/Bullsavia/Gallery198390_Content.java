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
 * Display a photo viewer screen for the Gallery template.
 * Hosts PhotoViewerFragment pages in a pager, starting at the position of the photo given as an extra
 * on the launching intent.
 * Expects an index parameter on the intent to identify which photo to display.
 */
public class Gallery198390_Content extends AndromoActivity implements ViewPager.OnPageChangeListener {
    /**
     * Request code for the storage permission request. It must equal the case 2 handled in
     * onRequestPermissionsResult, or a grant never goes on to set the wallpaper.
     */
    private int storageRequestCode;

    /**
     * Static, so one helper is shared by every instance of this activity.
     */
    private static AndromoActivity.ParentNavigationHelper navigationHelper = new AndromoActivity.ParentNavigationHelper();

    PhotoPagerAdapter pagerAdapter;
    PhotoViewPager viewPager;

    int pendingIndex = -1;

    private boolean restoreIndex = true;// should index position be preserved using the index_position intent extra?
    /**
     * Fixed when the activity is created. It decides both the wallpaper menu entries and whether
     * either wallpaper path does anything.
     */
    private boolean wallpaperAllowed = !FeatureFlags.isWallpaperDisabled();
    private boolean shareAllowed = true;
    private boolean captionsAllowed = true;

    /**
     * Shows the success toast only while a direct setStream call from this activity is in flight.
     * Clearing the flag keeps later wallpaper changes by other apps from showing it again.
     */
    final class WallpaperSetReceiver extends BroadcastReceiver {
        @Override
        public final void onReceive(Context context, Intent intent) {
            if (wallpaperSetPending) {
                Toast.makeText(context,R.string.wallpaper_set_successfully, Toast.LENGTH_LONG).show();
                wallpaperSetPending = false;
            }
        }
    }
    /**
     * Registered in onCreate and unregistered in onDestroy; the two calls must stay paired.
     */
    private final BroadcastReceiver wallpaperReceiver = new WallpaperSetReceiver();
    private boolean wallpaperSetPending = false;
    /**
     * Only a starting value; onCreate overwrites it from saved state or from captionsAllowed.
     */
    private boolean captionsVisible = captionsAllowed;
    /**
     * Stays null until onCreate and is handed to every page built by getItem.
     */
    private BitmapCache photoCache = null;

    /**
     * Pager adapter for loading PhotoViewerFragment layouts in a ViewPager.
     * Keeps weak references to the instantiated pages and clears them when pages are destroyed.
     */
    public final class PhotoPagerAdapter extends FragmentStatePagerAdapter {
        /**
         * Keyed by page position. Weak references keep the map from holding destroyed pages alive.
         */
        Map<Integer, WeakReference<Fragment>> fragmentCache = new HashMap<Integer, WeakReference<Fragment>>();

        public PhotoPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public final void destroyItem(ViewGroup container, int position, Object object) {
            super.destroyItem(container, position, object);
            // The entry stays in the map but is cleared, so ref.get() returns null and the caption
            // loop in onOptionsItemSelected skips this position.
            WeakReference<Fragment> ref = fragmentCache.get(position);
            if (ref != null) {
                ref.clear();
            }
        }

        @Override
        public final int getCount() {
            // Read from resources on each call. The titles and captions arrays must be at least
            // this long, because getItem indexes all three arrays with the same position.
            return getResources().getStringArray(R.array.Gallery198390_photo_files).length;
        }

        @Override
        public final Fragment getItem(int position) {
            Resources res = getResources();
            if (res != null) {
                String[] assets = res.getStringArray(R.array.Gallery198390_photo_files);
                String[] titles = res.getStringArray(R.array.Gallery198390_photo_titles);
                String[] captions = res.getStringArray(R.array.Gallery198390_photo_captions);
                if (assets != null && titles != null && captions != null) {
                    // The folder prefix must match the one in getPhotoAssetPath, or sharing and
                    // wallpaper would use a different file than the one shown.
                    return PhotoViewerFragment.newInstance(
                            "Gallery198390/gallery_4/" + assets[position],
                            titles[position],
                            captions[position],
                            captionsVisible,
                            photoCache);
                }
            }
            // Returned only when resources or one of the arrays is unavailable.
            return null;
        }

        @Override
        public final Object instantiateItem(ViewGroup container, int position) {
            // The pager base class returns the page already created for this position, or builds
            // one through getItem.
            Object obj = super.instantiateItem(container, position);
            if (null != obj) {
                PhotoViewerFragment frag = (PhotoViewerFragment)obj;
                // Replaces any older reference for this position, so the map holds at most one
                // page per position.
                WeakReference<Fragment> ref = fragmentCache.get(position);
                if (ref != null) {
                    ref.clear();
                }
                fragmentCache.put(position, new WeakReference<Fragment>(frag));
            }
            return obj;
        }
    }

    @Override
    public final void onPageScrollStateChanged(int state) {
        // scroll state changes need no handling
    }

    /**
     * Keep the captions of the current and the next page in sync while scrolling between pages.
     */
    @Override
    public final void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // During a swipe the next page is partly on screen, so both pages get the state. For the
        // last page, position + 1 is out of range and updatePageCaptions ignores it.
        updatePageCaptions(position, captionsVisible, false);
        updatePageCaptions(position + 1, captionsVisible, false);
    }

    /**
     * Apply the caption state to the newly selected page.
     */
    @Override
    public final void onPageSelected(int position) {
        viewPager.currentPageView = null; // forget the pending page
        updatePageCaptions(position, captionsVisible, false);
    }

    /**
     * Copy a photo from the app assets directory to a public storage location, then return
     * the URI.
     * If no target path can be determined the returned URI will be null.
     * Generates a default filename if the asset has no filename, and generates a unique
     * increment-filename if multiple copies of the asset are saved to the same directory.
     * @param index index of the image in the list of photo assets to copy
     * @return the URI of the target file, or null if there is no photo or target path.
     */
    private Uri copyImageToStorage(int index, boolean wallpaper) {
        // Flow: asset path, then target name, then a free file in Pictures/Wallpaper, then copy,
        // then a media scan broadcast.
        File targetFile = null;
        Uri targetUri = null;
        String assetPath = getPhotoAssetPath(index);
        if (assetPath != "") {
            Uri pathUri = Uri.parse(assetPath);
            if (pathUri != null) {
                String filename = pathUri.getLastPathSegment();
                String extension = filename.substring(filename.lastIndexOf("."));
                if (wallpaper) {
                    if (filename != null && !"".equals(filename)) {
                        extension = filename.substring(filename.lastIndexOf("."));
                    } else {
                        extension = ".jpg";
                    }
                    // Wallpaper copies always get the base name "wallpaper". Repeated sets
                    // therefore produce wallpaper.jpg, wallpaper1.jpg, wallpaper2.jpg and so on.
                    filename = "wallpaper";
                } else {
                    if (filename == null || "".equals(filename)) {
                        filename = "image";
                        extension = ".jpg";
                    }
                }
                File storageDir;
                // API 8 added getExternalStoragePublicDirectory; older builds put the Pictures
                // path together by hand.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
                    storageDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                            File.separator + "Wallpaper");
                } else {
                    storageDir = new File(Environment.getExternalStorageDirectory() + File.separator + "Pictures" + File.separator + "Wallpaper");
                }
                if (!storageDir.exists()) {
                    storageDir.mkdirs();
                }
                String storageDirectory = storageDir.getAbsolutePath();
                if (storageDirectory != null) {
                    String targetPath = findFreeFilePath(storageDirectory, filename, extension);
                    if (targetPath != null) {
                        targetUri = Uri.parse(targetPath);
                        if (targetUri != null) {
                            targetFile = new File(targetUri.getPath());
                        }
                    }
                }
                if (targetFile != null) {
                    try {
                        copyAssetToFile(getResources().getAssets().openFd(assetPath), targetFile);
                        // Tells the media scanner about the new file so gallery apps can list it.
                        sendBroadcast(new Intent(
                                Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, targetUri
                        ));
                    } catch (IOException e) {
                        e.printStackTrace();
                        targetFile.delete();
                        Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                    }
                }
            }
        }
        return targetUri;
    }

    /**
     * Create a system media store record for the specified copied photo resource.
     * Queries for an existing media store entry with the same name/path.
     * Returns the existing URI, or inserts a new record to create one if needed.
     * If the requested file can't be found, returns null instead.
     * @param aContext the application Context
     * @param aFile the File to query or insert
     * @return the existing or newly created URI associated with the provided media store entry, or null if file is missing.
     */
    private static Uri insertIntoMediaStore(Context aContext, File aFile) {
        Uri aResult = null;
        // Looks up an existing record by its DATA column, which holds the absolute file path.
        String aPath = aFile.getAbsolutePath();
        // look for the path among existing records, and if we find it get the URI.
        Cursor existing = aContext.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[] { MediaStore.Images.Media._ID }, MediaStore.Images.Media.DATA + "=? ", new String[] { aPath}, null);
        if (null != existing && existing.moveToFirst()) {
            int id = existing.getInt(existing.getColumnIndex(MediaStore.Images.Media._ID));
            // For example, id 42 gives EXTERNAL_CONTENT_URI with "/42" appended.
            aResult = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(id));
        } else {
            // create a new record if we can't find one
            // return no URI if the file isn't found to prevent MediaStore from generating a fake one.
            if (aFile.exists()) {
                // Only the path is set; the provider fills in the rest of the record.
                ContentValues values = new ContentValues();
                values.put(MediaStore.Images.Media.DATA, aPath);

                // If the query still didn't return a content URI, we have to insert the
                // file into the content provider, since it's not already there.
                aResult = aContext.getContentResolver().insert( MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            }
        }
        if (existing != null) {
            existing.close();
        }
        return aResult;
    }

    /**
     * Generate numbered filepaths in the specified directory until a free
     * filename is identified.
     * @param directory the directory to save the file into
     * @param root the first part of the filename
     * @param ending the extension of the filename
     * @return a full filepath, including a URI-file:-prefix, for the first non-existing file.
     */
    private static String findFreeFilePath(String directory, String root, String ending) {
        // Example with root "wallpaper" and ending ".jpg": it tries wallpaper.jpg, then
        // wallpaper1.jpg, wallpaper2.jpg, and stops at the first name that does not exist.
        String filename = root + ending;
        File photoFile = new File(directory, filename);
        int index = 0;
        while (photoFile.exists()) {
            index++;
            filename = root + index + ending;
            photoFile = new File(directory, filename);
        }
        return "file://" + directory + File.separator + filename;
    }

    /**
     * Show feedback if there is no permission, including a button to allow permissions in order to
     * save the photo.
     * Otherwise, set the current photo as wallpaper.
     */
    private void ensureStoragePermission() {
        // Must match the case in onRequestPermissionsResult; the direct request below passes the
        // same value, 2.
        storageRequestCode = 2;
        // When permission is already granted, the wallpaper is set at once. Otherwise it is set
        // only after onRequestPermissionsResult reports a grant.
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Explain to the user asynchronously -- don't block
                // this thread waiting for the user's response! After the user
                // sees the explanation, try again to request the permission.
                showPermissionRationale(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // Cancel shares this listener, so only the positive button leads to a
                        // request.
                        if (which == DialogInterface.BUTTON_POSITIVE) {
                            ActivityCompat.requestPermissions(Gallery198390_Content.this,
                                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                    storageRequestCode);
                        }
                    }
                });
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 2);
            }
        } else {
            setWallpaperFromAsset(viewPager.getCurrentItem());
        }
    }

    /**
     * The range check lets callers pass position + 1 or -1 freely. instantiateItem may create the
     * page if it does not exist yet.
     */
    private void updatePageCaptions(int index, boolean visible, boolean animated) {
        if (index >= 0 && index < pagerAdapter.getCount()) {
            PhotoViewerFragment photo = (PhotoViewerFragment) pagerAdapter.instantiateItem(viewPager, index);
            if (photo != null) {
                photo.setCaptionVisible(visible, animated);
            }
        }
    }

    /**
     * Copy an asset file to a writable location as a File.
     * @param assetFileDescriptor the descriptor of the asset to copy
     * @param targetFile the location to write to.
     */
    private static void copyAssetToFile(AssetFileDescriptor assetFileDescriptor, File targetFile) throws IOException {
        OutputStream out = null;
        InputStream in = null;
        try {
            // Copies in 8 KB chunks until read returns -1.
            byte[] buffer = new byte[8192];
            in = new BufferedInputStream(assetFileDescriptor.createInputStream());
            out = new BufferedOutputStream(new FileOutputStream(targetFile));
            int count;
            while ( (count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
        } catch (IOException e) {
            e.printStackTrace();
            // Rethrown so copyImageToStorage skips the media scan broadcast.
            throw e;
        } finally {
            try {
                if (null != in) {
                    in.close();
                }
                if (null != out) {
                    out.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
                throw e;
            }
        }
    }

    /**
     * Display a prompt with OK and Cancel buttons, both reporting to the given listener.
     */
    private void showPermissionRationale(String message, DialogInterface.OnClickListener onClick) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onClick)
                .setNegativeButton(android.R.string.cancel, onClick)
                .create()
                .show();
    }

    /**
     * Copies the asset into the app's private files folder so a content URI can be handed to the
     * receiving app.
     */
    private Intent createShareIntent(int indexOfPhoto) {
        Intent sendIntent = null;
        if (shareAllowed) {
            sendIntent = new Intent(Intent.ACTION_SEND);
            sendIntent.setType("image/*");

            // store file to internal storage for sharing, so we can get a content URI out
            String assetPath = getPhotoAssetPath(indexOfPhoto);
            if (assetPath != "") {
                // InternalStorage
                String photoPath = assetPath;

                // The extension keeps its dot, e.g. ".../photo.png" gives ".png".
                String extension = photoPath.substring(photoPath.lastIndexOf("."));
                // Each share writes a new time-named file; this method never deletes earlier
                // copies.
                String filename = "" + System.currentTimeMillis() + extension;

                File targetFile = new File(this.getFilesDir(), filename);

                try (InputStream is = this.getAssets().open(assetPath); FileOutputStream os = new FileOutputStream(targetFile)) {
                    int bytesRead = -1;
                    byte[] buffer = new byte[1024];

                    // Stops when read returns 0 or -1.
                    while (0 < (bytesRead = is.read(buffer, 0, buffer.length))) {
                        os.write(buffer, 0, bytesRead);
                    }

                    Uri contentUri = null;
                    Context ctx = getApplicationContext();
                    // The authority is the package name plus ".provider", e.g.
                    // com.Prisanex.Bullsavia.provider.
                    contentUri = FileProviderWrapper.getUriForFile(ctx, ctx.getPackageName() + ".provider", targetFile);
                    // Lets the receiving app read the content URI without any storage permission
                    // of its own.
                    sendIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    sendIntent.putExtra(Intent.EXTRA_STREAM, contentUri);
                } catch (Exception e) {
                    // Any failure, from copying or from the provider, yields null, and callers
                    // then start nothing.
                    sendIntent = null;
                }
            } else {
                sendIntent = null;
            }
        }
        return sendIntent;
    }

    /**
     * Returns null when sharing is off or the intent could not be built; both callers check for
     * null before startActivity.
     */
    private Intent createShareChooser(int indexOfPhoto) {
        if (shareAllowed) {
            Intent chooser = createShareIntent(indexOfPhoto);
            if (chooser != null) {
                return Intent.createChooser(chooser, getString(R.string.share_using));
            }
        }
        return null;
    }

    /**
     * Returns an empty string rather than null when the index is out of range or the entry is
     * empty.
     */
    private String getPhotoAssetPath(int indexOfPhoto) {
        String photoPath = null;
        String[] assets = getResources().getStringArray(R.array.Gallery198390_photo_files);

        if (indexOfPhoto >= 0 && indexOfPhoto < assets.length) {
            if (!"".equals(assets[indexOfPhoto])) {
                photoPath = "Gallery198390/gallery_4/" + assets[indexOfPhoto];
            }
        }
        if (photoPath == null) {
            photoPath = "";
        }
        return photoPath;
    }

    private void setWallpaperFromAsset(int indexOfPhoto) {
        if (wallpaperAllowed) {
            // This path writes the asset straight to WallpaperManager, and the receiver's toast
            // reports success.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD && !WallpaperCompat.prefersChooser()) {
                // before Gingerbread
                String assetPath = getPhotoAssetPath(indexOfPhoto);
                if (assetPath != "") {
                    try (InputStream is = getResources().getAssets().open(assetPath)) {
                        // Set before setStream so the WALLPAPER_CHANGED broadcast it triggers
                        // finds the flag already true.
                        wallpaperSetPending = true;
                        WallpaperManager.getInstance(this).setStream(is);
                        getActivityTitleForAnalytics();
                    } catch (IOException e) {
                        // Reset on failure so a later, unrelated wallpaper change shows no toast.
                        wallpaperSetPending = false;
                        Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                    }
                }
            } else {
                setAsWallpaper(indexOfPhoto);
            }
        }
    }

    // Gingerbread and later: copy the photo to storage, register it with the media store and offer a chooser
    private void setAsWallpaper(int indexOfPhoto) {
        // From Gingerbread on: copy to public storage, get a media store URI, and let the user
        // choose the app that sets the wallpaper.
        if (wallpaperAllowed) {
            String assetPath;
            assetPath = getPhotoAssetPath(indexOfPhoto);
            if (assetPath != "") {
                // wallpaperAllowed is always true inside this block, so the copy is always named
                // "wallpaper".
                Uri photoUri = copyImageToStorage(indexOfPhoto, wallpaperAllowed);
                // ACTION_ATTACH_DATA receivers are given a media store content URI rather than a
                // file path.
                Uri contentUri = insertIntoMediaStore(this, new File(photoUri.getPath()));
                if (contentUri != null) {
                    Intent intent = new Intent(Intent.ACTION_ATTACH_DATA);
                    intent.setDataAndType(contentUri, "image/*");
                    intent.putExtra("mimeType", "image/*");
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    intent = Intent.createChooser(intent, getString(R.string.set_as_chooser_title));
                    // Needed because the chooser is started in its own task.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    getActivityTitleForAnalytics();
                    try {
                        // If no app handles the chooser, WallpaperCompat's fallback runs first;
                        // otherwise the asset is streamed straight to WallpaperManager.
                        startActivity(intent);
                    } catch (ActivityNotFoundException exc) {
                        // no activity to handle this, fall back to another way of setting the wallpaper
                        if (WallpaperCompat.hasFallback()) {
                            WallpaperCompat.startFallback(this);
                        } else {
                            try {
                                if (assetPath != "") {
                                    try (InputStream is = getResources().getAssets().open(assetPath)) {
                                        wallpaperSetPending = true;
                                        WallpaperManager.getInstance(this).setStream(is);
                                        getActivityTitleForAnalytics();
                                    } catch (IOException e) {
                                        wallpaperSetPending = false;
                                        Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                                    }
                                }
                            } catch (NullPointerException exc2) {

                            }
                        }
                    }
                }
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return (getString(R.string.Gallery198390_activity_title));
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Photo";
    }

    /**
     * Use the pinned detail style in place of the matching unpinned one.
     * @return the resource id of the detail overrides style.
     */
    @Override
    protected int getDetailOverridesResId() {
        // Maps each unpinned style to its pinned counterpart; any other style passes through
        // unchanged.
        int id = super.getDetailOverridesResId();
        if (id == R.style.DetailOverrides_UnpinnedWithBackgroundImage) {
            id = R.style.DetailOverrides_PinnedWithBackgroundImage;
        } else if (id == R.style.DetailOverrides_UnpinnedNoImage) {
            id = R.style.DetailOverrides_PinnedNoImage;
        }
        return id;
    }

    /**
     * Should this activity type change the status bar color locally?
     * @return Whether local window coloring should be performed.
     */
    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        String[] classNames = getResources().getStringArray(R.array.activity_000_classes);
        return classNames;
    }

    @Override
    protected boolean isDetailActivity() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        return navigationHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handle photo context menu selection.
     * @param item context menu item
     * @return true if option selected.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = viewPager.getCurrentItem();
        if (position != -1) {
            // Group ids match those added in onCreateContextMenu: 1 is wallpaper, 3 is share.
            // Group 2 is consumed without any action.
            switch (item.getGroupId()) {
                case 1:
                    // Wallpaper
                    if (wallpaperAllowed) {
                        ensureStoragePermission();
                    }
                    return true;
                case 2:
                    return true;
                case 3:
                    // Share
                    if (shareAllowed) {
                        Intent intent = createShareChooser(position);
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    return true;
            }
        }
        return super.onContextItemSelected(item);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Captions come from "CaptionState" when saved state exists, defaulting to shown if the
        // key is missing. A fresh launch uses captionsAllowed.
        super.onCreate(savedInstanceState);
        // Allow the activity title bar text to be set by a template-specific resource
        setToolbarTitle(R.string.Gallery198390_activity_title);

        // Initialize optional UI element visibility
        captionsVisible = (savedInstanceState != null) ? savedInstanceState.getBoolean("CaptionState", true) : captionsAllowed;

        // Must happen before setAdapter, so the first pages built by getItem receive a non-null
        // cache.
        photoCache = BitmapCache.getInstance(this);

        // Configure to listen for wallpaper set results, for legacy workflow
        IntentFilter wallpaperFilter = new IntentFilter(Intent.ACTION_WALLPAPER_CHANGED);
        // Unregistering in onDestroy throws if registration never happened, so this call must not
        // become conditional.
        registerReceiver(wallpaperReceiver, wallpaperFilter);

        // Create a new pager for the gallery, with margin and adapter
        pagerAdapter = new PhotoPagerAdapter(getSupportFragmentManager());
        viewPager = (PhotoViewPager)findViewById(R.id.pager);
        // 16 dp converted to pixels; at a density of 2.0 this is 32 px.
        viewPager.setPageMargin((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, getResources().getDisplayMetrics()));
        viewPager.setAdapter(pagerAdapter);
        // Page callbacks keep captions in sync as pages scroll into view.
        viewPager.setOnPageChangeListener(this);

        // Restore the index from the launch intent
        if (restoreIndex && savedInstanceState == null) {
            int indexPosition = -1;
            Bundle extras = getIntent().getExtras();
            if (extras != null) {
                // A missing extra gives -1, and the pager stays on page 0.
                indexPosition = extras.getInt("index_position", -1);
            }
            if (indexPosition != -1) {
                // go to the specified position
                viewPager.setCurrentItem(indexPosition, false);
            }
        }
        AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout), AdPlacement.CONTENT);
    }

    /**
     * Create the photo context menu:
     * group 1 sets the wallpaper, group 3 shares the photo.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, view, menuInfo);
        menu.setHeaderTitle(R.string.photo_context_menu_title);
        if (wallpaperAllowed) {
            // Group ids 1 and 3 must match the cases in onContextItemSelected.
            menu.add(1, 0, 0, R.string.photo_context_menu_wallpaper);
        }
        if (shareAllowed) {
            menu.add(3, 0, 0, R.string.photo_context_menu_share);
        }
    }

    /**
     * Inflate and configure the permanent set of top-bar action buttons.
     * @param menu menu instance available to inflate
     * @return the result of the superclass.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Items are removed after inflation, so the menu resource must define both captions and
        // set_as_wallpaper.
        getMenuInflater().inflate(R.menu.photo_viewer_options_menu, menu);

        // disable items
        if (menu != null) {
            if (!captionsAllowed) {
                menu.removeItem(R.id.captions);
            }
            if (!wallpaperAllowed) {
                menu.removeItem(R.id.set_as_wallpaper);
            }
        }

        // add items
        if (shareAllowed) {
            // Added in code with id R.id.share so onOptionsItemSelected handles it like an
            // inflated item.
            MenuItem shareItem = menu.add(0, R.id.share, 0, R.string.options_menu_share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout), AdPlacement.CONTENT);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in onCreate.
        unregisterReceiver(wallpaperReceiver);
    }

    /**
     * Respond to menu items that apply to all fragments
     * @param item menu option selected
     * @return True if a menu item was handled, False otherwise
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;

        int id = item.getItemId();
        switch(id) {
            case R.id.captions:
                // Only the current page animates. Other live pages switch instantly, and destroyed
                // pages pick up captionsVisible when getItem rebuilds them.
                captionsVisible = !captionsVisible;
                int current = viewPager.getCurrentItem();
                updatePageCaptions(current, captionsVisible, true);
                for (int i = 0; i < pagerAdapter.getCount(); i++) {
                    // only pages that are still instantiated are updated
                    Fragment fragment = null;
                    WeakReference<Fragment> ref = pagerAdapter.fragmentCache.get(i);
                    if (ref != null) {
                        fragment = ref.get();
                    }
                    PhotoViewerFragment page = (PhotoViewerFragment) fragment;
                    if (i != current && page != null) {
                        page.setCaptionVisible(captionsVisible, false);
                    }
                }
                result = true;
                break;
            case R.id.set_as_wallpaper:
                ensureStoragePermission();
                result = true;
                break;
            case R.id.share:
                Intent shareChooser = createShareChooser(viewPager.getCurrentItem());
                if (shareChooser != null) {
                    startActivity(shareChooser);
                }
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            // Matches storageRequestCode. A cancelled request delivers empty arrays and does
            // nothing.
            case 2: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setWallpaperFromAsset(viewPager.getCurrentItem());
                }
                return;
            }

            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            // Same key and default as onCreate and onSaveInstanceState.
            captionsVisible = savedInstanceState.getBoolean("CaptionState", true);
        }

        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Save layout state in a bundle.
     * @param outState bundle to store data in
     * @see AndromoActivity#onSaveInstanceState(Bundle)
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (outState != null) {
            // The key must match the one read in onCreate and onRestoreInstanceState.
            outState.putBoolean("CaptionState", captionsVisible);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.photo_main);
    }
}
