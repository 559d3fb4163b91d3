package com.obletra.elavemmusica;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.Window;

/**
 * The base of the audio screens: sets the screen's layout through the setContentView() hook, makes
 * the toolbar the action bar and leads Up to the parent screen named by getParentClassNamesArray().
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /** Tells whether a screen's parent can be reached, so that Up is shown. */
    static class ParentChecker {

        /** style names the look of the Up control; every style leads to the same parent. */
        boolean isReachable(Activity activity, String style) {
            return activity instanceof AndromoActivity && ((AndromoActivity) activity).parentIntent() != null;
        }
    }

    protected abstract boolean isParentReachable();

    public abstract String[] getParentClassNamesArray();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean getHandleCustomWindowColor();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isToolbarEnabled();

    /** Sets the screen's layout; called from onCreate. */
    protected abstract void setContentView();

    /** Called once the screen is built with the toolbar's background and text colours (-1 = none). */
    protected abstract void onToolbarSwatchReady(int swatchColor, int textColor);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The toolbar stands in for the theme's action bar.
        if (isToolbarEnabled()) supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView();
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null && isToolbarEnabled()) {
            setSupportActionBar(toolbar);
            getSupportActionBar().setDisplayHomeAsUpEnabled(isParentReachable());
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        Drawable background = toolbar != null ? toolbar.getBackground() : null;
        if (background instanceof ColorDrawable) {
            onToolbarSwatchReady(((ColorDrawable) background).getColor(), ThemeUtils.colorOf(toolbar.getContext()));
        } else {
            onToolbarSwatchReady(-1, -1);
        }
    }

    protected void setToolbarTitle(int resId) {
        setTitle(resId);
    }

    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addOwnItems) {
        // The base has no items of its own to add.
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home && isParentReachable()) {
            startActivity(parentIntent().addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /** Called when an ad may load after the screen is shown; the screens load theirs in their override. */
    public void onDelayedAdLoad() {}

    /** The first of getParentClassNamesArray() that is another screen of this app, or null. */
    Intent parentIntent() {
        for (String name : getParentClassNamesArray()) {
            if (name.equals(getClass().getName())) continue;
            Intent intent = new Intent().setClassName(this, name);
            if (intent.resolveActivityInfo(getPackageManager(), 0) != null) return intent;
        }
        return null;
    }
}
