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
	public final void onResult(ShoutcastInfo song) {
		owner.showTrackInfo(item, song);
	}
	
	@Override
	public final void onError(String error, int httpStatus) {
		// Only statuses -1 and -3 keep the error text as lastHtml; every other failure is dropped.
		if (httpStatus != -3 && httpStatus != -1) return;
			
		owner.lastHtml = error;
	}
}
