/*
 * For each launcher entry, prints the screen's class, its toolbar title, the URL last loaded into
 * webViewMap and its menu titles. It asserts nothing, so it passes whenever every entry starts and
 * has both views.
 */
package us.belberen.westernsaharamaps;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app in its host: each launcher activity that the manifest declares, found as a launcher
 * finds it, is started under Robolectric, and what it shows is printed. Run with the README's start
 * command; it is not one of the tests.
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {

    @Test
    public void start() throws Exception {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        for (ResolveInfo entry : RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(main, 0)) {
            // A copy of the launcher intent aimed at this entry, so the screen starts as a
            // launcher would start it.
            Intent intent = new Intent(main).setClassName(entry.activityInfo.packageName, entry.activityInfo.name);
            // setup() runs create, start, post-create and resume, and makes the window visible.
            Activity activity = Robolectric.buildActivity(Class.forName(entry.activityInfo.name).asSubclass(Activity.class), intent)
                    .setup().get();
            // Runs the tasks the screen posted to the main looper during start-up, such as
            // AdLoader's onDelayedAdLoad callback, before anything is read.
            shadowOf(activity.getMainLooper()).idle();
            Toolbar toolbar = activity.findViewById(R.id.toolbar);
            WebView webView = activity.findViewById(R.id.webViewMap);
            System.out.println(entry.activityInfo.name);
            // A screen without R.id.toolbar or R.id.webViewMap gets null here, and the run stops
            // with a NullPointerException.
            System.out.println("  title: " + toolbar.getTitle());
            System.out.println("  page:  " + shadowOf(webView).getLastLoadedUrl());
            Menu menu = toolbar.getMenu();
            for (int i = 0; i < menu.size(); i++)
                System.out.println("  menu:  " + menu.getItem(i).getTitle());
        }
    }
}
