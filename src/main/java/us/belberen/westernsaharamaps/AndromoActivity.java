/*
 * Gives the app's screens a shared lifecycle. onCreate lets the subclass set its layout first,
 * then, if the subclass enables the toolbar, installs R.id.toolbar as the action bar and shows Up
 * only when a parent is reachable. Pressing Up finds the parent through getParentClassName, which
 * checks each listed name with the package manager, and restarts that parent with CLEAR_TOP.
 * ParentChecker lets a subclass keep the reachability answer so the package manager is asked once.
 */
package us.belberen.westernsaharamaps;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;

/**
 * Base of the app's screens. A screen names its layout, whether it has a toolbar and which screens
 * are its parents; this class sets the layout and the toolbar up and handles Up.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    protected abstract boolean isParentReachable();

    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isDetailActivity();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean getHandleCustomWindowColor();

    protected abstract void setContentView();

    protected abstract boolean isToolbarEnabled();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This must run before the toolbar lookup, or findViewById finds no toolbar.
        setContentView();
        if (isToolbarEnabled()) {
            setSupportActionBar(findViewById(R.id.toolbar));
            getSupportActionBar().setDisplayHomeAsUpEnabled(isParentReachable());
        }
    }

    protected void setToolbarTitle(int titleResId) {
        if (getSupportActionBar() != null)
            getSupportActionBar().setTitle(titleResId);
    }

    /**
     * Called when ads become ready after the screen was created.
     */
    public void onDelayedAdLoad() {
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home && isParentReachable()) {
            Intent intent = new Intent().setClassName(this, getParentClassName());
            // CLEAR_TOP reuses a parent already in the back stack and drops the screens above it;
            // finish then removes this screen as well.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * The first class named in getParentClassNamesArray that is an activity of this app other than
     * this one, or null.
     */
    String getParentClassName() {
        for (String className : getParentClassNamesArray()) {
            // A screen that lists itself is skipped, so it never becomes its own parent.
            if (className.equals(getClass().getName()))
                continue;
            try {
                // This throws NameNotFoundException for a class the manifest does not declare, and
                // that name is passed over.
                getPackageManager().getActivityInfo(new ComponentName(this, className), 0);
                return className;
            } catch (PackageManager.NameNotFoundException ignored) {
            }
        }
        return null;
    }

    /**
     * Answers once per screen class (each screen holds one in a static field) whether its parent
     * can be reached.
     */
    public static class ParentChecker {
        /**
         * Null until the first call; the first activity asked fixes the answer for every later
         * call.
         */
        private Boolean reachable;

        public boolean isReachable(AndromoActivity activity, String style) {
            if (reachable == null)
                reachable = activity.getParentClassName() != null;
            return reachable;
        }
    }
}
