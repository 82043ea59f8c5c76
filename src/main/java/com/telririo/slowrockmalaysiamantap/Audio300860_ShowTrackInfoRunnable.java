package com.telririo.slowrockmalaysiamantap;

final class Audio300860_ShowTrackInfoRunnable
implements Runnable {
    final AudioItem item;
    final Audio300860 audio;

    Audio300860_ShowTrackInfoRunnable(Audio300860 audio, AudioItem audioItem) {
        this.audio = audio;
        this.item = audioItem;
    }

    /**
     * Shows the info dialog with only the item's title and description. Artist, album, year and
     * stream status are cleared so earlier values do not carry over.
     */
    @Override
    public final void run() {
        this.audio.removeDialog(3);
        this.audio.resetTrackInfoFields();
        this.audio.prepareTrackInfoDialog();
        this.audio.trackInfoTitle = this.item.title;
        this.audio.trackInfoArtist = "";
        this.audio.trackInfoAlbum = "";
        this.audio.trackInfoYear = "";
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        this.audio.updateTrackInfoViews();
        this.audio.showingTrackInfo = true;
        this.audio.showDialog(2);
    }
}
