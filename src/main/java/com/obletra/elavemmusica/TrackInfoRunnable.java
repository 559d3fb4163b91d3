/*
 * Shows the owner's track-info dialog with only the item's title and description: it removes
 * dialog 3, clears the other fields, refreshes the views and shows dialog 2.
 */
package com.obletra.elavemmusica;

final class TrackInfoRunnable implements Runnable {
	TrackInfoRunnable(Audio608949 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	final Audio608949 owner;
	final AudioItem item;

	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.resetTrackInfo();
		// Unlike TrackInfoCallback, this resets the view before the fields are filled.
		owner.resetTrackInfoView();
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.refreshTrackInfoViews();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
