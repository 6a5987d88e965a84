/*
 * Gives every screen the same setup and navigation. onCreate asks the subclass for its layout,
 * then installs the layout's toolbar and decides about the Up arrow through the nested
 * ActivityHelper, which resolves a parent from the class names the subclass lists.
 * onOptionsItemSelected handles that arrow and a shared preferences entry. The remaining protected
 * methods are defaults that a screen overrides to change its title, toolbar or navigation.
 */
package com.mivorio.dev137436.app443710;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens. onCreate calls the subclass's setContentView(), then sets the layout's
 * support Toolbar (id toolbar) as the action bar when isToolbarEnabled(). The Up arrow shows when
 * isParentReachable(), and leads to the first class of getParentClassNamesArray() that this app
 * declares, the home screen.
 */
public abstract class MivorioActivity extends AppCompatActivity {
    /**
     * Null when isToolbarEnabled() is false or the layout has no view with id toolbar, so
     * subclasses must check it before use.
     */
    protected Toolbar toolbar = null;

    /**
     * Finds the screen that Up leads to. Parents are reached through the toolbar's Up arrow, so
     * only the "material" navigation style has them.
     */
    static class ActivityHelper {

        ActivityHelper() {
        }

        /**
         * True when the style is "material" and the activity names a parent screen that this app
         * declares.
         */
        boolean isParentReachable(Activity activity, String style) {
            // The base class always passes "material", so for it this comes down to whether
            // getParentComponent finds a parent.
            return "material".equals(style) && getParentComponent(activity) != null;
        }

        /**
         * The first class of the activity's parent class names that the package manager knows, other
         * than the activity itself, or null.
         */
        ComponentName getParentComponent(Activity activity) {
            if (activity instanceof MivorioActivity) {
                // Only this app's screens list parents; any other Activity gets null.
                String[] classNames = ((MivorioActivity) activity).getParentClassNamesArray();
                if (classNames != null) {
                    for (String className : classNames) {
                        // Blank names and the activity's own class are skipped, so a screen that
                        // lists itself never gets an Up arrow leading back to itself.
                        if (className == null || className.length() == 0
                                || className.equals(activity.getClass().getName()))
                            continue;
                        ComponentName component = new ComponentName(activity, className);
                        try {
                            // This is only an existence check: getActivityInfo throws
                            // NameNotFoundException when the manifest declares no such activity,
                            // and its result is otherwise ignored. Example: for {"a.Missing",
                            // "a.Home"} the first throws and a.Home is returned.
                            activity.getPackageManager().getActivityInfo(component, 0);
                            return component;
                        } catch (PackageManager.NameNotFoundException e) {
                            // Not declared in this app; try the next one.
                        }
                    }
                }
            }
            return null;
        }
    }

    private final ActivityHelper navigationHelper = new ActivityHelper();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before the toolbar lookup, because findViewById finds nothing until the layout
        // is set.
        setContentView();

        if (isToolbarEnabled()) {
            toolbar = (Toolbar) findViewById(R.id.toolbar);
            if (toolbar != null) {
                // Without this call, getSupportActionBar() comes from the theme and may be null,
                // in which case the Up setup below is skipped.
                setSupportActionBar(toolbar);
            }
            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                // Both flags follow the same answer, so the arrow shows and responds only when
                // onOptionsItemSelected can act on it.
                boolean up = isParentReachable();
                actionBar.setDisplayHomeAsUpEnabled(up);
                actionBar.setHomeButtonEnabled(up);
            }
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // No image gives the toolbar a palette here, so the swatch is reported as none (-1), and the
        // text colour as none, which means the toolbar theme's.
        if (isToolbarEnabled()) {
            onToolbarSwatchReady(-1, -1);
        }
    }

    /**
     * Sets the screen's layout. Called once from onCreate, before the toolbar is looked up.
     */
    protected abstract void setContentView();

    /**
     * The title shown in the toolbar, or the window title without one.
     */
    protected void setToolbarTitle(int resId) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(resId);
        }
        else {
            setTitle(resId);
        }
    }

    /**
     * Adds the menu items every screen shares: with showPreferences, an entry that opens
     * PodcastPreferences. The screen has already inflated its own items into the menu.
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean showPreferences) {
        if (showPreferences) {
            // Using CATEGORY_SECONDARY as the order places this entry after the screen's own items
            // of default order.
            menu.add(Menu.NONE, R.id.menu_preferences, Menu.CATEGORY_SECONDARY, R.string.options_menu_preferences);
        }
        // Activity.onCreateOptionsMenu returns true, so the menu is shown.
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // android.R.id.home is the id the action bar gives its Up/home arrow.
        if (id == android.R.id.home) {
            // A detail screen goes back to where it came from. Others go up to their parent screen
            // when it can be reached.
            if (isDetailActivity()) {
                // A detail screen simply closes and returns to whatever screen opened it, without
                // creating a parent.
                finish();
                return true;
            }
            if (isParentReachable()) {
                ComponentName parent = navigationHelper.getParentComponent(this);
                if (parent != null) {
                    Intent intent = new Intent().setComponent(parent);
                    // CLEAR_TOP with SINGLE_TOP brings back an existing parent instance in the
                    // task and closes the screens above it, instead of stacking a new copy;
                    // finish() then closes this screen too.
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    startActivity(intent);
                    finish();
                    return true;
                }
            }
        }
        else if (id == R.id.menu_preferences) {
            startActivity(new Intent(this, PodcastPreferences.class));
            return true;
        }
        // Anything not handled goes to the framework, including Up when no parent can be found.
        return super.onOptionsItemSelected(item);
    }

    /**
     * The screen's title for analytics (none are sent here).
     */
    protected String getActivityTitleForAnalytics() {
        // String.valueOf turns a null title into "null" instead of throwing.
        return String.valueOf(getTitle());
    }

    /**
     * The screen's type for analytics (none are sent here).
     */
    protected String getActivityTypeForAnalytics() {
        return "";
    }

    /**
     * True when the screen colours the window itself.
     */
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * True for a screen that shows one item and goes back rather than up.
     */
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * True when the toolbar shows an Up arrow to the parent screen.
     */
    protected boolean isParentReachable() {
        // A subclass can override this to drop the arrow even when a parent exists.
        return navigationHelper.isParentReachable(this, "material");
    }

    /**
     * True when the layout's toolbar is used as the action bar.
     */
    protected boolean isToolbarEnabled() {
        // Returning false skips the toolbar lookup and the Up setup in onCreate, and
        // onToolbarSwatchReady is then never called.
        return true;
    }

    /**
     * Called once the toolbar colours are known: the swatch colour and the text colour to use on
     * it, each -1 for none.
     */
    protected void onToolbarSwatchReady(int swatch, int textColor) {
    }

    /**
     * The class names of the screens Up may lead to, first found first.
     */
    public String[] getParentClassNamesArray() {
        // The empty default means no parent, so a screen shows no Up arrow unless it overrides
        // this.
        return new String[0];
    }
}
