/*
 * Fills the owner's track-info fields from the held item's title and description plus the loaded
 * artist, album and year, refreshes the views, marks track info as showing, removes dialog 3 and
 * shows dialog 2.
 */
package com.telririo.slowrockmalaysiamantap;

final class TrackInfoLoadedCallback implements MetadataCallbacks {
    final Audio300844 owner;
    final AudioItem item;

    TrackInfoLoadedCallback(Audio300844 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onMetadataLoaded(TrackInfoMetadata metadata) {
        owner.removeDialog(3);
        owner.resetTrackInfoFields();
        owner.trackInfoTitle = item.title;
        // A null metadata sets artist, album and year to empty strings, so nothing from an earlier
        // track stays on screen.
        if (metadata != null) {
            owner.trackInfoArtist = metadata.artist;
            owner.trackInfoAlbum = metadata.album;
            owner.trackInfoYear = metadata.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.updateTrackInfoViews();
        owner.showingTrackInfo = true;
        owner.prepareTrackInfoDialog();
        owner.showDialog(2);
    }
}
