package com.obletra.elavemmusica;

final class Audio608947$18 implements Runnable {
	final Audio608947 owner;
	final AudioItem item;

	Audio608947$18(Audio608947 activity, AudioItem audioItem) {
		owner = activity;
		item = audioItem;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Audio608947.access$4500(owner);

		Audio608947.access$4700(owner);

		// Only the item's title and description are known here. Artist, album, year and shoutcast
		// are always set to empty strings.
		owner.trackTitle = item.title;

		owner.trackArtist = "";
		owner.trackAlbum = "";
		owner.trackYear = "";

		owner.trackShoutcast = "";
		owner.trackDescription = item.description;

		Audio608947.access$4300(owner);

		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
