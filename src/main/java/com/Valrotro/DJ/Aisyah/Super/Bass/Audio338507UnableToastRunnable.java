/*
 * Runnable that closes dialog 3 on the owner and shows a long toast with the
 * unable_to_get_track_info string.
 */
package com.Valrotro.DJ.Aisyah.Super.Bass;

import android.widget.Toast;

final class Audio338507UnableToastRunnable implements Runnable {
	final Audio338507 owner;
	
	Audio338507UnableToastRunnable(Audio338507 owner) {
		this.owner = owner;		
	}
	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
