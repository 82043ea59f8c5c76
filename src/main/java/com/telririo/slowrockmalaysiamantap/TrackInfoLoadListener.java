package com.telririo.slowrockmalaysiamantap;

final class TrackInfoLoadListener implements AudioLoaderCallback {

    final Audio300844 owner;
    final AudioItem item;

    TrackInfoLoadListener(Audio300844 audio_300844, AudioItem audio_item) {
        owner = audio_300844;
        item = audio_item;
    }

    @Override
    public final void onResult(LoadResult load_result) {
        // Passes the result to the owner together with the item it was requested for.
        owner.onTrackInfoLoaded(item, load_result);
    }

    @Override
    public final void onError(String s, int i) {
        // Only codes -3 and -1 are stored as the owner's error message; others are ignored.
        if (i == -3 || i == -1)
            owner.lastBadHtml = s;
    }
}
