package us.belberen.westernsaharamaps;

import android.content.DialogInterface;
import android.support.v4.app.ActivityCompat;

final class Map35366$3 implements android.content.DialogInterface.OnClickListener
{

    final Map35366 activity;

    Map35366$3(Map35366 map)
    {
        super();
        activity = map;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int ikey)
    {
        // -1 and -2 are DialogInterface.BUTTON_POSITIVE and BUTTON_NEGATIVE. OK repeats the
        // request with code 1; Cancel hides the marker.
        switch(ikey)
        {
        default:
            break;

        case -1:
            ActivityCompat.requestPermissions(activity, Map35366.permissions, 1);
            break;

        case -2:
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
