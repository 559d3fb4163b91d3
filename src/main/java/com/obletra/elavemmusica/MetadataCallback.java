package com.obletra.elavemmusica;

final class MetadataCallback implements StreamInfoTask.ResultListener {
	MetadataCallback(final Audio608949 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	final Audio608949 owner;
	final AudioItem item;
	
	@Override
	public final void onResult(final AudioResult info) {
		owner.loadTrackInfo(item, info);				
	}

	@Override
	public final void onError(final String url, final int code) {
		// Only codes -3 and -1 keep the URL on the owner. Every other error is ignored.
		if (code == -3 || code == -1) {
			owner.lastBadHtml = url;
		}	
	}
}
