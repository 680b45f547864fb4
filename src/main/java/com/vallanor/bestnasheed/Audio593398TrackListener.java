package com.vallanor.bestnasheed;

/**
 * Passes fetched track info for its item back to the owning screen.
 */
final class Audio593398TrackListener implements TrackInfoFetchTask.TrackListener {
    final Audio593398 owner;

    final AudioItem item;

    Audio593398TrackListener(Audio593398 paramAudio593398, AudioItem paramAudioItem) {
        owner = paramAudio593398;
        item = paramAudioItem;
    }

    @Override
    public final void onResult(PlaybackResult paramResult) {
        owner.showTrackInfo(item, paramResult);
    }

    @Override
    public final void onError(String paramString, int paramInt)
    {
        // Only error codes -3 and -1 keep the returned string in lastBadHtml. Every other error is
        // ignored.
        if ((paramInt == -3) || (paramInt == -1)) {
            owner.lastBadHtml = paramString;
        }
    }
}
