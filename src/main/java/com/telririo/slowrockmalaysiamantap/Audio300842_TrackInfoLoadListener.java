package com.telririo.slowrockmalaysiamantap;

/**
 * Loader callback for one AudioItem. Results go, with that item, to owner.showTrackInfo; errors
 * never show anything and at most store their message.
 */
final class Audio300842_TrackInfoLoadListener
  implements AudioLoaderCallback
{
  final Audio300842 owner;
  final AudioItem item;

  Audio300842_TrackInfoLoadListener(Audio300842 owner, AudioItem item)
  {
    this.owner = owner;
    this.item = item;
  }

  @Override
  public final void onResult(LoadResult result)
  {
    this.owner.showTrackInfo(this.item, result);
  }

  @Override
  public final void onError(String message, int code)
  {
    // Only error codes -3 and -1 keep the returned text in lastBadHtml; every other code is
    // ignored.
    if ((code == -3) || (code == -1))
      this.owner.lastBadHtml = message;
  }
}
