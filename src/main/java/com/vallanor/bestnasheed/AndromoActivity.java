/*
 * Gives every screen the same start-up order: onCreate lets the subclass install its layout, then,
 * if isToolbarEnabled is true, makes R.id.toolbar the support action bar, and finally shows the Up
 * arrow when isParentReachable says so. The options menu adds an About entry that opens
 * AndromoAboutActivity, and Up closes the screen. ParentChecker tests whether any class a screen
 * names as its parent can be loaded.
 */
package com.vallanor.bestnasheed;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens: sets the content view, the toolbar as action bar with Up when a
 * parent screen exists, and the About item of the options menu.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /**
     * Set only when isToolbarEnabled is true and the layout has R.id.toolbar, so it stays null
     * otherwise and subclasses must check it.
     */
    protected Toolbar toolbar;

    /** Sets the screen's layout; called from onCreate. */
    protected abstract void setContentView();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract String getActivityTitleForAnalytics();

    protected boolean isToolbarEnabled() {
        return false;
    }

    /**
     * Drives both the Up arrow set in onCreate and the Up handling in onOptionsItemSelected; the
     * false default turns both off.
     */
    protected boolean isParentReachable() {
        return false;
    }

    public String[] getParentClassNamesArray() {
        return new String[0];
    }

    protected boolean isDetailActivity() {
        return false;
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /** Called with the colours taken from the toolbar's image, when it has one. */
    protected void onToolbarSwatchReady(int swatchRgb, int titleColor) {
    }

    /** Called when the ads may be loaded. */
    public void onDelayedAdLoad() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before findViewById, because the toolbar is looked up in the layout this call
        // installs.
        setContentView();
        if (isToolbarEnabled()) {
            toolbar = (Toolbar) findViewById(R.id.toolbar);
            if (toolbar != null) {
                setSupportActionBar(toolbar);
            }
        }
        // Read after the toolbar step so it returns the toolbar when one was installed, the
        // theme's bar otherwise, or null for a theme without one.
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
        }
    }

    protected void setToolbarTitle(int titleId) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(titleId);
        } else {
            setTitle(titleId);
        }
    }

    /**
     * Adds the About item to a menu the subclass has filled.
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean isDetail) {
        menu.add(Menu.NONE, R.id.menu_about, Menu.CATEGORY_SECONDARY, R.string.menu_about);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_about) {
            startActivity(new Intent(this, AndromoAboutActivity.class));
            return true;
        }
        // Up finishes this screen rather than starting a parent, so the user returns to whatever
        // is below it on the back stack.
        if (item.getItemId() == android.R.id.home && isParentReachable()) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Tells whether the parent screen of an activity is part of this build.
     */
    static class ParentChecker {

        /**
         * Returns true at the first name whose class loads; absent classes are skipped, and any
         * activity that is not an AndromoActivity gives false.
         */
        boolean isReachable(Activity activity, String style) {
            if (activity instanceof AndromoActivity) {
                for (String name : ((AndromoActivity) activity).getParentClassNamesArray()) {
                    try {
                        Class.forName(name);
                        return true;
                    } catch (ClassNotFoundException e) {
                        // not in this build
                    }
                }
            }
            return false;
        }
    }
}
