package com.Valrotro.DJ.Aisyah.Super.Bass;

/**
 * Fetch callback for one audio item that passes the Shoutcast status on to the track info dialog.
 */
final class Audio350548FetchListener
        implements MetadataLoader.FetchListener {
    final Audio350548 outer;
    final AudioItem item;

    Audio350548FetchListener(Audio350548 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onResult(ShoutcastInfo result) {
        // The result is shown for the item bound at construction, not for whichever item is
        // pending when it arrives.
        outer.showTrackInfo(item, result);
    }

    @Override
    public final void onError(String uri, int code) {
        // For codes -3 and -1 the URI is kept in lastHtml; any other code is ignored.
        if ((code == MetadataLoader.ERROR_NOT_STATUS) || (code == MetadataLoader.ERROR_IO)) {
            outer.lastHtml = uri;
            return;
        }
    }
}
