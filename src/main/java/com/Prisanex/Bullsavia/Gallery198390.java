/*
 * Shows a grid of photo thumbnails loaded from app assets and lets the user open, share or set
 * each photo as the wallpaper. A tap on a cell reaches onSelect, which opens the content activity
 * at that index. A long press builds a context menu whose item id is the adapter position;
 * onContextItemSelected then either shares a content URI or checks the storage permission before
 * setWallpaper. On API 9 and above, setWallpaper copies the asset to the public Pictures/Wallpaper
 * folder, registers it with MediaStore and offers it through a chooser; otherwise it streams the
 * asset into WallpaperManager. The wallpaperPending flag links those calls to a broadcast receiver
 * that is registered in onCreate and unregistered in onDestroy.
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

/**
 * Implements IndexSelectionListener so the adapter's view holders can report taps back to this
 * activity through onSelect.
 */
public class Gallery198390 extends AndromoActivity implements IndexSelectionListener
{
    /**
     * Sent with every storage permission request and matched in onRequestPermissionsResult, which
     * resumes the pending wallpaper action.
     */
    private static final int PERMISSIONS_REQUEST_SAVE_TO_EXTERNAL_STORAGE = 2;
    //--- Constants used to identify the context actions of PhotoGridAdapter.PhotoViewHolder
    private static final int CONTEXT_GROUP_WALLPAPER = 1;
    /**
     * Group ids tell the context menu actions apart in onContextItemSelected, while the item id of
     * each menu entry carries the adapter position.
     */
    private static final int CONTEXT_GROUP_SAVE = 2;
    private static final int CONTEXT_GROUP_SHARE = 3;
    /**
     * Static so the static nested view holder can read it without an activity reference; it is
     * evaluated once, when the class loads.
     */
    private static boolean wallpaperEnabled = !FeatureFlags.isWallpaperDisabled();
    private static boolean shareEnabled = true;
    /**
     * One helper shared by all instances and used only by isParentReachable.
     */
    private static AndromoActivity.ParentNavigationHelper navigationHelper = new ParentNavigationHelper();
    PhotoGridAdapter adapter;
    protected RecyclerView recyclerView;
    protected RecyclerView.LayoutManager layoutManager;
    /**
     * Read later by the rationale dialog's listener, so it must be set before the dialog is shown.
     */
    int permissionRequestCode;
    /**
     * Position remembered while a permission request is pending, because the answer arrives in a
     * separate callback.
     */
    private int pendingPosition;
    /**
     * -1 means no theme has been resolved yet; onCreate fills it in once.
     */
    int themeId = -1;
    private int lastIndex = -1;
    /**
     * Set just before WallpaperManager.setStream and cleared by the receiver or on failure, so
     * only a wallpaper change started here shows the success toast.
     */
    private boolean wallpaperPending = false;
    private final BroadcastReceiver wallpaperChangedReceiver = new WallpaperChangedReceiver();
    /**
     * Column width and count are computed in onCreate from the display size and passed to the
     * adapter so the thumbnails are square.
     */
    private int columnWidth = 0;
    private int columnCount = 0;
    /**
     * 1 selects a grid layout with spacing; 0 or any other value selects a single-column list.
     */
    private int layoutType = 1;

    //Saving an image to the gallery for sharing or set as capabilities (like when you use 'Long press image to save.')
    private Uri saveToGallery (int position, boolean is_wallpaper)
    {
        // Asset-relative path such as "Gallery198390/gallery_4/<name>", or "" when the array entry
        // is empty.
        String localPath = getPhotoPath (position);
        File destFile = null;                       // The destination file where the photo is copied to.
        Uri destUri = null;                         // The destination Uri in file:/// format.

        if (localPath != "" )
        {
            Uri uri = Uri.parse (localPath);

            if (uri != null)
            {
                String filename = uri.getLastPathSegment();     // the actual filename part of the URI, e.g. myphoto.jpg
                // The extension keeps its leading dot; for "beach.png" it is ".png", so the copy
                // will also end in ".png".
                String extension = filename.substring (filename.lastIndexOf ("."));         //We'll make a copy of the file with this extension

                // Choose the file name and extension for the copy:
                if (is_wallpaper)
                {
                    // Wallpaper copies always use the base name "wallpaper", so repeated saves
                    // become wallpaper.png, wallpaper1.png and so on, while shared copies keep the
                    // asset's own file name.
                    if ((filename != null) && (!"".equals (filename)))
                    {
                        extension = filename.substring (filename.lastIndexOf ("."));
                        filename = "wallpaper";
                    }
                    else
                    {
                        filename = "wallpaper";
                        extension = ".jpg";
                    }
                }
                else if ((filename == null) || ("".equals (filename)))
                {
                    filename = "image";
                    extension = ".jpg";
                }

                File destDir;			//The target directory where the photo is saved to for sharing.

                // getExternalStoragePublicDirectory exists from API 8; older builds put together
                // the same Pictures/Wallpaper path by hand from the storage root.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO)
                    destDir = new File (Environment.getExternalStoragePublicDirectory (Environment.DIRECTORY_PICTURES), File.separator + "Wallpaper");
                else
                    destDir = new File (Environment.getExternalStorageDirectory() + File.separator + "Pictures" + File.separator + "Wallpaper");

                if (!destDir.exists())
                    destDir.mkdirs();		//< Create the folder if it doesn't exist yet

                String uriStr = destDir.getAbsolutePath();

                if (uriStr != null)
                {
                    uriStr = uniqueFileUri (uriStr, filename, extension);
                }

                if (uriStr != null)
                {
                    destUri = Uri.parse (uriStr);

                    if (destUri != null)
                    {
                        destFile = new File (destUri.getPath());
                    }
                    else
                        destFile = null;
                }
                else
                    destUri = null;

                if (destFile != null)
                {
                    try
                    {
                        // openFd only works for assets stored uncompressed in the package; for a
                        // compressed asset it throws an IOException subclass, which falls into the
                        // catch below.
                        copyAsset (getResources().getAssets().openFd (localPath), destFile);
                        // Asks the media scanner to index the new file so that it appears in
                        // MediaStore and in gallery apps.
                        sendBroadcast (new Intent (Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, destUri));
                    }
                    catch (IOException e)
                    {
                        e.printStackTrace();
                        // Removes the partly written copy before telling the user that the
                        // operation failed.
                        destFile.delete();
                        Toast.makeText (this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                    }
                }
            }
        }

        // Null only when the path is empty or no destination could be built; after a failed copy,
        // the URI of the deleted file is still returned.
        return destUri;
    }

    //---------------------------------------------------------------------------------------------


    // Tries to find an alternative URI pointing to the media database for a given local file
    //
    private static Uri findOrInsertMediaUri (Context context, File file)
    {
        //Get a cursor to the content resolver and query it for the file path:
        String path = file.getAbsolutePath();

        // Looks up the image row whose DATA column equals the file's absolute path, asking only
        // for its _ID.
        Cursor cursor = context.getContentResolver().query (
                                                            MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                                                            new String[] { MediaStore.Images.ImageColumns._ID },
                                                            MediaStore.Images.Media.DATA + "=? ",
                                                            new String[] { path }, null
                                                            );

        // The first matching row wins; an id of 42, for example, becomes EXTERNAL_CONTENT_URI with
        // "/42" appended.
        if ((cursor != null) && cursor.moveToFirst())
        {
            int id = cursor.getInt (cursor.getColumnIndex (MediaStore.Images.ImageColumns._ID));
            cursor.close();
            return Uri.withAppendedPath (MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf (id));
        }
        // Closes the cursor even when the query matched no rows.
        if (cursor != null)
            cursor.close();
        // Only a file that is really on disk gets a new row, which holds just its path; the URI
        // returned by the insert becomes the result.
        if (file.exists())
        {
            //If we didn't find the file in the database, but we still found it in the filesystem, make a media database entry with the given file:
            ContentValues values = new ContentValues();
            values.put (MediaStore.Images.Media.DATA, path);
            return context.getContentResolver().insert (MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        }
        else
        {
            // Neither indexed nor on disk, so the caller gets null and skips the share intent.
            return null;
        }
    }

    // Returns a file:// URI in the given directory for a file name that doesn't exist there yet,
    // appending a number to the file name if needed
    private static String uniqueFileUri (String directory, final String filename, final String extension)
    {
        // First candidate is the plain name, e.g. "wallpaper" + ".jpg" gives "wallpaper.jpg".
        final String rawfilename = filename + extension;
        File file = new File (directory, rawfilename);
        int attempts = 0;

        // Counts upward until a name is free: if wallpaper.jpg and wallpaper1.jpg exist, attempts
        // ends at 2 and the result ends in wallpaper2.jpg.
        while (file.exists())
        {
            attempts++;
            file = new File (directory, filename + attempts + extension);
        }

        // The directory parameter is reused to build the returned string, which is a file URI
        // rather than a plain path.
        directory = "file://" + directory + File.separator + filename;

        // No suffix is added when the first candidate was already free.
        if (attempts > 0)
        {
            directory += attempts;
        }

        return directory + extension;
    }

    //Copies an asset into the given file

    private static void copyAsset (AssetFileDescriptor source, File destination) throws IOException
    {
        InputStream input = null;
        OutputStream output = null;
        // Copies in 8 KB chunks so a large photo never has to fit in memory at once.
        byte buffer[] = new byte[8192];
        int read = 0;

        try
        {
            input = new BufferedInputStream (source.createInputStream());
            output = new BufferedOutputStream (new FileOutputStream (destination));

            // read returns -1 at end of stream, and only the bytes actually read are written
            // because the last chunk is usually partial.
            while ((read = input.read (buffer)) != -1)
            {
                output.write (buffer, 0, read);
            }
        }
        catch (IOException e)
        {
            // Logs the error and rethrows it so saveToGallery can delete the partial file and show
            // its error toast.
            e.printStackTrace();
            throw e;
        }
        finally
        {
            // Closing the output flushes the BufferedOutputStream; without this, the final
            // buffered bytes would not reach the file.
            try
            {
                if (input != null)
                {
                    input.close();
                }

                if (output != null)
                {
                    output.close();
                }
            }
            catch (IOException e)
            {
                e.printStackTrace();
                throw e;
            }
        }
    }


    // Returns the asset path of the photo at the given position, or an empty string:

    private String getPhotoPath (int position)
    {
        // Reads the full-size file array, while the adapter shows Gallery198390_photo_index_files,
        // so a position must name the same photo in both arrays; an index outside the array throws
        // ArrayIndexOutOfBoundsException.
        String[] photo_files = getResources().getStringArray (R.array.Gallery198390_photo_files);
        return !"".equals (photo_files[position]) ? ("Gallery198390" + "/" + "gallery_4" + "/" + photo_files[position]) : "";
    }

    //Uses WallpaperManager to set the wallpaper from the asset at the given position
    //
    private void setWallpaper (int position)
    {
        if (!wallpaperEnabled)
            return;

        // On API 9 and above, or when WallpaperCompat.prefersChooser() returns true, the photo is handed
        // to another app through a chooser. Otherwise the asset stream goes straight to
        // WallpaperManager.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD || WallpaperCompat.prefersChooser())
        {
            launchSetAsIntent (position);
        }
        else
        {
            String localPath = getPhotoPath (position);

            if (localPath != "")
            {
                // try-with-resources closes the asset stream once setStream returns or throws.
                try (InputStream stream = getResources().getAssets().open (localPath))
                {
                    // Set before setStream so that the ACTION_WALLPAPER_CHANGED broadcast caused
                    // by this call finds the flag raised.
                    wallpaperPending = true;
                    WallpaperManager manager = WallpaperManager.getInstance (this);
                    manager.setStream (stream);
                    getActivityTitleForAnalytics();
                }
                catch (IOException e) //Something bad happened on setting the wallpaper.
                {
                    // Clearing the flag keeps a later, unrelated wallpaper change from showing the
                    // success toast.
                    wallpaperPending = false;
                    Toast toast = Toast.makeText (this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG);
                    toast.show();
                }
            }
        }
    }

    //Uses ACTION_ATTACH_DATA to set as

    private void launchSetAsIntent (int position)
    {
        // A guard of its own, because the ActivityNotFoundException fallback below can also set
        // the wallpaper.
        if (!wallpaperEnabled)
            return;

        String localPath = getPhotoPath (position);
        if (localPath != "")
        {
            // wallpaperEnabled is always true at this point, so the copy is saved under the
            // "wallpaper" base name.
            Uri uri = saveToGallery (position, wallpaperEnabled);   //get copied image
            // Turns the file copy into a MediaStore content URI, which is what the intent below
            // sends to the receiving app.
            Uri mediaUri = findOrInsertMediaUri (this, new File (uri.getPath()));   //Get the file URI from MediaStore

            if (mediaUri != null)
            {
                // ACTION_ATTACH_DATA lets the user pick any app that can use the image, with the
                // read and write grants added to the content URI.
                Intent setAsIntent = new Intent (Intent.ACTION_ATTACH_DATA);
                setAsIntent.setDataAndType (mediaUri, "image/*");
                setAsIntent.putExtra ("mimeType", "image/*");
                setAsIntent.addFlags (Intent.FLAG_GRANT_READ_URI_PERMISSION);
                setAsIntent.addFlags (Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                Intent chooseAppsIntent = Intent.createChooser (setAsIntent, getString (R.string.set_as_chooser_title));
                // NEW_TASK starts the chooser in its own task.
                chooseAppsIntent.addFlags (Intent.FLAG_ACTIVITY_NEW_TASK);
                getActivityTitleForAnalytics();

                try
                {
                    // Throws ActivityNotFoundException when no activity can take the chooser.
                    startActivity (chooseAppsIntent);
                }
                catch (ActivityNotFoundException exc)
                {
                    // Reached when no activity can take the chooser intent. The fallback tries
                    // WallpaperCompat's picker first and then sets the wallpaper directly from the asset stream.
                    if (WallpaperCompat.hasFallback())
                        WallpaperCompat.startFallback (this);
                    else
                    {
                        try
                        {
                            if (localPath != "")
                            {
                                try (InputStream stream = getResources().getAssets().open (localPath))
                                {
                                    wallpaperPending = true;
                                    WallpaperManager manager = WallpaperManager.getInstance (this);
                                    manager.setStream (stream);
                                    getActivityTitleForAnalytics();
                                }
                                catch (IOException e) //Something bad happened on setting the wallpaper.
                                {
                                    wallpaperPending = false;
                                    Toast toast = Toast.makeText (this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG);
                                    toast.show();
                                }
                            }
                        }
                        catch (NullPointerException e)
                        {

                        }
                    }
                }
            }
        }
    }


    @Override
    protected String getActivityTitleForAnalytics()
    {
        // The activity title string doubles as the analytics screen name.
        return getString (R.string.Gallery198390_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        // Fixed label reported to analytics for this kind of screen.
        return "Photo Index";
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        // Class names of the possible parent screens, taken from a shared string array and used by
        // the base class for up navigation.
        return getResources().getStringArray (R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isParentReachable()
    {
        // Decided by the shared static helper, using the "material" key.
        return navigationHelper.isReachable (this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    public boolean onContextItemSelected (MenuItem item)
    {
        // onCreateContextMenu stored the adapter position as the item id; -1 means no position,
        // and such items go to the base class.
        final int position = item.getItemId();

        if (position != -1)
        {
            switch (item.getGroupId())
            {
                case CONTEXT_GROUP_WALLPAPER:
                {
                    if (!wallpaperEnabled)
                        return true;

                    // Saves the request code and position first, because both the dialog listener
                    // and onRequestPermissionsResult run later and read them.
                    permissionRequestCode = PERMISSIONS_REQUEST_SAVE_TO_EXTERNAL_STORAGE;
                    pendingPosition = position;
                    int result = ContextCompat.checkSelfPermission (this, Manifest.permission.WRITE_EXTERNAL_STORAGE);

                    if (result != PackageManager.PERMISSION_GRANTED)
                    {
                        // Returns true after the user has denied the request once; the OK button
                        // then asks again, and Cancel leaves things as they are.
                        if (ActivityCompat.shouldShowRequestPermissionRationale (this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
                        {
                            String text = getString (R.string.file_save_permission_request);

                            DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
                            {
                                @Override
                                public void onClick (DialogInterface dialog, int id)
                                {
                                    if (id == DialogInterface.BUTTON_POSITIVE)
                                        ActivityCompat.requestPermissions (Gallery198390.this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
                                }
                            };

                            AlertDialog permissionExplanationDialog = new AlertDialog.Builder (this).setMessage (text).setPositiveButton (android.R.string.ok, listener).setNegativeButton (android.R.string.cancel, listener).create();
                            permissionExplanationDialog.show();
                            break;
                        }
                        // First request, or the user chose not to be asked again; either way the
                        // system decides whether a dialog is shown.
                        ActivityCompat.requestPermissions (this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, PERMISSIONS_REQUEST_SAVE_TO_EXTERNAL_STORAGE);
                        break;
                    }
                    // Permission is already granted, so the wallpaper is set at once.
                    setWallpaper (pendingPosition);
                    break;
                }
                case CONTEXT_GROUP_SAVE:
                {
                    break;
                }
                case CONTEXT_GROUP_SHARE:
                {
                    if (!shareEnabled)
                        return true;

                    Intent shareImageIntent = null;

                    if (shareEnabled)
                    {
                        // The type is always image/jpeg, even for assets with another extension.
                        final String mimetype = "image/jpeg";
                        Intent share_photo = new Intent (Intent.ACTION_SEND);
                        share_photo.setType (mimetype);
                        String localPath = getPhotoPath (position);

                        if (localPath != "")
                        {
                            // Shares the asset directly through a content provider URI that
                            // carries the asset path, so no copy to external storage is needed.
                            share_photo.putExtra (Intent.EXTRA_STREAM, Uri.parse ("content://com.Prisanex.Bullsavia.provider.FileAssetProvider/" + localPath));
                            shareImageIntent = Intent.createChooser (share_photo, getString (R.string.share_using));
                        }
                        else
                        {
                            shareImageIntent = null;
                        }
                    }

                    // Stays null when the path is empty, and then nothing is started.
                    if (shareImageIntent != null)
                    {
                        startActivity (shareImageIntent);
                    }

                    break;
                }
                default:
                    // Groups that aren't handled here go to the base class; every handled group
                    // ends by returning true, which marks the item as consumed.
                    return super.onContextItemSelected (item);
            }
        }
        else
            return super.onContextItemSelected (item);

        return true;
    }

    @Override
    public void onCreate (Bundle bundle)
    {
        super.onCreate (bundle);

        // The receiver must be registered here for wallpaper toasts; onDestroy unregisters it, so
        // the two calls stay paired.
        IntentFilter intentFilter = new IntentFilter (Intent.ACTION_WALLPAPER_CHANGED);
        registerReceiver (wallpaperChangedReceiver, intentFilter);

        // Only resolved when it still holds the -1 default.
        if (themeId == -1)
            themeId = ContentIdProvider.getThemeId (this);

        setToolbarTitle (R.string.Gallery198390_activity_title);

        recyclerView = (RecyclerView) findViewById (R.id.recycler);

        if (recyclerView != null)
        {
            // Example: a 1920x1080 display gives min(640, 360) = 360 and 1920/360 = 5 columns;
            // 5.33 > 5 raises that to 6, so each column is 1920/6 = 320 px wide.
            Display display = ((WindowManager) getSystemService (WINDOW_SERVICE)).getDefaultDisplay();
            columnWidth = Math.min (display.getWidth() / 3, display.getHeight() / 3);
            // Integer division truncates here, and the check below compares against the exact
            // quotient to detect a partial column.
            columnCount = display.getWidth() / columnWidth;

            //If there are partial columns, make one more if there's more space to hold the partial
            if (columnCount < display.getWidth() / (double) columnWidth)
                columnCount++;

            // Spreads the full width evenly over the final column count, so the columns fill the
            // screen.
            columnWidth = display.getWidth() / columnCount;

            // Tells RecyclerView that adapter changes don't resize the view itself, which saves
            // layout passes.
            recyclerView.setHasFixedSize (true);

            switch (layoutType)
            {
                case 0:
                    layoutManager = new LinearLayoutManager (this);
                    break;
                case 1:
                    layoutManager = new GridLayoutManager (this, columnCount);
                    break;
                default:
                    layoutManager = new LinearLayoutManager (this);
                    break;
            }

            recyclerView.setLayoutManager (layoutManager);

            // Passes this activity as the selection listener and the computed width for square
            // thumbnails.
            adapter = new PhotoGridAdapter (this, columnWidth, this);

            // Spacing is added only in grid mode.
            if (layoutType == 1)
                recyclerView.addItemDecoration (new GridSpacingDecoration (this, 4.0F));

            recyclerView.setAdapter (adapter);
        }

        LinearLayout container = (LinearLayout) findViewById (R.id.contentAdLayout);
        // Hands the ad container to AdLoader; the same call is repeated in onDelayedAdLoad.
        AdLoader.loadAd (this, container);
    }

    @Override
    public boolean onCreateOptionsMenu (Menu menu)
    {
        return super.onCreateOptionsMenu (menu);
    }

    // Loads the content ad again after a delayed ad load.
    //
    @Override
    public void onDelayedAdLoad()
    {
        // Reloads the content ad into the same container as onCreate.
        super.onDelayedAdLoad();

        LinearLayout container = (LinearLayout) findViewById (R.id.contentAdLayout);
        AdLoader.loadAd (this, container);
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        // Pairs with the registerReceiver call in onCreate.
        unregisterReceiver (wallpaperChangedReceiver);
    }

    @Override
    public boolean onOptionsItemSelected (MenuItem item)
    {
        return super.onOptionsItemSelected (item);
    }

    @Override
    public void onPause()
    {
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult (int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
            case PERMISSIONS_REQUEST_SAVE_TO_EXTERNAL_STORAGE:
            {
                // grantResults can be empty when the request is interrupted, so the length is
                // checked before reading it.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    // Uses the position that onContextItemSelected saved before the request.
                    setWallpaper (pendingPosition);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult (requestCode, permissions, grantResults);
                break;
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public void onSelect (int index)
    {
        try
        {
            // The content activity is looked up by name at run time; if the class can't be found,
            // the tap is ignored.
            String newClassName = "com.Prisanex.Bullsavia.Gallery198390_Content";
            Class<?> newActClass = Class.forName (newClassName);
            Intent newAct = new Intent (this, newActClass);
            // CLEAR_TOP reuses an instance already in the task and finishes any activities above
            // it.
            newAct.addFlags (Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // The detail screen reads the tapped index from the "index_position" extra.
            newAct.putExtra ("index_position", index);
            ActivityLauncher.launch (this, newAct);
        }
        catch (ClassNotFoundException e)
        {
        }
    }

    @Override
    public void onStart()
    {
        super.onStart();
    }

    @Override
    public void onStop()
    {
        super.onStop();
    }

    @Override
    protected void setContentView()
    {
        setContentView (R.layout.photo_index_main);
    }

    /**
     * Binds each entry of the index file array to a square thumbnail cell, loading images through
     * the shared BitmapCache.
     */
    public static final class PhotoGridAdapter extends RecyclerView.Adapter
    {
        String[] photo_files;
        Resources resources;
        /**
         * Thumbnails come from this array; full-size paths come from Gallery198390_photo_files in
         * getPhotoPath.
         */
        int photoFilesArrayId = R.array.Gallery198390_photo_index_files;
        private BitmapCache imageCache = null;

        private final LayoutInflater inflater;

        private IndexSelectionListener clickListener;

        private int columnWidth;

        public PhotoGridAdapter (Context context, int columnWidth, IndexSelectionListener clickListener)
        {
            inflater = LayoutInflater.from (context);
            imageCache = BitmapCache.getInstance (context);
            resources = context.getResources();
            photo_files = resources.getStringArray (photoFilesArrayId);
            this.columnWidth = columnWidth;
            this.clickListener = clickListener;
        }

        @Override
        public final int getItemCount()
        {
            // One cell per entry of the thumbnail array.
            return photo_files.length;
        }

        @Override
        public final void onBindViewHolder (RecyclerView.ViewHolder holder, final int position)
        {
            PhotoViewHolder photoHolder = (PhotoViewHolder) holder;

            if (photoHolder != null)
            {
                if (photoHolder.thumbnail != null)
                {
                    // Same folder layout as getPhotoPath, but built from the thumbnail array.
                    String photo_file = "Gallery198390" + "/" + "gallery_4" + "/" + photo_files[position];
                    ImageLoadRequest loadRequest = new ImageLoadRequest (photoHolder.thumbnail, photo_file);
                    // The view is tagged with its path while a load may be pending; when the cache
                    // returns a drawable at once, it is set directly and the tag is cleared.
                    photoHolder.thumbnail.setTag (photo_file);
                    BitmapDrawable image = imageCache.load (photo_file, loadRequest);

                    if (image != null)
                    {
                        photoHolder.thumbnail.setImageDrawable (image);
                        photoHolder.thumbnail.setTag (null);
                    }
                }
            }
        }

        @Override
        public final RecyclerView.ViewHolder onCreateViewHolder (ViewGroup parent, int viewType)
        {
            // Inflated with the parent for layout params but not attached, since RecyclerView
            // attaches item views itself.
            View itemView = LayoutInflater.from (parent.getContext()).inflate (R.layout.index_grid_entry, parent, false);
            RecyclerView.ViewHolder photoHolder = new PhotoViewHolder (itemView, this.columnWidth, this.clickListener);
            return photoHolder;
        }

        /**
         * Sends taps to the selection listener and builds the long-press menu for one grid cell.
         */
        public static final class PhotoViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener
        {
            ImageView thumbnail = null;
            private IndexSelectionListener clickListener;

            public PhotoViewHolder (View v, int columnWidth, IndexSelectionListener clickListener)
            {
                super (v);
                this.clickListener = clickListener;
                v.setOnClickListener (this);    //Implements view.onClickListener callback

                // The long-press menu is only wired up when at least one of its actions is
                // enabled.
                if (wallpaperEnabled || shareEnabled)
                    v.setOnCreateContextMenuListener (this);

                thumbnail = (ImageView) v.findViewById (R.id.thumbnail);
                // Makes the thumbnail a columnWidth by columnWidth square.
                if (thumbnail != null)
                    thumbnail.setLayoutParams (new LinearLayout.LayoutParams (columnWidth, columnWidth));
            }

            @Override
            public final void onClick (View v)
            {
                if (clickListener != null)
                {
                    // getAdapterPosition returns -1 when the holder has no current position, and
                    // that value is passed on unchanged.
                    int position = getAdapterPosition();
                    clickListener.onSelect (position);
                }
            }

            @Override
            public final void onCreateContextMenu (ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo)
            {
                //context menu item ids are passed through .add()
                final int position = getAdapterPosition();
                // Every entry has order 0, so the entries appear in the order they are added.
                final int order = 0;
                menu.setHeaderTitle (R.string.photo_context_menu_title);

                // The position goes in as the item id and comes back through item.getItemId() in
                // onContextItemSelected.
                if (wallpaperEnabled)
                    menu.add (CONTEXT_GROUP_WALLPAPER, position, order, R.string.photo_context_menu_wallpaper);

                if (shareEnabled)
                    menu.add (CONTEXT_GROUP_SHARE, position, order, R.string.photo_context_menu_share);
            }
        }
    }

    /**
     * An inner class, so it reads and clears the enclosing activity's wallpaperPending flag.
     */
    final class WallpaperChangedReceiver extends BroadcastReceiver
    {
        @Override
        public final void onReceive (Context context, Intent intent)
        {
            // The broadcast fires for any wallpaper change, so the toast appears only when this
            // activity started one, and only once.
            if (wallpaperPending)
            {
                Toast toast = Toast.makeText (context, R.string.wallpaper_set_successfully, Toast.LENGTH_LONG);
                toast.show();
                wallpaperPending = false;
            }
        }
    }
}
