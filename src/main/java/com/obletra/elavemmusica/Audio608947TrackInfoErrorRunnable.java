/*
 * Closes dialog 3 and shows a toast saying the track info could not be obtained.
 */
package com.obletra.elavemmusica;

import android.widget.Toast;

final class Audio608947TrackInfoErrorRunnable implements Runnable {
	final Audio608947 owner;

	Audio608947TrackInfoErrorRunnable(Audio608947 activity) {
		owner = activity;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
	}
}
