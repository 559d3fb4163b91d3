/*
 * Shows track info for an item without fetched details. It closes dialog 3 and resets the info
 * view first.
 */
package com.obletra.elavemmusica;

final class Audio608946TrackInfoRunnable implements Runnable 
{
	final private Audio608946 outer;
	final private AudioItem item;
	
	Audio608946TrackInfoRunnable(Audio608946 audio, AudioItem audioItem) {
		outer = audio;
		item = audioItem;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		outer.resetTrackInfo();

		outer.resetTrackInfoView();
		
		// Only the item's own title and description are filled in; every other field is left empty
		// before dialog 2 is shown.
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		

		outer.refreshTrackInfoViews();

		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
}
