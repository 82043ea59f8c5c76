package com.telririo.slowrockmalaysiamantap;

final class Audio300842_TrackInfoLoadedCallback
  implements MetadataCallbacks
{
  final Audio300842 this$0;
  final AudioItem val$item;

  Audio300842_TrackInfoLoadedCallback(Audio300842 paramAudio300842, AudioItem paramAudioItem)
  {
    this.this$0 = paramAudio300842;
    this.val$item = paramAudioItem;
  }

  @Override
  public final void onMetadataLoaded(TrackInfoMetadata paramTrackInfoMetadata)
  {
    this.this$0.removeDialog(3);
    this.this$0.resetTrackInfoFields();
    this.this$0.trackInfoTitle = this.val$item.title;
    // Null tags still show the dialog: artist, album and year become empty, so no earlier track's
    // values remain.
    if (paramTrackInfoMetadata != null)
    {
      this.this$0.trackInfoArtist = paramTrackInfoMetadata.artist;
      this.this$0.trackInfoAlbum = paramTrackInfoMetadata.album;
      this.this$0.trackInfoYear = paramTrackInfoMetadata.year;
    }
    else
    {
      this.this$0.trackInfoArtist = "";
      this.this$0.trackInfoAlbum = "";
      this.this$0.trackInfoYear = "";
    }
    // Title and description always come from the item, never from the tags.
    this.this$0.trackInfoShoutcast = "";
    this.this$0.trackInfoDescription = this.val$item.description;
    this.this$0.updateTrackInfoViews();
    this.this$0.trackInfoShowing = true;
    this.this$0.prepareTrackInfoDialog();
    this.this$0.showDialog(2);
  }
}
