/*
 * Shows the app's bundled asset photos as a grid of square thumbnails and lets the user open one,
 * share it, or set it as the wallpaper from a long-press menu. onCreate sizes the cells from the
 * display and hands them to GalleryAdapter. Its view holders send taps to onSelect and build a
 * context menu whose group id picks the action in onContextItemSelected. Setting a wallpaper first
 * needs storage write permission, with the chosen item kept in pendingItemId until
 * onRequestPermissionsResult resumes it. wallpaperPending is raised before a direct
 * WallpaperManager write and cleared by WallpaperChangeReceiver, which then shows the success
 * toast.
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

public class Gallery198382 extends AndromoActivity implements IndexSelectionListener {
	
  /**
   * Computed once when the class loads. The static nested view holder also reads it to decide
   * whether to register a context menu and offer the wallpaper item.
   */
  private static boolean allowWallpaper =	!FeatureFlags.isWallpaperDisabled();
  /**
   * Together with allowWallpaper this gates the context menu; when both are false, long-press
   * shows nothing.
   */
  private static boolean allowShare = true;
  
  /**
   * Shared by all instances; only isParentReachable uses it.
   */
  private static ParentNavigationHelper navigationHelper = new ParentNavigationHelper();
	
	GalleryAdapter photoAdapter;
  protected RecyclerView recyclerView;
  protected RecyclerView.LayoutManager layoutManager;
  
  /**
   * Set to 2 before a wallpaper permission request, the only request code
   * onRequestPermissionsResult handles.
   */
  int permissionRequestCode;
  /**
   * Adapter position of the photo chosen for wallpaper, kept across the permission dialog so
   * setWallpaper can run once permission is granted.
   */
  private int pendingItemId;
  /**
   * -1 means not yet resolved; onCreate fills it from ContentIdProvider.
   */
  int themeId = -1;
  
  private int selectedIndex = -1;
  /**
   * True from just before a direct WallpaperManager write until the change broadcast or a failure
   * clears it; the receiver shows its toast only while this is set.
   */
  private boolean wallpaperPending = false;
  /**
   * Registered in onCreate and unregistered in onDestroy, so it lives exactly as long as the
   * activity.
   */
  private final BroadcastReceiver wallpaperReceiver = new WallpaperChangeReceiver();

  private int columnWidth = 0;
  private int spanCount = 0;
	
	/**
	 * 0 gives a single-column list, 1 a grid with spacing decoration, and any other value falls
	 * back to the list.
	 */
	private int layoutType = 1;
	
	@Override
  public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		IntentFilter wallpaperChangeFilter = new IntentFilter(Intent.ACTION_WALLPAPER_CHANGED);
		// Paired with unregisterReceiver in onDestroy; the two must stay balanced.
		registerReceiver(wallpaperReceiver, wallpaperChangeFilter);

    // Resolve the theme ID if one hasn't been provided already
    if (themeId == -1) {
      themeId = ContentIdProvider.getThemeId(this);
    }

		setToolbarTitle(R.string.Gallery198382_activity_title);
		
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		if (recyclerView != null) {
      // Adjust the column width to match screen width
      Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
      // Cells are a third of the shorter side. For 1080x1920 this gives min(360, 640) = 360 and
      // 1080 / 360 = 3 columns of 360. For 1920x1080 it gives 360, and 1920 / 360 = 5 in integer
      // division.
      columnWidth = Math.min((display.getWidth() / 3), (display.getHeight() / 3));
      spanCount = (display.getWidth() / columnWidth);

      // A remainder was dropped, so add one column and let cells shrink rather than leave a gap.
      // In the 1920x1080 case 5.33 > 5, so there are 6 columns.
      if (spanCount < (double) display.getWidth() / columnWidth) {
        spanCount++;
      }

      // Widen or narrow each cell so spanCount columns fill the width. The 1920x1080 case gets
      // 1920 / 6 = 320.
      columnWidth = display.getWidth() / spanCount;

      recyclerView.setHasFixedSize(true);

      switch (layoutType) {
        case 0:
          layoutManager = new LinearLayoutManager(this);
          break;
        case 1:
          layoutManager = new GridLayoutManager(this, spanCount);
          break;

        default:
          layoutManager = new LinearLayoutManager(this);
          break;
      }

      recyclerView.setLayoutManager(layoutManager);
      // The adapter receives the final width for square thumbnails, and this activity as the
      // listener that receives taps.
      photoAdapter = new GalleryAdapter(this, columnWidth, this);

      // Spacing is only added between grid cells, not in list mode.
      if (layoutType == 1) {
        recyclerView.addItemDecoration(new GridSpacingDecoration(this, 4.0F));
      }

      recyclerView.setAdapter(photoAdapter);
		}

		// Also called again from onDelayedAdLoad.
		AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
  }

  @Override
  protected void setContentView() {
		setContentView(R.layout.photo_index_main);
  }

	/**
	 * Copies the asset into the public Pictures/Wallpaper folder and asks the media scanner to
	 * index it. Returns null when the photo has no path. When the copy throws, the partial file is
	 * deleted and the failure shown, so the returned URI names no file.
	 */
	private Uri copyPhotoToGallery(final int itemId, final boolean preparingWallpaper) {
		final Uri sourceUri;
		Uri destinationUri = null;
		File destinationFile = null;
			
		final String photoPath = getPhotoPath(itemId);
			
		if (photoPath != "") {
			sourceUri = Uri.parse(photoPath);
				
			if (sourceUri != null) {
				String fileName = sourceUri.getLastPathSegment();
				// The extension keeps its dot, so "sunset.jpg" yields ".jpg".
				String fileExtension = fileName.substring(fileName.lastIndexOf("."));

        // Wallpaper copies are renamed to "wallpaper" with the source extension, so repeated
        // copies become wallpaper.jpg, wallpaper1.jpg and so on.
        if (preparingWallpaper) {
          if (fileName != null && !"".equals(fileName)) {
            fileExtension = fileName.substring(fileName.lastIndexOf("."));
            fileName = "wallpaper";
          } else {
						fileName = "wallpaper";
    				fileExtension = ".jpg";
          }
        } else {
          // Ordinary copies keep the asset's own file name.
          if (fileName == null || "".equals(fileName)) {
    				fileName = "image";
    				fileExtension = ".jpg";
    			}
        }

				final File directory;
          
        // From API 8 the public Pictures directory comes from the platform. Before that, the same
        // path is built under the external storage root.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
          directory = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), File.separator + "Wallpaper");
        } else {
          directory = new File(Environment.getExternalStorageDirectory() + File.separator + "Pictures" + File.separator + "Wallpaper");
        }	

        if (!directory.exists()) {
					directory.mkdirs();
				}

				String destinationString = directory.getAbsolutePath();
          
        if (destinationString != null) {
          destinationString = uniqueFileUri(destinationString, fileName, fileExtension);
        }

        if (destinationString != null) {
          destinationUri = Uri.parse(destinationString);
						
          if (destinationUri != null) {
            destinationFile = new File(destinationUri.getPath());
          }
        }
			}
		}
			
		if (destinationFile != null) {
			try {
				// AssetManager.openFd works only for assets stored uncompressed; otherwise it
				// throws an IOException, which is handled below.
				final AssetFileDescriptor afd = getResources().getAssets().openFd(photoPath);
				copyAssetToFile(afd, destinationFile);

        // Asks the media scanner to index the new file so gallery apps and MediaStore can see it.
        sendBroadcast(new Intent("android.intent.action.MEDIA_SCANNER_SCAN_FILE", destinationUri));
			} catch (IOException e) {
				e.printStackTrace();
				destinationFile.delete();
				Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
			}
		}

		return destinationUri;
	}
	
	/**
	 * Finds or creates the MediaStore entry for a file. It queries the DATA column for the
	 * absolute path, and a hit becomes EXTERNAL_CONTENT_URI plus the row id, e.g.
	 * .../images/media/42. With no row it inserts one holding only the path, but only if the file
	 * exists. Otherwise, or if the insert yields nothing, it returns null.
	 */
	private static Uri insertImageIntoMediaStore(final Context context, final File image) {
		String filePath = image.getAbsolutePath();
		Uri result = null;
		
		final Cursor cursor = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[] { MediaStore.Images.Media._ID }, MediaStore.Images.Media.DATA + "=? ",
			new String[] { filePath }, null);
			
		if (cursor != null && cursor.moveToFirst()) {
			final int imageId = cursor.getInt(cursor.getColumnIndex(MediaStore.Images.Media._ID));
			final Uri baseUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
			result = Uri.withAppendedPath(baseUri, String.valueOf(imageId));
		} else {
			if (image.exists()) {
				ContentValues values = new ContentValues();
      	values.put(MediaStore.Images.Media.DATA, filePath);
      	result = context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
			}	
		}
		// The cursor is closed on both the found and not-found paths.
		if (cursor != null) {
			cursor.close();
		}
				
		return result;
	}
	
	private static String uniqueFileUri(String directory, String baseName, String extension) {
    int index = 0;
      
    String name = baseName + extension;
    File file = new File(directory, name);

    while (file.exists()) {
      index++;
      name = baseName + index + extension;
      file = new File(directory, name);
    }

    return "file://" + directory + File.separator + name;
  }
	
	/**
	 * Streams the asset into the destination in 8 KB chunks. IOExceptions are printed and rethrown
	 * so the caller can delete the partial file. The finally block closes both streams again;
	 * closing an already closed stream has no effect, so this only matters when the copy failed
	 * midway.
	 */
	private static void copyAssetToFile(final AssetFileDescriptor source, final File destination) throws IOException {
		InputStream inputStream = null;
    OutputStream outputStream = null;
		byte[] buffer = new byte[8192];
    int len;
      
    try {
			inputStream = new BufferedInputStream(source.createInputStream());
      outputStream = new BufferedOutputStream(new FileOutputStream(destination));

      // read returns -1 at end of stream. Only len bytes are written per pass because the last
      // chunk is usually shorter than the buffer.
      while ((len = inputStream.read(buffer)) != -1) {
        outputStream.write(buffer, 0, len);
      }
      
      inputStream.close();
      outputStream.close();
		} catch (IOException e) {
			e.printStackTrace();
			throw e;
		} finally {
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
	 * Maps an item index to the asset path Gallery198382/gallery_1/<name> taken from the
	 * photo_files array, or "" when that entry is empty. The index is used directly, so it must
	 * lie within that array.
	 */
	private String getPhotoPath(final int itemId) {
		String[] photoNames = getResources().getStringArray(R.array.Gallery198382_photo_files);
			
		if (!"".equals(photoNames[itemId])) {
			return ("Gallery198382" + File.separator + "gallery_1" + File.separator + photoNames[itemId]);
		} else {
			return "";
		}
	}
	
	private void setWallpaper(final int itemId) {
		if (!allowWallpaper) {
			return;
		}
		
		// From API 9, or when WallpaperCompat prefers a chooser, the photo goes through the system "set as"
		// chooser. Otherwise the asset stream is written to WallpaperManager directly.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD || WallpaperCompat.prefersChooser()) {
	    // Copies the asset to shared storage and lets the user pick the app that sets it.
	    attachPhotoAsWallpaper(itemId);
    } else {
			final String photoPath = getPhotoPath(itemId);
			
			if (photoPath != "") {
				try (InputStream inputStream = getResources().getAssets().open(photoPath)) {
          // Raised before the write so WallpaperChangeReceiver, running when the change broadcast
          // arrives, shows the success toast.
          wallpaperPending = true;
					WallpaperManager.getInstance(this).setStream(inputStream);

          getActivityTitleForAnalytics();
				} catch (IOException ioException) {
          // Lowered on failure so a later, unrelated wallpaper change does not produce a success
          // toast.
          wallpaperPending = false;
          Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
				}
			}
    }
  }
	
	/**
	 * Copies the photo to Pictures/Wallpaper, registers it with MediaStore and offers an
	 * ACTION_ATTACH_DATA chooser with read and write grants on the content URI. allowWallpaper is
	 * passed as preparingWallpaper and is true past the guard, so the copy is named
	 * wallpaper<N>.<ext>. If no app can take the intent, it uses the WallpaperCompat fallback when
	 * there is one, or else writes the asset straight to WallpaperManager.
	 */
	private void attachPhotoAsWallpaper(final int itemId) {
		if (!allowWallpaper) {
			return;
		}
		
		final String photoPath = getPhotoPath(itemId);
			
		if (photoPath == "") {
			return;
		}
			
		final Uri sourceUri = copyPhotoToGallery(itemId, allowWallpaper);
		final Uri imageUri = insertImageIntoMediaStore(this, new File(sourceUri.getPath()));

		// With no MediaStore URI the method ends silently, with no chooser and no message.
		if (imageUri != null) {
			final Intent intent = new Intent(Intent.ACTION_ATTACH_DATA);
			intent.setDataAndType(imageUri, "image/*");
			intent.putExtra("mimeType", "image/*");
			intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

			Intent chooserIntent = Intent.createChooser(intent, getString(R.string.set_as_chooser_title));
			// The chooser is started in a new task.
			chooserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

			try {
				getActivityTitleForAnalytics();
				startActivity(chooserIntent);
			} catch (ActivityNotFoundException exception) {
				if (WallpaperCompat.hasFallback()) {
					WallpaperCompat.startFallback(this);
				} else {
					try {
						if (photoPath != "") {
							try (InputStream inputStream = getResources().getAssets().open(photoPath)) {
								wallpaperPending = true;
								WallpaperManager.getInstance(this).setStream(inputStream);
							}

              getActivityTitleForAnalytics();
						}
					} catch (IOException ioException) {
						wallpaperPending = false;
            Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
					} catch (NullPointerException nptException) {}
				}
			}
		}
	}

	@Override
  public void onBackPressed() {
    super.onBackPressed();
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

	@Override
  public void onStop() {
    super.onStop();
  }
	
	public void onDestroy() {
		super.onDestroy();
		// Undoes the registration made in onCreate.
		unregisterReceiver(wallpaperReceiver);
	}
	
	/**
	 * Item ids are adapter positions and group ids are actions: 1 sets the wallpaper, 3 shares,
	 * and 2 does nothing. Handled groups return true; unknown groups go to the superclass.
	 */
	@Override
  public boolean onContextItemSelected(MenuItem item) {
    final int itemId = item.getItemId();
      
    // -1 is RecyclerView.NO_POSITION, returned when the holder was no longer bound as the menu
    // opened, so no photo is acted on.
    if (itemId == -1) {
      return super.onContextItemSelected(item);
    }
      
    switch (item.getGroupId()) {
			case 1:
				if (allowWallpaper) {
					permissionRequestCode = 2;
					pendingItemId = itemId;
						
					// Write permission is needed because the wallpaper path copies into the public
					// Pictures folder.
					if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
						// When the system says an explanation is due, a dialog explains first and
						// only its OK button starts the request; cancel leaves the wallpaper
						// unset.
						if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
							String requestRationale = getString(R.string.file_save_permission_request);

              DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                  if (which == DialogInterface.BUTTON_POSITIVE) {
                    // permissionRequestCode holds 2 here, the same request code used in the direct request
                    // below and checked in onRequestPermissionsResult.
                    ActivityCompat.requestPermissions(Gallery198382.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, permissionRequestCode);
                  }
                }
              };

              new AlertDialog.Builder(this)
              .setMessage(requestRationale)
              .setPositiveButton(android.R.string.ok, dialogClickListener)
              .setNegativeButton(android.R.string.cancel, dialogClickListener)
              .create().show();
						} else {
							// Uses the literal 2, equal to permissionRequestCode, so
							// onRequestPermissionsResult picks the answer up.
							ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, 2);
						}
					} else {
						// Permission is already held, so the wallpaper is set at once.
						setWallpaper(pendingItemId);
					}
				}
				
				break;
				
			case 2: 
				break;
				
			case 3: 
				if (allowShare) {
					Intent intent;

					if (allowShare) {
						Intent shareIntent = new Intent(Intent.ACTION_SEND);
						shareIntent.setType("image/jpeg");

						String photoPath = getPhotoPath(itemId);

						if (photoPath != "") {
							// The photo is shared as a content URI: the asset path appended to the
							// FileAssetProvider authority. It is labelled image/jpeg.
							shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse("content://com.Prisanex.Bullsavia.provider.FileAssetProvider/" + photoPath));
							intent = Intent.createChooser(shareIntent, getString(R.string.share_using));
						} else {
							intent = null;
						}
					} else {
						intent = null;
					}
				
					// An empty photo path leaves intent null, so no chooser is shown.
					if (intent != null) {
						startActivity(intent);
					}
				}
				
				break;
				
			default:
				return super.onContextItemSelected(item);
		}
	
		return true;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Only the wallpaper request code 2 is handled here; anything else goes to the superclass.
		if (requestCode != 2) {
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			return;
		}

		// An empty grantResults array, from a cancelled request, leaves the wallpaper unset, as a
		// denial does.
		if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
			setWallpaper(pendingItemId);
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return super.onCreateOptionsMenu(menu);
	}

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    return super.onOptionsItemSelected(item);
  }

	@Override
	protected String getActivityTitleForAnalytics() {
    return getString(R.string.Gallery198382_activity_title);
  }
	
	@Override
  protected String getActivityTypeForAnalytics() {
    // Fixed label reported as this screen's type.
    return "Photo Index";
  }
	
	@Override
  protected boolean getHandleCustomWindowColor() {
    return false;
  }

	@Override
  protected boolean isToolbarEnabled() {
    return true;
  }

  @Override
  protected boolean isParentReachable() {
    // Whether the parent screen can be reached is decided by the shared helper for the "material"
    // style.
    return navigationHelper.isReachable(this, "material");
  }
  
  @Override
  public String[] getParentClassNamesArray() {
    // Candidate parent activities are listed in a string array resource.
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected boolean isDetailActivity() {
    return false;
  }

	@Override
  public void onDelayedAdLoad() {
    super.onDelayedAdLoad();
    AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
  }

  @Override
  public final void onSelect(final int index) {
    try {
      Class<?> contentActivityClass = Class.forName("com.Prisanex.Bullsavia.Gallery198382_Content");
			Intent intent = new Intent(this, contentActivityClass);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.putExtra("index_position", index);
			ActivityLauncher.launch(this, intent);
		} catch (ClassNotFoundException exception) {}
	}

	/**
	 * Binds one thumbnail per entry of the photo_index_files array, loading each from its asset
	 * path through the shared BitmapCache. Every holder gets the same square width and the same
	 * selection listener.
	 */
	public static final class GalleryAdapter extends RecyclerView.Adapter {
    int photoArrayId = R.array.Gallery198382_photo_index_files;
    String[] photoNames;
    Resources resources;
    private BitmapCache imageLoader = null;
    private final LayoutInflater inflater;
    private int itemWidth;
    private IndexSelectionListener clickListener;
      
    public GalleryAdapter(final Context context, final int width, final IndexSelectionListener listener) {
      inflater = LayoutInflater.from(context);
      imageLoader = BitmapCache.getInstance(context);
      resources = context.getResources();
      photoNames = resources.getStringArray(photoArrayId);
      itemWidth = width;
      clickListener = listener;
    }

    @Override
    public final int getItemCount() {
      return photoNames.length;
    }
      
    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder viewHolder, final int position) {
			final GalleryViewHolder galleryHolder = (GalleryViewHolder) viewHolder;
			if (galleryHolder == null || galleryHolder.thumbnail == null) {
				return;
			}
			
      final String path = "Gallery198382" + File.separator + "gallery_1" + File.separator + photoNames[position];
      final ImageLoadRequest loadRequest = new ImageLoadRequest(galleryHolder.thumbnail, path);

      // The tag marks the view as waiting for this path and is cleared below only when the cache
      // returns the image at once.
      galleryHolder.thumbnail.setTag(path);

      // A non-null drawable is shown immediately. Otherwise the view keeps its tag and its image
      // is left to loadRequest.
      final BitmapDrawable image = imageLoader.load(path, loadRequest);

      if (image != null) {
        galleryHolder.thumbnail.setImageDrawable(image);
        galleryHolder.thumbnail.setTag(null);
      }
    }

    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
      final View viewItem = LayoutInflater.from(parent.getContext())
              .inflate(R.layout.index_grid_entry, parent, false);

      GalleryViewHolder viewHolder = new GalleryViewHolder(viewItem, itemWidth, clickListener);

      return viewHolder;
    }

    /**
     * Makes each thumbnail a width x width square and forwards taps as adapter positions. The
     * context menu listener is attached only when at least one action is enabled.
     */
    public static final class GalleryViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {
      private IndexSelectionListener clickListener;
      ImageView thumbnail = null;

      public GalleryViewHolder(View itemView, int width, IndexSelectionListener listener) {
        super(itemView);

        clickListener = listener;
        itemView.setOnClickListener(this);

        if (allowWallpaper || allowShare) {
          itemView.setOnCreateContextMenuListener(this);
        }

        thumbnail = (ImageView) itemView.findViewById(R.id.thumbnail);

        if (thumbnail != null) {
          thumbnail.setLayoutParams(new LinearLayout.LayoutParams(width, width));
        }
      }

      @Override
      public final void onClick(View view) {
        if (clickListener != null) {
          final int position = getAdapterPosition();
          clickListener.onSelect(position);
        }
      }

      @Override
      public final void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        final int position = getAdapterPosition();
      
        menu.setHeaderTitle(R.string.photo_context_menu_title);
          
        if (allowWallpaper) {
          // Group id carries the action and item id the position; onContextItemSelected decodes
          // both.
          menu.add(1, position, 0, R.string.photo_context_menu_wallpaper);
        }

        if (allowShare) {
          menu.add(3, position, 0, R.string.photo_context_menu_share);
        }
      }
    }
  }

  /**
   * An inner class, so it can read and clear the activity's wallpaperPending. While the flag is
   * up, the first wallpaper change shows the toast once and lowers the flag.
   */
  final class WallpaperChangeReceiver extends BroadcastReceiver {
    @Override
    public final void onReceive(final Context context, final Intent intent) {
      if (wallpaperPending == true) {
        Toast.makeText(context, R.string.wallpaper_set_successfully, Toast.LENGTH_LONG).show();
        wallpaperPending = false;
      }
    }
  }
}
