/*
 * Handles the result of a track-info lookup: it closes dialog 3, fills the activity's track-info
 * fields and shows dialog 2. The title and description come from the item. Artist, album and year
 * come from the result, or become empty strings when it is null. The shoutcast field is always
 * cleared.
 */
package com.obletra.elavemmusica;

final class Audio606051TrackInfoCallback implements TrackInfoListener
{
    final Audio606051 audio;
    final AudioItem item;
    
    Audio606051TrackInfoCallback(final Audio606051 audio, final AudioItem item) {
        this.audio = audio;
        this.item = item;
    }
    
    @Override
    public final void onTrackInfoLoaded(final TrackInfo trackInfo) {
        this.audio.removeDialog(3);
        this.audio.resetTrackInfo();
        this.audio.trackInfoTitle = this.item.title;
        if (trackInfo != null) {
            this.audio.trackInfoArtist = trackInfo.artist;
            this.audio.trackInfoAlbum = trackInfo.album;
            this.audio.trackInfoYear = trackInfo.year;
        }
        else {
            this.audio.trackInfoArtist = "";
            this.audio.trackInfoAlbum = "";
            this.audio.trackInfoYear = "";
        }
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        // The views are refreshed before the showing flag is set and dialog 2 opens.
        this.audio.refreshTrackInfoViews();
        this.audio.showingTrackInfo = true;
        this.audio.resetTrackInfoView();
        this.audio.showDialog(2);
    }
}
