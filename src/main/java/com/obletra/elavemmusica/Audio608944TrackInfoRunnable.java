/*
 * Shows the track info panel using only the item's title and description, with artist, album, year
 * and the shoutcast field cleared.
 */
package com.obletra.elavemmusica;

final class Audio608944TrackInfoRunnable implements Runnable {
  final Audio608944 owner;
  final AudioItem item;

  Audio608944TrackInfoRunnable(Audio608944 audio, AudioItem trackItem) {
    owner = audio;
    item = trackItem;
  }

  @Override
  public final void run() {
    // Dialog 3: progress while fetching; dialog 2: track info panel
    owner.removeDialog(3);
    owner.resetTrackInfo();
    owner.resetTrackInfoView();
    owner.trackTitle = item.title;
    // Unlike Audio608944TrackInfoCallback, no fetched info is used, so these fields are always
    // blank here.
    owner.trackArtist = "";
    owner.trackAlbum = "";
    owner.trackYear = "";
    owner.trackShoutcast = "";
    owner.trackDescription = item.description;
    owner.refreshTrackInfoViews();
    owner.showingTrackInfo = true;
    owner.showDialog(2);
  }
}
