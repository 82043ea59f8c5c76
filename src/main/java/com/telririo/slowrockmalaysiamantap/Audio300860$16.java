package com.telririo.slowrockmalaysiamantap;

final class Audio300860$16
implements LoadCallbacks.LoadListener {
    final AudioItem item;
    final Audio300860 audio;

    Audio300860$16(Audio300860 audio, AudioItem audioItem) {
        this.audio = audio;
        this.item = audioItem;
    }

    @Override
    public final void onLoaded(LoadResult loadResult) {
        Audio300860.access$2900(this.audio, this.item, loadResult);
    }

    @Override
    public final void onStatus(String string, int n) {
        // Only status codes -3 and -1 record the message text; every other code is ignored.
        if (n == -3 || n == -1) {
            this.audio.lastStatusMessage = string;
        }
    }
}
