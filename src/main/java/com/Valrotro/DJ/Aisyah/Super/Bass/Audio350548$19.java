package com.Valrotro.DJ.Aisyah.Super.Bass;

import android.widget.Toast;

/**
 * Failure path that dismisses dialog 3 and shows a long toast instead of the track info dialog.
 */
final class Audio350548$19 implements Runnable {
    final Audio350548 this$0;

    Audio350548$19(Audio350548 paramActivity) {
        this$0 = paramActivity;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
