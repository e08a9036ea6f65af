package us.belberen.westernsaharamaps;

import android.content.DialogInterface;

/**
 * Dismissing the dialog without a button, for example with the back key, hides the marker just
 * like Cancel.
 */
final class Map35366$4 implements android.content.DialogInterface.OnCancelListener {

    final Map35366 activity;

    Map35366$4(Map35366 map)
    {
        super();
        activity = map;
    }

    @Override
    public final void onCancel(DialogInterface dialogInterface)
    {
        activity.runOnUiThread(new Runnable() {

            public final void run()
            {
                activity.webView.loadUrl("javascript:hideMyLocation()");
            }

        });
    }
}
