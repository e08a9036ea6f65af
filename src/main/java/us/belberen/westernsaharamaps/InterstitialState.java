/*
 * Plain int codes for interstitial states, compared with == by callers; never instantiated.
 */
package us.belberen.westernsaharamaps;

/**
 * The states an interstitial helper reports through getState().
 */
final class InterstitialState {
    static final int IDLE = 0;
    static final int READY = 1;
    static final int LOADING = 2;
    static final int FAILED = 3;

    private InterstitialState() {
    }
}
