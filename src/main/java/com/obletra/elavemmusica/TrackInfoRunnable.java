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
		// Same sequence as TrackInfoCallback, with no details. Only the title and description come
		// from the item, and the other fields are blanked.
		owner.removeDialog(3);
		Audio608949.access$4500(owner);
		Audio608949.access$4700(owner);
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		Audio608949.access$4300(owner);
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
