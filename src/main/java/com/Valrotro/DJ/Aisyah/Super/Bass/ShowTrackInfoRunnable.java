package com.Valrotro.DJ.Aisyah.Super.Bass;

/**
 * Fills metadata fields with placeholder data, and displays a dialog box.
 */
final class ShowTrackInfoRunnable implements Runnable {
	final Audio338510 owner;
	final AudioItem item;
	/**
	 * Constructor.
	 * @param owner instance of {@link Audio338510} which owns this instance
	 * @param item Audio item to serve as source for metadata.
	 */
	ShowTrackInfoRunnable(Audio338510 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {
		owner.removeDialog(Audio338510.DIALOG_WAIT_INFO);
		owner.pendingTask = null;
		owner.pendingItem = null;
		owner.trackInfoTitle = item.title;
		// Placeholders are used until real metadata arrives through a listener.
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.showDialog(Audio338510.DIALOG_TRACK_INFO);
	}
}
