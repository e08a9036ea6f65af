package us.belberen.westernsaharamaps;

import android.graphics.Bitmap;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Shows the refresh indicator while a page loads. Each finished load restarts the location flow in
 * first-fix mode.
 */
final class Map35366$2 extends WebViewClient {

    final Map35366 mapActivity;

    Map35366$2(Map35366 map)
    {
        super();
        mapActivity = map;
    }

    @Override
    public final void onPageStarted(WebView webview, String s, Bitmap bitmap)
    {
        mapActivity.pageLoading = true;
        mapActivity.showRefreshIndicator();
    }

    @Override
    public final void onPageFinished(WebView webview, String s)
    {
        // Reset before requesting, so the coming fix is requested at coarse accuracy and stored
        // without a marker refresh.
        mapActivity.firstLocationPending = true;
        mapActivity.pageLoading = false;
        Map35366.requestLocationWithPermissionCheck(mapActivity);
        Map35366 map = mapActivity;
        if(map.refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.setActionView(map.refreshMenuItem, null);
        }
    }
}
