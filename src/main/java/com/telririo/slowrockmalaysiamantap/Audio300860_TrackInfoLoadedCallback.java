package com.telririo.slowrockmalaysiamantap;

/**
 * Metadata callback that removes dialog 3 and resets the owner's fields. It fills them from the
 * item and the tags, refreshes the views, sets showingTrackInfo and then shows dialog 2.
 */
final class Audio300860_TrackInfoLoadedCallback
implements MetadataCallbacks {
    final AudioItem item;
    final Audio300860 owner;

    Audio300860_TrackInfoLoadedCallback(Audio300860 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    /**
     * Artist, album and year come from the lookup, or are empty when none came back. The stream
     * status is always cleared, and the title and description always come from the item.
     */
    @Override
    public final void onMetadataLoaded(TrackInfoMetadata metadata) {
        this.owner.removeDialog(3);
        this.owner.resetTrackInfoFields();
        this.owner.trackInfoTitle = this.item.title;
        if (metadata != null) {
            this.owner.trackInfoArtist = metadata.artist;
            this.owner.trackInfoAlbum = metadata.album;
            this.owner.trackInfoYear = metadata.year;
        } else {
            this.owner.trackInfoArtist = "";
            this.owner.trackInfoAlbum = "";
            this.owner.trackInfoYear = "";
        }
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        // The refresh happens after every field is assigned, so artist, album and year from an
        // earlier item never show.
        this.owner.updateTrackInfoViews();
        this.owner.showingTrackInfo = true;
        // Preparation comes after the views and flag are updated, the reverse of the order in the
        // runnable path.
        this.owner.prepareTrackInfoDialog();
        this.owner.showDialog(2);
    }
}
