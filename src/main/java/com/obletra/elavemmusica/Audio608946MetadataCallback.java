/*
 * Forwards stream info results for one audio item to its Audio608946 instance; error html is kept
 * only for codes -3 and -1.
 */
package com.obletra.elavemmusica;

final class Audio608946MetadataCallback implements StreamInfoTask.ResultListener {
	final private Audio608946 outer;
	final private AudioItem item;
	
	Audio608946MetadataCallback(Audio608946 audio, AudioItem audioItem) {
		outer = audio;
		item = audioItem;
	}

	@Override
	public final void onResult(AudioResult result) {
		outer.loadTrackInfo(item, result);
	}
	
	@Override
	public final void onError(String html, int code) {
		if (code != -3) {
			if (code != -1)
				return;
		}
		outer.lastBadHtml = html;
	}
}
