package com.Valrotro.DJ.Aisyah.Super.Bass;

/**
 * Fetch callback for one audio item that passes the result on to Shoutcast playlist processing.
 */
final class Audio350548$16
        implements Fetcher.FetchListener {
    final Audio350548 this$0;
    final AudioItem val$item;

    Audio350548$16(Audio350548 paramActivity, AudioItem paramAudioItem) {
        this$0 = paramActivity;
        val$item = paramAudioItem;
    }

    @Override
    public final void onFetchResult(FetchResult paramFetchResult) {
        this.this$0.processShoutcastPlaylist(this.val$item, paramFetchResult);
    }

    @Override
    public final void onFetchError(String result, int code) {
        // For codes -3 and -1 the error text is kept in lastHtml; any other code is ignored.
        if ((code == -3) || (code == -1)) {
            this.this$0.lastHtml = result;
            return;
        }
    }
}
