package com.Valrotro.DJ.Aisyah.Super.Bass;

/**
 * Obtains metadata and displays a dialog box to the user, when the metadata is
 * obtained.
 */
final class TrackInfoFetchCallback implements MetadataLoader.FetchListener {
	final Audio338510 owner;
	final AudioItem item;
	/**
	 * Constructor.
	 * @param owner instance of {@link Audio338510} which owns this instance
	 * @param item Audio item to serve as source for metadata.
	 */
	TrackInfoFetchCallback(Audio338510 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

    @Override
    public final void onResult(ShoutcastInfo shoutcastInfo) {
		owner.showTrackInfo(item, shoutcastInfo);
	}

    @Override
    public final void onError(String uri, int code) {
		// Only the codes ERROR_NOT_STATUS and ERROR_IO keep the uri (as lastHtml)
		if ((code == MetadataLoader.ERROR_NOT_STATUS) ||
				(code == MetadataLoader.ERROR_IO)) {
			owner.lastHtml = uri;
		}
	}
}
