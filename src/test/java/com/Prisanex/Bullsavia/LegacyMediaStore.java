/*
 * Keeps MediaStore rows as a list of _data paths, where a row's id is its list index plus one.
 * install registers a new, empty store under the MediaStore authority in Robolectric's resolver,
 * replacing any earlier one. It returns the store so a test can read the paths back. query looks
 * rows up by path, insert appends a path and returns its id URI, and update, delete and type do
 * nothing.
 */
package com.Prisanex.Bullsavia;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.shadows.ShadowContentResolver;

/**
 * Stand-in for the device's MediaStore as it serves an app that targets SDK 28: rows are found and
 * inserted by their _data path. Robolectric's own media provider refuses _data, as it does for
 * apps that target SDK 29 and later.
 */
final class LegacyMediaStore extends ContentProvider {
    /**
     * Kept in insertion order; a path's first index plus one is its row id.
     */
    final List<String> paths = new ArrayList<String>();

    static LegacyMediaStore install() {
        LegacyMediaStore store = new LegacyMediaStore();
        ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, store);
        return store;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        MatrixCursor cursor = new MatrixCursor(new String[] {MediaStore.Images.Media._ID});
        // Only the first selection argument is read, as the path, and the selection text is
        // ignored. No row means the path is unknown.
        if (paths.contains(selectionArgs[0])) {
            // The first index wins, so a path inserted twice is always found under its first id.
            cursor.addRow(new Object[] {paths.indexOf(selectionArgs[0]) + 1});
        }
        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        paths.add(values.getAsString(MediaStore.Images.Media.DATA));
        // The id is the new list size: the first insert gives 1, matching query's index plus one.
        return ContentUris.withAppendedId(uri, paths.size());
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
