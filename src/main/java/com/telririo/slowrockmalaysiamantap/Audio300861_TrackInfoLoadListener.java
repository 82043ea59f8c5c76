package com.telririo.slowrockmalaysiamantap;

/**
 * Passes resolved results to the activity for the item this listener was created for.
 */
final class Audio300861_TrackInfoLoadListener implements com.telririo.slowrockmalaysiamantap.AudioLoaderCallback {
    final Audio300861 this$0;
    final AudioItem val$item;

    Audio300861_TrackInfoLoadListener(Audio300861 this$0, AudioItem val$item) {
        this.this$0 = this$0;
        this.val$item = val$item;
    }

    @Override
    public final void onResult(com.telririo.slowrockmalaysiamantap.LoadResult result) {
        this.this$0.showTrackInfo(this.val$item, result);
    }

    @Override
    public final void onError(String message, int errorType) {
        // Only stash the message for selected error types.
        if (errorType == -3 || errorType == -1) {
            this.this$0.lastBadHtml = message;
        }
    }
}
