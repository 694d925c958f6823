/*
 * Checks BitmapCache's asynchronous loading against real assets. A first load returns null and
 * queues a decode, a later load returns the cached drawable itself, and a result is applied only
 * to a view whose tag still names its path. A last test checks that the grid activity's
 * RecyclerView clears its adapter when it is removed from its parent.
 */
package com.Prisanex.Bullsavia;

import static com.Prisanex.Bullsavia.Galleries.*;
import static org.junit.Assert.*;

import android.graphics.drawable.BitmapDrawable;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * What the grids rest on: the photo cache and the list that lets go of its adapter.
 */
@RunWith(RobolectricTestRunner.class)
public class BitmapCacheTest {
    private static final String RED = "Gallery198381/gallery_0/red.jpg";
    private static final String GREEN = "Gallery198381/gallery_0/green.jpg";
    private BitmapCache cache;

    @Before
    public void emptyCache() throws Exception {
        // Clears the private singleton by reflection so each test gets a fresh, empty cache.
        // Without this, a photo decoded by an earlier test would be returned at once and the null
        // check in viewWaitingFor would fail.
        Field instance = BitmapCache.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        cache = BitmapCache.getInstance(app());
    }

    /**
     * Tags the view as PhotoViewerFragment does and proves the path was not cached, so the request
     * is still pending when this returns.
     */
    private ImageView viewWaitingFor(String path) {
        ImageView view = new ImageView(app());
        view.setTag(path);
        assertNull(cache.load(path, new ImageLoadRequest(view, path)));
        return view;
    }

    @Test
    public void aLoadedPhotoIsCachedAndReturnedAtOnce() throws Exception {
        ImageView view = viewWaitingFor(RED);
        waitForImages(view);
        assertNull(view.getTag());
        BitmapDrawable cached = cache.load(RED, new ImageLoadRequest(new ImageView(app()), RED));
        // The same drawable instance, not an equal copy, shows that the second load came from the
        // cache.
        assertSame(view.getDrawable(), cached);
    }

    @Test
    public void aLatePhotoIsNotSetOnAViewThatMovedOn() throws Exception {
        ImageView moved = viewWaitingFor(GREEN);
        // Retagging the view before delivery makes it look like a recycled view that now shows
        // another photo.
        moved.setTag("Gallery198381/gallery_0/blue.jpg");
        // Waiting on a second view for the same path gives the decode time to finish and be
        // delivered.
        ImageView waiting = viewWaitingFor(GREEN);
        waitForImages(waiting);
        assertNull(moved.getDrawable());
    }

    @Test
    public void theGridsListDropsItsAdapterWhenDetached() throws Exception {
        RecyclerView recycler = Robolectric.buildActivity(Gallery198382.class).setup().get().findViewById(R.id.recycler);
        assertNotNull(recycler.getAdapter());
        ((ViewGroup) recycler.getParent()).removeView(recycler);
        assertNull(recycler.getAdapter());
    }
}
