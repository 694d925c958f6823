/*
 * Shows a grid of bundled photo assets, opens a detail screen when a photo is tapped, and offers a
 * long-press menu to set the photo as wallpaper or share it. onCreate sizes the grid columns from
 * the display and gives that width to PhotoAdapter. Its view holders report taps through
 * IndexSelectionListener.onSelect and build the context menu that onContextItemSelected reads
 * back. In that menu the group id names the action and the item id carries the adapter position.
 * Wallpaper requests check storage permission first and keep the position in pendingPosition, so
 * onRequestPermissionsResult can resume. wallpaperPending links a direct WallpaperManager write to
 * the WALLPAPER_CHANGED receiver, which shows the success toast.
 */
package com.Prisanex.Bullsavia;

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
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The activity is its own IndexSelectionListener, so taps on grid cells come back to onSelect
 * here.
 */
public class Gallery198381 extends AndromoActivity implements IndexSelectionListener {

    /**
     * This holds the inverse of FeatureFlags.isWallpaperDisabled(). It gates the wallpaper menu
     * entry, both wallpaper paths and, together with shareEnabled, whether a context menu exists
     * at all.
     */
    private static boolean wallpaperEnabled = !FeatureFlags.isWallpaperDisabled();
    /**
     * Fixed to true here. It is static so that the static nested PhotoViewHolder can read it when
     * it decides whether to register a context menu.
     */
    private static boolean shareEnabled = true;
    /**
     * Shared by every instance. isParentReachable asks it whether the parent screen can be
     * reached.
     */
    private static AndromoActivity.ParentNavigationHelper parentChecker = new AndromoActivity.ParentNavigationHelper();
    PhotoAdapter adapter;
    protected RecyclerView.LayoutManager layoutManager;
    protected RecyclerView recyclerView;
    /**
     * Set to 2 before a wallpaper permission request. The rationale dialog passes it to
     * requestPermissions, and onRequestPermissionsResult resumes only for code 2.
     */
    int permissionRequestCode;
    /**
     * Adapter position of the photo waiting on the storage permission. onRequestPermissionsResult
     * reads it back after the user answers.
     */
    private int pendingPosition;
    int themeId = -1;
    private int pendingIndex = -1;
    /**
     * True from a direct WallpaperManager.setStream call until the next WALLPAPER_CHANGED
     * broadcast. The receiver shows its toast only while this is set.
     */
    private boolean wallpaperPending = false;
    private final BroadcastReceiver wallpaperReceiver = new WallpaperChangeReceiver();
    /**
     * columnWidth and columnCount are computed in onCreate. layoutMode 1 selects a grid, and 0 or
     * any other value selects a single-column list.
     */
    private int columnWidth = 0;
    private int columnCount = 0;
    private int layoutMode = 1;

    // Copies the photo asset into the public Pictures/Wallpaper folder and returns its file URI.
    private Uri exportImageToPictures(int position, boolean wallpaper) {
        // Maps the grid position to an asset path under Gallery198381/gallery_0/, or "" when the
        // array entry is empty.
        String photoPath = getPhotoPath(position);
        if (photoPath != "") {
            Uri uri = Uri.parse(photoPath);
            if (uri != null) {
                String fileName = uri.getLastPathSegment();
                // The extension keeps its dot: for "p3.jpg" it is ".jpg", so the copy becomes
                // "wallpaper.jpg" on the wallpaper path.
                String extension = fileName.substring(fileName.lastIndexOf("."));
                // With wallpaper set, the copy is named "wallpaper" and keeps the asset's extension.
                // Otherwise it keeps the asset's own file name.
                if (wallpaper) {
                    if (fileName == null || "".equals(fileName)) {
                        extension = ".jpg";
                        fileName = "wallpaper";
                    } else {
                        extension = fileName.substring(fileName.lastIndexOf("."));
                        fileName = "wallpaper";
                    }
                } else if (fileName == null || "".equals(fileName)) {
                    extension = ".jpg";
                    fileName = "image";
                }
                File directory;
                // From FROYO (API 8) on, the platform supplies the public Pictures directory.
                // Earlier versions build the same path by hand under the external storage root.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
                    directory = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), File.separator + "Wallpaper");
                } else {
                    directory = new File(Environment.getExternalStorageDirectory() + File.separator + "Pictures" + File.separator + "Wallpaper");
                }
                // Creates the Wallpaper folder and any missing parent folders on the first export.
                if (!directory.exists()) {
                    directory.mkdirs();
                }
                String targetPath = directory.getAbsolutePath();
                if (targetPath != null) {
                    targetPath = uniqueFileUrl(targetPath, fileName, extension);
                }
                File targetFile = null;
                if (targetPath != null) {
                    uri = Uri.parse(targetPath);
                    if (uri != null) {
                        targetFile = new File(uri.getPath());
                    }
                } else {
                    uri = null;
                }
                if (targetFile != null) {
                    try {
                        // AssetFileDescriptor access needs the asset to be stored uncompressed in
                        // the APK. Otherwise openFd throws an IOException and the catch below
                        // runs.
                        copyStream(getResources().getAssets().openFd(photoPath), targetFile);
                        // Asks the media scanner to index the new file, so galleries and
                        // MediaStore can see it.
                        Intent intent = new Intent("android.intent.action.MEDIA_SCANNER_SCAN_FILE", uri);
                        sendBroadcast(intent);
                    } catch (IOException e) {
                        e.printStackTrace();
                        // Removes the partly written copy so no truncated image is left in
                        // Pictures.
                        targetFile.delete();
                        Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                    }
                }
                return uri;
            }
        }
        return null;
    }

    /**
     * Returns the MediaStore image URI for a file: first the row whose _data column equals the
     * file's absolute path, e.g. id 42 gives EXTERNAL_CONTENT_URI/42. If there is no row and the
     * file exists, it inserts a row holding only _data. If the file is missing, it returns null.
     */
    private static Uri findOrInsertMediaUri(Context context, File file) {
        String absolutePath = file.getAbsolutePath();
        Cursor cursor = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[]{"_id"}, "_data=? ", new String[]{absolutePath}, null);
        Uri found = cursor != null && cursor.moveToFirst() ? Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(cursor.getInt(cursor.getColumnIndex("_id")))) : null;
        // The cursor is closed before any return, whether or not a row was found.
        if (cursor != null) {
            cursor.close();
        }
        if (found != null) {
            return found;
        } else if (!file.exists()) {
            return null;
        } else {
            ContentValues contentValues = new ContentValues();
            contentValues.put("_data", absolutePath);
            return context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues);
        }
    }

    private static String uniqueFileUrl(String directory, String baseName, String extension) {
        int counter = 0;
        String fileName = baseName + extension;
        File file = new File(directory, fileName);
        while (file.exists()) {
            counter++;
            fileName = baseName + counter + extension;
            file = new File(directory, fileName);
        }
        return "file://" + directory + File.separator + fileName;
    }

    /**
     * Copies the asset into the file in 8 KB chunks. IOExceptions are logged and rethrown so the
     * caller can delete the partial file and report the failure.
     */
    private static void copyStream(AssetFileDescriptor assetFileDescriptor, File file) throws IOException {
        InputStream inputStream = null;
        OutputStream outputStream = null;
        try {
            byte[] buffer = new byte[8192];
            inputStream = new BufferedInputStream(assetFileDescriptor.createInputStream());
            outputStream = new BufferedOutputStream(new FileOutputStream(file));
            while (true) {
                int read = inputStream.read(buffer);
                // read returns -1 only at end of stream; a short read still writes exactly the
                // bytes received.
                if (read == -1) {
                    break;
                }
                outputStream.write(buffer, 0, read);
            }
        } catch (IOException e) {
            e.printStackTrace();
            throw e;
        } finally {
            // Closing the buffered output also flushes its last chunk, so an error while closing
            // is rethrown as well.
            try {
                if (inputStream != null) {
                    inputStream.close();
                }
                if (outputStream != null) {
                    outputStream.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
                throw e;
            }
        }
    }

    /**
     * The grid is built from Gallery198381_photo_index_files while this reads
     * Gallery198381_photo_files. The two arrays must line up position for position, and the
     * position must be within this array's bounds.
     */
    private String getPhotoPath(int position) {
        String path = "";
        String[] photoFiles = getResources().getStringArray(R.array.Gallery198381_photo_files);
        // An empty entry yields ""; for example "p3.jpg" yields "Gallery198381/gallery_0/p3.jpg".
        if (!path.equals(photoFiles[position])) {
            return "Gallery198381/gallery_0/" + photoFiles[position];
        }
        return path;
    }

    /**
     * On API 9 and above, or when WallpaperCompat.prefersChooser() is true, the wallpaper is handed off to
     * another app. Only older devices stream the asset straight into WallpaperManager.
     */
    private void setWallpaper(int position) {
        if (wallpaperEnabled) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD || WallpaperCompat.prefersChooser()) {
                attachWallpaperIntent(position);
                return;
            }
            // Reached only below API 9 when no chooser is preferred. The asset is streamed
            // straight into the system wallpaper.
            String photoPath = getPhotoPath(position);
            if (photoPath != "") {
                try (InputStream stream = getResources().getAssets().open(photoPath)) {
                    // The flag is set before setStream so that the WALLPAPER_CHANGED broadcast
                    // this call causes finds it true.
                    this.wallpaperPending = true;
                    WallpaperManager.getInstance(this).setStream(stream);
                    getActivityTitleForAnalytics();
                } catch (IOException e) {
                    // Clearing the flag on failure keeps a later, unrelated wallpaper change from
                    // showing the success toast.
                    this.wallpaperPending = false;
                    Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Exports the photo into Pictures/Wallpaper, resolves its MediaStore URI and offers it through
     * an ATTACH_DATA chooser, so another app sets the wallpaper.
     */
    private void attachWallpaperIntent(int position) {
        if (wallpaperEnabled) {
            String photoPath = getPhotoPath(position);
            if (photoPath != "") {
                Uri fileUri = exportImageToPictures(position, wallpaperEnabled);
                Uri mediaUri = findOrInsertMediaUri(this, new File(fileUri.getPath()));
                if (mediaUri != null) {
                    Intent intent = new Intent("android.intent.action.ATTACH_DATA");
                    intent.setDataAndType(mediaUri, "image/*");
                    intent.putExtra("mimeType", "image/*");
                    // The read and write grants let the receiving app open the MediaStore URI.
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    Intent chooser = Intent.createChooser(intent, getString(R.string.set_as_chooser_title));
                    chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    getActivityTitleForAnalytics();
                    // If no app accepts ATTACH_DATA, WallpaperCompat's fallback runs when it has
                    // one. Otherwise the asset goes straight to WallpaperManager, with the same
                    // flag handling as setWallpaper.
                    try {
                        startActivity(chooser);
                        return;
                    } catch (ActivityNotFoundException e) {
                        if (WallpaperCompat.hasFallback()) {
                            WallpaperCompat.startFallback(this);
                        } else {
                            try {
                                if (photoPath != "") {
                                    try (InputStream stream = getResources().getAssets().open(photoPath)) {
                                        this.wallpaperPending = true;
                                        WallpaperManager.getInstance(this).setStream(stream);
                                        getActivityTitleForAnalytics();
                                        return;
                                    } catch (IOException ioException) {
                                        this.wallpaperPending = false;
                                        Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                                        return;
                                    }
                                }
                            } catch (NullPointerException npe) {
                            }
                        }
                    }
                }
            }
        }
    }

    @Override
    public final void onSelect(int position) {
        // The detail activity is looked up by name at runtime, and it receives the tapped position
        // in the "index_position" extra.
        try {
            Class<?> contentClass = Class.forName("com.Prisanex.Bullsavia.Gallery198381_Content");
            Intent intent = new Intent(this, contentClass);
            // CLEAR_TOP reuses an existing detail screen instead of stacking a new one. If the
            // detail class is not found, the tap is ignored.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("index_position", position);
            ActivityLauncher.launch(this, intent);
        } catch (ClassNotFoundException e) {
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Gallery198381_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        // Fixed type label reported for this screen.
        return "Photo Index";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The parent class names come from the activity_000_classes resource array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared helper, passing the "material" key.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        // The item id is the adapter position stored by onCreateContextMenu. -1 is
        // RecyclerView.NO_POSITION, so such items go to the base class.
        int itemId = menuItem.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(menuItem);
        }
        // The group ids match onCreateContextMenu: 1 is wallpaper and 3 is share. Group 2 is
        // consumed without any action.
        switch (menuItem.getGroupId()) {
            case 1:
                if (wallpaperEnabled) {
                    this.permissionRequestCode = 2;
                    this.pendingPosition = itemId;
                    // Without the storage permission, the dialog or request below runs instead of
                    // setWallpaper.
                    if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
                        // The rationale dialog appears only when the system reports that one
                        // should be shown. Otherwise the permission is requested directly, with
                        // the same code 2.
                        if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(this);
                            builder.setMessage(getString(R.string.file_save_permission_request)).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public final void onClick(DialogInterface dialogInterface, int which) {
                                    // The permission request is only made after the user confirms
                                    // the rationale.
                                    if (which == DialogInterface.BUTTON_POSITIVE) {
                                        ActivityCompat.requestPermissions(Gallery198381.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, permissionRequestCode);
                                    }
                                }
                            }).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                                @Override
                                public final void onClick(DialogInterface dialogInterface, int which) {
                                }
                            });
                            builder.create().show();
                            break;
                        }
                        ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, 2);
                        break;
                    }
                    // The permission is already held, so the wallpaper is set at once for the
                    // stored position.
                    setWallpaper(this.pendingPosition);
                    break;
                }
                break;
            case 2:
                break;
            case 3:
                if (shareEnabled) {
                    Intent intent;
                    if (shareEnabled) {
                        Intent sendIntent = new Intent("android.intent.action.SEND");
                        sendIntent.setType("image/jpeg");
                        String photoPath = getPhotoPath(itemId);
                        if (photoPath != "") {
                            sendIntent.putExtra("android.intent.extra.STREAM", Uri.parse("content://com.Prisanex.Bullsavia.provider.FileAssetProvider/" + photoPath));
                            intent = Intent.createChooser(sendIntent, getString(R.string.share_using));
                        } else {
                            intent = null;
                        }
                    } else {
                        intent = null;
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            default:
                return super.onContextItemSelected(menuItem);
        }
        // Returning true marks groups 1, 2 and 3 as handled, so the base class does not see them.
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered here and unregistered in onDestroy; the two calls must stay paired.
        IntentFilter intentFilter = new IntentFilter("android.intent.action.WALLPAPER_CHANGED");
        registerReceiver(this.wallpaperReceiver, intentFilter);
        // The theme id is fetched only once, the first time the activity is created.
        if (this.themeId == -1) {
            this.themeId = ContentIdProvider.getThemeId(this);
        }
        setToolbarTitle(R.string.Gallery198381_activity_title);
        this.recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Without a recycler view in the layout, only the toolbar title and the ad are set up.
        if (this.recyclerView != null) {
            Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
            // Example on a 1000x1800 display: width is min(333, 600) = 333 and count is 1000/333 =
            // 3. Because 3 < 3.003 the count becomes 4, and the final width is 1000/4 = 250.
            // Rounding the count up keeps columns no wider than a third of the shorter side.
            this.columnWidth = Math.min(defaultDisplay.getWidth() / 3, defaultDisplay.getHeight() / 3);
            this.columnCount = defaultDisplay.getWidth() / this.columnWidth;
            if (this.columnCount < (double) defaultDisplay.getWidth() / this.columnWidth) {
                this.columnCount++;
            }
            this.columnWidth = defaultDisplay.getWidth() / this.columnCount;
            this.recyclerView.setHasFixedSize(true);
            switch (this.layoutMode) {
                case 0:
                    this.layoutManager = new LinearLayoutManager(this);
                    break;
                case 1:
                    this.layoutManager = new GridLayoutManager(this, this.columnCount);
                    break;
                default:
                    this.layoutManager = new LinearLayoutManager(this);
                    break;
            }
            this.recyclerView.setLayoutManager(this.layoutManager);
            // The adapter gets the final column width as the square thumbnail size, and this
            // activity as the tap listener.
            this.adapter = new PhotoAdapter(this, this.columnWidth, this);
            if (this.layoutMode == 1) {
                // Spacing is added only in grid mode.
                this.recyclerView.addItemDecoration(new GridSpacingDecoration(this, 4.0f));
            }
            this.recyclerView.setAdapter(this.adapter);
        }
        // onDelayedAdLoad repeats this same load into contentAdLayout.
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterReceiver(this.wallpaperReceiver);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        return super.onOptionsItemSelected(menuItem);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Other request codes go to the base class. For code 2, a grant resumes the wallpaper for
        // pendingPosition, and a denial or empty result does nothing.
        if (requestCode != 2) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        } else if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            setWallpaper(this.pendingPosition);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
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
        // The photo_index_main layout supplies the recycler and contentAdLayout views that
        // onCreate looks up.
        setContentView(R.layout.photo_index_main);
    }

    /**
     * An inner, non-static class, so it can read and clear the activity's wallpaperPending flag.
     */
    final class WallpaperChangeReceiver extends BroadcastReceiver {

        private WallpaperChangeReceiver() {
        }

        @Override
        public final void onReceive(Context context, Intent intent) {
            // Broadcasts that arrive while no wallpaper write is pending are ignored.
            if (Gallery198381.this.wallpaperPending) {
                Toast.makeText(context, R.string.wallpaper_set_successfully, Toast.LENGTH_LONG).show();
                Gallery198381.this.wallpaperPending = false;
            }
        }
    }

    /**
     * Binds each entry of Gallery198381_photo_index_files to a square thumbnail cell. Images come
     * through the shared BitmapCache, and taps and context menus go to the given listener.
     */
    public static final class PhotoAdapter extends RecyclerView.Adapter<PhotoAdapter.PhotoViewHolder> {
        private final LayoutInflater inflater;
        private BitmapCache imageCache = null;
        int filesArrayId = R.array.Gallery198381_photo_index_files;
        Resources resources;
        String[] photoFiles;
        private IndexSelectionListener clickListener;
        private int thumbnailSize;

        public PhotoAdapter(Context context, int thumbnailSize, IndexSelectionListener indexSelectionListener) {
            this.inflater = LayoutInflater.from(context);
            this.imageCache = BitmapCache.getInstance(context);
            this.resources = context.getResources();
            // The file list is read once at construction, and getItemCount returns its length.
            this.photoFiles = this.resources.getStringArray(this.filesArrayId);
            this.thumbnailSize = thumbnailSize;
            this.clickListener = indexSelectionListener;
        }

        @Override
        public final int getItemCount() {
            return this.photoFiles.length;
        }

        @Override
        public final void onBindViewHolder(PhotoViewHolder photoViewHolder, int position) {
            if (photoViewHolder != null) {
                if (photoViewHolder.thumbnail != null) {
                    // Uses the same asset prefix as getPhotoPath, so a cell and its menu actions
                    // refer to the same folder.
                    String path = "Gallery198381/gallery_0/" + this.photoFiles[position];
                    ImageLoadRequest imageLoadRequest = new ImageLoadRequest(photoViewHolder.thumbnail, path);
                    // The view is tagged with the requested path. On a cache hit the drawable is
                    // set right away and the tag is cleared.
                    photoViewHolder.thumbnail.setTag(path);
                    BitmapDrawable drawable = this.imageCache.load(path, imageLoadRequest);
                    if (drawable != null) {
                        photoViewHolder.thumbnail.setImageDrawable(drawable);
                        photoViewHolder.thumbnail.setTag(null);
                    }
                }
            }
        }

        @Override
        public final PhotoViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
            // Each cell is inflated from index_grid_entry and must contain a thumbnail ImageView
            // for images to show.
            View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.index_grid_entry, viewGroup, false);
            return new PhotoViewHolder(view, this.thumbnailSize, this.clickListener);
        }

        public static final class PhotoViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {
            ImageView thumbnail = null;
            private IndexSelectionListener listener;

            public PhotoViewHolder(View view, int thumbnailSize, IndexSelectionListener indexSelectionListener) {
                super(view);
                this.listener = indexSelectionListener;
                view.setOnClickListener(this);
                // When both wallpaper and share are off, no context menu listener is set, so a
                // long press opens no menu.
                if (Gallery198381.wallpaperEnabled || Gallery198381.shareEnabled) {
                    view.setOnCreateContextMenuListener(this);
                }
                this.thumbnail = (ImageView) view.findViewById(R.id.thumbnail);
                if (this.thumbnail != null) {
                    // Sizes the thumbnail to thumbnailSize on both sides, giving square cells one
                    // column wide.
                    this.thumbnail.setLayoutParams(new LinearLayout.LayoutParams(thumbnailSize, thumbnailSize));
                }
            }

            @Override
            public final void onClick(View view) {
                if (this.listener != null) {
                    // Passes the current adapter position, which can be RecyclerView.NO_POSITION
                    // (-1) while the layout is changing.
                    this.listener.onSelect(getAdapterPosition());
                }
            }

            @Override
            public final void onCreateContextMenu(ContextMenu contextMenu, View view, ContextMenu.ContextMenuInfo contextMenuInfo) {
                // The group id selects the action and the item id carries this position back to
                // onContextItemSelected.
                int adapterPosition = getAdapterPosition();
                contextMenu.setHeaderTitle(R.string.photo_context_menu_title);
                if (Gallery198381.wallpaperEnabled) {
                    contextMenu.add(1, adapterPosition, 0, R.string.photo_context_menu_wallpaper);
                }
                if (Gallery198381.shareEnabled) {
                    contextMenu.add(3, adapterPosition, 0, R.string.photo_context_menu_share);
                }
            }
        }
    }

}
