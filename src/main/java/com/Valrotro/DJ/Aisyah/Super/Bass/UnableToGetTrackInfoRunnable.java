package com.Valrotro.DJ.Aisyah.Super.Bass;

import android.widget.Toast;

/**
 * Notifies the user that metadata could not be obtained for some reason.
 */
final class UnableToGetTrackInfoRunnable implements Runnable {
	final Audio338510 owner;
	/**
	 * Constructor.
	 * @param owner instance of {@link Audio338510} which owns this instance
	 */
	UnableToGetTrackInfoRunnable(Audio338510 owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		owner.removeDialog(Audio338510.DIALOG_WAIT_INFO);
		// Dialog 3 is removed before the toast, so it does not stay open after the failure.
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
