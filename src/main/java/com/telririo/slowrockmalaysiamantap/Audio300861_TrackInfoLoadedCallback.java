/*
 * Turns fetched metadata for one item into the owner's track-info fields and shows them in dialog
 * 2 after closing dialog 3. Title and description always come from the item. Artist, album and
 * year come from the metadata, or are set to empty strings when it is null, so nothing from an
 * earlier track remains.
 */
package com.telririo.slowrockmalaysiamantap;

final class Audio300861_TrackInfoLoadedCallback implements MetadataCallbacks {
    final Audio300861 owner;
    final AudioItem item;

    Audio300861_TrackInfoLoadedCallback(Audio300861 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onMetadataLoaded(TrackInfoMetadata metadata) {
        this.owner.removeDialog(3);
        // Reset runs before any field is set, so the assignments below take effect over whatever
        // it leaves.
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
        // show dialog
        this.owner.updateTrackInfoViews();
        this.owner.showingTrackInfo = true;
        // Prepared only after the fields are filled and the views updated. The runnable that shows
        // the item alone prepares first.
        this.owner.prepareTrackInfoDialog();
        this.owner.showDialog(2);
    }
}
