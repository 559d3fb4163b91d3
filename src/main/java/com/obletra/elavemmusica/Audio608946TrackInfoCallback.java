/*
 * Fills the track info fields of Audio608946 for one item, then shows dialog 2.
 */
package com.obletra.elavemmusica;

final class Audio608946TrackInfoCallback implements TrackInfoListener {
	final private Audio608946 outer;
	final private AudioItem item;
	
	Audio608946TrackInfoCallback(Audio608946 audio, AudioItem audioItem) {
		outer = audio;
		item = audioItem;
	}

	@Override
	public final void onTrackInfoLoaded(TrackInfo details) {
		outer.removeDialog(3);
		outer.resetTrackInfo();

		outer.trackInfoTitle = item.title;
		
		// Without details, the artist, album and year are left empty, but the title and
		// description still come from the item.
		if (details != null) {
			outer.trackInfoArtist = details.artist;
			outer.trackInfoAlbum = details.album;
			outer.trackInfoYear = details.year;
		} else {
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		
		outer.refreshTrackInfoViews();

		outer.showingTrackInfo = true;
		outer.resetTrackInfoView();
		
		outer.showDialog(2);
	}
}
