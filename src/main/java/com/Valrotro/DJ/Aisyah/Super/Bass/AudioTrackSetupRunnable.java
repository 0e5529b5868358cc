/*
 * Shows Audio338508's dialog 2 for an item using only the item's own fields. The title and
 * description come from the item, while artist, album, year and shoutcast are blank. This happens
 * after dialog 3 is removed and the track view refreshed.
 */
package com.Valrotro.DJ.Aisyah.Super.Bass;

final class AudioTrackSetupRunnable implements Runnable {
	final Audio338508 outer;
    final AudioItem item;

	AudioTrackSetupRunnable(Audio338508 audio, AudioItem audioItem) {
		this.outer = audio;
        this.item = audioItem;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		outer.clearTrackInfo();
		outer.refreshTrackView();
		outer.trackInfoTitle = this.item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = this.item.description;
		outer.updateTrackInfoViews();
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
}
