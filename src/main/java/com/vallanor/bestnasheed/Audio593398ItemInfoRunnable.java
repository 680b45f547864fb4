/*
 * Fills the owner's track-info fields straight from the AudioItem instead of from read tags, then
 * reopens dialog 2.
 */
package com.vallanor.bestnasheed;

/**
 * Opens dialog 2 for the item showing only its title and description. Artist, album, year and
 * shoutcast are blanked first.
 */
final class Audio593398ItemInfoRunnable implements Runnable {
    final Audio593398 owner;

    final AudioItem item;

    Audio593398ItemInfoRunnable(Audio593398 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        // Clears the pending track-info task and item, so the dialog shows only this item's data.
        owner.trackInfoTask = null; owner.pendingTrackItem = null;
        owner.trackInfoScrollY = 0;
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        // Removing it first makes showDialog build dialog 2 afresh from the new fields instead of
        // reusing the cached dialog.
        owner.removeDialog(2);
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
