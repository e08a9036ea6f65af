package us.belberen.westernsaharamaps;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.webkit.WebView;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MapScreensTest {

    @Test
    public void eachLauncherEntryOpensItsMap() throws Exception {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        List<ResolveInfo> entries = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(main, 0);
        assertEquals(3, entries.size());
        for (ResolveInfo entry : entries) {
            Intent intent = new Intent(main).setClassName(entry.activityInfo.packageName, entry.activityInfo.name);
            AndromoActivity activity = (AndromoActivity) Robolectric.buildActivity(
                    Class.forName(entry.activityInfo.name).asSubclass(AndromoActivity.class), intent).setup().get();
            String screen = activity.getClass().getSimpleName();
            int title = activity.getResources().getIdentifier(screen + "_activity_title", "string", activity.getPackageName());
            assertEquals(activity.getString(title), ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle());
            WebView webView = activity.findViewById(R.id.webViewMap);
            assertEquals("file:///android_asset/" + screen + "/map.html", shadowOf(webView).getLastLoadedUrl());
            assertTrue(webView.getSettings().getJavaScriptEnabled());
            assertNotNull(shadowOf(webView).getJavascriptInterface("andromomap"));
            assertEquals(View.GONE, activity.findViewById(R.id.contentAdLayout).getVisibility());
            activity.getAssets().open(screen + "/map.html").close();
        }
    }
}
