package com.Prisanex.Bullsavia;

import android.Manifest;
import android.app.Dialog;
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
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore.Images;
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

/**
 * Photo index screen. Displays grid of available photos. Selecting a photo opens detail screen.
 */
public class Gallery198389 extends AndromoActivity implements IndexSelectionListener {

	/**
	 * Whether wallpaper option is enabled.
	 */
	private static final boolean wallpaperEnabled = !FeatureFlags.isWallpaperDisabled();

	/**
	 * Whether share option is enabled.
	 */
	private static final boolean shareEnabled = true;

	/**
	 * Navigation helper for the theme.
	 */
	private static final AndromoActivity.ParentNavigationHelper themeHelper = new AndromoActivity.ParentNavigationHelper();

	/**
	 * Adapter to provide the photo views.
	 */
	PhotoAdapter photoAdapter;

	/**
	 * List view of images.
	 */
	protected RecyclerView recyclerView;

	/**
	 * Chosen from layoutType in onCreate: a grid for 1, a list otherwise.
	 */
	protected RecyclerView.LayoutManager layoutManager;

	/**
	 * Request code for asking for the WRITE_EXTERNAL_STORAGE permission.
	 */
	int permissionRequestCode;

	/**
	 * Selected position if last requested action has been pending permission grant from the user.
	 */
	private int pendingPosition;

	/**
	 * Theme resource the activity runs with.
	 */
	int themeId = -1;

	/**
	 * Position of the last selected photo.
	 */
	private int lastPosition = -1;

	/**
	 * Whether there's a wallpaper change pending.
	 */
	private boolean wallpaperPending = false;

	/**
	 * Receiver for intent information broadcast when the wallpaper has finished changing.
	 */
	private final BroadcastReceiver wallpaperReceiver = new WallpaperReceiver();

	/**
	 * Width for the photo entries.
	 */
	private int columnWidth = 0;

	/**
	 * Grid span count, computed in onCreate from the display size.
	 */
	private int columnCount = 0;

	/**
	 * Type of layout to be used in RecyclerView: 0 for a list, 1 for a grid.
	 */
	private int layoutType = 1;

	/**
	 * Copies the specified photo asset to the external storage directory.
	 * 
	 * @param position Position of photo in list.
	 * @param wallpaper Whether this photo will be used as a wallpaper, which gives the copy a fixed base name.
	 * @return File URI of the target file, or null if the photo path is not available.
	 */
	private Uri copyAssetToStorage(final int position, final boolean wallpaper) {
		String assetPath = getPhotoPath(position);

		if (assetPath != "") {
			final Uri photoUri = Uri.parse(assetPath);
			if (photoUri != null) {
				// Copying into the public Pictures directory will make the copied photo visible to other apps.
				String fileName = photoUri.getLastPathSegment();
				// The extension keeps its dot: "sea.png" gives ".png".
				String fileExt = fileName.substring(fileName.lastIndexOf("."));

				// Determine file base name and extension, and use fixed name for wallpaper.
				String baseName = fileName;
				// Wallpaper copies all share the base name "wallpaper". uniqueFilePath then
				// numbers them, so repeated sets produce wallpaper.jpg, wallpaper1.jpg and so on
				// rather than overwriting.
				if (wallpaper) {
					baseName = "wallpaper";

					if ((fileName != null) && !"".equals(fileName)) {
						fileExt = fileName.substring(fileName.lastIndexOf("."));
					} else {
						fileExt = ".jpg";
					}
				} else {
					// Use a generic image name if the asset has no file name
					if ((fileName == null) || "".equals(fileName)) {
						baseName = "image";
						fileExt = ".jpg";
					}
				}

				// Create Pictures/Wallpaper directory on external storage if not present
				File wallpaperDir;
				// getExternalStoragePublicDirectory exists from API 8. Older platforms build the
				// same Pictures/Wallpaper path by hand.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
					wallpaperDir = new File(Environment.getExternalStoragePublicDirectory(Environment
							.DIRECTORY_PICTURES), File.separator + "Wallpaper");
				} else {
					// Use deprecated method
					wallpaperDir = new File(Environment.getExternalStorageDirectory() + File.separator + "Pictures" + File.separator +
							"Wallpaper");
				}
				if (!wallpaperDir.exists()) {
					wallpaperDir.mkdirs();
				}
				String wallpaperPath = wallpaperDir.getAbsolutePath();

				if (wallpaperPath != null) {
					wallpaperPath = uniqueFilePath(wallpaperPath, baseName, fileExt);
				}

				Uri wallpaperUri = null;
				if (wallpaperPath != null) {
					wallpaperUri = Uri.parse(wallpaperPath);
				}

				File wallpaperFile = null;
				if (wallpaperUri != null) {
					wallpaperFile = new File(wallpaperUri.getPath());
				}
				if (wallpaperFile != null) {
					try {
						// Copy the file
						final AssetFileDescriptor source = getResources().getAssets().openFd(assetPath);
						copyStream(source, wallpaperFile);

						// Tell the media scanner about the new file so that it is
						// immediately available to the user.
						sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, wallpaperUri));
					} catch (final IOException e) {
						e.printStackTrace();
						// A failed copy leaves no file behind to be offered as wallpaper.
						wallpaperFile.delete();
						Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
					}
				}
				return wallpaperUri;
			}
		}
		return null;
	}

	/**
	 * Gets a URI for a file that can be attached, first making sure that a corresponding entry exists in
	 * the Media collections table. The method first queries whether the file is indexed in the Media
	 * table and return its ID if found. If the file is not found but it does exist, it is first added to
	 * the table.
	 * 
	 * @param context Application context, needed to access content resolver.
	 * @param file File whose URI is wanted.
	 * @return Media URI, of form content://..., corresponding to the file, or null if file does not exist.
	 */
	private static Uri getMediaStoreUri(final Context context, final File file) {
		final String filePath = file.getAbsolutePath();

		// Check whether the file has been indexed and return its ID
		final ContentResolver resolver = context.getContentResolver();
		// Looks up the row whose DATA column equals the absolute path. The first match is used.
		final Cursor cursor = resolver.query(Images.Media.EXTERNAL_CONTENT_URI,
				new String[] { Images.Media._ID }, Images.Media.DATA + "=? ", new String[] {
					filePath }, null);
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				final int imageColumnIndex = cursor.getColumnIndex(Images.Media._ID);
				final int imageId = cursor.getInt(imageColumnIndex);
				cursor.close();
				return Uri.withAppendedPath(Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(imageId));
			}
			cursor.close();
		}

		// The file is not indexed in the Media table. Add it if it exists.
		if (file.exists()) {
			final ContentValues values = new ContentValues();
			values.put(Images.Media.DATA, filePath);
			// Only DATA is supplied. The returned value is the new row's content URI.
			return resolver.insert(Images.Media.EXTERNAL_CONTENT_URI, values);
		}

		return null;
	}

	/**
	 * Gets a unique full file URI for a given directory.
	 * 
	 * @param directoryPath Directory for the specified file.
	 * @param baseName Initial file name before counter.
	 * @param extension File extension.
	 * @return Unique full file URI. Presence of file path indicates success.
	 */
	private static String uniqueFilePath(final String directoryPath, final String baseName,
			final String extension) {
		int counter = 0;
		String fileName = baseName + extension;
		File file = new File(directoryPath, fileName);

		// The counter goes between base name and extension. With "wallpaper" and ".jpg", the names
		// tried are wallpaper.jpg, wallpaper1.jpg, wallpaper2.jpg until one is free.
		while (file.exists()) {
			// Changes file name until the name is unique
			counter++;
			fileName = baseName + counter + extension;
			file = new File(directoryPath, fileName);
		}

		// Add the file scheme to the file path
		return "file://" + directoryPath + File.separator + fileName;
	}

	/**
	 * Copies given asset file to the specified file.
	 * 
	 * @param inStream Stream to be copied.
	 * @param targetFile File to copy to.
	 * @throws IOException If copying fails.
	 */
	private static void copyStream(final AssetFileDescriptor inStream, final File targetFile) throws IOException {
		BufferedInputStream input = null;
		BufferedOutputStream output = null;
		try {
			int b;
			final byte[] buffer = new byte[8192]; // 8 KB
			input = new BufferedInputStream(inStream.createInputStream());
			output = new BufferedOutputStream(new FileOutputStream(targetFile));
			// read returns -1 at end of stream. Only b bytes are written, since the last read can
			// fill part of the buffer.
			while ((b = input.read(buffer)) != -1) {
				output.write(buffer, 0, b);
			}
		} catch (final IOException e) {
			e.printStackTrace();
			// Logged and rethrown, so the caller still sees the failure.
			throw e;
		} finally {
			try {
				if (input != null) {
					input.close();
				}
				if (output != null) {
					// Closing the buffered output writes out any bytes still held in its buffer.
					output.close();
				}
			} catch (final IOException e) {
				e.printStackTrace();
				throw e;
			}
		}
	}

	/**
	 * Returns path of a photo.
	 * 
	 * @param position Photo index position.
	 * @return Photo path, or empty string if not available.
	 */
	private String getPhotoPath(final int position) {
		String assetPath = "";
		// This array must match Gallery198389_photo_index_files in PhotoAdapter in order and
		// length. The adapter position shown in the grid is used as the index here.
		final String[] photoFiles = getResources().getStringArray(R.array.Gallery198389_photo_files);

		if (!"".equals(photoFiles[position])) {
			// This prefix must match the one PhotoAdapter uses, so the thumbnail at a position and
			// the photo acted on come from the same asset folder.
			assetPath = "Gallery198389/gallery_3/" + photoFiles[position];
		}
		return assetPath;
	}

	/**
	 * Sets the photo at the given position as wallpaper.
	 * 
	 * @param position Photo index position.
	 */
	private void setWallpaper(final int position) {
		if (wallpaperEnabled) {
			// Determine whether wallpaper is supported on the currently running platform.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD || WallpaperCompat.prefersChooser()) {
				openWallpaperChooser(position);
				return;
			}
			// Set the wallpaper directly on older platforms.
			final String path = getPhotoPath(position);
			if (path != "") {
				final AssetManager am = getResources().getAssets();
				try (InputStream inStream = am.open(path)) {
					// Set before setStream so the change broadcast sees the flag. It is reset on
					// failure so a later unrelated change does not show the success toast.
					wallpaperPending = true;
					WallpaperManager.getInstance(this).setStream(inStream);
					getActivityTitleForAnalytics();
				} catch (final IOException e) {
					wallpaperPending = false;
					Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
				}
			}
		}
	}

	/**
	 * Opens the system wallpaper chooser with the specified photo set as wallpaper.
	 * 
	 * @param position Photo index position.
	 */
	private void openWallpaperChooser(final int position) {
		if (wallpaperEnabled) {
			final String assetPath = getPhotoPath(position);

			if (assetPath != "") {
				// wallpaperEnabled is always true inside this branch, so the copy always gets the
				// fixed "wallpaper" base name.
				final Uri wallpaperUri = copyAssetToStorage(position, wallpaperEnabled);
				final File wallpaperFile = new File(wallpaperUri.getPath());
				final Uri mediaStoreUri = getMediaStoreUri(this, wallpaperFile);
				if (mediaStoreUri == null) {
					return;
				}
				final Intent attachIntent = new Intent(Intent.ACTION_ATTACH_DATA);
				attachIntent.setDataAndType(mediaStoreUri, "image/*");
				attachIntent.putExtra("mimeType", "image/*");
				// Lets the app chosen by the user open the media URI.
				attachIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION |
						Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

				final Intent chooser = Intent.createChooser(attachIntent, getString(R.string.set_as_chooser_title));
				chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

				getActivityTitleForAnalytics();
				try {
					startActivity(chooser);
				} catch (ActivityNotFoundException e) {
					// Allow setting wallpaper as fallback
					if (WallpaperCompat.hasFallback()) {
						WallpaperCompat.startFallback(this);
						return;
					}
					try {
						try (InputStream inStream = getResources().getAssets().open(assetPath)) {
							// Same pending-flag rule as in setWallpaper.
							wallpaperPending = true;
							WallpaperManager.getInstance(this).setStream(inStream);
							getActivityTitleForAnalytics();
						} catch (final IOException ioException) {
							wallpaperPending = false;
							Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
						}
					} catch (final NullPointerException npe) {
						// Wallpaper could not be set; nothing else to do.
					}
				}
			}
		}
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Gallery198389_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Photo Index";
	}

	@Override
	protected boolean isParentReachable() {
		return themeHelper.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.photo_index_main);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public boolean onContextItemSelected(final MenuItem item) {
		final int id = item.getItemId();
		// The item id is the adapter position given to menu.add in onCreateContextMenu. -1 means
		// the holder had no position, so the item is passed to the superclass.
		if (id != -1) {
			switch (item.getGroupId()) {
				case 1: // Wallpaper
					if (wallpaperEnabled) {
						// If WRITE_EXTERNAL_STORAGE permission is not available, request it
						permissionRequestCode = 2;
						// The position is stored because the permission answer arrives later, in
						// onRequestPermissionsResult.
						pendingPosition = id;
						if (ContextCompat.checkSelfPermission(this, Manifest.permission
								.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
							if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest
									.permission.WRITE_EXTERNAL_STORAGE)) {
								// Show rationale to user.
								final String msg = getString(R.string.file_save_permission_request);
								DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										if (which == Dialog.BUTTON_POSITIVE) {
											ActivityCompat.requestPermissions(Gallery198389.this, new
													String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
										}
									}
								};
								new AlertDialog.Builder(this)
										.setMessage(msg)
										.setPositiveButton(android.R.string.ok, listener)
										.setNegativeButton(android.R.string.cancel, listener)
										.create().show();
							} else {
								// Request permission from user.
								ActivityCompat.requestPermissions(this, new String[]{Manifest.permission
										.WRITE_EXTERNAL_STORAGE}, 2);
							}
						} else {
							// Continue with wallpaper setting if permission is already available.
							setWallpaper(pendingPosition);
						}
					}
					return true;
				case 3: // Share
					if (shareEnabled) {
						Intent shareIntent = null;
						final Intent sendIntent = new Intent(Intent.ACTION_SEND);
						// The type is always image/jpeg, whatever the asset's extension.
						sendIntent.setType("image/jpeg");
						final String path = getPhotoPath(id);
						if (path != "") {
							// The asset path is appended to the FileAssetProvider authority, so
							// the receiving app reads the photo through that provider.
							sendIntent.putExtra(Intent.EXTRA_STREAM,
									Uri.parse("content://com.Prisanex.Bullsavia.provider.FileAssetProvider/" + path));
							shareIntent = Intent.createChooser(sendIntent,
									getString(R.string.share_using));
						}
						if (shareIntent != null) {
							startActivity(shareIntent);
						}
					}
					return true;
				case 2: // Open
					return true;
				default:
					return super.onContextItemSelected(item);
			}
		}
		return super.onContextItemSelected(item);
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		final IntentFilter filter = new IntentFilter(Intent.ACTION_WALLPAPER_CHANGED);
		// Registered for the lifetime of the activity. It is unregistered in onDestroy.
		registerReceiver(wallpaperReceiver, filter);

		// -1 means no id has been assigned yet.
		if (themeId == -1) {
			themeId = ContentIdProvider.getThemeId(this);
		}
		setToolbarTitle(R.string.Gallery198389_activity_title);
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		if (recyclerView != null) {
			final Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
			// Each column is a third of the shorter screen side, so cells stay the same size when
			// rotated. For example, 1920x1080 gives min(640, 360) = 360, then 1920 / 360 = 5
			// columns.
			columnWidth = Math.min(display.getWidth() / 3, display.getHeight() / 3);
			columnCount = display.getWidth() / columnWidth;

			// Rounds the column count up when the width isn't an exact multiple. In the 1920-wide
			// example, 5 < 5.33, so there are 6 columns.
			if (columnCount < (double) display.getWidth() / (double) columnWidth) {
				columnCount++;
			}
			// The width is recomputed from the final count, so the columns never exceed the
			// display width. The 1920-wide example gives 6 columns of 320 px. In portrait,
			// 1080x1920 gives 3 columns of 360 with no rounding.
			columnWidth = display.getWidth() / columnCount;

			recyclerView.setHasFixedSize(true);
			switch(layoutType){
				case 1:
					layoutManager = new GridLayoutManager(this, columnCount);
					break;
				case 0:
					layoutManager = new LinearLayoutManager(this);
					break;
				default:
					layoutManager = new LinearLayoutManager(this);
					break;
			}
			recyclerView.setLayoutManager(layoutManager);
			photoAdapter = new PhotoAdapter(this, columnWidth, this);
			// Spacing is added only for the grid layout.
			if(layoutType == 1)
				recyclerView.addItemDecoration(new GridSpacingDecoration(this, 4.0F));
			recyclerView.setAdapter(photoAdapter);
		}

		final LinearLayout contentAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdLoader.loadAd(this, contentAdLayout);
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		final LinearLayout contentAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdLoader.loadAd(this, contentAdLayout);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		unregisterReceiver(wallpaperReceiver);
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onRequestPermissionsResult(final int requestCode, final String[]
			permissions, final int[] grantResults) {
		switch (requestCode) {
			case 2: {
				// grantResults can be empty if the request was interrupted, so the length is
				// checked before reading it.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					// Permission has been granted
					setWallpaper(pendingPosition);
				}
				break;
			}
			default: {
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public final void onSelect(final int position) {
		try {
			final Class<?> activityClass = Class.forName("com.Prisanex.Bullsavia.Gallery198389_Content");
			final Intent intent = new Intent(this, activityClass);
			// An existing detail screen above this one in the task is reused rather than stacked
			// again.
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.putExtra("index_position", position);
			ActivityLauncher.launch(this, intent);
		} catch (final ClassNotFoundException e) {
			// Detail activity is not available; the selection is ignored.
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

	/**
	 * Adapter providing photos for the grid view.
	 */
	public static final class PhotoAdapter extends RecyclerView.Adapter {
		private IndexSelectionListener clickListener;
		String[] photoFiles;
		Resources resources;
		int photoFilesResId = R.array.Gallery198389_photo_index_files;
		private int thumbnailSize;
		private final LayoutInflater inflater;

		/**
		 * Cache the thumbnails are loaded through.
		 */
		private BitmapCache imageLoader = null;

		public PhotoAdapter(final Context context, final int thumbnailSize, final IndexSelectionListener clickListener) {
			inflater = LayoutInflater.from(context);
			imageLoader = BitmapCache.getInstance(context);
			resources = context.getResources();
			photoFiles = resources.getStringArray(photoFilesResId);
			this.thumbnailSize = thumbnailSize;
			this.clickListener = clickListener;
		}

		@Override
		public final int getItemCount() {
			return photoFiles.length;
		}

		@Override
		public final void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
			PhotoViewHolder viewHolder = (PhotoViewHolder)holder;
			if(viewHolder != null &&  viewHolder.thumbnail != null){
				final String path = "Gallery198389/gallery_3/" + photoFiles[position];
				final ImageLoadRequest loadRequest = new ImageLoadRequest(viewHolder.thumbnail, path);
				viewHolder.thumbnail.setTag(path);
				final BitmapDrawable drawable = imageLoader.load(path, loadRequest);
				if (drawable != null) {
					viewHolder.thumbnail.setImageDrawable(drawable);
					viewHolder.thumbnail.setTag(null);
				}
			}
		}

		@Override
		public final RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup parentView, final int
				type) {
			final View view = LayoutInflater.from(parentView.getContext()).inflate(R.layout
					.index_grid_entry, parentView, false);
			return new PhotoViewHolder(view, thumbnailSize, clickListener);
		}

		public static final class PhotoViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener,
				View.OnCreateContextMenuListener{
			ImageView thumbnail = null;
			private IndexSelectionListener listener;
			public PhotoViewHolder(View itemView, int thumbnailSize, IndexSelectionListener clickListener) {
				super(itemView);
				listener = clickListener;
				itemView.setOnClickListener(this);
				// The context menu is attached only when at least one of its actions is enabled.
				if(wallpaperEnabled || shareEnabled){
					itemView.setOnCreateContextMenuListener(this);
				}
				thumbnail = (ImageView)itemView.findViewById(R.id.thumbnail);
				if(thumbnail != null) {
					// Thumbnails are square at the column width computed in onCreate.
					thumbnail.setLayoutParams(new LinearLayout.LayoutParams(thumbnailSize, thumbnailSize));
				}
			}

			@Override
			public final void onClick(View v) {
				if(listener != null){
					final int position = getAdapterPosition();
					listener.onSelect(position);
				}
			}

			@Override
			public final void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
				final int position = getAdapterPosition();
				menu.setHeaderTitle(R.string.photo_context_menu_title);
				if (wallpaperEnabled) {
					// Group 1 is wallpaper and group 3 is share. The adapter position is the item
					// id read back in onContextItemSelected.
					menu.add(1, position, 0, R.string.photo_context_menu_wallpaper);
				}
				if (shareEnabled) {
					menu.add(3, position, 0, R.string.photo_context_menu_share);
				}
			}
		}

	}

	/**
	 * Receiver that confirms to the user when a pending wallpaper change has finished.
	 */
	final class WallpaperReceiver extends BroadcastReceiver {

		private WallpaperReceiver() {
		}

		@Override
		public final void onReceive(final Context context, final Intent intent) {
			// ACTION_WALLPAPER_CHANGED is broadcast for any wallpaper change. The toast is shown
			// only when this screen started one.
			if (wallpaperPending) {
				Toast.makeText(context, R.string.wallpaper_set_successfully, Toast.LENGTH_LONG).show();
				// Cleared so each request produces a single confirmation.
				wallpaperPending = false;
			}
		}
	}

}
