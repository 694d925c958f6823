/*
 * Shows a gallery's bundled photo assets in a swipeable pager, one fragment per entry of a
 * string-array resource, and lets the user toggle captions, share the current photo or set it as
 * wallpaper. Page changes and the captions menu item push one shared caption flag into the
 * fragments, which the adapter tracks by weak reference. Sharing copies the asset into app-private
 * storage and hands it out through a file provider URI. Setting wallpaper first checks storage
 * permission, then either streams the asset into WallpaperManager or copies it into public
 * Pictures and offers an ATTACH_DATA chooser. A receiver registered in onCreate and removed in
 * onDestroy shows a success toast after a direct wallpaper set.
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

public class Gallery198382_Content
  extends AndromoActivity
  implements ViewPager.OnPageChangeListener
{
  /**
   * Static, so one helper is shared by every instance of this activity; only isParentReachable
   * uses it.
   */
  private static AndromoActivity.ParentNavigationHelper navigationHelper = new AndromoActivity.ParentNavigationHelper();
  PhotoViewPager pager;
  Gallery198382_Content.PhotoPagerAdapter pagerAdapter;
  /**
   * Set to 2 before any request, so the rationale dialog's listener passes the same code that
   * onRequestPermissionsResult checks for.
   */
  private int permissionRequestCode;
  int selectedPage = -1;
  private boolean restorePosition = true;
  /**
   * Read once per instance at construction; every wallpaper path and menu entry checks this flag.
   */
  private boolean wallpaperEnabled = !FeatureFlags.isWallpaperDisabled();
  private boolean shareEnabled = true;
  private boolean captionsEnabled = true;
  private final BroadcastReceiver wallpaperReceiver = new WallpaperSetReceiver();
  /**
   * Set true just before a direct WallpaperManager write and cleared on failure or by the receiver
   * after its toast, so only wallpaper changes made here get a success message.
   */
  private boolean wallpaperPending = false;
  /**
   * Only a default; onCreate and onRestoreInstanceState replace it from saved state.
   */
  private boolean captionState = captionsEnabled;
  /**
   * Filled in onCreate and handed to each fragment the adapter creates.
   */
  private BitmapCache photoCache = null;

  // Copies the photo asset into the public Pictures/Wallpaper folder and asks the media scanner to index it.
  private Uri exportToPictures(int position, boolean asWallpaper)
  {
    // An empty string comes back for an index outside the array or a blank entry.
    String path = getPhotoPath(position);
    File file = null;
    if (path != "")
    {
      Uri uri = Uri.parse(path);
      if (uri != null)
      {
        // For "sunset.jpg" the name is "sunset.jpg" and the extension ".jpg", taken from the last
        // dot onward.
        String name = uri.getLastPathSegment();
        String extension = name.substring(name.lastIndexOf("."));
        if (asWallpaper)
        {
          if ((name != null) && (!"".equals(name)))
          {
            extension = name.substring(name.lastIndexOf("."));
            // In wallpaper mode the original extension is kept but the base name becomes
            // "wallpaper", so repeated exports land as wallpaper.jpg, wallpaper1.jpg and so on.
            name = "wallpaper";
          }
          else
          {
            name = "wallpaper";
            extension = ".jpg";
          }
        }
        else if ((name == null) || ("".equals(name)))
        {
          name = "image";
          extension = ".jpg";
        }
        File directory;
        // From FROYO on, the platform supplies the public Pictures directory; older builds build
        // the same path by hand under external storage.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
          directory = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), File.separator + "Wallpaper");
        } else {
          directory = new File(Environment.getExternalStorageDirectory() + File.separator + "Pictures" + File.separator + "Wallpaper");
        }
        if (!directory.exists()) {
          directory.mkdirs();
        }
        String target = directory.getAbsolutePath();
        if (target != null) {
          target = uniqueFileName(target, name, extension);
        }
        Uri fileUri;
        if (target != null)
        {
          fileUri = Uri.parse(target);
          if (fileUri != null) {
            file = new File(fileUri.getPath());
          }
        }
        else
        {
          fileUri = null;
        }
        if (file != null) {
          try
          {
            // openFd works only for assets stored uncompressed in the APK; otherwise it throws, the
            // exception is logged here and the failure shown.
            copyStream(getResources().getAssets().openFd(path), file);
            // The scanner broadcast lets the gallery and other apps see the new file; indexing
            // happens asynchronously.
            sendBroadcast(new Intent("android.intent.action.MEDIA_SCANNER_SCAN_FILE", fileUri));
          }
          catch (IOException e)
          {
            e.printStackTrace();
            // The partial copy is removed so a broken file is not left in Pictures.
            file.delete();
            Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
          }
        }
        return fileUri;
      }
    }
    return null;
  }
  
  // Looks the file up in the media store and inserts it there if it is not yet known.
  private static Uri findMediaUri(Context context, File file)
  {
    String absolutePath = file.getAbsolutePath();
    // Matches the media store row whose _data column equals the file's absolute path.
    Cursor cursor = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[] { "_id" }, "_data=? ", new String[] { absolutePath }, null);
    if ((cursor != null) && (cursor.moveToFirst()))
    {
      // A match gives a content URI ending in its row id, for example id 42 appended to the
      // external images URI.
      int id = cursor.getInt(cursor.getColumnIndex("_id"));
      cursor.close();
      return Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(id));
    }
    if (cursor != null) {
      cursor.close();
    }
    // The scanner broadcast may not have been handled yet, so a row holding only the path is
    // inserted to get a content URI at once.
    if (file.exists())
    {
      ContentValues values = new ContentValues();
      values.put("_data", absolutePath);
      return context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
    }
    // Null when the file is neither indexed nor on disk; attachAsWallpaper then stops without
    // showing a chooser.
    return null;
  }
  
  // Appends a counter to the base name until no file of that name exists in the directory.
  private static String uniqueFileName(String directory, String baseName, String extension)
  {
    String fileName = baseName + extension;
    File file = new File(directory, fileName);
    int i = 0;
    for (;;)
    {
      if (!file.exists()) {
        return "file://" + directory + File.separator + fileName;
      }
      i += 1;
      fileName = baseName + i + extension;
      file = new File(directory, fileName);
    }
  }
  
  private void setWallpaperWithPermission()
  {
    this.permissionRequestCode = 2;
    // If write access is already held, the wallpaper is set at once.
    if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED)
    {
      // True when the user denied the permission before, so the reason is shown before asking
      // again.
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE"))
      {
        showPermissionRationale(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
        {
          @Override
          public final void onClick(DialogInterface dialog, int which)
          {
            // The same listener serves OK and Cancel; only OK asks for the permission.
            if (which == DialogInterface.BUTTON_POSITIVE) {
              ActivityCompat.requestPermissions(Gallery198382_Content.this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, permissionRequestCode);
            }
          }
        });
        return;
      }
      ActivityCompat.requestPermissions(this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, 2);
      return;
    }
    // The permission is already granted here, so the wallpaper is set for the page on screen.
    setWallpaper(this.pager.getCurrentItem());
  }
  
  private void updateFragment(int position, boolean showCaption, boolean animate)
  {
    // Indices outside the adapter are ignored, such as position + 1 on the last page during a
    // scroll.
    if ((position >= 0) && (position < this.pagerAdapter.getCount()))
    {
      // Returns the fragment already attached for that position or creates one, and the adapter
      // override records it in its weak map.
      PhotoViewerFragment fragment = (PhotoViewerFragment)this.pagerAdapter.instantiateItem(this.pager, position);
      if (fragment != null) {
        fragment.setCaptionVisible(showCaption, animate);
      }
    }
  }
  
  private static void copyStream(AssetFileDescriptor descriptor, File file)
    throws IOException
  {
    InputStream input = null;
    OutputStream output = null;
    try
    {
      // Copies in 8 KB chunks until read returns -1 at end of stream.
      byte[] buffer = new byte[8192];
      input = new BufferedInputStream(descriptor.createInputStream());
      output = new BufferedOutputStream(new FileOutputStream(file));
      for (;;)
      {
        int read = input.read(buffer);
        if (read == -1) {
          break;
        }
        output.write(buffer, 0, read);
      }
    }
    catch (IOException e)
    {
      // Logged and rethrown, so exportToPictures deletes the file and shows its failure toast.
      e.printStackTrace();
      throw e;
    }
    finally
    {
      // Closing the buffered output flushes its last chunk to the file; a failure while closing is
      // rethrown like a copy failure.
      try
      {
        if (input != null) {
          input.close();
        }
        if (output != null) {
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
  
  private void showPermissionRationale(String message, DialogInterface.OnClickListener listener)
  {
    // One listener serves both buttons; it tells them apart by the button id it receives.
    new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).create().show();
  }
  
  private Intent createShareIntent(int position)
  {
    // Share is gated here as well as in createShareChooser and the menus.
    if (!this.shareEnabled) {
      return null;
    }
    Intent intent = new Intent("android.intent.action.SEND");
    intent.setType("image/*");
    String path = getPhotoPath(position);
    if (path != "")
    {
      // The copy keeps the asset's extension so the receiving app sees a matching file type.
      String extension = path.substring(path.lastIndexOf("."));
      // The file is named by the current time in milliseconds, for example 12345.png, inside the
      // app's private files directory.
      String fileName = System.currentTimeMillis() + extension;
      File file = new File(getFilesDir(), fileName);
      // Both streams are closed by try-with-resources before the intent is returned.
      try (InputStream input = getAssets().open(path); FileOutputStream output = new FileOutputStream(file))
      {
        byte[] buffer = new byte[1024];
        for (;;)
        {
          int read = input.read(buffer, 0, 1024);
          if (read <= 0) {
            break;
          }
          output.write(buffer, 0, read);
        }
        // The URI comes from FileProviderWrapper with the authority built from the package name
        // plus ".provider", and the read grant lets the target app open it.
        Uri uri = FileProviderWrapper.getUriForFile(getApplicationContext(), getPackageName() + ".provider", file);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.putExtra("android.intent.extra.STREAM", uri);
        return intent;
      }
      catch (Exception e)
      {
        // Any failure, from opening the asset to building the URI, gives null, and callers then
        // start nothing.
        return null;
      }
    }
    return null;
  }
  
  private Intent createShareChooser(int position)
  {
    if (this.shareEnabled)
    {
      Intent intent = createShareIntent(position);
      if (intent != null) {
        return Intent.createChooser(intent, getString(R.string.share_using));
      }
    }
    return null;
  }
  
  private String getPhotoPath(int position)
  {
    String[] files = getResources().getStringArray(R.array.Gallery198382_photo_files);
    // For files[0] = "a.jpg" the result is "Gallery198382/gallery_1/a.jpg"; index -1 or a blank
    // entry gives "".
    if ((position >= 0) && (position < files.length) && (!"".equals(files[position]))) {
      return "Gallery198382/gallery_1/" + files[position];
    }
    return "";
  }
  
  private void setWallpaper(int position)
  {
    if (!this.wallpaperEnabled) {
      return;
    }
    // The direct WallpaperManager write is used only below GINGERBREAD when WallpaperCompat does
    // not prefer a chooser; all other cases go through attachAsWallpaper.
    if ((Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD) && (!WallpaperCompat.prefersChooser()))
    {
      String path = getPhotoPath(position);
      if (path != "") {
        try (InputStream input = getResources().getAssets().open(path))
        {
          // Pending is set before the write so the WALLPAPER_CHANGED broadcast it triggers
          // produces the success toast.
          this.wallpaperPending = true;
          WallpaperManager.getInstance(this).setStream(input);
          // Its return value is not used.
          getActivityTitleForAnalytics();
          return;
        }
        catch (IOException e)
        {
          this.wallpaperPending = false;
          Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
          return;
        }
      }
      return;
    }
    attachAsWallpaper(position);
  }
  
  private void attachAsWallpaper(int position)
  {
    if (!this.wallpaperEnabled) {
      return;
    }
    String path = getPhotoPath(position);
    if (path == "") {
      return;
    }
    // wallpaperEnabled is true at this point, so the export runs in wallpaper mode and names the
    // copy "wallpaper".
    Uri fileUri = exportToPictures(position, this.wallpaperEnabled);
    // The chooser is given a media store content URI for the exported copy, looked up or inserted
    // from its file path.
    Uri mediaUri = findMediaUri(this, new File(fileUri.getPath()));
    if (mediaUri == null) {
      return;
    }
    Intent intent = new Intent("android.intent.action.ATTACH_DATA");
    intent.setDataAndType(mediaUri, "image/*");
    intent.putExtra("mimeType", "image/*");
    // Grants both read and write URI permission to the chosen app.
    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
    Intent chooser = Intent.createChooser(intent, getString(R.string.set_as_chooser_title));
    // NEW_TASK is added to the chooser intent before it is started.
    chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    getActivityTitleForAnalytics();
    try
    {
      startActivity(chooser);
      return;
    }
    catch (ActivityNotFoundException e)
    {
      // No app handles ATTACH_DATA: fall back to setting the wallpaper directly.
      if (WallpaperCompat.hasFallback())
      {
        WallpaperCompat.startFallback(this);
        return;
      }
      // A NullPointerException in this fallback ends the method silently.
      try
      {
        if (path != "") {
          try (InputStream input = getResources().getAssets().open(path))
          {
            this.wallpaperPending = true;
            WallpaperManager.getInstance(this).setStream(input);
            getActivityTitleForAnalytics();
            return;
          }
          catch (IOException ioException)
          {
            this.wallpaperPending = false;
            Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
            return;
          }
        }
      }
      catch (NullPointerException nullPointerException)
      {
        return;
      }
    }
  }
  
  @Override
  public final void onPageScrollStateChanged(int state) {}
  
  @Override
  public final void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
  {
    // While dragging, the current and the next page are both visible, so both get the caption
    // state without animation.
    updateFragment(position, this.captionState, false);
    updateFragment(position + 1, this.captionState, false);
  }
  
  @Override
  public final void onPageSelected(int position)
  {
    // Clears the pager's currentPageView when a new page is selected.
    this.pager.currentPageView = null;
    updateFragment(position, this.captionState, false);
  }
  
  @Override
  protected String getActivityTitleForAnalytics()
  {
    return getString(R.string.Gallery198382_activity_title);
  }
  
  @Override
  protected String getActivityTypeForAnalytics()
  {
    return "Photo";
  }
  
  @Override
  protected int getDetailOverridesResId()
  {
    int resId = super.getDetailOverridesResId();
    // Unpinned detail styles are swapped for their pinned counterparts; any other style id passes
    // through unchanged.
    if (resId == R.style.DetailOverrides_UnpinnedWithBackgroundImage) {
      resId = R.style.DetailOverrides_PinnedWithBackgroundImage;
    } else if (resId == R.style.DetailOverrides_UnpinnedNoImage) {
      resId = R.style.DetailOverrides_PinnedNoImage;
    }
    return resId;
  }
  
  @Override
  protected boolean getHandleCustomWindowColor()
  {
    return false;
  }
  
  @Override
  public String[] getParentClassNamesArray()
  {
    return getResources().getStringArray(R.array.activity_000_classes);
  }
  
  @Override
  protected boolean isDetailActivity()
  {
    return true;
  }
  
  @Override
  protected boolean isParentReachable()
  {
    return navigationHelper.isReachable(this, "material");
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
  public boolean onContextItemSelected(MenuItem item)
  {
    int currentItem = this.pager.getCurrentItem();
    if (currentItem == -1) {
      return super.onContextItemSelected(item);
    }
    // Group ids match those added in onCreateContextMenu: 1 sets wallpaper and 3 shares; group 2
    // is consumed with no action.
    switch (item.getGroupId())
    {
    default: 
      return super.onContextItemSelected(item);
    case 1: 
      if (this.wallpaperEnabled) {
        setWallpaperWithPermission();
      }
      return true;
    case 2: 
      return true;
    case 3: 
      if (this.shareEnabled)
      {
        Intent intent = createShareChooser(currentItem);
        if (intent != null) {
          startActivity(intent);
        }
      }
      return true;
    }
  }
  
  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    setToolbarTitle(R.string.Gallery198382_activity_title);
    // A recreated activity restores the saved flag, defaulting to true; a fresh start uses
    // captionsEnabled.
    this.captionState = savedInstanceState != null ? savedInstanceState.getBoolean("CaptionState", true) : this.captionsEnabled;
    this.photoCache = BitmapCache.getInstance(this);
    IntentFilter filter = new IntentFilter("android.intent.action.WALLPAPER_CHANGED");
    // Registered here and unregistered in onDestroy, so it listens for this activity's whole
    // lifetime.
    registerReceiver(this.wallpaperReceiver, filter);
    this.pagerAdapter = new PhotoPagerAdapter(getSupportFragmentManager());
    this.pager = ((PhotoViewPager)findViewById(R.id.pager));
    // 16dp becomes 32px at density 2.0.
    this.pager.setPageMargin((int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16.0F, getResources().getDisplayMetrics()));
    this.pager.setAdapter(this.pagerAdapter);
    this.pager.setOnPageChangeListener(this);
    // The launch index from the "index_position" extra is applied only on first creation, so a
    // recreated activity does not jump back to it; -1 or no extras keeps page 0.
    if (this.restorePosition && savedInstanceState == null)
    {
      Bundle extras = getIntent().getExtras();
      int position;
      if (extras != null) {
        position = extras.getInt("index_position", -1);
      } else {
        position = -1;
      }
      if (position != -1) {
        this.pager.setCurrentItem(position, false);
      }
    }
    // The same content ad slot is loaded again in onDelayedAdLoad.
    AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout), AdPlacement.CONTENT);
  }
  
  @Override
  public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo)
  {
    super.onCreateContextMenu(menu, view, menuInfo);
    menu.setHeaderTitle(R.string.photo_context_menu_title);
    if (this.wallpaperEnabled) {
      menu.add(1, 0, 0, R.string.photo_context_menu_wallpaper);
    }
    if (this.shareEnabled) {
      menu.add(3, 0, 0, R.string.photo_context_menu_share);
    }
  }
  
  @Override
  public boolean onCreateOptionsMenu(Menu menu)
  {
    getMenuInflater().inflate(R.menu.photo_viewer_options_menu, menu);
    // Items for disabled features are removed from the inflated menu rather than hidden.
    if (menu != null)
    {
      if (!this.captionsEnabled) {
        menu.removeItem(R.id.captions);
      }
      if (!this.wallpaperEnabled) {
        menu.removeItem(R.id.set_as_wallpaper);
      }
    }
    // The share item is added in code, with fixed id R.id.share, which onOptionsItemSelected
    // matches.
    if (this.shareEnabled)
    {
      MenuItem shareItem = menu.add(0, R.id.share, 0, R.string.options_menu_share);
      if (shareItem != null)
      {
        // SHOW_AS_ACTION_ALWAYS keeps share in the toolbar.
        shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (shareItem != null)
        {
          shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          shareItem.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    }
    return super.onCreateOptionsMenu(menu);
  }
  
  @Override
  public void onDelayedAdLoad()
  {
    super.onDelayedAdLoad();
    AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout), AdPlacement.CONTENT);
  }
  
  @Override
  public void onDestroy()
  {
    super.onDestroy();
    unregisterReceiver(this.wallpaperReceiver);
  }
  
  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    int itemId = item.getItemId();
    if (itemId != R.id.captions)
    {
      switch (itemId)
      {
      case R.id.set_as_wallpaper: 
        setWallpaperWithPermission();
        return true;
      case R.id.share: 
        Intent chooser = createShareChooser(this.pager.getCurrentItem());
        if (chooser != null) {
          startActivity(chooser);
        }
        return true;
      default: 
        return super.onOptionsItemSelected(item);
      }
    }
    // Toggling animates the caption only on the visible page; every other tracked fragment
    // switches without animation.
    this.captionState = !this.captionState;
    int currentItem = this.pager.getCurrentItem();
    updateFragment(currentItem, this.captionState, true);
    int i = 0;
    while (i < this.pagerAdapter.getCount())
    {
      PhotoPagerAdapter adapter = this.pagerAdapter;
      Fragment fragment = null;
      // A position may have no reference, or a cleared one, when its fragment was never created or
      // was destroyed; those are skipped by the null check.
      WeakReference<Fragment> reference = adapter.fragments.get(i);
      if (reference != null) {
        fragment = reference.get();
      }
      PhotoViewerFragment photoFragment = (PhotoViewerFragment)fragment;
      if ((i != currentItem) && (photoFragment != null)) {
        photoFragment.setCaptionVisible(this.captionState, false);
      }
      i += 1;
    }
    return true;
  }
  
  @Override
  public void onPause()
  {
    super.onPause();
  }
  
  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
  {
    if (requestCode != 2)
    {
      super.onRequestPermissionsResult(requestCode, permissions, grantResults);
      return;
    }
    // A denial or an empty result leaves things unchanged; a grant sets the wallpaper for the page
    // now on screen.
    if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
      setWallpaper(this.pager.getCurrentItem());
    }
  }
  
  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState)
  {
    if (savedInstanceState != null) {
      // Restored before the superclass call, matching the value onCreate already read.
      this.captionState = savedInstanceState.getBoolean("CaptionState", true);
    }
    super.onRestoreInstanceState(savedInstanceState);
  }
  
  @Override
  public void onResume()
  {
    super.onResume();
  }
  
  @Override
  public void onSaveInstanceState(Bundle outState)
  {
    super.onSaveInstanceState(outState);
    if (outState != null) {
      // Stored under "CaptionState", the key read in onCreate and onRestoreInstanceState.
      outState.putBoolean("CaptionState", this.captionState);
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
    setContentView(R.layout.photo_main);
  }
  
  public final class PhotoPagerAdapter
    extends FragmentStatePagerAdapter
  {
    /**
     * Maps each position to a weak reference to its fragment, so this map does not keep fragments
     * alive that the state adapter has released.
     */
    Map<Integer, WeakReference<Fragment>> fragments = new HashMap<>();
    
    public PhotoPagerAdapter(FragmentManager manager)
    {
      super(manager);
    }
    
    @Override
    public final void destroyItem(ViewGroup container, int position, Object object)
    {
      super.destroyItem(container, position, object);
      // The entry stays in the map but its reference is cleared, so caption toggling skips
      // destroyed pages.
      WeakReference<Fragment> reference = this.fragments.get(position);
      if (reference != null) {
        reference.clear();
      }
    }
    
    @Override
    public final int getCount()
    {
      // Re-reads the string array on each call; the count always equals the number of photo file
      // entries.
      return Gallery198382_Content.this.getResources().getStringArray(R.array.Gallery198382_photo_files).length;
    }
    
    @Override
    public final Fragment getItem(int position)
    {
      Resources resources = Gallery198382_Content.this.getResources();
      if (resources != null)
      {
        String[] files = resources.getStringArray(R.array.Gallery198382_photo_files);
        String[] titles = resources.getStringArray(R.array.Gallery198382_photo_titles);
        String[] captions = resources.getStringArray(R.array.Gallery198382_photo_captions);
        if ((files != null) && (titles != null) && (captions != null)) {
          // The fragment takes the caption state current at creation; later changes reach it
          // through setCaptionVisible.
          return PhotoViewerFragment.newInstance("Gallery198382/gallery_1/" + files[position], titles[position], captions[position], Gallery198382_Content.this.captionState, Gallery198382_Content.this.photoCache);
        }
      }
      // Null only when resources or one of the arrays is unavailable.
      return null;
    }
    
    @Override
    public final Object instantiateItem(ViewGroup container, int position)
    {
      Object item = super.instantiateItem(container, position);
      if (item != null)
      {
        PhotoViewerFragment fragment = (PhotoViewerFragment)item;
        // A new fragment for a position replaces the old reference, which is cleared first.
        WeakReference<Fragment> reference = this.fragments.get(position);
        if (reference != null) {
          reference.clear();
        }
        this.fragments.put(position, new WeakReference<Fragment>(fragment));
      }
      return item;
    }
  }
  
  final class WallpaperSetReceiver
    extends BroadcastReceiver
  {
    private WallpaperSetReceiver() {}
    
    @Override
    public final void onReceive(Context context, Intent intent)
    {
      // Wallpaper changes not started by this activity find wallpaperPending false and show
      // nothing.
      if (Gallery198382_Content.this.wallpaperPending)
      {
        Toast.makeText(context, R.string.wallpaper_set_successfully, Toast.LENGTH_LONG).show();
        Gallery198382_Content.this.wallpaperPending = false;
      }
    }
  }
}
