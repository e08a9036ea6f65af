// Stand-in for the ad network's loader (stubs/): it serves no ad. The network starts once per
// application and then calls the screen that started it back through onDelayedAdLoad.
package us.belberen.westernsaharamaps;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;

public final class AdLoader {
    private static Context startedFor;
    static AdNetworkInterstitialHelper interstitial;

    private AdLoader() {
    }

    /**
     * Leaves the screen's ad layout empty and hidden, since no ad is served.
     */
    public static void loadAd(final AndromoActivity activity, LinearLayout adLayout) {
        if (adLayout != null) {
            adLayout.removeAllViews();
            adLayout.setVisibility(View.GONE);
        }
        Context application = activity.getApplicationContext();
        if (startedFor != application) {
            startedFor = application;
            interstitial = new AdNetworkInterstitialHelper(application);
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    activity.onDelayedAdLoad();
                }
            });
        }
    }

    /**
     * Asks the interstitial to load the next ad when it is idle.
     */
    public static void refresh() {
        if (interstitial != null && interstitial.getState() == InterstitialState.IDLE)
            interstitial.loadAd();
    }
}
