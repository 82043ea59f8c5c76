package com.telririo.slowrockmalaysiamantap;

final class Audio300842$17
  implements TrackTagsListener
{
  final Audio300842 this$0;
  final AudioItem val$item;

  Audio300842$17(Audio300842 paramAudio300842, AudioItem paramAudioItem)
  {
    this.this$0 = paramAudio300842;
    this.val$item = paramAudioItem;
  }

  @Override
  public final void onTagsRead(TrackTags paramTrackTags)
  {
    this.this$0.removeDialog(3);
    Audio300842.access$4500(this.this$0);
    this.this$0.trackInfoTitle = this.val$item.title;
    // Null tags still show the dialog: artist, album and year become empty, so no earlier track's
    // values remain.
    if (paramTrackTags != null)
    {
      this.this$0.trackInfoArtist = paramTrackTags.artist;
      this.this$0.trackInfoAlbum = paramTrackTags.album;
      this.this$0.trackInfoYear = paramTrackTags.year;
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
    Audio300842.access$4300(this.this$0);
    this.this$0.trackInfoShowing = true;
    Audio300842.access$4700(this.this$0);
    this.this$0.showDialog(2);
  }
}
