package com.Prisanex.Bullsavia;

import android.support.v4.content.FileProvider;

/**
 * A wrapper for support package's {@link android.support.v4.content.FileProvider}.
 */
public class FileProviderWrapper extends FileProvider {
}
