/*
 * Runnable that closes dialog 3 and shows a long toast with the unable_to_get_track_info message.
 */
package com.obletra.elavemmusica;

import android.widget.Toast;

final class Audio606051TrackInfoErrorRunnable implements Runnable
{
    final Audio606051 audio;
    
    Audio606051TrackInfoErrorRunnable(final Audio606051 audio) {
        this.audio = audio;
    }
    
    @Override
    public final void run() {
        this.audio.removeDialog(3);
        Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
