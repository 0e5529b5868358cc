/*
 * Tells the user in Audio338508 that track info could not be fetched, as a long toast of the
 * unable_to_get_track_info string.
 */
package com.Valrotro.DJ.Aisyah.Super.Bass;

import android.widget.Toast;

final class AudioTrackErrorRunnable implements Runnable {
	final Audio338508 outer;

	AudioTrackErrorRunnable(Audio338508 audio) {
		this.outer = audio;
	}

	@Override
	public final void run() {
		// Dismisses dialog 3 before the toast.
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
