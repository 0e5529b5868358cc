package com.Valrotro.DJ.Aisyah.Super.Bass;

/**
 * Fetch callback for one audio item that passes the Shoutcast status on to the track info dialog.
 */
final class Audio350548$16
        implements MetadataLoader.FetchListener {
    final Audio350548 this$0;
    final AudioItem val$item;

    Audio350548$16(Audio350548 paramActivity, AudioItem paramAudioItem) {
        this$0 = paramActivity;
        val$item = paramAudioItem;
    }

    @Override
    public final void onResult(ShoutcastInfo paramFetchResult) {
        this.this$0.showTrackInfo(this.val$item, paramFetchResult);
    }

    @Override
    public final void onError(String result, int code) {
        // For codes -3 and -1 the error text is kept in lastHtml; any other code is ignored.
        if ((code == -3) || (code == -1)) {
            this.this$0.lastHtml = result;
            return;
        }
    }
}
