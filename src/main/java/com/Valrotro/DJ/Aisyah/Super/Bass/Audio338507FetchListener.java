package com.Valrotro.DJ.Aisyah.Super.Bass;

/**
 * Forwards Shoutcast metadata results for one item to the owning activity.
 */
final class Audio338507FetchListener implements MetadataLoader.FetchListener {
	final Audio338507 owner;
	final AudioItem item;
	
	Audio338507FetchListener(Audio338507 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onResult(ShoutcastInfo info) {
		owner.showTrackInfo(item, info);
	}
	
	@Override
	public final void onError(String uri, int code) {
		// Only ERROR_NOT_STATUS and ERROR_IO keep the URI as lastHtml; every other failure is dropped.
		if (code != MetadataLoader.ERROR_NOT_STATUS && code != MetadataLoader.ERROR_IO) return;
			
		owner.lastHtml = uri;
	}
}
