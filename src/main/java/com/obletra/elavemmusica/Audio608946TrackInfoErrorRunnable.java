/*
 * Closes dialog 3 and shows a long toast saying the track info could not be fetched.
 */
package com.obletra.elavemmusica;

import android.widget.Toast;

final class Audio608946TrackInfoErrorRunnable implements Runnable {
	final private Audio608946 outer;

	Audio608946TrackInfoErrorRunnable(Audio608946 audio) {
		outer = audio;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
