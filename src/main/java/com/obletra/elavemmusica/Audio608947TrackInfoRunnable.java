/*
 * Shows track info from the item alone, with artist, album and year blank, closing dialog 3 and
 * then showing dialog 2.
 */
package com.obletra.elavemmusica;

final class Audio608947TrackInfoRunnable implements Runnable {
	final Audio608947 owner;
	final AudioItem item;

	Audio608947TrackInfoRunnable(Audio608947 activity, AudioItem audioItem) {
		owner = activity;
		item = audioItem;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.resetTrackInfo();

		// Unlike the info-loaded callback, the view is reset here before the fields are filled
		// rather than after the refresh.
		owner.resetTrackInfoView();

		owner.trackTitle = item.title;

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
