/*
 * Common base for the app's screens. onCreate runs the subclass's layout hook, then sets up or
 * hides the support action bar, and logs the screen view using the subclass's analytics type and
 * title. It then posts a task to the decor view that resolves the toolbar colours and calls the ad
 * hook. Subclasses change this behaviour by overriding the boolean hooks for the toolbar and for
 * Up reachability. The Up item resolves the first parent class name against the package name,
 * starts that screen with clear-top and finishes this one.
 */
package com.ixratec.muhammadtahaaljunayd;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of every screen: sets the subclass's layout through the setContentView() hook, sets up
 * the toolbar, reports the screen view, and opens the parent screen on Up.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /** Tells whether the current theme belongs to a named family, such as "material". */
    public static class MaterialThemeChecker {
        /**
         * Uses the declared theme: the activity's own, or the application's when the activity has
         * none. A theme id of 0 or any lookup failure gives false. The family is matched
         * case-insensitively as a substring of the style's entry name.
         */
        public boolean isThemeSupported(Activity activity, String family) {
            try {
                int theme = activity.getPackageManager()
                        .getActivityInfo(activity.getComponentName(), 0).getThemeResource();
                return theme != 0 && activity.getResources().getResourceEntryName(theme)
                        .toLowerCase().contains(family.toLowerCase());
            } catch (PackageManager.NameNotFoundException | RuntimeException e) {
                return false;
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs before the action bar is read, so a toolbar installed by the subclass's layout hook
        // is the one set up below.
        setContentView();
        ActionBar toolbar = getSupportActionBar();
        // A theme without an action bar yields null, and the toolbar hooks are then skipped
        // entirely.
        if (toolbar != null) {
            if (isToolbarEnabled()) {
                toolbar.setDisplayHomeAsUpEnabled(isParentReachable());
            } else {
                toolbar.hide();
            }
        }
        Analytics.logScreenView(getActivityTypeForAnalytics(), getActivityTitleForAnalytics());
        // Posted to the decor view so that the colour lookup and the ad hook run after onCreate
        // has returned, on the main thread. The isFinishing check drops the work if the screen is
        // already closing by then.
        getWindow().getDecorView().post(new Runnable() {
            @Override
            public void run() {
                if (!isFinishing()) {
                    int toolbarTheme = ThemeUtils.getResourceIdForAttribute(AndromoActivity.this, R.attr.toolbar_theme);
                    // When there is no toolbar_theme attribute the resource id is 0, and the text
                    // colour is passed as -1 without building a themed context.
                    onToolbarSwatchReady(ThemeUtils.resolveColor(AndromoActivity.this, R.attr.colorPrimary),
                            toolbarTheme != 0 ? ThemeUtils.getPrimaryTextColor(
                                    ThemeUtils.createThemedContext(AndromoActivity.this, toolbarTheme)) : -1);
                    onDelayedAdLoad();
                }
            }
        });
    }

    /** Sets the screen's layout. */
    protected abstract void setContentView();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /** Names of the parent screens, in the app's package; Up opens the first. */
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    protected boolean isDetailActivity() {
        return false;
    }

    protected boolean isParentReachable() {
        return true;
    }

    protected boolean isToolbarEnabled() {
        return true;
    }

    /** A hook for ads that load after the screen is shown. */
    public void onDelayedAdLoad() {
    }

    /** A hook for the toolbar's colours once they are known; -1 for a colour that is not. */
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
    }

    protected void setToolbarTitle(int titleId) {
        setTitle(titleId);
    }

    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean show) {
        // Reports the menu as shown whenever show is true, even if the framework's default
        // returned false.
        return super.onCreateOptionsMenu(menu) || show;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            String[] parents = getParentClassNamesArray();
            if (parents != null && parents.length > 0) {
                try {
                    // Each entry is a simple class name joined to the package: an entry "Home"
                    // becomes getPackageName() + ".Home".
                    Intent intent = new Intent(this, Class.forName(getPackageName() + "." + parents[0]));
                    // CLEAR_TOP with SINGLE_TOP brings back an existing parent instance and
                    // removes the screens above it, instead of stacking a new copy.
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    startActivity(intent);
                } catch (ClassNotFoundException e) {
                    // An entry that names no class falls back to the default handling, and this
                    // screen is not finished.
                    return super.onOptionsItemSelected(item);
                }
            }
            // Also reached with a null or empty parent array, so Up then just closes this screen.
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
