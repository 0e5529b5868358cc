/*
 * Runnable that closes dialog 3, clears the pending info task and item, fills the owner's track
 * fields from the item alone with artist, album, year and Shoutcast emptied, then opens dialog 2
 * scrolled to the top.
 */
package com.Valrotro.DJ.Aisyah.Super.Bass;

final class Audio338507ShowTrackInfoRunnable implements Runnable {
	final Audio338507 owner;
	final AudioItem item;
	
	Audio338507ShowTrackInfoRunnable(Audio338507 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
		}
	
	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.infoTask = null;
		owner.infoItem = null;
		owner.trackTitle = item.title;
		owner.trackArtist = "";
		owner.trackAlbum = "";
		owner.trackYear = "";
		owner.trackShoutcast = "";
		owner.trackDescription = item.description;
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
