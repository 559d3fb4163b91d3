/*
 * Forwards stream lookup results for one track to its Audio608944 owner; some errors record the
 * failing URL there.
 */
package com.obletra.elavemmusica;

final class Audio608944MetadataCallback implements StreamInfoTask.ResultListener {
  final Audio608944 owner;
  final AudioItem item;
  
  Audio608944MetadataCallback(Audio608944 audio, AudioItem trackItem) {
    owner = audio;
    item = trackItem;
  }

  @Override
  public final void onResult(AudioResult result) {
    // Pairs the result with the track captured at construction.
    owner.loadTrackInfo(item, result);
  }

  @Override
  public final void onError(String url, int status) {
    // Only statuses -3 and -1 keep the URL. Other errors are ignored.
    if (status == -3 || status == -1) {
      owner.lastBadHtml = url;
    }
  }
}
