/*
 * Closes the track-info progress dialog and shows a long toast saying track info is unavailable,
 * leaving the pending task and item as they are.
 */
package com.Valrotro.DJ.Aisyah.Super.Bass;

import android.widget.Toast;

final class Audio350577UnableToastRunnable implements Runnable {
    final Audio350577 outer;

    Audio350577UnableToastRunnable(Audio350577 outer) {
        this.outer = outer;
    }

    @Override
    public final void run() {
        outer.removeDialog(Audio350577.DIALOG_TRACK_INFO_PROGRESS);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
