/*
 * Base for interstitial ad helpers: subclasses report the ad's state through the abstract queries,
 * and request, onDismissed and onFailed read that state to decide when a caller's pending action
 * runs and when AdLoader is told to refresh. The pending action belongs to each instance, while
 * the context, broadcast manager, receiver and captured audio item are static and set up once by
 * the first helper constructed. The receiver watches playback-state broadcasts and, on Paused
 * while awaitingItem is true, keeps the item the intent carries.
 */
package us.belberen.westernsaharamaps;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

public abstract class InterstitialHelperBase {
    boolean enabled = true;
    /**
     * Runs at most once: runPendingAction clears it after running, so later calls do nothing until
     * request stores another.
     */
    private Runnable pendingAction;
    static Context context;
    static AudioServiceReceiver receiver;
    static android.support.v4.content.LocalBroadcastManager localBroadcastManager;
    /**
     * While true, the next Paused broadcast stores its item in currentItem and resets this to
     * false.
     */
    static boolean awaitingItem;
    static AudioItem currentItem;

    /**
     * The first helper created sets the static fields and registers the receiver on the app's
     * LocalBroadcastManager for the action that onReceive tests.
     */
    protected InterstitialHelperBase(Context appContext) {
        if (context == null) {
            // The application context is kept so this static field does not hold on to an
            // activity.
            context = appContext.getApplicationContext();
            localBroadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(context);
            receiver = new AudioServiceReceiver();
            localBroadcastManager.registerReceiver(receiver, new IntentFilter(""));
        }
    }

    protected abstract boolean isLoading();

    protected abstract int getState();

    protected abstract boolean isShowing();

    protected abstract boolean isReady();

    protected abstract void loadAd();

    /**
     * Runs afterDismiss at once when the ad is IDLE, not showing or READY; otherwise it waits for
     * onDismissed or onFailed. Returns what isShowing reported.
     */
    public final boolean request(Runnable afterDismiss) {
        pendingAction = afterDismiss;
        if (getState() == InterstitialState.IDLE) {
            runPendingAction();
            AdLoader.refresh();
        }

        boolean showing = isShowing();
        if (!showing || getState() == InterstitialState.READY) {
            runPendingAction();
            AdLoader.refresh();
        }

        return showing;
    }

    private void runPendingAction() {
        if (pendingAction != null) {
            pendingAction.run();
            pendingAction = null;
        }
    }

    protected void onPrepare() {
    }

    protected abstract boolean canShow(Activity activity);

    public static class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                String action = intent.getAction();
                if ("".equals(action)) {
                    String stateName = intent.getStringExtra("");
                    switch (AudioService.PlaybackState.valueOf(stateName)) {

                        case Playing:
                            break;
                        case Preparing:
                            break;
                        case Stopped:
                            break;
                        case Paused:
                            if (awaitingItem) {
                                currentItem = intent.getParcelableExtra("");
                                awaitingItem = false;
                            }
                            break;

                    }
                }
            }
        }

    }

    protected void onActivityPaused(Activity activity) {
    }

    protected void onActivityResumed(Activity activity) {
    }

    /**
     * The stored action runs here only if the ad is already LOADING or FAILED; a refresh is
     * requested either way.
     */
    protected final void onDismissed() {
        if (getState() == InterstitialState.LOADING || getState() == InterstitialState.FAILED)
            runPendingAction();
        AdLoader.refresh();
    }

    /**
     * Same pattern, but only the FAILED state releases the stored action.
     */
    protected final void onFailed() {
        if (getState() == InterstitialState.FAILED)
            runPendingAction();
        AdLoader.refresh();
    }
}
