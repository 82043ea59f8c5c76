package com.telririo.slowrockmalaysiamantap;

final class Audio300860_TrackInfoLoadedCallback
implements MetadataCallbacks {
    final AudioItem item;
    final Audio300860 audio;

    Audio300860_TrackInfoLoadedCallback(Audio300860 audio, AudioItem audioItem) {
        this.audio = audio;
        this.item = audioItem;
    }

    /**
     * Artist, album and year come from the lookup, or are empty when none came back. The stream
     * status is always cleared, and the title and description always come from the item.
     */
    @Override
    public final void onMetadataLoaded(TrackInfoMetadata trackInfo) {
        this.audio.removeDialog(3);
        this.audio.resetTrackInfoFields();
        this.audio.trackInfoTitle = this.item.title;
        if (trackInfo != null) {
            this.audio.trackInfoArtist = trackInfo.artist;
            this.audio.trackInfoAlbum = trackInfo.album;
            this.audio.trackInfoYear = trackInfo.year;
        } else {
            this.audio.trackInfoArtist = "";
            this.audio.trackInfoAlbum = "";
            this.audio.trackInfoYear = "";
        }
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        this.audio.updateTrackInfoViews();
        this.audio.showingTrackInfo = true;
        this.audio.prepareTrackInfoDialog();
        this.audio.showDialog(2);
    }
}
