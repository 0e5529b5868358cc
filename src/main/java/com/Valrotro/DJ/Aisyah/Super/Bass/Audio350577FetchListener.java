package com.Valrotro.DJ.Aisyah.Super.Bass;

/**
 * Fetch callback bound to one item. Results go to the outer activity.
 */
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
    public final void onError(String html, int errorCode) {
        // Only codes -3 and -1 keep the HTML. Other error codes are dropped without notice.
        switch (errorCode) {
        case -3:
        case -1:
                outer.lastBadHtml = html;
            break;
        }
    }
}
