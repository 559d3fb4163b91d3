/*
 * Relays a stream info result for one audio item to its Audio608947 owner, keeping the HTML from
 * error codes -3 and -1 in the owner's lastBadHtml and ignoring other errors.
 */
package com.obletra.elavemmusica;

final class Audio608947MetadataCallback implements StreamInfoTask.ResultListener {
	final Audio608947 owner;
	final AudioItem item;

	Audio608947MetadataCallback(Audio608947 activity, AudioItem audioItem) {
		owner = activity;
		item = audioItem;
	}

	@Override
	public final void onResult(AudioResult result) {
		owner.onTrackInfoReady(item, result);
	}

	@Override
	public final void onError(String html, int errorCode) {
		if ((errorCode == -3) || (errorCode == -1)) {
			owner.lastBadHtml = html;
		}
	}
}
