/*
 * Shows a map page bundled in the app's assets in a WebView and feeds it the device location
 * through a JavaScript bridge. When the page finishes loading, the activity checks both location
 * permissions, explains or requests them, and starts location updates; the page can also ask for a
 * new reading, read the stored position and open a navigation app. Location callbacks update
 * lastLocation and call page functions to redraw or hide the marker, each call posted to the UI
 * thread. The refresh menu item shows a progress view while a load runs and reloads the page when
 * tapped.
 */
package us.belberen.westernsaharamaps;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;

public class Map35362 extends AndromoActivity implements LocationListener {
    /**
     * Requested together under request code 1, which onRequestPermissionsResult handles; location
     * starts only when both are granted.
     */
    static String[] locationPermissions = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
    /**
     * Static, so one checker serves every instance of this screen.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /**
     * -1 means unassigned; onCreate asks for an id only in that case, so an id already set on this
     * instance is kept.
     */
    int activityId = -1;
    /**
     * Null until onCreateOptionsMenu runs; every use checks for null because a page load can start
     * before the menu exists.
     */
    MenuItem refreshMenuItem;
    private int pendingIndex = -1;
    WebView webView = null;
    /**
     * Position handed to the page by the bridge getters; null until startLocationUpdates or
     * onLocationChanged stores one, and startLocationUpdates may store null.
     */
    private Location lastLocation = null;
    private LocationManager locationManager = null;
    /**
     * Gate on every location path: when false the bridge getters return 0 or false and the other
     * location methods do nothing.
     */
    boolean locationEnabled = true;
    /**
     * True after each page load: startLocationUpdates then asks for coarse accuracy and
     * onLocationChanged stores the first reading without redrawing the marker.
     * refreshCurrentLocation sets it false, switching to fine accuracy and marker updates.
     */
    boolean awaitingFirstFix = true;
    /**
     * True between onPageStarted and onPageFinished, so a menu built mid-load can still show
     * progress.
     */
    boolean pageLoading = false;

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The parent screens' class names come from a string-array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Map35362_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Map";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.map_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (activityId == -1)
            activityId = ActivityIdProvider.getActivityId(this);
        setToolbarTitle(R.string.Map35362_activity_title);

        webView = findViewById(R.id.webViewMap);
        if (webView != null) {
            final WebSettings webSettings = webView.getSettings();
            // JavaScript and the bridge object are set up before loadUrl so the page's script can
            // call JavaScriptInterface from its first run.
            webSettings.setJavaScriptEnabled(true);
            webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
            webView.addJavascriptInterface(new JavaScriptInterface(), "andromomap");

            webView.setWebViewClient(new WebViewClient() {
                @Override
                public void onPageStarted(WebView view, String url, Bitmap favicon) {
                    // Marks the load in progress so the refresh item shows progress, now or once
                    // the menu is created.
                    pageLoading = true;
                    setRefreshVisible();
                }

                @Override
                public void onPageFinished(WebView view, String url) {
                    // Each load resets to first-reading mode, so the new page gets a quick coarse
                    // position without marker redraws.
                    awaitingFirstFix = true;
                    pageLoading = false;
                    if (locationEnabled) {
                        // Both permissions must be granted; if either is missing, a rationale
                        // dialog appears when the system suggests one, otherwise the request goes
                        // out directly.
                        if (android.support.v4.content.ContextCompat.checkSelfPermission(Map35362.this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                                || android.support.v4.content.ContextCompat.checkSelfPermission(Map35362.this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                            if (ActivityCompat.shouldShowRequestPermissionRationale(Map35362.this, Manifest.permission.ACCESS_FINE_LOCATION)
                                    || ActivityCompat.shouldShowRequestPermissionRationale(Map35362.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                                final String permissionRequest = getString(R.string.location_permission_request);
                                // OK requests the permissions; Cancel calls the page's
                                // hideMyLocation().
                                DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        switch (which) {
                                            case DialogInterface.BUTTON_NEGATIVE:
                                                runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        webView.loadUrl("javascript:hideMyLocation()");
                                                    }
                                                });
                                                break;
                                            case DialogInterface.BUTTON_POSITIVE:
                                                ActivityCompat.requestPermissions(Map35362.this,
                                                        locationPermissions,
                                                        1);
                                                break;
                                        }
                                    }
                                };
                                // Dismissing the dialog with back or an outside tap is handled
                                // like Cancel.
                                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                                    @Override
                                    public void onCancel(DialogInterface dialog) {
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                webView.loadUrl("javascript:hideMyLocation()");
                                            }
                                        });
                                    }
                                };
                                new AlertDialog.Builder(Map35362.this)
                                        .setMessage(permissionRequest)
                                        .setPositiveButton(android.R.string.ok, onClickListener)
                                        .setNegativeButton(android.R.string.cancel, onClickListener)
                                        .setOnCancelListener(cancelListener)
                                        .create()
                                        .show();
                            } else {
                                // The answer arrives in onRequestPermissionsResult under code 1.
                                ActivityCompat.requestPermissions(Map35362.this,
                                        locationPermissions,
                                        1);
                            }
                        } else {
                            // Permissions are already held, so updates start straight away.
                            startLocationUpdates();
                        }
                    }
                    // Load finished: the plain refresh icon replaces the progress view.
                    if (Map35362.this.refreshMenuItem != null)
                        MenuItemCompat.setActionView(refreshMenuItem, null);
                }
            });

            // The WebViewClient set above receives this load's start and finish callbacks.
            webView.loadUrl("file:///android_asset/Map35362/map.html");
        }

        LinearLayout contentAdLayout = findViewById(R.id.contentAdLayout);
        // onDelayedAdLoad repeats this call for the same layout.
        AdLoader.loadAd(this, contentAdLayout);
    }

    /**
     * Methods the page calls through the bridge. WebView invokes them on a background thread,
     * which is why work that touches views, dialogs or location updates is posted with
     * runOnUiThread.
     */
    public class JavaScriptInterface {

        @JavascriptInterface
        public double getLatitude() {
            if (locationEnabled) {
                // The field is read once into a local so the null check and the read see the same
                // object even if the UI thread replaces it meanwhile.
                Location location = lastLocation;
                if (location != null) {
                    return location.getLatitude();
                }
            }
            // 0 stands for no position; the page can call isLocationAvailable to tell this apart
            // from a real coordinate of 0.
            return 0;
        }

        @JavascriptInterface
        public double getLongitude() {
            if (locationEnabled) {
                Location location = lastLocation;
                if (location != null) {
                    return location.getLongitude();
                }
            }
            return 0;
        }

        @JavascriptInterface
        public void refreshCurrentLocation() {
            if (locationEnabled) {
                // Clearing the flag makes startLocationUpdates ask for fine accuracy and lets
                // onLocationChanged push each reading to the page.
                awaitingFirstFix = false;
                if (android.support.v4.content.ContextCompat.checkSelfPermission(Map35362.this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                        || android.support.v4.content.ContextCompat.checkSelfPermission(Map35362.this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    if (ActivityCompat.shouldShowRequestPermissionRationale(Map35362.this, Manifest.permission.ACCESS_FINE_LOCATION)
                            || ActivityCompat.shouldShowRequestPermissionRationale(Map35362.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                        final String permissionRequest = getString(R.string.location_permission_request);
                        DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                webView.loadUrl("javascript:hideMyLocation()");
                                            }
                                        });
                                        break;
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Map35362.this,
                                                locationPermissions,
                                                1);
                                        break;
                                }
                            }
                        };
                        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        webView.loadUrl("javascript:hideMyLocation()");
                                    }
                                });
                            }
                        };
                        // The dialog is built and shown on the UI thread because this method runs
                        // on the bridge thread.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                new AlertDialog.Builder(Map35362.this)
                                        .setMessage(permissionRequest)
                                        .setPositiveButton(android.R.string.ok, onClickListener)
                                        .setNegativeButton(android.R.string.cancel, onClickListener)
                                        .setOnCancelListener(cancelListener)
                                        .create()
                                        .show();
                            }
                        });
                    } else {
                        ActivityCompat.requestPermissions(Map35362.this,
                                locationPermissions,
                                1);
                    }
                } else {
                    // Updates start on the UI thread, where onLocationChanged will also be
                    // delivered.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            startLocationUpdates();
                        }
                    });
                }
            }
        }

        @JavascriptInterface
        public void stopLocationRequest() {
            if (locationEnabled) {
                // Lets the page end updates it started, for example after it has drawn the marker.
                stopLocationUpdates();
            }
        }

        @JavascriptInterface
        public boolean isLocationAvailable() {
            // True once any position, even a last-known one from startLocationUpdates, has been
            // stored.
            return locationEnabled && lastLocation != null;
        }

        @JavascriptInterface
        public boolean isNavigationAppAvailable(double latitude, double longitude) {
            if (locationEnabled) {
                // The point becomes the intent's query, e.g. 1.5 and -2.25 give q=1.5,-2.25; the
                // result is true when at least one installed activity resolves it.
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("google.navigation:q=" + latitude + "," + longitude));
                List<ResolveInfo> activities = getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
                return activities.size() > 0;
            } else
                return false;
        }

        @JavascriptInterface
        public void navigateToLocation(double latitude, double longitude) {
            if (locationEnabled) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("google.navigation:q=" + latitude + "," + longitude));
                // startActivity throws ActivityNotFoundException when nothing resolves this
                // intent, which isNavigationAppAvailable lets the page check beforehand.
                startActivity(intent);
            }
        }

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (webView != null)
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Closes any open info window on the map after the configuration changes.
                    webView.loadUrl("javascript:closeActiveInfoWindow()");
                }
            });
    }

    /**
     * Swaps the refresh item's icon for the progress layout; does nothing before the menu exists.
     */
    protected final void setRefreshVisible() {
        if (refreshMenuItem != null)
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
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
        getMenuInflater().inflate(R.menu.map_options_menu, menu);
        // Kept so page callbacks can switch between the progress view and the plain icon.
        refreshMenuItem = menu.findItem(R.id.refresh);
        // A load that started before the menu was built still gets its progress view.
        if (pageLoading)
            setRefreshVisible();
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.refresh:
                // reload fires onPageStarted and onPageFinished again, so progress shows and the
                // location setup runs anew.
                webView.reload();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        // The WebView's own onPause is called by name, so a missing method is skipped without
        // error; location updates stop so none arrive while the screen is hidden.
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
        // Location updates are not restarted here; they start again on the next page load or
        // refreshCurrentLocation call.
        invokeWebViewMethod("onResume");
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout contentAdLayout = findViewById(R.id.contentAdLayout);
        // Retries the ad placement in the same layout that onCreate used.
        AdLoader.loadAd(this, contentAdLayout);
    }

    // Calls a no-argument WebView method by reflection, ignoring any failure.
    private void invokeWebViewMethod(String name) {
        if (webView != null) {
            try {
                // getMethod finds public methods, inherited ones included, and throws rather than
                // returning null when none matches.
                Method method = WebView.class.getMethod(name);
                if (method != null)
                    method.invoke(webView);
            } catch (NoSuchMethodException ignored) {
            } catch (IllegalAccessException ignored) {
            } catch (InvocationTargetException ignored) {
            }
        }
    }

    private void stopLocationUpdates() {
        // locationManager stays null until startLocationUpdates has run, so nothing is removed
        // before then.
        if (locationEnabled)
            if (locationManager != null)
                locationManager.removeUpdates(this);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                // An empty result array counts as denied; otherwise every entry must be
                // PERMISSION_GRANTED, e.g. GRANTED plus DENIED gives false and the page hides its
                // location.
                boolean allGranted = grantResults.length > 0;
                if (allGranted)
                    for (int result : grantResults) {
                        if (result != PackageManager.PERMISSION_GRANTED) {
                            allGranted = false;
                            break;
                        }
                    }
                if (allGranted)
                    startLocationUpdates();
                else
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            webView.loadUrl("javascript:hideMyLocation()");
                        }
                    });
                break;
            default:
                // Other request codes are left to the base activity.
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    final void startLocationUpdates() {
        if (locationEnabled) {
            // Looked up on each start; if the service is unavailable, updates stay off.
            locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
            if (locationManager != null) {
                Criteria criteria = new Criteria();
                // Coarse for the first reading after a page load, fine once the page has asked for
                // a refresh.
                if (awaitingFirstFix)
                    criteria.setAccuracy(Criteria.ACCURACY_COARSE);
                else
                    criteria.setAccuracy(Criteria.ACCURACY_FINE);
                // true limits the choice to enabled providers; with none enabled the result is
                // null and nothing is requested.
                String provider = locationManager.getBestProvider(criteria, true);
                if (provider != null) {
                    // Zero time and distance ask for every change; onLocationChanged stops updates
                    // after the first usable reading.
                    locationManager.requestLocationUpdates(provider, 0, 0, this);
                    // Seeds lastLocation at once so the bridge getters have a value before the
                    // first callback; this can be null.
                    lastLocation = locationManager.getLastKnownLocation(provider);
                }
            }
        }
    }

    @Override
    public void onLocationChanged(final Location location) {
        if (locationEnabled) {
            if (location != null) {
                // First reading after a page load: store it and stop without calling the page,
                // which reads it through the getters.
                if (awaitingFirstFix) {
                    lastLocation = location;
                    stopLocationUpdates();
                    awaitingFirstFix = false;
                } else if (webView != null) {
                    // No earlier position: store this one and redraw the marker with true.
                    if (lastLocation == null) {
                        lastLocation = location;
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                webView.loadUrl("javascript:refreshCurrentLocationMarker(true)");
                            }
                        });
                    } else {
                        if (location.hasAccuracy() && lastLocation.hasAccuracy()) {
                            // Accuracy is a radius in metres, so smaller is better: new 12.5
                            // against old 20.0 gives (int)(-7.5) = -7, an improvement, while 19.6
                            // against 20.0 truncates to 0 and keeps the old position.
                            int accuracyChange = (int)(location.getAccuracy() - lastLocation.getAccuracy());
                            boolean accuracyImproved = accuracyChange < 0;
                            if (accuracyImproved) {
                                lastLocation = location;
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        webView.loadUrl("javascript:refreshCurrentLocationMarker(true)");
                                    }
                                });
                            } else {
                                // Old position kept; the page still gets a redraw call, with
                                // false.
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        webView.loadUrl("javascript:refreshCurrentLocationMarker(false)");
                                    }
                                });
                            }
                        } else {
                            // Without accuracy on both readings there is nothing to compare, so
                            // the newer one replaces the stored one.
                            lastLocation = location;
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    webView.loadUrl("javascript:refreshCurrentLocationMarker(true)");
                                }
                            });
                        }
                    }
                    // Updates end after this reading, so each refresh request gets one marker
                    // update and then stops.
                    stopLocationUpdates();
                }
            }
        }
    }

    /**
     * Provider state changes are not acted on; the next start chooses a provider again through
     * getBestProvider.
     */
    @Override
    public void onProviderDisabled(String provider) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }
}
