package com.telririo.slowrockmalaysiamantap;

final class Audio300860_TrackInfoLoadListener
implements AudioLoaderCallback {
    final AudioItem item;
    final Audio300860 audio;

    Audio300860_TrackInfoLoadListener(Audio300860 audio, AudioItem audioItem) {
        this.audio = audio;
        this.item = audioItem;
    }

    @Override
    public final void onResult(LoadResult loadResult) {
        this.audio.showTrackInfo(this.item, loadResult);
    }

    @Override
    public final void onError(String string, int n) {
        // Only status codes -3 and -1 record the message text; every other code is ignored.
        if (n == -3 || n == -1) {
            this.audio.lastBadHtml = string;
        }
    }
}
