/*
 * Reads asset files through the app's content provider the way another app would, via the
 * ContentResolver. It covers the type, the OpenableColumns query, a plain input stream and a typed
 * asset file descriptor. A present asset must give identical bytes through both open routes. A
 * missing asset must fail both opens with the app's formatted message, yet still answer a query.
 */
package com.Prisanex.Bullsavia;

import static com.Prisanex.Bullsavia.Galleries.*;
import static org.junit.Assert.*;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;

import java.io.FileNotFoundException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The assets as other apps read them, through the ContentResolver.
 */
@RunWith(RobolectricTestRunner.class)
public class FileAssetProviderTest {
    /**
     * The path after this root is taken as an asset path, so ROOT plus a gallery file names that
     * asset.
     */
    private static final String ROOT = "content://com.Prisanex.Bullsavia.provider.FileAssetProvider/";
    private final ContentResolver resolver = app().getContentResolver();

    @Test
    public void servesAnAssetsNameSizeTypeAndBytes() throws Exception {
        Uri uri = Uri.parse(ROOT + "Gallery198389/gallery_3/olive.jpg");
        byte[] bytes = asset("Gallery198389/gallery_3/olive.jpg");
        assertEquals("image/jpeg", resolver.getType(uri));
        Cursor cursor = resolver.query(uri, null, null, null, null);
        assertTrue(cursor.moveToFirst());
        assertEquals("olive.jpg", cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)));
        // SIZE is the asset's full byte count, here compared with the length read straight from
        // the AssetManager.
        assertEquals(bytes.length, cursor.getLong(cursor.getColumnIndex(OpenableColumns.SIZE)));
        assertArrayEquals(bytes, contentOf(uri));
        assertArrayEquals(bytes, read(resolver.openTypedAssetFileDescriptor(uri, "image/*", null).createInputStream()));
    }

    @Test
    public void aMissingAssetCannotBeOpenedAndHasNoSize() throws Exception {
        Uri uri = Uri.parse(ROOT + "Gallery198389/gallery_3/missing.jpg");
        // The expected message is the unable_to_open_file string formatted with the URI itself.
        String message = app().getString(R.string.unable_to_open_file, uri);
        try {
            resolver.openInputStream(uri);
            fail();
        } catch (FileNotFoundException e) {
            assertEquals(message, e.getMessage());
        }
        try {
            resolver.openTypedAssetFileDescriptor(uri, "image/*", null);
            fail();
        } catch (FileNotFoundException e) {
            assertEquals(message, e.getMessage());
        }
        Cursor cursor = resolver.query(uri, null, null, null, null);
        // A missing asset has no SIZE column at all (index -1) rather than a zero size, yet the
        // cursor still holds a row with the display name.
        assertEquals(-1, cursor.getColumnIndex(OpenableColumns.SIZE));
        assertTrue(cursor.moveToFirst());
        assertEquals("missing.jpg", cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)));
    }
}
