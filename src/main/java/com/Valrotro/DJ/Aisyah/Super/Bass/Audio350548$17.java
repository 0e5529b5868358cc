package com.Valrotro.DJ.Aisyah.Super.Bass;

/**
 * Track info callback that fills the track info fields from the result, with the item's own title
 * and description, then shows dialog 2.
 */
final class Audio350548$17 implements TrackInfoListener {
    final Audio350548 this$0;
    final AudioItem val$item;

    Audio350548$17(Audio350548 paramActivity, AudioItem paramAudioItem) {
        this$0 = paramActivity;
        val$item = paramAudioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo paramTrackInfo) {
        // Dialog 3 is dismissed before dialog 2 is shown.
        this.this$0.removeDialog(3);
        this.this$0.pendingTask = null;
        this.this$0.trackInfoTitle = this.val$item.title;
        // A null result still opens the dialog, with artist, album and year left empty instead of
        // null.
        if (paramTrackInfo != null) {
            this.this$0.trackInfoArtist = paramTrackInfo.artist;
            this.this$0.trackInfoAlbum = paramTrackInfo.album;
            this.this$0.trackInfoYear = paramTrackInfo.year;
        } else {
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";
        }
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        this.this$0.trackInfoScrollY = 0;
        this.this$0.showingTrackInfo = true;
        this.this$0.pendingItem = null;
        this.this$0.showDialog(2);
    }
}
