package com.Valrotro.DJ.Aisyah.Super.Bass;

/**
 * Obtains metadata and displays a dialog box to the user, when the metadata is
 * obtained.
 */
final class TrackInfoLoadListener implements TrackInfoListener {
	final Audio338510 owner;
	final AudioItem item;
	/**
	 * Constructor.
	 * @param owner instance of {@link Audio338510} which owns this instance
	 * @param item Audio item to serve as source for metadata.
	 */
	TrackInfoLoadListener(Audio338510 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		// Dialog 3 is removed before dialog 2 is shown; the same pair is used in
		// ShowTrackInfoRunnable.
		owner.removeDialog(Audio338510.DIALOG_WAIT_INFO);
		owner.pendingTask = null;
		owner.trackInfoTitle = item.title;
		// A null result still opens the dialog, with empty artist, album and year.
		if (trackInfo != null) {
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.pendingItem = null;
		owner.showDialog(Audio338510.DIALOG_TRACK_INFO);
	}
}
