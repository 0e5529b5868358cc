/*
 * Closes the track-info progress dialog and opens the track-info dialog using only the item's
 * title and description, with artist, album, year and shoutcast left empty.
 */
package com.Valrotro.DJ.Aisyah.Super.Bass;

final class Audio350577ShowTrackInfoRunnable implements Runnable {
    final Audio350577 outer;
    final AudioItem item;

    Audio350577ShowTrackInfoRunnable(Audio350577 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void run() {
        outer.removeDialog(Audio350577.DIALOG_TRACK_INFO_PROGRESS);
        // Clearing the pending task and item marks the lookup as finished before the dialog opens.
        outer.pendingTask = null;
        outer.pendingItem = null;
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = outer.trackInfoAlbum = outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.trackInfoScrollY = 0;
        outer.showingTrackInfo = true;
        outer.showDialog(Audio350577.DIALOG_TRACK_INFO);
    }
}
