package com.telririo.slowrockmalaysiamantap;

final class Audio300842_ShowTrackInfoRunnable
  implements Runnable
{
  final Audio300842 this$0;
  final AudioItem val$item;

  Audio300842_ShowTrackInfoRunnable(Audio300842 paramAudio300842, AudioItem paramAudioItem)
  {
    this.this$0 = paramAudio300842;
    this.val$item = paramAudioItem;
  }

  @Override
  public final void run()
  {
    // Same dialog as the tags path, but no tags are read, so every tag field is cleared to empty.
    this.this$0.removeDialog(3);
    this.this$0.resetTrackInfoFields();
    this.this$0.prepareTrackInfoDialog();
    this.this$0.trackInfoTitle = this.val$item.title;
    this.this$0.trackInfoArtist = "";
    this.this$0.trackInfoAlbum = "";
    this.this$0.trackInfoYear = "";
    this.this$0.trackInfoShoutcast = "";
    this.this$0.trackInfoDescription = this.val$item.description;
    this.this$0.updateTrackInfoViews();
    this.this$0.trackInfoShowing = true;
    this.this$0.showDialog(2);
  }
}
