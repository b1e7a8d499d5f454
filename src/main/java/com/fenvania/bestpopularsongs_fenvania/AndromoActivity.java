/*
 * Gives every player screen the same start-up and up navigation. onCreate runs the subclass's
 * setContentView() hook and then shows, hides or adds an up arrow to the support action bar. An up
 * press goes through onOptionsItemSelected to NavigationHelper.parentIntent, which walks
 * getParentClassNamesArray() for a class the package declares. The base class calls only
 * setContentView, isToolbarEnabled, isParentReachable and getParentClassNamesArray; the other
 * abstract methods are queries the screens answer for other callers.
 */
package com.fenvania.bestpopularsongs_fenvania;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * The base of the player screens. onCreate sets the screen's layout through the no-argument
 * setContentView() hook, so the screen can look up its views right after super.onCreate, and
 * sets up the action bar: hidden unless isToolbarEnabled(), with an up button when
 * isParentReachable().
 */
public abstract class AndromoActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        ActionBar actionBar = getSupportActionBar();
        // getSupportActionBar() returns null when the theme gives the screen no action bar, and
        // then neither the up arrow nor hide applies.
        if (actionBar != null) {
            if (isToolbarEnabled()) {
                // isParentReachable() only decides whether the arrow shows; a press on it is still
                // handled by onOptionsItemSelected.
                actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
            } else {
                actionBar.hide();
            }
        }
    }

    /** Sets the screen's layout. */
    protected abstract void setContentView();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean getHandleCustomWindowColor();

    /** Class names of the screens that up navigation may lead to, first match first. */
    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isDetailActivity();

    /** Whether the action bar offers up navigation (NavigationHelper.isReachable). */
    protected abstract boolean isParentReachable();

    protected abstract boolean isToolbarEnabled();

    /** Called when a toolbar colour and a text colour to go with it are known; -1 = none. */
    protected abstract void onToolbarSwatchReady(int color, int textColor);

    /** Called when an ad may be loaded after the screen is up; the screens attach theirs here. */
    public void onDelayedAdLoad() {
    }

    /**
     * Activity.setTitle(int) resolves the string resource itself.
     */
    protected void setToolbarTitle(int titleId) {
        setTitle(titleId);
    }

    /**
     * The end of a screen's onCreateOptionsMenu, after it has inflated its own items. The flag
     * asks for app-wide items; this app has none, so it adds nothing either way.
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addAppItems) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // android.R.id.home is the item id the action bar gives its up arrow.
        if (item.getItemId() == android.R.id.home) {
            Intent parent = NavigationHelper.parentIntent(this);
            if (parent != null) {
                // CLEAR_TOP reuses a parent already in the task and drops the screens above it,
                // instead of stacking a second copy; finish() then removes this screen as well.
                parent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(parent);
                finish();
                return true;
            }
        }
        // Reached for every other item, and for up when no declared parent is found.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Up navigation: the parent of a screen is the first class of its getParentClassNamesArray()
     * that this app declares as an activity, other than the screen itself.
     */
    public static class NavigationHelper {

        /**
         * Whether the activity has a parent to go up to. The style is the navigation style the
         * screen was made for; the screens all pass "material", which leads up the same way.
         */
        public boolean isReachable(Activity activity, String style) {
            // Runs the same lookup as the up press, so the arrow is offered exactly when pressing
            // it can start an activity.
            return parentIntent(activity) != null;
        }

        /**
         * Returns null for an activity that is not an AndromoActivity, for a null array, or when
         * no listed name other than the caller's own class is declared. Example: names {a.Main,
         * a.Player} asked from a.Player give an intent for a.Main if the package declares it.
         */
        static Intent parentIntent(Activity activity) {
            if (!(activity instanceof AndromoActivity)) {
                return null;
            }
            String[] names = ((AndromoActivity) activity).getParentClassNamesArray();
            if (names == null) {
                return null;
            }
            for (String name : names) {
                // Skipping the screen's own class keeps up from restarting the same screen.
                if (name.equals(activity.getClass().getName())) {
                    continue;
                }
                ComponentName parent = new ComponentName(activity, name);
                try {
                    // getActivityInfo throws NameNotFoundException for a component the package
                    // does not declare, which is how undeclared names are passed over; flags 0
                    // asks for no extra metadata.
                    activity.getPackageManager().getActivityInfo(parent, 0);
                    return new Intent().setComponent(parent);
                } catch (PackageManager.NameNotFoundException e) {
                    // not a screen of this app
                }
            }
            return null;
        }
    }
}
