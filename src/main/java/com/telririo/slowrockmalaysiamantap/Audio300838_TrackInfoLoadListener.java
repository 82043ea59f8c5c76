package com.telririo.slowrockmalaysiamantap;

final class Audio300838_TrackInfoLoadListener
  implements AudioLoaderCallback
{
  final Audio300838 this$0;
  final AudioItem val$item;

  Audio300838_TrackInfoLoadListener(Audio300838 paramAudio300838, AudioItem paramAudioItem)
  {
    this.this$0 = paramAudio300838;
    this.val$item = paramAudioItem;
  }

  @Override
  public final void onResult(LoadResult paramLoadResult)
  {
    this.this$0.showTrackInfo(this.val$item, paramLoadResult);
  }

  @Override
  public final void onError(String paramString, int paramInt)
  {
    // Only error codes -3 and -1 keep the returned text in lastBadHtml; every other code is
    // ignored.
    if ((paramInt == -3) || (paramInt == -1))
      this.this$0.lastBadHtml = paramString;
  }
}
