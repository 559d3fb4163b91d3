/*
 * When track info arrives for an item, fills the owner's track fields from the item and the info,
 * with blank artist, album and year if the info is null, then refreshes the views and swaps dialog
 * 3 for dialog 2.
 */
package com.obletra.elavemmusica;

final class Audio608947TrackInfoCallback implements TrackInfoListener {
	final Audio608947 owner;
	final AudioItem item;

	Audio608947TrackInfoCallback(Audio608947 activity, AudioItem audioItem) {
		owner = activity;
		item = audioItem;
	}

	@Override
	public final void onTrackInfoLoaded(TrackInfo trackInfo) {
		owner.removeDialog(3);
		owner.resetTrackInfo();
		owner.trackTitle = item.title;
		if (trackInfo != null) {
			owner.trackArtist = trackInfo.artist;
			owner.trackAlbum = trackInfo.album;
			owner.trackYear = trackInfo.year;
		} else {
			owner.trackArtist = "";
			owner.trackAlbum = "";
			owner.trackYear = "";
		}
		owner.trackShoutcast = "";
		owner.trackDescription = item.description;

		owner.refreshTrackInfoViews();

		owner.showingTrackInfo = true;
		owner.resetTrackInfoView();
		owner.showDialog(2);
	}
}
