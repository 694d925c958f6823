/*
 * Shows the gallery's photos in a swipeable full-screen pager and lets the user toggle captions,
 * share a photo or set it as wallpaper. Photo asset names, titles and captions come from parallel
 * string arrays. PhotoPagerAdapter builds one PhotoViewerFragment per entry and keeps weak
 * references to the live ones so caption changes can reach them. Sharing copies the asset into
 * app-private storage and sends it as a FileProvider URI, while setting a wallpaper passes a
 * storage-permission check and then either offers a copy in Pictures/Wallpaper to a "set as"
 * chooser or streams the asset into WallpaperManager. The wallpaperPending flag links the direct
 * wallpaper paths to a broadcast receiver that confirms success, and caption visibility survives
 * recreation under the "CaptionState" key.
 */
package com.Prisanex.Bullsavia;

import android.app.WallpaperManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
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
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

public class Gallery198389_Content extends AndromoActivity implements ViewPager.OnPageChangeListener {
    /**
     * Static, so every instance of this activity shares one helper; isParentReachable asks it
     * whether the parent screen can be reached.
     */
    private static AndromoActivity.ParentNavigationHelper navHelper = new AndromoActivity.ParentNavigationHelper();
    int selectedIndex = -1;
    /**
     * When true, a fresh launch jumps to the page given by the "index_position" extra; a recreated
     * instance keeps the pager's own restored page.
     */
    private boolean restorePosition = true;
    /**
     * Read once per instance. When false, the wallpaper menu entries are removed or never added,
     * and both setWallpaper and attachAsWallpaper do nothing.
     */
    private boolean wallpaperEnabled = !FeatureFlags.isWallpaperDisabled();
    private boolean shareEnabled = true;
    private boolean captionsEnabled = true;
    /**
     * Registered in onCreate for WALLPAPER_CHANGED and unregistered in onDestroy.
     */
    private final BroadcastReceiver wallpaperChangedReceiver = new WallpaperSetReceiver();
    /**
     * Set to 2 by ensureStoragePermission; onRequestPermissionsResult matches the same literal 2,
     * so the two must stay equal.
     */
    private int storagePermissionRequestCode;
    /**
     * Set just before a wallpaper stream is written, so that the next WALLPAPER_CHANGED broadcast
     * produces a success toast; cleared on failure or after that toast.
     */
    private boolean wallpaperPending = false;
    /**
     * Current caption state. It is given to every fragment getItem creates and written out in
     * onSaveInstanceState.
     */
    private boolean captionsVisible = this.captionsEnabled;
    Gallery198389_Content.PhotoPagerAdapter pagerAdapter;
    PhotoViewPager viewPager;
    /**
     * Obtained in onCreate and passed to each new fragment, so all pages share one cache instance.
     */
    private BitmapCache photoCache = null;
    
    // Copies the photo asset into the public Pictures/Wallpaper folder and returns the new file's URI.
    private Uri copyToPictures(int position, boolean asWallpaper) {
        // getPhotoAssetPath returns the literal "" when the position has no file, and this
        // comparison skips that case.
        String assetPath = this.getPhotoAssetPath(position);
        File targetFile = null;
        Uri fileUri = null;
        if(assetPath != "") {
            Uri assetUri = Uri.parse(assetPath);
            if(assetUri != null) {
                String lastSegment = assetUri.getLastPathSegment();
                // The extension keeps its leading dot, so a last segment of "sunset.png" gives
                // ".png".
                String extension = lastSegment.substring(lastSegment.lastIndexOf("."));
                String fileExtension = extension;
                String baseName = lastSegment;
                // A wallpaper copy is renamed to "wallpaper" plus the original extension, for
                // example "wallpaper.png", which uniqueFileUri may turn into "wallpaper1.png".
                if(asWallpaper) {
                    if(lastSegment != null && !"".equals(lastSegment)) {
                        extension = lastSegment.substring(lastSegment.lastIndexOf("."));
                        fileExtension = extension;
                    } else {
                        fileExtension = ".jpg";
                    }

                    baseName = "wallpaper";
                } else {
                    fileExtension = extension;
                    baseName = lastSegment;
                    if(lastSegment == null || "".equals(lastSegment)) {
                        baseName = "image";
                        fileExtension = ".jpg";
                    }
                }

                File directory;
                // FROYO (API 8) added the public Pictures directory accessor; older releases build
                // the same Pictures/Wallpaper path by hand under the external storage root.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
                	directory = new File(Environment.getExternalStoragePublicDirectory(
           				 Environment.DIRECTORY_PICTURES), File.separator + "Wallpaper");
                } else {
                    directory = new File(Environment.getExternalStorageDirectory() + File.separator + "Pictures"
                    		+ File.separator + "Wallpaper");
                }

                if(!directory.exists()) {
                    // The result of mkdirs is ignored; if creation fails, the copy below throws
                    // and the failure is shown.
                    directory.mkdirs();
                }

                String targetPath = directory.getAbsolutePath();
                if(targetPath != null) {
                    targetPath = uniqueFileUri(targetPath, baseName, fileExtension);
                } else {
                    targetPath = null;
                }

                if(targetPath != null) {
                    fileUri = Uri.parse(targetPath);
                    if(fileUri != null) {
                        targetFile = new File(fileUri.getPath());
                    }
                } else {
                    fileUri = null;
                }

                if(targetFile != null) {
                    AssetManager assets = this.getResources().getAssets();

                    // A failed copy is logged, its partial file deleted and the failure shown. The URI
                    // is still returned, and the caller finds no file there.
                    try {
                        // openFd gives a descriptor for the asset packaged with the app, and
                        // copyAssetToFile writes its bytes to the target file.
                        copyAssetToFile(assets.openFd(assetPath), targetFile);
                        // Asks the media scanner to index the new file, so gallery apps and the
                        // MediaStore query in getMediaStoreUri can find it.
                        this.sendBroadcast(new Intent("android.intent.action.MEDIA_SCANNER_SCAN_FILE", fileUri));
                    } catch (IOException e) {
                        e.printStackTrace();
                        targetFile.delete();
                        Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                    }
                }

                return fileUri;
            }
        }

        return null;
    }

    // Looks up the file in the MediaStore, inserting it when it is not indexed yet.
    private static Uri getMediaStoreUri(Context context, File file) {
        String absolutePath = file.getAbsolutePath();
        ContentResolver resolver = context.getContentResolver();
        // Matches on the "_data" column, which holds the absolute file path.
        Cursor cursor = resolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[]{"_id"}, "_data=? ", new String[]{absolutePath}, null);
        if(cursor != null && cursor.moveToFirst()) {
            int id = cursor.getInt(cursor.getColumnIndex("_id"));
            cursor.close();
            // The row id is appended to the images content URI, so a row with id 42 gives that URI
            // followed by "/42".
            return Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(id));
        }
        if(cursor != null) {
            cursor.close();
        }
        // A missing file, for example after a failed copy, yields null, and attachAsWallpaper then
        // starts no chooser.
        if(!file.exists()) {
            return null;
        } else {
            ContentValues values = new ContentValues();
            values.put("_data", absolutePath);
            return resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        }
    }

    // Appends a counter to the name until no file with that name exists.
    private static String uniqueFileUri(String directory, String baseName, String extension) {
        String fileName = baseName + extension;
        File file = new File(directory, fileName);

        // The first check uses the bare name and the counter starts at 1: if wallpaper.jpg and
        // wallpaper1.jpg exist, the loop tries wallpaper1.jpg and then stops at wallpaper2.jpg.
        for(int counter = 1; file.exists(); ++counter) {
            fileName = baseName + counter + extension;
            file = new File(directory, fileName);
        }

        fileName = "file://" + directory + File.separator + fileName;
        return fileName;
    }

    /**
     * Runs the storage permission flow before a wallpaper is set. With the permission already held
     * it sets the current page at once; otherwise it shows a rationale dialog first when Android
     * asks for one, or requests directly, and onRequestPermissionsResult sets the wallpaper after
     * a grant.
     */
    private void ensureStoragePermission() {
        this.storagePermissionRequestCode = 2;
        if(ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            if(ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                String message = this.getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    public final void onClick(DialogInterface dialog, int which) {
                        // Both dialog buttons share this listener, so only the positive button
                        // leads to the request; cancel leaves the wallpaper unset.
                        if(which == DialogInterface.BUTTON_POSITIVE) {
                            ActivityCompat.requestPermissions(Gallery198389_Content.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Gallery198389_Content.this.storagePermissionRequestCode);
                        }

                    }
                };
                this.showPermissionRationale(message, listener);
            } else {
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, 2);
            }
        } else {
            this.setWallpaper(this.viewPager.getCurrentItem());
        }

    }

    /**
     * Pushes a caption state to the page at position. Out-of-range positions, such as position + 1
     * on the last page, are ignored. instantiateItem returns the fragment the adapter already
     * holds or creates one through getItem.
     */
    private void updateFragment(int position, boolean visible, boolean animate) {
        if(position >= 0 && position < this.pagerAdapter.getCount()) {
            PhotoViewerFragment fragment = (PhotoViewerFragment) this.pagerAdapter.instantiateItem(this.viewPager, position);
            if(fragment != null) {
                fragment.setCaptionVisible(visible, animate);
            }
        }

    }

    @Override
    public final void onPageScrollStateChanged(int state) {

    }

    @Override
    public final void onPageScrolled(int position, float offset, int offsetPixels) {
        // While a swipe is in progress the page at position and the one after it are both on
        // screen, so both get the current caption state without animation.
        updateFragment(position, captionsVisible, false);
        updateFragment(position + 1, captionsVisible, false);
    }

    @Override
    public final void onPageSelected(int position) {
        // Resets the pager's currentPageView before the newly selected page is synced to the
        // caption state.
        viewPager.currentPageView = null;
        updateFragment(position, captionsVisible, false);
    }

    /**
     * Streams the asset through an 8192-byte buffer until read returns -1. Both streams are closed
     * in the finally block, and an IOException from copying or closing is printed and rethrown, so
     * copyToPictures can delete the partial file and show its failure toast.
     */
    private static void copyAssetToFile(AssetFileDescriptor descriptor, File file) throws IOException {
        BufferedInputStream input = null;
        BufferedOutputStream output = null;
        int bufferSize = 8192;

        int read;
        try {
            byte[] buffer = new byte[bufferSize];
            input = new BufferedInputStream(descriptor.createInputStream());
            output = new BufferedOutputStream(new FileOutputStream(file));

            while((read = input.read(buffer)) != -1) {
                output.write(buffer, 0, read);
            }

            return;
        } catch (IOException e) {
            e.printStackTrace();
            throw e;
        } finally {
            try {
                if(input != null) {
                    input.close();
                }

                if(output != null) {
                    output.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
                throw e;
            }

        }
    }

    /**
     * A single listener receives both button clicks; the caller tells them apart by the which
     * argument.
     */
    private void showPermissionRationale(String message, DialogInterface.OnClickListener listener) {
        (new AlertDialog.Builder(this)).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).create().show();
    }

    /**
     * Builds a SEND intent whose stream extra is a FileProvider content URI, or returns null when
     * sharing is off, the position has no file, or the copy or URI lookup throws.
     */
    private Intent buildShareIntent(int position) {
        if(this.shareEnabled) {
            Intent intent = new Intent("android.intent.action.SEND");
            intent.setType("image/*");
            String assetPath = this.getPhotoAssetPath(position);
            if(assetPath != "") {
                String extension = assetPath.substring(assetPath.lastIndexOf("."));
                // The copy is named after the current time in milliseconds plus the asset's
                // extension, so each share writes a new file in the app's files directory.
                String fileName = System.currentTimeMillis() + extension;
                File file = new File(this.getFilesDir(), fileName);

                try (InputStream input = this.getAssets().open(assetPath); FileOutputStream output = new FileOutputStream(file)) {
                    byte[] buffer = new byte[1024];

                    int read;
                    do {
                        read = input.read(buffer, 0, 1024);
                        // read returns -1 at the end of the stream; a result of zero also ends the
                        // loop here.
                        if (read <= 0)
                            break;
                        output.write(buffer, 0, read);
                    } while (true);

                    // The authority is the package name plus ".provider", for example
                    // "com.Prisanex.Bullsavia.provider".
                    String authority = this.getPackageName() + ".provider";
                    Uri uri = FileProviderWrapper.getUriForFile(this.getApplicationContext(), authority, file);
                    // The read grant lets the receiving app open the content URI without holding
                    // any storage permission itself.
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    intent.putExtra("android.intent.extra.STREAM", uri);
                    return intent;
                } catch (Exception e) {
                    // Any exception during the copy or the URI lookup ends in null, and both
                    // callers then start nothing.
                    return  null;
                }
            }
        }

        return null;
    }

    /**
     * Wraps the share intent in a chooser titled with share_using; a null from buildShareIntent is
     * passed on as null.
     */
    private Intent createShareChooser(int position) {
        if(this.shareEnabled) {
            Intent intent = this.buildShareIntent(position);
            if(intent != null) {
                String title = this.getString(R.string.share_using);
                return Intent.createChooser(intent, title);
            }
        }

        return null;
    }

    /**
     * Maps a pager position to an asset path: position 0 with the entry "a.jpg" gives
     * "Gallery198389/gallery_3/a.jpg". Out-of-range positions and empty entries give "".
     * PhotoPagerAdapter.getItem builds paths with the same prefix, so the two must change
     * together.
     */
    private String getPhotoAssetPath(int position) {
        String path = "";
        String[] files = this.getResources().getStringArray(R.array.Gallery198389_photo_files);
        if(position >= 0 && position < files.length) {
            String fileName = files[position];
            if(!path.equals(fileName)) {
                path = "Gallery198389/gallery_3/" + fileName;
            }
        }

        return path;
    }

    private void setWallpaper(int position) {
        if(this.wallpaperEnabled) {
            // From GINGERBREAD (API 9) on, or whenever WallpaperCompat prefers a chooser, the
            // photo goes through attachAsWallpaper; only older releases without that preference
            // stream the asset directly.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD || WallpaperCompat.prefersChooser()) {
                this.attachAsWallpaper(position);
            } else {
                String assetPath = this.getPhotoAssetPath(position);
                if (assetPath != "") {
                    try (InputStream input = this.getResources().getAssets().open(assetPath)) {
                        // Set before setStream so that the WALLPAPER_CHANGED broadcast which
                        // follows is recognised by WallpaperSetReceiver.
                        this.wallpaperPending = true;
                        WallpaperManager manager = WallpaperManager.getInstance(this);
                        manager.setStream(input);
                        this.getActivityTitleForAnalytics();
                    } catch (IOException e) {
                        this.wallpaperPending = false;
                        Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                    }
                }
            }
        }

    }

    // Offers the copied photo to a "set as" chooser, falling back to setting it directly.
    private void attachAsWallpaper(int position) {
    	if (wallpaperEnabled) {
    		String assetPath = this.getPhotoAssetPath(position);
    		if (assetPath != "") {
        		// wallpaperEnabled is true inside this branch, so the copy is always named
        		// "wallpaper" plus a counter when needed.
        		Uri fileUri = this.copyToPictures(position, this.wallpaperEnabled);
        		File file = new File(fileUri.getPath());
        		// The ATTACH_DATA chooser is given a MediaStore content URI rather than the file
        		// URI; when no URI can be found or inserted, nothing further happens.
        		Uri mediaUri = getMediaStoreUri(this, file);
        		if (mediaUri != null) {
                    Intent intent = new Intent("android.intent.action.ATTACH_DATA");
                    intent.setDataAndType(mediaUri, "image/*");
                    intent.putExtra("mimeType", "image/*");
                    // The grants let the app picked in the chooser read the MediaStore image.
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    String title = this.getString(R.string.set_as_chooser_title);
                    Intent chooser = Intent.createChooser(intent, title);
                    chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    this.getActivityTitleForAnalytics();

                    try {
                        this.startActivity(chooser);
                    } catch (ActivityNotFoundException e) {
                        // When no app handles ATTACH_DATA, WallpaperCompat's fallback is started
                        // if one exists; otherwise the asset is streamed into WallpaperManager, as
                        // in setWallpaper, with the same pending flag and failure toast.
                        if (WallpaperCompat.hasFallback()) {
                            WallpaperCompat.startFallback(this);
                        } else {

                            try {
                                if (assetPath != "") {
                                    this.wallpaperPending = true;
                                    try (InputStream input = this.getResources().getAssets().open(assetPath)) {
                                        WallpaperManager manager = WallpaperManager.getInstance(this);
                                        manager.setStream(input);
                                    }
                                    this.getActivityTitleForAnalytics();
                                    return;
                                }
                            } catch (IOException ioException) {
                                this.wallpaperPending = false;
                                Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                            } catch (NullPointerException nullPointerException) {
                                ;
                            }
                        }
                    }
                }
            }
        }

    }

    /**
     * Shows the success toast only when this activity set wallpaperPending, so wallpaper changes
     * made elsewhere pass without a message. Resetting the flag makes one pending set produce a
     * single toast.
     */
    final class WallpaperSetReceiver extends BroadcastReceiver {
        public final void onReceive(Context context, Intent intent) {
            if(Gallery198389_Content.this.wallpaperPending) {
                Toast.makeText(context, R.string.wallpaper_set_successfully, Toast.LENGTH_LONG).show();
                Gallery198389_Content.this.wallpaperPending = false;
            }

        }
    }

    public void onBackPressed() {
        super.onBackPressed();
    }

    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Gallery198389_activity_title);
    }

    protected String getActivityTypeForAnalytics() {
        return "Photo";
    }

    /**
     * Swaps each unpinned detail style for its pinned counterpart, so this screen always uses a
     * pinned style; any other style id passes through unchanged.
     */
    protected int getDetailOverridesResId() {
        int resId = super.getDetailOverridesResId();
        if(resId == R.style.DetailOverrides_UnpinnedWithBackgroundImage) {
            resId = R.style.DetailOverrides_PinnedWithBackgroundImage;
        } else if(resId == R.style.DetailOverrides_UnpinnedNoImage) {
            resId = R.style.DetailOverrides_PinnedNoImage;
        }

        return resId;
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    public String[] getParentClassNamesArray() {
        // The parent activity class names come from the activity_000_classes string array.
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    protected boolean isDetailActivity() {
        return true;
    }

    protected boolean isParentReachable() {
        return Gallery198389_Content.navHelper.isReachable(this, "material");
    }

    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Handles the long-press menu built in onCreateContextMenu by group id: 1 sets the wallpaper
     * and 3 shares the current photo. Unknown groups, and the case where the pager reports no
     * current item, go to the superclass.
     */
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = true;
        int currentItem = this.viewPager.getCurrentItem();
        if(currentItem != -1) {
            switch(item.getGroupId()) {
                case 1:
                    if(this.wallpaperEnabled) {
                        // The permission check sets the wallpaper directly when the permission is
                        // already held, and otherwise after a grant.
                        this.ensureStoragePermission();
                    }
                    break;
                case 2:
                    break;
                case 3:
                    if(this.shareEnabled) {
                        Intent intent = this.createShareChooser(currentItem);
                        if(intent != null) {
                            this.startActivity(intent);
                        }
                    }
                    break;
                default:
                    handled = super.onContextItemSelected(item);
            }
        } else {
            handled = super.onContextItemSelected(item);
        }

        return handled;
    }

    /**
     * Restores the caption state, registers the wallpaper receiver, wires the pager to its adapter
     * and listener, optionally jumps to the requested photo and then loads the content ad.
     */
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setToolbarTitle(R.string.Gallery198389_activity_title);
        if(savedInstanceState != null) {
            // The default of true applies when the saved state has no "CaptionState" entry.
            this.captionsVisible = savedInstanceState.getBoolean("CaptionState", true);
        } else {
            this.captionsVisible = this.captionsEnabled;
        }

        this.photoCache = BitmapCache.getInstance(this);
        IntentFilter filter = new IntentFilter("android.intent.action.WALLPAPER_CHANGED");
        // Registered before any wallpaper can be set from this screen, since the success toast
        // depends on this receiver.
        this.registerReceiver(this.wallpaperChangedReceiver, filter);
        this.pagerAdapter = new PhotoPagerAdapter(this.getSupportFragmentManager());
        this.viewPager = (PhotoViewPager) this.findViewById(R.id.pager);
        // A 16dp gap between pages, converted with the display metrics.
        int pageMargin = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16.0F, this.getResources().getDisplayMetrics());
        this.viewPager.setPageMargin(pageMargin);
        this.viewPager.setAdapter(this.pagerAdapter);
        this.viewPager.setOnPageChangeListener(this);
        // Only a fresh launch applies the "index_position" extra. A missing extra or -1 leaves the
        // pager on its first page.
        if(this.restorePosition && savedInstanceState == null) {
            Bundle extras = this.getIntent().getExtras();
            int startPosition;
            if(extras != null) {
                startPosition = extras.getInt("index_position", -1);
            } else {
                startPosition = -1;
            }

            if(startPosition != -1) {
                this.viewPager.setCurrentItem(startPosition, false);
            }
        }
        LinearLayout contentAdLayout = (LinearLayout) this.findViewById(R.id.contentAdLayout);
    	// The same call is repeated in onDelayedAdLoad when the superclass asks for a later load.
    	AdLoader.loadAd(this, contentAdLayout, AdPlacement.CONTENT);
    }

    /**
     * The group ids 1 and 3 used here are the ones onContextItemSelected switches on, so they must
     * change together.
     */
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, view, menuInfo);
        menu.setHeaderTitle(R.string.photo_context_menu_title);
        if(this.wallpaperEnabled) {
            menu.add(1, 0, 0, R.string.photo_context_menu_wallpaper);
        }

        if(this.shareEnabled) {
            menu.add(3, 0, 0, R.string.photo_context_menu_share);
        }

    }

    public boolean onCreateOptionsMenu(Menu menu) {
        // The inflated menu holds the captions and set-as-wallpaper items; each is removed when
        // its feature is off.
        this.getMenuInflater().inflate(R.menu.photo_viewer_options_menu, menu);
        if(menu != null) {
            if(!this.captionsEnabled) {
                menu.removeItem(R.id.captions);
            }

            if(!this.wallpaperEnabled) {
                menu.removeItem(R.id.set_as_wallpaper);
            }
        }

        if(this.shareEnabled) {
            // Share is added in code with the id R.id.share, which onOptionsItemSelected checks,
            // and is shown as an action icon rather than in the overflow.
            MenuItem shareItem = menu.add(0, R.id.share, 0, R.string.options_menu_share);
            if(shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if(shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }

        return super.onCreateOptionsMenu(menu);
    }

    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout contentAdLayout = (LinearLayout) this.findViewById(R.id.contentAdLayout);
    	AdLoader.loadAd(this, contentAdLayout, AdPlacement.CONTENT);
    }

    public void onDestroy() {
        super.onDestroy();
        // Unregisters the receiver added in onCreate after the superclass has run its own
        // teardown.
        this.unregisterReceiver(this.wallpaperChangedReceiver);
    }

    /**
     * Dispatches by item id: captions toggles visibility on all live pages, set_as_wallpaper runs
     * the permission check, and share opens the share chooser for the current page. Any other id
     * goes to the superclass.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        int itemId = item.getItemId();
        if(itemId != R.id.captions) {
            if(itemId != R.id.set_as_wallpaper) {
                if(itemId != R.id.share) {
                    handled = super.onOptionsItemSelected(item);
                } else {
                    int currentItem = this.viewPager.getCurrentItem();
                    Intent chooser = this.createShareChooser(currentItem);
                    if(chooser != null) {
                        this.startActivity(chooser);
                    }
                }
            } else {
                this.ensureStoragePermission();
            }
        } else {
            // The current page animates. Other live pages switch instantly through their weak
            // references. Pages without a live fragment read captionsVisible when getItem
            // recreates them.
            this.captionsVisible = !this.captionsVisible;
            int currentItem = this.viewPager.getCurrentItem();
            this.updateFragment(currentItem, this.captionsVisible, true);

            for(int index = 0; index < this.pagerAdapter.getCount(); ++index) {
                Fragment cached = null;
                // Positions never instantiated have no entry, and destroyed ones hold a cleared
                // reference; both give null and are skipped.
                WeakReference<Fragment> reference = this.pagerAdapter.fragmentRefs.get(index);
                if(reference != null) {
                    cached = reference.get();
                }
                PhotoViewerFragment fragment = (PhotoViewerFragment) cached;
                if(index != currentItem && fragment != null) {
                    fragment.setCaptionVisible(this.captionsVisible, false);
                }
            }
        }

        return handled;
    }

    public void onPause() {
        super.onPause();
    }

    /**
     * Only request code 2 is handled here. A denied or empty result leaves the wallpaper unset
     * without any message.
     */
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if(requestCode != 2) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        } else if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            this.setWallpaper(this.viewPager.getCurrentItem());
        }

    }

    /**
     * Reads the same "CaptionState" key with the same default as onCreate, before the superclass
     * restores its views.
     */
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        if(savedInstanceState != null) {
            this.captionsVisible = savedInstanceState.getBoolean("CaptionState", true);
        }

        super.onRestoreInstanceState(savedInstanceState);
    }

    public void onResume() {
        super.onResume();
    }

    /**
     * Saved under "CaptionState", which onCreate and onRestoreInstanceState read back.
     */
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if(outState != null) {
            outState.putBoolean("CaptionState", this.captionsVisible);
        }

    }

    public void onStart() {
        super.onStart();
    }

    public void onStop() {
        super.onStop();
    }

    protected void setContentView() {
        this.setContentView(R.layout.photo_main);
    }

    public final class PhotoPagerAdapter extends FragmentStatePagerAdapter {
        /**
         * Maps each position to a weak reference to its fragment, so the map never keeps a page
         * alive on its own. instantiateItem fills it, destroyItem clears entries, and the captions
         * toggle reads it.
         */
        Map<Integer, WeakReference<Fragment>> fragmentRefs = new HashMap<>();

        public PhotoPagerAdapter(FragmentManager manager) {
            super(manager);
        }

        /**
         * Clearing the reference makes the captions toggle skip the destroyed page; the map entry
         * itself remains until instantiateItem replaces it.
         */
        public final void destroyItem(ViewGroup container, int position, Object object) {
            super.destroyItem(container, position, object);
            WeakReference<Fragment> reference = this.fragmentRefs.get(position);
            if(reference != null) {
                reference.clear();
            }

        }

        /**
         * The page count equals the length of the photo_files array, read again from resources on
         * each call.
         */
        public final int getCount() {
            return Gallery198389_Content.this.getResources().getStringArray(R.array.Gallery198389_photo_files).length;
        }

        /**
         * The titles and captions arrays are read at the same position, so each must have an entry
         * for every file. A new fragment takes captionsVisible as it stands when the fragment is
         * created.
         */
        public final Fragment getItem(int position) {
            PhotoViewerFragment result = null;
            Resources resources = Gallery198389_Content.this.getResources();
            if(resources != null) {
                String[] files = resources.getStringArray(R.array.Gallery198389_photo_files);
                String[] titles = resources.getStringArray(R.array.Gallery198389_photo_titles);
                String[] captions = resources.getStringArray(R.array.Gallery198389_photo_captions);
                if(files != null && titles != null) {
                    if(captions != null) {
                        String assetPath = "Gallery198389/gallery_3/" + files[position];
                        result = PhotoViewerFragment.newInstance(assetPath, titles[position], captions[position], Gallery198389_Content.this.captionsVisible, Gallery198389_Content.this.photoCache);
                    }
                }
            }

            return result;
        }

        /**
         * super returns the fragment the manager already holds or a new one from getItem. Either
         * way the map is then pointed at it, and any older reference for that position is cleared
         * first.
         */
        public final Object instantiateItem(ViewGroup container, int position) {
            Object item = super.instantiateItem(container, position);
            if(item != null) {
                PhotoViewerFragment fragment = (PhotoViewerFragment)item;
                WeakReference<Fragment> previous = this.fragmentRefs.get(position);
                if(previous != null) {
                    previous.clear();
                }

                this.fragmentRefs.put(position, new WeakReference<Fragment>(fragment));
            }

            return item;
        }
    }
}
