/*
 * Shows a fixed set of bundled gallery images one page at a time, with each page a
 * PhotoViewerFragment built from three parallel string arrays of file names, titles and captions.
 * One activity-wide caption flag survives recreation and is pushed to the current page, to
 * neighbouring pages during a swipe, and to every fragment still held in the adapter's weak cache.
 * Setting a wallpaper goes from the options or context menu through checkStoragePermission, then
 * to applyWallpaper, either at once or from onRequestPermissionsResult. That step either streams
 * the asset straight into WallpaperManager, or exports it to Pictures/Wallpaper, registers it in
 * MediaStore and opens an ATTACH_DATA chooser. Sharing copies the asset into the app's files
 * directory and hands out a FileProvider Uri. The wallpaperPending flag links a direct wallpaper
 * set to the WALLPAPER_CHANGED receiver, so the success toast appears only for a set this activity
 * started.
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
import android.view.MenuInflater;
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

public class Gallery198381_Content extends AndromoActivity implements ViewPager.OnPageChangeListener {
	int initialPosition = -1;
	PhotoViewPager pager = null;
	Gallery198381_Content.PhotoPagerAdapter pagerAdapter = null;
	/**
	 * Static, so every instance of this activity shares one helper; isParentReachable queries it.
	 */
	private static ParentNavigationHelper photoViewerHelper = new ParentNavigationHelper();
	/**
	 * When true, a fresh start opens at the page given by the "index_position" intent extra.
	 */
	private boolean restoreIndexFromIntent = true;
	/**
	 * Read once when the activity is constructed; it controls the menu item, the context item and
	 * both wallpaper paths.
	 */
	private boolean canSetWallpaper = !FeatureFlags.isWallpaperDisabled();
	private boolean canShare = true;
	private boolean captionsAvailable = true;
	/**
	 * Registered in onCreate and unregistered in onDestroy; the two calls must stay paired, or
	 * unregistering fails.
	 */
	private final BroadcastReceiver wallpaperSetReceiver = new Gallery198381_Content.WallpaperSetReceiver();
	/**
	 * Set to true just before a direct WallpaperManager.setStream, and cleared on failure or when
	 * the receiver shows its toast.
	 */
	private boolean wallpaperPending = false;
	/**
	 * Only a starting value; onCreate always overwrites it from the saved state or from
	 * captionsAvailable.
	 */
	private boolean captionsVisible = this.captionsAvailable;
	private BitmapCache photoCache = null;
	/**
	 * Set to PERMISSION_FILE_REQUEST in checkStoragePermission so the rationale dialog's click
	 * handler can pass it to the permission request.
	 */
	private int permissionRequestCode;

	public Gallery198381_Content() {
	}

	/**
	 * The caption flag is restored before the adapter is created because getItem reads
	 * captionsVisible whenever it builds a fragment.
	 */
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setToolbarTitle(R.string.Gallery198381_activity_title);
		if(savedInstanceState != null) {
			// If the key is missing from the saved state, captions default to visible.
			this.captionsVisible = savedInstanceState.getBoolean("CaptionState", true);
		} else {
			this.captionsVisible = this.captionsAvailable;
		}

		this.photoCache = BitmapCache.getInstance(this);
		IntentFilter wallpaperFilter = new IntentFilter("android.intent.action.WALLPAPER_CHANGED");
		this.registerReceiver(this.wallpaperSetReceiver, wallpaperFilter);
		this.pagerAdapter = new Gallery198381_Content.PhotoPagerAdapter(this.getSupportFragmentManager());
		this.pager = (PhotoViewPager)this.findViewById(R.id.pager);
		// The gap between pages is 16dp. At density 2.0 that is 32 px.
		int pageMargin = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16.0F, this.getResources().getDisplayMetrics());
		this.pager.setPageMargin(pageMargin);
		// The adapter is attached before setCurrentItem below, so the requested index falls within
		// getCount.
		this.pager.setAdapter(this.pagerAdapter);
		this.pager.setOnPageChangeListener(this);
		// Only on a first launch; when the activity is recreated from a saved state, the intent's
		// index is not applied again.
		if(this.restoreIndexFromIntent && savedInstanceState == null) {
			Bundle extras = this.getIntent().getExtras();
			int initialIndex = -1;
			if(extras != null) {
				initialIndex = extras.getInt("index_position", -1);
			}

			// -1 means no index was given, so the pager stays on page 0; an extra of 3 jumps
			// straight to the fourth photo without animation.
			if(initialIndex != -1) {
				this.pager.setCurrentItem(initialIndex, false);
			}
		}
		//Ads load--\/
		AdLoader.loadAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout), AdPlacement.CONTENT);
	}

	/**
	 * Saves the caption flag under "CaptionState"; onCreate and onRestoreInstanceState both read
	 * it back.
	 */
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if(outState != null) {
			outState.putBoolean("CaptionState", this.captionsVisible);
		}

	}

	/**
	 * Restores the flag before calling super, so it is already current when the base class
	 * restores its state.
	 */
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		if(savedInstanceState != null) {
			this.captionsVisible = savedInstanceState.getBoolean("CaptionState", true);
		}
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Replaces the two unpinned detail styles with their pinned counterparts; any other style id
	 * is returned as is.
	 */
	protected int getDetailOverridesResId() {
		int detailThemeResId = super.getDetailOverridesResId();
		if(detailThemeResId == R.style.DetailOverrides_UnpinnedWithBackgroundImage) {
			detailThemeResId = R.style.DetailOverrides_PinnedWithBackgroundImage;
		} else if(detailThemeResId == R.style.DetailOverrides_UnpinnedNoImage) {
			detailThemeResId = R.style.DetailOverrides_PinnedNoImage;
		}

		return detailThemeResId;
	}

	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	protected boolean isToolbarEnabled() {
		return true;
	}

	protected String getActivityTitleForAnalytics() {
		return this.getString(R.string.Gallery198381_activity_title);
	}

	protected String getActivityTypeForAnalytics() {
		return "Photo";
	}

	protected void setContentView() {
		this.setContentView(R.layout.photo_main);
	}

	protected boolean isParentReachable() {
		return photoViewerHelper.isReachable(this, "material");
	}

	public String[] getParentClassNamesArray() {
		return this.getResources().getStringArray(R.array.activity_000_classes);
	}

	protected boolean isDetailActivity() {
		return true;
	}

	/**
	 * Loads the ad into the same container onCreate uses.
	 */
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		//Ads load--\/
		AdLoader.loadAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout), AdPlacement.CONTENT);
	}

	public void onPause() {
		super.onPause();
	}

	public void onResume() {
		super.onResume();
	}

	public void onStart() {
		super.onStart();
	}

	public void onStop() {
		super.onStop();
	}

	public void onDestroy() {
		super.onDestroy();
		this.unregisterReceiver(this.wallpaperSetReceiver);
	}

	/**
	 * The menu resource is inflated first, and then items are removed according to the capability
	 * flags. Share is added in code and pinned to the toolbar.
	 */
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = this.getMenuInflater();
		inflater.inflate(R.menu.photo_viewer_options_menu, menu);
		if(menu != null) {
			if(!this.captionsAvailable) {
				menu.removeItem(R.id.captions);
			}

			if(!this.canSetWallpaper) {
				menu.removeItem(R.id.set_as_wallpaper);
			}
		}

		if(this.canShare) {
			// Added with group 0 and id R.id.share; onOptionsItemSelected handles it by id.
			MenuItem shareOptionsMenuItem = menu.add(0, R.id.share, 0, R.string.options_menu_share);
			if(shareOptionsMenuItem != null) {
				// SHOW_AS_ACTION_ALWAYS keeps share on the toolbar instead of the overflow menu.
				shareOptionsMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			}

			if(shareOptionsMenuItem != null) {
				shareOptionsMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				shareOptionsMenuItem.setIcon(R.drawable.ic_share_black_24dp);
			}
		}

		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Both entries use item id 0 and differ only by group: 1 is wallpaper and 3 is share. For that
	 * reason onContextItemSelected switches on the group id.
	 */
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		menu.setHeaderTitle(R.string.photo_context_menu_title);
		if(this.canSetWallpaper) {
			menu.add(1, 0, 0, R.string.photo_context_menu_wallpaper);
		}

		if(this.canShare) {
			menu.add(3, 0, 0, R.string.photo_context_menu_share);
		}

	}

	public boolean onContextItemSelected(MenuItem item) {
		// The current pager page is the photo the context action applies to.
		int selectedPhotoIndex = this.pager.getCurrentItem();
		if(selectedPhotoIndex != -1) {
			Intent shareIntent;
			switch(item.getGroupId()) {
				case 1:
					if(this.canSetWallpaper) {
						this.checkStoragePermission();
					}

					return true;
				// Group 2 is consumed without any action.
				case 2:
					return true;
				default:
					return super.onContextItemSelected(item);
				case 3:
					if(this.canShare) {
						shareIntent = this.createShareChooser(selectedPhotoIndex);
						if(shareIntent != null) {
							this.startActivity(shareIntent);
						}
					}

					return true;
			}
		} else {
			return super.onContextItemSelected(item);
		}
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		int currentPosition;
		switch(item.getItemId()) {
			case R.id.captions:
				// The toggled flag is applied to the current page with animation, and then to
				// every other cached fragment without it.
				this.captionsVisible = !this.captionsVisible;
				currentPosition = this.pager.getCurrentItem();
				this.setPhotoCaptionState(currentPosition, this.captionsVisible, true);

				// Only fragments that are still alive in the adapter's cache are updated
				for(int i = 0; i < this.pagerAdapter.getCount(); ++i) {
					Fragment cachedFragment = null;
					// Positions never instantiated, or whose reference was cleared in destroyItem,
					// give null here and are skipped.
					WeakReference<Fragment> fragmentRef = this.pagerAdapter.fragmentCache.get(i);
					if(fragmentRef != null) {
						cachedFragment = fragmentRef.get();
					}
					PhotoViewerFragment viewerFragment = (PhotoViewerFragment)cachedFragment;
					// The current page is excluded because it was already updated above with
					// animation.
					if(i != currentPosition && viewerFragment != null) {
						viewerFragment.setCaptionVisible(this.captionsVisible, false);
					}
				}

				return true;
			case R.id.set_as_wallpaper:
				this.checkStoragePermission();
				return true;
			case R.id.share:
				currentPosition = this.pager.getCurrentItem();
				Intent shareChooser = this.createShareChooser(currentPosition);
				if(shareChooser != null) {
					this.startActivity(shareChooser);
				}
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * Updates both pages that can be on screen during a swipe; at position 2 with an offset of
	 * 0.4, pages 2 and 3 are refreshed. On the last page, position + 1 is out of range and
	 * setPhotoCaptionState ignores it.
	 */
	public final void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		this.setPhotoCaptionState(position, this.captionsVisible, false);
		this.setPhotoCaptionState(position + 1, this.captionsVisible, false);
	}

	public final void onPageSelected(int position) {
		// Clears the pager's current page view before the newly selected page's caption is
		// refreshed.
		this.pager.currentPageView = null;
		this.setPhotoCaptionState(position, this.captionsVisible, false);
	}

	public final void onPageScrollStateChanged(int state) {
	}

	/**
	 * Out-of-range positions are ignored. instantiateItem returns the fragment already attached
	 * for that position, or builds one through getItem, and records it in fragmentCache.
	 */
	private void setPhotoCaptionState(int position, boolean isVisible, boolean animate) {
		if(position >= 0 && position < this.pagerAdapter.getCount()) {
			PhotoViewerFragment viewerFragment = (PhotoViewerFragment)this.pagerAdapter.instantiateItem(this.pager, position);
			if(viewerFragment != null) {
				viewerFragment.setCaptionVisible(isVisible, animate);
			}
		}

	}

	/**
	 * There are three outcomes: if permission is granted, the wallpaper is applied at once; if a
	 * rationale is due, a dialog asks first; otherwise the system request is shown, and the result
	 * arrives in onRequestPermissionsResult.
	 */
	private void checkStoragePermission() {

		permissionRequestCode = PERMISSION_FILE_REQUEST;
		// Request the permission if it has not been granted yet.
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {

			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				//Rationale
				showPermissionRationale(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						if(which == DialogInterface.BUTTON_POSITIVE) {
							ActivityCompat.requestPermissions(Gallery198381_Content.this,
									new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
									permissionRequestCode);
						}
					}
				});
			} else {
				// No Rationale present, just request
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						PERMISSION_FILE_REQUEST);
			}
		} else {
			// The permission is already held, so the photo on the current page is applied as
			// wallpaper right away.
			applyWallpaper(pager.getCurrentItem());
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions,
										   int[] grantResults) {
		// Only the storage request code is handled here; any other code goes to the base class
		// unchanged.
		if (requestCode != PERMISSION_FILE_REQUEST) {
			// Other permissions
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			return;
		}

		// Received permission result for Storage permission.
		// Check if the only required permission has been granted
		if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
			// Storage permission has been granted
			applyWallpaper(pager.getCurrentItem());
		}
	}

	/**
	 * Runs for every WALLPAPER_CHANGED broadcast while the activity exists, but shows the toast
	 * only after a direct set from this activity, and only once per set.
	 */
	final class WallpaperSetReceiver extends BroadcastReceiver {
		public final void onReceive(Context context, Intent intent) {
			if(Gallery198381_Content.this.wallpaperPending) {
				Toast.makeText(context, R.string.wallpaper_set_successfully, Toast.LENGTH_LONG).show();
				Gallery198381_Content.this.wallpaperPending = false;
			}

		}
	}

	/**
	 * The page count and page contents come from resource arrays read on each call. fragmentCache
	 * maps each position to a weak reference, so it never keeps a fragment alive.
	 */
	public final class PhotoPagerAdapter extends FragmentStatePagerAdapter {
		Map<Integer, WeakReference<Fragment>> fragmentCache = new HashMap<>();

		public PhotoPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		/**
		 * Reads the file array on every call, so the count always matches the resources.
		 */
		public final int getCount() {
			String[] photoFiles = Gallery198381_Content.this.getResources().getStringArray(R.array.Gallery198381_photo_files);
			return photoFiles.length;
		}

		/**
		 * Builds the asset path "Gallery198381/gallery_0/" plus the file name, and takes the title
		 * and caption at the same index. The three arrays must be parallel and at least as long as
		 * the file array.
		 */
		public final Fragment getItem(int position) {
			Resources resources = Gallery198381_Content.this.getResources();
			if(resources != null) {
				String[] photoFiles = resources.getStringArray(R.array.Gallery198381_photo_files);
				String[] photoTitles = resources.getStringArray(R.array.Gallery198381_photo_titles);
				String[] photoCaptions = resources.getStringArray(R.array.Gallery198381_photo_captions);
				if(photoFiles != null && photoTitles != null && photoCaptions != null) {
					String fileAssetPath = "Gallery198381/gallery_0/" + photoFiles[position];
					return PhotoViewerFragment.newInstance(fileAssetPath, photoTitles[position], photoCaptions[position], Gallery198381_Content.this.captionsVisible, Gallery198381_Content.this.photoCache);
				}
			}

			return null;
		}

		/**
		 * Clears the weak reference but keeps the map entry, so later lookups get null from get().
		 */
		public final void destroyItem(ViewGroup container, int position, Object object) {
			super.destroyItem(container, position, object);
			WeakReference<Fragment> fragmentRef = this.fragmentCache.get(position);
			if(fragmentRef != null) {
				fragmentRef.clear();
			}

		}

		/**
		 * Any older reference for this position is cleared and replaced, so the map holds one
		 * entry per position.
		 */
		public final Object instantiateItem(ViewGroup container, int position) {
			Object fragment = super.instantiateItem(container, position);
			if(fragment != null) {
				PhotoViewerFragment viewerFragment = (PhotoViewerFragment)fragment;
				WeakReference<Fragment> fragmentRef = this.fragmentCache.get(position);
				if(fragmentRef != null) {
					fragmentRef.clear();
				}

				this.fragmentCache.put(position, new WeakReference<Fragment>(viewerFragment));
			}
			return fragment;
		}
	}


	/**
	 * Request code shared by checkStoragePermission, the rationale dialog and
	 * onRequestPermissionsResult.
	 */
	private static final int PERMISSION_FILE_REQUEST = 2;

	private Uri exportToPictures(int position, boolean wallpaper) {
		Uri targetUri;
		File targetFile;
		String photoAssetPath = getPhotoPath(position);
		if(photoAssetPath == "") return null;
		Uri photoAssetUri = Uri.parse(photoAssetPath);
		if(photoAssetUri == null) return null;
		String assetFilename = photoAssetUri.getLastPathSegment();
		// The suffix is everything from the last dot onward, so "beach.png" gives ".png".
		String fileSuffix = assetFilename.substring(assetFilename.lastIndexOf("."));
		String fileBaseName = assetFilename;
		// For a wallpaper export the base name becomes "wallpaper" and the extension is kept, so
		// "beach.png" is saved as wallpaper.png, wallpaper1.png and so on.
		if(wallpaper) {
			if(assetFilename == null || "".equals(assetFilename)) {
				fileBaseName = "wallpaper";
				fileSuffix = ".jpg";
			} else {
				fileBaseName = "wallpaper";
				fileSuffix = assetFilename.substring(assetFilename.lastIndexOf("."));
			}
		} else if(assetFilename == null || "".equals(assetFilename)) {
			fileBaseName = "image";
			fileSuffix = ".jpg";
		}
		File picDirectory;
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
			picDirectory = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), File.separator + "Wallpaper");
		} else {
			picDirectory = new File(Environment.getExternalStorageDirectory() + File.separator + "Pictures" + File.separator + "Wallpaper");
		}
		// Creates the Wallpaper folder on first use; mkdirs also creates any missing parent
		// folders.
		if(!picDirectory.exists())
			picDirectory.mkdirs();
		String targetPath = picDirectory.getAbsolutePath();
		if(targetPath != null) {
			targetPath = uniqueFileUri(targetPath, fileBaseName, fileSuffix);
		}
		if(targetPath != null) {
			targetUri = Uri.parse(targetPath);
			if(targetUri != null) {
				targetFile = new File(targetUri.getPath());
			} else {
				targetFile = null;
			}
		} else {
			targetUri = null;
			targetFile = null;
		}

		if(targetFile != null) {
			try {
				// AssetManager.openFd only opens assets stored uncompressed. Otherwise it throws
				// an IOException, which is logged here; the partial file is deleted and the failure
				// shown.
				copyAssetToFile(this.getResources().getAssets().openFd(photoAssetPath), targetFile);
				// Asks the media scanner to index the new file so it can appear in the device's
				// image collection.
				this.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, targetUri));
			} catch (IOException e) {
				e.printStackTrace();
				targetFile.delete();
				Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
			}
		}
		return targetUri;
	}



	/**
	 * Looks up the MediaStore image row whose DATA column equals the file's absolute path and
	 * builds a content Uri from its _ID. If there is no row but the file exists, a new row is
	 * inserted; otherwise null is returned. The cursor is closed on every path.
	 */
	private static Uri findOrInsertMediaUri(Context context, File imageFile) {
		Uri mediaUri;
		String filePath = imageFile.getAbsolutePath();

		Cursor cursor = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[]{MediaStore.Images.ImageColumns._ID}, MediaStore.Images.ImageColumns.DATA + "=? ", new String[]{filePath}, null);
		if(cursor != null && cursor.moveToFirst()) {
			int columnId = cursor.getColumnIndex(MediaStore.Images.ImageColumns._ID);
			int imageId = cursor.getInt(columnId);
			mediaUri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(imageId));
		} else {
			if(imageFile.exists()) {
				ContentValues values = new ContentValues();
				values.put(MediaStore.Images.ImageColumns.DATA, filePath);
				mediaUri = context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
			} else {
				mediaUri = null;
			}
		}
		if(cursor != null) {
			cursor.close();
		}

		return mediaUri;
	}


	private static String uniqueFileUri(String basePath, String baseName, String suffix) {
		String filename = baseName + suffix;
		File imageFile = new File(basePath, filename);
		int count = 0;

		while(imageFile.exists()) {
			++count;
			filename = baseName + count + suffix;
			imageFile = new File(basePath, filename);
		}

		return "file://" + basePath + File.separator + filename;
	}


	/**
	 * Copies the asset in 8 KB chunks. Both streams are closed in finally, input first, and any
	 * IOException is logged and rethrown to the caller.
	 */
	private static void copyAssetToFile(AssetFileDescriptor afd,File storeFile) throws IOException {
		InputStream istream = null;
		OutputStream ostream = null;

		try {
			byte[] ibuffer = new byte[8192];
			istream = new BufferedInputStream(afd.createInputStream());
			ostream = new BufferedOutputStream(new FileOutputStream(storeFile));
			for(int len = istream.read(ibuffer); len != -1; len = istream.read(ibuffer)) {
				ostream.write(ibuffer, 0, len);
			}
		} catch (IOException e) {
			e.printStackTrace();
			throw e;
		} finally {
			try {
				if(istream != null) {
					istream.close();
				}

				if(ostream != null) {
					ostream.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
				throw e;
			}

		}

	}


	/**
	 * The same listener receives both buttons, so the caller checks for BUTTON_POSITIVE before
	 * requesting the permission.
	 */
	private void showPermissionRationale(String message,DialogInterface.OnClickListener listener) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(message)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.create().show();
	}


	/**
	 * Copies the asset into the app's private files directory under a millisecond-timestamp name
	 * with the original extension. It then exposes the file through the FileProvider authority,
	 * the package name plus ".provider", with read permission granted. Any exception during the
	 * copy or the Uri lookup gives null, and no share is offered.
	 */
	private Intent createShareIntent(int position) {
		Intent shareIntent = null;
		if(this.canShare) {
			shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.setType("image/*");
			String url = this.getPhotoPath(position);
			if(url != "") {
				int i = url.lastIndexOf(".");
				String fileExt = url.substring(i);
				Uri contentUri = null;

				String fileName = System.currentTimeMillis() + fileExt;
				File outputFile = new File(this.getFilesDir(), fileName);
				try (InputStream is = this.getAssets().open(url); FileOutputStream fos = new FileOutputStream(outputFile)) {
					byte[] buffer = new byte[1024];

					int count;
					// Copies 1 KB at a time and stops when read no longer returns a positive
					// count.
					while((count = is.read(buffer, 0, buffer.length)) > 0) {
						fos.write(buffer, 0, count);
					}

					contentUri = FileProviderWrapper.getUriForFile(this.getApplicationContext(), this.getPackageName() + ".provider", outputFile);
					shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
					shareIntent.putExtra(Intent.EXTRA_STREAM, contentUri);
				} catch (Exception e) {
					shareIntent = null;
				}
			} else {
				shareIntent = null;
			}
		}

		return shareIntent;
	}

	/**
	 * Wraps the send intent in a system chooser titled with share_using; returns null when sharing
	 * is off or the intent could not be built.
	 */
	private Intent createShareChooser(int position) {
		if(this.canShare) {
			Intent shareIntent = this.createShareIntent(position);
			if(shareIntent != null) {
				String shareChooserText = this.getString(R.string.share_using);
				shareIntent = Intent.createChooser(shareIntent, shareChooserText);
				return shareIntent;
			}
		}

		return null;
	}

	/**
	 * Returns the full asset path, or an empty string when the position is out of range or the
	 * entry is empty; callers compare against that empty string.
	 */
	private String getPhotoPath(int position) {
		String[] photoFiles = this.getResources().getStringArray(R.array.Gallery198381_photo_files);
		return position >= 0 && position < photoFiles.length && !"".equals(photoFiles[position]) ? "Gallery198381/gallery_0/" + photoFiles[position] : "";
	}

	/**
	 * Below Gingerbread, unless WallpaperCompat prefers a chooser, the asset is streamed straight
	 * into WallpaperManager; in every other case the chooser route in launchSetAsWallpaper is
	 * used.
	 */
	private void applyWallpaper(int position) {
		if(this.canSetWallpaper) {
			if(Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD && !WallpaperCompat.prefersChooser()) {
				String photoPath = this.getPhotoPath(position);
				if(photoPath != "") {
					try (InputStream stream = this.getResources().getAssets().open(photoPath)) {
						// Set before setStream so the WALLPAPER_CHANGED broadcast that follows
						// produces the success toast.
						this.wallpaperPending = true;
						WallpaperManager wpm = WallpaperManager.getInstance(this);
						wpm.setStream(stream);
						this.getActivityTitleForAnalytics();
					} catch (IOException e) {
						this.wallpaperPending = false;
						Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
					}
				}
			} else {
				this.launchSetAsWallpaper(position);
			}
		}

	}

	/**
	 * Exports the photo, resolves its MediaStore Uri and offers a "set as" chooser for it. If no
	 * activity can take the intent, it falls back to WallpaperCompat, or else to a direct
	 * WallpaperManager set.
	 */
	private void launchSetAsWallpaper(int position) {
		if(this.canSetWallpaper) {
			String url = this.getPhotoPath(position);
			if(url != "") {
				// canSetWallpaper is true here, so the export is named wallpaper plus the original
				// extension.
				Uri mediaUri = exportToPictures(position, canSetWallpaper);
				Uri insertUri = findOrInsertMediaUri(this, new File(mediaUri.getPath()));
				if(insertUri != null) {
					Intent intent = new Intent("android.intent.action.ATTACH_DATA");
					intent.setDataAndType(insertUri, "image/*");
					intent.putExtra("mimeType", "image/*");
					intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION|Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
					intent = Intent.createChooser(intent, this.getString(R.string.set_as_chooser_title));
					// NEW_TASK lets the chooser start as a separate task.
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					this.getActivityTitleForAnalytics();
					try {
						this.startActivity(intent);
					} catch (ActivityNotFoundException e) {
						// Reached only when no activity can handle the chooser intent.
						if(WallpaperCompat.hasFallback()) {
							WallpaperCompat.startFallback(this);
						} else {
							try {
								if(url != "") {
									try (InputStream stream = this.getResources().getAssets().open(url)) {
										this.wallpaperPending = true;
										WallpaperManager wpm = WallpaperManager.getInstance(this);
										wpm.setStream(stream);
										this.getActivityTitleForAnalytics();
									} catch (IOException e1) {
										this.wallpaperPending = false;
										Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
									}
								}
							} catch (NullPointerException e1) {
								// ignored
							}
						}
					}

				}
			}
		}

	}


}
