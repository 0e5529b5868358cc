/*
 * Receives a track-info lookup result for one item, closes the progress dialog, fills the
 * activity's track-info fields and shows the track-info dialog. Artist, album and year come from
 * the result, while title and description always come from the item.
 */
package com.Valrotro.DJ.Aisyah.Super.Bass;

final class Audio350577TrackInfoCallback implements TrackInfoListener {
    final Audio350577 outer;
    final AudioItem item;

    Audio350577TrackInfoCallback(Audio350577 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        outer.removeDialog(Audio350577.DIALOG_TRACK_INFO_PROGRESS);
        outer.pendingTask = null;
        outer.trackInfoTitle = item.title;
        // A null result still opens the dialog, with those three fields empty.
        if (info != null) {
            outer.trackInfoArtist = info.artist;
            outer.trackInfoAlbum = info.album;
            outer.trackInfoYear = info.year;
        } else
            outer.trackInfoArtist = outer.trackInfoAlbum = outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.trackInfoScrollY = 0;
        outer.showingTrackInfo = true;
        outer.pendingItem = null;
        outer.showDialog(Audio350577.DIALOG_TRACK_INFO);
    }
}
