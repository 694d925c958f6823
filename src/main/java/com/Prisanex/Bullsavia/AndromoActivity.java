/*
 * Gives every screen the same onCreate order. The detail style goes onto the theme when
 * isDetailActivity says so, then the window is created, the subclass's setContentView runs, and
 * the Up arrow is enabled when a parent resolves. Up navigation looks the parent up again from
 * getParentClassNamesArray, returns to it and finishes this screen.
 */
package com.Prisanex.Bullsavia;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;

/**
 * Base of the app's screens: detail theme, content view, title and Up navigation to the parent
 * screen.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /**
     * Says whether a parent screen named by an activity exists in the app.
     */
    public static class ParentNavigationHelper {
        public boolean isReachable(AndromoActivity activity, String style) {
            // Reachability depends only on whether one of the activity's parent names resolves to
            // a loadable class.
            return parentClass(activity) != null;
        }

        static Class<?> parentClass(AndromoActivity activity) {
            // Names are tried in array order and the first that loads wins; names that are not
            // classes are skipped, and an empty array gives null.
            for (String name : activity.getParentClassNamesArray()) {
                try {
                    return Class.forName(name);
                } catch (ClassNotFoundException ignored) {
                }
            }
            return null;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        if (isDetailActivity()) {
            // Applied before super.onCreate and setContentView so the views inflated afterwards
            // see the overridden attributes.
            getTheme().applyStyle(getDetailOverridesResId(), true);
        }
        super.onCreate(savedInstanceState);
        setContentView();
        ActionBar actionBar = getSupportActionBar();
        // The arrow shows only when an action bar exists and the subclass reports its parent as
        // reachable.
        if (actionBar != null && isParentReachable()) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Class<?> parent = ParentNavigationHelper.parentClass(this);
        if (item.getItemId() == android.R.id.home && parent != null) {
            // CLEAR_TOP brings back an existing parent instance in this task and drops the screens
            // above it, instead of stacking a new copy.
            startActivity(new Intent(this, parent).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    protected int getDetailOverridesResId() {
        return R.style.DetailOverrides_UnpinnedNoImage;
    }

    protected void setToolbarTitle(int resId) {
        setTitle(resId);
    }

    /**
     * Called when a delayed ad load is due; screens with a banner load it again.
     */
    public void onDelayedAdLoad() {
    }

    protected abstract void setContentView();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean getHandleCustomWindowColor();

    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    protected abstract boolean isToolbarEnabled();
}
