package com.elvania.jostenan;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens: sets the content through the subclass, sets up the action bar as
 * the toolbar, reports the toolbar colours and navigates up to the parent screen.
 */
public abstract class AndromoActivity extends Activity {
    /**
     * NavigationHelper has no fields, so one instance serves every screen.
     */
    private static final NavigationHelper NAVIGATION_HELPER = new NavigationHelper();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        if (isToolbarEnabled()) {
            ActionBar actionBar = getActionBar();
            // A theme without an action bar gives null here, and the screen then goes without the
            // up arrow.
            if (actionBar != null) {
                // The up arrow is shown only when the subclass says a parent is reachable. Its
                // press arrives in onOptionsItemSelected as android.R.id.home.
                actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
            }
        }
    }

    /**
     * The toolbar colours are reported once the subclass has finished onCreate, so its views
     * (such as the inflated music controls) exist.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        if (isToolbarEnabled()) {
            int swatchColor = ThemeUtils.getColor(this, R.attr.colorPrimary);
            int theme = ThemeUtils.getResourceId(this, R.attr.toolbar_theme);
            // A colour or theme id of 0 counts as unset and is reported as -1. The text colour is
            // read from a context themed with the toolbar theme.
            onToolbarSwatchReady(swatchColor != 0 ? swatchColor : -1, theme != 0
                    ? ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, theme)) : -1);
        }
    }

    /** Sets the title shown in the toolbar. */
    protected void setToolbarTitle(int resId) {
        setTitle(resId);
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setTitle(resId);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // With no parent to go up to, the home press falls through to the default handling.
        if (item.getItemId() == android.R.id.home && NAVIGATION_HELPER.navigateUp(this)) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Finishes the options menu that the subclass has inflated.
     *
     * @param addItems whether the base adds its own items (it has none)
     * @return true so the menu is shown
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addItems) {
        // The base adds nothing, whatever addItems says.
        return true;
    }

    /** Called when the screen may load its ads; the base has nothing more to load. */
    public void onDelayedAdLoad() {
    }

    @Override
    public Object onRetainNonConfigurationInstance() {
        // Subclasses override the custom method instead, so the platform call always goes through
        // it.
        return onRetainCustomNonConfigurationInstance();
    }

    /** @return the object to keep over a configuration change; the base keeps none. */
    public Object onRetainCustomNonConfigurationInstance() {
        return null;
    }

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean getHandleCustomWindowColor();

    /** @return the class names of the screens above this one */
    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    protected abstract boolean isToolbarEnabled();

    /** Sets the screen's content view. */
    protected abstract void setContentView();

    /**
     * @param swatchColor the toolbar colour, or -1 when none
     * @param textColor the toolbar theme's primary text colour, or -1 when none
     */
    protected abstract void onToolbarSwatchReady(int swatchColor, int textColor);

    /** Up navigation to the first parent screen named by getParentClassNamesArray(). */
    static class NavigationHelper {
        /**
         * @param style the navigation style (kept for the callers)
         * @return true when the activity has a parent screen to go up to
         */
        boolean isParentReachable(Activity activity, String style) {
            // style is not used. The answer rests only on whether a parent class can be found.
            return findParent(activity) != null;
        }

        /** Starts the parent screen above which everything is cleared; false when there is none. */
        boolean navigateUp(Activity activity) {
            Class<?> parent = findParent(activity);
            if (parent == null) {
                return false;
            }
            // With FLAG_ACTIVITY_CLEAR_TOP, a parent already running in this task has the screens
            // above it finished, rather than a second copy being stacked on top.
            activity.startActivity(new Intent(activity, parent).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
            // The current screen is finished as well, so it stays off the back stack when the
            // parent is started anew.
            activity.finish();
            return true;
        }

        private Class<?> findParent(Activity activity) {
            // Activities not derived from AndromoActivity have no parent names and never navigate
            // up here.
            String[] names = activity instanceof AndromoActivity
                    ? ((AndromoActivity) activity).getParentClassNamesArray() : null;
            // Names are tried in order, and the first that loads as an Activity class wins. A null
            // array means no parent.
            for (int i = 0; names != null && i < names.length; i++) {
                String name = names[i];
                // The screen's own class is skipped, so up never restarts the same screen.
                if (name.equals(activity.getClass().getName())) {
                    continue;
                }
                try {
                    // The class is loaded with the activity's class loader, without running its
                    // static initializers.
                    Class<?> parent = Class.forName(name, false, activity.getClassLoader());
                    if (Activity.class.isAssignableFrom(parent)) {
                        return parent;
                    }
                } catch (ClassNotFoundException e) {
                    // Not a class of this app: try the next name.
                }
            }
            return null;
        }
    }
}
