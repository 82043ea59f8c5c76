package com.telririo.slowrockmalaysiamantap;

final class Audio300860$18
implements Runnable {
    final AudioItem item;
    final Audio300860 audio;

    Audio300860$18(Audio300860 audio, AudioItem audioItem) {
        this.audio = audio;
        this.item = audioItem;
    }

    /**
     * Shows the info dialog with only the item's title and path. Artist, album, year and comment
     * are cleared so earlier values do not carry over.
     */
    @Override
    public final void run() {
        this.audio.removeDialog(3);
        Audio300860.access$4500(this.audio);
        Audio300860.access$4700(this.audio);
        this.audio.infoTitle = this.item.title;
        this.audio.infoArtist = "";
        this.audio.infoAlbum = "";
        this.audio.infoYear = "";
        this.audio.infoComment = "";
        this.audio.infoPath = this.item.path;
        Audio300860.access$4300(this.audio);
        this.audio.showingInfo = true;
        this.audio.showDialog(2);
    }
}
