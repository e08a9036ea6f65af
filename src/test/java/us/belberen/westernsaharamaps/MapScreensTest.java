/*
 * Drives each map screen under Robolectric through its WebView page, the location permission flow,
 * location updates, the JavaScript bridge, rotation, pause, Up and ad loading. open builds and
 * resumes a screen and keeps its controller, its shadowed webViewMap and the object registered as
 * "andromomap". The other helpers act on whatever open last set, so open must come first. call
 * reaches the bridge as the page would, pageLoaded fires the page-finished callback by hand, and
 * deliver hands the screen a fix; each then drains the main looper so posted work has run before
 * any assertion.
 */
package us.belberen.westernsaharamaps;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MapScreensTest {
    /**
     * The three map screens every test loops over; Map35362 is the one with no parent, as the Up
     * test expects.
     */
    private static final List<Class<? extends AndromoActivity>> SCREENS = java.util.Arrays.asList(
            Map35362.class, Map35364.class, Map35366.class);
    /**
     * The URL the screen loads when location is refused.
     */
    private static final String HIDE = "javascript:hideMyLocation()";
    /**
     * One result per permission in Map35362.locationPermissions, matched by index in
     * onRequestPermissionsResult.
     */
    private static final int[] GRANTED = {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED};

    private ActivityController<? extends AndromoActivity> controller;
    private AndromoActivity activity;
    private ShadowWebView web;
    private Object bridge;

    /**
     * setup() takes the screen through create, start and resume. Each call replaces the fields, so
     * later helpers act on the newest screen only.
     */
    private void open(Class<? extends AndromoActivity> screen) {
        controller = Robolectric.buildActivity(screen).setup();
        activity = controller.get();
        web = shadowOf((WebView) activity.findViewById(R.id.webViewMap));
        bridge = web.getJavascriptInterface("andromomap");
    }

    /** Calls the bridge as the page does: on a thread of its own, not the UI thread. */
    private Object call(String method, Object... args) throws Exception {
        Class<?>[] types = new Class<?>[args.length];
        for (int i = 0; i < args.length; i++)
            types[i] = args[i] instanceof Double ? double.class : args[i].getClass();
        java.util.concurrent.FutureTask<Object> task = new java.util.concurrent.FutureTask<Object>(
                () -> bridge.getClass().getMethod(method, types).invoke(bridge, args));
        Thread thread = new Thread(task, "JavaBridge");
        thread.start();
        // join waits for the bridge call to finish before the main looper is drained, so work the
        // bridge posted to the UI thread has run when call returns.
        thread.join();
        idle();
        // get rethrows a failed lookup, or an exception from the bridge method, wrapped in an
        // ExecutionException, which fails the test.
        return task.get();
    }

    /**
     * Permissions are set on the application, so they outlast open and apply to every later screen
     * in the same test.
     */
    private static void grant(boolean granted) {
        if (granted)
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Map35362.locationPermissions);
        else
            shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Map35362.locationPermissions);
    }

    private ShadowLocationManager locations() {
        return shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE));
    }

    /**
     * True while the screen itself is registered as a location listener, which is how it receives
     * fixes.
     */
    private boolean updating() {
        return locations().getLocationUpdateListeners().contains(activity);
    }

    private void pageLoaded() {
        // The client's onPageFinished is called by hand with the last loaded URL, and idle then
        // runs what it posted.
        web.getWebViewClient().onPageFinished(activity.findViewById(R.id.webViewMap), web.getLastLoadedUrl());
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void deliver(Location location) {
        locations().simulateLocation(location);
        idle();
    }

    /**
     * An accuracy of 0 or less leaves the fix without accuracy (hasAccuracy() is false), as the
     * third fix of the marker test needs.
     */
    private static Location fix(double lat, double lng, float accuracy) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lng);
        if (accuracy > 0)
            location.setAccuracy(accuracy);
        return location;
    }

    private void assertPermissionRequest(boolean asked) {
        org.robolectric.shadows.ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        if (!asked) {
            assertNull(request);
            return;
        }
        // The screen asks with request code 1 and the whole locationPermissions array; null means
        // nothing was asked since this screen was built.
        assertEquals(1, request.requestCode);
        assertArrayEquals(Map35362.locationPermissions, request.requestedPermissions);
    }

    @Test
    public void eachLauncherEntryOpensItsMap() throws Exception {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        List<ResolveInfo> entries = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(main, 0);
        // The manifest must declare exactly three launcher entries.
        assertEquals(3, entries.size());
        for (ResolveInfo entry : entries) {
            Intent intent = new Intent(main).setClassName(entry.activityInfo.packageName, entry.activityInfo.name);
            AndromoActivity activity = (AndromoActivity) Robolectric.buildActivity(
                    Class.forName(entry.activityInfo.name).asSubclass(AndromoActivity.class), intent).setup().get();
            String screen = activity.getClass().getSimpleName();
            // The title string is found by name, for example Map35362_activity_title for Map35362,
            // and must equal the toolbar's title.
            int title = activity.getResources().getIdentifier(screen + "_activity_title", "string", activity.getPackageName());
            assertEquals(activity.getString(title), ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle());
            WebView webView = activity.findViewById(R.id.webViewMap);
            assertEquals("file:///android_asset/" + screen + "/map.html", shadowOf(webView).getLastLoadedUrl());
            assertTrue(webView.getSettings().getJavaScriptEnabled());
            assertNotNull(shadowOf(webView).getJavascriptInterface("andromomap"));
            // The ad layout stays hidden because AdLoader.loadAd serves no ad and sets it to GONE.
            assertEquals(View.GONE, activity.findViewById(R.id.contentAdLayout).getVisibility());
            activity.getAssets().open(screen + "/map.html").close();
        }
    }

    @Test
    public void refreshItemShowsProgressWhileLoadingAndReloads() {
        for (Class<? extends AndromoActivity> screen : SCREENS) {
            open(screen);
            Toolbar toolbar = activity.findViewById(R.id.toolbar);
            WebViewClient client = web.getWebViewClient();
            WebView webView = activity.findViewById(R.id.webViewMap);
            // A started page swaps the refresh item's view for a ProgressBar, and a finished page
            // removes it.
            client.onPageStarted(webView, web.getLastLoadedUrl(), null);
            assertTrue(toolbar.getMenu().findItem(R.id.refresh).getActionView() instanceof ProgressBar);
            client.onPageFinished(webView, web.getLastLoadedUrl());
            assertNull(toolbar.getMenu().findItem(R.id.refresh).getActionView());

            client.onPageStarted(webView, web.getLastLoadedUrl(), null);
            // A menu rebuilt while the page is still loading must show the ProgressBar again.
            activity.invalidateOptionsMenu();
            idle();
            MenuItem rebuilt = toolbar.getMenu().findItem(R.id.refresh);
            assertTrue(rebuilt.getActionView() instanceof ProgressBar);

            shadowOf(activity).clickMenuItem(R.id.refresh);
            // Clicking refresh reloads the page exactly once.
            assertEquals(1, web.getReloadInvocations());
        }
    }

    @Test
    public void pageLoadStartsUpdatesOnlyWithBothPermissions() {
        for (Class<? extends AndromoActivity> screen : SCREENS) {
            grant(true);
            open(screen);
            pageLoaded();
            // With both permissions granted, a finished page starts updates without asking.
            assertTrue(updating());
            assertPermissionRequest(false);

            grant(false);
            open(screen);
            pageLoaded();
            assertFalse(updating());
            // Without them, the page load asks for them with code 1 and starts nothing; no
            // rationale dialog appears because no rationale is flagged.
            assertPermissionRequest(true);
            assertNull(ShadowDialog.getLatestDialog());
        }
    }

    @Test
    public void rationaleDialogAsksOnOkAndHidesOnCancelOrBack() {
        grant(false);
        // Flagging rationale for ACCESS_COARSE_LOCATION alone is enough for the screen to show its
        // explanation dialog instead of asking.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setShouldShowRequestPermissionRationale(Manifest.permission.ACCESS_COARSE_LOCATION, true);
        for (Class<? extends AndromoActivity> screen : SCREENS) {
            for (int way = 0; way < 3; way++) {
                open(screen);
                pageLoaded();
                AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
                assertTrue(dialog.isShowing());
                assertEquals(activity.getString(R.string.location_permission_request),
                        ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
                assertPermissionRequest(false);
                // way 0 taps OK, way 1 taps Cancel and way 2 presses Back. Only OK leads to a
                // permission request, and the other two load HIDE instead.
                if (way == 0)
                    dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
                else if (way == 1)
                    dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
                else
                    dialog.onBackPressed();
                idle();
                assertPermissionRequest(way == 0);
                assertEquals(way != 0, HIDE.equals(web.getLastLoadedUrl()));
                assertFalse(dialog.isShowing());
            }
        }
    }

    @Test
    public void permissionResultStartsUpdatesOrHidesLocation() {
        for (Class<? extends AndromoActivity> screen : SCREENS) {
            grant(true);
            open(screen);
            activity.onRequestPermissionsResult(1, Map35362.locationPermissions, GRANTED);
            assertTrue(updating());

            // A result with one denial and an empty result (a cancelled request) both hide the
            // marker and start nothing.
            int[][] denials = {{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED}, {}};
            for (int[] denial : denials) {
                open(screen);
                activity.onRequestPermissionsResult(1, Map35362.locationPermissions, denial);
                assertEquals(HIDE, web.getLastLoadedUrl());
                assertFalse(updating());
            }

            open(screen);
            // A result for any request code other than 1 is ignored: nothing is hidden and nothing
            // starts.
            activity.onRequestPermissionsResult(2, Map35362.locationPermissions, new int[]{PackageManager.PERMISSION_DENIED});
            assertNotEquals(HIDE, web.getLastLoadedUrl());
            assertFalse(updating());
        }
    }

    @Test
    public void firstFixIsSilentThenEachRequestedFixMovesTheMarkerByAccuracy() throws Exception {
        grant(true);
        for (Class<? extends AndromoActivity> screen : SCREENS) {
            open(screen);
            String page = web.getLastLoadedUrl();
            // With no last known fix, the first fix delivered is the only one the screen has.
            locations().setLastKnownLocation(LocationManager.GPS_PROVIDER, null);
            pageLoaded();
            // The first fix after a page load is only stored: the page URL stays the same, and
            // updates stop after that one fix.
            deliver(fix(27.15, -13.2, 20f));
            assertEquals(page, web.getLastLoadedUrl());
            assertFalse(updating());
            assertEquals(27.15, (Double) call("getLatitude"), 0);

            // Each row is a latitude and an accuracy; the third row has accuracy 0, which fix
            // turns into a fix without accuracy.
            double[][] fixes = {{26.1, 18.9f}, {25.0, 18.2f}, {24.0, 0}};
            String[] markers = {"true", "false", "true"};
            double[] stored = {26.1, 26.1, 24.0};
            // Traced: 26.1 at 18.9 m gives true and is stored. 25.0 at 18.2 m gives false, and the
            // stored latitude stays 26.1. 24.0 with no accuracy gives true and is stored. Each
            // requested fix also stops updates again.
            for (int i = 0; i < fixes.length; i++) {
                call("refreshCurrentLocation");
                assertTrue(updating());
                deliver(fix(fixes[i][0], -14, (float) fixes[i][1]));
                assertEquals("javascript:refreshCurrentLocationMarker(" + markers[i] + ")", web.getLastLoadedUrl());
                assertFalse(updating());
                assertEquals(stored[i], (Double) call("getLatitude"), 0);
            }
            ((WebView) activity.findViewById(R.id.webViewMap)).loadUrl(page);
            pageLoaded();
            deliver(fix(22.0, -16, 5f));
            assertEquals(page, web.getLastLoadedUrl());

            open(screen);
            // On a fresh screen with no page load, a requested fix still moves the marker.
            locations().setLastKnownLocation(LocationManager.GPS_PROVIDER, null);
            call("refreshCurrentLocation");
            deliver(fix(23.7, -15.9, 30f));
            assertEquals("javascript:refreshCurrentLocationMarker(true)", web.getLastLoadedUrl());
        }
    }

    @Test
    public void bridgeReadsTheStoredFix() throws Exception {
        grant(true);
        for (Class<? extends AndromoActivity> screen : SCREENS) {
            open(screen);
            locations().setLastKnownLocation(LocationManager.GPS_PROVIDER, null);
            // Before any fix, the bridge answers 0.0, 0.0 and not available.
            assertEquals(0.0, (Double) call("getLatitude"), 0);
            assertEquals(0.0, (Double) call("getLongitude"), 0);
            assertFalse((Boolean) call("isLocationAvailable"));
            pageLoaded();
            deliver(fix(23.68, -15.95, 10f));
            assertEquals(23.68, (Double) call("getLatitude"), 0);
            assertEquals(-15.95, (Double) call("getLongitude"), 0);
            assertTrue((Boolean) call("isLocationAvailable"));
        }
    }

    @Test
    public void bridgeRequestsAskPermissionStartAndStopUpdates() throws Exception {
        for (Class<? extends AndromoActivity> screen : SCREENS) {
            grant(false);
            open(screen);
            call("refreshCurrentLocation");
            assertPermissionRequest(true);
            assertFalse(updating());

            shadowOf(activity.getPackageManager())
                    .setShouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION, true);
            call("refreshCurrentLocation");
            assertTrue(ShadowDialog.getLatestDialog().isShowing());
            ShadowDialog.getLatestDialog().dismiss();
            shadowOf(activity.getPackageManager())
                    .setShouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION, false);

            grant(true);
            call("refreshCurrentLocation");
            assertTrue(updating());
            call("stopLocationRequest");
            assertFalse(updating());

            // With every provider off, a granted request starts no updates; GPS is switched back
            // on before the next screen.
            for (String provider : ((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE)).getAllProviders())
                locations().setProviderEnabled(provider, false);
            call("refreshCurrentLocation");
            assertFalse(updating());
            locations().setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        }
    }

    @Test
    public void navigationNeedsAnAppThatHandlesIt() throws Exception {
        // The intent the bridge must start: a google.navigation URI built from the latitude and
        // longitude passed to it.
        Intent navigation = new Intent(Intent.ACTION_VIEW, Uri.parse("google.navigation:q=27.15,-13.2"));
        ResolveInfo app = new ResolveInfo();
        app.activityInfo = new ActivityInfo();
        app.activityInfo.packageName = "com.example.navigation";
        app.activityInfo.name = "com.example.navigation.Navigate";
        for (Class<? extends AndromoActivity> screen : SCREENS) {
            open(screen);
            // False until the package manager can resolve the navigation intent to some activity.
            assertFalse((Boolean) call("isNavigationAppAvailable", 27.15, -13.2));
            shadowOf(activity.getPackageManager()).addResolveInfoForIntent(navigation, app);
            assertTrue((Boolean) call("isNavigationAppAvailable", 27.15, -13.2));
            call("navigateToLocation", 27.15, -13.2);
            Intent started = shadowOf(activity).getNextStartedActivity();
            assertEquals(navigation.getAction(), started.getAction());
            assertEquals(navigation.getData(), started.getData());
            // Removing the handler puts the next screen back into the case with no navigation app.
            shadowOf(activity.getPackageManager()).removeResolveInfosForIntent(navigation, app.activityInfo.packageName);
        }
    }

    @Test
    public void rotationClosesTheInfoWindow() {
        for (Class<? extends AndromoActivity> screen : SCREENS) {
            open(screen);
            Configuration landscape = new Configuration(activity.getResources().getConfiguration());
            landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
            controller.configurationChange(landscape);
            // The activity is the same one after the change, so the screen handles rotation itself
            // instead of being recreated, and it closes the open info window.
            assertSame(activity, controller.get());
            assertEquals("javascript:closeActiveInfoWindow()", web.getLastLoadedUrl());
        }
    }

    @Test
    public void pauseStopsUpdatesAndPausesThePage() throws Exception {
        grant(true);
        for (Class<? extends AndromoActivity> screen : SCREENS) {
            open(screen);
            // setup resumed the WebView; pausing the screen must pause it and end the updates that
            // the bridge request started.
            assertTrue(web.wasOnResumeCalled());
            call("refreshCurrentLocation");
            controller.pause();
            assertTrue(web.wasOnPauseCalled());
            assertFalse(updating());
        }
    }

    @Test
    public void upOpensTheHomeScreenFromTheOtherMaps() {
        for (Class<? extends AndromoActivity> screen : SCREENS) {
            open(screen);
            // Map35362 shows no Up arrow and starts nothing on Home; the other two screens start
            // Map35362.
            boolean child = screen != Map35362.class;
            assertEquals(child, (activity.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
            shadowOf(activity).clickMenuItem(android.R.id.home);
            Intent started = shadowOf(activity).getNextStartedActivity();
            if (child)
                assertEquals(Map35362.class.getName(), started.getComponent().getClassName());
            else
                assertNull(started);
        }
    }

    @Test
    public void delayedAdLoadHandsTheAdLayoutOnAgain() {
        // Only create() runs here. The layout, made visible afterwards, is GONE again once idle
        // runs the posted work, which for AdLoader's first load per application is
        // onDelayedAdLoad.
        Activity first = Robolectric.buildActivity(Map35364.class).create().get();
        first.findViewById(R.id.contentAdLayout).setVisibility(View.VISIBLE);
        idle();
        assertEquals(View.GONE, first.findViewById(R.id.contentAdLayout).getVisibility());
        for (Class<? extends AndromoActivity> screen : SCREENS) {
            open(screen);
            activity.findViewById(R.id.contentAdLayout).setVisibility(View.VISIBLE);
            // Called directly, onDelayedAdLoad must hand the layout to the ad loader again, which
            // hides it.
            activity.onDelayedAdLoad();
            assertEquals(View.GONE, activity.findViewById(R.id.contentAdLayout).getVisibility());
        }
    }
}
