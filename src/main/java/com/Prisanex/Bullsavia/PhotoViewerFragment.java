/*
 * Builds one viewer page from the path, title, caption and caption flag stored in its arguments.
 * It asks a shared BitmapCache for the photo, which either returns it at once or fills the
 * ImageView later through an ImageLoadRequest. The caption flag lives in the arguments rather than
 * only in the view, so setCaptionVisible can be called before or after the view exists, and a page
 * the pager rebuilds keeps the latest state. The cache reference is a plain field set by
 * newInstance, so onCreateView falls back to the singleton when it is missing.
 */
package com.Prisanex.Bullsavia;

import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * One page of a photo viewer: the photo, loaded through BitmapCache, with its title and caption.
 * A long press on the photo opens the viewer activity's context menu.
 */
public class PhotoViewerFragment extends Fragment {
    private static final String ARG_PATH = "assetPath";
    private static final String ARG_TITLE = "title";
    private static final String ARG_CAPTION = "caption";
    private static final String ARG_CAPTION_VISIBLE = "captionVisible";

    /**
     * Set only by newInstance and not saved in the arguments, so it is null on an instance the
     * system rebuilds.
     */
    private BitmapCache cache;
    /**
     * Null until onCreateView runs; until then setCaptionVisible only records the flag.
     */
    private View captionPanel;

    public static PhotoViewerFragment newInstance(String assetPath, String title, String caption,
                                                  boolean captionVisible, BitmapCache cache) {
        PhotoViewerFragment fragment = new PhotoViewerFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PATH, assetPath);
        args.putString(ARG_TITLE, title);
        args.putString(ARG_CAPTION, caption);
        args.putBoolean(ARG_CAPTION_VISIBLE, captionVisible);
        fragment.setArguments(args);
        fragment.cache = cache;
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Bundle args = getArguments();
        View view = inflater.inflate(R.layout.photo_viewer_page, container, false);
        ((TextView) view.findViewById(R.id.photo_title)).setText(args.getString(ARG_TITLE));
        ((TextView) view.findViewById(R.id.photo_caption)).setText(args.getString(ARG_CAPTION));
        captionPanel = view.findViewById(R.id.caption_panel);
        captionPanel.setVisibility(args.getBoolean(ARG_CAPTION_VISIBLE) ? View.VISIBLE : View.GONE);

        // A page restored by the pager after recreation comes back without its cache.
        if (cache == null) {
            cache = BitmapCache.getInstance(getActivity());
        }
        String path = args.getString(ARG_PATH);
        ImageView photo = (ImageView) view.findViewById(R.id.photo);
        // Tags the view with the path it waits for. A result delivered later is checked against
        // this tag, so a view that has moved on to another path is left alone.
        photo.setTag(path);
        BitmapDrawable drawable = cache.load(path, new ImageLoadRequest(photo, path));
        if (drawable != null) {
            photo.setImageDrawable(drawable);
            // A cache hit is set right here, so the tag is cleared to mark the view as no longer
            // waiting, which is also the state a delivered result leaves it in.
            photo.setTag(null);
        }
        registerForContextMenu(photo);
        return view;
    }

    /**
     * Shows or hides the caption, fading it when animate is set. The state is kept in the
     * arguments, so a page the pager restores comes back with it.
     */
    public void setCaptionVisible(boolean visible, boolean animate) {
        // Written before the view check so the flag holds even when no view exists yet; the next
        // onCreateView applies it.
        getArguments().putBoolean(ARG_CAPTION_VISIBLE, visible);
        if (captionPanel == null) {
            return;
        }
        if (animate) {
            // Goes from transparent to opaque when showing and the reverse when hiding, over the
            // platform's short animation time.
            AlphaAnimation fade = new AlphaAnimation(visible ? 0f : 1f, visible ? 1f : 0f);
            fade.setDuration(getResources().getInteger(android.R.integer.config_shortAnimTime));
            captionPanel.startAnimation(fade);
        }
        captionPanel.setVisibility(visible ? View.VISIBLE : View.GONE);
    }
}
