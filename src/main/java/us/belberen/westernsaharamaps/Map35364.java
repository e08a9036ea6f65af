/*
 * Shows a bundled HTML map in a WebView and feeds it the device location through a JavaScript
 * bridge registered as "andromomap". Each finished page load checks the location permissions and
 * then either asks for them, with an explanatory dialog when the platform suggests one, or starts
 * location updates. Results and denials go back to the page as javascript: URLs such as
 * hideMyLocation() and refreshCurrentLocationMarker(). Updates are one-shot: each handled fix
 * stores currentLocation and removes the listener, and the page reads the stored fix through the
 * bridge getters. The needsInitialFix flag is set on each page finish and cleared by the first fix
 * or by a refresh request from the page; it picks coarse or fine accuracy and decides whether the
 * marker is refreshed.
 */
package us.belberen.westernsaharamaps;

import android.Manifest;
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
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class Map35364 extends AndromoActivity implements LocationListener {

  /**
   * Both location permissions are requested together under request code 1, and
   * onRequestPermissionsResult needs every entry granted before it starts updates.
   */
  static String[] permissions = {
          Manifest.permission.ACCESS_FINE_LOCATION,
          Manifest.permission.ACCESS_COARSE_LOCATION
  };
  /**
   * Static, so one checker is shared by all instances of this activity.
   */
  private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
  MenuItem refreshMenuItem;
  int activityId = -1;
  private int lastRequestCode = -1;
  WebView mapView = null;
  /**
   * Latest stored fix. While it is null, the bridge getters return 0 and isLocationAvailable
   * returns false.
   */
  private Location currentLocation = null;
  private LocationManager locationManager = null;
  /**
   * Checked first by every location path. When false, no updates start, the getters return 0, and
   * the availability and navigation checks return false.
   */
  boolean locationEnabled = true;
  /**
   * Set after each page finish. It selects coarse accuracy in startLocationUpdates and makes
   * onLocationChanged store the next fix without touching the marker. It is cleared by that fix or
   * by refreshCurrentLocation from the page.
   */
  boolean needsInitialFix = true;
  /**
   * True between onPageStarted and onPageFinished, so onCreateOptionsMenu can show the progress
   * view if the menu is built during a load.
   */
  boolean pageLoading = false;

  @Override
  protected boolean getHandleCustomWindowColor() {
    return false;
  }

  @Override
  protected boolean isDetailActivity() {
    return false;
  }

  @Override
  protected boolean isParentReachable() {
    return parentChecker.isReachable(this, "material");
  }

  @Override
  public String[] getParentClassNamesArray() {
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Map35364_activity_title);
  }

  @Override
  protected String getActivityTypeForAnalytics() {
    return "Map";
  }

  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }

  @Override
  protected void setContentView() {
    setContentView(R.layout.map_main);
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // -1 means not yet set, so the id is fetched only once per instance.
    if (activityId == -1) activityId = ActivityIdProvider.getActivityId(
            this);
    setToolbarTitle(R.string.Map35364_activity_title);
    mapView = findViewById(R.id.webViewMap);
    if (mapView != null) {
      mapView.getSettings().setJavaScriptEnabled(true);
      mapView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
      // The bridge methods are called on a WebView background thread, which is why several of them
      // post their work with runOnUiThread.
      mapView.addJavascriptInterface(new JavaScriptInterface(), "andromomap");
      mapView.setWebViewClient(new WebViewClient() {
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
          pageLoading = true;
          updateRefreshItem();
        }

        public void onPageFinished(WebView view, String url) {
          // Re-arms the coarse first fix for every finished load, including reloads from the
          // refresh menu item.
          needsInitialFix = true;
          pageLoading = false;
          if (locationEnabled) {
            // Both permissions must be granted; if either is missing, the permission flow runs
            // instead of the updates.
            if (ContextCompat.checkSelfPermission(Map35364.this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED ||
                    ContextCompat.checkSelfPermission(Map35364.this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
              // handle permission request
              if (ActivityCompat.shouldShowRequestPermissionRationale(Map35364.this,
                      Manifest.permission.ACCESS_FINE_LOCATION)
                      || ActivityCompat.shouldShowRequestPermissionRationale(Map35364.this,
                      Manifest.permission.ACCESS_COARSE_LOCATION)) {
                // This branch runs when the platform says a rationale should be shown. The dialog
                // explains first, and only OK goes on to the system request.
                String message = getString(R.string.location_permission_request);
                DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
                  @Override
                  public void onClick(DialogInterface dialog, int which) {
                    // Cancel hides the location marker. OK sends the system request with code 1,
                    // whose answer arrives in onRequestPermissionsResult, and then falls through
                    // to default, which only breaks.
                    switch (which) {
                      case DialogInterface.BUTTON_NEGATIVE:
                        runOnUiThread(new Runnable() {
                          @Override
                          public void run() {
                            mapView.loadUrl("javascript:hideMyLocation()");
                          }
                        });
                        break;
                      case DialogInterface.BUTTON_POSITIVE:
                        ActivityCompat.requestPermissions(Map35364.this, permissions, 1);
                      default:
                        break;
                    }
                  }
                };
                // Dismissing the dialog without pressing a button is handled the same way as
                // Cancel.
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                  @Override
                  public void onCancel(DialogInterface dialog) {
                    runOnUiThread(new Runnable() {
                      @Override
                      public void run() {
                        mapView.loadUrl("javascript:hideMyLocation()");
                      }
                    });
                  }
                };
                new AlertDialog.Builder(Map35364.this)
                        .setMessage(message)
                        .setPositiveButton(android.R.string.ok, onClickListener)
                        .setNegativeButton(android.R.string.cancel, onClickListener)
                        .setOnCancelListener(cancelListener)
                        .create()
                        .show();
              } else {
                // No rationale is needed, so the system request is made directly.
                ActivityCompat.requestPermissions(Map35364.this, permissions, 1);
              }
            } else {
              startLocationUpdates();
            }
          }
          // Removes the progress view that updateRefreshItem set when the page started loading.
          if (refreshMenuItem != null) MenuItemCompat.setActionView(refreshMenuItem, null);
        }
      });
      // The client is set before this load, so onPageStarted and onPageFinished also fire for the
      // first page.
      mapView.loadUrl("file:///android_asset/Map35364/map.html");
    }
    LinearLayout contentAdLayout = findViewById(
            R.id.contentAdLayout);
    // The ad is loaded into the content layout here, and again from onDelayedAdLoad.
    AdLoader.loadAd(this, contentAdLayout);
  }

  @Override
  public void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);
    if (mapView != null) {
      runOnUiThread(new Runnable() {
        @Override
        public void run() {
          // Closes any open info window on the page after a configuration change.
          mapView.loadUrl("javascript:closeActiveInfoWindow()");
        }
      });
    }
  }

  protected final void updateRefreshItem() {
    // Replaces the refresh icon with a progress layout. It does nothing until the menu has been
    // created.
    if (refreshMenuItem != null) MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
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
    // Inflate the menu; this adds items to the action bar if it is present.
    getMenuInflater().inflate(R.menu.map_options_menu, menu);
    // Kept so the WebView client can switch this item between its icon and the progress view.
    refreshMenuItem = menu.findItem(R.id.refresh);
    if (pageLoading) updateRefreshItem();
    return super.onCreateOptionsMenu(menu);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // Handle item selection
    switch (item.getItemId()) {
      case R.id.refresh:
        // Reloading fires onPageStarted and onPageFinished again, which resets needsInitialFix and
        // reruns the permission flow.
        mapView.reload();
        break;
      default:
        return super.onOptionsItemSelected(item);
    }
    return true;
  }

  @Override
  public void onPause() {
    super.onPause();
    // Updates are removed here, and onResume does not restart them. A new fix comes only from the
    // next page finish or a refresh request from the page.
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
    LinearLayout contentAdLayout = findViewById(
            R.id.contentAdLayout);
    AdLoader.loadAd(this, contentAdLayout);
  }

  // Calls a no-argument WebView method by name, ignoring failures
  private void invokeWebViewMethod(String methodName) {
    if (mapView != null) {
      try {
        // getMethod finds only public methods with no parameters. Any lookup or invocation
        // exception is swallowed, so the lifecycle callback still completes.
        Method method = WebView.class.getMethod(methodName);
        if (method != null) method.invoke(mapView);
      } catch (NoSuchMethodException e) {
      } catch (IllegalAccessException e) {
      } catch (InvocationTargetException e) {
      }
    }
  }

  @Override
  public void onProviderDisabled(String provider) {
  }

  private void stopLocationUpdates() {
    // The null check is needed because locationManager stays null until startLocationUpdates has
    // run.
    if (locationEnabled && locationManager != null) {
      locationManager.removeUpdates(this);
    }
  }

  @Override
  public void onProviderEnabled(String provider) {
  }

  @Override
  public void onStatusChanged(String provider, int status, Bundle extras) {
  }

  @Override
  public void onRequestPermissionsResult(int requestCode,
                                         String permissions[], int[] grantResults) {
    // Only code 1, which both permission prompts use, is handled here; other codes go to the
    // superclass.
    switch (requestCode) {
      case 1: {
        boolean allPermissionsGranted = false;
        // An empty result array, returned when the request is interrupted, counts as a denial, and
        // so does any single entry that is not granted.
        if (grantResults.length > 0) {
          allPermissionsGranted = true;
          for (int i : grantResults) {
            if (i != PackageManager.PERMISSION_GRANTED) {
              allPermissionsGranted = false;
              break;
            }
          }
        }
        if (allPermissionsGranted) {
          startLocationUpdates();
        } else {
          // On denial the page is told to hide its location marker.
          runOnUiThread(new Runnable() {
            @Override
            public void run() {
              mapView.loadUrl("javascript:hideMyLocation()");
            }
          });
        }
        return;
      }
    }
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
  }

  final void startLocationUpdates() {
    if (locationEnabled) {
      locationManager =
              (LocationManager) getSystemService(Context.LOCATION_SERVICE);
      if (locationManager != null) {
        Criteria criteria = new Criteria();
        // Coarse accuracy is used for the first fix after a load, fine accuracy once
        // needsInitialFix is cleared. Passing true to getBestProvider considers only enabled
        // providers, and when none match it returns null and nothing is requested.
        if (needsInitialFix) criteria.setAccuracy(Criteria.ACCURACY_COARSE);
        else criteria.setAccuracy(Criteria.ACCURACY_FINE);
        String provider = locationManager.getBestProvider(criteria, true);
        if (provider != null) {
          // Zero minimum time and distance ask for every update. onLocationChanged removes the
          // listener after the first update it handles.
          locationManager.requestLocationUpdates(provider, 0, 0, this);
          // Seeds currentLocation with the provider's cached fix, which may be null, so the page
          // can read a position before the first update arrives.
          currentLocation = locationManager.getLastKnownLocation(provider);
        }
      }
    }
  }

  @Override
  public void onLocationChanged(Location location) {
    if (locationEnabled && location != null) {
      // The first fix after a page load is only stored, without updating the marker
      if (needsInitialFix) {
        currentLocation = location;
        // After this coarse fix, only a refresh from the page or another page load starts updates
        // again.
        stopLocationUpdates();
        needsInitialFix = false;
        return;
      }
      if (mapView != null) {
        // The marker is refreshed with true when currentLocation is replaced, and with false when
        // the older fix is kept.
        if (currentLocation == null) {
          currentLocation = location;
          runOnUiThread(new Runnable() {
            @Override
            public void run() {
              mapView.loadUrl("javascript:refreshCurrentLocationMarker(true)");
            }
          });
        } else {
          if (location.hasAccuracy() && currentLocation.hasAccuracy()) {
            // Accuracy is a radius in metres, so smaller is better, and the difference is
            // truncated to an int before its sign is tested. For example, new 8.0 and old 20.0
            // give -12, so the new fix replaces the old one. New 19.6 and old 20.0 give -0.4,
            // which truncates to 0, so the old fix is kept and the marker is refreshed with false.
            int accDiff = (int) (location.getAccuracy() - currentLocation.getAccuracy());
            if (accDiff < 0) {
              currentLocation = location;
              runOnUiThread(new Runnable() {
                @Override
                public void run() {
                  mapView.loadUrl("javascript:refreshCurrentLocationMarker(true)");
                }
              });
            } else {
              runOnUiThread(new Runnable() {
                @Override
                public void run() {
                  mapView.loadUrl("javascript:refreshCurrentLocationMarker(false)");
                }
              });
            }
          } else {
            // If either fix lacks accuracy the two cannot be compared, so the newer fix replaces
            // the stored one.
            currentLocation = location;
            runOnUiThread(new Runnable() {
              @Override
              public void run() {
                mapView.loadUrl("javascript:refreshCurrentLocationMarker(true)");
              }
            });
          }
        }
        // Each handled fix ends the updates, so every request yields a single reading.
        stopLocationUpdates();
      }
    }
  }

  public class JavaScriptInterface {

    @JavascriptInterface
    public double getLatitude() {
      // Returns 0 when no fix is stored. Since 0 is also a valid latitude, only
      // isLocationAvailable tells the two cases apart.
      double latitude = 0;
      // Read once into a local, so the null check and the getter use the same object even if
      // currentLocation is replaced in between.
      Location location = currentLocation;
      if (locationEnabled && location != null) latitude = location.getLatitude();
      return latitude;
    }

    @JavascriptInterface
    public double getLongitude() {
      double longitude = 0;
      // Uses the same 0 fallback and single read as getLatitude.
      Location location = currentLocation;
      if (locationEnabled && location != null) longitude = location.getLongitude();
      return longitude;
    }

    @JavascriptInterface
    public void refreshCurrentLocation() {
      if (locationEnabled) {
        // A refresh requested by the page skips the coarse pass, so startLocationUpdates asks for
        // fine accuracy and the next fix updates the marker.
        needsInitialFix = false;
        if (ContextCompat.checkSelfPermission(Map35364.this,
                Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED ||
                ContextCompat.checkSelfPermission(Map35364.this,
                        Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
          // handle permission request
          if (ActivityCompat.shouldShowRequestPermissionRationale(Map35364.this,
                  Manifest.permission.ACCESS_FINE_LOCATION)
                  || ActivityCompat.shouldShowRequestPermissionRationale(Map35364.this,
                  Manifest.permission.ACCESS_COARSE_LOCATION)) {
            String message = getString(R.string.location_permission_request);
            DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                  case DialogInterface.BUTTON_NEGATIVE:
                    runOnUiThread(new Runnable() {
                      @Override
                      public void run() {
                        mapView.loadUrl("javascript:hideMyLocation()");
                      }
                    });
                    break;
                  case DialogInterface.BUTTON_POSITIVE:
                    ActivityCompat.requestPermissions(Map35364.this, permissions, 1);
                  default:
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
                    mapView.loadUrl("javascript:hideMyLocation()");
                  }
                });
              }
            };
            // The dialog is built on the UI thread because this method runs on the bridge thread.
            runOnUiThread(new Runnable() {
              @Override
              public void run() {
                new AlertDialog.Builder(Map35364.this)
                        .setMessage(message)
                        .setPositiveButton(android.R.string.ok, onClickListener)
                        .setNegativeButton(android.R.string.cancel, onClickListener)
                        .setOnCancelListener(cancelListener)
                        .create()
                        .show();
              }
            });
          } else {
            ActivityCompat.requestPermissions(Map35364.this, permissions, 1);
          }
        } else {
          // Posted to the main thread, so the listener is registered there and its callbacks
          // arrive on the main looper.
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
      // Removes any pending updates and does nothing if updates were never started.
      if (locationEnabled) stopLocationUpdates();
    }

    @JavascriptInterface
    public boolean isLocationAvailable() {
      // True as soon as any fix is stored, including the cached one from getLastKnownLocation.
      return locationEnabled && currentLocation != null;
    }

    @JavascriptInterface
    public boolean isNavigationAppAvailable(double destLat, double destLng) {
      if (locationEnabled) {
        // The destination is written as "lat,lng" using Java's default double formatting; for
        // example, 27.15 and -13.2 give q=27.15,-13.2.
        String uri = "google.navigation:q="
                + destLat + "," + destLng;
        Intent intent = new Intent(Intent.ACTION_VIEW,
                Uri.parse(uri));
        // MATCH_DEFAULT_ONLY counts only activities that accept the default category, which is
        // what startActivity matches for an implicit intent. The method returns true when at least
        // one matches.
        return getPackageManager().queryIntentActivities(intent,
                PackageManager.MATCH_DEFAULT_ONLY).size() > 0;
      } else return false;
    }

    @JavascriptInterface
    public void navigateToLocation(double destLat, double destLng) {
      if (locationEnabled) {
        String uri = "google.navigation:q="
                + destLat + "," + destLng;
        Intent intent = new Intent(Intent.ACTION_VIEW,
                Uri.parse(uri));
        // isNavigationAppAvailable performs the matching check, and startActivity throws
        // ActivityNotFoundException when no activity handles the intent.
        startActivity(intent);
      }
    }
  }
}
