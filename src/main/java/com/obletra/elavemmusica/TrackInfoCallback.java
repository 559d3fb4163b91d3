package com.obletra.elavemmusica;

final class TrackInfoCallback implements InfoCallback {
	TrackInfoCallback(final Audio608949 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	final Audio608949 owner;
	final AudioItem item;
	
	@Override
	public final void onInfo(final TrackDetails info) {
		// Dialog 3 is removed before the fields are filled and dialog 2 is shown.
		owner.removeDialog(3);
		Audio608949.access$4500(owner);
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
		Audio608949.access$4300(owner);
		// Set before showDialog(2) is called.
		owner.showingTrackInfo = true;
		Audio608949.access$4700(owner);
		owner.showDialog(2);
	}
}
