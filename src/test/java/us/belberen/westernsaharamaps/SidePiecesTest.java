/*
 * Checks the pieces around the map screens. It covers how InterstitialHelperBase.request holds or
 * runs an action across interstitial states and callbacks, how its static receiver takes an audio
 * item from local broadcasts, and that DetachingRecyclerView drops its adapter when detached.
 * Helper answers every state query from plain fields, so a test sets state and showing, then calls
 * request, onFailed or onDismissed and watches when the action runs; runs counts those runs.
 */
package us.belberen.westernsaharamaps;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SidePiecesTest {
    /**
     * JUnit makes a new instance for each test method, so each test starts counting at 0.
     */
    private final AtomicInteger runs = new AtomicInteger();
    private final Runnable action = new Runnable() {
        @Override
        public void run() {
            runs.incrementAndGet();
        }
    };

    /** A helper in the states that the ad network's stand-in never reaches. */
    private static class Helper extends InterstitialHelperBase {
        int state;
        /**
         * state and showing are changed in the middle of a test; showing answers both isShowing
         * and canShow.
         */
        boolean showing = true;

        Helper(int state) {
            super(RuntimeEnvironment.getApplication());
            this.state = state;
        }

        @Override protected boolean isLoading() { return state == InterstitialState.LOADING; }
        @Override protected int getState() { return state; }
        @Override protected boolean isShowing() { return showing; }
        @Override protected boolean isReady() { return state == InterstitialState.READY; }
        @Override protected void loadAd() { }
        @Override protected boolean canShow(Activity activity) { return showing; }
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void idleInterstitialRunsTheActionAtOnceAndLoadsTheNext() {
        // Setting up a screen is what leaves an interstitial in AdLoader.interstitial for this
        // application.
        Robolectric.buildActivity(Map35362.class).setup();
        AdNetworkInterstitialHelper interstitial = AdLoader.interstitial;
        assertEquals(InterstitialState.IDLE, interstitial.getState());
        // When idle, request returns false, runs the action at once and starts loading.
        assertFalse(interstitial.request(action));
        assertEquals(1, runs.get());
        assertEquals(InterstitialState.LOADING, interstitial.getState());
        idle();
        // The load that ran on the main looper fails, and the action is not run a second time.
        assertEquals(InterstitialState.FAILED, interstitial.getState());
        assertEquals(1, runs.get());
    }

    @Test
    public void showingInterstitialKeepsTheActionUntilItsStateReleasesIt() {
        // When ready and showable, request returns true and the action has run once.
        assertTrue(new Helper(InterstitialState.READY).request(action));
        assertEquals(1, runs.get());

        Helper loading = new Helper(InterstitialState.LOADING);
        // While loading, the action is held: onFailed leaves it, the first onDismissed runs it
        // (2), and a second onDismissed finds nothing to run.
        assertTrue(loading.request(action));
        loading.onFailed();
        assertEquals(1, runs.get());
        loading.onDismissed();
        assertEquals(2, runs.get());
        loading.onDismissed();
        assertEquals(2, runs.get());

        Helper failed = new Helper(InterstitialState.FAILED);
        // In FAILED the action waits for onFailed, which runs it (3).
        failed.request(action);
        assertEquals(2, runs.get());
        failed.onFailed();
        assertEquals(3, runs.get());

        Helper ready = new Helper(InterstitialState.READY);
        // When canShow is false the action runs at once (4), and in IDLE it runs at once too (5).
        ready.showing = false;
        ready.request(action);
        assertEquals(4, runs.get());
        ready.showing = true;
        ready.state = InterstitialState.IDLE;
        ready.request(action);
        assertEquals(5, runs.get());
        // An action held while LOADING is not run by onDismissed or onFailed once the state has
        // turned READY, so runs stays 5.
        ready.state = InterstitialState.LOADING;
        ready.request(action);
        ready.state = InterstitialState.READY;
        ready.onDismissed();
        ready.onFailed();
        assertEquals(5, runs.get());
    }

    @Test
    public void audioReceiverTakesTheItemOnlyWhenPausedWhileAwaiting() {
        Robolectric.buildActivity(Map35362.class).setup();
        // Screen setup fills the static context and the LocalBroadcastManager that the receiver
        // uses.
        assertNotNull(InterstitialHelperBase.context);
        assertSame(LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()), InterstitialHelperBase.localBroadcastManager);
        AudioItem before = new AudioItem();
        InterstitialHelperBase.currentItem = before;
        InterstitialHelperBase.awaitingItem = true;
        // States arrive in declaration order, so Paused comes last: each earlier state leaves
        // awaitingItem true and currentItem unchanged.
        for (AudioService.PlaybackState state : AudioService.PlaybackState.values()) {
            // The action and the extras' keys are the empty strings that onReceive tests.
            Intent broadcast = new Intent("").putExtra("", state.name());
            LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).sendBroadcast(broadcast);
            idle();
            boolean paused = state == AudioService.PlaybackState.Paused;
            assertEquals(!paused, InterstitialHelperBase.awaitingItem);
            // On Paused, the item is taken from the broadcast's parcelable extra and awaitingItem
            // turns false.
            assertSame(paused ? broadcast.getParcelableExtra("") : before, InterstitialHelperBase.currentItem);
        }
        InterstitialHelperBase.currentItem = before;
        // With awaitingItem now false, another Paused broadcast leaves currentItem alone.
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).sendBroadcast(new Intent("").putExtra("", "Paused"));
        idle();
        assertSame(before, InterstitialHelperBase.currentItem);
    }

    @Test
    public void detachingRecyclerViewDropsItsAdapterWhenLeavingTheWindow() {
        Activity screen = Robolectric.buildActivity(Map35362.class).setup().get();
        DetachingRecyclerView list = new DetachingRecyclerView(screen);
        list.setLayoutManager(new LinearLayoutManager(screen));
        list.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                return new RecyclerView.ViewHolder(new TextView(parent.getContext())) { };
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
                ((TextView) holder.itemView).setText("Place " + position);
            }

            @Override
            public int getItemCount() {
                return 3;
            }
        });
        ViewGroup content = screen.findViewById(android.R.id.content);
        // Adding the list to the content view attaches it to the window; measure and layout then
        // create a child for each of the 3 items.
        content.addView(list, 400, 400);
        list.measure(0, 0);
        list.layout(0, 0, 400, 400);
        assertEquals(3, list.getChildCount());
        // Detaching from the window clears the adapter and, with it, every child view.
        content.removeView(list);
        assertNull(list.getAdapter());
        assertEquals(0, list.getChildCount());
    }
}
