/*
 * Process-wide singleton that keeps the application's Resources. load answers from an LruCache
 * sized to an eighth of the heap limit. On a miss it decodes the asset on one background thread,
 * then fills the cache and notifies the request on the main thread. A second load of the same path
 * before the first finishes decodes it again.
 */
package com.Prisanex.Bullsavia;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;

import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * The app's one memory cache of photos decoded from its assets, keyed by asset path.
 */
public final class BitmapCache {
    private static BitmapCache instance;

    private final Resources resources;
    /**
     * One worker thread, so decodes run one after another in request order.
     */
    private final Executor decoder = Executors.newSingleThreadExecutor();
    private final Handler mainThread = new Handler(Looper.getMainLooper());
    /**
     * Limit and sizes are both in bytes: with a 256 MB heap limit the cache holds up to 32 MB of
     * bitmaps, and the least recently used entries are dropped beyond that.
     */
    private final LruCache<String, BitmapDrawable> drawables =
            new LruCache<String, BitmapDrawable>((int) (Runtime.getRuntime().maxMemory() / 8)) {
                @Override
                protected int sizeOf(String path, BitmapDrawable drawable) {
                    return drawable.getBitmap().getByteCount();
                }
            };

    private BitmapCache(Context context) {
        // Keeps the application context's Resources rather than the caller's, so the singleton
        // holds no reference to an activity.
        resources = context.getApplicationContext().getResources();
    }

    public static synchronized BitmapCache getInstance(Context context) {
        if (instance == null) {
            instance = new BitmapCache(context);
        }
        return instance;
    }

    /**
     * Returns the cached drawable at once. Otherwise the asset is decoded off the main thread, then
     * cached and handed to the request on the main thread, and null is returned.
     */
    public BitmapDrawable load(final String assetPath, final ImageLoadRequest request) {
        BitmapDrawable cached = drawables.get(assetPath);
        if (cached != null) {
            return cached;
        }
        decoder.execute(new Runnable() {
            @Override
            public void run() {
                Bitmap bitmap = null;
                try {
                    InputStream input = resources.getAssets().open(assetPath);
                    bitmap = BitmapFactory.decodeStream(input);
                    input.close();
                } catch (IOException ignored) {
                }
                if (bitmap == null) {
                    // An unreadable or undecodable asset ends here without calling the request, so
                    // the view keeps what it already showed.
                    return;
                }
                final BitmapDrawable drawable = new BitmapDrawable(resources, bitmap);
                mainThread.post(new Runnable() {
                    @Override
                    public void run() {
                        drawables.put(assetPath, drawable);
                        request.onLoaded(drawable);
                    }
                });
            }
        });
        return null;
    }
}
