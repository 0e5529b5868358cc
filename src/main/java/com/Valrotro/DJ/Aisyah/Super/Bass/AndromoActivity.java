package com.Valrotro.DJ.Aisyah.Super.Bass;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

/**
 * Frame of every screen: the screen's content layout with its toolbar as the action bar, the Up
 * arrow when a parent screen is reachable, the toolbar colours handed to the screen, and the ad
 * load scheduled once the screen is up.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /**
     * A Handler built this way uses the looper of the thread that creates the activity, so the ad
     * load runs on the main thread.
     */
    private final Handler handler = new Handler();

    /**
     * This is one fixed instance so that onDestroy can remove exactly the callback that
     * onPostCreate posted.
     */
    private final Runnable delayedAdLoad = new Runnable() {
        @Override
        public void run() {
            onDelayedAdLoad();
        }
    };

    /**
     * Tells whether a screen can reach one of its parent screens with the Up arrow.
     */
    public static class ParentChecker {
        /**
         * True when the navigation style is "material" (the toolbar Up arrow, the style the screens
         * use) and one of the activity's parent classes is an activity of this app.
         */
        public boolean isReachable(AndromoActivity activity, String navigationStyle) {
            return "material".equals(navigationStyle) && findParent(activity) != null;
        }
    }

    // The first class named in getParentClassNamesArray() that is declared in the manifest.
    private static String findParent(AndromoActivity activity) {
        // Order matters here: the first entry that is declared in the manifest wins, and Up
        // navigation opens that same screen.
        for (String className : activity.getParentClassNamesArray()) {
            try {
                // Flags 0 ask only whether the activity exists; an undeclared class throws
                // NameNotFoundException.
                activity.getPackageManager().getActivityInfo(new ComponentName(activity, className), 0);
                return className;
            } catch (PackageManager.NameNotFoundException e) {
                // Not declared: try the next one.
            }
        }
        // This is null when the array is empty or no entry is declared; isReachable then returns
        // false and Up starts nothing.
        return null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView();

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {
            if (isToolbarEnabled()) {
                setSupportActionBar(toolbar);
                // A detail screen shows the Up arrow even when no parent screen is reachable.
                getSupportActionBar().setDisplayHomeAsUpEnabled(isDetailActivity() || isParentReachable());
            } else {
                toolbar.setVisibility(View.GONE);
            }
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        // Runs after the screen's own onCreate, so its views (the inflated controls) exist.
        if (isToolbarEnabled()) {
            int toolbarColor = ThemeUtils.resolveColor(this, R.attr.colorPrimary);
            int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            // A theme id of 0 means toolbar_theme is not set, so the text colour is passed as -1
            // (unknown).
            int textColor = (themeId != 0)
                    ? ThemeUtils.getPrimaryTextColor(ThemeUtils.createThemedContext(this, themeId)) : -1;
            // Window.setStatusBarColor exists only from API 21 (LOLLIPOP).
            if (getHandleCustomWindowColor() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                getWindow().setStatusBarColor(toolbarColor);
            }
            onToolbarSwatchReady(toolbarColor, textColor);
        }

        // The ad load is posted rather than called, so it runs on a later pass of the main loop,
        // after this create pass has returned.
        handler.post(delayedAdLoad);
    }

    @Override
    protected void onDestroy() {
        // This drops an ad load that is still queued, so it never runs on a destroyed screen.
        handler.removeCallbacks(delayedAdLoad);
        super.onDestroy();
    }

    /**
     * Up arrow: a detail screen goes back; otherwise the parent screen is brought to the front.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // A detail screen skips the parent lookup, so only finish() runs and the user returns
            // to the list.
            String parent = isDetailActivity() ? null : findParent(this);
            if (parent != null) {
                // CLEAR_TOP reuses an existing copy of the parent in the task and closes the
                // screens above it, instead of stacking a new copy.
                startActivity(new Intent().setClassName(this, parent)
                        .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
            }
            // The screen finishes in every case, including when no parent is declared.
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Ends a screen's onCreateOptionsMenu: the menu shows unless the screen is a tab, whose host
     * screen shows the options. The frame adds no items of its own.
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean isTabbed) {
        // The && short-circuits: for a tab, super is never called and the menu is not shown.
        return !isTabbed && super.onCreateOptionsMenu(menu);
    }

    protected void setToolbarTitle(int titleId) {
        setTitle(titleId);
    }

    /**
     * Called once the screen is up; screens load their ads here.
     */
    public void onDelayedAdLoad() {
    }

    /** Sets the screen's content layout, which holds the toolbar (id toolbar). */
    protected abstract void setContentView();

    protected abstract boolean isToolbarEnabled();

    /**
     * The toolbar's background and text colours, once the screen's views exist; -1 for a colour
     * that is not known.
     */
    protected abstract void onToolbarSwatchReady(int toolbarSwatchColor, int textSwatchColor);

    /** Class names of the screens this one is opened from. */
    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isParentReachable();

    /** A detail screen is opened from a list; its Up arrow goes back to it. */
    protected abstract boolean isDetailActivity();

    /** When true the frame paints the status bar in the toolbar colour. */
    protected abstract boolean getHandleCustomWindowColor();

    /** Screen title and type as analytics would name them (no analytics service is reached). */
    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();
}
