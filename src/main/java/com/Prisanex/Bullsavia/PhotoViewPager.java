/*
 * A plain ViewPager subclass. Its only addition is a package-visible page-view field that other
 * classes in the package set and clear, and both constructors pass straight through to ViewPager.
 */
package com.Prisanex.Bullsavia;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

/**
 * The photo viewer's pager.
 */
public class PhotoViewPager extends ViewPager {
    /**
     * A page view held for the viewer; the viewers clear it when another page is selected.
     */
    View currentPageView;

    public PhotoViewPager(Context context) {
        super(context);
    }

    public PhotoViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
