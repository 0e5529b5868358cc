package com.Valrotro.DJ.Aisyah.Super.Bass;

final class AudioTrackCallbackAlt implements MetadataLoader.FetchListener {
	final Audio338509 outer;
    final AudioItem item;

	AudioTrackCallbackAlt(Audio338509 audio, AudioItem audioItem) {
		this.outer = audio;
        this.item = audioItem;
	}

	@Override
	public final void onResult(ShoutcastInfo info) {
		outer.showTrackInfo(this.item, info);
	}

	@Override
	public final void onError(String uri, int code) {
		// Only codes -3 and -1 keep the URI as lastBadHtml; every other error code is
		// ignored.
		switch (code) {
		case MetadataLoader.ERROR_NOT_STATUS:
		case MetadataLoader.ERROR_IO:
			outer.lastBadHtml = uri;
		}
	}
}
