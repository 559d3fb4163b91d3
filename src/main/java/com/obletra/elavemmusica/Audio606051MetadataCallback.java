package com.obletra.elavemmusica;

final class Audio606051MetadataCallback implements StreamInfoTask.ResultListener
{
    final Audio606051 audio;
    final AudioItem item;
    
    Audio606051MetadataCallback(final Audio606051 audio, final AudioItem item) {
        this.audio = audio;
        this.item = item;
    }
    
    @Override
    public final void onResult(final AudioResult audioResult) {
        this.audio.loadTrackInfo(this.item, audioResult);
    }
    
    @Override
    public final void onError(final String url, final int code) {
        // Only codes -3 and -1 keep the URL. Any other error code is dropped without feedback.
        if (code == -3 || code == -1) {
            this.audio.lastBadHtml = url;
        }
    }
}
