/*
 * Exposes files bundled in the app's assets through content URIs, mapping a URI path such as
 * /img/a.jpg to the asset name img/a.jpg. Reads go through the asset-descriptor and query methods,
 * which use the AssetManager cached in onCreate. The write methods and openFile do nothing, and
 * every asset is reported as JPEG.
 */
package com.Prisanex.Bullsavia;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.provider.OpenableColumns;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * A ContentProvider that serves files from the app's assets.
 */
public class FileAssetProvider extends ContentProvider {
    /**
     * Set in onCreate; the open and query methods assume it is already assigned.
     */
    private AssetManager assetManager;

    /**
     * Formats the app's unable_to_open_file string resource with the URI, so the caller sees which
     * request failed.
     */
    private static String buildOpenErrorMessage(final Uri uri) {
        return AndromoApplication.getApp().getString(R.string.unable_to_open_file, uri);
    }

    @Override
    public boolean onCreate() {
        assetManager = getContext().getAssets();
        return true;
    }

    /**
     * Writing is not supported: delete and update report zero affected rows, and insert returns
     * null.
     */
    @Override
    public int delete(final Uri uri,
                      final String selection,
                      final String[] selectionArgs) {
        return 0;
    }

    @Override
    public Uri insert(final Uri uri, final ContentValues values) {
        return null;
    }

    @Override
    public int update(final Uri uri,
                      final ContentValues values,
                      final String selection,
                      final String[] selectionArgs) {
        return 0;
    }

    @Override
    public ParcelFileDescriptor openFile(final Uri uri, final String mode) {
        return null;
    }

    /**
     * Fixed JPEG type regardless of the URI, matching the MIME value the query rows report.
     */
    @Override
    public String getType(final Uri uri) {
        return "image/jpeg";
    }

    @Override
    public AssetFileDescriptor openTypedAssetFile(final Uri uri, final String mimeTypeFilter,
                                                  final Bundle opts) throws FileNotFoundException {
        // Dropping the first character strips the leading slash, since asset names are relative to
        // the assets root.
        final String path = uri.getPath().substring(1);

        if (path != null) {
            try {
                return assetManager.openFd(path);
            } catch (IOException ignored) {}
        }

        // Reached when openFd throws, for instance because no asset has that name.
        throw new FileNotFoundException(buildOpenErrorMessage(uri));
    }

    @Override
    public AssetFileDescriptor openAssetFile(final Uri uri, final String mode)
            throws FileNotFoundException {
        final String path = uri.getPath().substring(1);

        if (path != null) {
            try {
                return assetManager.openFd(path);
            } catch (IOException ignored) {}
        }

        throw new FileNotFoundException(buildOpenErrorMessage(uri));
    }

    @Override
    public Cursor query(final Uri uri,
                        final String[] projection,
                        final String selection,
                        final String[] selectionArgs,
                        final String sortOrder) {
        final String path = uri.getPath().substring(1);
        // Stays 0 if the asset cannot be opened; a zero-length asset gives the same value, and
        // both cases drop the size column below.
        long fileLength = 0;

        if (path != null) {
            AssetFileDescriptor fd = null;
            try {
                fd = assetManager.openFd(path);
                if (fd != null) {
                    fileLength = fd.getLength();
                }
            } catch (IOException ignored) {
            } finally {
                try {
                    if (fd != null) {
                        fd.close();
                    }
                } catch (IOException ignored) {}
            }
        }

        final String[] columns = fileLength == 0L
                                 ? new String[] {OpenableColumns.DISPLAY_NAME, MediaStore.MediaColumns.MIME_TYPE, MediaStore.MediaColumns.DATA}
                                 : new String[] {OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE, MediaStore.MediaColumns.MIME_TYPE, MediaStore.MediaColumns.DATA};
        final MatrixCursor cursor = new MatrixCursor(columns);
        final Object[] values = fileLength == 0L
                                ? new Object[] {uri.getLastPathSegment(), "image/jpeg", uri.getLastPathSegment()}
                                : new Object[] {uri.getLastPathSegment(), fileLength, "image/jpeg", uri.getLastPathSegment()};
        cursor.addRow(values);

        return cursor;
    }
}
