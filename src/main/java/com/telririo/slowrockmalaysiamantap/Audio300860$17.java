package com.telririo.slowrockmalaysiamantap;

final class Audio300860$17
implements TrackInfoCallback {
    final AudioItem item;
    final Audio300860 audio;

    Audio300860$17(Audio300860 audio, AudioItem audioItem) {
        this.audio = audio;
        this.item = audioItem;
    }

    /**
     * Artist, album and year come from the lookup, or are empty when none came back. The comment
     * is always cleared, and the title and path always come from the item.
     */
    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.audio.removeDialog(3);
        Audio300860.access$4500(this.audio);
        this.audio.infoTitle = this.item.title;
        if (trackInfo != null) {
            this.audio.infoArtist = trackInfo.artist;
            this.audio.infoAlbum = trackInfo.album;
            this.audio.infoYear = trackInfo.year;
        } else {
            this.audio.infoArtist = "";
            this.audio.infoAlbum = "";
            this.audio.infoYear = "";
        }
        this.audio.infoComment = "";
        this.audio.infoPath = this.item.path;
        Audio300860.access$4300(this.audio);
        this.audio.showingInfo = true;
        Audio300860.access$4700(this.audio);
        this.audio.showDialog(2);
    }
}
