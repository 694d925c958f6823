/*
 * BitmapCache calls onLoaded on the main thread. Checking the tag keeps a late decode from landing
 * on a view that now shows another photo.
 */
package com.Prisanex.Bullsavia;

import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

/**
 * Where a photo loaded by BitmapCache goes: its ImageView, as long as the view's tag still holds
 * the photo's asset path. A recycled view tagged with another path is left alone.
 */
public class ImageLoadRequest {
    private final ImageView view;
    private final String assetPath;

    public ImageLoadRequest(ImageView view, String assetPath) {
        this.view = view;
        this.assetPath = assetPath;
    }

    void onLoaded(BitmapDrawable drawable) {
        if (assetPath.equals(view.getTag())) {
            view.setImageDrawable(drawable);
            // Clearing the tag marks the view as done, so a second result for the same path is not
            // applied again.
            view.setTag(null);
        }
    }
}
