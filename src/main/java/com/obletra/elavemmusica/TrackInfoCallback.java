/*
 * Fills the owner's track-info fields from a loaded TrackInfo, using empty artist, album and year
 * when it is null, then refreshes the views and shows dialog 2 after removing dialog 3.
 */
package com.obletra.elavemmusica;

final class TrackInfoCallback implements TrackInfoListener {
	TrackInfoCallback(final Audio608949 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	final Audio608949 owner;
	final AudioItem item;
	
	@Override
	public final void onTrackInfoLoaded(final TrackInfo info) {
		owner.removeDialog(3);
		owner.resetTrackInfo();
		owner.trackInfoTitle = item.title;
		if (info != null) {
			owner.trackInfoArtist = info.artist;
			owner.trackInfoAlbum = info.album;
			owner.trackInfoYear = info.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		// The views are refreshed before showingTrackInfo is set and the view is reset.
		owner.refreshTrackInfoViews();
		owner.showingTrackInfo = true;
		owner.resetTrackInfoView();
		owner.showDialog(2);
	}
}
