/*
 * Common lifecycle for the app's screens: onCreate builds the layout through the subclass hook and
 * wires up the toolbar, onPostCreate supplies the toolbar colour once the subclass has built its
 * views, and resume and pause start and stop a one-shot delayed callback. Up navigation resolves
 * the parent screen by class name at runtime, and that one lookup decides both whether the arrow
 * shows and where pressing it leads. Subclasses supply the layout, the parent names and the flags
 * through the abstract methods.
 */
package com.mivorio.dev841869.app994360;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the section screens. onCreate sets the layout through the setContentView() hook and
 * makes the layout's toolbar the support action bar. The Up arrow shows only when a parent screen
 * named in getParentClassNamesArray() exists in the app. Once the screen is built it hands the
 * toolbar colours to onToolbarSwatchReady, and a while after each resume it calls
 * onDelayedAdLoad.
 */
public abstract class MivorioActivity extends AppCompatActivity {

    /**
     * Time between onResume and onDelayedAdLoad, in milliseconds.
     */
    private static final long AD_LOAD_DELAY = 1000;

    /**
     * Created at construction, so it is bound to the looper of the thread that builds the
     * activity, the main thread.
     */
    private final Handler delayedAdHandler = new Handler();
    /**
     * One shared Runnable, so removeCallbacks in onPause can find and drop exactly what onResume
     * posted.
     */
    private final Runnable delayedAdLoad = new Runnable() {
        @Override
        public void run() {
            onDelayedAdLoad();
        }
    };

    /**
     * Sets the screen's layout; called by onCreate before the toolbar is looked up.
     */
    protected abstract void setContentView();

    /**
     * Whether this screen may go Up to a parent screen at all.
     */
    protected abstract boolean isParentReachable();

    /**
     * Class names of the possible parent screens; the first one present in the app is used.
     */
    public abstract String[] getParentClassNamesArray();

    /**
     * Gives the toolbar's background colour and title colour; -1 means none.
     */
    protected abstract void onToolbarSwatchReady(int backgroundColor, int titleColor);

    protected abstract String getActivityTypeForAnalytics();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract boolean getHandleCustomWindowColor();

    protected abstract boolean isDetailActivity();

    /**
     * Whether the layout's R.id.toolbar is used as the action bar.
     */
    protected abstract boolean isToolbarEnabled();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before findViewById, or the toolbar would not exist yet and the action bar
        // would stay unset.
        setContentView();
        if (isToolbarEnabled()) {
            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            // A layout without R.id.toolbar leaves the screen without a support action bar.
            if (toolbar != null) {
                setSupportActionBar(toolbar);
                ActionBar actionBar = getSupportActionBar();
                if (actionBar != null)
                    actionBar.setDisplayHomeAsUpEnabled(getParentClass() != null);
            }
        }
    }

    /**
     * Runs after the subclass's onCreate, so the screen's views (the music controls) exist.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // The toolbar is painted with colorPrimary; -1 lets the screen take the title colour from
        // the toolbar theme.
        onToolbarSwatchReady(ThemeUtils.getAttributeColor(this, R.attr.colorPrimary), -1);
    }

    @Override
    protected void onResume() {
        super.onResume();
        delayedAdHandler.postDelayed(delayedAdLoad, AD_LOAD_DELAY);
    }

    @Override
    protected void onPause() {
        // Removing the pending run before super.onPause keeps a quick pause and resume from
        // queuing two runs, and a screen paused within the delay never gets onDelayedAdLoad.
        delayedAdHandler.removeCallbacks(delayedAdLoad);
        super.onPause();
    }

    /**
     * Called a while after each resume, once the screen is showing.
     */
    public void onDelayedAdLoad() {
    }

    protected void setToolbarTitle(int stringRes) {
        setTitle(stringRes);
    }

    /**
     * Ends a subclass's onCreateOptionsMenu(Menu) once it has filled the menu. The flag is passed
     * false by every screen; the app adds no common items, so it changes nothing.
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addCommonItems) {
        super.onCreateOptionsMenu(menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            Class<?> parent = getParentClass();
            if (parent != null) {
                Intent intent = new Intent(this, parent);
                // CLEAR_TOP closes the screens above an existing parent in the task instead of
                // stacking a second parent on top.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                // Closes this screen as well, so Up never leaves it behind even when the parent
                // was not below it in the task.
                finish();
                return true;
            }
        }
        // Other items, and Home when no parent class resolves, fall through to the default
        // handling.
        return super.onOptionsItemSelected(item);
    }

    /**
     * The first class of getParentClassNamesArray() that exists in the app, or null when the
     * parent is not reachable or none exists.
     */
    private Class<?> getParentClass() {
        if (!isParentReachable())
            return null;
        String[] names = getParentClassNamesArray();
        if (names != null) {
            for (String name : names) {
                // Null or empty names are skipped; e.g. {"", "a.Missing", "a.Home"} returns the
                // class a.Home, the first name that loads.
                if (name == null || name.length() == 0)
                    continue;
                try {
                    // Class.forName also initialises the class it loads.
                    return Class.forName(name);
                } catch (ClassNotFoundException e) {
                    // Not part of this app; try the next one.
                }
            }
        }
        return null;
    }

    /**
     * Tells whether a parent screen can be reached under a theme family.
     */
    static class ParentChecker {

        /**
         * "material" holds when the context's theme is a Material (AppCompat) theme, i.e. it
         * defines colorPrimary, so its toolbar can show the Up arrow.
         */
        boolean isReachable(Context context, String themeName) {
            // An exact, case-sensitive match; a null theme name gives false.
            if (!"material".equals(themeName))
                return false;
            TypedValue value = new TypedValue();
            // The TypedValue is only scratch space; all that matters is whether the theme resolves
            // colorPrimary.
            return context.getTheme().resolveAttribute(R.attr.colorPrimary, value, true);
        }
    }
}
