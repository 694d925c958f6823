/*
 * Shows the bundled photos as a thumbnail grid and lets the user open one, share it, or set it as
 * wallpaper. onCreate sizes the columns from the display and attaches a PhotoAdapter, whose view
 * holders send taps to onSelect and build a context menu that carries the adapter position as the
 * item id. Choosing wallpaper checks storage-write permission first, with pendingPosition holding
 * the position across the permission request. The image then either goes straight to
 * WallpaperManager, or is copied into public Pictures/Wallpaper, resolved to a MediaStore URI and
 * handed to another app through an ATTACH_DATA chooser. wallpaperPending is raised before a direct
 * set and cleared by the wallpaper-changed receiver, which lives from onCreate to onDestroy, so
 * the success toast only appears while a direct set from this screen is pending.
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

public class Gallery198386 extends AndromoActivity implements IndexSelectionListener {
    /**
     * Computed once when the class loads. It gates the wallpaper menu item, whether the context
     * menu listener is attached, and both wallpaper-setting methods.
     */
    private static final boolean wallpaperEnabled = !FeatureFlags.isWallpaperDisabled();
    /**
     * Constant true, so the share item is always added and the context menu listener is always
     * attached.
     */
    private static final boolean shareEnabled = true;
    /**
     * Shared by every instance of this screen; isParentReachable queries it with this activity and
     * "material".
     */
    private static AndromoActivity.ParentNavigationHelper activityHelper = new AndromoActivity.ParentNavigationHelper();

    private int lastPosition = -1;
    /**
     * Set true just before WallpaperManager.setStream and back to false if opening the asset
     * fails. WallpaperChangeReceiver clears it once it has shown the success toast.
     */
    private boolean wallpaperPending = false;
    /**
     * Created with the activity; it is registered in onCreate and unregistered in onDestroy, so
     * each registration is paired with exactly one unregister.
     */
    private final BroadcastReceiver wallpaperReceiver = new WallpaperChangeReceiver();
    /**
     * Both are filled in onCreate; the final columnWidth also becomes the side length of every
     * square thumbnail.
     */
    private int columnWidth = 0;
    private int columnCount = 0;
    private static final int LAYOUT_LIST = 0;
    private static final int LAYOUT_GRID = 1;
    /**
     * Fixed at grid; onCreate uses it to pick the layout manager and to decide whether the spacing
     * decoration is added.
     */
    private int layoutMode = LAYOUT_GRID;

    protected RecyclerView recyclerView;
    protected RecyclerView.LayoutManager layoutManager;
    PhotoAdapter adapter;

    /**
     * Copies the asset at the given position into Pictures/Wallpaper and asks the media scanner to
     * index it. Returns the destination URI whenever a destination was chosen; if the copy threw,
     * the partial file is deleted and the failure shown. Returns null when the asset path is empty.
     */
    private Uri copyPhotoToPictures(int position, final boolean isWallpaperOnly) {
        // The asset path is parsed as a URI, so its last segment is the bundled file name, e.g.
        // "Gallery198386/gallery_2/sunset.jpg" gives "sunset.jpg".
        String path = getPhotoAssetPath(position);
        if (path != "") {
            Uri fileUri = Uri.parse(path);
            Uri newIntentPhotoUri = null;

            if (fileUri != null) {
                String fileName = fileUri.getLastPathSegment();
                // Keeps the dot with the extension, so "sunset.jpg" yields ".jpg", which
                // uniqueFileUrl appends after any counter.
                String fileExt = fileName.substring(fileName.lastIndexOf("."));

                // Wallpaper copies are always named "wallpaper" and keep the asset's extension, so
                // repeated sets produce wallpaper.jpg, wallpaper1.jpg and so on. Other copies keep
                // the asset's own name.
                if (isWallpaperOnly) {
                    if (fileName == null || "".equals(fileName)) {
                        fileName = "wallpaper";
                        fileExt = ".jpg";
                    } else {
                        fileExt = fileName.substring(fileName.lastIndexOf("."));
                        fileName = "wallpaper";
                    }
                } else {
                    if (fileName == null || "".equals(fileName)) {
                        fileName = "image";
                        fileExt = ".jpg";
                    }
                }

                File picturesDir;

                // From API 8 the public Pictures directory comes from Environment; before that the
                // same location is built by hand under the external storage root. Both branches
                // end in a Wallpaper subfolder.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
                    picturesDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), File.separator + "Wallpaper");
                } else {
                    picturesDir = new File(Environment.getExternalStorageDirectory() + File.separator + "Pictures" + File.separator + "Wallpaper");
                }

                if (!picturesDir.exists()) {
                    picturesDir.mkdirs();
                }

                String destPath = picturesDir.getAbsolutePath();
                if (destPath != null) {
                    destPath = uniqueFileUrl(destPath, fileName, fileExt);
                }

                // Copy the photo file to the public gallery
                File newPhotoFile = null;
                if (destPath != null) {
                    newIntentPhotoUri = Uri.parse(destPath);
                    if (newIntentPhotoUri != null) {
                        newPhotoFile = new File(newIntentPhotoUri.getPath());
                    }
                }
                if (newPhotoFile != null) {
                    // Any IOException from opening or copying the asset lands in the catch, which
                    // removes the partly written file so no truncated image is left in the gallery
                    // folder.
                    try {
                        AssetFileDescriptor source = getResources().getAssets().openFd(path);
                        copyStream(source, newPhotoFile);
                        // Sent only after a complete copy. It lets the system media index pick up
                        // the new file, which findMediaStoreUri later looks up by path.
                        sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, newIntentPhotoUri));
                    } catch (IOException e) {
                        e.printStackTrace();
                        newPhotoFile.delete();
                        Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                    }
                }
                return newIntentPhotoUri;
            }
        }
        return null;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Photo Index";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Decides whether parent navigation is offered, delegating to the shared helper.
        return activityHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Supplies the candidate parent activities from a string-array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // The base class runs first, then the ad is loaded into the same container that onCreate
        // fills.
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Finds the MediaStore row whose DATA column equals the file's absolute path and builds its
     * content URI by appending the _ID, e.g. id 42 gives EXTERNAL_CONTENT_URI/42. If no row exists
     * but the file does, it inserts a row holding only DATA and returns the URI the insert gives
     * back. Otherwise it returns null. The cursor is closed on both paths.
     */
    private static Uri findMediaStoreUri(final Context context, final File photoFile) {
        Uri newPhotoUri = null;
        String newPhotoFilePath = photoFile.getAbsolutePath();
        Cursor cursor = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[]{MediaStore.Images.ImageColumns._ID},
                MediaStore.Images.ImageColumns.DATA + "=? ",
                new String[]{newPhotoFilePath}, null);

        if (cursor != null && cursor.moveToFirst()) {
            int id = cursor.getInt(cursor.getColumnIndex(MediaStore.MediaColumns._ID));
            Uri baseUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;

            newPhotoUri = Uri.withAppendedPath(baseUri, String.valueOf(id));
        } else {
            if (photoFile.exists()) {
                ContentValues values = new ContentValues();

                values.put(MediaStore.Images.Media.DATA, newPhotoFilePath);

                // sendBroadcast is asynchronous, so the scan requested by copyPhotoToPictures may
                // not have indexed the file yet; this insert covers that case.
                newPhotoUri = context.getContentResolver().insert(
                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            }
        }
        if (cursor != null) {
            cursor.close();
        }

        return newPhotoUri;
    }

    // Appends a counter to the file name until no file with that name exists
    private static String uniqueFileUrl(String dirPath, String fileName, String dotExt) {
        String suffix = "";
        String fileNameExt = fileName + suffix + dotExt;
        File newPhotoFile = new File(dirPath, fileNameExt);
        // The first candidate has no counter. With wallpaper.jpg and wallpaper1.jpg present, the
        // loop ends at wallpaper2.jpg.
        int index = 0;

        while (newPhotoFile.exists()) {
            index++;
            suffix = "" + index;
            fileNameExt = fileName + suffix + dotExt;
            newPhotoFile = new File(dirPath, fileNameExt);
        }

        return "file://" + dirPath + File.separator + fileNameExt;
    }

    /**
     * Streams the asset into the target file through buffered streams and closes both in finally,
     * input first. Exceptions are printed and rethrown so copyPhotoToPictures can delete the file
     * and report the failure.
     */
    private static void copyStream(AssetFileDescriptor source, File out) throws IOException {
        InputStream input = null;
        OutputStream output = null;

        try {
            input = new BufferedInputStream(source.createInputStream());
            output = new BufferedOutputStream(new FileOutputStream(out));

            byte[] buf = new byte[8192];
            int len;

            // read returns -1 at end of stream. Writing only len bytes keeps the last, shorter
            // chunk from being padded with stale buffer data.
            while ((len = input.read(buf)) != -1) {
                output.write(buf, 0, len);
            }
        } catch (IOException e) {
            e.printStackTrace();
            throw e;
        } finally {
            try {
                if (input != null) {
                    input.close();
                }
                if (output != null) {
                    output.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
                throw e;
            }
        }
    }

    /**
     * Re-reads the photo_files array on each call; position must lie inside that array. A
     * non-empty entry becomes "Gallery198386/gallery_2/<entry>" and an empty entry gives "". The
     * adapter draws thumbnails from a different array, photo_index_files, so a position refers to
     * the same photo in both arrays.
     */
    private String getPhotoAssetPath(int position) {
        String[] assets = getResources().getStringArray(R.array.Gallery198386_photo_files);
        String path = "";

        if (!"".equals(assets[position])) {
            path = "Gallery198386" + "/" + "gallery_2" + "/" + assets[position];
        }
        return path;
    }

    /**
     * Called from the context menu when permission is already granted, and from
     * onRequestPermissionsResult once it is granted.
     */
    private void setWallpaperFromAsset(int position) {
        if (!wallpaperEnabled) {
            return;
        }

        String path = getPhotoAssetPath(position);

        // Below Gingerbread, unless WallpaperCompat prefers a chooser, the asset stream goes
        // straight to WallpaperManager. Every other case goes through setWallpaperViaIntent.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD && !WallpaperCompat.prefersChooser()) {
            if (path != "") {
                // try-with-resources closes the asset stream after setStream. wallpaperPending is
                // raised first so that the wallpaper-changed broadcast triggered by the set finds
                // it true.
                try (InputStream ims = getResources().getAssets().open(path)) {
                    wallpaperPending = true;
                    WallpaperManager.getInstance(Gallery198386.this).setStream(ims);
                    getActivityTitleForAnalytics();
                } catch (IOException e) {
                    wallpaperPending = false;
                    Toast.makeText(Gallery198386.this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                }
            }
        } else {
            setWallpaperViaIntent(position);
        }
    }

    /**
     * The app picked in the chooser does the actual set, so wallpaperPending is not raised on this
     * path and no success toast follows from it.
     */
    private void setWallpaperViaIntent(int position) {
        if (!wallpaperEnabled) {
            return;
        }

        String path = getPhotoAssetPath(position);

        if (path != "") {
            // wallpaperEnabled is known to be true here because of the early return, so the copy
            // is always named "wallpaper".
            Uri wallpaperUri = copyPhotoToPictures(position, wallpaperEnabled);

            // The copy is turned into a MediaStore content URI, and that URI, not the file path,
            // is what the receiving app gets.
            Uri newPhotoUri = findMediaStoreUri(this, new File(wallpaperUri.getPath()));
            if (newPhotoUri != null) {
                Intent setWallpaperIntent = new Intent("android.intent.action.ATTACH_DATA");
                setWallpaperIntent.setDataAndType(newPhotoUri, "image/*");
                setWallpaperIntent.putExtra("mimeType", "image/*");
                // Lets whichever app handles ATTACH_DATA read and write the content URI without
                // holding storage permission of its own.
                setWallpaperIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

                Intent chooserIntent = Intent.createChooser(setWallpaperIntent, getString(R.string.set_as_chooser_title));
                chooserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                getActivityTitleForAnalytics();
                try {
                    startActivity(chooserIntent);
                } catch (ActivityNotFoundException e) {
                    // With no app to take the chooser, the image is set directly with
                    // WallpaperManager, unless WallpaperCompat has a fallback picker.
                    if (WallpaperCompat.hasFallback()) {
                        WallpaperCompat.startFallback(this);
                    } else {
                        try {
                            if (path != "") {
                                try (InputStream ims = getResources().getAssets().open(path)) {
                                    wallpaperPending = true;
                                    WallpaperManager.getInstance(Gallery198386.this).setStream(ims);
                                    getActivityTitleForAnalytics();
                                } catch (IOException e2) {
                                    wallpaperPending = false;
                                    Toast.makeText(Gallery198386.this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                                }
                            }
                        } catch (NullPointerException npe) {
                        }
                    }
                }
            }
        }
    }

    /**
     * Holds the menu position across the asynchronous permission request so
     * onRequestPermissionsResult can still act on the right photo.
     */
    private int pendingPosition;
    /**
     * Set to 2 before the rationale dialog uses it, which matches the case handled in
     * onRequestPermissionsResult.
     */
    int permissionRequestCode;
    /**
     * -1 means not yet fetched; onCreate loads it once from ContentIdProvider.
     */
    int themeId = -1;

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // PhotoViewHolder adds items with the adapter position as item id and the action as group
        // id (1 for wallpaper, 3 for share). A position of -1 means the holder was not bound and
        // falls through to the superclass.
        int position = item.getItemId();
        Intent shareChooser = null;

        if (position != -1) {
            switch (item.getGroupId()) {
                case 1:
                    if (wallpaperEnabled) {
                        permissionRequestCode = 2;
                        pendingPosition = position;
                        // Three outcomes: already granted sets the wallpaper at once; a rationale
                        // case shows a dialog whose OK button requests permission; otherwise
                        // permission is requested directly. Cancel in the dialog does nothing
                        // because the handler only acts on BUTTON_POSITIVE.
                        if (ContextCompat.checkSelfPermission(Gallery198386.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                            if (ActivityCompat.shouldShowRequestPermissionRationale(Gallery198386.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                                AlertDialog permissionRequestDialog;
                                DialogInterface.OnClickListener permissionRequestHandler = new DialogInterface.OnClickListener() {
                                    @Override
                                    public final void onClick(DialogInterface dialog, int button) {
                                        if (button == DialogInterface.BUTTON_POSITIVE) {
                                            ActivityCompat.requestPermissions(Gallery198386.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
                                        }
                                    }
                                };

                                permissionRequestDialog = new AlertDialog.Builder(Gallery198386.this)
                                        .setMessage(getString(R.string.file_save_permission_request))
                                        .setPositiveButton(android.R.string.ok, permissionRequestHandler).setNegativeButton(android.R.string.cancel, permissionRequestHandler)
                                        .create();
                                permissionRequestDialog.show();
                            } else {
                                ActivityCompat.requestPermissions(Gallery198386.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 2);
                            }
                        } else {
                            setWallpaperFromAsset(pendingPosition);
                        }
                    }
                    return true;
                // Group 2 is consumed with no action; the shown holder only adds groups 1 and 3.
                case 2:
                    return true;
                case 3:
                    if (shareEnabled) {
                        if (shareEnabled) {
                            Intent intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("image/jpeg");
                            String path = getPhotoAssetPath(position);
                            if (path != "") {
                                // The image is shared as a content URI under the app's file asset
                                // provider with the asset path appended, so no storage copy is
                                // made. Every photo is declared as image/jpeg.
                                intent.putExtra(Intent.EXTRA_STREAM, Uri.parse("content://com.Prisanex.Bullsavia.provider.FileAssetProvider/" + path));
                                shareChooser = Intent.createChooser(intent, getString(R.string.share_using));
                            }
                        }
                        // Stays null when the asset path is empty, and then nothing is launched.
                        if (shareChooser != null) {
                            startActivity(shareChooser);
                        }
                    }
                    return true;
                default:
                    return super.onContextItemSelected(item);
            }
        }

        return super.onContextItemSelected(item);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Registered before the grid exists, so the receiver is in place before any wallpaper can
        // be set from this screen.
        IntentFilter filter = new IntentFilter(Intent.ACTION_WALLPAPER_CHANGED);
        registerReceiver(wallpaperReceiver, filter);
        if (themeId == -1) {
            themeId = ContentIdProvider.getThemeId(this);
        }
        setToolbarTitle(R.string.Gallery198386_activity_title);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        if (recyclerView != null) {
            WindowManager wm;
            Display display;

            wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
            display = wm.getDefaultDisplay();

            // The column width starts at a third of the shorter side, the count is the width
            // divided by it and rounded up, and the width is then spread evenly. For 1080x1920:
            // 360, 3 columns, 360 wide. For 1920x1080: 360, 1920/360 = 5 but 5.33 > 5 so 6
            // columns, 1920/6 = 320 wide.
            columnWidth = Math.min(display.getWidth() / 3, display.getHeight() / 3);
            columnCount = display.getWidth() / columnWidth;
            if (columnCount < (double) display.getWidth() / columnWidth) {
                columnCount++;
            }
            columnWidth = display.getWidth() / columnCount;
            recyclerView.setHasFixedSize(true);

            switch (layoutMode) {
                case LAYOUT_LIST:
                    layoutManager = new LinearLayoutManager(this);
                    break;
                case LAYOUT_GRID:
                    layoutManager = new GridLayoutManager(this, columnCount);
                    break;
                default:
                    layoutManager = new LinearLayoutManager(this);
            }
            recyclerView.setLayoutManager(layoutManager);

            // Passing this activity as the listener is how thumbnail taps reach onSelect.
            adapter = new PhotoAdapter(this, columnWidth, this);
            if (layoutMode == LAYOUT_GRID) {
                // The 4.0f spacing decoration is added only in grid mode.
                RecyclerView.ItemDecoration decoration = new GridSpacingDecoration(this, 4.0f);
                recyclerView.addItemDecoration(decoration);
            }
            recyclerView.setAdapter(adapter);
        }

        // Runs whether or not the recycler was found in the layout.
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Pairs with the registration in onCreate; a registered receiver left behind after destroy
        // would leak the activity.
        unregisterReceiver(wallpaperReceiver);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 2: {
                // grantResults can be empty when the request is interrupted, so its length is
                // checked before reading it. A denial leaves pendingPosition unused.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setWallpaperFromAsset(pendingPosition);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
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
        // onCreate looks up R.id.recycler and R.id.contentAdLayout in this layout, and tolerates
        // the recycler being absent.
        setContentView(R.layout.photo_index_main);
    }

    @Override
    public void onSelect(int position) {
        try {
            // The detail class is looked up by name at run time; if it cannot be found, the tap is
            // silently ignored. The position travels as the "index_position" extra, and CLEAR_TOP
            // brings an existing detail instance forward instead of stacking a new one above it.
            Intent detailIntent = new Intent(this, Class.forName("com.Prisanex.Bullsavia.Gallery198386_Content"));
            detailIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            detailIntent.putExtra("index_position", position);
            ActivityLauncher.launch(this, detailIntent);
        } catch (ClassNotFoundException nfe) {
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Gallery198386_activity_title);
    }

    /**
     * A static nested class that reaches the activity only through the IndexSelectionListener it
     * is given. The item count and thumbnail names come from the photo_index_files array.
     */
    public static final class PhotoAdapter extends RecyclerView.Adapter {
        private final LayoutInflater inflater;
        private BitmapCache imageLoader = null;
        String[] photoFiles;
        int photoFilesResId = R.array.Gallery198386_photo_index_files;
        Resources resources;
        private int thumbnailWidth;
        private IndexSelectionListener clickListener;

        public PhotoAdapter(Context context, int thumbnailWidth, IndexSelectionListener clickListener) {
            this.inflater = LayoutInflater.from(context);
            imageLoader = BitmapCache.getInstance(context);
            resources = context.getResources();
            photoFiles = resources.getStringArray(photoFilesResId);
            this.thumbnailWidth = thumbnailWidth;
            this.clickListener = clickListener;
        }

        @Override
        public final int getItemCount() {
            return photoFiles.length;
        }

        @Override
        public final void onBindViewHolder(RecyclerView.ViewHolder genericHolder, final int position) {
            PhotoViewHolder holder = (PhotoViewHolder) genericHolder;

            if (holder != null) {
                // Thumbnails are loaded from the same asset folder that getPhotoAssetPath uses for
                // the full photos.
                String path = "Gallery198386" + "/" + "gallery_2" + "/" + photoFiles[position];

                if (holder.thumbnail != null) {
                    ImageLoadRequest request = new ImageLoadRequest(holder.thumbnail, path);
                    // The view is tagged with its path before loading. When the cache returns a
                    // bitmap at once, it is shown and the tag is cleared; otherwise the tag stays
                    // while the request is still pending.
                    holder.thumbnail.setTag(path);
                    BitmapDrawable thumbnailBitmap = imageLoader.load(path, request);
                    if (thumbnailBitmap != null) {
                        holder.thumbnail.setImageDrawable(thumbnailBitmap);
                        holder.thumbnail.setTag(null);
                    }
                }
            }
        }

        @Override
        public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, final int viewType) {
            // Each row is inflated from index_grid_entry with no distinction by viewType; the
            // holder forces the thumbnail to a square of the column width.
            final View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.index_grid_entry, parent, false);
            return new PhotoViewHolder(view, thumbnailWidth, clickListener);
        }

        /**
         * Sizes the thumbnail as a thumbnailWidth square, forwards taps to the listener, and
         * builds the long-press menu whose item ids carry the position.
         */
        public static final class PhotoViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {
            ImageView thumbnail = null;
            private IndexSelectionListener clickListener;

            public PhotoViewHolder(View itemView, int thumbnailWidth, IndexSelectionListener clickListener) {
                super(itemView);
                this.clickListener = clickListener;
                itemView.setOnClickListener(this);
                if (wallpaperEnabled || shareEnabled) {
                    itemView.setOnCreateContextMenuListener(this);
                }
                thumbnail = (ImageView) itemView.findViewById(R.id.thumbnail);
                if (thumbnail != null) {
                    thumbnail.setLayoutParams(new LinearLayout.LayoutParams(thumbnailWidth, thumbnailWidth));
                }
            }

            @Override
            public final void onClick(View view) {
                if (clickListener != null) {
                    // The position is read at click time, so it reflects the holder's current
                    // binding rather than the one it had when created.
                    int position = getAdapterPosition();
                    clickListener.onSelect(position);
                }
            }

            @Override
            public final void onCreateContextMenu(ContextMenu contextMenu, View view, ContextMenu.ContextMenuInfo menuInfo) {
                int position = getAdapterPosition();
                contextMenu.setHeaderTitle(R.string.photo_context_menu_title);
                if (wallpaperEnabled) {
                    // Group id selects the action and item id carries the position;
                    // onContextItemSelected decodes both.
                    contextMenu.add(1, position, 0, R.string.photo_context_menu_wallpaper);
                }
                if (shareEnabled) {
                    contextMenu.add(3, position, 0, R.string.photo_context_menu_share);
                }
            }
        }
    }

    /**
     * Inner, non-static class so it can read and clear the activity's wallpaperPending; registered
     * receivers run onReceive on the main thread, so the Toast call is made there.
     */
    final class WallpaperChangeReceiver extends BroadcastReceiver {
        private WallpaperChangeReceiver() {
        }

        @Override
        public final void onReceive(Context context, Intent intent) {
            if (wallpaperPending) {
                Toast.makeText(context, R.string.wallpaper_set_successfully, Toast.LENGTH_LONG).show();
                wallpaperPending = false;
            }
        }
    }
}
