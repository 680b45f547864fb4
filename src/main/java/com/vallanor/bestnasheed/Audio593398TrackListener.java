package com.vallanor.bestnasheed;

/**
 * Passes fetched track info for its item back to the owning screen.
 */
final class Audio593398TrackListener implements TrackInfoFetchTask.TrackListener {
    final Audio593398 owner;

    final AudioItem item;

    Audio593398TrackListener(Audio593398 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onResult(PlaybackResult result) {
        owner.showTrackInfo(item, result);
    }

    @Override
    public final void onError(String html, int status)
    {
        // Only a missing page and a page in another form keep the returned string in lastBadHtml.
        // Every other error is ignored.
        if ((status == TrackInfoFetchTask.STATUS_NO_PAGE) || (status == TrackInfoFetchTask.STATUS_BAD_PAGE)) {
            owner.lastBadHtml = html;
        }
    }
}
