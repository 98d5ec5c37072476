package com.torvalin.laguilir7offline;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens: sets the content view, the toolbar title and the Up button, and
 * tells the screen the toolbar's colours once they are known.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /** Decides whether a screen has a parent screen to go Up to. */
    public static class ParentHelper {
        /**
         * True when the activity's parent class names name a screen other than this one. The
         * style names the look of the Up button; every style shows the same one.
         */
        public boolean isReachable(AndromoActivity activity, String style) {
            // A null array means no parent, and so does an array that names only this class.
            String[] classNames = activity.getParentClassNamesArray();
            if (classNames != null) {
                String self = activity.getClass().getSimpleName();
                for (String className : classNames) {
                    if (!self.equals(className)) {
                        return true;
                    }
                }
            }
            return false;
        }
    }

    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isParentReachable();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isToolbarEnabled();

    protected abstract boolean getHandleCustomWindowColor();

    protected abstract void setContentView();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract String getActivityTitleForAnalytics();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Given the application context, which lives as long as the process rather than this
        // screen.
        ConnectivityChecker.setContext(getApplicationContext());
        setContentView();

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            if (isToolbarEnabled()) {
                actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
            } else {
                // With the toolbar disabled, the bar is hidden and the Up button is left unset.
                actionBar.hide();
            }
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // The screen's own views exist by now, so they can take the toolbar's colours.
        int theme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
        // Resource id 0 is never a valid resource, so a theme without it reports no swatch.
        if (theme != 0) {
            int swatchColor = ThemeUtils.getThemePrimaryColor(this, theme);
            onToolbarSwatchReady(swatchColor, ThemeUtils.getContrastColor(swatchColor));
        }
    }

    protected void setToolbarTitle(int titleId) {
        setTitle(titleId);
    }

    /** Called once the toolbar's background colour and the colour of text on it are known. */
    protected void onToolbarSwatchReady(int swatchColor, int titleColor) {
    }

    /** Loads an ad whose loading was put off; the ad service loads none here. */
    public void onDelayedAdLoad() {
    }

    /** Finishes the menu that a screen has inflated; the base adds no items of its own. */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addBaseItems) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up closes this screen, so the screen below it on the back stack shows again and the
        // parent is not started anew. When no parent is reachable, the item goes to the
        // superclass.
        if (item.getItemId() == android.R.id.home && isParentReachable()) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
