// Stand-in for the ad network's interstitial (stubs/): it never fills. A load goes from IDLE to
// LOADING and then fails.
package us.belberen.westernsaharamaps;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * Failure is posted to the main looper, so isLoading stays true until it runs; canShow and isReady
 * always return false.
 */
final class AdNetworkInterstitialHelper extends InterstitialHelperBase {
    private int state = InterstitialState.IDLE;

    AdNetworkInterstitialHelper(Context context) {
        super(context);
    }

    @Override
    protected boolean isLoading() {
        return state == InterstitialState.LOADING;
    }

    @Override
    protected int getState() {
        return state;
    }

    @Override
    protected boolean isShowing() {
        return false;
    }

    @Override
    protected boolean isReady() {
        return false;
    }

    @Override
    protected void loadAd() {
        state = InterstitialState.LOADING;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                state = InterstitialState.FAILED;
                onFailed();
            }
        });
    }

    @Override
    protected boolean canShow(Activity activity) {
        return false;
    }
}
