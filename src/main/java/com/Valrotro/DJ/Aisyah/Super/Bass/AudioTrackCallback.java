package com.Valrotro.DJ.Aisyah.Super.Bass;

final class AudioTrackCallback implements MetadataLoader.FetchListener {
	final Audio338508 outer;
    final AudioItem item;

	AudioTrackCallback(Audio338508 audio, AudioItem audioItem) {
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
