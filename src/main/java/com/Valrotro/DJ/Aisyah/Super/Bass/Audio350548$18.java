package com.Valrotro.DJ.Aisyah.Super.Bass;

/**
 * Fallback that shows dialog 2 with only the item's title and description, leaving every looked-up
 * field empty.
 */
final class Audio350548$18 implements Runnable {
    final Audio350548 this$0;
    final AudioItem val$item;

    Audio350548$18(Audio350548 paramActivity, AudioItem paramAudioItem) {
        this$0 = paramActivity;
        val$item = paramAudioItem;
    }

    @Override
    public final void run() {
        // Dialog 3 is dismissed first, matching the handler in Audio350548$17.
        this.this$0.removeDialog(3);
        this.this$0.pendingTask = null;
        this.this$0.pendingItem = null;
        this.this$0.trackInfoTitle = this.val$item.title;
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        this.this$0.trackInfoScrollY = 0;
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
