/*
 * Receives the result of a track-info lookup for one AudioItem and copies it into the owner's
 * track-info fields, then reopens dialog 2 to show them. Clearing the owner's task and pending
 * item lets a new lookup start. Null info blanks the artist, album and year, while the title and
 * description always come from the item.
 */
package com.vallanor.bestnasheed;

final class Audio593398TrackInfoCallback implements TrackInfoCallback
{
  final Audio593398 owner;
  final AudioItem item;

  Audio593398TrackInfoCallback(Audio593398 owner, AudioItem item)
  {
    this.owner = owner;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo info)
  {
    owner.removeDialog(3);
    owner.trackInfoTask = null; owner.pendingTrackItem = null;
    owner.trackInfoTitle = item.title;
    if (info != null)
    {
      owner.trackInfoArtist = info.artist;
      owner.trackInfoAlbum = info.album;
      owner.trackInfoYear = info.year;
    }
    else
    {
      owner.trackInfoArtist = "";
      owner.trackInfoAlbum = "";
      owner.trackInfoYear = "";
    }
    owner.trackInfoShoutcast = "";
    owner.trackInfoDescription = item.description;
    // Removing dialog 2 first discards the cached dialog, so showDialog builds a new one from the
    // fields just set.
    owner.removeDialog(2);
    owner.showingTrackInfo = true;
    // The saved scroll offset is reset to 0.
    owner.trackInfoScrollY = 0;
    owner.showDialog(2);
  }
}
