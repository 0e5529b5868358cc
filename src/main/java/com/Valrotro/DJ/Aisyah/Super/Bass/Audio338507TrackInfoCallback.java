/*
 * Listener that closes dialog 3 and opens dialog 2 with the item's title and description, plus
 * artist, album and year from the info; a null info leaves those three empty, and the Shoutcast
 * field is always cleared.
 */
package com.Valrotro.DJ.Aisyah.Super.Bass;

final class Audio338507TrackInfoCallback implements TrackInfoListener {
	final Audio338507 owner;
	final AudioItem item;
	
	Audio338507TrackInfoCallback(Audio338507 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
		}
	
	@Override
	public final void onTrackInfo(TrackInfo info) {
		owner.removeDialog(3);
		owner.infoTask = null;
		owner.trackTitle = item.title;
		if (info != null) {
			owner.trackArtist = info.artist;
			owner.trackAlbum = info.album;
			owner.trackYear = info.year;
		} else {
			owner.trackArtist = "";
			owner.trackAlbum = "";
			owner.trackYear = "";
		}
		owner.trackShoutcast = "";
		owner.trackDescription = item.description;
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.infoItem = null;
		owner.showDialog(2);
	}
}
