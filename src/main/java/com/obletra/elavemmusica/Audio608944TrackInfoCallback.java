/*
 * Fills the owner's track fields when track info arrives, then opens the track info panel; the
 * title and description always come from the stored item, the other fields from the result.
 */
package com.obletra.elavemmusica;

final class Audio608944TrackInfoCallback implements TrackInfoListener {
  final Audio608944 owner;
  final AudioItem item;
  
  Audio608944TrackInfoCallback(Audio608944 audio, AudioItem trackItem) {
    owner = audio;
    item = trackItem;
  }
  
  @Override
  public final void onTrackInfoLoaded(TrackInfo info) {
    // Dialog 3: progress while fetching; dialog 2: track info panel
    owner.removeDialog(3);
    owner.resetTrackInfo();
    owner.trackTitle = item.title;

    if (info != null) {
      owner.trackArtist = info.artist;
      owner.trackAlbum = info.album;
      owner.trackYear = info.year;
    } else {
      // A null result still opens the panel, with artist, album and year set blank rather than
      // left at earlier values.
      owner.trackArtist = "";
      owner.trackAlbum = "";
      owner.trackYear = "";
    } // endif
    owner.trackShoutcast = "";
    owner.trackDescription = item.description;
    owner.refreshTrackInfoViews();

    owner.showingTrackInfo = true;
    owner.resetTrackInfoView();
    owner.showDialog(2);
  }
}
