package com.telririo.slowrockmalaysiamantap;

final class Audio300861_ShowTrackInfoRunnable implements Runnable {
    final Audio300861 this$0;
    final AudioItem val$item;

    Audio300861_ShowTrackInfoRunnable(Audio300861 this$0, AudioItem val$item) {
        this.this$0 = this$0;
        this.val$item = val$item;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        this.this$0.resetTrackInfoFields();
        this.this$0.prepareTrackInfoDialog();

        this.this$0.trackInfoTitle = this.val$item.title;
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        // show dialog
        this.this$0.updateTrackInfoViews();
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
