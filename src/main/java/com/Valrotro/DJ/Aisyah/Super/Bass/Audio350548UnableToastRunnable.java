/*
 * Handles a failed track-info lookup on Audio350548 by dismissing the progress dialog and showing
 * the unable_to_get_track_info string as a long toast.
 */
package com.Valrotro.DJ.Aisyah.Super.Bass;

import android.widget.Toast;

final class Audio350548UnableToastRunnable implements Runnable {
    final Audio350548 outer;

    Audio350548UnableToastRunnable(Audio350548 outer) {
        this.outer = outer;
    }

    @Override
    public final void run() {
        outer.removeDialog(Audio350548.DLG_GETTING_TRACK_INFO);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
