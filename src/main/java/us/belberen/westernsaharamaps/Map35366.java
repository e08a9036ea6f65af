/*
 * Shows a map page from the app's assets in a WebView and feeds it the device location through a
 * JavaScript bridge. When a page finishes loading, the WebView client marks a first fix as pending
 * and runs the permission check. That check either asks for the two location permissions, shows an
 * explanation dialog, or starts updates on the best enabled provider. Location callbacks keep the
 * better fix in currentLocation and tell the page to redraw its marker through javascript: URLs;
 * the page reads coordinates back through the bridge and can ask for a new fix.
 */
package us.belberen.westernsaharamaps;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class Map35366 extends AndromoActivity implements LocationListener {
    /**
     * Both permissions are requested together with request code 1, here and from the dialog's OK
     * button; onRequestPermissionsResult only handles code 1 itself.
     */
    static String[] permissions = {android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_COARSE_LOCATION};

    /**
     * -1 means no id yet; onCreate fills it once from ActivityIdProvider.
     */
    int activityId = -1;
    private int pendingPermissionRequest = -1;

    private static final AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Map";
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Map35366_activity_title);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.map_main);
    }

    WebView webView = null;
    private Location currentLocation = null;
    private LocationManager locationManager = null;
    /**
     * Gates every location path: when false, updates never start and the bridge getters report no
     * location.
     */
    boolean locationEnabled = true;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (activityId == -1) {
            activityId = ActivityIdProvider.getActivityId(this);
        }

        setToolbarTitle(R.string.Map35366_activity_title);

        // If the layout has no such view, all WebView setup and the page load are skipped.
        webView = findViewById(R.id.webViewMap);
        if (webView != null) {

            webView.getSettings().setJavaScriptEnabled(true);
            webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);

            // The page reaches these methods under the global name andromomap; only methods
            // annotated with @JavascriptInterface are exposed.
            webView.addJavascriptInterface(new JavaScriptInterface(), "andromomap");
            // The client drives the refresh indicator and starts location work after each page
            // load.
            webView.setWebViewClient(new MapWebViewClient(this));

            webView.loadUrl("file:///android_asset/Map35366/map.html");
        }

        AdLoader.loadAd(this, findViewById(R.id.contentAdLayout));

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (webView != null) {
            runOnUiThread(new Runnable() {
                public void run() {
                    // Asks the page to close any open info window after a configuration change,
                    // posted to the UI thread.
                    webView.loadUrl("javascript:closeActiveInfoWindow()");
                }
            });
        }
    }

    /**
     * Stays null until the options menu is created, so showRefreshIndicator does nothing before
     * then.
     */
    MenuItem refreshMenuItem;

    protected final void showRefreshIndicator() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.map_options_menu, menu);

        refreshMenuItem = menu.findItem(R.id.refresh);

        // A page that started loading before the menu existed found no item to spin, so the
        // indicator is applied here instead.
        if (pageLoading) {
            showRefreshIndicator();
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.refresh:
                // Reloading fires onPageStarted and onPageFinished again, which reset the
                // first-fix state and re-run the permission check.
                webView.reload();
                break;
            default:
                return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Updates stop on pause, and onResume does not restart them; they restart only on a page
        // load or a refresh request from the page.
        invokeWebViewMethod("onPause");
        stopLocationUpdates();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        invokeWebViewMethod("onResume");
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdLoader.loadAd(this, findViewById(R.id.contentAdLayout));

    }

    private void invokeWebViewMethod(String methodName) {
        if (webView != null) {
            try {
                // getMethod finds only public no-argument methods and throws NoSuchMethodException
                // rather than returning null; every reflection failure is swallowed, leaving the
                // WebView untouched.
                Method m = WebView.class.getMethod(methodName);
                if (m != null) {
                    m.invoke(webView);
                }
            } catch (IllegalAccessException x) {

            } catch (InvocationTargetException x) {

            } catch (NoSuchMethodException x) {

            }
        }
    }

    private void stopLocationUpdates() {
        if (locationEnabled) {
            if (locationManager != null) {
                // locationManager is null until startLocationUpdates has run, so there is nothing
                // to remove before that.
                locationManager.removeUpdates(this);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:

                // An empty result counts as denied; otherwise one non-granted entry is enough,
                // e.g. [GRANTED, DENIED] stops at the second entry with false.
                boolean permissionsGranted = grantResults.length > 0;
                for (int grantResult : grantResults) {
                    if (grantResult != PackageManager.PERMISSION_GRANTED) {
                        permissionsGranted = false;
                        break;
                    }
                }

                if (permissionsGranted) {
                    startLocationUpdates();
                } else {
                    runOnUiThread(new Runnable() {
                        public void run() {
                            // The page hides its my-location marker when permission is refused.
                            webView.loadUrl("javascript:hideMyLocation()");
                        }
                    });
                }
                return;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    final void startLocationUpdates() {
        if (locationEnabled) {

            locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
            if (locationManager != null) {

                Criteria criteria = new Criteria();

                // The first fix after a page load asks for coarse accuracy; once the flag is
                // cleared, later requests ask for fine accuracy.
                if (firstLocationPending) {
                    criteria.setAccuracy(Criteria.ACCURACY_COARSE);
                } else {
                    criteria.setAccuracy(Criteria.ACCURACY_FINE);
                }

                // With enabledOnly true, this is null when no enabled provider fits, and then
                // nothing is requested and currentLocation stays as it was.
                String bestProvider = locationManager.getBestProvider(criteria, true);
                if (bestProvider != null) {
                    // Zero minimum time and distance deliver every update until removeUpdates is
                    // called.
                    locationManager.requestLocationUpdates(bestProvider, 0, 0, this);
                    // The last known fix replaces currentLocation at once and may be null.
                    currentLocation = locationManager.getLastKnownLocation(bestProvider);
                }
            }
        }
    }

    // Starts location updates, asking for the location permissions first when they are missing.
    static void requestLocationWithPermissionCheck(Map35366 map) {
        if (map.locationEnabled) {
            // Missing either permission sends the code into the request path.
            if (android.support.v4.content.ContextCompat.checkSelfPermission(map, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED ||
                    android.support.v4.content.ContextCompat.checkSelfPermission(map, android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                // When no rationale is due for either permission, the system prompt is shown
                // directly; otherwise this activity's own dialog explains first.
                if (!ActivityCompat.shouldShowRequestPermissionRationale(map,
                        android.Manifest.permission.ACCESS_FINE_LOCATION) &&
                        !ActivityCompat.shouldShowRequestPermissionRationale(map,
                                android.Manifest.permission.ACCESS_COARSE_LOCATION)) {
                    ActivityCompat.requestPermissions(map,
                            permissions,
                            1);
                    return;
                }
                String message = map.getString(R.string.location_permission_request);
                DialogInterface.OnClickListener onClickListener = new PermissionDialogClickListener(map);
                DialogInterface.OnCancelListener onCancelListener = new PermissionDialogCancelListener(map);
                new android.support.v7.app.AlertDialog.Builder(map)
                        .setMessage(message)
                        .setPositiveButton(android.R.string.ok, onClickListener)
                        .setNegativeButton(android.R.string.cancel, onClickListener)
                        .setOnCancelListener(onCancelListener)
                        .create()
                        .show();
                return;
            }
            // Both permissions are already granted.
            map.startLocationUpdates();
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        if (locationEnabled) {
            if (location != null) {
                // The first fix after a page load is only stored and updates stop; the page is not
                // notified, and clearing the flag makes the next request use fine accuracy.
                if (firstLocationPending) {
                    currentLocation = location;
                    stopLocationUpdates();
                    firstLocationPending = false;
                    return;
                }

                if (webView != null) {
                    // With no stored fix, any new fix is taken and the marker is refreshed.
                    if (currentLocation == null) {
                        currentLocation = location;
                        runOnUiThread(new Runnable() {
                            public void run() {
                                webView.loadUrl("javascript:refreshCurrentLocationMarker(true)");
                            }
                        });
                    } else {
                        boolean locationReplaced = false;
                        if (location.hasAccuracy() && currentLocation.hasAccuracy()) {

                            // Accuracy is a radius in meters, so smaller is better, and the
                            // difference is truncated toward zero: new 12.7 against old 13.5 gives
                            // -0.8, which becomes 0, so the old fix is kept.
                            int accuracyChange = (int) (location.getAccuracy() - currentLocation.getAccuracy());
                            boolean better = accuracyChange < 0;
                            if (better) {
                                currentLocation = location;
                                runOnUiThread(new Runnable() {
                                    public void run() {
                                        webView.loadUrl("javascript:refreshCurrentLocationMarker(true)");
                                    }
                                });
                                locationReplaced = true;
                            }
                        } else {
                            // When either fix lacks accuracy, the newer one always wins.
                            currentLocation = location;
                            locationReplaced = true;
                            runOnUiThread(new Runnable() {
                                public void run() {
                                    webView.loadUrl("javascript:refreshCurrentLocationMarker(true)");
                                }
                            });
                        }
                        if (!locationReplaced) {
                            runOnUiThread(new Runnable() {
                                public void run() {
                                    // false is passed when the stored fix was kept.
                                    webView.loadUrl("javascript:refreshCurrentLocationMarker(false)");
                                }
                            });
                        }
                    }
                    // Each handled fix ends updates, so another fix needs a new request such as
                    // refreshCurrentLocation.
                    stopLocationUpdates();
                }
            }
        }
    }


    @Override
    public void onProviderDisabled(String provider) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    /**
     * Set and cleared by MapWebViewClient; read when the menu is built.
     */
    boolean pageLoading = false;
    /**
     * Set to true on every page load; cleared by the first fix or by a refresh request from the
     * page.
     */
    boolean firstLocationPending = true;

    /**
     * Bridge methods run on a WebView thread rather than the UI thread, so work that touches views
     * or starts requests is posted with runOnUiThread.
     */
    public class JavaScriptInterface {

        @JavascriptInterface
        public double getLatitude() {
            // Copying the field once keeps the null check and the read on the same object even if
            // a callback replaces it.
            Location location = currentLocation;
            if (locationEnabled && location != null) {
                return location.getLatitude();
            } else {
                // 0.0 is returned when there is no fix, so the page should check
                // isLocationAvailable before trusting the value.
                return 0.0D;
            }
        }

        @JavascriptInterface
        public double getLongitude() {
            Location location = currentLocation;
            if (locationEnabled && location != null) {
                return location.getLongitude();
            } else {
                return 0.0D;
            }
        }

        @JavascriptInterface
        public void refreshCurrentLocation() {
            if (locationEnabled) {
                // Clearing the flag means the next fix is sent to the page and requested with fine
                // accuracy.
                firstLocationPending = false;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        requestLocationWithPermissionCheck(Map35366.this);
                    }
                });
            }
        }

        @JavascriptInterface
        public void stopLocationRequest() {
            if (locationEnabled) {
                stopLocationUpdates();
            }
        }

        @JavascriptInterface
        public boolean isLocationAvailable() {
            if (locationEnabled) {
                if (currentLocation != null) {
                    return true;
                }
            }

            return false;
        }

        @JavascriptInterface
        public boolean isNavigationAppAvailable(double latitude, double longitude) {
            if (locationEnabled) {
                // Doubles are concatenated in Java's default form, e.g. 27.15 and -13.2 give
                // google.navigation:q=27.15,-13.2.
                String uri = "google.navigation:q=" + latitude + "," + longitude;
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
                // MATCH_DEFAULT_ONLY counts only activities that accept the default category, the
                // same ones startActivity can launch.
                return getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY).size() > 0;
            } else {
                return false;
            }
        }

        @JavascriptInterface
        public void navigateToLocation(double latitude, double longitude) {
            if (locationEnabled) {
                String uri = "google.navigation:q=" + latitude + "," + longitude;
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
                // startActivity throws ActivityNotFoundException when nothing handles the URI, so
                // the page should check isNavigationAppAvailable first.
                startActivity(intent);
            }
        }
    }

    /**
     * A static nested class that holds the activity through an explicit field.
     */
    static final class MapWebViewClient extends WebViewClient {

        final Map35366 mapActivity;

        MapWebViewClient(Map35366 map)
        {
            super();
            mapActivity = map;
        }

        @Override
        public final void onPageStarted(WebView view, String url, Bitmap favicon)
        {
            mapActivity.pageLoading = true;
            mapActivity.showRefreshIndicator();
        }

        @Override
        public final void onPageFinished(WebView view, String url)
        {
            // Every finished load resets the first-fix state, runs the permission check to start
            // location work, and clears the spinner.
            mapActivity.firstLocationPending = true;
            mapActivity.pageLoading = false;
            Map35366.requestLocationWithPermissionCheck(mapActivity);
            if(mapActivity.refreshMenuItem != null)
            {
                android.support.v4.view.MenuItemCompat.setActionView(mapActivity.refreshMenuItem, null);
            }
        }
    }

    static final class PermissionDialogClickListener implements DialogInterface.OnClickListener
    {

        final Map35366 activity;

        PermissionDialogClickListener(Map35366 map)
        {
            super();
            activity = map;
        }

        @Override
        public final void onClick(DialogInterface dialogInterface, int which)
        {
            // OK repeats the request with code 1; Cancel hides the marker.
            switch(which)
            {
            default:
                break;

            case DialogInterface.BUTTON_POSITIVE:
                // The result arrives in onRequestPermissionsResult under code 1.
                ActivityCompat.requestPermissions(activity, Map35366.permissions, 1);
                break;

            case DialogInterface.BUTTON_NEGATIVE:
                activity.runOnUiThread(new Runnable() {

                    public final void run()
                    {
                        activity.webView.loadUrl("javascript:hideMyLocation()");
                    }

                });
                break;
            }
        }
    }

    static final class PermissionDialogCancelListener implements DialogInterface.OnCancelListener {

        final Map35366 activity;

        PermissionDialogCancelListener(Map35366 map)
        {
            super();
            activity = map;
        }

        @Override
        public final void onCancel(DialogInterface dialogInterface)
        {
            // Dismissing the dialog without a button, such as with Back, hides the marker just
            // like Cancel.
            activity.runOnUiThread(new Runnable() {

                public final void run()
                {
                    activity.webView.loadUrl("javascript:hideMyLocation()");
                }

            });
        }
    }
}
