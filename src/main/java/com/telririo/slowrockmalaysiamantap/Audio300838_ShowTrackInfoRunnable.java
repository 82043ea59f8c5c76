package com.telririo.slowrockmalaysiamantap;

/**
 * Runnable posted for an AudioItem shown without tags. It removes dialog 3 and opens dialog 2
 * filled only from the item.
 */
final class Audio300838_ShowTrackInfoRunnable
  implements Runnable
{
  final Audio300838 owner;
  final AudioItem item;

  Audio300838_ShowTrackInfoRunnable(Audio300838 owner, AudioItem item)
  {
    this.owner = owner;
    this.item = item;
  }

  @Override
  public final void run()
  {
    // Same dialog as the tags path, but no tags are read, so every tag field is cleared to empty.
    this.owner.removeDialog(3);
    this.owner.resetTrackInfoFields();
    // The dialog is prepared before the fields are set here; the tags callback prepares it after
    // updateTrackInfoViews().
    this.owner.prepareTrackInfoDialog();
    this.owner.trackInfoTitle = this.item.title;
    this.owner.trackInfoArtist = "";
    this.owner.trackInfoAlbum = "";
    this.owner.trackInfoYear = "";
    this.owner.trackInfoShoutcast = "";
    this.owner.trackInfoDescription = this.item.description;
    // The refresh comes after every assignment, so the views show this item's title and
    // description.
    this.owner.updateTrackInfoViews();
    this.owner.showingTrackInfo = true;
    this.owner.showDialog(2);
  }
}
