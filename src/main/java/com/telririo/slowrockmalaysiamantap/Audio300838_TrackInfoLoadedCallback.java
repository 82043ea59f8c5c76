package com.telririo.slowrockmalaysiamantap;

/**
 * Metadata callback that removes dialog 3 and resets the owner's track-info fields. It fills those
 * fields from the item and the tags, or blanks them when there are no tags. It then refreshes the
 * views, sets showingTrackInfo and shows dialog 2.
 */
final class Audio300838_TrackInfoLoadedCallback
  implements MetadataCallbacks
{
  final Audio300838 owner;
  final AudioItem item;

  Audio300838_TrackInfoLoadedCallback(Audio300838 owner, AudioItem item)
  {
    this.owner = owner;
    this.item = item;
  }

  @Override
  public final void onMetadataLoaded(TrackInfoMetadata metadata)
  {
    this.owner.removeDialog(3);
    this.owner.resetTrackInfoFields();
    this.owner.trackInfoTitle = this.item.title;
    // Null tags still show the dialog: artist, album and year become empty, so no earlier track's
    // values remain.
    if (metadata != null)
    {
      this.owner.trackInfoArtist = metadata.artist;
      this.owner.trackInfoAlbum = metadata.album;
      this.owner.trackInfoYear = metadata.year;
    }
    else
    {
      this.owner.trackInfoArtist = "";
      this.owner.trackInfoAlbum = "";
      this.owner.trackInfoYear = "";
    }
    // Title and description always come from the item, never from the tags.
    this.owner.trackInfoShoutcast = "";
    this.owner.trackInfoDescription = this.item.description;
    this.owner.updateTrackInfoViews();
    this.owner.showingTrackInfo = true;
    // The dialog is prepared after updateTrackInfoViews() and the flag, just before showDialog(2);
    // the runnable path prepares it first.
    this.owner.prepareTrackInfoDialog();
    this.owner.showDialog(2);
  }
}
