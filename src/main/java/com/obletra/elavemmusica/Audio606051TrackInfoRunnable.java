package com.obletra.elavemmusica;

final class Audio606051TrackInfoRunnable implements Runnable
{
    final Audio606051 audio;
    final AudioItem item;
    
    Audio606051TrackInfoRunnable(final Audio606051 audio, final AudioItem item) {
        this.audio = audio;
        this.item = item;
    }
    
    /**
     * Shows dialog 2 with only the item's own title and description. This gives the same end state
     * as Audio606051TrackInfoCallback receiving a null TrackInfo, except the loading indicator is
     * dismissed before the fields are filled.
     */
    @Override
    public final void run() {
        this.audio.removeDialog(3);
        this.audio.resetTrackInfo();
        this.audio.resetTrackInfoView();
        this.audio.trackInfoTitle = this.item.title;
        this.audio.trackInfoArtist = "";
        this.audio.trackInfoAlbum = "";
        this.audio.trackInfoYear = "";
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        this.audio.refreshTrackInfoViews();
        this.audio.showingTrackInfo = true;
        this.audio.showDialog(2);
    }
}
