/*
 * Receives the outcome of a MetadataLoader fetch for one AudioItem on behalf of Audio350577: a
 * result is passed with the item to showTrackInfo, and an error may record the failing URI in
 * lastBadHtml.
 */
package com.Valrotro.DJ.Aisyah.Super.Bass;

final class Audio350577FetchListener implements MetadataLoader.FetchListener {
    final Audio350577 outer;
    final AudioItem item;

    Audio350577FetchListener(Audio350577 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onResult(ShoutcastInfo result) {
        outer.showTrackInfo(item, result);
    }

    @Override
    public final void onError(String uri, int code) {
        // Only ERROR_NOT_STATUS and ERROR_IO keep the URI. Other error codes are dropped without notice.
        switch (code) {
        case MetadataLoader.ERROR_NOT_STATUS:
        case MetadataLoader.ERROR_IO:
                outer.lastBadHtml = uri;
            break;
        }
    }
}
