/*
 * Shows the track-info dialog for an item that has no fetched tag data: it dismisses the progress
 * dialog, clears the pending task and item, takes title and description from the item, blanks
 * artist, album, year and Shoutcast fields, and resets scrolling before the dialog appears.
 */
package com.Valrotro.DJ.Aisyah.Super.Bass;

final class Audio350548ShowTrackInfoRunnable implements Runnable {
    final Audio350548 outer;
    final AudioItem item;

    Audio350548ShowTrackInfoRunnable(Audio350548 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void run() {
        // Dialog 3 is dismissed first, matching Audio350548TrackInfoCallback.
        outer.removeDialog(Audio350548.DLG_GETTING_TRACK_INFO);
        outer.pendingTask = null;
        outer.pendingItem = null;
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.trackInfoScrollY = 0;
        outer.showingTrackInfo = true;
        outer.showDialog(Audio350548.DLG_TRACK_INFO);
    }
}
