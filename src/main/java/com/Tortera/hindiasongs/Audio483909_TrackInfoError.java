/*
 * Runnable for a failed track info lookup: it removes dialog 3 and shows a long error toast, while
 * the track fields and dialog 2 stay untouched.
 */
package com.Tortera.hindiasongs;

import android.widget.Toast;

final class Audio483909_TrackInfoError
    implements Runnable
{

    final Audio483909 this$0;

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        // Removes dialog 3 first. The 1 is Toast.LENGTH_LONG.
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }

    Audio483909_TrackInfoError(Audio483909 audio)
    {
        this$0 = audio;
    }
}
