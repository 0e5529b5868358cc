/*
 * Finishes a track-info lookup for one AudioItem: when TrackInfo arrives it dismisses the progress
 * dialog, fills the track-info fields of Audio350548 and shows the info dialog. A null info leaves
 * artist, album and year empty, while title and description always come from the item and the
 * Shoutcast field is always cleared.
 */
package com.Valrotro.DJ.Aisyah.Super.Bass;

final class Audio350548TrackInfoCallback implements TrackInfoListener {
    final Audio350548 outer;
    final AudioItem item;

    Audio350548TrackInfoCallback(Audio350548 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        outer.removeDialog(Audio350548.DLG_GETTING_TRACK_INFO);
        outer.pendingTask = null;
        outer.trackInfoTitle = item.title;
        if (info != null) {
            outer.trackInfoArtist = info.artist;
            outer.trackInfoAlbum = info.album;
            outer.trackInfoYear = info.year;
        } else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.trackInfoScrollY = 0;
        outer.showingTrackInfo = true;
        outer.pendingItem = null;
        outer.showDialog(Audio350548.DLG_TRACK_INFO);
    }
}
