/*
 * Fills Audio338509's track info from a lookup result for one AudioItem. The item supplies the
 * title and description; artist, album and year come from the result, or are blank if it is null.
 * The views are then refreshed and dialog 2 is shown.
 */
package com.Valrotro.DJ.Aisyah.Super.Bass;

final class AudioLookupListenerAlt implements TrackInfoListener {
	final Audio338509 outer;
    final AudioItem item;

	AudioLookupListenerAlt(Audio338509 audio, AudioItem audioItem) {
		this.outer = audio;
        this.item = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		outer.removeDialog(3);
		outer.clearTrackInfo();
		outer.trackInfoTitle = this.item.title;
		if (trackInfo != null) {
			outer.trackInfoArtist = trackInfo.artist;
			outer.trackInfoAlbum = trackInfo.album;
			outer.trackInfoYear = trackInfo.year;
		}
		else {
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = this.item.description;
		outer.updateTrackInfoViews();
		outer.showingTrackInfo = true;
		outer.refreshTrackView();
		outer.showDialog(2);
	}
}
