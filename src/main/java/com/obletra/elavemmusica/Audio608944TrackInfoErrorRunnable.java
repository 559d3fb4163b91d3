/*
 * Closes the progress dialog and shows a long toast saying the track info could not be fetched.
 */
package com.obletra.elavemmusica;

import android.widget.Toast;

final class Audio608944TrackInfoErrorRunnable implements Runnable {
  final Audio608944 owner;

  Audio608944TrackInfoErrorRunnable(Audio608944 audio) {
    owner = audio;
  }

  @Override
  public final void run() {
    // Dialog 3: progress while fetching track info
    owner.removeDialog(3);
    // The owner serves as the Context for the toast.
    Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
