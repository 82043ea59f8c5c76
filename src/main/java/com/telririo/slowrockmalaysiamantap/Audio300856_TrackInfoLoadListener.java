package com.telririo.slowrockmalaysiamantap;

final class Audio300856_TrackInfoLoadListener implements AudioLoaderCallback {
    final Audio300856 owner;
    final AudioItem item;

    Audio300856_TrackInfoLoadListener(Audio300856 audio, AudioItem audioItem) {
        owner = audio;
        item = audioItem;
    }

    @Override
    public final void onResult(LoadResult result) {
        owner.showTrackInfo(item, result);
    }

    @Override
    public final void onError(String message, int errorCode) {
        // Only codes -3 and -1 keep the message; any other error is ignored.
        if(errorCode == -3 || errorCode == -1) {
            owner.lastBad7Html = message;
        }

    }
}
